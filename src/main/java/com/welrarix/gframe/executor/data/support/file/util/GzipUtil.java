/*
 * Provides static helpers that tar files, gzip a file and unpack a .gz file, using Commons
 * Compress for tar and java.util.zip for gzip. The tar and compress methods copy bytes through
 * inoutStream. Every method closes its streams in finally through helpers that log close errors
 * instead of throwing. Several methods report failure by returning null, and the class keeps no
 * state between calls. A typical chain is to pack files into a .tar and then compress it, which
 * adds .gz.
 */
package com.welrarix.gframe.executor.data.support.file.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GzipUtil {
	protected static Log log = LogFactory.getFactory().getInstance(GzipUtil.class);
    private static final String BASE_DIR = "";  
  
    /**
     * The only directory separator that uncompressGZfile recognizes when it splits and joins
     * paths.
     */
    private static final String PATH = "/";  
  
    private static final int BUFFER = 1024;  
  
    private static final String EXT = ".tar";  
  
    /**
     * Writes a tar with one entry that holds only the file's name, without its directories. Errors
     * while copying are only logged, so the target is still returned.
     */
    public static File pack(File file,String destPath) { 
    	if(file == null) return null;
        File target = new File(destPath);
        FileOutputStream out = null; 
        BufferedOutputStream bos = null;
        TarArchiveOutputStream os = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
         
       
  
        try {
        	out = new FileOutputStream(target);
        	bos = new BufferedOutputStream(out);
			os = new TarArchiveOutputStream(bos);
			// GNU long-name mode stores names longer than the classic 100-character tar field
			// instead of rejecting them.
			os.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
			try{
	            TarArchiveEntry entry = new TarArchiveEntry(file.getName());
	            entry.setName(entry.getName());
	            // The size must be set before putArchiveEntry, and the bytes copied must match it,
	            // or closeArchiveEntry throws.
	            entry.setSize(file.length());
	            os.putArchiveEntry(entry);  
	            fis = new FileInputStream(file);
	            bis = new BufferedInputStream(fis);
	            inoutStream(bis, os); 
	            os.closeArchiveEntry();
			}catch(FileNotFoundException e){
				log.error("文件没找到，文件路径为："+file.getAbsolutePath());
			}catch(IOException e){
				log.error(e);
			}
        } catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return target;
		} finally {
			// Closing the tar stream first writes the archive's end blocks and flushes them
			// through bos to the file.
			closeOutStream(os);
			closeOutStream(bos);
			closeOutStream(out);
			closeInStream(bis);
			closeInStream(fis);
        }  
        return target;  
    } 
    
    /**
     * Writes every source into one archive, encoding entry names with charset. A null or empty
     * list returns null. A missing source has length 0, so its entry is declared empty, nothing is
     * copied and closeArchiveEntry still succeeds. The archive then keeps a zero-byte entry for
     * that file.
     */
    public static File pack(List<File> sources,String destPath,String charset) { 
    	if(sources == null || sources.size() == 0) return null;
        File target = new File(destPath); 
        FileOutputStream out = null; 
        BufferedOutputStream bos = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        TarArchiveOutputStream os = null;
        try {
        	out = new FileOutputStream(target);
  
        	bos = new BufferedOutputStream(out);
			os = new TarArchiveOutputStream(bos,charset);
			os.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            for(File file: sources){
                try{
	                TarArchiveEntry entry = new TarArchiveEntry(file.getName());
	                entry.setName(entry.getName());
	                entry.setSize(file.length());
	                os.putArchiveEntry(entry);
	                fis = new FileInputStream(file);
	                bis = new BufferedInputStream(fis);
	                inoutStream(bis, os); 
                }catch(FileNotFoundException e){
                	log.error("文件没找到，文件路径为tar："+file.getAbsolutePath());
				}catch(IOException e){
					log.error("io流异常",e);
				} finally{
					// Each entry is closed in finally so the next putArchiveEntry can start. If
					// the close throws, the outer catch returns null.
					os.closeArchiveEntry();
					closeInStream(bis);
					closeInStream(fis);
				}
            } 
        } catch (FileNotFoundException e1) {
        	log.info("文件没找到，文件路径为pack："+destPath);
        	return null;
		} catch(Exception e){
			log.error("打包文件异常",e);
			return null;
		} finally {
			closeOutStream(os);
			closeOutStream(bos);
			closeOutStream(out);
        }  
        return target;  
    } 
    /**
     * Writes the output beside the source with .gz appended, so /data/a.tar becomes
     * /data/a.tar.gz.
     */
    public static File compress(File source, boolean delFlag) {  
    	if(source == null) return null;
        File target = new File(source.getAbsolutePath() + ".gz");  
        FileInputStream in = null;
        BufferedInputStream bis = null;
        GZIPOutputStream out = null;
        // finishFlag stays false if copying throws, so a partial compression never deletes the
        // source.
        Boolean finishFlag = false;
        try {  
        	in = new FileInputStream(source);
        	bis = new BufferedInputStream(in);
			out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
			finishFlag = inoutStream(bis, out);
        } catch (FileNotFoundException e) {
        	log.info("文件没找到，文件路径为："+source.getAbsolutePath());
        	return null;
		} catch (IOException e) {
			log.error(e);
			return null;
		} finally{
			closeInStream(in);
			// Closing the gzip stream writes its trailer. It is closed before the delete check, so
			// the source is removed only after the .gz is complete.
			closeOutStream(out);
			if (finishFlag && delFlag) {
	            source.delete();
	        }
		}
        return target;
    }
    
    
    /**
     * Copies until end of stream and flushes after each chunk. It returns true only after a full
     * copy; an IOException propagates, so callers' completion flags stay false.
     */
    private static boolean inoutStream(InputStream in, OutputStream out) throws IOException {  
        byte[] array = new byte[2048];
        int number = -1;
        
        while ((number = in.read(array, 0, array.length)) != -1) {
            out.write(array, 0, number);
            out.flush();
        }
        return true ;  
    }
    
    /**
     * Decompresses into the destpath directory and names the output by dropping the directory part
     * and the .gz suffix. For example, "/in/log.txt.gz" with "C:\out" gives "C:/out/log.txt". A
     * null source, or one without .gz, is returned unchanged.
     */
    public static String  uncompressGZfile(String sourcepath, String destpath,boolean isdelete) {
		String filename = null;
    	FileInputStream fis = null;
    	FileOutputStream fos = null;
    	GZIPInputStream gis = null;
    	
    	
    	
    	if(sourcepath==null||sourcepath==""||!sourcepath.endsWith(".gz")){
    		return sourcepath;
    	}
    	
		try {
			
			filename = sourcepath.substring(sourcepath.lastIndexOf(PATH)+1,sourcepath.lastIndexOf(".gz"));
			
			// In replaceAll the pattern "\\\\" matches one backslash, so every backslash becomes
			// "/".
			if(destpath!=null && destpath.indexOf("\\")!=-1) {
				destpath = destpath.replaceAll("\\\\", "/");
			}
			
			if(destpath.endsWith(PATH)){
				destpath = destpath + filename;
			}else{
				destpath = destpath + PATH + filename;
			}
			
    		System.out.println(destpath);
    		fis = new FileInputStream(sourcepath);
    		gis = new GZIPInputStream(fis);
    		fos = new FileOutputStream(destpath);
    		
    		int len = 0;
    		byte[] buffer = new byte[1024];
    		while((len=gis.read(buffer))!=-1){
    			fos.write(buffer, 0, len);
    		}
    		// Reached only after the whole copy loop ends without an exception, so a failed unpack
    		// keeps the source .gz.
    		if(isdelete){
    			boolean isdeleted = new File(sourcepath).delete();
    			if(isdeleted){
    				log.info("删除源gz文件成功,文件名为: " + sourcepath);
    			}else{
    				log.info("删除源gz文件失败,文件名为: " + sourcepath);
    			}
    		}
		} catch (FileNotFoundException e) {
			log.info("找不到文件，文件路径为："+sourcepath);
			e.printStackTrace();
		} catch (IOException ioe) {
			log.info(""+ioe);
		} finally {
			closeInStream(fis);
			closeInStream(gis);
			closeOutStream(fos);
		}
		
		return destpath;
    }
    
    private static void closeInStream(InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				log.error("关闭流异常",e);
			}
		}
	}
    
    private static void closeOutStream(OutputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				log.error("关闭流异常",e);
			}
		}
	}
}
