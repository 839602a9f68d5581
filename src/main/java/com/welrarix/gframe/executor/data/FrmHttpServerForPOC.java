/*
 * Starts a JDK HTTP server on the given port during construction and registers one SimpleHandler
 * context for each path found among the map's values. It keeps those contexts by path, so that
 * getExchangeByUrl can later return the exchange that the matching handler reports. clear stops
 * the server and drops the path cache.
 */
package com.welrarix.gframe.executor.data;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class FrmHttpServerForPOC extends FrmDataObjBase implements Serializable {

	private static final long serialVersionUID = -2833535231070381890L;

	private HttpServer httpServer;

	/**
	 * Maps each registered path to its context. It is filled once in the constructor and read by
	 * getExchangeByUrl to reach the handler.
	 */
	private Map<String, HttpContext> handlerCache;
	
	private Map<String, String> listenUrlMap;
	
	public FrmHttpServerForPOC(Integer port, Map<String, String> listenUrl) throws Exception {
		// create binds the port here, so a port that is already taken makes the constructor throw.
		// A backlog of 0 leaves the queue length to the system default.
		httpServer = HttpServer.create(new InetSocketAddress(port), 0);
		handlerCache = new HashMap<String, HttpContext>();
		for (String keyTmp : listenUrl.keySet()) {
			String urlTmp = listenUrl.get(keyTmp);
			SimpleHandler handler = new SimpleHandler();
			// createContext throws if two map entries hold the same path, because a path can be
			// registered only once per server.
			HttpContext context = httpServer.createContext(urlTmp, handler);
			handlerCache.put(urlTmp, context);
		}
		listenUrlMap=listenUrl;
		// A null executor makes the server use its default executor, which runs handlers on the
		// server's own dispatch thread.
		httpServer.setExecutor(null);
		httpServer.start();
	}

	public HttpExchange getExchangeByUrl(String url) throws Exception {
		HttpContext context = handlerCache.get(url);
		if (context == null) {
			throw new Exception("un correct url:[" + url + "]");
		}
		// The cast holds because every context in handlerCache was created with a SimpleHandler.
		SimpleHandler handler = (SimpleHandler) context.getHandler();
		return handler.getExchange();
	}

	@Override
	public int getDataType() {
		return 1120;
	}

	public Map<String, String> getListenURLMap() {
		return listenUrlMap;
	}
	
	@Override
	public void clear() {
		if (httpServer != null) {
			// Waits up to one second for exchanges in progress before the server stops.
			httpServer.stop(1);
			httpServer = null;
		}
		if (handlerCache != null) {
			handlerCache.clear();
			handlerCache = null;
		}
	}

}
