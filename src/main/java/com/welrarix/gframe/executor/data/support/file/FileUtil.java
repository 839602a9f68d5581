package com.welrarix.gframe.executor.data.support.file;

import com.welrarix.gframe.executor.data.support.file.vo.FileInfo;
import com.welrarix.gframe.executor.data.support.file.vo.FileTimeVO;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Listing methods return FileInfo entries; listType is one of FILE_ONLY, DIR_ONLY or ALL.
 */
public interface FileUtil {
	/**
	 * These are Integer objects, so implementations compare listType to them with equals; a null
	 * listType would throw.
	 */
	public Integer FILE_ONLY = 0;//只读文件
	public Integer DIR_ONLY = 1;//只读文件夹
	public Integer ALL = 2;//读取全部文件

	public boolean isConnected();
	
	public void reconnect();
	
	/**
	 * 获取fileInfo中文件或文件夹名完整路径
	 * @param path
	 * @return
	 */
	public List<FileInfo> listFileInfo(String path);
	
	/**
	 * 获得符合时间范围的文件路径,包括文件夹路径,获得当前path下全部文件或文件夹的路径
	 * @param path
	 * @param fileTimeVO
	 * @return
	 */
	public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO);
	
	/**
	 * 获得符合时间范围的文件路径,按listType筛选文件或文件夹
	 * @param path
	 * @param fileTimeVO
	 * @return
	 */
	public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO,Integer listType);
	
	public List<FileInfo> listFileInfoForSystemType(String path,FileTimeVO fileTimeVO,Integer listType,String systemType);
	
	public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO,Integer listType,Map<String,String> parserMap);
	
	public List<FileInfo> listFileInfowins(String path,FileTimeVO fileTimeVO,Integer listType,Map<String,String> parserMap);
	
	/**
	 * 获得文件信息
	 * @param path
	 * @return
	 */
	public FileInfo getFileInfoByPath(String path);
	
	/**
	 * 判断当前路径是否是文件
	 * @param path
	 * @return
	 */
	public  boolean isFile(String path);
	
	/**
	 * 文件下载,返回InputStream
	 * @param path
	 * @return
	 */
	public  InputStream getInputStream(String path);
	
	/**
	 * 文件转换文件IO
	 * @param path
	 * @return
	 */
	public  OutputStream getOutputStream(String path);
	
	/**
	 * 读取文件到指定路径
	 * @param path
	 */
	public  void unLoadFile(InputStream is,String path);
	
	/**
	 * Returns true only when the whole source was copied into os.
	 */
	public boolean downLoadFile(String srcPath, OutputStream os) throws Exception;
	
	/**
	 * 获取ip
	 * @return
	 */
	public String getIP();
	
	/**
	 * 获取端口
	 * @return
	 */
	public Integer getPort();
	
	/**
	 * 连接断开后 执行关闭，养成习惯
	 */
	public void  clean();
	
	/**
	 * 判断文件是否存在
	 * @param path
	 * @return
	 */
	public boolean isExit(String path);
	
	/**
	 * 创建单层文件夹
	 * @param path
	 * @return
	 */
	public boolean mkDir(String path);
	
	/**
	 * 创建多层文件夹
	 * @param path
	 * @return
	 */
	public boolean mkDirs(String path);
	
	/**
	 * 删除文件
	 * @param path
	 * @return
	 */
	public boolean rmFile(String path);
	
	/**
	 * Returns the paths extracted into destDir.
	 */
	public List<String> unzipFile(String path,String destDir);
	
	/**
	 * 重命名文件（仅限名称）
	 * @param path
	 * @param fileName
	 * @param reName
	 * @throws Exception
	 */
	public void renameFile(String path,String fileName,String reName)throws Exception;
}
