/*
 * Wraps a Commons Net FTPClient for one session: login connects and must come before any other
 * call, then chdir, list, retrive and store act on the server, and logout ends the session. The
 * current remote folder is kept in currentDir, refreshed after login and after each chdir, and
 * list uses it to build each file's full path. Transfers use passive mode and binary type, both
 * set once at login.
 */
package com.welrarix.gframe.util.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP客户端：登录、切换目录、列出、下载、上传（被动模式，二进制传输）
 */
public class FTPSrv {
	private FTPClient client;
	/**
	 * Holds the server's own reply to printWorkingDirectory, so it may differ from the text passed
	 * to chdir.
	 */
	private String currentDir = "/";

	public void login(String ip, int port, String user, String password, String encoding, int timeout) throws Exception {
		client = new FTPClient();
		client.setControlEncoding(encoding);
		client.setConnectTimeout(timeout);
		client.setDataTimeout(timeout);
		client.connect(ip, port);
		// A refused login disconnects before throwing, so no open connection is left behind.
		if (!client.login(user, password)) {
			client.disconnect();
			throw new IOException("ftp login refused for [" + user + "@" + ip + ":" + port + "]");
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		currentDir = client.printWorkingDirectory();
	}

	public void logout() throws Exception {
		if (client != null && client.isConnected()) {
			client.logout();
			client.disconnect();
		}
	}

	/** Changes the remote folder; throws when it does not exist. */
	public boolean chdir(String dir) throws Exception {
		if (!client.changeWorkingDirectory(dir)) {
			throw new IOException("no remote dir [" + dir + "]");
		}
		currentDir = client.printWorkingDirectory();
		return true;
	}

	public boolean mkdir(String dir) throws Exception {
		return client.makeDirectory(dir);
	}

	/** The files (not folders) of the current remote folder. */
	public AFtpRemoteFile[] list() throws Exception {
		List<AFtpRemoteFile> files = new ArrayList<AFtpRemoteFile>();
		for (FTPFile f : client.listFiles()) {
			if (f.isFile()) {
				files.add(new AFtpRemoteFile(f.getName(), join(currentDir, f.getName())));
			}
		}
		return files.toArray(new AFtpRemoteFile[0]);
	}

	public boolean retrive(String remoteFile, String localFile) throws Exception {
		OutputStream out = new FileOutputStream(localFile);
		try {
			// The local file is created or truncated before the download starts, so a failed
			// download still leaves a file there, possibly partial.
			if (!client.retrieveFile(remoteFile, out)) {
				throw new IOException("ftp download of [" + remoteFile + "] failed: " + client.getReplyString());
			}
			return true;
		} finally {
			out.close();
		}
	}

	public boolean store(String localFile, String remoteFile) throws Exception {
		InputStream in = new FileInputStream(localFile);
		try {
			// Unlike retrive, a refused upload returns false instead of throwing.
			return client.storeFile(remoteFile, in);
		} finally {
			in.close();
		}
	}

	protected static String join(String dir, String name) {
		// join("/data", "a.txt") and join("/data/", "a.txt") both give /data/a.txt.
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}
}
