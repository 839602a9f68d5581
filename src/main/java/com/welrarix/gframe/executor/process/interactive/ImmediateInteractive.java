/*
 * Sends a JSON reply to a named queue on the current node and reads log files as text for display.
 * immediateReturn builds a queue client from the node IP and port given by ZKUtil and the caller's
 * channel, and logs any exception instead of throwing it. getFileContent picks, by file size,
 * between reading the whole file and reading only its last lines. The tail reader appends a note
 * naming the node IP and the file's absolute path.
 */
package com.welrarix.gframe.executor.process.interactive;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.executor.process.zk.ZKUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <strong>Title:</strong> ImmediateInteractive.java<br>
 * <strong>Description: 向需要立即响应的模块通过队列返回信息</strong> <br>
 * 同时提供读取日志文件内容的方法<br>
 * 
 */
public class ImmediateInteractive {
	private static Log log = LogFactory.getFactory().getInstance(
			ImmediateInteractive.class);

	/**
	 * 向上级需要立即响应的模块返回信息
	 * 
	 * @param receiveChannel
	 * @param json
	 */
	public static void immediateReturn(String receiveChannel, String json) {
		String logMsg = "";
		try {

			JsonQueueClient client = JsonQueueFactory.getInstance()
					.getQueueClient(
							ZKUtil.getCurrentNodeIp(),
							ZKUtil.getCurrentNodePort(), receiveChannel);
			// The write happens before logMsg is filled, so if it fails the error log shows an
			// empty message and only the length.
			client.writeData(json);
			// The log keeps at most 500 characters: an 800-character reply logs its first 500
			// characters plus "......" and the count 800.
			if (json.length() > 500) {
				logMsg = json.substring(0, 500) + "......";

			} else {
				logMsg = json;
			}
			log.debug("向队列[" + receiveChannel + "]中写入数据[" + logMsg + "]["
					+ json.length() + "]个字符成功");
		} catch (Exception e) {
			log.error("向队列[" + receiveChannel + "]中写入数据[" + logMsg + "]["
					+ json.length() + "]失败", e);
		}
	}

	public static String getFileContent(File file) throws Exception {
		// The threshold is in bytes and is inclusive, so a file of exactly 2,000,000 bytes also
		// goes to the tail reader.
		if (file.length() >= 2000000) {// 超过200W字节只取末尾约300行
			return readLengthFile(file);
		} else {
			return readFile(file);
		}
	}

	public static String readFile(File file) throws Exception {
		String res = "";
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// 一次性读完
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			res = new String(buffer);
		} finally {
			if (in != null) {
				in.close();
				in = null;
				
			}
		}
		return res;
	}

	/**
	 * Walks backward from the last byte, counting non-empty lines found after line breaks, and
	 * stops at 300 such lines or at the file start.
	 */
	public static String readLengthFile(File file) throws Exception {
		long len = 0;
		int i = 0;
		int lineNum = 300;
		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(file, "r");
			len = rf.length();
			long start = rf.getFilePointer();
			// For a freshly opened file start is 0, so nextend begins at the index of the last
			// byte.
			long nextend = start + len - 1;
			 // 从文件末尾向前查找，直到数够lineNum个非空行
			String line = null;
			rf.seek(nextend - 1);
			int c = -1;
			while (nextend > start) {
				c = rf.read();
				if (c == '\n' || c == '\r') {
					line = rf.readLine();
					// Blank lines are not counted toward lineNum.
					if (line.getBytes().length > 0) {
						i++;
						if (i == lineNum) {
							break;
						}
					}
				}
				nextend--;
				rf.seek(nextend);
			}
			
			// The buffer holds len minus nextend bytes, where nextend is the position at which the
			// backward scan stopped; the cast to int assumes this fits.
			byte[] buffer = new byte[(int) (len - nextend)];
			
			rf.read(buffer);
			String ftpStr ="\n查看更多日志登录["+ZKUtil.getCurrentNodeIp()+"]文件 ["+file.getAbsolutePath()+"]";
			String res = new String(buffer);
			// trim removes leading and trailing whitespace before the note about where the full
			// log is kept is appended.
			res = res.trim()+ftpStr;
			return res;
		} finally {
			if (rf != null) {
				rf.close();
				rf = null;
			}
		}
	}

	/**
	 * A stand-alone demo that joins the platform-default bytes of two literals, decodes them as
	 * GB2312 and prints the result.
	 */
	public static void main(String[] args) {
		String str1 = "asdfjg\n";
		String str2 = "零度空间发个链接";

		byte[] b1 = str1.getBytes();
		byte[] b2 = str2.getBytes();
		byte[] bb = new byte[b1.length + b2.length];
		for (int i = 0; i < b1.length; i++)
			bb[i] = b1[i];
		for (int i = 0; i < b2.length; i++)
			bb[b1.length + i] = b2[i];
		try {
			String res = new String(bb, "GB2312");
			System.out.println(res);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
