/*
 * Implements the file-access contract on the local disk through java.io.File, so local paths can
 * be handled like a remote file server: the connection check always succeeds, reconnect only logs,
 * and the address is a fixed loopback with port 0. Every listing overload funnels into the
 * four-argument listFileInfo, which reads a directory's direct children via listFileBase and
 * filters them with isAdd and isOnTime. Streams come from getInputStream and getOutputStream and
 * are copied in 1 KB chunks by unLoadFile and downLoadFile. Archives are unpacked with gzip for
 * .gz names, otherwise by three zip libraries tried in turn.
 */
package com.welrarix.gframe.executor.data.support.file.impl;

import com.welrarix.gframe.executor.data.support.file.FileUtil;
import com.welrarix.gframe.executor.data.support.file.util.ApacheAntZipUtil;
import com.welrarix.gframe.executor.data.support.file.util.ApacheConpressZipUtil;
import com.welrarix.gframe.executor.data.support.file.util.GzipUtil;
import com.welrarix.gframe.executor.data.support.file.util.JavaZipUtil;
import com.welrarix.gframe.executor.data.support.file.vo.FileInfo;
import com.welrarix.gframe.executor.data.support.file.vo.FileTimeVO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 本地连接工具类,将本地视为ftp,统一draver模式
 * 
 */
public class LocalFileUtilImpl implements FileUtil {
	/**
	 * Supplied by the caller and used on every error path, so it must not be null.
	 */
	public Logger log;

	public LocalFileUtilImpl(Logger log) {
		super();
		this.log = log;
	}

	@Override
	public boolean isConnected() {
		return true;
	}
	
	@Override
	public void reconnect(){
		log.info("local reconnect");
	}

	@Override
	public List<FileInfo> listFileInfo(String path) {
		return listFileInfo(path,null);
	}
	
	public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO) {
		// With no listType given the default is ALL, so only the time window can drop entries.
		return listFileInfo(path,fileTimeVO,ALL);
	}

	@Override
	public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO,Integer listType){
		return listFileInfo(path,fileTimeVO,listType,null);
	}
	
	@Override
	public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO,Integer listType,Map<String,String> params){
		List<FileInfo> filePaths = new ArrayList<FileInfo>();
		// A missing path and a non-directory both give an empty list, the same as an empty
		// directory.
		List<FileInfo> tmpInfoList = listFileBase(path);
		// Fast path: with no time window and ALL, the unfiltered children are returned as they
		// are. listType must be non-null, since equals is called on it here or in isAdd.
		if(fileTimeVO==null && listType.equals(ALL)){
			return tmpInfoList;
		}
		for(FileInfo fileInfo : tmpInfoList){
			if(isAdd(fileInfo,listType,fileTimeVO)){
				filePaths.add(fileInfo);
			}
		}
		return filePaths;
	}

	@Override
	public FileInfo getFileInfoByPath(String path) {
		File file = new File(path);
		// A missing path is logged and answered with null rather than an exception.
		if(!file.exists()){
			log.error("file["+path+"]is not exit");
			return null;
		}
		FileInfo fileInfo = new FileInfo();
		String fileName = file.getName();
		// The absolute path is stored, so a relative input comes back resolved against the working
		// directory.
		String filePath = file.getAbsolutePath();
		fileInfo.setFilePath(filePath);
		fileInfo.setLastChangeTime(file.lastModified());
		fileInfo.setSize(file.length());
		fileInfo.setDir(file.isDirectory());
		fileInfo.setFileName(fileName);
		return fileInfo;
	}


	private List<FileInfo> listFileBase(String path) {
		List<FileInfo> filePaths = new ArrayList<FileInfo>();
		File file = new File(path);
		if(!file.exists()){
			log.error("file["+path+"]is not exit");
			return filePaths;
		}
		// Only direct children are listed; subdirectories appear as entries and are not descended
		// into.
		File[] files = file.listFiles();
		// 非目录或无法读取时没有子项
		if(files == null){
			return filePaths;
		}
		for (File tmpFile : files) {
			FileInfo fileInfo = new FileInfo();
			String fileName = tmpFile.getName();
			String filePath = tmpFile.getAbsolutePath();
			fileInfo.setFilePath(filePath);
			fileInfo.setLastChangeTime(tmpFile.lastModified());
			fileInfo.setSize(tmpFile.length());
			fileInfo.setDir(tmpFile.isDirectory());
			fileInfo.setFileName(fileName);
			filePaths.add(fileInfo);
		}
		return filePaths;
	}

	/**
	 * The type test sets the flag first; a time window can then only clear it, never set it.
	 * Example: DIR_ONLY with a plain file gives false whatever its time, and ALL with a file
	 * modified outside the window also gives false. A listType other than 0, 1 or 2 gives false.
	 */
	private boolean isAdd(FileInfo file, Integer listType,FileTimeVO fileTimeVO) {
		boolean addFlag = false;//默认是不添加
		if (listType.equals(FILE_ONLY) && !file.isDir()) {// 只取文件
			addFlag = true;
		} else if (listType.equals(DIR_ONLY) && file.isDir()) {// 只取文件夹
			addFlag = true;
		} else if (listType.equals(ALL)) {
			addFlag = true;
		}
		//检测文件是否合规,符合则修改置
		if(fileTimeVO!=null){
			Long modifiedTime = file.getLastChangeTime();
			Date date = new Date(modifiedTime);
			if(isOnTime(fileTimeVO,date) && addFlag){
				addFlag = true;
			}else{
				addFlag = false;
			}
		}
		return addFlag;
	}


	/**
	 * "timeLine" (case-insensitive) gives true when the start time is strictly before the file's
	 * modification time, "timePart" when that time also lies before the end time. A null timeType
	 * throws.
	 */
	private boolean isOnTime(FileTimeVO fileTimeVO, Date date) {
		// Any other timeType falls through to false. Both bounds are exclusive, so a time equal to
		// the start or the end time is rejected.
		boolean flag = false;
		if(fileTimeVO.getTimeType().equalsIgnoreCase("timeLine")){
			if(fileTimeVO.getStartTime().before(date)){
				return true;
			}
		}else if(fileTimeVO.getTimeType().equalsIgnoreCase("timePart")){
			if(fileTimeVO.getStartTime().before(date) && fileTimeVO.getEndTime().after(date)){
				return true;
			}
		}
		return flag;
	}


	@Override
	public boolean isFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			log.error("file["+path+"]is not exit");
			return false;
		}
		// False for directories as well as for missing paths.
		return file.isFile();
	}

	@Override
	public InputStream getInputStream(String path) {
		File file = new File(path);
		try {
			// The caller owns the returned stream and must close it; if the file is missing, is a
			// directory or cannot be opened, null is returned after logging.
			FileInputStream fileInputStream = new FileInputStream(file);
			return fileInputStream;
		} catch (FileNotFoundException e) {
			log.error("文件找不到！路径："+path);
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public OutputStream getOutputStream(String path) {
		File file = new File(path);
		try {
			// An existing file is truncated; a missing parent directory raises
			// FileNotFoundException, which is logged and answered with null.
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			return fileOutputStream;
		} catch (FileNotFoundException e) {
			log.error("文件找不到！路径："+path);
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void unLoadFile(InputStream inputStream,String path) {
		BufferedInputStream bis = null;
		 BufferedOutputStream bos = null;
		try {
			 bis = new BufferedInputStream(inputStream);
			 // Closing bis in finally also closes the passed-in inputStream, so the caller must
			 // not reuse it afterwards.
			 bos = new BufferedOutputStream(getOutputStream(path));
			int hasRead = 0;
			byte[] b = new byte[1024];	
			// The last read may fill only part of the buffer, so only hasRead bytes are written
			// each time.
			while ((hasRead = bis.read(b, 0, b.length)) !=  -1) {
				bos.write(b, 0, hasRead);
			}
		} catch (FileNotFoundException e) { // 路径不存在
			log.error("文件路径不存在！",e);
			e.printStackTrace();
		} catch (IOException e) { 
			log.error("文件写入异常！",e);
			e.printStackTrace();
		}finally{
			 if(bos!=null) {
				 try {
					bos.flush(); // 刷新缓冲区到文件       
					bos.close();      // 关闭流
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
			 if(bis!=null) {
				 try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
		}
	}

	/**
	 * 本地文件从一个路径转到另一个路径
	 */
	@Override
	public boolean downLoadFile(String srcPath, OutputStream os) throws Exception {
		// The finally block runs before true reaches the caller, so the data is flushed by then,
		// and it closes os too, so the caller's stream cannot be written afterwards. I/O failures
		// are logged and reported as false instead of being thrown.
		BufferedInputStream bis = null;
		 BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(getInputStream(srcPath));
			bos = new BufferedOutputStream(os);
				int hasRead = 0;
				byte[] b = new byte[1024];	
				while ((hasRead = bis.read(b, 0, b.length)) !=  -1) {
					bos.write(b, 0, hasRead);
				}
				// 写入成功
				return true;
		} catch (FileNotFoundException e) { // 路径不存在
			log.error("文件路径不存在！",e);
		} catch (IOException e) { 
			log.error("文件写入异常！",e);
		}finally{
			 if(bos!=null) {
				 try {
					bos.flush(); // 刷新缓冲区到文件       
					bos.close();      // 关闭流
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
			 if(bis!=null) {
				 try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
		}
		// 写入失败
		return false;
	}
	
	
	@Override
	public String getIP() {
		// Fixed loopback address and port 0, since no network connection is involved.
		return "127.0.0.1";
	}

	@Override
	public Integer getPort() {
		return 0;
	}

	/**
	 * Nothing to release for local access.
	 */
	@Override
	public void clean(){
		
	}
	
	@Override
	public boolean isExit(String path) {
		File file = new File(path);
		return file.exists();
	}


	@Override
	public boolean mkDir(String path) {
		File file = new File(path);
		// Fails when the parent is missing or the directory already exists; mkDirs creates missing
		// parents.
		return file.mkdir();
	}

	@Override
	public boolean mkDirs(String path) {
		File file = new File(path);
		// Returns false when the directory already exists.
		return file.mkdirs();
	}

	@Override
	public boolean rmFile(String path) {
		File file = new File(path);
		// File.delete removes a directory only when it is empty and otherwise returns false.
		return file.delete();
	}

	@Override
	public List<String> unzipFile(String path, String destDir) {
		// Stays null when all three zip attempts fail, so callers may receive null.
		List<String> destPaths = null;
		//先判断是否是gz包，是则单开处理
		String unzippath = "";
		// The suffix check is case-sensitive: "a.GZ" goes to the zip branch. The gzip result is a
		// single path, wrapped in a one-element list.
		if(path.endsWith(".gz")){
			destPaths = new ArrayList<String>();
			unzippath = GzipUtil.uncompressGZfile(path, destDir,false);
			destPaths.add(unzippath);
		} else{
			try{
				ApacheConpressZipUtil apacheConpressZipUtil = new ApacheConpressZipUtil();
				destPaths = apacheConpressZipUtil.unzipFile(path, destDir);
			}catch(Exception e){
				log.error("Apache compress解压失败！使用Apache Ant再次尝试",e);
				// Each fallback runs only after the previous library threw.
				try {
					ApacheAntZipUtil apacheAntZipUtil = new ApacheAntZipUtil();
					destPaths = apacheAntZipUtil.unZip(path, destDir);
				} catch (Exception e1) {
					log.error("Apache Ant解压失败！使用java原生解压尝试",e);
					try {
						JavaZipUtil javaZipUtil = new JavaZipUtil();
						destPaths = javaZipUtil.unZip(path, destDir);
					} catch (Exception e2) {
						log.error("java原生解压失败！这到底是什么压缩包！请提供一段可以解压它的程序",e2);
					}
				}
			}
		}
		return destPaths;
	}

	@Override
	public void renameFile(String path, String fileName, String reName) throws Exception {
		// One trailing slash is stripped so the joined path has a single separator: "/data/" with
		// "a.txt" gives "/data/a.txt". The result of renameTo is not checked, so this method
		// returns normally whether or not the rename happened.
		if(path.endsWith("/")){
			path = path.substring(0, path.length()-1);
		}
		File file = new File(path+"/"+fileName);
		File destFile = new File(path+"/"+reName);
		file.renameTo(destFile);
	}

	@Override
	public List<FileInfo> listFileInfoForSystemType(String path,FileTimeVO fileTimeVO,Integer listType,String systemType){
		// Returns null; local listing goes through listFileInfo.
		return null;
	}

	@Override
	public List<FileInfo> listFileInfowins(String path,FileTimeVO fileTimeVO,Integer listType,Map<String,String> parserMap){
		// Returns null; local listing goes through listFileInfo.
		return null;
	}

}
