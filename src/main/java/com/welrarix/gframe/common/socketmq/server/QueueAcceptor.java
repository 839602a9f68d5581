/*
 * Listens for TCP clients on the first free port in a configured range and starts one
 * JsonClientOperator thread for each accepted connection. The calls must come in order: setPort,
 * then bind, then start, because accept uses the ServerSocket that bind opens. A static instance
 * is handed out by getInstance; closeAcceptor stops the accept loop, closes the listening socket
 * and replaces that instance with a new, unstarted one, since a Thread can be started only once.
 */
package com.welrarix.gframe.common.socketmq.server;

import com.welrarix.gframe.common.socketmq.exception.RestartServerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * QueueAcceptor做了单例处理
 *
 */
public class QueueAcceptor extends Thread {

	private static Log log = LogFactory.getLog(QueueAcceptor.class);
	/**
	 * 绑定的端口
	 */	
	private int port = -1;
	private int portStart = -1;	//起始端口
	private int portEnd = -1;	//终止端口

	private QueueAcceptor(){
		this.setName(this.getClass().getName());
	}
	
	private static  QueueAcceptor acceptor = new QueueAcceptor();
	
	public static QueueAcceptor getInstance(){
		return acceptor;
	}
	
	public int getPort() {
		return port;
	}

	/**
	 * 设置绑定端口范围
	 * @param portStart
	 * @param portEnd
	 */
	public void setPort(int portStart,int portEnd){
		// Equal bounds are allowed and give a single port, as in main.
		if(portStart > portEnd){
			log.error("端口配置错误，起始端口不能小于终止端口 ！");
			System.out.println("端口配置错误，起始端口不能小于终止端口 ！ ");
			System.exit(-1);
		}
		this.portStart = portStart;
		this.portEnd = portEnd;
	}
	private boolean run = false;	//流程控制用，默认未运行
	private ServerSocket svrSocket = null;	//用来接收监听的ServerSocket



	/**
	 * 实现端口绑定
	 */
	public void bind(){
		
		// On success port keeps the bound value, e.g. with range 9000-9002 and 9000 in use, port
		// ends as 9001.
		for(port = portStart;port<=portEnd;port++){
			try{
				log.debug("开始绑定端口:"+port);
				svrSocket = new ServerSocket();
				// Address reuse lets a port still in TIME_WAIT be bound again.
				if(!svrSocket.getReuseAddress()){
					svrSocket.setReuseAddress(true);
				}
				svrSocket.bind(new InetSocketAddress(port));
				log.debug("已绑定端口["+port+"]。");
					break;
			}catch(Exception ex){
				// The failed socket is closed before the next port is tried.
				if(svrSocket!=null){
					try {
						svrSocket.close();
					} catch (IOException e1) {
					}
					svrSocket = null;
				}
				log.error("绑定端口["+port+"]失败，异常信息["+ex.getMessage()+" 尝试下一个端口("+(port+1)+")！！！",ex);
			}
		}
		// port equals portEnd+1 only when every port in the range failed.
		if(port>portEnd){
			log.error("在给定的绑定端口范围内["+portStart+" - "+portEnd+"] 全部绑定失败，请重新设定需要绑定的端口范围！ 程序退出！");
			System.out.println("在给定的绑定端口范围内["+portStart+" - "+portEnd+"] 全部绑定失败，请重新设定需要绑定的端口范围！ 程序退出！");
			System.exit(-1);
		}
	}	
	
	/**
	 * 实现等待客户端连接注册
	 * @throws RestartServerException
	 */
	private void accept() throws RestartServerException {
		
//		run检查是否已经启动了该线程
		if(run){
			// A second call throws; run() only logs it.
			throw new RestartServerException("");
		}
		run = true;	//标记为运行状态，准备接受客户端注册
		
		while(run){
//			对注册的客户端分配线程
			try{
				Socket socket = svrSocket.accept();
				log.debug("远程地址:"+socket.getRemoteSocketAddress());

				new JsonClientOperator(socket).start();
			}catch(IOException ex){
				// Closing svrSocket from closeAcceptor also lands here; after a 1 ms pause the
				// loop checks run again and exits.
				log.error("等待客户端注册超时，消息["+ex.getMessage()+"]。",ex);
				try{
					Thread.sleep(1);
				}catch(InterruptedException ex2){
				}
			}
		}
		run = false;
		log.debug("队列管理启线程退出");
	}
	

	/**
	 * 线程入口，调用accept并记录其抛出的RestartServerException
	 */
	public void run() {
		try{
			accept();
		}catch(RestartServerException ex){
			log.error(ex.getMessage(),ex);
		}
	}
	
	/**
	 * 关闭acceptor服务
	 */
	public void closeAcceptor(){		
		// run is cleared before the socket is closed, so the accept error that follows ends the
		// loop.
		run = false;
		if (svrSocket!=null){
			try{
				svrSocket.close();
			}catch(Exception ex){
				log.error("关闭socket服务异常！",ex);
			}
		}
		acceptor = new QueueAcceptor();
	}
	
	/**
	 * 启动Socket队列产生者服务
	 */
	public static void main(String[] args){
		QueueAcceptor acceptor = new QueueAcceptor();
		acceptor.setPort(8080, 8080);
		acceptor.start();
	}
}
