/*
 * Contract for an HTTP server that registers and removes listened URLs, starts listening, and
 * returns the HttpExchange for a given URL.
 */
package com.welrarix.gframe.executor.data.support.http.inter;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;

public interface IHttpServer
{
	//注册

	void register ( List<String> urlList ) throws Exception;

	//注消
	void logout ( List<String> urlList );

	//服务监听
	void connect () throws Exception;

	HttpExchange getExchangeByUrl ( String url ) throws Exception;

	List<String> getListenURLList ();

}
