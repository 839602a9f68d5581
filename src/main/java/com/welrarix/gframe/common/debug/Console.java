/*
 * Runs an interactive command loop over commands registered by name, each handled by a CmdAgent.
 * addCmd must be called before exec. exec reads lines through a CmdEditor, gathers the lines of a
 * command until its terminator appears, and hands the gathered text and the shared CmdContext to
 * the agent. Command history is loaded from a file under /tmp when the console is built and
 * written back by a shutdown hook when the JVM stops.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class Console<T extends CmdAgent> {

	// 历史文件所在位置
	private static final String hisFile = "/tmp/.debug-cmd-his";

	// 注册的命令
	private Map<String, T> cmdAgentMap = new HashMap<>();

	// 有终结符的命令
	private Map<String, String> cmdTerminatorMap = new HashMap<>();

	// 命令描述
	private Map<String, String> cmdDescMap = new HashMap<>();

	// 所有命令
	private List<String> cmdList = new ArrayList<>();

	/**
	 * Passed to every agent call, and supplies the prompt and the debug flag that exec uses.
	 */
	private CmdContext context;

	/**
	 * Chosen once in the constructor, and it holds the command history that this class reads and
	 * saves.
	 */
	private CmdEditor editor;

	public Console(String prompt) throws IOException {

		context = new CmdContext(prompt);

		// The JNA class is looked up only to decide whether the Linux editor can be used; without
		// it, or on other systems, the default editor is used.
		InputStream is = Console.class.getResourceAsStream("/com/sun/jna/Library.class");
		if (is == null) {
			System.out.printf("Warning: No jna-5.0.0.jar, get it from git ! \n");
		}

		if (is != null && System.getProperty("os.name").startsWith("Linux")) {
			is.close();
			editor = new CmdEditorLinux();
		} else {
			editor = new CmdEditorDef();
		}

		editor.setBufferSize(20);

		// 读取命令历史文件
		try {
			// Each line of the file becomes one history entry after trimming; if the file can't be
			// opened or read, the exception is swallowed and no history is set.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(hisFile), "UTF-8"));
			String line;
			List<String> cmds = new ArrayList<>();
			while ((line = reader.readLine()) != null) {
				cmds.add(line.trim());
			}
			reader.close();

			editor.setCmdHistory(cmds);

		} catch (Exception e) {
		}

		// Registered here so the history is saved whenever the JVM shuts down, including after
		// exec returns.
		Runtime.getRuntime().addShutdownHook(new ExitHandler());

	}

	private class ExitHandler extends Thread {

		public ExitHandler() {
			super("Console Exit Handler");
		}

		public void run() {

			// History is written to a random temporary file first and then renamed onto hisFile,
			// so the old file is replaced in one step rather than rewritten in place.
			String tmpFile = "/tmp/" + UUID.randomUUID();
			try {
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
				for (String line : editor.getCmdHistory()) {
					writer.write(line);
					writer.write("\n");
				}

				writer.close();

				File tFile = new File(tmpFile);
				tFile.renameTo(new File(hisFile));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 添加命令及对应的处理方法
	 * 
	 * @param cmdName 命令的名称
	 * @param cmdAgent 命令的处理方法
	 * @param terminator 命令结束标志（空表示不需要终结符）
	 * @param desc 命令描述
	 */
	public void addCmd(String cmdName, T cmdAgent, String terminator, String desc) {

		// Lookup keys are lower-cased to match how exec lower-cases the typed command, while
		// cmdList keeps the name as given and in registration order for help; registering a name
		// twice overwrites the maps but lists it twice in help.
		String cmd = cmdName.toLowerCase();

		cmdAgentMap.put(cmd, cmdAgent);
		// An empty terminator matches the end of every line, so such a command runs as soon as its
		// first line is entered.
		cmdTerminatorMap.put(cmd, terminator);
		cmdDescMap.put(cmd, desc);
		cmdList.add(cmdName);

	}

	public void exec() throws IOException {

		StringBuffer cmdBuf = new StringBuffer();
		String inLine;
		String terminator;

		PrintStream stdOut = System.out;

		String curCmd = "";

		while (true) {

			stdOut.print(context.getPrompt() + " ");

			try {

				inLine = editor.readLine();

				// An empty buffer means a new command starts: its first token, lower-cased,
				// becomes curCmd and stays in force for every continuation line.
				if (cmdBuf.length() == 0) {
					// 第一行，需要前面没有空格
					inLine = inLine.trim();
					if (inLine.length() == 0) {
						continue;
					}

					curCmd = new Scanner(inLine).next().toLowerCase();

				}

				terminator = cmdTerminatorMap.get(curCmd);

				// Registered commands are checked before the built-ins, so registering exit, quit,
				// help, history or h with a non-null terminator overrides that built-in.
				if (terminator != null) {

					// Lines are joined with newlines and the terminator is stripped from the last
					// one; with terminator ";", the lines "sql select" and "from t;" become "sql
					// select\nfrom t", and the command name stays at the start of the text the
					// agent gets.
					if (inLine.endsWith(terminator)) {
						// 带结束符的命令
						cmdBuf.append(inLine.substring(0, inLine.length() - terminator.length()));
						String cmdStr = cmdBuf.toString().trim();

						// 执行命令
						CmdAgent agent = cmdAgentMap.get(curCmd);
						agent.process(cmdStr, context);
						stdOut.printf("\n");
						cmdBuf = new StringBuffer();

					} else {
						cmdBuf.append(inLine).append("\n");
					}

				} else if (curCmd.equalsIgnoreCase("exit") || curCmd.equalsIgnoreCase("quit")) {

					// 退出命令模式
					break;

				} else if (curCmd.equalsIgnoreCase("help")) {
					// help
					help(stdOut);
					cmdBuf = new StringBuffer();
				} else if (curCmd.equalsIgnoreCase("history") || curCmd.equalsIgnoreCase("h")) {
					// history

					history(stdOut);
					cmdBuf = new StringBuffer();
				} else {
					stdOut.println("\n不能识别的命令(" + curCmd + ")\n");
					cmdBuf = new StringBuffer();
				}
			} catch (Exception e) {
				if (context.isDebug()) {
					e.printStackTrace();
				} else {
					stdOut.println("\n" + e.getMessage() + "\n");
				}
				// Any failure, including one thrown by an agent, discards the partly gathered
				// command so the next line starts afresh.
				cmdBuf = new StringBuffer();
			}

		}
	}

	/**
	 * 列出最近的历史记录
	 * 
	 * @param stdOut
	 */
	private void history(PrintStream stdOut) {
		stdOut.printf("\n");

		List<String> cmds = editor.getCmdHistory();

		for (int i = 0; i < cmds.size(); i++) {
			// Entries are numbered from 1 in the order the editor returns them.
			stdOut.printf("%-3d: %s\n", (i + 1), cmds.get(i));
		}

		stdOut.printf("\n");

	}

	private void help(PrintStream stdOut) {
		stdOut.printf("\n");

		for (String cmdOrg : cmdList) {
			String cmd = cmdOrg.toLowerCase();

			String tail = "";
			String terminator = cmdTerminatorMap.get(cmd);
			// Only non-empty terminators are shown.
			if (terminator.length() > 0) {
				tail += " , 命令结束符为（" + terminator + "）";
			}
			stdOut.printf("%-10s: %s %s\n", cmdOrg, cmdDescMap.get(cmd), tail);
		}

		// Built-in commands are listed after the registered ones; h is accepted by exec but not
		// listed here.
		stdOut.printf("%-10s: %s\n", "help", "List all support commands .");
		stdOut.printf("%-10s: %s\n", "history", "List top n history commands .");
		stdOut.printf("%-10s: %s\n", "quit", "exit command mode .");

		stdOut.printf("\n");

	}

}
