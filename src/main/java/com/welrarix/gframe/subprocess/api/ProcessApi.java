/*
 * Starts and stops external processes from this JVM. startJavaProcess builds a java command line
 * from JavaProcessStartInputParams and checks the requested heap against free machine memory. It
 * then starts the child, copies the child's merged output into nohup.out on a
 * SubProcessInputStreamThread, and polls the work directory for process.pid. In synchronous mode
 * it also polls the flow result file. startLinuxCmdLineProcess runs a command and stores its full
 * output, and killProcess sends kill -9 through bash. The parent and child share state only
 * through files in the common work path.
 */
package com.welrarix.gframe.subprocess.api;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.monitor.MachineMonitorManger;
import com.welrarix.gframe.subprocess.common.ParentExeProcessData;
import com.welrarix.gframe.util.helper.SysHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class ProcessApi implements Callable<String>{
	/**
	 * Does no work and returns null; processes are started through the instance methods below.
	 */
	public String call() throws Exception
	{
		return null;
	}
	
	
    /**
     * Blocks until the child closes its output stream, then stores all of that output on the
     * params object; the exit code is never read.
     */
    public void startLinuxCmdLineProcess(LinuxCmdProcessStartInputParams linuxCmdProcessStartInputParams) throws Exception
    {        
        if (linuxCmdProcessStartInputParams.getCmdList() == null || linuxCmdProcessStartInputParams.getCmdList().size() == 0)
            throw new Exception("linux subprocess cmd Params is null!");
        
        if (StringUtils.isBlank(linuxCmdProcessStartInputParams.getWorkPath()))
            throw new Exception("linux subprocess workPath Params is null!");

        ProcessBuilder processBuilder = new ProcessBuilder(linuxCmdProcessStartInputParams.getCmdList()); 
        // With stderr merged into stdout, a single reader sees both streams, so a child cannot
        // stall on a full error pipe while only stdout is being read.
        processBuilder.redirectErrorStream(true);
        processBuilder.directory(new File(linuxCmdProcessStartInputParams.getWorkPath()));
 
        Process process = processBuilder.start();
        InputStream inputStream = process.getInputStream();
        String cmdResult = readCmdResult(inputStream);
        linuxCmdProcessStartInputParams.setCmdResult(cmdResult);
    }
    
	
    /**
     * Overload that always performs the free-memory check.
     */
    public String startJavaProcess(JavaProcessStartInputParams javaProcessStartInputParams) throws Exception
    {
    	return this.startJavaProcess(javaProcessStartInputParams, true);
    }
    
	/**
	 * Returns the child's PID as read from process.pid, or null if that file does not appear in
	 * time. It throws before starting anything when a required field is blank or memory is short.
	 */
	public String startJavaProcess(JavaProcessStartInputParams javaProcessStartInputParams, boolean checkMemoryFlag) throws Exception {
		//返回的为java子进程ID
		if (javaProcessStartInputParams == null)
			throw new Exception("subprocess Start Input Params is null!");

		if (StringUtils.isBlank(javaProcessStartInputParams.getMainClass()))
			throw new Exception("subprocess mainClass is null!");

		if (StringUtils.isBlank(javaProcessStartInputParams.getWorkPath()))
			throw new Exception("subprocess workPath is null!");

		if (StringUtils.isBlank(javaProcessStartInputParams.getTaskVoJson()))
			throw new Exception("subprocess taskVoJson is null!");

		//的先转为m
		String startMemoryStr = javaProcessStartInputParams.getStartMemory();

		// Normalises the heap size to megabytes: "2g" gives 2048.0, "512M" gives 512.0, and a bare
		// "512" gives 512.0 with the string rewritten to "512m" so -Xms/-Xmx get a unit. A
		// non-numeric value throws NumberFormatException from Double.valueOf.
		double startMemoryDouble = -1.0D;
		if ((startMemoryStr.endsWith("g")) || (startMemoryStr.endsWith("G"))) {
			startMemoryDouble = Double.valueOf(startMemoryStr.substring(0, startMemoryStr.length() - 1)).doubleValue();
			startMemoryDouble *= 1024.0D;
		} else if ((startMemoryStr.endsWith("m")) || (startMemoryStr.endsWith("M"))) {
			startMemoryDouble = Double.valueOf(startMemoryStr.substring(0, startMemoryStr.length() - 1)).doubleValue();
		} else {
			startMemoryDouble = Double.valueOf(startMemoryStr).doubleValue();
			startMemoryStr = startMemoryStr + "m";
		}
		//校验定义的启动内存值，如果不合法或未定义，都不允许启动
		if (startMemoryDouble < 0.0D) {
			throw new Exception("jvm startMemory [" + startMemoryStr + "] not available");
		}

		//校验机器当前剩余内存是否充足，如果不充足，则不允许启动作业
		if (checkMemoryFlag) {
			long machineFreeMemory = MachineMonitorManger.getMachineFreeMemory();
			// Both sides are treated as megabytes; with 1024 MB free, a "2g" request (2048.0) is
			// refused.
			if (startMemoryDouble > MachineMonitorManger.getMachineFreeMemory()) {
				throw new Exception("machine free Memory [" + machineFreeMemory + "MB]less than[" + startMemoryDouble + "]");
			}
		}

		List<String> arguments = new ArrayList<String>();

		//java执行文件的系统路径
		if (StringUtils.isNotBlank(javaProcessStartInputParams.getJavaPath()))
			arguments.add(javaProcessStartInputParams.getJavaPath());
		else
			arguments.add("java");
		// This reads the version of the JVM running this code, not of the java executable chosen
		// above; Java 9 and later report "9", "11" and so on, without the "1." prefix.
		if (!System.getProperty("java.specification.version").startsWith("1.")) {
			arguments.add("--add-opens=java.base/java.lang=ALL-UNNAMED");// 连接池(proxool的cglib)在Java 9+上需要
		}
		arguments.add("-DtaskID=" + javaProcessStartInputParams.getTaskID());
		arguments.add("-DworkPath=" + javaProcessStartInputParams.getWorkPath());
		arguments.add("-Dprogram.name=gframe_subprocess_" + javaProcessStartInputParams.getProcessName());

		arguments.add("-Dnet.sourceforge.cobertura.datafile=../../cobertura.ser");
		// The initial and maximum heap are the same lowercased size, so "2G" becomes -Xms2g and
		// -Xmx2g.
		arguments.add("-Xms" + startMemoryStr.toLowerCase());
		arguments.add("-Xmx" + startMemoryStr.toLowerCase());

		if (StringUtils.isNotBlank(javaProcessStartInputParams.getFile_encoding()))
			arguments.add("-Dfile.encoding=" + javaProcessStartInputParams.getFile_encoding());
		else {
			arguments.add("-Dfile.encoding=GBK");
		}
		arguments.add("-cp");
		// Without an explicit class path, the child inherits this JVM's class path.
		String currentPath = javaProcessStartInputParams.getClassPath();
		if (StringUtils.isNotBlank(currentPath))
			arguments.add(currentPath);
		else
			arguments.add(System.getProperty("java.class.path"));

		arguments.add(javaProcessStartInputParams.getMainClass());
		// The task JSON is the only program argument, so the child's main receives it as args[0].
		arguments.add(javaProcessStartInputParams.getTaskVoJson());

		ProcessBuilder processBuilder = new ProcessBuilder(arguments);
		processBuilder.redirectErrorStream(true);

		processBuilder.directory(new File(javaProcessStartInputParams.getWorkPath()));

		Process process = processBuilder.start();
		InputStream inputStream = process.getInputStream();
		// The output must be drained continuously, or the child can block on a full pipe;
		// nohup.out is overwritten on each start.
		Thread t = new SubProcessInputStreamThread(inputStream, null, javaProcessStartInputParams.getWorkPath() + SysEnvVar.SYS_FILE_SPARATOR + "nohup.out");
		t.start();

		String subProcessID = null;

		//等待子进程写出pid文件，最多尝试100次，每次间隔100毫秒
		for (int i = 0; i < 100; i++) {
			// If process.pid never appears within about ten seconds, the loop ends and null is
			// returned without an error, and the child is left running.
			subProcessID = getSubProcessPid(javaProcessStartInputParams.getWorkPath());

			if (StringUtils.isNotBlank(subProcessID))
				break;
			Thread.sleep(100L);
		}

		//如果是同步方式，则要等待处理结果
		if (javaProcessStartInputParams.isSynchFlag()) {
			// Elapsed milliseconds are compared with getSynchTimeOut. The do-while reads the
			// result file at least once even with a zero timeout, and when the time runs out
			// flowResult is left unset with no exception.
			long startTime = System.currentTimeMillis();
			do {
				String result = getFlowResult(javaProcessStartInputParams.getWorkPath());
				if (!StringUtils.isBlank(result)) {
					javaProcessStartInputParams.setFlowResult(result);
					break;
				}
				SysHelper.waitIt(this, 10L);
			}
			while (System.currentTimeMillis() - startTime <= javaProcessStartInputParams.getSynchTimeOut());
		}

		return subProcessID;
	}

	/**
	 * Returns the last line of the flow result file in filePath, or null when the file is missing,
	 * unreadable or empty.
	 */
	public String getFlowResult(String filePath) throws FileNotFoundException {
		File fileResult = new File(filePath + SysEnvVar.SYS_FILE_SPARATOR + ParentExeProcessData.flowResultFileName);
		String result = null;
		if (fileResult.exists() && fileResult.canRead()) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileResult)));
			try {
				// Each line overwrites result, so only the final line survives; a blank final line
				// makes startJavaProcess keep waiting.
				for (String str = null; (str = bufferedReader.readLine()) != null;) {
					if (str != null) {
						result = str;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (bufferedReader != null)
						bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private String getSubProcessPid(String filePath) throws FileNotFoundException {
		// Same last-line read as getFlowResult, applied to process.pid in the work path.
		File filePid = new File(filePath + SysEnvVar.SYS_FILE_SPARATOR + "process.pid");
		String pid = null;
		if (filePid.exists() && filePid.canRead()) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePid)));
			try {
				for (String str = null; (str = bufferedReader.readLine()) != null;) {
					if (str != null) {
						pid = str;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (bufferedReader != null)
						bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return pid;
	}

    public void killProcess(ProcessKillInputParams processKillInputParams) throws Exception
    {
        if (processKillInputParams == null)
            throw new Exception("processKillInputParams is null!"); 

        if (StringUtils.isBlank(processKillInputParams.getProcessID()))
            throw new Exception("process id is null!");
        
        List<String> arguments = new ArrayList<String>();
        arguments.add("/bin/bash");
        arguments.add("-c");
        //进程ID作为位置参数传入，避免被当作shell命令解析
        arguments.add("kill -9 \"$1\"");
        // With bash -c, the first argument after the script becomes $0, so "bash" fills $0 and the
        // process ID lands in $1.
        arguments.add("bash");
        arguments.add(processKillInputParams.getProcessID());

        ProcessBuilder processBuilder = new ProcessBuilder(arguments); 
        processBuilder.redirectErrorStream(true);
        
        // The directory is created if absent because ProcessBuilder.start fails on a missing
        // working directory; kill.out is also written there.
        File workPathFile = new File(processKillInputParams.getWorkPath());
        if (!workPathFile.exists())
        {
        	workPathFile.mkdirs();
        }
        processBuilder.directory(workPathFile);
 
        Process process = processBuilder.start();
        InputStream inputStream = process.getInputStream();
        Thread t = new SubProcessInputStreamThread(inputStream, null, processKillInputParams.getWorkPath() + SysEnvVar.SYS_FILE_SPARATOR + "kill.out");
        t.start();
        // Waits for bash to exit but ignores its status, so killing a PID that has already ended
        // raises no error.
        process.waitFor();
    }

	/**
	 * Copies a child's output line by line to an optional file and an optional StringBuilder until
	 * end of stream, then closes everything. As an inner class, each instance holds a reference to
	 * its ProcessApi.
	 */
	class SubProcessInputStreamThread extends Thread {
		private InputStream inputStream;
		private StringBuilder sb;
		private String outFilePath;

		public SubProcessInputStreamThread(InputStream inputStream) {
			this(inputStream, null);
		}

		public SubProcessInputStreamThread(InputStream inputStream, StringBuilder sb) {
			this(inputStream, sb, null);
		}

		public SubProcessInputStreamThread(InputStream inputStream, StringBuilder sb, String outFilePath) {
			this.inputStream = inputStream;
			this.sb = sb;
			this.outFilePath = outFilePath;
		}

		public void run() {
			BufferedWriter bw = null;
			try {
				// If the file cannot be opened, the thread still drains the stream so the child
				// does not block.
				if (outFilePath != null)
					bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFilePath)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			try {
				for (String str = null; (str = bufferedReader.readLine()) != null;) {
					if (str != null) {
						if (bw != null) {
							bw.write(str);
							bw.write("\n");
							// Flushing after each line keeps the file current while the child is
							// still running.
							bw.flush();
						}
						if (sb != null)
							sb.append(str).append("\n");
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (bw != null) {
						bw.flush();
						bw.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
    
 
    /**
     * Reads the stream to its end and returns each line followed by "\n". No output gives an empty
     * string, and after an IOException it returns whatever was read before it.
     */
    private String readCmdResult(InputStream inputStream)
    {
        StringBuilder sb = new StringBuilder();
         
          
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        
        try
        {
        	String str = null;
            while ((str = bufferedReader.readLine()) != null)
            {
                if (str != null)
                	sb.append(str).append("\n");
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
        	if (inputStream != null)
    		{
    			try
    			{
    				inputStream.close();
    			} catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
        }
        return sb.toString();
    }
}
