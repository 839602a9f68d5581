/*
 * Asks every con and exec node for "/cmd/disk", extracts total, used and percent figures from each
 * reply with parseDisk, and prints all nodes sorted by usage rate, lowest first. Rows collect in
 * diskInfos and are printed only after all nodes have been asked. A node whose request throws is
 * reported at once and left out of the table.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsDisk implements CmdAgent{

	@Override
	public void process(String CmdParamStr, CmdContext context)
			throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		scanner.close();
		
		List<DiskInfo> diskInfos=new ArrayList<DiskInfo>();
		System.out.println();
		List<String> nodeNames= Debug.getConNodeNames();
		for(String node : nodeNames){
			SocketApi api = Debug.getConNodeApiByName(node);
			try{
				String ret = api.sendRequest("/cmd/disk", "");
				parseDisk(ret, node, diskInfos);
			} catch (Exception e) {
				System.out.printf("Node: %s  -> disk  failed! ,error: %s \n", node, e.toString());
			}
		}
		nodeNames= Debug.getExecNodeNames();
		for(String node : nodeNames){
			SocketApi api = Debug.getExeNodeApiByName(node);
			try{
				String ret = api.sendRequest("/cmd/disk", "");
				parseDisk(ret, node, diskInfos);
			} catch (Exception e) {
				System.out.printf("Node: %s  -> disk  failed! ,error: %s \n", node, e.toString());
			}
		}
		
		Collections.sort(diskInfos,new Comparator<DiskInfo>() {
			public int compare(DiskInfo d1, DiskInfo d2) {
				if(d1.getRate()>d2.getRate()) return 1;
				else if(d1.getRate()<d2.getRate()) return -1;
				else return 0;
			}
		});
		for(DiskInfo di : diskInfos){
			// The percent sign is passed as an argument, so the format string need not escape it.
			System.out.printf("%24s: Total: %4dG  Used:%4dG  rate:%3d%s  \n", 
				di.getNodeName(), di.getTotal(), di.getUsed(), di.getRate(),"%");
		}
	}
	
	/**
	 * Holds one row per node: the two sizes after division and the percent as parsed.
	 */
	public class DiskInfo{
		private String nodeName;
		private int total;
		private int used;
		private int rate;
		
		public String getNodeName() {
			return nodeName;
		}
		public void setNodeName(String nodeName) {
			this.nodeName = nodeName;
		}
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
		public int getUsed() {
			return used;
		}
		public void setUsed(int used) {
			this.used = used;
		}
		public int getRate() {
			return rate;
		}
		public void setRate(int rate) {
			this.rate = rate;
		}
	}

	/**
	 * Matches the first four numbers that end in a percent sign, as in "1048576000 524288000
	 * 524288000 50%". Group 3 is not used.
	 */
	public static final Pattern pDisk = Pattern.compile("(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)%",Pattern.CASE_INSENSITIVE);
	/**
	 * Divides the first two numbers by 1024 twice, so 1048576000 becomes 1000. When nothing
	 * matches, the node is still added with total 1, used 0 and rate 0.
	 */
	private void parseDisk(String ret, String nodeName, List<DiskInfo> diskInfos ) {
		long total = 1;
		long used = 0;
		long rate = 0;
		Matcher m = pDisk.matcher(ret);
		if(m.find()) {
			total = Long.valueOf(m.group(1))/1024/1024;
			used = Long.valueOf(m.group(2))/1024/1024;
			rate = Long.valueOf(m.group(4));
		}
		DiskInfo di = new DiskInfo();
		di.setNodeName(nodeName);
		di.setTotal((int)total);
		di.setUsed((int)used);
		di.setRate((int)rate);
		diskInfos.add(di);
	}

}
