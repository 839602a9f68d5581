/*
 * Fetches protocol XML files from a remote directory over FTP or SFTP into a local NDS folder
 * under the data directory, and reads them back as text. The constructor fixes the connection
 * settings and makes sure the local folder exists. downLoadAll and downLoadFile choose the FTP or
 * SFTP routine by connection type, and readXMLByProtocolName then loads a downloaded file. Both
 * routines follow the same steps: log in, change to srcPath, list the files, fetch the first name
 * ending in the protocol name plus .xml or .XML, and log out in a finally block.
 */
package com.welrarix.gframe.extend.nds.util;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.util.ftp.AFtpRemoteFile;
import com.welrarix.gframe.util.ftp.FTPSrv;
import com.welrarix.gframe.util.ftp.SFTPSrv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * 配置文件下载工具类 将FTP或SFTP上的配置文件下载下来
 */
public class NDSFileDownloadUtil {

	/**
	 * These are the values for connectionType; LoadCfgUtil sets one of them from the configured
	 * FTP type.
	 */
	public static final Integer FTP = 1;

	public static final Integer SFTP = 2;

	private Integer connectionType;

	private String ip;

	private Integer port;

	private String userName;

	private String passWord;

	private String encoding;

	private int timeOut;

	private String srcPath; //服务器存放位置

	private String destPath; //本地临时存放位置

	

	public NDSFileDownloadUtil(Integer connectionType, String ip,
			Integer port, String userName, String passWord, String encoding,
			int timeOut, String srcPath) {
		super();
		this.connectionType = connectionType;
		this.ip = ip;
		this.port = port;
		this.userName = userName;
		this.passWord = passWord;
		this.encoding = encoding;
		this.timeOut = timeOut;
		this.srcPath = srcPath;
		// Files are stored flat in this folder under their remote file names.
		this.destPath = SysEnvVar.GFRAME_DIR_DATA + "NDS" + SysEnvVar.SYS_FILE_SPARATOR; //数据目录下的NDS目录
		File file = new File(SysEnvVar.GFRAME_DIR_DATA + "NDS");
		// mkdir creates only the last folder level, so the data directory itself must already
		// exist.
		if (!file.exists())
			file.mkdir();
	}
	 
	public String getDestPath() {
		return destPath;
	}

	/**
	 * 不指定协议名称，将匹配到的第一个xml配置文件下载到本地
	 * 
	 * @throws Exception
	 */
	public void downLoadAll() throws Exception {
		//根据连接类型选择下载方式
		if (connectionType == FTP) {
			// With a null name the pattern is just .xml, so the first XML file in the listing is
			// fetched.
			ftpDown(null);
		} else {
			sftpDown(null);
		}
	}

	/**
	 * 将指定协议名称的配置文件下载到本地
	 * 
	 * @throws Exception
	 */
	public void downLoadFile(String protocolName) throws Exception {

		//根据连接类型选择下载方式
		if (connectionType == FTP) {
			ftpDown(protocolName);
		} else {
			sftpDown(protocolName);
		}
	}

	/**
	 * 通过协议名称读取配置文件
	 * 
	 * @param protocolName
	 * @return 文件内容，文件不存在时返回null
	 * @throws Exception
	 */
	public String readXMLByProtocolName(String protocolName) throws Exception {
		// The lower-case .xml name is tried before the .XML one.
		String tmpPath = destPath + protocolName + ".xml";
		File tmpFile = new File(tmpPath);
		if(!tmpFile.exists()){
			tmpPath = destPath + protocolName + ".XML";
			tmpFile = new File(tmpPath);
		}
		
		if(!tmpFile.exists()) return null;
		
		FileInputStream fileInputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		StringBuffer sb = null;
		try {
			fileInputStream = new FileInputStream(tmpFile);
			inputStreamReader = new InputStreamReader(fileInputStream, encoding);
			bufferedReader = new BufferedReader(inputStreamReader);

			sb = new StringBuffer();
			String tmpStr;
			// readLine strips line endings and each line is rejoined with \n. The result therefore
			// ends with a newline, and \r\n endings become \n.
			while ((tmpStr = bufferedReader.readLine()) != null) {
				sb.append(tmpStr);
				sb.append("\n");
			}
		} catch (Exception e) {
			// Read errors are wrapped, and the finally block closes the reader chain before the
			// exception leaves.
			throw new Exception("读取文件异常！", e);
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
				bufferedReader = null;
			}
			if (inputStreamReader != null) {
				inputStreamReader.close();
				inputStreamReader = null;
			}
			if (fileInputStream != null) {
				fileInputStream.close();
				fileInputStream = null;
			}
		}
		return sb.toString();
	}

	/**
	 * 使用SFTP方式，链接远程服务器，将文件下载到本地
	 * 
	 * @param protocolName
	 * @throws Exception
	 */
	private void sftpDown(String protocolName) throws Exception {
		if(protocolName == null)
			protocolName = "";
		SFTPSrv ftpserv = new SFTPSrv();
        ftpserv.login(ip, port, userName, passWord, encoding,timeOut);
		try {
			try {
				ftpserv.chdir(srcPath);
			} catch (Exception e) {
				throw new Exception("SFTP 切换目录异常！目录：" + srcPath, e);
			}
			//单文件下载
			String srcFileNameLowerCase = protocolName + ".xml";
			String srcFileNameUpperCase = protocolName + ".XML";
			
			AFtpRemoteFile[] comFiles = ftpserv.list();
	        for(AFtpRemoteFile comFile : comFiles){
	        	// Matching is by suffix, so for protocol A the file BA.xml also matches. Whichever
	        	// matching file comes first in the listing is taken.
	        	if(comFile.getFileName().endsWith(srcFileNameLowerCase) || comFile.getFileName().endsWith(srcFileNameUpperCase)){
	        		String local_file = destPath + comFile.getFileName();
					ftpserv.retrive(comFile.getAbsFileName(), local_file);
					// Returning inside the try still runs the finally block, so the session is
					// closed. When nothing matches, the method returns without an error.
					return;
	        	}
	        }
		} finally {
			ftpserv.logout();
		}
	}

	/**
	 * 使用FTP方式，链接远程服务器，将文件下载到本地
	 * 
	 * @param protocolName
	 * @throws Exception
	 */
	private void ftpDown(String protocolName) throws Exception {
		if(protocolName == null)
			protocolName = "";
		FTPSrv ftpserv = new FTPSrv();
		// Login happens before the try, so if it fails no logout is attempted.
		ftpserv.login(ip, port, userName, passWord, encoding,timeOut);
		try {
			try {
				ftpserv.chdir(srcPath);
			} catch (Exception e) {
				throw new Exception("FTP 切换目录异常！目录：" + srcPath, e);
			}
			//单文件下载
			String srcFileNameLowerCase = protocolName + ".xml";
			String srcFileNameUpperCase = protocolName + ".XML";
			
			AFtpRemoteFile[] comFiles = ftpserv.list();
	        for(AFtpRemoteFile comFile : comFiles){
	        	if(comFile.getFileName().endsWith(srcFileNameLowerCase) || comFile.getFileName().endsWith(srcFileNameUpperCase)){
	        		String local_file = destPath + comFile.getFileName();
					ftpserv.retrive(comFile.getAbsFileName(), local_file);
					return;
	        	}
	        }
		} finally {
			ftpserv.logout();
		}
	}

}
