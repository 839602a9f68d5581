/*
 * Client for a socket-based JSON message queue bound to one host, port and queue name. It connects
 * lazily: readData, writeData and isNetConnect call connect when no connection is up, which opens
 * a TCP socket, wraps its streams in a StreamJsonUtil and performs a registration round trip. Each
 * operation sends one request JSON built by MsgJsonUtil and reads one reply on the same stream, so
 * the public methods are synchronized on the instance to keep requests and replies paired. On an
 * I/O failure the client closes, which resets the connection state so the next call reconnects.
 */
package com.welrarix.gframe.common.socketmq.client;

import com.welrarix.gframe.common.socketmq.exception.ServerConnectionException;
import com.welrarix.gframe.common.socketmq.util.msg.MsgJsonUtil;
import com.welrarix.gframe.common.socketmq.util.stream.StreamJsonUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 若使用JsonQueueClient来传输对象需要自行完成对象序列化和反序列化
 */
public class JsonQueueClient {
    private static Log log = LogFactory.getLog(JsonQueueClient.class);

    private String host;
    private int port;
    /**
     * Queue name placed in every read and write request.
     */
    private String qName;
    private Socket socket;
    private MsgJsonUtil msgJsonUtil;
    /**
     * Created in connect and set back to null by close, so it is non-null only while a connection
     * is open.
     */
    private StreamJsonUtil streamJsonUtil = null;
    /**
     * Becomes true only after the registration round trip in connect and false again in close;
     * reads, writes and connection tests check it to decide whether to reconnect.
     */
    private boolean isConnected = false;

    public JsonQueueClient(String host, int port, String qName) {
        this.host = host;
        this.port = port;
        this.qName = qName;
        msgJsonUtil = new MsgJsonUtil();
    }

    /**
     * 获取一条消息
     *
     * @return 消息内容
     * @throws Exception
     */
    public synchronized String readData() throws Exception {
        // Asks the server for exactly one message; if the reply carries more, all are logged and
        // only the first is returned, and an empty reply yields null.
        List<String> returnstrs = readDataFun(1);
        if (returnstrs.size() > 1) {
            log.info("获取消息异常！消息内容多于一条:");
            for (String str : returnstrs)
                log.info(str);
            return returnstrs.get(0);
        } else if (returnstrs.size() < 1) {
            return null;
        } else {
            return returnstrs.get(0);
        }
    }

    /**
     * 获取若干消息
     *
     * @param readNum 获取的消息数目
     * @return 消息内容
     * @throws Exception
     */
    public synchronized List<String> readData(int readNum) throws Exception {
        return readDataFun(readNum);
    }


    /**
     * Shared by both readData overloads. It makes at most two attempts: a failed send or receive
     * is logged, followed by a 3 second pause and close, and the second pass reconnects. A failure
     * inside connect itself is not caught here, so it ends the call at once with
     * ServerConnectionException.
     */
    private synchronized List<String> readDataFun(int readNum) throws Exception {
        JSONObject json = null;

        for (int i = 0; i < 2; i++) {
            if (!isConnected) {
                connect();
            }

            try {
                streamJsonUtil.writeJSON(msgJsonUtil.createReadRequestJson(qName, readNum));
                json = streamJsonUtil.readJSON();
                break;
            } catch (Exception e) {
                log.warn("读数据时异常,将要重连", e);
                Thread.sleep(3000);
                close();
            }
        }


        // json stays null only when both attempts failed.
        if (json == null) {
            throw new Exception("读取JSON异常！");
        }

        List<String> returnstrs = null;
        try {
            // A reply whose message list cannot be extracted is reported together with the whole
            // JSON text.
            returnstrs = msgJsonUtil.getMsgsFormReadResponse(json);
        } catch (Exception e) {
            throw new Exception("JSON中获取JSONArray异常！JSON：" + json.toString());
        }
        return returnstrs;

    }

    /**
     * 写消息
     *
     * @param msg 消息内容
     * @throws Exception
     */
    public synchronized void writeData(String msg) throws Exception {


        JSONObject json = null;
        // Same two-attempt retry as readDataFun, sending a write request instead of a read
        // request.
        for (int i = 0; i < 2; i++) {
            if (!isConnected) {
                connect();
            }
            try {
                streamJsonUtil.writeJSON(msgJsonUtil.createWriteRequestJson(msg, qName));
                json = streamJsonUtil.readJSON();
                break;
            } catch (Exception e) {
                log.warn("写数据时异常,将要重连", e);
                Thread.sleep(3000);
                close();
            }
        }

        if (json == null) {
            throw new Exception("读取写入反馈JSON异常！");
        }

        // The server's reply tells whether the write was accepted; a rejection becomes an
        // exception carrying the server's error details.
        if (!msgJsonUtil.isWriteSuccess(json)) {
            throw new Exception("写入数据失败！exception：\n" + msgJsonUtil.getWriteExpInfo(json));
        }
        String logMsg;
        // Only the first 500 characters go to the debug log, e.g. a 1200-character message is
        // logged as 500 characters plus six dots.
        if (msg.length() > 500) {
            logMsg = msg.substring(0, 500) + "......";
        } else {
            logMsg = new String(msg);
        }
        log.debug("发送数据到通道[" + qName + "]：" + logMsg);
    }

    /**
     * 开启连接
     *
     * @throws ServerConnectionException
     */
    private synchronized void connect() throws ServerConnectionException {
        socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            // Makes any blocking read on this socket fail after 10 seconds instead of waiting
            // forever on a silent server.
            socket.setSoTimeout(10000);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(host, port));
            streamJsonUtil = new StreamJsonUtil(socket.getInputStream(),
                    socket.getOutputStream());
            log.debug("开始发送注册消息");
            // Registration is the first exchange on a new connection; its result is only logged,
            // and isConnected is set even when the server reports failure.
            streamJsonUtil.writeJSON(msgJsonUtil.createRegistRequestJson());
            JSONObject jsonObject = streamJsonUtil.readJSON();
            log.debug("收到反馈消息：注册结果为" + msgJsonUtil.isRegistSuccess(jsonObject) + "(成功为true)");
            isConnected = true;
        } catch (Exception e) {
            log.error("建立连接(ip= " + host + " , port= " + port + " )异常！", e);
            // Tears down whatever was opened before rethrowing the failure wrapped in
            // ServerConnectionException.
            this.close();
            throw new ServerConnectionException(e);
        }
    }

    /**
     * Checks connectivity by connecting if needed and then doing a test request/reply round trip;
     * returns false, after closing, when either step fails, so a later call starts with a new
     * connection.
     */
    public synchronized boolean isNetConnect() {
        if (!isConnected) {
            try {
                connect();
            } catch (ServerConnectionException e) {
                try {
                    close();
                } catch (Exception e2) {
                    log.warn("NetConnect,Connect,关闭连接异常！");
                }
                return false;
            }
        }
        try {
            streamJsonUtil.writeJSON(msgJsonUtil.createTestConnectRequestJson());
            streamJsonUtil.readJSON();
            return true;
        } catch (Exception e) {
            log.warn("读数据时异常");
            try {
                close();
            } catch (Exception e2) {
                log.warn("NetConnect,SendTest,关闭连接异常！");
            }
            return false;
        }
    }

    /**
     * 关闭连接
     */
    public synchronized void close() {
        // Tells the server the client is leaving, then shuts down and closes the socket. Errors
        // from either step are logged rather than thrown, the later one replacing the earlier; the
        // finally block clears the socket, streams and connected flag so the next operation
        // reconnects.
        try {
            Exception returnE = null;
            try {
                if (streamJsonUtil != null) {
                    try {
                        streamJsonUtil.writeJSON(msgJsonUtil.createCloseRequest());
                        streamJsonUtil.readJSON();
                    } catch (Exception e) {
                        returnE = new Exception("写入关闭请求异常！", e);
                    }
                }
                if (socket != null) {
                    try {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                        socket = null;
                    } catch (Exception e) {
                        returnE = new Exception("关闭socket客户端异常！", e);
                    }
                }
                if (returnE != null) {
                    throw returnE;
                }
            } catch (Exception e) {
                log.error("连接关闭失败", e);
            }
        } finally {
            socket = null;
            streamJsonUtil = null;
            isConnected = false;
        }
    }
}
