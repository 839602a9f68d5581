/*
 * Wraps an HTTP client response and reads its body, status code and headers lazily, caching each
 * after the first call. The body is decoded with the charater charset and the entity is then
 * consumed, so later calls return the cached string; close releases the underlying response.
 */
package com.welrarix.gframe.executor.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class ResponseVO {

	public Log log = LogFactory.getFactory().getInstance(ResponseVO.class);
	private CloseableHttpResponse response;
	private String charater;

	public String getCharater() {
		return charater;
	}

	public void setCharater(String charater) {
		this.charater = charater;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public void setResponse(CloseableHttpResponse response) {
		this.response = response;
	}

	private String responseBody = null;
	private int statusCode = 0;
	private Map<String, String> headers = new HashMap<String, String>();
 

	public String getResponseBody() throws ParseException, IOException {
		if (this.responseBody == null) {
			HttpEntity entity = response.getEntity();
			responseBody = EntityUtils.toString(entity, charater);
			EntityUtils.consume(entity);
		}
		return this.responseBody;
	}

	public int getStatusCode() {
		// Zero means not read yet; the status line is queried once and then cached.
		if (this.statusCode == 0) {
			this.statusCode = response.getStatusLine().getStatusCode();
		}

		return this.statusCode;
	}

	public Map<String, String> getHeaders()  {
		// Headers are copied into the map once; a repeated header name keeps only its last value.
		if (this.headers == null || this.headers.isEmpty()) {
			Header[] hs = response.getAllHeaders();
			for (Header h : hs) {
				headers.put(h.getName(), h.getValue());
			}
		}
		return this.headers;
	}
	
	public void close() {
		
		try {
			// A null response is skipped and an IO failure on close is only logged.
			if (response != null) {
				response.close();
			}
		} catch (IOException e) {
			log.error("close error:", e);
		}

	}
	
}
