/*
 * Keeps one outgoing TCP connection as a framework data object and exchanges text or bytes over
 * it. The constructor reads the address, timeout, socket options and encoding from a parameter
 * map. connect then opens the socket under a lock, applies the options and runs the numbered login
 * actions, retrying after a pause until login succeeds, the attempt limit is used up or stop is
 * called. The read and write methods use the socket that connect left in place, and each keeps its
 * stream in a field so closeConnect can close it along with the socket. stop sets the shared flag
 * that ends both the retry loop and the read loop.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.socket.FrmSocket;
import com.welrarix.gframe.executor.data.support.socket.LoginAction;
import com.welrarix.gframe.executor.data.support.socket.ParamGetterUtil;
import com.welrarix.gframe.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class FrmTCPClient extends FrmDataObjBase implements FrmSocket {

  private Logger log;
  private static final long serialVersionUID = 8379611954242538448L;
  /**
   * 连接建立时的最多尝试次数
   */
  private Integer maxConnectorCount;
  /**
   * 重连前的等待时间(毫秒)
   */
  private Long connectorSleepTime = 5000l;
  /**
   * 登录时设置初始动作
   */
  private Map<Integer, LoginAction> loginActions;

  private String ip;
  private Integer port;
  /**
   * Chunk size in bytes used by readByteArray.
   */
  private Integer bufferSize = 2048;

  /**
   * Read timeout in milliseconds set on each new socket; 1800000 ms is 30 minutes, and a "timeOut"
   * parameter replaces it when present.
   */
  private Integer soTimeOut = 1800000;
  private Socket socket ;
  /**
   * Charset for readString and writeString; any non-empty "encoding" parameter replaces it.
   */
  private String encoding="GBK";
  /**
   * Created false by init, set by stop and polled by the loops in connect and readString.
   */
  private AtomicBoolean stopFlag;
  /**
   * 多线程并发执行时的锁定对象
   */
  private Object syncLock = new Object();
  /**
   * Reused by every readString call, so one call returns at most 8192 characters.
   */
  private char[]  charBuffer = new char[8192];
  /**
   * Both option flags end up true unless their parameter is exactly the lower-case text "false".
   */
  private boolean istcp_no_delay;
  private boolean iskeep_alive;

  /* *******************************************************************************
   * READ,WRITE
   * 相关处理
   ***********************************************************************************/
  private  InputStreamReader inputStreamReader = null;
  private BufferedReader is;
  private ByteArrayOutputStream bos;
  private BufferedInputStream bis;
  private OutputStreamWriter outputStreamWriter;
  private DataOutputStream out;

  /*
   * 基础处理方法
   */

  /**
   * 构造方法--初始化主要参数
   * @param log 日志对象
   * @param params 参数集合
   * @param maxConnectorCount 连接建立时的最多尝试次数
   * @param connectorSleepTime 重连前的等待时间(毫秒)
   * @param loginActions 登录时设置初始动作
   */
  public FrmTCPClient(Logger log,
      Map<String, String> params,
      Integer maxConnectorCount,
      Long connectorSleepTime,//毫秒
      Map<Integer, LoginAction> loginActions) {

    this.log = log;

    init(params, maxConnectorCount, connectorSleepTime, loginActions);

  }

  /**
   * 初始化主要参数
   * @param params 参数集合
   * @param maxConnectorCount 连接建立时的最多尝试次数
   * @param connectorSleepTime 重连前的等待时间(毫秒)
   * @param loginActions 登录时设置初始动作
   */
  private void init(Map<String, String> params,
      Integer maxConnectorCount,
      Long connectorSleepTime,
      Map<Integer, LoginAction> loginActions) {
    // A null maxConnectorCount leaves connect with no limit on attempts; a null sleep time keeps
    // the 5000 ms default.
    this.maxConnectorCount = maxConnectorCount;
    if (connectorSleepTime != null) {
      this.connectorSleepTime = connectorSleepTime;
    }
    this.loginActions = loginActions;
    ParamGetterUtil util = new ParamGetterUtil(params);
    // A blank ip becomes null, and connect then creates a socket with no target instead of
    // connecting.
    ip = util.getString("ip"); // TCP目的IP地址
    if(ip.trim().equals(""))
    	ip = null;

    port= util.getInteger("port");// TCP目的IP端口号

    Integer tmpTimeOut = util.getInteger("timeOut");
    if (tmpTimeOut != null) {
      soTimeOut = tmpTimeOut;
    }

    stopFlag = new AtomicBoolean(false);

    /**
     * tcp_no_delay 是否禁用Nagle算法
     */
    String tcp_no_delay = util.getString("tcp_no_delay");
    if (tcp_no_delay == null) {
      istcp_no_delay = true;
    }

    // Only the exact string "false" turns Nagle's algorithm back on; null, "FALSE" or any other
    // value leaves TCP_NODELAY set.
    if ("false".equals(tcp_no_delay)) {
      istcp_no_delay = false;
    } else {
      istcp_no_delay = true;
    }

    /**
     * 保持长连接
     */
    String keep_alive = util.getString("keep_alive");
    if (keep_alive == null) {
      iskeep_alive = true;
    }

    if ("false".equals(keep_alive)) {
      iskeep_alive = false;
    } else {
      iskeep_alive = true;
    }

    String encodingTmp = util.getString("encoding");
    if (encodingTmp != null && !"".equals(encodingTmp)) {
      encoding = encodingTmp;
    }
  }

  /*
   * 连接相关
   */
  /**
   * 连接操作，所有返回报文的登录都要走该方法
   * @throws Exception 连接发生异常
   */
  public void connect() throws Exception {
    // Each failed attempt raises reconnectCount, wraps the cause and sleeps. With
    // maxConnectorCount 3, failures at counts 0, 1 and 2 bring it to 3. The next pass fails the 3
    // < 3 test and breaks, and the wrapped exception ending in [3] is thrown.
    long reconnectCount = 0; // 重连计数器
    Exception connectionException = null;
    // The lock stops two connects from building sockets at once and makes the final close in stop
    // wait until a running connect has left.
    synchronized (syncLock) {
      // 判断是否中止连接操作
      while (!stopFlag.get()) {
        // 中止之前连接
        closeConnect();

        try {
          if (maxConnectorCount == null ||
              reconnectCount < maxConnectorCount.intValue()) {
            // Cleared at the start of each attempt, so a success after earlier failures throws
            // nothing.
            connectionException = null;
            log.info("socket tcp client init step 1(init object) success");
            // With both ip and port the constructor connects at once; otherwise the socket is left
            // unconnected.
            if(port!=null && ip!=null)
              socket = new Socket(ip, port.intValue());
            else
	            socket = new Socket();

            if (soTimeOut != null) {
              socket.setSoTimeout(soTimeOut);
            }

            if (istcp_no_delay) {
              socket.setTcpNoDelay(true);
            } else {
              socket.setTcpNoDelay(false);
            }

            if (iskeep_alive) {
              socket.setKeepAlive(true);
            } else {
              socket.setKeepAlive(false);
            }

            log.info("socket tcp client init step 2(set param) success");
            // 登录事务
            dealLoginAction(loginActions);

            log.info("socket tcp client init step 3(login) success");
            // 登录成功
            break;
          }else{
        	  break;//退出
          }

        }
        catch (Exception e) {
          reconnectCount++;
          connectionException = new Exception(
              "connection error ready to reconnect[" + reconnectCount + "]",
              e);
          // Only the first failure is logged with its stack trace; later retries add nothing to
          // the log.
          if (reconnectCount == 1) {
            log.error("connect error" + "\n" +
                     StringUtil.createExeptionStr(e));
          }
          // An interrupt during this pause makes connect throw InterruptedException instead of the
          // wrapped connection error.
          Thread.sleep(connectorSleepTime);
        }
      }
      // Null after a success; after the attempt limit, or after stop sets the flag during retries,
      // the last failure is thrown.
      if (connectionException != null) {
        throw connectionException;
      }

    }
  }

  /**
   * The first close runs without the lock, so a connect that holds the lock and is blocked on the
   * socket gets an exception from its I/O. The flag then ends its loop, and the second close,
   * taken under the lock, runs after connect leaves and closes any socket it opened in the
   * meantime.
   */
  public void stop() {
    closeConnect();
    stopFlag.set(true);

    synchronized (syncLock) {
      closeConnect();
    }
    log.info("close connection success");
  }

  /*
   * 读写相关
   */
  public String readString() throws Exception {

    int len=0;

    // A new reader is made on every call over the socket input, decoding with the configured
    // encoding.
    inputStreamReader = new InputStreamReader(socket.getInputStream(),encoding);
    log.info("client readString getInputStream finished and stopFlag:"+stopFlag.get());
    // Loops until one read yields at least one character; if the stop flag is already set the loop
    // is skipped and an empty string comes back.
    while (!stopFlag.get()) {
      try {
        // One read returns whatever is available up to 8192 characters, so a message can arrive
        // split over calls or joined with the next one.
        len=inputStreamReader.read(charBuffer,0,charBuffer.length);
        log.info("len:"+len);
      }
      catch (SocketTimeoutException e) {
          log.error("SocketTimeoutException error:",e);
        closeConnect();
      }
      if (len>0)
        break;
    }
    return new String(charBuffer,0,len);
  }

  public byte[] readByteArray() throws Exception {
    // Reads 2048-byte chunks until the peer ends the stream, so it returns only after the other
    // side closes its output or a read timeout throws; bos and bis stay in fields for
    // closeConnect.
    bos = new ByteArrayOutputStream();
    bis = new BufferedInputStream(socket.getInputStream());
    DataInputStream dis = new DataInputStream(bis);
    byte[] bytes = new byte[bufferSize];
    int len = 0;
    while( -1 != (len=dis.read(bytes,0,bufferSize) ) ){
      bos.write(bytes,0,len);
    }
    return bos.toByteArray();
  }

  public void writeString(String msg) throws Exception {
    // Each call wraps the socket output in a new writer; flush pushes the encoded text out before
    // returning, and the field keeps the latest writer for closeConnect.
    outputStreamWriter = new OutputStreamWriter(socket.getOutputStream(),encoding);
    outputStreamWriter.write(msg);
    outputStreamWriter.flush();
  }

  public void writeByte(byte[] msg) throws Exception {
    // Writes the bytes as given, with no charset conversion.
    out = new DataOutputStream(socket.getOutputStream());
    out.write(msg);
     /**将缓冲区的数据全部写到输出流中*/
    out.flush();
  }


  /*
   * 连接，登录相关
   */
  /**
   * 连接，登录相关操作
   * @param inputLoginActions 需要执行的动作
   * @throws Exception 发生错误返回异常
   */
  private void dealLoginAction(Map<Integer, LoginAction> inputLoginActions) throws
      Exception {
    // Actions are fetched by the keys 1 to size in order, so the map must hold exactly those
    // consecutive keys.
    if (inputLoginActions == null || inputLoginActions.size() == 0) {
      // 没有需要初始操作
      return;
    }
    LoginAction action;
    String actionType;
    String param;
    String msg;
    int size = inputLoginActions.size();
    for (int index = 1; index <= size; index++) {
      action = inputLoginActions.get(index);
      // A send as action 1 throws before anything is written; the sequence must open with a
      // receive.
      if (index == 1 &&
          action.getActionType().equalsIgnoreCase("send")) {
        throw new Exception(
            "the first option could not be send method,can't find target ip and port");
      }
      actionType = action.getActionType();
      // 接收事务

      if (actionType.equalsIgnoreCase("receive")) {
        // 如果是接收事务，那么就读取一段数据并按参数校验
        msg = readString();
        log.info("read Msg:"+msg);

        param = action.getParam();
        if (param == null || param.trim().equals("")) {
          // 没有设置参数
          continue;
        }
        // Pattern.matches tests the whole text read, so the pattern OK\d+ accepts "OK42" but
        // rejects "OK42" followed by a newline.
        if (!Pattern.matches(param, msg)) {
          throw new Exception(
              "get match msg error,msg[" + msg + "],regularExp[" + param +
              "]");
        }
        else {
          log.info("match success continue");
        }

      }
      /* 发送事务 */
      else if (actionType.equalsIgnoreCase("send")) {
        param = action.getParam();
        if (param == null || param.trim().equals("")) {
          throw new Exception("send msg could not be null or empty str");
        }
        // The parameter itself is the text sent.
        writeString(action.getParam()); // 发送数据
      }
      else {
        // Type names are compared ignoring case; any other type aborts login, and connect counts
        // it as a failed attempt.
        throw new Exception("can't know actionType[" + actionType + "]");
      }
    } // end for

  }

  /**
   * 关闭连接
   */
  private void closeConnect() {
    // Does nothing when no socket is held. Otherwise it closes each stream field, then shuts down
    // and closes the socket. Every failure is logged and the remaining steps still run, so one
    // broken stream does not keep the socket open.
    if (socket != null) {
        if (is != null) {
          try {
            is.close();
          }
          catch (IOException ex25) {
          	log.error("is close error",ex25);
          }
        }

        if (bos != null) {
          try {
            bos.close();
          }
          catch (IOException ex26) {
          	log.error("bos close error",ex26);
          }
        }

        if (bis != null) {
          try {
            bis.close();
          }
          catch (IOException ex27) {
          	log.error("bis close error",ex27);
          }
        }

        if (outputStreamWriter != null) {
          try {
            outputStreamWriter.close();
          }
          catch (IOException ex28) {
          	log.error("outputStreamWriter close error",ex28);
          }
        }

        if (out != null) {
          try {
            out.close();
          }
          catch (IOException ex29) {
          	log.error("out close error",ex29);
          }
        }
        // Shutdown is tried only for a socket that connected; the unconnected socket from the
        // no-address case goes straight to close.
        if (socket.isConnected()) {
          // 如果连接还存在,那么就先断掉输入输出的data,io
          try {
            socket.shutdownInput();
            socket.shutdownOutput();
          }
          catch (Exception ex31) {
            log.error("socket shutdown error",ex31);
          }
        }
        if (!socket.isClosed()) {
          try {
            socket.close();
          }
          catch (Exception ex30) {
          	log.error("socket close error",ex30);
          }
        }
        // With the field cleared, the next connect, stop or close finds no connection held.
        socket = null;
      }
  }

  public void clear() {

  }

  public int getDataType() {
    return 12;
  }





}
