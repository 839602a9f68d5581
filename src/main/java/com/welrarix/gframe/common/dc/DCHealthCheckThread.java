/*
 * Runs as a background thread that sleeps, then calls the subclass's check against the shared
 * DCUtil, and repeats while check returns true.
 */
package com.welrarix.gframe.common.dc;

import com.welrarix.gframe.run.other.RestartThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * description 周期性进行zookeeper连接检查，检查失败时启动重启线程
 * </p>
 */
public abstract class DCHealthCheckThread extends Thread
{
	protected Log		log	= LogFactory.getFactory().getInstance(this.getClass());
	
	/**
	 * 两次周期检查的休息时间
	 */
	private Long	sleepTime	= 30000L;

	protected DCUtil	dcUtil;

	protected abstract boolean check();

	public DCHealthCheckThread(DCUtil dcUtil) {
		this.dcUtil = dcUtil;
	}

	public void setSleepTime(Long sleepTime)
	{
		this.sleepTime = sleepTime;
	}

	@Override
	public void run()
	{
		log.info("ZK health check thread start....");
		while(true)
		{
			try
			{
				// An interrupt only ends the current sleep early. It is logged and the check still
				// runs, so interruption does not stop the loop.
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
				log.error(e.getMessage(), e);
			}
			if(!check()){
				break;
			}
		}
		// Reached only after check returns false; the thread then starts a RestartThread and ends.
		log.info("server ZK system fall ill");
		RestartThread restartThread = new RestartThread();
		restartThread.start();
	}
}
