/*
 * Wraps one HTTP response and reads its body, status code and headers lazily, caching each after
 * the first read. The response must be set before any getter is called, and close releases it.
 */
package com.welrarix.gframe.executor.data.support.http;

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

public class ResponseVO
{
	public Log log = LogFactory.getFactory().getInstance(ResponseVO.class);
	
	private CloseableHttpResponse response;
	
	/**
	 * Charset name passed to EntityUtils.toString; it is used only when the entity declares none.
	 */
	private String charater ;
	
	public String getCharater ()
	{
		return charater;
	}

	public void setCharater ( String charater )
	{
		this.charater = charater;
	}

	public HttpResponse getResponse ()
	{
		return response;
	}

	public void setResponse ( CloseableHttpResponse response )
	{
		this.response = response;
	}

	private String responseBody = null;
    
	 private int statusCode = 0;
    
	 private Map<String,String> headers = new HashMap<>();
	 
	public String getResponseBody () throws ParseException, IOException
	{
		// The entity is read and consumed only once; later calls return the cached string.
		if(responseBody==null)
		{
            HttpEntity entity = response.getEntity();
            responseBody = EntityUtils.toString(entity,charater);
            EntityUtils.consume(entity);
		}
		
		return responseBody;
	}

	public int getStatusCode ()
	{
		// Zero marks "not yet read", so the status line is fetched on the first call.
		if(statusCode==0)
			statusCode = response.getStatusLine().getStatusCode();
		
		return statusCode;
	}

	public Map<String , String> getHeaders ()
	{
		if(null==this.headers ||this.headers.isEmpty())
		{
			Header[] hs = response.getAllHeaders();
			// When a name appears more than once, the last value replaces earlier ones in the map.
			for(Header h : hs)
				this.headers.put(h.getName(),h.getValue());
		}
		
		return this.headers;
	}
	
	public void close()
	{
		try
		{
			if(response!=null)
			  response.close();
		}
		catch ( IOException e )
		{
			  // A failure on close is logged and not rethrown.
			  log.error("close error:",e);
		}
	}
}
