/*
 * Holds TLS and timeout settings and, on connect, builds an Apache CloseableHttpClient from them
 * through HttpsClientTwoWay. It then sends GET, POST, PUT or DELETE requests with that client.
 * connect must run before any send method, because every send calls execute on httpclient. Each
 * send wraps its response in a ResponseVO and also stores it in the response field, replacing the
 * previous one, so responseClose closes only the latest response. close and clear both close the
 * client.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.http.HttpsClientTwoWay;
import com.welrarix.gframe.executor.data.support.http.ResponseVO;
import com.welrarix.gframe.executor.data.support.http.inter.IHttpClient;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * http 请求客户端
 */
public class FrmHttpsClient extends FrmDataObjBase implements Serializable,IHttpClient {
	
	private static final long serialVersionUID = -8893389235428672040L;
	
	public Log log = LogFactory.getFactory().getInstance(FrmHttpsClient.class);
	/**
	 * 上下文字符
	 */
	public String CHARSET = "utf-8";
	
	/**
	 * Like CHARSET, this is replaced by a constructor argument. Together they set the entity
	 * charset, Content-Encoding and Content-Type of POST and PUT bodies.
	 */
	public String CONTENT_TYPE = "application/json;charset=utf-8";

	//ssl认证类型
	private String authen = "";
	/**
	 * These settings are only stored here and passed unchanged to HttpsClientTwoWay in connect;
	 * this class reads none of them itself.
	 */
	private String keystoreType = "";
	private String trustStoreType = "";
	private String clientKeystoreCertificate = "";
	private String clientTrustStoreCertificate = "";
	private String keystorePwd = "";
	private String trustStorePwd = "";
	//socket 协议
	private String socketProtocol = ""; 
	//从连接池中取连接的超时时间
	private int connectionRequestTimeout;
	//响应超时时间，超过此时间不再读取响应
	private int socketTimeout;
	//连接超时时间，超过此时间客户端没有成功建立连接
	private int connectTimeout;
	
	/**
	 * Stays null until connect succeeds. Until then, every send method throws a
	 * NullPointerException at execute.
	 */
	private CloseableHttpClient httpclient;
	
	/**
	 * Holds the most recent response, which each send overwrites.
	 */
	private CloseableHttpResponse response;
	
	public FrmHttpsClient(String authen,String keystoreType,
			String trustStoreType,String clientKeystoreCertificate,String clientTrustStoreCertificate,
			String keystorePwd,String trustStorePwd,String socketProtocol,int connectionRequestTimeout,
			int socketTimeout,int connectTimeout,String CHARSET,String CONTENT_TYPE){
		this.authen = authen;
		this.keystoreType = keystoreType;
		this.trustStoreType = trustStoreType;
		this.clientKeystoreCertificate = clientKeystoreCertificate;
		this.clientTrustStoreCertificate = clientTrustStoreCertificate;
		this.keystorePwd = keystorePwd;
		this.trustStorePwd = trustStorePwd;
		this.socketProtocol = socketProtocol;
		this.connectionRequestTimeout = connectionRequestTimeout;
		this.socketTimeout = socketTimeout;
		this.connectTimeout = connectTimeout;
		this.CHARSET = CHARSET;
		this.CONTENT_TYPE = CONTENT_TYPE;
	}

	@Override
	public int getDataType() {
		return FrmDataObj.HTTPSCLIENT;
	}

	@Override
	public void clear() {
		// Closes the client but keeps the reference. An IOException is logged, not thrown.
		if(httpclient != null){
			try {
				httpclient.close();
			} catch (IOException e) {
				log.error("clear error:", e);
			}
		}
	}
	
	@Override
	public void connect(){
		// A new builder and a new client are created on every call to connect.
		HttpsClientTwoWay h = new HttpsClientTwoWay(this.authen,
				this.keystoreType, this.trustStoreType,
				this.clientKeystoreCertificate, this.clientTrustStoreCertificate,
				this.keystorePwd, this.trustStorePwd, this.socketProtocol,
				this.connectionRequestTimeout, this.socketTimeout,
				this.connectTimeout);
		// Failures are only logged. httpclient keeps its previous value, which is null on the
		// first call, so the failure surfaces later as a NullPointerException in a send.
		try {
			this.httpclient = h.getHttpClient();
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Description:关闭
	 */
	public void close() throws IOException {
		// Unlike clear, this passes an IOException from closing on to the caller.
		if(httpclient != null){
			httpclient.close();
		}
		
	}

	/**
	 * Description:关闭response
	 */
	public void responseClose(){
		try{
			// Closes only the latest response. A response from an earlier send that is still held
			// through its ResponseVO is not closed here.
			if (response != null) {
				response.close();
			}
		} catch (IOException e) {
			log.error("responseClose error:", e);
		}
		
	}
	
	public ResponseVO send(String url,int type,String json,Map<String,String> headers) throws Exception{
		ResponseVO result = new ResponseVO();
		// type selects the method: 1 is GET, 2 is POST, 3 is PUT and 4 is DELETE. Any other value,
		// such as 0, falls back to POST. json is ignored for GET and DELETE.
		switch (type) {
		case 1:
			result = this.sendHttpGet(url, headers);
			break;
		case 2:
			result = this.sendHttpPost(url, json, headers);
			break;
		case 3:
			result = this.sendHttpPut(url, json, headers);
			break;
		case 4:
			result = this.sendHttpDelete(url, headers);
			break;
		default:
			result = this.sendHttpPost(url, json, headers);
			break;
		}
		return result;
	}

	/**
	 * Description: sendHttpPut
	 * 
	 * @return ResponseVO
	 */
	public ResponseVO sendHttpPut(String httpUrl, String json,Map<String,String> headers) throws Exception {
		ResponseVO vo = new ResponseVO();
		// 创建httpPut
		HttpPut httpPut = new HttpPut(httpUrl);
		// 设置请求头
		if(headers != null && !headers.isEmpty()){
			// addHeader appends rather than replaces, so repeated names are all sent.
			for(String key : headers.keySet()){
				httpPut.addHeader(key, headers.get(key));
			}
		}
		// 设置请求参数
		StringEntity s = new StringEntity(json, Charset.forName(CHARSET));
		s.setContentEncoding(CHARSET);
		s.setContentType(CONTENT_TYPE);
		httpPut.setEntity(s);
		// 执行请求
		response = httpclient.execute(httpPut);
		// The response is returned unread and still open. The caller should consume it and close
		// it, or call responseClose, before the next send replaces the field.
		vo.setResponse(response);
		return vo;

	}

	/**
	 * Description: sendHttpPost
	 * 
	 * @return ResponseVO
	 */
	public ResponseVO sendHttpPost(String httpUrl, String json,Map<String,String> headers) throws Exception {
		ResponseVO vo = new ResponseVO();
		// 创建httpPost
		HttpPost httpPost = new HttpPost(httpUrl);
		// 设置请求头
		if(headers != null && !headers.isEmpty()){
			for(String key : headers.keySet()){
				httpPost.addHeader(key, headers.get(key));
			}
		}
		// 设置请求参数
		StringEntity s = new StringEntity(json, Charset.forName(CHARSET));
		s.setContentEncoding(CHARSET);
		s.setContentType(CONTENT_TYPE);
		// The body is sent as the entity with the charset and content type set above, the same way
		// as in sendHttpPut.
		httpPost.setEntity(s);
		// 执行请求
		response = httpclient.execute(httpPost);
		// As with PUT, the response stays open until the caller closes it.
		vo.setResponse(response);
		return vo;

	}

	/**
	 * Description: sendHttpGet
	 * 
	 * @return ResponseVO
	 */
	public ResponseVO sendHttpGet(String httpUrl,Map<String,String> headers) throws Exception {
		// GET sends no body, so only the URL and the headers are used.
		ResponseVO vo = new ResponseVO();
		// 创建get请求
		HttpGet httpGet = new HttpGet(httpUrl);
		// 设置请求头
		if(headers != null && !headers.isEmpty()){
			for(String key : headers.keySet()){
				httpGet.addHeader(key, headers.get(key));
			}
		}
		// 执行请求
		response = httpclient.execute(httpGet);
		// The response stays open here as well, and the stored field now points to it.
		vo.setResponse(response);
		return vo;

	}
	
	/**
	 * Description: sendHttpDelete
	 * 
	 * @return ResponseVO
	 */
	public ResponseVO sendHttpDelete(String httpUrl,Map<String,String> headers) throws Exception {
		ResponseVO vo = new ResponseVO();
		// 创建delete请求
		HttpDelete httpDelete = new HttpDelete(httpUrl);
		// 设置请求头
		if(headers != null && !headers.isEmpty()){
			for(String key : headers.keySet()){
				httpDelete.addHeader(key, headers.get(key));
			}
		}
		// 执行请求
		response = httpclient.execute(httpDelete);
		// DELETE likewise sends no body and returns its response open, replacing the stored
		// response.
		vo.setResponse(response);
		return vo;

	}
}
