/*
 * A separate thread watches an FTP transfer and records whether the server confirmed it in time.
 * run polls ftpClient.getReply every 200 ms until it sees 226 or until ioTimeout milliseconds have
 * passed. A timeout or an unexpected exception sets EXCEPTION; otherwise UNFINISHED becomes
 * FINISHED. A caller starts the thread and reads getStatus. Every read and write of the status
 * goes through statusLock, so the caller sees the value the watcher set. main is a standalone loop
 * that waits 20 seconds without any FTP client.
 */
package com.welrarix.gframe.executor.data.support.file.util;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;

public class FTPInputStreamFinishedThread extends Thread{

	public static final int UNFINISHED = 0;
	public static final int FINISHED = 1;
	public static final int EXCEPTION = 2;
	private Logger log;
	private FTPClient ftpClient;
	/**
	 * Milliseconds, compared with the difference between System.currentTimeMillis readings.
	 */
	private long timeout;

	private int nowStatus;
	private Object statusLock = new Object();
	
	public FTPInputStreamFinishedThread(FTPClient ftpClient,long ioTimeout,Logger log){
		this.ftpClient = ftpClient;
		
		this.timeout = ioTimeout;
		this.nowStatus = UNFINISHED;
		
		this.log = log;
	}
	
    public void run(){
        long stTime = System.currentTimeMillis();
        long nowTime;
        try {
            int replyCode = 0;
            // poll until the server reports the transfer complete (226) or the timeout passes
            while(replyCode != 226){
                try{
                    // If getReply throws, replyCode keeps its previous value and polling
                    // continues, so a failing connection ends only through the timeout branch.
                    replyCode = ftpClient.getReply();
                }catch(Exception e){
                    log.error("获取返回码异常",e);
                }
                nowTime = System.currentTimeMillis();
                if(replyCode == 226){
                    break;
                }else if(nowTime - stTime < timeout){
                    try{
                        Thread.sleep(200);
                        continue;
                    }catch(Exception e){
                        log.error("休眠异常！",e);
                    }
                }else{
                    synchronized (statusLock){
                        nowStatus = EXCEPTION;
                    }
                    break;
                }
            }
            // Only an UNFINISHED status is promoted, so an EXCEPTION set by the timeout branch is
            // kept.
            synchronized (statusLock) {
                if(nowStatus == UNFINISHED){
                    nowStatus = FINISHED;
                }
            }
        }catch(Exception e){
            log.error("执行异常",e);
            synchronized (statusLock) {
                nowStatus = EXCEPTION;
            }
        }
    }
	
	public static void main(String[] args) throws InterruptedException {
		long stTime = System.currentTimeMillis();
		System.out.println("start--"+stTime);
		long nowTime;
		int replyCode = 257;
		// replyCode is never reassigned, so only the 20000 ms elapsed check ends this loop.
		while(replyCode != 256){
			nowTime = System.currentTimeMillis();
			if(nowTime - stTime< 20000){
				Thread.sleep(200);
			}else{
				System.out.println("finish--"+System.currentTimeMillis());
				break;
			}
		}
	}

	public int getStatus() {
		synchronized (statusLock) {
			return nowStatus;
		}
	}
	
	
}
