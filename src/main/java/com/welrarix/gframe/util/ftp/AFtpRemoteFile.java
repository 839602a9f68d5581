/*
 * Immutable pair of a remote file's bare name and its full path, as built by the FTP and SFTP
 * listings.
 */
package com.welrarix.gframe.util.ftp;

/**
 * 远程目录中的一个文件：文件名及其绝对路径
 */
public class AFtpRemoteFile {
	private final String fileName;
	private final String absFileName;

	public AFtpRemoteFile(String fileName, String absFileName) {
		this.fileName = fileName;
		this.absFileName = absFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAbsFileName() {
		return absFileName;
	}
}
