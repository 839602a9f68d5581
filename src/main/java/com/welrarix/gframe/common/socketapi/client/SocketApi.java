/*
 * Client for a JSON request and reply protocol over a single TCP socket. The constructor uploads
 * the bytecode of five handler classes found on the classpath in registerHandler requests, then
 * adopts the server's file.encoding for the stream. sendRequest connects on demand, writes
 * requestType, apiUrl and body, and reads one reply whose apiResultType decides between returning
 * the body and throwing it as a message. connect performs a register handshake before marking the
 * link open. close sends a close request, shuts the socket and clears all connection state.
 */
package com.welrarix.gframe.common.socketapi.client;

import com.welrarix.gframe.common.socketapi.server.ApiManager;
import com.welrarix.gframe.common.socketmq.exception.ServerConnectionException;
import com.welrarix.gframe.common.socketmq.util.msg.MsgJsonUtil;
import com.welrarix.gframe.common.socketmq.util.stream.StreamJsonUtil;
import com.welrarix.io.ByteUtil;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.net.util.Base64;
import org.json.JSONObject;

public class SocketApi
{
	private String host;

	private int port;

	private Socket socket;

	private MsgJsonUtil msgJsonUtil;

	private StreamJsonUtil streamJsonUtil = null;

	private int timeout;

	private boolean isConnected = false;

	public SocketApi(String host, int port) throws Exception
	{
		// The default read timeout is 60 seconds, given in milliseconds as setSoTimeout expects.
		this(host, port,60*1000);
	}
	
	
	public SocketApi(String host, int port,int timeout) throws Exception
	{
		this.host = host;
		this.port = port;
		this.timeout=timeout;
		this.msgJsonUtil = new MsgJsonUtil();
		
		// Each registration goes through sendRequest, so the first one opens the connection. A
		// class not found on the classpath is skipped with a result of 0.
		this.remoteRegApiHandler("/channel","com.welrarix.gframe.common.socketapi.server.ApiHandlerChannel");
		this.remoteRegApiHandler("/task","com.welrarix.gframe.common.socketapi.server.ApiHandlerTask");
		this.remoteRegApiHandler("/queue","com.welrarix.gframe.common.socketapi.server.ApiHandlerQueue");
		this.remoteRegApiHandler("/jvm","com.welrarix.gframe.common.socketapi.server.ApiHandlerJvm");
		this.remoteRegApiHandler("/cmd","com.welrarix.gframe.common.socketapi.server.ApiHandlerCmd");

		//判断对方的默认编码
		String encoding=sendRequest("/jvm/getJvmProperty", "file.encoding");
		if(encoding.length()>0)
		{
			streamJsonUtil.setEncoding(encoding);
		}

	
		 
	}

	private String classNameToResource(String classFullName)
	{
		// Example: a.b.C becomes /a/b/C.class, a path from the classpath root.
		return "/" + classFullName.replace('.', '/') + ".class";
	}

	public int remoteRegApiHandler(String urlHome, String classFullName) throws Exception
	{
		InputStream is = SocketApi.class.getResourceAsStream(classNameToResource(classFullName));
		if (is == null)
			return 0;

		byte[] classData = ByteUtil.readBytes(is, 1024 * 1024);
		is.close();
		JSONObject paramsJson = new JSONObject();
		paramsJson.put("urlHome", urlHome);
		paramsJson.put("classFullName", classFullName);
		// The class bytes travel as Base64 text inside a JSON string field.
		paramsJson.put("classData", new String(Base64.encodeBase64(classData), "UTF-8"));
		String numStr = sendRequest("registerHandler", paramsJson.toString());
		// The server's reply must be a decimal number, or Integer.valueOf throws.
		return Integer.valueOf(numStr);
	}

	public String sendRequest(String apiUrl, String params) throws Exception
	{
		if (apiUrl == null || apiUrl.trim().length() == 0)
		{
			throw new Exception("Request apiUrl can't be null or empty !");
		}

		if (params == null)
		{
			params = "";
		}

		// isConnected is false at first and after close, so the next request reconnects on its
		// own.
		if (!isConnected)
		{
			this.connect();
		}

		JSONObject req = new JSONObject();
		req.put("requestType", "api");
		req.put("apiUrl", apiUrl);
		req.put("body", params);
		streamJsonUtil.writeJSON(req);

		JSONObject resp = this.streamJsonUtil.readJSON();

		// Any apiResultType other than success throws, with the reply body as the message.
		if (resp.get("apiResultType").equals("success"))
		{
			return resp.getString("body");
		} else
		{
			throw new Exception(resp.getString("body"));
		}

	}

	private synchronized void connect() throws ServerConnectionException
	{

		this.socket = new Socket();
		try
		{
			this.socket.setTcpNoDelay(true);
			this.socket.setSoTimeout(this.timeout);
			this.socket.setKeepAlive(true);
		
			this.socket.connect(new InetSocketAddress(this.host, this.port));
			this.streamJsonUtil = new StreamJsonUtil(this.socket.getInputStream(), this.socket.getOutputStream());
			// Handshake: a register message is sent and its reply is read, but not inspected,
			// before the connection counts as open.
			this.streamJsonUtil.writeJSON(msgJsonUtil.createRegistRequestJson());
			this.streamJsonUtil.readJSON();
			this.streamJsonUtil.setTimeout(this.timeout);
			this.isConnected = true;

		} catch (Exception e)
		{
			// Resetting the fields here leaves the object disconnected, so a later call retries
			// connect.
			close();
			throw new ServerConnectionException(e);
		} 
	}

	/**
	 * Reports whether the server answers a test request, connecting first if needed. Any failure
	 * closes the connection and returns false instead of throwing.
	 */
	public synchronized boolean isNetConnect()
	{
		if (!this.isConnected)
		{
			try
			{
				this.connect();
			} catch (ServerConnectionException e1)
			{
				try
				{
					close();
				} catch (Exception e)
				{
				}
				return false;
			}
		}

		try
		{
			streamJsonUtil.writeJSON(msgJsonUtil.createTestConnectRequestJson());
			streamJsonUtil.readJSON();
			return true;
		} catch (Exception e)
		{
			try
			{
				close();
			} catch (Exception e1)
			{
			}
			return false;
		}
	}

	@SuppressWarnings("finally")
	public synchronized void close()
	{
		// Holds the last failure. It is thrown into the outer empty catch, so close never throws,
		// and the finally block resets the state either way.
		Exception returnE = null;
		try
		{
			if (streamJsonUtil != null)
			{
				try
				{
					streamJsonUtil.writeJSON(msgJsonUtil.createCloseRequest());
					streamJsonUtil.readJSON();
				} catch (Exception e)
				{
					returnE = new Exception("写入关闭请求异常！", e);
				}

			}

			if (socket != null)
			{
				try
				{
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
					socket = null;
				} catch (Exception e)
				{
					returnE = new Exception("关闭socket客户端异常！", e);
				}
			}

			if (returnE != null)
			{
				throw returnE;
			}

		} catch (Exception e)
		{
		} finally
		{
			socket = null;
			streamJsonUtil = null;
			isConnected = false;
		}
	}
 

	/**
	 * Command-line check against a server given as host and port. It prints the replies of a
	 * series of API calls, re-registers two handlers and prints the count from the second.
	 */
	public static void main(String[] args) throws Exception
	{
		
		if (args.length< 2)
		{
			System.out.println("usage: \n java -jar gframe.jar <ip> <port>");
			System.exit(1);
		}
		
		SocketApi api = new SocketApi(args[0],Integer.valueOf(args[1]));
		
		String ret = api.sendRequest("echo", "test connection ok");
		System.out.println(ret);
		
		ret = api.sendRequest("list", "");
		System.out.println(ret);
		
		ret = api.sendRequest("list", "/jvm");
		System.out.println(ret);
		
		ret = api.sendRequest("/jvm/getMemorY", "");
		System.out.println(ret);
		
		ret = api.sendRequest("/jvm/getthreadnum", null);
		System.out.println(ret);
		
		ret = api.sendRequest("/jvm/getThreadInfos", "ComponentProxy");		
		JSONObject json = new JSONObject(ret);
		String[] ids = JSONObject.getNames(json);
		if (ids != null)
		{
			for (String id : ids)
			{
				System.out.println(id + " : " + json.get(id));
			}
		}
		
		ret = api.sendRequest("/queue/getQueueInfos", null);
		json = new JSONObject(ret);
		String[] names = JSONObject.getNames(json);
		if (names != null)
		{
			for (String name : names)
			{
				System.out.println(name + " : " + json.get(name));
			}
		}		
		
		ret = api.sendRequest("/queue/getAllMsgs", "REMOTE://ExeGroupInfoChannel");
		System.out.println(ret);
		
		
		ret = api.sendRequest("/task/getAllTasks", null);
		json = new JSONObject(ret);
		names = JSONObject.getNames(json);
		if (names != null)
		{
			for (String name : names)
			{
				System.out.println(name + " : " + json.get(name));
			}
		}				
		
		int num = api.remoteRegApiHandler("/task","com.welrarix.gframe.common.socketapi.server.ApiHandlerTask");
		num = api.remoteRegApiHandler("/queue","com.welrarix.gframe.common.socketapi.server.ApiHandlerQueue");
		
		System.out.println("num = " + " " + num);
		api.close();
		System.out.println(ApiManager.getRegisterUrls());
	
	}


}
