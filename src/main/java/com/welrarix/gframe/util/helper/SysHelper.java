/*
 * Static helpers for waiting on and notifying a monitor, plus instance helpers that list live
 * threads, check strings for characters above 255, deduplicate and convert arrays, draw random
 * characters, format byte counts and durations, truncate decimals and replace substrings. The size
 * and time formatters both pass their quotient through floor, which cuts to two decimals without
 * rounding and drops trailing zeros. Serial numbers come from one RandomNum instance held in a
 * static field, so every SysHelper shares one counter. Most instance methods are synchronized on
 * the SysHelper object they are called on.
 */
package com.welrarix.gframe.util.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 系统常用工具
 * 
 */

public class SysHelper implements Serializable {
	private static final long serialVersionUID = 1L;

	private static DateHelper datehelper = new DateHelper();

	/**
	 * Shared by all SysHelper instances; getSeriesNum describes the sequence it yields.
	 */
	private static RandomNum rn = RandomNum.getInstance();

	/**
	 * 控制当前线程等待成为monitor obj 的wake thread
	 * 
	 * @param obj
	 *            当前线程等待成为的obj monitor 监测的对象
	 * @param time
	 *            毫秒单位参照java.lang.Object wait 方法
	 **/
	public static void waitIt(Object obj, long time) {
		// The monitor is taken here, so callers need not hold it; a time of -1 means wait with no
		// timeout.
		synchronized (obj) {
			try {
				if (time == -1) {
					obj.wait();
				} else {
					obj.wait(time);
				}
			} catch (InterruptedException iex) {
				// An interrupt is only printed, and the method then returns as if the wait had
				// ended normally.
				System.err.println(iex.getMessage());
			}
		}
	}

	public static void waitIt(Object obj) {
		waitIt(obj, -1);
	}

	/**
	 * 控制唤醒线程等待的对象obj
	 * 
	 * @param obj
	 *            线程等待成为的obj monitor 监测的对象
	 **/
	public static void notifyIt(Object obj) {
		synchronized (obj) {
			// Wakes at most one thread waiting on obj; any others keep waiting.
			obj.notify();
		}
	}

	/**
	 * 取当前所有线程
	 **/
	synchronized public Thread[] findAllThreads() {
		// 取得当前线程组
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		ThreadGroup topGroup = group;

		// 遍历线程组树，获取根线程组
		while (group != null) {
			// Walks up parent links until null, so topGroup ends as the root group and enumerate
			// covers every group below it.
			topGroup = group;
			group = group.getParent();
		}
		// 激活的线程数加倍
		int estimatedSize = topGroup.activeCount() * 2;
		// Doubling leaves room for threads started between activeCount and enumerate; threads
		// beyond the array length are left out without notice.
		Thread[] slackList = new Thread[estimatedSize];

		// 获取根线程组的所有线程
		int actualSize = topGroup.enumerate(slackList);
		// copy into a list that is the exact size
		Thread[] list = new Thread[actualSize];
		System.arraycopy(slackList, 0, list, 0, actualSize);
		return (list);
	}

	/**
	 * 得到指定线程的堆战轨迹
	 */
	synchronized public StackTraceElement[] findStackTraces(Thread t) {
		StackTraceElement ste[] = t.getStackTrace();
		return ste;
	}

	/**
	 * Main 判断字符串是否包含国标码
	 */
	synchronized public boolean isGbkStr(String pstr) {
		for (int i = 0; i < pstr.length(); i++) {
			// Any char code above 255 counts, and an empty string gives false.
			if (pstr.charAt(i) > 255)
				return true;
		}
		return false;
	}

	/** Main 去掉字符串数组中重复的元素 */
	synchronized public String[] unique(String[] array) {
		List<String> dist = new ArrayList<String>();
		for (int i = 0; i < array.length; i++) {
			// Keeps the first occurrence and the original order, e.g. {"b","a","b"} gives
			// {"b","a"}; contains makes this quadratic in the array length.
			if (!dist.contains(array[i]))
				dist.add(array[i]);
		}
		String[] desc = new String[dist.size()];
		dist.toArray(desc);
		return desc;
	}

	/**
	 * 取String数组
	 * 
	 * @param 原数组o
	 * @return 目标String数组desc
	 */
	synchronized public String[] valueOfStr(Object[] o) {
		String[] desc = new String[o.length];
		// Each element must already be a String or null, otherwise arraycopy throws
		// ArrayStoreException.
		System.arraycopy(o, 0, desc, 0, desc.length);
		return desc;
	}

	/** 取int数组 */
	synchronized public int[] valueOfInt(Object[] o) {
		int[] desc = new int[o.length];
		for (int i = 0; i < desc.length; i++) {
			// Each element must be a String holding a decimal integer, otherwise the cast or
			// parseInt throws.
			desc[i] = Integer.parseInt((String) o[i]);
		}
		return desc;
	}

	public String randomNum() {
		return rn.getSeriesNum();
	}

	/**
	 * 测试随机数小算法
	 * 
	 * @param src
	 * @param digitBit
	 * @param unique 是否是唯一）
	 * @return
	 */
	synchronized public char[] randomNum(char[] src, int digitBit, boolean unique) {
		// With unique, src must hold at least digitBit chars, because each pick is removed from
		// the pool.
		if (unique && digitBit > src.length)
			throw new IllegalArgumentException("当唯一关键字时 src 数组长度需大于 digitBit");

		Random random = new Random();

		char[] lotNum = new char[digitBit];

		for (int i = 0; i < digitBit; i++) {
			// Picks from the current pool, which shrinks by one after each pick when unique is
			// set.
			int j = random.nextInt(src.length);
			lotNum[i] = src[j];
			// 当唯一关键字后每次取随机数生成新数组并替换之前的数组，已去除重复
			if (unique && lotNum.length > 1) {
				// 生成正数组长度对应的内存
				char[] copySrc = new char[src.length - 1];
				// 新数组游标
				int copyIndex = 0;
				// 原数组游标
				int srcIndex = 0;
				while (copyIndex < copySrc.length) {
					// 游标与当前随机数相同（已取出的元素）则跳过
					if (copyIndex == j) {
						srcIndex++;
					}
					copySrc[copyIndex] = src[srcIndex];
					copyIndex++;
					srcIndex++;
				}
				src = copySrc;
			}
		}

		return lotNum;
	}

	/** 取得文件大小 */
	synchronized public String lenToStr(long lbyte) {
		if (lbyte >= 1073741824) {
			// Example: 1536 bytes falls to the KB branch, 1536/1024 = 1.5, giving "1.5 KB".
			return (floor((double) lbyte / 1073741824, 2)) + " GB";
		}
		if (lbyte >= 1048576) {
			return floor((double) lbyte / 1048576, 2) + " MB";
		}
		if (lbyte >= 1024) {
			return floor((double) lbyte / 1024, 2) + " KB";
		}
		return lbyte + " Byte";
	}

	/** 取得时间长度 */
	synchronized public String timeToStr(long ltime) {
		// The thresholds are strict, so exactly 1000 ms gives "1000 MSec", while 90000 ms gives
		// "1.5 Min".
		if (ltime > 3600 * 1000 * 24) {
			return floor((double) ltime / (60 * 60 * 1000 * 24), 2) + " Day";
		}
		if (ltime > 60 * 60 * 1000) {
			return floor((double) ltime / (60 * 60 * 1000), 2) + " Hour";
		}
		if (ltime > 60 * 1000) {
			return floor((double) ltime / (60 * 1000), 2) + " Min";
		}
		if (ltime > 1000) {
			return floor((double) ltime / 1000, 2) + " Sec";
		}
		return ltime + " MSec";
	}

	/**
	 * 保留小数位
	 * 
	 * @param d
	 *            当前要截取的double
	 * @param digitBit
	 *            要保留的小数位数
	 * @return
	 */
	synchronized public double floor(double d, int digitBit) {
		// 目标double d
		String str = String.valueOf(d);
		// 小数点的开始下标
		int pointIndex = str.indexOf(".");
		// 没有小数点时不做处理
		if (pointIndex == -1)
			return d;
		// 小数位数不超过 digitBit 时不做处理
		if (digitBit + pointIndex >= str.length() - 1)
			return d;
		// 当小数保留位从左 digitBit 到小数开始的 indexOf 后是一个“0”则让循环继续向前检索
		// 当小数保留位的最后一位是一个“1-9”结束（如 00001.0021） 则退出循环，舍掉了“0”
		for (int i = digitBit + pointIndex; i > pointIndex; i--) {
			// Example: 1.2034 with digitBit 2 finds '0' at index 3, lowers digitBit to 1, stops at
			// '2' and returns 1.2; 1.23456 returns 1.23 because digits are cut, not rounded.
			if (str.charAt(i) == '0') {
				digitBit--;
			} else {
				break;
			}
		}
		// Keeps the integer part, the point and the remaining digitBit decimals.
		return Double.valueOf(str.substring(0, digitBit + pointIndex + 1));
	}

	/**
	 *字符串替换算法
	 * 
	 * @param src
	 *            需要进行替换的原字符串
	 * @param regex
	 *            替换的字符标志位
	 * @param replacement
	 *            替换值
	 * @return
	 */
	synchronized public String replaceAll(String src, String regex, String replacement) {
		// 标志位第一次出现
		int idx = src.indexOf(regex);
		// 如果没有更多标志位，返回原始值
		if (idx == -1)
			return src;
		// 统计标志位长度
		int regexLen = regex.length();
		// 替换
		src = src.substring(0, idx).concat(replacement).concat(src.substring(idx + regexLen));
		// 递归
		return this.replaceAll(src, regex, replacement);
	}

	/**
	 * 生成序列号：两位字母前缀加 0-999 的序号，序号超过 999 后前缀递增
	 */
	static class RandomNum {

		/**
		 * The two-letter prefix runs from AA to ZZ and then wraps back to AA.
		 */
		private char firstNum = 'A';
		private char secondNum = 'A';
		private String headTag = "AA";
		private int series = 0;

		private RandomNum() {
		}

		/**
		 * Created eagerly with the private constructor, so getInstance always returns this one
		 * object.
		 */
		private static RandomNum rn = new RandomNum();

		public static synchronized RandomNum getInstance() {
			return rn;
		}

		public synchronized String getSeriesNum() {

			// The counter is pre-incremented, so the first call returns "AA1"; after "AA999" comes
			// "AB0", and after "ZZ999" comes "AA0".
			if (++series > 999) {
				series = 0;
				if (++secondNum > 'Z') {
					secondNum = 'A';
					if (++firstNum > 'Z') {
						firstNum = 'A';
					}
				}
				headTag = String.valueOf(firstNum).concat(String.valueOf(secondNum));
			}

			// The number is not zero-padded, so lengths vary, e.g. "AA7" and "AA123".
			return new StringBuilder(headTag).append(series).toString();
		}
	}

}
