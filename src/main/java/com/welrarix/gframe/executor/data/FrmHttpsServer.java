/*
 * Runs a JDK HTTPS server that gives each listened URL path its own handler and lets callers fetch
 * the exchange currently held for a path. The constructor only stores settings. connect must run
 * before getExchangeByUrl, register or logout, because it creates the server, sets up one-way or
 * two-way TLS from JKS stores, creates a context for each listed path, records it in handlerCache
 * and starts listening. register and logout then keep listenUrlList, the server contexts and
 * handlerCache in step, and clear stops the server and drops the cache.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.http.inter.IHttpServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrmHttpsServer extends FrmDataObjBase implements Serializable, IHttpServer {
	private static Log log = LogFactory.getFactory().getInstance(FrmHttpsServer.class);
	private static final long serialVersionUID = -2833535231070381890L;

	private HttpsServer httpsServer;
	/**
	 * Maps each path to the context created for it; getExchangeByUrl uses it to reach the path's
	 * handler and logout uses it to remove the context.
	 */
	private Map<String, HttpContext> handlerCache;
	
	// 定义监控URL列表
	private List<String> listenUrlList;
	
	private String pwd;
	/**
	 * Comma-separated protocol names for the handshake; an empty string keeps the TLS context's
	 * default protocols.
	 */
	private String ssl;
	private String cerAddr;
	/**
	 * Trust store path, read only in two-way mode; when it is empty, the key store at cerAddr also
	 * serves as the trust store.
	 */
	private String tcerAddr;
	private String tpwd;
	private Integer port;
	private  Object lock;
	
	/**
	 * True selects two-way TLS, with trust managers and a required client certificate; false loads
	 * only the server key store.
	 */
	private boolean twoOrOne = false;

	public FrmHttpsServer(String pwd, String cerAddr, String tpwd,
			String tcerAddr,boolean twoOrOne, String ssl,
			Integer port, List<String> listenUrl) throws Exception {
		super();
		handlerCache = new HashMap<String, HttpContext>();
		this.port = port;
		this.ssl = ssl;
		this.pwd = pwd;
		this.cerAddr = cerAddr;
		this.tpwd = tpwd;
		this.tcerAddr = tcerAddr;
		this.twoOrOne = twoOrOne;
		// The caller's list is stored by reference, so register and logout also change the list
		// the caller passed in.
		listenUrlList = listenUrl;
		lock=new Object();	
	}

	// 定义HttpHandler ,定义当侦听到有请求时，处理的动作
	public static class MyHandler implements HttpHandler {

		/**
		 * For GET, replies in plain text with one "name = [values]" line per request header. For
		 * POST, reads the body line by line and joins the lines without separators. It answers
		 * with JSON code 200 only if that text exactly equals the expected form string, otherwise
		 * with code 400.
		 */
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String requestMethod = exchange.getRequestMethod();
			if (requestMethod.equalsIgnoreCase("GET")) {

				Headers responseHeaders = exchange.getResponseHeaders();
				responseHeaders.set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, 0);

				OutputStream responseBody = exchange.getResponseBody();
				Headers requestHeaders = exchange.getRequestHeaders();
				Set<String> keySet = requestHeaders.keySet();
				Iterator<String> iter = keySet.iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					List values = requestHeaders.get(key);
					String s = key + " = " + values.toString() + "\n";
					byte[] bs = s.getBytes();
					responseBody.write(bs);
				}

				responseBody.write("jdk自带轻量级http server例子".getBytes());
				responseBody.close();

			}
			StringBuffer sb = new StringBuffer();

			if (requestMethod.equalsIgnoreCase("POST")) {
				Headers responseHeaders = exchange.getResponseHeaders();
				responseHeaders.set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, 0);
				
				//获取输入流
                InputStream in = exchange.getRequestBody();
                //利用输入流来构造BufferedReader对象
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String temp = null;
                //按行读取
                while ((temp = reader.readLine())!=null){
                    System.out.println("client request:"+temp);
                    sb.append(temp);
                }
				
				String json = "username=<USERNAME>&password=<PASSWORD>&grant_type=password";
				if (json.equals(sb.toString())) {
					OutputStream responseBody = exchange.getResponseBody();
					String s = "{\"code\":200,\"info\":\"succ\"}";
					byte[] bs = s.getBytes();
					responseBody.write(bs);
					responseBody.close();
					return;
				} else  {
					OutputStream responseBody = exchange.getResponseBody();
					String s = "{\"code\":400,\"info\":\"failed\"}";
					byte[] bs = s.getBytes();
					responseBody.write(bs);
					responseBody.close();
					return;
				}

			}

		}

	}

	public static void main(String[] args) {
		List<String> list = new ArrayList<String>();
		list.add("/v1/user/login");
		list.add("/qwe");
		try {
			FrmHttpsServer f = new FrmHttpsServer("<KEYSTORE_PASSWORD>",
					"E:/work/cer/two_way/test/kserver.keystore", "<KEYSTORE_PASSWORD>",
					"E:/work/cer/two_way/test/tserver.keystore",true, "TLSv1.2", 10012, list);
			f.connect();
			System.out.println("finish");
			System.out.println("logout finished");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 建立HTTPS服务（单向或双向认证）并注册监听的URL
	 */
	@Override
	public void connect() throws Exception {

		httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		
		//双向认证的安全算法设置初始化
		if (twoOrOne) {
			char[] password = pwd.toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			FileInputStream fis = new FileInputStream(cerAddr);
			ks.load(fis, password);
			
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			//服务器本身安全文件和服务器信任store文件使用同一个store文件
			if(tcerAddr.isEmpty()) {
				kmf.init(ks, password);
				// With a single store, client certificates are checked against the certificates
				// held in the server's own key store.
				tmf.init(ks);
			}
			//使用不同的store文件
			else {
				char[] tpassword = tpwd.toCharArray();
				KeyStore tks = KeyStore.getInstance("JKS");
				FileInputStream tfis = new FileInputStream(tcerAddr);
				tks.load(tfis, tpassword);
				kmf.init(ks, password);
				tmf.init(tks);
			}
		
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				public void configure(HttpsParameters params) {
					try {
						// Client certificates are demanded only when twoOrOne is true, through the SSL
						// parameters that the JDK's HTTPS server applies.
						SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
						sslParameters.setNeedClientAuth(twoOrOne);
						String[] ssls;
						// Names are split on commas only, so "TLSv1.2, TLSv1.3" yields "TLSv1.2"
						// and " TLSv1.3", the second with a leading space.
						if (ssl.isEmpty()) {
							ssls = getSSLContext().getDefaultSSLParameters().getProtocols();
						} else {
							ssls = ssl.split(",");
						}
						sslParameters.setProtocols(ssls);
						params.setSSLParameters(sslParameters);
						log.info("FrmHttpsServer--ssl Edition:" + ssl);
					} catch (Exception ex) {
						try {
							log.error("Failed to create HTTPS port:", ex);
							throw new Exception("Failed to create HTTPS port:",ex);
						} catch (Exception e) {
						}

					}
				}
			});

		}
		else {
			// One-way mode loads only the server key store and passes null trust managers, so the
			// provider's defaults are used. No client certificate is asked for, because twoOrOne
			// is false in this branch.
			char[] password = pwd.toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			FileInputStream fis = new FileInputStream(cerAddr);
			ks.load(fis, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, password);
			sslContext.init(kmf.getKeyManagers(), null, null);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				public void configure(HttpsParameters params) {
					try {
						params.setNeedClientAuth(twoOrOne);
						String[] ssls;
						if (ssl.isEmpty()) {
							ssls = getSSLContext().getDefaultSSLParameters().getProtocols();
						} else {
							ssls = ssl.split(",");
						}
						params.setProtocols(ssls);
						log.info("FrmHttpsServer--ssl Edition:" + ssl);
					} catch (Exception ex) {
						try {
							log.error("Failed to create HTTPS port:", ex);
							throw new Exception("Failed to create HTTPS port:",ex);
						} catch (Exception e) {
						}

					}
				}
			});
			
		}

		// Each path gets its own handler instance, so exchanges on different paths stay apart.
		// createContext throws on a path that is already bound, so a duplicate in the list makes
		// connect fail before the server starts.
		for (String urlTmp : listenUrlList) {
			SimpleHttpsHandler handler = new SimpleHttpsHandler();
			HttpContext context = httpsServer.createContext(urlTmp, handler);
			handlerCache.put(urlTmp, context);
		}

		httpsServer.setExecutor(null); // creates a default executor
		httpsServer.start();	
	}

	/**
	 * Returns the exchange currently held by the handler of a registered path. The cast relies on
	 * connect and register creating every cached context with a SimpleHttpsHandler. An unknown or
	 * logged-out path throws, with the path shown in brackets.
	 */
	@Override
	public  HttpExchange getExchangeByUrl(String url) throws Exception {
		HttpExchange exchange = null;
		synchronized (lock) {
			
		HttpContext context =handlerCache.get(url);
		if (context==null) {
			throw new Exception("un correct url:["+url+"]");
		}
		SimpleHttpsHandler handler = (SimpleHttpsHandler) context.getHandler();
		exchange = handler.getExchange();
		
		}
		return exchange;
	}

	/**
	 * A path already in listenUrlList throws, even when it is repeated within the same call:
	 * ["/a","/a"] registers "/a" once and then throws. Paths handled earlier in the call stay
	 * registered, and changeFlag is set only if the whole loop completes.
	 */
	@Override
	public void register(List<String> registerUrl) throws Exception {
		for (String url : registerUrl) {
			if (listenUrlList.contains(url)) {
				throw new Exception(url+" is registed, do not regist it again!");
				
			}
			SimpleHttpsHandler handler = new SimpleHttpsHandler();
			HttpContext context = httpsServer.createContext(url, handler);
			handlerCache.put(url, context);
			listenUrlList.add(url);
		}
		changeFlag = true;
	}

	/**
	 * Paths that are not listened to are skipped, though the completion line is still logged. A
	 * known path is removed from the list, the server and the cache together under lock, so
	 * getExchangeByUrl cannot find a cache entry whose context is already gone.
	 */
	@Override
	public void logout(List<String> registerUrl) {
		for (String url : registerUrl) {
			if (listenUrlList.contains(url)) {
				synchronized (lock) {
					log.info("找到了要注销的url");
					listenUrlList.remove(url);
					httpsServer.removeContext(handlerCache.get(url));
					handlerCache.remove(url);
				}
			}
			log.info("注销完成");
		}
		changeFlag = true;
	}

	@Override
	public int getDataType() {
		return 18;
	}

	private boolean changeFlag = false;
	/**
	 * Before the first register or logout this returns the live list, so edits by the caller reach
	 * it; after that, each call builds a fresh copy.
	 */
	@Override
	public List<String> getListenURLList() {
		if (changeFlag) {
			List<String> list = new ArrayList<String>();
			list.addAll(listenUrlList);
			return list;
		} else {
			return listenUrlList;
		}
	}

	/**
	 * stop(1) waits at most one second for exchanges in progress. Both fields are then set to
	 * null, so a repeated clear skips both steps.
	 */
	@Override
	public void clear() {
		if (httpsServer!=null) {
			httpsServer.stop(1);
			httpsServer = null;
		}
		if(handlerCache!=null){
			handlerCache.clear();
			handlerCache = null;
		}
	}
}
