/*
 * Sends and receives JSON objects over a pair of streams using a fixed frame. writeJSON sends a
 * two-byte header, a four-byte little-endian body length and then the body in the configured
 * encoding, flushing after each part. readJSON expects the same layout. It reads each part through
 * readBytes, checks the header, decodes the length with byteToInt and parses the body. Both peers
 * must use the same encoding and the same header bytes, or frames are rejected or garbled.
 */
package com.welrarix.gframe.common.socketmq.util.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 描    述: 转流工具类<br>
 */
public class StreamJsonUtil {
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Used both to encode outgoing bodies and to decode incoming ones. A peer with a different
	 * encoding garbles non-ASCII text.
	 */
	private String encoding;

	/**
	 * 描述：读线程超时时间，单位毫秒
	 */
	private int timeout = 10000;

	public StreamJsonUtil(InputStream inputStream, OutputStream outputStream) {
		// Falls back to UTF-8 only when the file.encoding property is unset.
		this(inputStream, outputStream, System.getProperty("file.encoding","UTF-8"));
	}

	public StreamJsonUtil(InputStream inputStream, OutputStream outputStream,
			String encoding) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * A value of zero or less turns off the elapsed-time check in readBytes.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public JSONObject readJSON()throws Exception {
		// 读包头
		long maxWaiteTime = timeout;
		byte[] headBytes = readBytes(inputStream, 2,maxWaiteTime);
		if (headBytes == null) {//没有读到消息
			throw new Exception("流读到末尾，没有信息");
		}
		// Any other header throws, and there is no attempt to resynchronise with the stream.
		if (headBytes[0] == -16 && headBytes[1] == 15) {
			// 读包体长度
			byte[] bodyLengthBytes = readBytes(inputStream, 4,maxWaiteTime);
			if (bodyLengthBytes == null) {
				throw new Exception("流读到末尾，没有信息");
			}
			// For example, length bytes 44, 1, 0, 0 decode to 44 + 1×256 = 300.
			int bodyLength = byteToInt(bodyLengthBytes);
			// A top length byte of 128 or more makes the int negative, and that case returns an
			// empty object. A length of zero reaches readBytes, which returns null, so it ends in
			// the exception below.
			if(bodyLength<0){//如果包体长度小于0，说明json为空，直接返回空json
				return new JSONObject();
			}
			// 读包体内容
			byte[] bodyBytes = readBytes(inputStream, bodyLength,maxWaiteTime);
			if (bodyBytes == null) {// 没有读到包体内容
				throw new Exception("流读到末尾，没有信息");
			}
			// The body may be shorter than bodyLength if the stream ended early, because readBytes
			// returns what it got, and parsing only sees the bytes that arrived.
			String jsonStr = new String(bodyBytes, encoding);
			JSONObject json = new JSONObject(jsonStr);
			return json;
		} else {
			throw new Exception("读取到不符合规范的数据,"+ "头数据不是-16,15");
		}
	}

	/**
	 * 写json把json格式流串化输出
	 * 
	 * @param json
	 *            JSONObject
	 * @exception Exception
	 */
	public void writeJSON(JSONObject json) throws Exception {
		String jsonStr = json.toString();
		// 写包头
		byte[] headBytes = new byte[2];
		headBytes[0] = -16;
		headBytes[1] = 15;
		// 写包体
		byte[] bodyBytes;
		bodyBytes = jsonStr.getBytes(this.encoding);
		// 写包体长度
		int bodyLength = bodyBytes.length;
		byte[] bodyLengthBytes = intToByte(bodyLength);
		// 写出流数据
		writeBytes(outputStream, headBytes);
		writeBytes(outputStream, bodyLengthBytes);
		writeBytes(outputStream, bodyBytes);
	}

	/**
	 * @annotation 把int转成一个4字节的byte数组，低地字节在前高地字节在后
	 * @param input
	 *            int
	 * @return byte[]
	 */
	private byte[] intToByte(int input) {
		byte[] output = new byte[4];
		// For example, 300 becomes 44, 1, 0, 0: the low byte goes first, and each shift by 8 moves
		// the next byte down.
		output[0] = (byte) (input & 0xFF);
		output[1] = (byte) ((input >> 8) & 0xFF);
		output[2] = (byte) ((input >> 16) & 0xFF);
		output[3] = (byte) ((input >> 24) & 0xFF);
		return output;
	}

	/**
	 * 把一个4字节的byte[]转成int，低地字节在前高地字节在后
	 * 
	 * @param input
	 *            byte[]
	 * @return int
	 */
	private static int byteToInt(byte[] input) {
		int output = 0;
		// Masking with 0xFF stops each signed byte from sign-extending before the shift.
		output += input[0] & 0xFF;
		output += (input[1] & 0xFF) << 8;
		output += (input[2] & 0xFF) << 16;
		output += (input[3] & 0xFF) << 24;
		return output;
	}

	/**
	 * @annotation 从流读矫定二进制
	 * @param size
	 *            要读出的流大小，
	 * @return byte[]
	 * @throws IOException
	 */
	private byte[] readBytes(InputStream in, int size,long maxWaitTime) throws IOException,Exception {
		// 从流读数据，按实际到达的数据逐块缓存
		byte[] buffer = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(buffer.length);
		int offset = 0;
		int rest = size;
		int curNum;
		long startTime = System.currentTimeMillis();
		// Each read asks for no more than rest, so it never uses up bytes that belong to the next
		// frame. The loop stops when read returns 0 or -1.
		while ((curNum = in.read(buffer, 0, Math.min(buffer.length, rest))) > 0) {
			bytes.write(buffer, 0, curNum);
			offset += curNum;
			if (offset >= size) {
				break;
			} else {
				rest -= curNum;
			}
			// The elapsed time is checked only after a read has returned data, so it ends a slow
			// trickle of data but does not interrupt one blocked read.
			if(maxWaitTime>0){
				long endTime = System.currentTimeMillis();
				if(endTime-startTime>maxWaitTime){
					throw new Exception("超过"+maxWaitTime+"没有等到消息，阻塞退出");
				}
			}
		}
		if (offset == 0) {
			return null;// 什么也没有读到说明流结束了，返回null
		} else {
			return bytes.toByteArray();// 没有读到指定的字节数时为有流断，返回已读到的部分
		}
	}

	/**
	 * @annotation 把二级制写到流，矫定的流大小
	 * @param bytes
	 *            byte[] 要写入的二级制
	 * @throws IOException
	 */
	private void writeBytes(OutputStream out, byte[] bytes) throws IOException {
		out.write(bytes, 0, bytes.length);
		// Flushed after every part, so the header, length and body each leave at once.
		out.flush();
	}
}
