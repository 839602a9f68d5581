/*
 * Implements the FileUtil operations over one Apache Commons Net FTPClient. It connects and logs
 * in, lists directories into FileInfo records, streams and transfers files, and creates, renames
 * and deletes remote entries. The constructor and reconnect share the same four-try login
 * sequence. reconnect hands the old client to CloseFTPThread and builds a new one, so each method
 * works against whichever client the field holds at call time. Many calls change the server
 * working directory and later relative calls depend on it, so call order matters. Listing methods
 * run the listing, often under a retry policy chosen by reconnectNum, then filter entries by type
 * with isAdd and by time with isOnTime.
 */
package com.welrarix.gframe.executor.data.support.file.impl;

import com.welrarix.gframe.executor.data.support.file.FileUtil;
import com.welrarix.gframe.executor.data.support.file.util.CloseFTPThread;
import com.welrarix.gframe.executor.data.support.file.util.DefaultSelfDefFTPFileEntryParser;
import com.welrarix.gframe.executor.data.support.file.util.FTPInputStreamFinishedThread;
import com.welrarix.gframe.executor.data.support.file.util.WinsFTPFileEntryParser;
import com.welrarix.gframe.executor.data.support.file.vo.FileInfo;
import com.welrarix.gframe.executor.data.support.file.vo.FileTimeVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;

/**
 * Holds the connection settings so reconnect can rebuild the client, plus the client itself and
 * the watcher for the last opened transfer. No method is synchronized, so concurrent calls share
 * one control connection and one working directory.
 */
public class FTPFileUtilImpl implements FileUtil {
	/**
	 * Logger supplied by the caller and used by nearly every method; the constructor logs before
	 * connecting, so a null logger makes it throw at once.
	 */
	public Logger log;

	/**
	 * Replaced by a new FTPClient on every connect attempt in the constructor and in reconnect;
	 * after failed attempts it holds an unconnected or disconnected client rather than null.
	 */
	private FTPClient ftpClient;
	public static final int BUFFER = 1024;
	public static final String EXT = ".gz";
	/**
	* Matcher for fully qualified Java names: dot-separated Java identifiers.
	*/
	private static final Pattern JAVA_QUALIFIED_NAME_PATTERN = Pattern.compile("(\\p{javaJavaIdentifierStart}"
			+ "(\\p{javaJavaIdentifierPart})*\\.)+"
			+ "\\p{javaJavaIdentifierStart}(\\p{javaJavaIdentifierPart})*");

	/** Entry parser key */
	private static final String ENTRYPARSER = "entryParser";

	/**
	 * Compared trimmed and case-insensitively with the entryParser value to pick the
	 * DefaultSelfDefFTPFileEntryParser branch in both listing helpers.
	 */
	public static final String DEFAULT = "default";
	/**
	 * Fully qualified class name of the Windows-style entry parser; it matches
	 * JAVA_QUALIFIED_NAME_PATTERN, which is the branch where listFileVoContent compares against
	 * it.
	 */
	public static final String WINDS = "com.welrarix.gframe.executor.data.support.file.util.WinsFTPFileEntryParser";

	private String ip;
	private Integer port;
	private String user = null;
	private String pwd = null;
	/**
	 * Control-connection charset name; null or empty falls back to UTF-8 on each connect.
	 */
	private String encode = null;
	/**
	 * false selects local passive mode after login; true leaves the client in its default active
	 * mode.
	 */
	private boolean isactive = false;
	/**
	 * Socket timeout in seconds; null or 0 means 50 seconds, and any other value n is applied as n
	 * * 1000 ms.
	 */
	private Integer sotimeout = 0;
	/**
	 * Retry policy for the listing methods. 0 makes one attempt, -1 retries until a listing goes
	 * through, and a positive n allows up to n attempts with a reconnect after each failure.
	 */
	private int reconnectNum = 0;
	/**
	 * Watcher for the transfer opened by the last getInputStream call; getInputStream polls it
	 * before starting another transfer, and clean drops it.
	 */
	private FTPInputStreamFinishedThread finishedThread = null;

	/**
	 * Creates the connection, trying up to four times.
	 */
	public FTPFileUtilImpl(String hostValue, int portValue, String userValue, String pwdValue, String encodeValue,
			Integer sotimeoutValue, boolean isactive, Logger log) {
		// Stores the settings in fields because reconnect reads them later; the connect loop below
		// uses the parameters, which hold the same values.
		this.log = log;
		this.ip = hostValue;
		this.port = portValue;
		this.user = userValue;
		this.pwd = pwdValue;
		this.encode = encodeValue;
		this.isactive = isactive;
		this.sotimeout = sotimeoutValue;
		// Holds the last connect or login exception, cleared at the start of each attempt, so
		// after the loop it is set only when the final attempt threw.
		IOException tmpExp = null;
		log.info("start connect ftp******************");
		log.info("********************start connection ftp*******************");
		// Up to four attempts. An IOException sleeps 5 seconds before the next one, while a
		// non-2xx greeting disconnects and retries at once. The constructor never throws for
		// connection failure, so callers check isConnected afterwards.
		for (int i = 0; i < 4; i++) {
			try {
				tmpExp = null;
				ftpClient = new FTPClient();
				FTPClientConfig ftpClientConfig = new FTPClientConfig();
				// Uses the JVM's default time zone as the server's, which sets how listing
				// timestamps become the Date values compared by isOnTime.
				ftpClientConfig.setServerTimeZoneId(TimeZone.getDefault().getID());
				if (null != encode && encode.length() > 0)
					ftpClient.setControlEncoding(encode);
				else
					ftpClient.setControlEncoding("UTF-8");
				ftpClientConfig.setServerLanguageCode(encode);
				ftpClient.configure(ftpClientConfig);
				ftpClient.connect(hostValue, portValue);
				int reply = ftpClient.getReplyCode();
				// FTPReply.isPositiveCompletion accepts only 2xx replies, so login is tried only
				// after a 2xx greeting.
				if (FTPReply.isPositiveCompletion(reply)) {

					boolean loginSuccess = ftpClient.login(userValue, pwdValue);
					// A refused login is turned into an IOException so the catch below treats it
					// like a network failure and retries after the sleep.
					if (!loginSuccess)
						throw new IOException("Login fail. please check USER and PASS." + "ReplyCode:" + ftpClient.getReplyCode() + "\n" + "NowInfo:host:" + hostValue + "\n" + "port:" + portValue + "\n" + "user:" + userValue + "\n" + "pwd:******" + "\n");
					log.info("ftp connection succ**********************************");
					// Passive mode is a local setting on the client object and must be set again
					// on each new FTPClient, which is why reconnect repeats it.
					if (!isactive) {
						this.ftpClient.enterLocalPassiveMode();
						log.info("now ftp connection is Passive mode");
					} else
						log.info("now ftp connection is Active mode");
					// Example: sotimeoutValue 30 gives a 30000 ms read timeout on the control
					// socket; null or 0 gives 50000 ms.
					if (sotimeoutValue == null || sotimeoutValue.equals(0))
						ftpClient.setSoTimeout(50000);
					else
						ftpClient.setSoTimeout(sotimeoutValue * 1000);
					// The data-connection timeout is fixed at 120000 ms, two minutes, whatever
					// sotimeoutValue is.
					ftpClient.setBufferSize(10240);
					ftpClient.setDataTimeout(60000 * 2);
					break;
				} else {
					// A non-2xx greeting leaves tmpExp null, so four such replies end the loop
					// with no error logged and a disconnected client.
					ftpClient.disconnect();
					log.info("login ftp service fail");
				}
			} catch (IOException e) {
				tmpExp = e;
				log.warn("ftp connetion fail,we will try again after 5seconds");
				try {
					// Interruption only cuts this pause short; the loop goes on with the next
					// attempt.
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if (ftpClient.isConnected()) {
			log.info("ftp connection succ**********************************");
		}
		// Because tmpExp is cleared per attempt, a success after earlier failures logs no error
		// here.
		if (tmpExp != null) {
			log.error("ftp connection fail**********************************" + "ftp config info:host=" + hostValue + ",port=" + portValue + ",user=" + userValue + ",passwd******", tmpExp);
		}
	}

	/**
	 * Hands the current client to the shared CloseFTPThread instance and drops the transfer
	 * watcher, so the next getInputStream does not wait on a transfer of the old client.
	 */
	public void clean() {
		log.info("ready to close ftp connection**********************************");
		finishedThread = null;
		CloseFTPThread closeFTPThread = CloseFTPThread.getInstance();
		closeFTPThread.closeFtp(ftpClient);
	}

	/**
	 * Copies the remote file into outputStream in binary mode, trying up to four times. Reply 550,
	 * the FTP code for an unavailable file, ends the tries at once. Returns false when every try
	 * fails; IOExceptions from the client are not caught and reach the caller.
	 */
	public boolean downLoadFile(String srcPath, OutputStream outputStream) throws Exception {
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		boolean returnValue = false;
		for (int i = 0; i < 4; i++) {
			returnValue = ftpClient.retrieveFile(srcPath, outputStream);
			if (returnValue)
				break;
			if (ftpClient.getReplyCode() == 550) {
				log.error("ftp download fail,error code:" + ftpClient.getReplyCode() + "no exist file:" + srcPath);
				break;
			}
			log.error("ftp download fail,error code:" + ftpClient.getReplyCode());
		}
		return returnValue;
	}

	/**
	 * Returns null when the listing is empty. Only entry 0 is read, and filePath is set to the
	 * requested path as given rather than joined from a parent.
	 */
	public FileInfo getFileInfoByPath(String path) {
		FileInfo fileInfo = null;
		FTPFile[] fileNames = null;
		try {
			fileNames = ftpClient.listFiles(path);
			if (fileNames == null || fileNames.length == 0)
				return fileInfo;
			fileInfo = new FileInfo();
			fileInfo.setFilePath(path);
			fileInfo.setFileName(fileNames[0].getName());
			fileInfo.setSize(fileNames[0].getSize());
			fileInfo.setLastChangeTime(fileNames[0].getTimestamp().getTime().getTime());
			fileInfo.setDir(fileNames[0].isDirectory());
		} catch (IOException e) {
			// After an IOException the connection is renewed and the working directory left at
			// path; fileInfo is still null at that point, and that is what gets returned.
			log.error("get file info failget file again", e);
			try {
				this.reconnect();
				ftpClient.changeWorkingDirectory(path);
				fileNames = ftpClient.listFiles();
			} catch (Exception e1) {
				log.error("get file list info fail", e);
			}
		}
		return fileInfo;
	}

	public String getIP() {
		return ip;
	}

	/**
	 * Returns an open stream on the remote file, or null on failure. Before starting a new
	 * transfer it waits on the watcher left by the previous call.
	 */
	public InputStream getInputStream(String path) {
		// wait until the previous transfer has been confirmed (1) or has failed (2)
		if (null != finishedThread) {
			// Busy-waits, with no sleep or timeout of its own, until the watcher reports status 1
			// or 2; any other status keeps the loop spinning.
			while (true) {
				int i = finishedThread.getStatus();
				if (i == 1)
					break;
				else if (i == 2) {
					log.error("no wait 226 reply code,return null input stream");
					return null;
				}
			}
		}
		try {
			InputStream inputStream = null;
			// Binary mode keeps bytes unchanged; unLoadFile leaves the client in ASCII mode, so
			// the type is set again before each retrieve.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			inputStream = ftpClient.retrieveFileStream(path);
			// Fallback when the full path yields no stream: for example '/in/a.dat' changes
			// directory to '/in' and retrieves 'a.dat'. A path without '/' makes substring(0, -1)
			// throw, and the catch below turns that into null.
			if (inputStream == null) {
				ftpClient.changeWorkingDirectory(path.substring(0, path.lastIndexOf("/")));
				inputStream = ftpClient.retrieveFileStream(path.substring(path.lastIndexOf("/") + 1));
			}
			// Started after each retrieve with the client and a 60000 ms value; the next
			// getInputStream call polls its status before using the client again.
			finishedThread = new FTPInputStreamFinishedThread(ftpClient, 60000l, log);
			finishedThread.start();
			return inputStream;
		} catch (Exception e) {
			log.error("get input stram fail", e);
		}
		return null;
	}

	/**
	 * Opens an append-mode upload stream for path; the library returns null when the transfer
	 * cannot start, and any exception is logged and also gives null.
	 */
	public OutputStream getOutputStream(String path) {
		try {
			OutputStream outputStream = ftpClient.appendFileStream(path);
			return outputStream;
		} catch (Exception e) {
			log.error("get input stram fail", e);
		}
		return null;
	}

	public Integer getPort() {
		return port;
	}

	/**
	 * Reports false rather than throwing when no client exists.
	 */
	public boolean isConnected() {
		if (this.ftpClient != null)
			return ftpClient.isConnected();
		return false;
	}

	/**
	 * On success the server working directory is left at path, which mkDirs and later relative
	 * operations depend on; any IOException is reported as not existing.
	 */
	public boolean isExit(String path) {
		try {
			// the path exists if the working directory can be changed to it
			return ftpClient.changeWorkingDirectory(path);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lists the parent and compares names exactly. Example: '/in/a.dat' lists '/in/' and looks for
	 * 'a.dat'; a path without '/' lists '' with the whole path as the name. A missing entry or any
	 * exception gives false.
	 */
	public boolean isFile(String path) {
		try {
			String fatherFilePath = path.substring(0, path.lastIndexOf("/") + 1);
			String fileDir = path.substring(path.lastIndexOf("/") + 1, path.length());
			FTPFile[] files = ftpClient.listFiles(fatherFilePath);
			for (FTPFile file : files) {
				if (file.getName().equals(fileDir))
					return file.isFile();
			}
		} catch (Exception e) {
			log.error("isFile exe fail", e);
		}
		return false;
	}

	/**
	 * Lists directory path under the reconnectNum policy and maps each entry to a FileInfo with
	 * joined path, name, size, directory flag and modification time in epoch milliseconds; any
	 * exception gives null.
	 */
	public List<FileInfo> listFileInfo(String path) {
		try {
			List<FileInfo> filePaths = new ArrayList<FileInfo>();
			FTPFile[] fileNames = null;
			if (!this.isConnected())
				throw new Exception("FTP is not connect.");

			// Policy 0: one attempt; a failure is only logged and nothing is retried.
			if (reconnectNum == 0) {
				try {
					ftpClient.changeWorkingDirectory(path);

					fileNames = ftpClient.listFiles();
				} catch (Exception e) {
					log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
				}
			}
			// Policy -1: reconnect after each failure and try again until a listing goes through;
			// while the server stays unreachable this never returns.
			if (reconnectNum == -1) {   // retry without limit
				while (true) {
					try {
						log.info("ready to cd [" + path + "]");

						ftpClient.changeWorkingDirectory(path);
						fileNames = ftpClient.listFiles();
						break;
					} catch (Exception e) {
						log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
						reconnect();
					}
				}
			}
			// Policy n > 0: up to n attempts, each failure followed by reconnect. Example: n = 3
			// with two failures lists on the third try.
			if (reconnectNum > 0) {// retry up to reconnectNum times
				for (int i = 0; i < reconnectNum; i++) {
					try {
						log.info("ready to cd [" + path + "]");

						ftpClient.changeWorkingDirectory(path);
						fileNames = ftpClient.listFiles();
						break;
					} catch (Exception e) {
						log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
						reconnect();
					}
				}
			}
			log.info("succ cd [" + ftpClient.printWorkingDirectory());
			log.info("succ list files size[" + fileNames.length + "]");

			for (FTPFile ftpFile : fileNames) {
				log.info("succ get file[" + ftpFile.getName() + "]");
				FileInfo fileInfo = new FileInfo();
				String fileName = ftpFile.getName();
				String filePath = "";
				// Example: path '/in/' or '/in' with name 'a.dat' both give '/in/a.dat'.
				if (path.endsWith("/"))
					filePath = path + fileName;
				else
					filePath = path + "/" + fileName;
				fileInfo.setFilePath(filePath);
				fileInfo.setFileName(fileName);
				fileInfo.setLastChangeTime(ftpFile.getTimestamp().getTime().getTime());
				fileInfo.setSize(ftpFile.getSize());
				fileInfo.setDir(ftpFile.isDirectory());
				filePaths.add(fileInfo);
			}
			return filePaths;
		} catch (Exception e) {
			log.error("list file fail", e);
		}

		return null;
	}

	/**
	 * Same listing and retry policy as the one-argument form, then keeps only entries whose
	 * modification time passes isOnTime; a null fileTimeVO keeps all entries.
	 */
	public List<FileInfo> listFileInfo(String path, FileTimeVO fileTimeVO) {
		try {
			List<FileInfo> filePaths = new ArrayList<FileInfo>();
			FTPFile[] fileNames = null;
			if (!this.isConnected())
				throw new Exception("FTP is not connect.");

			if (reconnectNum == 0) {
				try {
					ftpClient.changeWorkingDirectory(path);
					fileNames = ftpClient.listFiles();
				} catch (Exception e) {
					log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
				}
			}
			if (reconnectNum == -1) {   // retry without limit
				while (true) {
					try {
						log.info("ready to cd [" + path + "]");
						ftpClient.changeWorkingDirectory(path);
						fileNames = ftpClient.listFiles();
						break;
					} catch (Exception e) {
						log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
						reconnect();
					}
				}
			}
			if (reconnectNum > 0) {// retry up to reconnectNum times
				for (int i = 0; i < reconnectNum; i++) {
					try {
						log.info("ready to cd [" + path + "]");
						ftpClient.changeWorkingDirectory(path);
						fileNames = ftpClient.listFiles();
						break;
					} catch (Exception e) {
						log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
						reconnect();
					}
				}
			}

			for (FTPFile ftpFile : fileNames) {
				FileInfo fileInfo = new FileInfo();
				String fileName = ftpFile.getName();
				String filePath = "";
				// Only the exact root gets no extra separator: '/' gives '/a.dat', '/in' gives
				// '/in/a.dat'.
				if (path.equals("/"))
					filePath = path + fileName;
				else
					filePath = path + "/" + fileName;

				Date date = ftpFile.getTimestamp().getTime();
				log.info("" + (date.getTime()));
				if (isOnTime(fileTimeVO, date)) {
					fileInfo.setFileName(fileName);
					fileInfo.setDir(ftpFile.isDirectory());
					fileInfo.setFilePath(filePath);
					fileInfo.setLastChangeTime(date.getTime());
					fileInfo.setSize(ftpFile.getSize());
					filePaths.add(fileInfo);
				}
			}
			return filePaths;
		} catch (Exception e) {
			log.error("list file fail", e);
		}
		return null;
	}

	/**
	 * Single attempt, without the reconnectNum policy, filtering by listType and time through
	 * isAdd. The not-connected exception is thrown outside the inner try, so it reaches the
	 * handler below, which reconnects and lists once more. A failed cd or listing is caught by the
	 * inner try, and the method ends with a null result.
	 */
	public List<FileInfo> listFileInfo(String path, FileTimeVO fileTimeVO, Integer listType) {
		try {
			List<FileInfo> filePaths = new ArrayList<FileInfo>();
			FTPFile[] fileNames = null;
			try {
				if (!this.isConnected())
					throw new Exception("FTP is not connect.");
				try {
					// changeWorkingDirectory returns false for a missing directory, so the false
					// is turned into an exception to skip the listing.
					if (!ftpClient.changeWorkingDirectory(path))
						throw new Exception("path is not exit......");
					fileNames = ftpClient.listFiles();
				} catch (Exception e) {
					log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
				}
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				// After the fresh login the cd and listing run once with no inner protection, so a
				// second failure falls through to the outermost catch and null.
				log.error("list file fail ,now retry connection,list file ", e);
				reconnect();
				if (!ftpClient.changeWorkingDirectory(path))
					throw new Exception("path is not exit......");
				fileNames = ftpClient.listFiles();
			}
			for (FTPFile ftpFile : fileNames) {
				boolean addFlag = isAdd(ftpFile, listType, fileTimeVO);
				if (addFlag) {
					Date date = ftpFile.getTimestamp().getTime();

					FileInfo fileInfo = new FileInfo();
					String fileName = ftpFile.getName();
					String filePath = "";
					if (path.endsWith("/"))
						filePath = path + fileName;
					else
						filePath = path + "/" + fileName;
					fileInfo.setFilePath(filePath);
					fileInfo.setLastChangeTime(date.getTime());
					fileInfo.setSize(ftpFile.getSize());
					fileInfo.setFileName(fileName);
					fileInfo.setDir(ftpFile.isDirectory());
					filePaths.add(fileInfo);
				}
			}
			return filePaths;
		} catch (Exception e) {
			log.error("list file fail", e);
		}
		return null;
	}

    /**
     * Variant of the listType listing. For a systemType of exactly 'UNIX' (case-sensitive) it
     * switches to passive mode and configures the client with a custom entry parser class before
     * listing. That configuration stays on this client for later listings until reconnect replaces
     * the client. Other systemType values list with the client's current configuration.
     */
    @Override
    public List<FileInfo> listFileInfoForSystemType(String path, FileTimeVO fileTimeVO,Integer listType,String systemType) {
        try {
            List<FileInfo> filePaths = new ArrayList<FileInfo>();
            FTPFile[] fileNames = null;
            try {
                if (!this.isConnected())
                    throw new Exception("FTP is not connect.");
                try {
                    if (!ftpClient.changeWorkingDirectory(path))
                        throw new Exception("path is not exit......");
                    if ("UNIX".equals(systemType)) {
                        ftpClient.enterLocalPassiveMode();
                        ftpClient.configure(new FTPClientConfig("com.welrarix.gframe.executor.data.support.file.util.UnixFTPEntryParser"));
                    }
                    fileNames = ftpClient.listFiles();
                    
                } catch (Exception e) {
                    log.info(" search dir[" + path + "]fail,msg[" + e.getMessage() + "]");
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                log.error("list file fail ,now retry connection,list file ", e);
                reconnect();
                if (!ftpClient.changeWorkingDirectory(path))
                    throw new Exception("path is not exit......");
                if ("UNIX".equals(systemType)) {
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.configure(new FTPClientConfig("com.welrarix.gframe.executor.data.support.file.util.UnixFTPEntryParser"));
                }
                fileNames = ftpClient.listFiles();
            }
            log.info("list file info size is:"+fileNames.length);
            for (FTPFile ftpFile : fileNames) {
                log.info("fileName:"+ftpFile.getName()+"\n"+"fileTime:"+ftpFile.getTimestamp().getTime());
                boolean addFlag = isAdd(ftpFile, listType, fileTimeVO);
                if (addFlag) {
                    Date date = ftpFile.getTimestamp().getTime();
                    
                    FileInfo fileInfo = new FileInfo();
                    String fileName = ftpFile.getName();
                    String filePath = "";
                    if (path.endsWith("/"))
                        filePath = path + fileName;
                    else
                        filePath = path + "/" + fileName;
                    fileInfo.setFilePath(filePath);
                    fileInfo.setLastChangeTime(date.getTime());
                    fileInfo.setSize(ftpFile.getSize());
                    fileInfo.setFileName(fileName);
                    fileInfo.setDir(ftpFile.isDirectory());
                    filePaths.add(fileInfo);
                }
            }
            return filePaths;
        } catch (Exception e) {
            log.error("list file fail", e);
        }
        return null;
    }
    
	/**
	 * Lists with the entry parser named in parserMap under the reconnectNum policy, then filters
	 * with isAdd. listFileVoContent catches its own errors, so the catches in the loops see only
	 * the not-connected exception; a SocketTimeoutException is ignored without reconnecting.
	 */
	public List<FileInfo> listFileInfo(String path, FileTimeVO fileTimeVO, Integer listType, Map<String, String> parserMap) {
		try {
			
			List<FileInfo> filePaths = new ArrayList<FileInfo>();
			FTPFile[] fileNames = null;
			try {
				// Policy 0: one try; when not connected the connection is renewed, but the listing
				// is not run again.
				if (reconnectNum == 0) {
					try {
						if (!this.isConnected())
							throw new Exception("FTP is not connect.");
						
						fileNames = listFileVoContent(path, parserMap, fileNames);
					} catch (SocketTimeoutException e) {
					} catch (Exception e) {
						log.error("list file fail ,now retry connection,list file ", e);
						reconnect();
					}
				}

				// Policy -1: while the client reports not connected, reconnect and retry without
				// limit; once connected, the first listing call ends the loop whatever it
				// returned.
				if (reconnectNum == -1) {
					while (true) {
						try {
							if (!this.isConnected())
								throw new Exception("FTP is not connect.");
							fileNames = listFileVoContent(path, parserMap, fileNames);
							break;
						} catch (SocketTimeoutException e) {
						} catch (Exception e) {
							log.error("list file fail ,now retry connection,list file ", e);
							reconnect();
						}
					}
				}

				// Policy n > 0: at most n tries. fileNames keeps the last value listFileVoContent
				// returned, since the helper passes back its input on failure.
				if (reconnectNum > 0) {
					for (int i = 0; i < reconnectNum; i++) {
						try {
							if (!this.isConnected())
								throw new Exception("FTP is not connect.");
							fileNames = listFileVoContent(path, parserMap, fileNames);
							break;
						} catch (SocketTimeoutException e) {
						} catch (Exception e) {
							log.error("list file fail ,now retry connection,list file ", e);
							reconnect();
						}
					}

				}
				for (FTPFile ftpFile : fileNames) {
					boolean addFlag = isAdd(ftpFile, listType, fileTimeVO);
					if (addFlag) {
						Date date = ftpFile.getTimestamp().getTime();
						FileInfo filevo = new FileInfo();
						String fileName = ftpFile.getName();
						String filePath = "";
						if (path.endsWith("/"))
							filePath = path + fileName;
						else
							filePath = path + "/" + fileName;
						filevo.setFilePath(filePath);
						filevo.setLastChangeTime(date.getTime());
						filevo.setSize(ftpFile.getSize());
						filevo.setFileName(fileName);
						filevo.setDir(ftpFile.isDirectory());
						filePaths.add(filevo);
					}
				}
				return filePaths;
			} catch (Exception e) {
				// If building the list throws, the connection is renewed and the list rebuilt from
				// the same fileNames; a second failure there reaches the outermost catch and gives
				// null.
				log.error("list file fail ,now retry connection,list file ", e);
				reconnect();
				for (FTPFile ftpFile : fileNames) {
					boolean addFlag = isAdd(ftpFile, listType, fileTimeVO);
					if (addFlag) {
						Date date = ftpFile.getTimestamp().getTime();
						FileInfo filevo = new FileInfo();
						String fileName = ftpFile.getName();
						String filePath = "";
						if (path.endsWith("/"))
							filePath = path + fileName;
						else
							filePath = path + "/" + fileName;
						filevo.setFilePath(filePath);
						filevo.setFileName(fileName);
						filevo.setDir(ftpFile.isDirectory());
						filevo.setLastChangeTime(date.getTime());
						filevo.setSize(ftpFile.getSize());
						filePaths.add(filevo);
					}
				}
				return filePaths;
			}
		} catch (Exception e) {
			log.error("list file fail", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Chooses how to list path from parserMap's 'entryParser' value and returns the parsed
	 * entries. On any exception, including a null parserMap, it logs and returns the fileNames it
	 * was given, so callers keep their previous result.
	 */
	private FTPFile[] listFileVoContent(String path, Map<String, String> parserMap, FTPFile[] fileNames) {
		try {
			String entryParser = parserMap.get(ENTRYPARSER);

			// Blank value: a plain listFiles(path) with the client's configured parser.
			if (StringUtils.isBlank(entryParser)) {
				fileNames = ftpClient.listFiles(path);
			} else {
				// 'default' in any case, trimmed: changes to path, then parses the listing with
				// DefaultSelfDefFTPFileEntryParser, passed by class name to initiateListParsing.
				if (entryParser.trim().equalsIgnoreCase(DEFAULT)) {
					if (entryParser.trim().equalsIgnoreCase(DEFAULT)) {
						this.ftpClient.changeWorkingDirectory(path);
						DefaultSelfDefFTPFileEntryParser parser = new DefaultSelfDefFTPFileEntryParser();
						FTPListParseEngine engine = this.ftpClient.initiateListParsing("com.welrarix.gframe.executor.data.support.file.util.DefaultSelfDefFTPFileEntryParser", path);

						fileNames = engine.getFiles();
					}
				} else if (JAVA_QUALIFIED_NAME_PATTERN.matcher(entryParser).matches()) {
					// A qualified class name is used only when, trimmed, it equals WINDS ignoring
					// case; any other class name leaves fileNames as passed in. The pattern is
					// checked on the untrimmed value, so a name with a leading space fails it and
					// reaches the last branch.
					if (entryParser.trim().equalsIgnoreCase(WINDS)) {
						WinsFTPFileEntryParser parser = new WinsFTPFileEntryParser();
						// set up engine
						FTPListParseEngine engine = this.ftpClient.initiateListParsing(WINDS, path);

						fileNames = engine.getFiles();
					}
				} else {
					// Any other value is passed as-is to initiateListParsing as the parser key,
					// for example a system type such as 'UNIX' that the library's parser factory
					// recognizes.
					FTPListParseEngine engine = this.ftpClient.initiateListParsing(entryParser, path);

					fileNames = engine.getFiles();
				}
			}
		} catch (Exception e) {
			log.info("search dir[" + path + "]fail", e);
		}
		return fileNames;
	}

	/**
	 * Creates the last path component inside its parent: '/in/new' changes to '/in' and makes
	 * 'new'. The split runs before the try, so a path without '/' throws
	 * StringIndexOutOfBoundsException to the caller.
	 */
	public boolean mkDir(String path) {
		String fatherPath = path.substring(0, path.lastIndexOf("/"));
		String filePath = path.substring((path.lastIndexOf("/") + 1), path.length());
		try {
			Boolean isChange = this.ftpClient.changeWorkingDirectory(fatherPath);
			Boolean isMake = this.ftpClient.makeDirectory(filePath);
			// True when either the cd or the mkdir succeeded; only when both returned false is the
			// failure reported and false returned.
			Boolean all = isChange | isMake;
			if (all == false) {
				throw new Exception("Mkdir fail. please check power of path." + "ReplyCode:" + this.ftpClient.getReplyCode() + "\n" + "filePath:" + filePath + "\n");
			}
			return true;
		} catch (IOException e) {
			log.error("mk file fail", e);
			log.error("ftpClient code:" + this.ftpClient.getReplyCode());
			e.printStackTrace();
		} catch (Exception e) {
			log.error("mk file fail", e);
		}
		return false;
	}

	/**
	 * Builds the path one component at a time from the root and creates each missing level.
	 * Example: 'a//b/c' visits '/a', '/a/b', '/a/b/c'; empty segments are skipped and the result
	 * is always rooted. Returns true even when a level fails, and leaves the working directory
	 * wherever the last isExit or mkDir put it.
	 */
	public boolean mkDirs(String path) {
		String[] pathParts = path.split("/");
		String tempPath = null;
		String mkPath = "";
		for (String p : pathParts) {
			tempPath = p;
			if (tempPath == null || tempPath.length() == 0)
				continue;
			mkPath = mkPath + "/" + tempPath;
			if (isExit(mkPath)) {
				log.info("dest dir" + mkPath + "exist already," + "no mk");
				continue;
			}
			if (mkDir(mkPath))
				log.info("mkdir [" + mkPath + "]succ");
			else
				log.info("mkdir [" + mkPath + "]fail");
		}
		return true;
	}

	/**
	 * Closes the current client through clean, then repeats the constructor's four-try connect and
	 * login with the stored settings. Unlike the constructor it catches any Exception and logs an
	 * error after each failed try. It never throws; after four failures ftpClient is a new client
	 * that is unconnected or disconnected.
	 */
	public void reconnect() {
		// clean also clears the transfer watcher, so a stream opened before the reconnect no
		// longer holds up getInputStream.
		clean();

		Exception tmpExp = null;
		for (int i = 0; i < 4; i++) {
			try {
				tmpExp = null;
				ftpClient = new FTPClient();
				FTPClientConfig ftpClientConfig = new FTPClientConfig();
				ftpClientConfig.setServerTimeZoneId(TimeZone.getDefault().getID());
				if (null != encode && encode.length() > 0)
					ftpClient.setControlEncoding(encode);
				else
					ftpClient.setControlEncoding("UTF-8");
				ftpClientConfig.setServerLanguageCode(encode);
				ftpClient.configure(ftpClientConfig);
				ftpClient.connect(ip, port);
				int reply = ftpClient.getReplyCode();
				if (FTPReply.isPositiveCompletion(reply)) {
					boolean loginSuccess = ftpClient.login(user, pwd);
					if (!loginSuccess)
						throw new Exception("Login fail. please check USER and PASS." + "ReplyCode:" + ftpClient.getReplyCode() + "\n" + "NowInfo:host:" + ip + "\n" + "port:" + port + "\n" + "user:" + user + "\n" + "pwd:******" + "\n");
					else
						log.info("ftp connection succ**********************************");
					if (!isactive) {
						this.ftpClient.enterLocalPassiveMode();
						log.info("now ftp connection is Passive mode");
					} else
						log.info("now ftp connection is Active mode");
					if (sotimeout == null || sotimeout.equals(0))
						ftpClient.setSoTimeout(50000);
					else
						ftpClient.setSoTimeout(sotimeout * 1000);
					ftpClient.setBufferSize(10240);
					ftpClient.setDataTimeout(60000 * 2);
					break;
				} else {
					ftpClient.disconnect();
					log.info("login ftp service fail");
				}
			} catch (Exception e) {
				tmpExp = e;
				log.warn("ftp connetion fail,we will try again after 5seconds");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (tmpExp != null)
					log.error("ftp connetec fail**********************************" + "(reconn function)ftp config info:" + "host=" + ip + "," + "port=" + port + "," + "user=" + user + "," + "passwd:******", tmpExp);
			}
		}
	}

	/**
	 * Strips one trailing '/', changes to path and renames fileName, relative to it, to
	 * path/reName. Example: '/in/', 'a.tmp', 'a.dat' renames '/in/a.tmp' to '/in/a.dat'. The
	 * boolean results are ignored, and IOExceptions reach the caller.
	 */
	public void renameFile(String path, String fileName, String reName) throws Exception {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		ftpClient.changeWorkingDirectory(path);
		ftpClient.rename(fileName, path + "/" + reName);
	}

	/**
	 * Deletes the last path component inside its parent, with the same split as mkDir, so a path
	 * without '/' throws before the try. Returns true when either the cd or the delete succeeded,
	 * and false with a logged error when both failed.
	 */
	public boolean rmFile(String path) {
		String fatherPath = path.substring(0, path.lastIndexOf("/"));
		String filePath = path.substring(path.lastIndexOf("/") + 1, path.length());
		try {
			Boolean isChange = this.ftpClient.changeWorkingDirectory(fatherPath);
			Boolean isDelete = this.ftpClient.deleteFile(filePath);
			Boolean all = isChange | isDelete;
			if (all == false) {
				throw new Exception("Mkdir fail. please check power of path." + "ReplyCode:" + ftpClient.getReplyCode() + "\n" + "filePath:" + filePath + "\n");
			}
			return true;
		} catch (Exception e) {
			log.error("mk file fail", e);
			return false;
		}
	}

	/**
	 * Uploads the stream to path in binary mode, then always switches the client back to ASCII
	 * mode, so later transfers that do not set a type use ASCII. Failures are only logged, and the
	 * caller gets no result to check.
	 */
	public void unLoadFile(InputStream inputStream, String path) {
		try {
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.storeFile(path, inputStream);
		} catch (Exception e) {
			log.error("file upload fail", e);
		} finally {
			try {
				ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
			} catch (IOException e) {
				log.error("file upload pattern set exception", e);
			}
		}
	}

	/**
	 * Always returns null after logging; remote decompression is not offered here.
	 */
	public List<String> unzipFile(String path, String destDir) {
		log.info("no support remote compress");
		return null;
	}

	/**
	 * Time filter shared by one listFileInfo overload and isAdd. 'timeLine' keeps dates strictly
	 * after startTime; 'timePart' keeps dates strictly between startTime and endTime. Example:
	 * start 10:00 and end 12:00 keep 11:00 but drop 10:00 and 12:00. A null fileTimeVO keeps
	 * everything, and any other timeType keeps nothing.
	 */
	private boolean isOnTime(FileTimeVO fileTimeVO, Date date) {
		if (fileTimeVO == null)
			return true;
		if (fileTimeVO.getTimeType().equalsIgnoreCase("timeLine")) {
			if (fileTimeVO.getStartTime().before(date))
				return true;
		} else if (fileTimeVO.getTimeType().equalsIgnoreCase("timePart")) {
			if (fileTimeVO.getStartTime().before(date) && fileTimeVO.getEndTime().after(date))
				return true;
		}
		return false;
	}

	/**
	 * Decides whether a listed entry is returned, by entry type and by time.
	 * @param ftpFile	FTPFile
	 * @param listType	FILE_ONLY, DIR_ONLY or ALL
	 * @param fileTimeVO	time filter, may be null
	 * @return	boolean
	 */
	private boolean isAdd(FTPFile ftpFile, Integer listType, FileTimeVO fileTimeVO) {
		// The type test comes first. FILE_ONLY needs isFile, DIR_ONLY takes anything that is not a
		// plain file (symbolic links included), and ALL takes everything; an unknown listType
		// gives false. The time filter can then only clear the flag, never set it. Example:
		// DIR_ONLY with a directory dated outside the window gives false.
		boolean addFlag = false;
		// if dir
		if (listType.equals(FileUtil.FILE_ONLY) && ftpFile.isFile())
			addFlag = true;
		else if (listType.equals(FileUtil.DIR_ONLY) && !ftpFile.isFile())
			addFlag = true;
		else if (listType.equals(FileUtil.ALL))
			addFlag = true;

		// if time
		if (fileTimeVO != null) {
			Date date = ftpFile.getTimestamp().getTime();
			if (addFlag && isOnTime(fileTimeVO, date))
				addFlag = true;
			else
				addFlag = false;
		}
		return addFlag;
	}

/**
 * Same flow as the parserMap overload of listFileInfo, but entries come from
 * listFileVoContentWins, which treats the Windows parser differently.
 */
@Override
public List<FileInfo> listFileInfowins(String path, FileTimeVO fileTimeVO,
		Integer listType, Map<String, String> parserMap) {
			try {

				List<FileInfo> filePaths = new ArrayList<FileInfo>();
				FTPFile[] fileNames = null;
				try {
					if (reconnectNum == 0) {
						try {
							if (!this.isConnected())
								throw new Exception("FTP is not connect.");

							fileNames = listFileVoContentWins(path, parserMap, fileNames);
						} catch (SocketTimeoutException e) {
						} catch (Exception e) {
							log.error("list file fail ,now retry connection,list file ", e);
							reconnect();
						}
					}

					if (reconnectNum == -1) {
						while (true) {
							try {
								if (!this.isConnected())
									throw new Exception("FTP is not connect.");
								fileNames = listFileVoContentWins(path, parserMap, fileNames);
								break;
							} catch (SocketTimeoutException e) {
							} catch (Exception e) {
								log.error("list file fail ,now retry connection,list file ", e);
								reconnect();
							}
						}
					}

					if (reconnectNum > 0) {
						for (int i = 0; i < reconnectNum; i++) {
							try {
								if (!this.isConnected())
									throw new Exception("FTP is not connect.");
								fileNames = listFileVoContentWins(path, parserMap, fileNames);
								break;
							} catch (SocketTimeoutException e) {
							} catch (Exception e) {
								log.error("list file fail ,now retry connection,list file ", e);
								reconnect();
							}
						}

					}
					for (FTPFile ftpFile : fileNames) {
						boolean addFlag = isAdd(ftpFile, listType, fileTimeVO);
						if (addFlag) {
							Date date = ftpFile.getTimestamp().getTime();
							FileInfo filevo = new FileInfo();
							String fileName = ftpFile.getName();
							String filePath = "";
							if (path.endsWith("/"))
								filePath = path + fileName;
							else
								filePath = path + "/" + fileName;
							filevo.setFilePath(filePath);
							filevo.setLastChangeTime(date.getTime());
							filevo.setSize(ftpFile.getSize());
							filevo.setFileName(fileName);
							filevo.setDir(ftpFile.isDirectory());
							filePaths.add(filevo);
						}
					}
					return filePaths;
				} catch (Exception e) {
					log.error("list file fail ,now retry connection,list file ", e);
					reconnect();
					for (FTPFile ftpFile : fileNames) {
						boolean addFlag = isAdd(ftpFile, listType, fileTimeVO);
						if (addFlag) {
							Date date = ftpFile.getTimestamp().getTime();
							FileInfo filevo = new FileInfo();
							String fileName = ftpFile.getName();
							String filePath = "";
							if (path.endsWith("/"))
								filePath = path + fileName;
							else
								filePath = path + "/" + fileName;
							filevo.setFilePath(filePath);
							filevo.setFileName(fileName);
							filevo.setDir(ftpFile.isDirectory());
							filevo.setLastChangeTime(date.getTime());
							filevo.setSize(ftpFile.getSize());
							filePaths.add(filevo);
						}
					}
					return filePaths;
				}
			} catch (Exception e) {
				log.error("list file fail", e);
				e.printStackTrace();
			}
			return null;
}

/**
 * Like listFileVoContent except in the qualified-name branch. There it matches
 * WinsFTPFileEntryParser by its runtime class name and enters passive mode before starting the
 * listing; that mode stays on the client until reconnect builds a new one.
 */
private FTPFile[] listFileVoContentWins(String path,
		Map<String, String> parserMap, FTPFile[] fileNames) {
	try {
		String entryParser = parserMap.get(ENTRYPARSER);

		if (StringUtils.isBlank(entryParser)) {
			fileNames = ftpClient.listFiles(path);
		} else {
			if (entryParser.trim().equalsIgnoreCase(DEFAULT)) {
				if (entryParser.trim().equalsIgnoreCase(DEFAULT)) {
					this.ftpClient.changeWorkingDirectory(path);
					DefaultSelfDefFTPFileEntryParser parser = new DefaultSelfDefFTPFileEntryParser();
					FTPListParseEngine engine = this.ftpClient.initiateListParsing("com.welrarix.gframe.executor.data.support.file.util.DefaultSelfDefFTPFileEntryParser", path);

					fileNames = engine.getFiles();
				}
			} else if (JAVA_QUALIFIED_NAME_PATTERN.matcher(entryParser).matches()) {
				if (entryParser.trim().equalsIgnoreCase(WinsFTPFileEntryParser.class.getName())) {
					WinsFTPFileEntryParser parser = new WinsFTPFileEntryParser();
					// set up engine
					this.ftpClient.enterLocalPassiveMode();
					FTPListParseEngine engine = this.ftpClient.initiateListParsing(WinsFTPFileEntryParser.class.getName(), path);
					// The cd runs after the listing was requested with the explicit path; its
					// result is only logged, and on success the working directory stays at path.
					if(ftpClient.changeWorkingDirectory(path)){
						log.info("\u93c0\u7470\u5f49\u9429\ue1bc\u7d8d\u93b4\u612c\u59db");
					}
					fileNames = engine.getFiles();
				}
			} else {
				FTPListParseEngine engine = this.ftpClient.initiateListParsing(entryParser, path);

				fileNames = engine.getFiles();
			}
		}
	} catch (Exception e) {
		log.info("search dir[" + path + "]fail", e);
	}
return fileNames;
}
}
