/*
 * Exposes JDK HttpServer paths as framework data under the HTTPSERVER tag. Each path gets its own
 * SimpleHandler context, cached by exact path in handlerCache, and getExchangeByUrl returns
 * whatever that handler's getExchange yields. The list constructor only stores settings and needs
 * connect to bind and start. The map constructor binds and starts at once, using the map's values
 * as paths, and leaves the list and port unset. So connect, register, logout and getListenURLList
 * apply only to servers built from a list.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.http.inter.IHttpServer;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrmHttpServer extends FrmDataObjBase implements Serializable, IHttpServer {

    private static final long serialVersionUID = -2833535231070381890L;

    private HttpServer httpServer;

    private Integer port;

    private Map<String, HttpContext> handlerCache;
    private Map<String, String> listenUrlMap;
    private List<String> listenUrlList;

    private Object lock;

    public FrmHttpServer(Integer port, List<String> listenUrl) throws Exception {
        handlerCache = new HashMap<String, HttpContext>();
        this.port = port;
        this.listenUrlList = listenUrl;
        this.lock = new Object();
    }

    @Override
    public void connect()  throws IOException {

        // Port 0 lets the system choose a free port; a port already in use makes create throw
        // IOException.
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);

        for(String urlTmp : listenUrlList) {
            SimpleHandler handler = new SimpleHandler();
            HttpContext context = httpServer.createContext(urlTmp, handler);
            handlerCache.put(urlTmp, context);
        }

        httpServer.setExecutor(null); // creates a default executor
        httpServer.start();

    }

    @Override
    public HttpExchange getExchangeByUrl(String url) throws Exception {

        HttpExchange exchange = null;
        // Lookup is by exact path string; an unregistered path throws rather than returning null.
        synchronized(lock) {
            HttpContext context = handlerCache.get(url);
            if(context==null)
                throw new Exception("un correct url:[" + url +"]");
            SimpleHandler handler = ((SimpleHandler)context.getHandler());
            exchange =  handler.getExchange();
        }

        return exchange;
    }

    public void register(List<String> registerUrl) throws Exception {
        for(String url : registerUrl) {
            // A duplicate stops the loop with an exception, leaving earlier URLs of the same batch
            // registered. createContext also throws if a context for the path already exists,
            // including a path removed by logout.
            if(listenUrlList.contains(url))
                throw new Exception(url + " is registed, do not regist it again!");
            SimpleHandler handler = new SimpleHandler();
            HttpContext context = httpServer.createContext(url, handler);
            handlerCache.put(url, context);
            listenUrlList.add(url);
        }
        changeFlag = true;
    }

    public void logout(List<String> registerUrl) {
        for(String url : registerUrl) {
            // Removes the path only from the list; its context stays on the server and in
            // handlerCache, so getExchangeByUrl still finds it.
            if(listenUrlList.contains(url))
                synchronized(lock) {
                    listenUrlList.remove(url);
                }
        }
        changeFlag = true;
    }

    @Override
    public int getDataType() {
        return FrmDataObj.HTTPSERVER;
    }

    /**
     * Once any register or logout has run, getListenURLList returns a fresh copy on each call
     * instead of the live list.
     */
    private boolean changeFlag = false;
    public List<String> getListenURLList() {
        if(changeFlag) {
            List<String> list = new ArrayList<String>();
            list.addAll(this.listenUrlList);
            return list;
        }
        return this.listenUrlList;
    }

    public Map<String, String> getListenURLMap() {
        return this.listenUrlMap;
    }

    @Override
    public void clear() {
        if (httpServer != null) {
            // Waits up to one second for open exchanges before stopping. Lookups must not follow
            // clear, because handlerCache becomes null.
            httpServer.stop(1);
            httpServer = null;
        }

        if (handlerCache != null) {
            handlerCache.clear();
            handlerCache = null;
        }
    }


    public FrmHttpServer(Integer port, Map<String, String> listenUrl) throws Exception {

        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        handlerCache = new HashMap<String, HttpContext>();
        this.lock = new Object();

        for(String keyTmp : listenUrl.keySet()) {
            String urlTmp = listenUrl.get(keyTmp);
            SimpleHandler handler = new SimpleHandler();
            HttpContext context = httpServer.createContext(urlTmp, handler);
            handlerCache.put(urlTmp, context);
        }

        listenUrlMap = listenUrl;

        httpServer.setExecutor(null); // creates a default executor
        httpServer.start();
    }



}
