/*
 * Uploads a local file over SFTP, creates the target directory first when changing into it fails,
 * then logs out and prints the upload result. The private helpers fill in a task's SCAN_START_TIME
 * and SCAN_STOP_TIME parameters. When one is empty it is derived from the other by adding or
 * subtracting PERIOD_TIME seconds; when both are empty the start becomes the given current time.
 * main does not call these helpers.
 */
package com.welrarix.gframe.test;

import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.ftp.FTPSrv;
import com.welrarix.gframe.util.ftp.SFTPSrv;
import com.welrarix.gframe.vo.TaskVO;

import java.util.Date;

public class TestTask {
	
	public static void main(String[] args) throws Exception
	{
	    SFTPSrv ftpserv = new SFTPSrv();
	    ftpserv.login("192.168.6.48", 22, "gcp", "<password>", "GBK", 120000);

	        // The directory check works by trying to change into the directory.
	        boolean r1 = isDirExist(ftpserv,"/opt/Gcp/test21");//判断文件夹是否存在
	        if(!r1){//不存在的化就创建这个文件夹
	        	ftpserv.mkdir("/opt/Gcp/test21");
	        }
	    
		boolean r = ftpserv.store("D:/user.xml","/opt/Gcp/test21/user.xml");//上传文件到新建的文件夹
	      ftpserv.logout();
 	      System.out.println("result =" + r);
	}

	/**
	 * Any exception from chdir, not only a missing directory, makes this return false.
	 */
	public static boolean isDirExist(FTPSrv ftpClient,String dir) {


	         try {

	        	 ftpClient.chdir(dir);
	             return true;
	         } catch (Exception e) {
	            return false;
	         }
	}
	
	 private static void addScanStartTimeAndScanStopTime(TaskVO taskvo, long currentTimeMillis) {
			String scanStartTime = null, scanStopTime = null;
			String SCAN_START_TIME = "SCAN_START_TIME", SCAN_STOP_TIME = "SCAN_STOP_TIME";
			String scan_start_time = taskvo.getPara(SCAN_START_TIME), scan_stop_time = taskvo.getPara(SCAN_STOP_TIME);
			//转换日期格式
			scanStartTime = StringUtil.ParseDataInString(scan_start_time);
			scanStopTime = StringUtil.ParseDataInString(scan_stop_time);
			// Both parsed values are compared with the empty string; when both are non-empty,
			// neither branch runs and both are written back as parsed.
			if ("".equals(scanStartTime) && !"".equals(scanStopTime)) {// SCAN_START_TIME为空
				scanStartTime = calcScanStartTime(scanStopTime, taskvo);
			} else if (!"".equals(scanStartTime) && "".equals(scanStopTime)) {// SCAN_STOP_TIME为空
				scanStopTime = calcScanStopTime(scanStartTime, taskvo);
			} else if ("".equals(scanStartTime) && "".equals(scanStopTime)){//两个都为空或异常
				// Example: both empty, currentTimeMillis at 10:00:00 and PERIOD_TIME "900" give a
				// start of 10:00:00 and a stop of 10:15:00.
				scanStartTime = StringUtil.Date2String(new Date(currentTimeMillis));
				scanStopTime = calcScanStopTime(scanStartTime, taskvo);
			}
			taskvo.addPara(SCAN_START_TIME, scanStartTime);
			taskvo.addPara(SCAN_STOP_TIME, scanStopTime);		
	}
	 
	private static String calcScanStartTime(String scan_stop_time, TaskVO taskvo) {
			String scanStartTime = calcTime(scan_stop_time,taskvo,false);			
			return scanStartTime;
	}

	private static String calcScanStopTime(String scan_start_time,TaskVO taskvo) {
			String scanStopTime = calcTime(scan_start_time,taskvo,true);
			return scanStopTime;
	}
	
	private static String calcTime(String strTime,TaskVO taskvo,boolean isAdd) {
			String resultTime = null;
			Date time = StringUtil.String2Date(strTime);
			String periodStr = (String)taskvo.getParas().get("PERIOD_TIME");
			// Without PERIOD_TIME the input time is returned as it is, so the derived start or
			// stop equals the other one.
			if(periodStr == null || "".equals(periodStr)){//如果未配置采集周期时间
				resultTime = strTime;
			}else if(isAdd){//加上周期时间，否则减去
					// PERIOD_TIME is read as seconds and multiplied by 1000 to get milliseconds
					// before being added.
					resultTime = StringUtil.Date2String(new Date(time.getTime() + Integer.parseInt(periodStr) * 1000));// 加value*1000毫秒
			}else {
				resultTime = StringUtil.Date2String(new Date(time.getTime() - Integer.parseInt(periodStr) * 1000));
			}
			return resultTime;
	}

}
