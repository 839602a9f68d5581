/*
 * Contract for a line reader that keeps a bounded command history, which callers can read, replace
 * and resize before closing.
 */
package com.welrarix.gframe.common.debug;

import java.io.IOException;
import java.util.List;

public interface CmdEditor {
	public String readLine() throws IOException;
	public List<String> getCmdHistory();
	public void setCmdHistory(List<String> cmds);
	public int getBufferSize();
	public void setBufferSize(int size);
	public void close() throws IOException;
}
