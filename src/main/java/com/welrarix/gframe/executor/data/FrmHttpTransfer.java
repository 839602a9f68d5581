/*
 * Wraps one HttpExchange that is supplied through setHttpExchange. It offers lazy reads of the
 * request headers, body and URI, plus helpers that send a status with a text body back.
 * setHttpExchange must be called before any read or response, since every method goes through the
 * stored exchange. Headers, body and URL are each read once and cached in fields, and later calls
 * return the cached values even after a different exchange is set. Request and response text use
 * the encodings held here, which are both UTF-8 by default.
 */
package com.welrarix.gframe.executor.data;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrmHttpTransfer extends FrmDataObjBase {

	/**
	 * Log entries from this class are written under FrmLocalCache's category, not under this
	 * class's own.
	 */
	private static Log log = LogFactory.getFactory().getInstance(
			FrmLocalCache.class);

	private static final long serialVersionUID = -2833535231070381890L;

	/**
	 * Charset used to decode the request body. Note that setRequesetEncoding also overwrites
	 * responseEncoding.
	 */
	private String requesetEncoding = "UTF-8";

	private String responseEncoding = "UTF-8";

	private Map<String, String> params;

	private HttpExchange httpExchange;

	/**
	 * requestBody, requestURL and headersInfo are filled on first read and never reset.
	 */
	private String requestBody = null;

	private String requestURL = null;

	private Map<String, List<String>> headersInfo = null;

	public void simpleResponse(String responseBody) throws Exception {
		// Passes a null status, which the two-argument overload turns into 200.
		this.simpleResponse(null, responseBody);
	}

	public void simpleResponse(Integer status, String responseBody)
			throws Exception {
		OutputStream outputStream = null;
		OutputStreamWriter writer = null;
		BufferedWriter bufferedWriter = null;
		try {
			if (status == null) {
				status = 200;
			}
			if (responseBody == null) {
				// A null body becomes one space, so its declared length is 1. An empty string
				// still gives length 0, which sendResponseHeaders treats as chunked transfer
				// rather than an empty body.
				responseBody = " ";
			}
			log.info("simpleResponse方法------status:"+status+",responseBody:"+responseBody);
			// 按编码后的字节数声明响应长度
			httpExchange.sendResponseHeaders(status, responseBody.getBytes(responseEncoding).length);
			// The headers were already sent with the encoded byte count; for example, "你好" is 6
			// bytes in UTF-8 but has a length() of 2. The writer below must therefore use the same
			// responseEncoding, or the bytes written won't match the declared length.
			outputStream = httpExchange.getResponseBody();
			writer = new OutputStreamWriter(outputStream, responseEncoding);
			bufferedWriter = new BufferedWriter(writer);
			bufferedWriter.write(responseBody);
			log.info("simpleResponse方法------发送成功！");
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing the buffered writer flushes its text into the exchange stream and closes the
			// streams beneath it. The closes that follow cover the case where wrapping failed
			// before the outer writer existed.
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
					bufferedWriter = null;
				} catch (Exception e2) {
					log.error("close buffered writer error", e2);
				}
			}

			if (writer != null) {
				try {
					writer.close();
					writer = null;
				} catch (Exception e2) {
					log.error("close writer error", e2);
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (Exception e2) {
					log.error("close outputStream error", e2);
				}
			}

		}
	}

	/**
	 * Works like the two-argument form, except that it first copies the map into the response
	 * headers, and it writes no log lines.
	 */
	public void simpleResponse(Integer status, String responseBody,
			Map<String, String> map) throws Exception {

		// 设置消息头
		Headers responseHeaders = httpExchange.getResponseHeaders();
		// Headers must be set before sendResponseHeaders runs. set replaces any earlier value
		// under the same name, and a null or empty map adds nothing.
		if (map != null && !map.isEmpty()) {
			for (String key : map.keySet()) {
				responseHeaders.set(key, map.get(key));
			}
		}
		OutputStream outputStream = null;
		OutputStreamWriter writer = null;
		BufferedWriter bufferedWriter = null;
		try {
			if (status == null) {
				status = 200;
			}
			if (responseBody == null) {
				responseBody = " ";
			}
			// 按编码后的字节数声明响应长度
			httpExchange.sendResponseHeaders(status, responseBody.getBytes(responseEncoding).length);
			outputStream = httpExchange.getResponseBody();
			writer = new OutputStreamWriter(outputStream, responseEncoding);
			bufferedWriter = new BufferedWriter(writer);
			bufferedWriter.write(responseBody);
		} catch (Exception e) {
			throw e;
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
					bufferedWriter = null;
				} catch (Exception e2) {
					log.error("close buffered writer error", e2);
				}
			}

			if (writer != null) {
				try {
					writer.close();
					writer = null;
				} catch (Exception e2) {
					log.error("close writer error", e2);
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (Exception e2) {
					log.error("close outputStream error", e2);
				}
			}

		}
	}

	public Map<String, List<String>> getRequestHeader() {
		// Copies the exchange's header entries into a HashMap on the first call and returns that
		// same map on every later call.
		if (headersInfo == null) {
			Headers headers = httpExchange.getRequestHeaders();
			headersInfo = new HashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				headersInfo.put(entry.getKey(), entry.getValue());
			}
		}
		return headersInfo;
	}

	public String getRequestBody() throws Exception {

		// The request stream can be consumed only once, so the decoded text is cached after the
		// first successful read.
		if (requestBody == null) {

			InputStream in = null;
			InputStreamReader reader = null;
			BufferedReader bf = null;

			StringBuffer buffer = new StringBuffer();
			try {
				in = httpExchange.getRequestBody();
				reader = new InputStreamReader(in, requesetEncoding);
				bf = new BufferedReader(reader);
				String line;
				// readLine strips line breaks, so a body of "a\r\nb" is cached as "ab".
				while ((line = bf.readLine()) != null) {
					buffer.append(line);
				}
				// If reading fails, requestBody stays null, so a later call tries to read the
				// stream again.
				requestBody = buffer.toString();
			} catch (Exception e) {
				throw e;
			} finally {
				if (bf != null) {
					try {
						bf.close();
						bf = null;
					} catch (Exception e2) {
						log.error("close bufferedReader error", e2);
					}
				}

				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (Exception e2) {
						log.error("close inputStreamReader error", e2);
					}
				}

				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (Exception e2) {
						log.error("close req input error", e2);
					}
				}
			}

		}
		return requestBody;
	}

	public String getRequestURL() throws Exception {
		// URI.toString gives the path and query as they were received, for example "/api/x?id=1".
		// It is cached the same way as the body.
		if (requestURL == null) {
			URI uri = httpExchange.getRequestURI();
			requestURL = uri.toString();
		}
		return requestURL;
	}

	/**
	 * Does nothing when no exchange has been set. The response should be finished before the
	 * exchange is closed.
	 */
	public void freeExchange() {
		if (httpExchange != null) {
			httpExchange.close();
		}
	}

	@Override
	public int getDataType() {
		return 16;
	}

	public String getResponseEncoding() {
		return responseEncoding;
	}

	public void setResponseEncoding(String responseEncoding) {
		this.responseEncoding = responseEncoding;
	}

	public String getRequesetEncoding() {
		return requesetEncoding;
	}

	/**
	 * Sets both encodings to the same value. To use a different response encoding, call
	 * setResponseEncoding after this.
	 */
	public void setRequesetEncoding(String requesetEncoding) {
		this.requesetEncoding = requesetEncoding;
		this.responseEncoding = requesetEncoding;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public HttpExchange getHttpExchange() {
		return httpExchange;
	}

	public void setHttpExchange(HttpExchange httpExchange) {
		this.httpExchange = httpExchange;
	}

	/**
	 * Leaves the exchange open; freeExchange is the call that closes it.
	 */
	@Override
	public void clear() {

	}

}
