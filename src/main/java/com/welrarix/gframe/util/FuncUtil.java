/*
 * Static string helpers on a BuiltIn subclass: substring, concatenation, and date arithmetic and
 * reformatting. The time helpers parse text into a Date with StringUtil.String2Date, work on its
 * millisecond value through a Calendar or a new Date, and turn the result back into text with
 * StringUtil.Date2String. main prints a few sample calls.
 */
package com.welrarix.gframe.util;

import com.welrarix.script.BuiltIn;
import com.welrarix.script.ScriptException;

import java.util.Calendar;
import java.util.Date;

public class FuncUtil extends BuiltIn
{
    
    public static String func_subStr(String src, int beginIndex, int endIndex) throws ScriptException{
        // Indices follow String.substring: the begin index is included and the end index is
        // excluded, so indices out of range throw StringIndexOutOfBoundsException rather than
        // ScriptException.
        return src.substring(beginIndex, endIndex);
    }
    
    /**
     * 时间字符进行加减
     * 
     * @param time
     * @param num -负数表示减
     * @param field 操作类型
     * @return func_timeAdd("2015-03-31 08:42:56",-1,"year")
     * @throws ScriptException 
     */
    public static String func_timeAdd(String time, int num, String field) throws ScriptException{
        long t = StringUtil.String2Date(time).getTime();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(t);
        // Field names match in any letter case. An unknown name adds nothing, and the parsed time
        // comes back reformatted. Calendar clamps month ends, so adding -1 "mon" to 03-31 08:42:56
        // in a non-leap year gives 02-28 08:42:56.
        if ("sec".equalsIgnoreCase(field)) {
            now.add(Calendar.SECOND, num);
        } else if ("min".equalsIgnoreCase(field)) {
            now.add(Calendar.MINUTE, num);
        } else if ("hour".equalsIgnoreCase(field)) {
            // When adding, HOUR moves the time by whole hours, just as HOUR_OF_DAY would.
            now.add(Calendar.HOUR, num);
        } else if ("day".equalsIgnoreCase(field)) {
            now.add(Calendar.DAY_OF_YEAR, num);
        } else if ("mon".equalsIgnoreCase(field)) {
            now.add(Calendar.MONTH, num);
        } else if ("year".equalsIgnoreCase(field)) {
            now.add(Calendar.YEAR, num);
        } 

        return StringUtil.Date2String(now.getTime());
    }
    
    /**
     * 格式化时间
     * @param time 时间字符串
     * @param format
     * @return func_timeFormat("2015-03-31 08:42:56","yyyy-MM-dd")
     * @throws ScriptException 
     */
    public static String func_timeFormat(String time, String format) throws ScriptException{
        long t = StringUtil.String2Date(time).getTime();
        return StringUtil.Date2String(new Date(t), format);
    }
    
    
    /**
     * 将字符串进行拼接
     * @param srcs 多个字符串
     * @return func_strAdd("2sd", "456yhf",... ) = "2sd456yhf..."
     * @throws ScriptException 
     */
    public static String func_strAdd(String... srcs) throws ScriptException{
        String res = "";
        // With no arguments the result is the empty string. A null element appends the text
        // "null".
        for (String src : srcs) {
            res += src;
        }
        return res;
    }
    
    
    public static void main(String[] args) throws Exception {
        String timesrc = "2015-03-31 08:42:56";
        int num = -1;
        String field = "year";
        
        String src = FuncUtil.func_timeAdd(timesrc, num, field);
        
        System.out.println(src);
        
        
        String subSrc = FuncUtil.func_strAdd("2sd", "456yhf","sasdf");
        
        System.out.println(subSrc);
        
        
        String ft = FuncUtil.func_timeFormat(FuncUtil.func_timeAdd("2014-03-31 08:42:56", -15, "min"), "MM-dd-yyyy HH:mm:ss");
        
        System.out.println(ft);
        
        
    }

}
