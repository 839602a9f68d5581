/*
 * Serves one connected client on its own thread: it reads JSON requests in a loop, branches on the
 * requestType field, and writes one JSON response for each handled request. "api" requests go to
 * ApiManager, "regist" stores the client info used in log prefixes, "read" and "write" take from
 * or add to named queues in the shared StrDataStore instance, "connect" answers a connection test,
 * and "close" replies and ends the loop. A request with no requestType or an unknown one gets no
 * reply. On end of stream or any other exception the loop stops and the finally block closes the
 * socket.
 */
package com.welrarix.gframe.common.socketmq.server;

import com.welrarix.gframe.common.socketapi.server.ApiManager;
import com.welrarix.gframe.common.socketmq.data.StrDataStore;
import com.welrarix.gframe.common.socketmq.util.msg.MsgJsonUtil;
import com.welrarix.gframe.common.socketmq.util.stream.StreamJsonUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class JsonClientOperator extends Thread {
	private Log log =LogFactory.getLog(JsonClientOperator.class);
	/**
	 * Stays null until a "regist" request arrives, so earlier log lines show "null" after the
	 * host.
	 */
	private String classname = null;		//客户端注册时提交的信息
	private boolean run = true;

	private Socket socket = null;		//与客户端连接的socket
	private String host = null;		//客户端IP
	private MsgJsonUtil jsonUtil = null;		//通信格式工具类
	private StrDataStore strDataStore = null;		//存储服务类
	/**
	 * 构造函数
	 * @param s		与客户端连接的socket
	 */
	public JsonClientOperator(Socket s){
		this.socket = s;
		// Taken once here so log lines can still name the client after the finally block sets
		// socket to null.
		this.host = s.getInetAddress().getHostAddress();
		this.setName(this.getClass().getSimpleName()+"["+host+"]");
		jsonUtil = new MsgJsonUtil();
		strDataStore = StrDataStore.getInstance();
	}

	public void run() {
		log.debug(host+":处理线程启动");
		StreamJsonUtil streamJsonUtil = null;
		//创建socket流辅助类
		try{
			// No Nagle delay so small replies are sent at once; timeout 0 makes readJSON wait
			// without limit for the next request; keep-alive lets TCP notice a vanished peer.
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(0); 
			socket.setKeepAlive(true); 
			
			streamJsonUtil = new StreamJsonUtil(socket.getInputStream(),socket.getOutputStream());
			while(run){
				JSONObject json = null;
				//读取通讯数据包
				try {
					json = streamJsonUtil.readJSON();
				} catch (Exception e2) {
					// End of stream is recognised only by this text in the exception message; any
					// other read failure is rethrown to the outer catch, which ends this
					// connection.
					if(e2.getMessage().indexOf("流读到末尾")!=-1){
						log.info("["+host + classname + "]流读到末尾，可能为对端关闭流，结束处理");
						break;
					}else{
						throw e2;
					}
				}
				String requestType = "noRequest";
				//检查通讯数据包格式和数据项
				if(json.has("requestType")){
					//返回请求的类型
					requestType = json.getString("requestType");
					if(requestType.equalsIgnoreCase("api")){
						// The reply is whatever ApiManager builds from the whole request object.
						streamJsonUtil.writeJSON(ApiManager.invokeApi(json));
						continue;
					}else if(requestType.equalsIgnoreCase("regist")){
						// The response is written before the client info is stored.
						streamJsonUtil.writeJSON(jsonUtil.createRegistResponse());
						classname = json.getString("info");
						log.debug("["+ host + classname + "]来注册");
					}else if(requestType.equalsIgnoreCase("read")){
						
						//读取存储服务数据
						String queueName = json.getString("queueName");
						// readNum defaults to 1; 0 means the whole current queue, e.g. a queue
						// holding 7 entries and readNum 0 leads to get(queueName, 7).
						int readNum = 1;
						if(json.has("readNum")){
							readNum = json.getInt("readNum");
						}
						if(readNum == 0) readNum = strDataStore.getsize(queueName);
						List<String> list = strDataStore.get(queueName, readNum);
						//读取结果返回
						if(list == null)
						{

							// A null result still gets a response, so the client is not left
							// waiting.
							streamJsonUtil.writeJSON(jsonUtil.createReadResponse(null));
							
						}
						else
						{
							streamJsonUtil.writeJSON(jsonUtil.createReadResponse(list));
							for(String str : list)
							{
								String logMsg = str;
								// Entries longer than 500 characters are logged as their first 500
								// plus "......".
								if(str.length()>500){
									logMsg  = str.substring(0, 500)+"......";
								}else{
									logMsg = new String(str);
								}
								log.debug("[" + host + classname + "]"+"读取[" + queueName + "]数据："+logMsg+"\n读取后队列大小为：" + strDataStore.getsize(queueName));
							}
						}
					}else if(requestType.equalsIgnoreCase("write")){
						
						//写入存储服务数据
						String queueName = json.getString("queueName");
						// When "msg" is absent, null is what gets passed to put.
						String msg = null;
						if(json.has("msg")){
							msg = json.getString("msg");
						}
						//写入结果返回
						try{
							// A failing put is reported to the client as the error message in the
							// write response, and the connection stays open.
							strDataStore.put(queueName, msg);
							streamJsonUtil.writeJSON(jsonUtil.createWriteResponse(null));
						}catch(Exception ex){
							streamJsonUtil.writeJSON(jsonUtil.createWriteResponse(ex.getMessage()));
						}
						String logMsg = json.getString("msg");
						if(logMsg.length()>500){
							logMsg  = logMsg.substring(0, 500)+"......";
						}else{
							logMsg = new String(logMsg);
						}
						log.debug("["+host + classname+"]"+"写入[" + queueName + "]数据："+logMsg+"\n写入后队列大小为：" + strDataStore.getsize(queueName));
					}else if(requestType.equalsIgnoreCase("connect")){
						log.debug("["+host + classname + "]测试连接信息");
						streamJsonUtil.writeJSON(jsonUtil.createTestConnectResponse());
					}else if(requestType.equalsIgnoreCase("close")){
						log.debug("["+host + classname + "]客户端请求退出");
						streamJsonUtil.writeJSON(jsonUtil.createCloseResponse());
						// After the close response, break leads to the finally block, which closes
						// the socket.
						break;
					}
				}
			}
		}catch(Exception e){
			log.error("["+host + classname +"]Exception",e);
			run = false;
		}finally{
			//关闭连接
            try
            {
                if (socket != null)
                {
                    // Both directions are shut down before close; setting socket to null keeps
                    // this block from acting on it again.
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                    socket = null;
                }
                log.debug("["+host + classname + "]客户端退出");
            }
            catch (IOException ie)
            {
            	log.error("["+host + classname + "]客户端退出",ie);
            }
		}
	}
}
