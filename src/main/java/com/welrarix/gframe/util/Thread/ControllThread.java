/*
 * Base for tasks submitted to ThreadPool. start hands this object to the pool, and run then
 * executes on the pool's thread: it binds that thread as t, applies any stored name, registers the
 * thread with ThreadMonitor and calls the subclass's dispose. Exceptions from dispose are printed
 * and do not propagate to the pool.
 */
package com.welrarix.gframe.util.Thread;

import com.welrarix.gframe.util.pool.ThreadPool;

import java.util.Map;

/**
 * Run by {@link ThreadPool} to manage Thread's
 */
public abstract class ControllThread implements IControllable{
	private Thread t=null;
	private String name=null;

	public Thread getThreadInstance()
	{
		return t;
	}
	public synchronized void start() 
	{
		this.t= ThreadPool.getInstance().execute(this);
	}

	public synchronized void start(int priority)
	{
		ThreadPool.getInstance().execute(this, priority);
	}
	public void setName(String name)
	{
		// The name is kept so that run can still apply it when no thread is bound yet.
		this.name=name;
		if(t!=null)
			t.setName(name);
	}
	
	public String getName()
	{
		if(t!=null)
			return t.getName();
		return name;
	}
	
	public final void run()
	{
		t=Thread.currentThread();
		if(name!=null)
			t.setName(name);
		ThreadMonitor.getInstance().regThread(t, this.getClass());
		
		try {
			dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void interrupt()
	{
		if(t!=null)
			t.interrupt();
	}

	public void setStart(boolean start)
	{
	}
	public boolean isStart()
	{
		return true;
	}
	public void setParas(Map paras){}
	public void setCommonParas(Map comParas){}
	public void setDescription(String description){
	}
}
