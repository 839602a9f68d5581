/*
 * Builds an Apache HttpClient for two-way TLS from keystore and truststore settings plus three
 * timeouts given to the constructor. getHttpClient turns the timeouts into a default
 * RequestConfig, asks MySSLSocketFactory for an SSLContext made from the stored certificate
 * settings, and limits the socket factory to the protocols listed in socketProtocol. Each call
 * builds a new client and stores it in httpclient, replacing the previous one.
 */
package com.welrarix.gframe.executor.data.support.http;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpsClientTwoWay
{

	/**
	 * Holds the client from the latest getHttpClient call; nothing in this class closes it.
	 */
	private CloseableHttpClient httpclient;

	private RequestConfig requestConfig;

	private String authen = "";// 链接方式

	private String keystoreType = "";// 密钥库类型,示例: JKS

	private String trustStoreType = "";// 信任库类型,示例: JKS

	private String clientKeystoreCertificate = "";// 客户端密钥证书

	private String clientTrustStoreCertificate = "";// 客户端信任证书

	private String keystorePwd = "";// 客户端密钥库密码

	private String trustStorePwd = "";// 客户端信任库密码

	/**
	 * Must not be null, since getHttpClient calls isEmpty on it.
	 */
	private String socketProtocol = "";// 证书协议，TLS 或者TLSv1，多个协议使用逗号隔开，例如：SSLv3,TLSv1

	private int connectionRequestTimeout;// 从连接池获取连接的超时时间

	private int socketTimeout;// 读取数据的超时时间

	private int connectTimeout;//设置连接超时时间
	
    
    public HttpsClientTwoWay ( String authen , String keystoreType , String trustStoreType , String clientKeystoreCertificate ,
	        String clientTrustStoreCertificate , String keystorePwd , String trustStorePwd , String socketProtocol ,
	        int connectionRequestTimeout , int socketTimeout , int connectTimeout )
    {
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
	}

	public CloseableHttpClient getHttpClient () throws Exception
	{
		// The three timeouts are passed straight to RequestConfig, so the meaning of zero or
		// negative values is whatever HttpClient gives them.
		requestConfig = RequestConfig.custom().setConnectionRequestTimeout(this.connectionRequestTimeout).setSocketTimeout(this.socketTimeout)
				.setConnectTimeout(this.connectTimeout).build();

		MySSLSocketFactory fcty = new MySSLSocketFactory(authen , keystoreType , trustStoreType , clientKeystoreCertificate , clientTrustStoreCertificate , keystorePwd , trustStorePwd );

		SSLContext sslContext = fcty.getSSLContext();
		// The default is written back into the field, so later calls keep using TLSv1 rather than
		// seeing an empty value.
		if ( socketProtocol.isEmpty() )
		{
			socketProtocol = "TLSv1";
		}
		// Split on commas with no trimming: "SSLv3,TLSv1" gives {"SSLv3", "TLSv1"}, but "SSLv3,
		// TLSv1" gives a second entry with a leading space.
		String[] ssls = socketProtocol.split(",");
		// A null cipher-suite array leaves the suite choice to the socket factory's defaults.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext , ssls , null , SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultRequestConfig(requestConfig).build();
		return httpclient;
	}
	
	
    public static void main ( String[] args ) throws Exception
    {
    }

}
