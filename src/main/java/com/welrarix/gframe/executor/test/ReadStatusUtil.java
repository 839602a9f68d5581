/*
 * Command-line helpers for task status lookup and hex conversion. main2 builds the instance key as
 * flowId-flowInsId and passes it, with an optional policy ID, to readStatus. readStatus connects
 * through connectionDB and prints the state of the newest matching row. The hex pair converts
 * bytes to upper-case hex text and back.
 */
package com.welrarix.gframe.executor.test;

import com.welrarix.gframe.common.config.ConfigUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ReadStatusUtil {
	/**
	 * 数字转16进制中使用到的字符信息
	 */
	private static final byte[] hex = "0123456789ABCDEF".getBytes();  

	/**
	 * 返回单个字符的16进制转换值
	 * @param c
	 * @return
	 */
	private static int parse(char c) {
	    // Lower-case is tested first because it sorts above upper-case. The 0x0f mask keeps every
	    // result in 0..15, even for characters outside the hex alphabet.
	    if (c >= 'a') return (c - 'a' + 10) & 0x0f;
	    if (c >= 'A') return (c - 'A' + 10) & 0x0f;
	    return (c - '0') & 0x0f;
	}
	
	/**
	 * 二进制数组型字节数字转成16进制字符串
	 * @param b
	 * @return
	 */
	public static String Bytes2HexString(byte[] b) {
		// 一个字节数虚两个字符表示
		byte[] buff = new byte[2 * b.length];   
		// The mask after the shift strips sign extension, so byte -1 gives index 15 and prints
		// "FF".
		for (int i = 0; i < b.length; i++) {
			// 高四位
			buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
			// 低四位
			buff[2 * i + 1] = hex[b[i] & 0x0f];
		}   
		return new String(buff);
	}

	public static byte[] HexString2Bytes(String hexstr) {    
	    // Integer division drops the last character of an odd-length string, and an empty string
	    // gives an empty array.
	    byte[] b = new byte[hexstr.length() / 2];
	    int j = 0;
	    for (int i = 0; i < b.length; i++) {      
	        char c0 = hexstr.charAt(j++);
	        char c1 = hexstr.charAt(j++);
	        // For example, "5C" gives (5 << 4) | 12 = 0x5C.
	        b[i] = (byte) ((parse(c0) << 4) | parse(c1));
	    }   
	    return b;
	}
	public static void main(String[] args) {
		String c = "005C";
		// "005C" becomes the bytes {0x00, 0x5C} and prints back as "005C".
		byte[] a = HexString2Bytes(c);
		System.out.println(Bytes2HexString(a));
	}
	/**
	 * Needs at least two arguments. A third argument that trims to empty queries without a policy
	 * filter, the same as passing only two.
	 */
	public static void main2(String[] args) throws Exception{
		//获取流程ID
		String flowId = args[0];
		//获取流程实例ID
		String flowInsId = args[1];
		
		//只有两个参数时不按策略ID查询
		if(args.length == 2){
			readStatus(flowId+"-"+flowInsId,"");
		}else{
			//策略ID
			String policyId = args[2].trim();
			
			readStatus(flowId+"-"+flowInsId,policyId);
		}

	
	}
	/**
	 * 读取状态
	 * @param insId
	 * @throws Exception
	 */
	public static void readStatus(String insId,String policyId) throws Exception{
		Connection conn = connectionDB();
		
		String sql = "";
		// The same empty-string test decides whether the second parameter is bound, so both tests
		// must agree with the number of placeholders.
		if("".equals(policyId)){
			//读取流程信息
			sql = "select top 1 * from DAL_TASKSTATUS_INFO where FLOW_INS_ID=? order by UPDATE_TIME desc";
		}else{
			//读取流程信息
			sql = "select top 1 * from DAL_TASKSTATUS_INFO where FLOW_INS_ID=? and POLICYID=? order by UPDATE_TIME desc";
		}
		

        PreparedStatement ps =conn.prepareStatement(sql);
        ps.setString(1, insId);
        if("".equals(policyId)){
        }else{
        	ps.setString(2, policyId);
        }
        ResultSet rs = ps.executeQuery(); 
        
		// Only the newest row by UPDATE_TIME is read. RESULT 2 prints as finish, -1 as error and
		// any other value as running.
		if(rs.next()){
			int result = rs.getInt("RESULT");
			rs.getString("DESCRIPTION");
			if(result == 2){
				System.out.println("返回状态号："+result+",状态描述：finish");
			}else if(result == -1){
				System.out.println("返回状态号："+result+",状态描述：error");
			}else{
				System.out.println("返回状态号："+result+",状态描述：running");
			}
		}else{
			System.out.println("根据当前的查询条件，没有查询到该流程信息！");
		}
		rs.close();rs = null;
		ps.close();ps = null;
		conn.close();conn = null;
	}
	/**
	 * 建立数据库连接
	 * @return
	 */
	public static Connection connectionDB(){
		String url,driver,user,pwd;
		
		url = ConfigUtil.getInstance().get("Controller.RunDB.url", "");
		driver = ConfigUtil.getInstance().get("Controller.RunDB.driver", "");
		user = ConfigUtil.getInstance().get("Controller.RunDB.user", "");
		pwd = ConfigUtil.getInstance().get("Controller.RunDB.pwd", "");		
		Connection conn = null;

        //建立数据库连接
		try{
	        //加载数据库驱动
			Class.forName(driver);
	        //建立数据库连接
	        conn = DriverManager.getConnection(url,user,pwd);
		}catch(Exception e){
			// Driver or connection failures are printed and swallowed, so the method then returns
			// null.
			e.printStackTrace();
			System.out.println("建立数据库发生错误！");
		}
		
		return conn;
	} 
}
