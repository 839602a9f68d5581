/*
 * Reads a trimmed line from standard input and passes it through processHistory. That method
 * expands "!!" to the newest history entry and "!n" to the n-th entry, counting from 1. It then
 * moves the resulting line to the end of hisCmds, dropping the oldest entry once maxSize entries
 * are held.
 */
package com.welrarix.gframe.common.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CmdEditorDef implements CmdEditor{
	protected List<String> hisCmds = new ArrayList<String>();
	protected int maxSize = 10;
	
	private BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));	
	public String readLine() throws IOException{
		String line = stdIn.readLine().trim();
	    return processHistory(line);
	}
	
	protected String processHistory(String line){
		if(line.startsWith("!!")){
			if(hisCmds.size()==0) line = "";
			else {
				line = hisCmds.get(hisCmds.size()-1);
				System.out.println(line);
			}
		} else if(line.startsWith("!")){
			String seqStr = line.substring(1);
			try{
				// For "!3", seq is 2. If the text is not a number, or seq is past the list size,
				// the exception is swallowed and the line stays "!3" as typed.
				int seq = Integer.valueOf(seqStr) -1;
				if((seq>=0)&&(seq<maxSize)){
					line = hisCmds.get(seq);
					System.out.println(line);
				}
			} catch(Exception e){
			}
		}
		// Removing an earlier copy keeps each command in the list once, so re-running a command
		// moves it to the newest position.
		if(hisCmds.contains(line)) {
			hisCmds.remove(line);
		}
		if(hisCmds.size()>=maxSize) hisCmds.remove(0);
		if(line.length()>0)hisCmds.add(line);
		return line;
	}
	
	public List<String> getCmdHistory() {
		return new ArrayList<String>(hisCmds);
	}

	public void setCmdHistory(List<String> cmds) {
		hisCmds.clear();
		hisCmds.addAll(cmds);		
	}

	public int getBufferSize() {
		return this.maxSize;
	}

	public void setBufferSize(int size) {
		this.maxSize = size;
	}

	public void close() throws IOException {
		this.stdIn.close();
	}
}
