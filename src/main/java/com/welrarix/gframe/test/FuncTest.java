/*
 * Runs manual checks and a timing loop for the Script expression engine. Each method compiles an
 * expression with variable declarations of the form name:Type, runs it with an Object array whose
 * positions match those declarations, and prints the result. main registers FuncUtil as the
 * built-in function class, then times 30000 evaluations of one compiled script and prints the
 * elapsed milliseconds. The test methods are not called from main.
 */
package com.welrarix.gframe.test;

import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.script.Script;

import java.util.Date;

public class FuncTest {
	public static void main(String[] args) throws Exception {
		System.out.println(1690 );
		// Registered before the Script is built, so the functions of that class are available to
		// the compiled expression.
		Script.setBuiltInClass("com.welrarix.gframe.util.FuncUtil");
		// Each declaration pairs a dotted variable name with its type, and their order fixes the
		// order of the values passed to run.
		String[] vardefs={"Result.status:int","Flow.taskTime:String"};
	    Script script = new  Script("Result.status==1",vardefs);
		String taskTime = StringUtil.Date2String(new Date());
		long t1 = System.currentTimeMillis();	
	    // The script is compiled once, outside the loop, so the timing covers only the run calls
	    // and the conversion of their results.
	    for(int i=0; i<30000;i++)
		{
			// Values match vardefs by position: 1 for Result.status and an empty string for
			// Flow.taskTime, so the expression Result.status==1 holds.
			Object[] vars = new Object[]{1,""};
			Object obj = script.run(vars);
			// The result is converted through its string form, so parseBoolean gives true only for
			// the text "true", ignoring case.
			Boolean r =(Boolean)(Boolean.parseBoolean(obj.toString()));	
    	}
		long t2 = System.currentTimeMillis();
		System.out.println(t2-t1);
	}
	
	public static void test1 () throws Exception {
		String[] vardef = new String[1];
		Object[] varValues = new Object[1];
		
		vardef[0] = "O.str:String";
		varValues[0] = "123";
		
		String scrStr = "subStr(\"123\", 0, 1)";
		Script scr = new  Script(scrStr,vardef);
		Object obj = scr.run(varValues);
		System.out.println(obj);
	}
	
	public static void test2 () throws Exception {
		String scrStr = "func_timeAdd(\"2014-12-03 08:42:56\",-5,\"min\")";
		String[] vardef = new String[3];
		Object[] varValues = new Object[3];
		
		vardef[0] = "var1:String";
		varValues[0] = "123";
		
		vardef[1] = "var2:Integer";
		varValues[1] = Integer.parseInt("0");
		
		vardef[2] = "var3:String";
		varValues[2] = 1 ;
		
		Script scr = new  Script(scrStr,vardef);
		Object obj = scr.run(varValues);
		System.out.println(obj);
	}
	
	public static void test3 () throws Exception {
		String scrStr = "func_print()";
		String[] vardef = new String[1];
		Object[] varValues = new Object[1];
		
		vardef[0] = "var1:String";
		varValues[0] = "123";
		
		Script scr = new  Script(scrStr,vardef);
		Object obj = scr.run(varValues);
		System.out.println(obj);
		
		// Three separate SysHelper instances each produce a value, and all three are printed so
		// repeated calls can be compared.
		String random = new SysHelper().randomNum();
		System.out.println(random);
		random = new SysHelper().randomNum();
		System.out.println(random);
		random = new SysHelper().randomNum();
		System.out.println(random);

	}
	
	public static void test4 () throws Exception {
		// After Java unescaping the expression reads reg(H.msg,"AgentDn=(\w+)"), and the message
		// holds AgentDn twice, so the printed value shows which occurrence reg returns.
		String scrStr = "reg(H.msg,\"AgentDn=(\\w+)\")";
		
		String[] vardef = new String[1];
		Object[] varValues = new Object[1];
		
		vardef[0] = "H.msg:String";
		varValues[0] = "adfasdfAgentDn=isdhg fgfgfg 2345:AgentDn=ttrt fvb4";
		
	
		Script scr = new  Script(scrStr,vardef);
		Object obj = scr.run(varValues);
		System.out.println(obj);

		
		
        // Repeats the same expression and input with a freshly compiled Script, so the two
        // instances can be compared.
        System.out.println("----------------------------------------");
		String scrStr1 = "reg(H.msg,\"AgentDn=(\\w+)\")";
		
		String[] vardef1 = new String[1];
		Object[] varValues1 = new Object[1];
		
		vardef1[0] = "H.msg:String";
		varValues1[0] = "adfasdfAgentDn=isdhg fgfgfg 2345:AgentDn=ttrt fvb4";
		
	
		Script scr1 = new  Script(scrStr1,vardef1);
		Object obj1 = scr1.run(varValues1);
		System.out.println(obj1);

	}
	
	public static void test5() throws Exception {
		// A script with several statements, import lines, local variables and an explicit return;
		// val2 calls reg with only a pattern argument.
		String scrStr = "import java.util.List;\n" +
				        "import java.util.ArrayList;\n" +
				        "String val1 = reg(H.msg,\"AgentDn=(\\w+)\");\n" +
				        "String val2 = reg(\"AgentDn=(\\w+)\");\n" +
				        "String[] strs = new String[2];\n" +
				        "strs[0]=val1;\n" +
				        "strs[1]=val2;\n" +
				        "return val1;\n";
				
				String[] vardef = new String[1];
				Object[] varValues = new Object[1];
				
				vardef[0] = "H.msg:StringBuffer";
				varValues[0] = "new StringBuffer(\"adfasdfAgentDn=isdhg fgfgfg 2345:AgentDn=ttrt fvb4\");";
				
			
				Script scr = new  Script(scrStr,vardef);
				Object obj = scr.run(varValues);
				System.out.println(obj);
	}
	
}
