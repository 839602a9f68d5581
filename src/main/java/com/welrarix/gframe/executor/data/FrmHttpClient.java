/*
 * Wraps an Apache HttpClient for JSON-style calls. The constructor only builds a RequestConfig,
 * and connect must run before any request; until then httpclient is null and execute fails with
 * NullPointerException. send maps a numeric type to GET, POST, PUT or DELETE. Each request keeps
 * its response in a single field, which responseClose later closes. close and clear both close the
 * client but leave the field set, and connect can build a fresh client afterwards.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.http.ResponseVO;
import com.welrarix.gframe.executor.data.support.http.inter.IHttpClient;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class FrmHttpClient extends FrmDataObjBase implements Serializable, IHttpClient {


    private static final long serialVersionUID = 7257386244936734494L;
	public Log log = LogFactory.getFactory().getInstance( FrmHttpClient.class );

    /**
     * Defaults that the constructor always overwrites; POST and PUT use them to encode the body
     * and label its type.
     */
    public String CHARSET = "utf-8";
    public String CONTENT_TYPE = "application/json;charset=utf-8";

    private CloseableHttpClient httpclient;
    private SSLConnectionSocketFactory sslsf;
    /**
     * Only the most recent response is kept, so responseClose must run after each response is
     * consumed and before the next request.
     */
    private CloseableHttpResponse response;
    /**
     * Static, so every instance shares it. A later constructor call replaces the timeouts for
     * clients connected afterwards, and for every instance's GET requests, which set the config
     * per request.
     */
    private static RequestConfig requestConfig;
    
    /**
     * Builds a client with a 10 s connect timeout and connects without sending anything.
     */
    public static void main(String[] args) throws Exception {
        String CHARSET = "utf-8";
        String CONTENT_TYPE = "application/json;charset=utf-8";
        FrmHttpClient f = new FrmHttpClient(10000, CHARSET, CONTENT_TYPE);
        f.connect();
    }

    /**
     * 接口调用
     *
     * @param connectTimeout 连接超时时长
     * @param CHARSET        字符编码集
     * @param CONTENT_TYPE   内容类型
     */
    public FrmHttpClient(int connectTimeout, String CHARSET, String CONTENT_TYPE) 
            {
        this.CHARSET = CHARSET;
        this.CONTENT_TYPE = CONTENT_TYPE;
        
        httpclient = null;
        // The socket read and pool-wait timeouts are fixed at 10000 ms; only the connect timeout
        // comes from the caller.
        int socketTimeout = 10000;
        int connectionRequestTimeout = 10000;

        requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout)
                .setConnectTimeout(connectTimeout).build();
        
        
    }

    @Override
    public void connect() {
        // The client takes the shared requestConfig as its default, so POST, PUT and DELETE use
        // the timeouts in place when this runs.
        httpclient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig).build();
    }

    @Override
    public void close() throws IOException {
        if (httpclient != null) {
            httpclient.close();
        }
    }

    @Override
    public ResponseVO send(String url, int type, String json, Map<String, String> headers) throws Exception {
        ResponseVO result = new ResponseVO();
        // 1 is GET, 3 PUT, 4 DELETE; 2 and any unknown type are POST.
        switch (type) {
            case 1:
                result = sendHttpGet(url, headers);
                break;
            case 2:
                result = sendHttpPost(url, json, headers);
                break;
            case 3:
                result = sendHttpPut(url, json, headers);
                break;
            case 4:
                result = sendHttpDelete(url, headers);
                break;
            default:
                result = sendHttpPost(url, json, headers);
                break;
        }

        return result;
    }

    /**
     * http post请求
     *
     * @param httpUrl  请求路径
     * @param json     请求参数
     * @param headers
     * @return
     * @throws Exception
     */
    @Override
    public ResponseVO sendHttpPost(String httpUrl, String json, Map<String, String> headers) throws Exception {
        ResponseVO vo = new ResponseVO();
        String responseContent = null;
        HttpPost httpPost = new HttpPost(httpUrl);

        // A null or empty map sends no extra headers.
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                httpPost.addHeader(key, headers.get(key));
            }
        }

        // json must be non-null, and the charset name must be known to the JVM or Charset.forName
        // throws.
        StringEntity s = new StringEntity(json, Charset.forName(CHARSET));
        s.setContentEncoding(CHARSET);
        s.setContentType(CONTENT_TYPE);//发送json数据需要设置contentType
        httpPost.setEntity(s);

        // Throws on transport failure; HTTP error statuses still come back as a normal response
        // inside the returned ResponseVO.
        response = httpclient.execute(httpPost);
        vo.setResponse(response);
        return vo;
    }

    /**
     * @param httpUrl http get请求
     * @param headers
     * @return
     */
    @Override
    public ResponseVO sendHttpGet(String httpUrl, Map<String, String> headers) throws Exception {
        ResponseVO vo = new ResponseVO();
        HttpGet httpGet = new HttpGet(httpUrl);
        // Unlike the other methods, GET applies requestConfig per request, so it picks up the
        // latest shared timeouts.
        httpGet.setConfig(requestConfig);
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                httpGet.addHeader(key, headers.get(key));
            }
        }
        response = httpclient.execute(httpGet);
        vo.setResponse(response);
        return vo;
    }

    
    @Override
	public void responseClose() {
    	// IO errors while closing are logged, not thrown, and the field is not reset.
    	try {
    		if(response!=null)
			response.close();
		} catch (IOException e) {
			log.error("responseClose error:", e);
		}
	}

    @Override
    public int getDataType() {
        return FrmDataObj.HTTPCLIENT;
    }

    @Override
    public void clear() {
        // Works like close but logs the IOException instead of throwing it.
        if (httpclient != null)
			try {
				httpclient.close();
			} catch (IOException e) {
				log.error("clear error:", e);
			}
    }
    
    
    @Override
	public ResponseVO sendHttpDelete(String httpUrl, Map<String, String> headers) throws Exception {
		ResponseVO vo = new ResponseVO();

		// DELETE sends no body; any JSON passed to send for type 4 is ignored.
		HttpDelete httpDelete = new HttpDelete(httpUrl);
		if (headers != null && !headers.isEmpty()) {
			for (String key : headers.keySet()) {
				httpDelete.addHeader(key, headers.get(key));
			}
		}

		response = httpclient.execute(httpDelete);
		vo.setResponse(response);
		return vo;
	}
    
    @Override
    public ResponseVO sendHttpPut(String httpUrl, String json, Map<String, String> headers) throws Exception {
        ResponseVO vo = new ResponseVO();

        HttpPut httpPut = new HttpPut(httpUrl);

        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                httpPut.addHeader(key, headers.get(key));
            }
        }

        // Body handling matches sendHttpPost.
        StringEntity s = new StringEntity(json, Charset.forName(CHARSET));
        s.setContentEncoding(CHARSET);
        s.setContentType(CONTENT_TYPE);//发送json数据需要设置contentType
        httpPut.setEntity(s);

        response = httpclient.execute(httpPut);
        vo.setResponse(response);
        return vo;
    }
}
