/*
 * A single background thread logs out and disconnects FTP clients handed to it, so callers don't
 * wait for the close to finish. closeFtp adds each client to the front of a shared list under that
 * list's lock, and run takes clients from the back, so they are closed in the order they were
 * queued. The private constructor starts the thread when the class initializes, and run loops
 * forever. Each pass drains the list, or sleeps five seconds if the list is empty. Extra timing
 * and backlog messages are logged while more than ten clients are waiting.
 */
package com.welrarix.gframe.executor.data.support.file.util;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;

public class CloseFTPThread extends Thread {
	protected Log log = LogFactory.getFactory().getInstance(this.getClass());
	
	private LinkedList<FTPClient> ftpClients = new LinkedList<FTPClient>();
	
	/**
	 * Created eagerly during class initialization, so the worker is already running the first time
	 * getInstance is called.
	 */
	private static CloseFTPThread closeFTPThread = new CloseFTPThread();
	
	
	public static CloseFTPThread getInstance() {
		return closeFTPThread;
	}

	private CloseFTPThread() {
		// Starting here means every caller of getInstance gets a running worker; nothing in the
		// class ever stops it.
		this.start();
	}
	
	/**
	 * Only queues the client, so this returns at once. Adding at the front while run removes from
	 * the back makes the list first-in first-out.
	 */
	public void closeFtp(FTPClient ftpClient){
		synchronized(ftpClients) {
			ftpClients.addFirst(ftpClient);
		}
	}
	
	public void run () {
		long start = 0;
		long end = 0;
		boolean logFlag = false;
		while(true) {
			start = System.currentTimeMillis();

			int size = 0;
			synchronized(ftpClients){
				size = ftpClients.size();
			}
			if(size != 0){
				while(size != 0){
					long startTime = 0;
					long endTime = 0;
					// logFlag limits the timing messages to the first client handled while the
					// backlog is above ten. It is cleared once the backlog drops to ten or fewer,
					// so a later backlog gets timed again.
					if(size > 10){
						if(!logFlag){
							startTime = System.currentTimeMillis();
						}
					}
					
					if(size <= 10){
						if(logFlag){
							logFlag = false;
						}
					}
					
					FTPClient ftpClient = null;
					synchronized(ftpClients){
						ftpClient = (FTPClient) ftpClients.removeLast();
						// Refreshing size under the same lock lets the inner loop also drain
						// clients queued during an earlier logout. For example, with three queued
						// and one added meanwhile, the loop runs four times before it exits.
						size = ftpClients.size();
					}
					
					try {
						if(ftpClient != null && ftpClient.isConnected()) {
							ftpClient.logout();							
						}
						if(size > 10){
							if(!logFlag){
								endTime = System.currentTimeMillis();
								log.info("ftp登出花费时间[" + (endTime-startTime)/1000  + "s]");
								startTime = endTime;
							}
						}
					} catch (IOException e1) {
						log.error("ftp关闭失败!", e1);
					} finally{
						// Runs whether logout succeeded or threw, so the connection is released
						// even after a failed logout.
						try {
							ftpClient.disconnect();
						} catch (IOException e) {
							log.error("ftp断开连接异常!",e);
						}
						
						if(size > 10){
							if(!logFlag){
								endTime = System.currentTimeMillis();
								log.info("ftp断开花费时间[" + (endTime-startTime)/1000  + "s]");
								logFlag = true;
							}
						}
					}
					
					if(size > 10){
						log.info("还有大于十个FTP句柄需要关闭["+size+"]");
					}
				}
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					log.error(e.getMessage(),e);
				}
			}
			
			end = System.currentTimeMillis();
			log.info("关闭ftp连接耗时为：" + (end-start));
		}
	}
	
}
