/*
 * Wraps a DatagramSocket as a UDP endpoint configured from a string parameter map. The
 * constructor's init reads the bind address, port, buffer sizes, timeout and encoding; connect
 * then opens the socket with retries and runs the login exchange, and the read and write methods
 * move packets afterward. The peer is not configured but learned: the first packet received by
 * readString or readByteArray fixes destIP and destPort, and the write methods without an address
 * send only there. connect and stop share syncLock and stopFlag so that stop can end a retry loop,
 * and every connect attempt starts by closing the previous socket.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.socket.FrmSocket;
import com.welrarix.gframe.executor.data.support.socket.LoginAction;
import com.welrarix.gframe.executor.data.support.socket.ParamGetterUtil;
import com.welrarix.gframe.util.StringUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * 作为UDP工作中的具体上下文，专用于在UDP环境中进行操作
 */
public class FrmUDPServer extends FrmDataObjBase implements FrmSocket{
	public Log log = LogFactory.getFactory().getInstance(FrmUDPServer.class);
	
	private static final long serialVersionUID = 7352813276899007970L;

	public FrmUDPServer(Map<String,String> params,Integer maxConnectorCount,
		Long connectorSleepTime,Map<Integer, LoginAction> loginActions){
		init(params,maxConnectorCount,connectorSleepTime,loginActions);
	}
	
	@Override
	public int getDataType(){
		return 10;
	}
	
	// 最大重连次数
	private Integer maxConnectorCount;
	// 两次重连之间的间隔时间
	private Long connectorSleepTime = 5000L;
	// 登陆切换键值设置的map参数 
	private Map<Integer, LoginAction> loginActions;
	/**
	 * Bind address; a blank ip parameter becomes null, which connect turns into the wildcard
	 * address.
	 */
	private String localIP;
	/**
	 * Bind port; when null, connect opens a DatagramSocket bound to any free port the system
	 * chooses.
	 */
	private Integer port;
	// 读取数据的数据包长度大小
	private Integer bufferSize = 2048;
	/**
	 * Falls back to bufferSize when the receiveBufferSize parameter is absent, so the default is
	 * 2048 bytes.
	 */
	private Integer receiveBufferSize;
	/**
	 * Stays null unless configured, in which case connect leaves the system send buffer size as
	 * is.
	 */
	private Integer sendBufferSize;
	/**
	 * Receive timeout in milliseconds (1800000 is 30 minutes); a receive waiting longer throws
	 * SocketTimeoutException.
	 */
	private Integer soTimeOut = 1800000;
	
	/**
	 * Replaced on each connect attempt and set to null by closeConnect, so reads and writes use
	 * whichever socket the last attempt opened.
	 */
	private DatagramSocket socket;
	// 缺省的编码方式
	private String encoding = "GBK";
	// 停止标识 
	private AtomicBoolean stopFlag;

	// 连接与停止的同步锁
	private Object syncLock = new Object();
	
	// 目标机器ip(首次接收消息时记录)
	private String destIP = null; 
	// 目标机器Port(首次接收消息时记录)
	private Integer destPort = null; 
	 
	/**
	 * 初始化类
	 * @param params 参数
	 * @param maxConnectorCount 重连的最大次数
	 * @param connectorSleepTime 两次重连之间的间隔
	 * @param loginActions 登陆用的send receive参数
	 */
	private void init(Map<String, String> params, Integer maxConnectorCount,
			Long connectorSleepTime, Map<Integer, LoginAction> loginActions) {
		this.maxConnectorCount = maxConnectorCount;
		if (connectorSleepTime != null)
			this.connectorSleepTime = connectorSleepTime;
		this.loginActions = loginActions;
		ParamGetterUtil util = new ParamGetterUtil(params);
		localIP = util.getString("ip");
		if (localIP.trim().equals("")) 
			localIP = null;
		port = util.getInteger("port");
		Integer tmpBufSize = util.getInteger("bufferLength");
		if (tmpBufSize != null) {
			bufferSize = tmpBufSize;
		}
		Integer tmpReceiveBufferSize = util.getInteger("receiveBufferSize");
		if (tmpReceiveBufferSize != null) {
			receiveBufferSize = tmpReceiveBufferSize;
		}else{
			receiveBufferSize = bufferSize;
		}
		Integer tmpSendBufferSize = util.getInteger("sendBufferSize");
		if (tmpSendBufferSize != null) {
			sendBufferSize = tmpSendBufferSize;
		}
		Integer tmpTimeOut = util.getInteger("timeOut");
		if (tmpTimeOut != null) {
			soTimeOut = tmpTimeOut;
		}
		// Nothing resets this to false, so once stop runs, later connect calls return at once
		// without opening a socket.
		stopFlag = new AtomicBoolean(false);

		String encodingTmp = util.getString("encoding");
		// Only a non-empty value replaces GBK, which is used both to decode received strings and
		// to encode sent ones.
		if (encodingTmp != null && !"".equals(encodingTmp)) {
			encoding = encodingTmp;
		}
	}
	
	/**
	 * 初始化连接
	 * <pre> 例: 在重连次数内重连
	 * </pre>
	 */
	public void connect() throws Exception {
		// Counts failed attempts: with maxConnectorCount 3, three failures make it 3, the next
		// iteration breaks and the exception from the third attempt, labelled [3], is thrown. A
		// null limit retries until success or stop, and a limit of 0 leaves before any attempt,
		// returning with no socket and no exception.
		long reconnectCount = 0L;
		Exception connectionException = null;
		synchronized (syncLock) {
			while(!stopFlag.get()){
				// Closing first releases a failed attempt's socket before the next bind to the
				// same port.
				closeConnect();
				try {
					if ((maxConnectorCount != null) && (reconnectCount >= maxConnectorCount)) {
						break;
					}
					// Cleared so that a successful attempt after earlier failures returns
					// normally.
					connectionException = null;
					log.info("socket udp server init step 1(init object) success");
					if (port != null) {
						InetAddress addr = null;
						if (localIP != null)
							addr = InetAddress.getByName(localIP);
						SocketAddress address = new InetSocketAddress(addr, port);
						socket = new DatagramSocket(address);
					} else {
						socket = new DatagramSocket();
					}
					if(receiveBufferSize != null){
						socket.setReceiveBufferSize(receiveBufferSize);
					}
					if(sendBufferSize != null){
						socket.setSendBufferSize(sendBufferSize);
					}
					if(soTimeOut != null){
						socket.setSoTimeout(soTimeOut);
					}
					log.info("socket udp server init step 2(set param) success");
					//登录
					dealLoginAction(loginActions);
					log.info("socket udp server init step 3(login) success");
					break;
				} catch (Exception e) {
					reconnectCount += 1L;
					connectionException = new Exception("connection error ready to reconnect[" + reconnectCount
							+ "]", e);
					// Only the first failure logs the stack trace, so a long retry run does not
					// flood the log.
					if (reconnectCount == 1L)
						log.error("connect error\n" + StringUtil.createExeptionStr(e));
					// The lock stays held during the sleep; stopFlag is checked again when the
					// loop resumes.
					Thread.sleep(connectorSleepTime);
				}
			}
			// Set only when the loop ended after a failure, either by reaching the limit or by
			// stop arriving between retries.
			if (connectionException != null) {
				throw connectionException;
			}
		}
	}
	
	/**
	 * 释放所有主要数据及资源
	 */
	public void stop() {
		// Closing before taking the lock makes a receive blocked inside connect's login step
		// throw, so the connect loop can see stopFlag and release syncLock.
		closeConnect();
		stopFlag.set(true);
		synchronized (syncLock) {
			// Closes any socket a connect attempt opened between the first close and acquiring the
			// lock.
			closeConnect();
		}
		log.info("close connection success");
	}
	
	/**
	 * 读取一个数据包的字符串信息
	 * <pre>
	 * @return 接收到的字符串数据
	 * </pre>
	 */
	public String readString() throws Exception {
		
		// A datagram longer than bufferSize is cut to bufferSize bytes by the receive call;
		// getLength gives the bytes actually stored.
		byte[] recvBuf = new byte[bufferSize];
		DatagramPacket recvPacket = new DatagramPacket(recvBuf, bufferSize);
		socket.receive(recvPacket);

		byte[] dataByte = recvPacket.getData();
		String readString = new String(dataByte, 0, recvPacket.getLength(), encoding);
		// Only the first sender is recorded; later packets from other addresses do not change
		// where the one-argument writes go.
		if(destIP == null){
			destIP = recvPacket.getAddress().getHostAddress(); 
			destPort = recvPacket.getPort(); 
		}
		return readString;
		 
	}
	/**
	 * 读取一组信息(包含空格)
	 * <pre>
	 * @return 接收到的字节数据
	 * 例: 读取一组信息
	 * </pre>
	 */
	
	public byte[] readByteArray() throws Exception {
		byte[] recvBuf = new byte[bufferSize];
		DatagramPacket recvPacket = new DatagramPacket(recvBuf, bufferSize);
		socket.receive(recvPacket);
		byte[] dataByte = recvPacket.getData();
		// Copies just the received length, so a 10-byte packet yields a 10-byte array rather than
		// the whole 2048-byte buffer.
		byte[] destByte = new byte[recvPacket.getLength()];
		//copy byteArray
		System.arraycopy(dataByte, 0, destByte, 0, recvPacket.getLength());
		if(destIP == null){
			destIP = recvPacket.getAddress().getHostAddress(); 
			destPort = recvPacket.getPort(); 
		}
		return destByte;
	}
	

	/**
	 * 发送一组字符串信息
	 * <pre>
	 * 例: 发送一组字符串信息
	 * </pre>
	 */
	public void writeString(String msg) throws Exception {
		// Throws until a read has recorded the peer.
		if(destIP == null){
			throw new Exception("has not get msg don't know dest ip and port");
		}
		byte[] byteArray = msg.getBytes(encoding);
		InetAddress addr = InetAddress.getByName(destIP);
		DatagramPacket sendPacket = new DatagramPacket(byteArray, byteArray.length, addr, destPort);
		socket.send(sendPacket);
	}
	
	/**
	 * 发送一组字节信息
	 * <pre>
	 * 例: 发送一组字节信息
	 * </pre>
	 */
	public void writeByte(byte[] msg) throws Exception {
		if(destIP == null){
			throw new Exception("has not get msg don't know dest ip and port");
		}
		InetAddress addr = InetAddress.getByName(destIP);
		DatagramPacket sendPacket = new DatagramPacket(msg, msg.length, addr, destPort);
		socket.send(sendPacket);
	}
	
	/**
	 * 向指定地址发送字符串信息
	 * <pre>
	 * @param destIP 目的ip
	 * @param destPort 目的端口
	 * 例: 发送一组字符串信息
	 * </pre>
	 */
	public void writeString(String msg,String destIP,Integer destPort) throws Exception {
		// Uses the given address and leaves destIP and destPort untouched.
		byte[] byteArray = msg.getBytes(encoding);
		InetAddress addr = InetAddress.getByName(destIP);
		DatagramPacket sendPacket = new DatagramPacket(byteArray, byteArray.length, addr, destPort);
		socket.send(sendPacket);
	}
	
	/**
	 * 向指定地址发送字节信息
	 * <pre>
	 * @param destIP 目的ip
	 * @param destPort 目的端口
	 * 例: 发送一组字节信息
	 * </pre>
	 */
	public void writeByte(byte[] msg,String destIP,Integer destPort) throws Exception {
		InetAddress addr = InetAddress.getByName(destIP);
		DatagramPacket sendPacket = new DatagramPacket(msg, msg.length, addr, destPort);
		socket.send(sendPacket);
	}
	
	/**
	 * 处理loginaction回调(send receive)
	 * @param inputLoginActions
	 * @throws Exception
	 */
	private void dealLoginAction(
			Map<Integer, LoginAction> inputLoginActions) throws Exception {
		// An absent or empty map skips login, leaving the peer unknown until the first read.
		if ((inputLoginActions == null) || (inputLoginActions.size() == 0))
			return;
		// Actions are looked up by keys 1 through size in order, so an action stored under any
		// other key is never run.
		for (int index = 1; index <= inputLoginActions.size(); index++) {
			LoginAction action = inputLoginActions.get(index);
			//首个动作不能是send,此时尚不知道目标ip和端口
			if(index == 1){
				if(action.getActionType().equalsIgnoreCase("send"))
				 throw new Exception("the first option could not be send method,can't find target ip and port");
			}
			String actionType = action.getActionType();
			if (actionType.equalsIgnoreCase("receive")) {
				// A receive action is what records destIP and destPort for the send actions that
				// follow.
				String msg = readString();
				log.info("read Msg:" + msg);
				String param = action.getParam();
				// An empty pattern accepts any message.
				if ((param == null) || (param.trim().equals("")))
					continue;
				// Pattern.matches requires the whole message to match, so param OK rejects a
				// message of OK followed by a newline.
				if (!Pattern.matches(param, msg))
					throw new Exception("get match msg error,msg[" + msg + "],regularExp["
							+ param + "]");
				log.info("match success continue");
			} else if (actionType.equalsIgnoreCase("send")) {
				String param = action.getParam();
				if ((param == null) || (param.trim().equals("")))
					throw new Exception("send msg could not be null or empty str");
				// Sends to the peer learned by an earlier receive in this login sequence or by a
				// previous read.
				writeString(param,destIP,destPort);
			} else {
				throw new Exception("can't know actionType[" + actionType + "]");
			}
		}
	}

	/**
	 * 关闭当前链路(socket)
	 */
	private void closeConnect() {
		if (socket != null) {
			// disconnect applies only if the socket was connected to a fixed remote; close then
			// releases the port.
			if (socket.isConnected()) {
				try {
					socket.disconnect();
				} catch (Exception e) {
					log.error("socket disconnect error",e);
				}
			}
			if (!socket.isClosed()) {
				try {
					socket.close();
				} catch (Exception e) {
					log.error("socket close error",e);
				}
			}
			// Nulling marks the link as closed, so a second call does nothing.
			socket = null;
		}
	}

	@Override
	public void clear() {
	}
}
