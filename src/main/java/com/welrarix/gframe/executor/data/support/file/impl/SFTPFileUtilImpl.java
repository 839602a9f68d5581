/*
 * Wraps one JSch SFTP channel behind the FileUtil interface so callers can list, inspect, read,
 * write, rename, delete and create remote files and directories. The constructor and reconnect
 * each open a password-authenticated session plus an "sftp" channel stored in ftpClient, which
 * every other operation uses; clean tears both down and nulls the channel, so after clean only
 * reconnect makes the object usable again. Listing methods turn each ls entry into a FileInfo
 * through setFilePaths, optionally filtered by entry kind (isAdd) and by a time window (isOnTime),
 * where an entry's time is the later of its access and modification times. Path-based read and
 * write methods split the path at its last slash, cd into the parent and work on the bare name, so
 * they move the channel's working directory. Most operations log an SftpException and return null,
 * false or nothing instead of throwing.
 */
package com.welrarix.gframe.executor.data.support.file.impl;

import com.welrarix.gframe.executor.data.support.file.FileUtil;
import com.welrarix.gframe.executor.data.support.file.vo.FileInfo;
import com.welrarix.gframe.executor.data.support.file.vo.FileTimeVO;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFTPFileUtilImpl implements FileUtil {

    /**
     * The one channel shared by every operation; null until a connect succeeds and again after
     * clean.
     */
    private ChannelSftp ftpClient = null;
    private String ip;
    private Integer port;
    /**
     * Held in milliseconds: a non-zero constructor argument is taken as seconds and multiplied by
     * 1000 (30 becomes 30000), otherwise 20000.
     */
    private Integer soTimeOut;
    public Logger log;
    private String user;
    /**
     * Credentials and address are kept so reconnect can build a fresh session without the caller
     * supplying them again.
     */
    private String pwd;
    /**
     * Connects at once; a JSchException is caught and logged rather than thrown, so an instance is
     * returned even when the connection failed and callers should check isConnected before use.
     */
    public SFTPFileUtilImpl(String host, int port, String user, String pwd, String encode,Integer sotimeout,Logger log) {
        JSchException je = null;
        try {
        	this.log = log;
            ip = host;
            this.port = port;
            if(sotimeout != null && !sotimeout.equals(0))
            	this.soTimeOut = sotimeout*1000;
            else
            	this.soTimeOut = 20000;  
            this.user = user;
            this.pwd = pwd;
            log.info("\u951f\u65a4\u62f7\u59cb\u951f\u65a4\u62f7\u951f\u65a4\u62f7sftp******************");
            JSch jsch = new JSch();
            Session session = jsch.getSession(user, host, port);
            log.info("sotimeout:" + sotimeout);
            session.setTimeout(soTimeOut);
            // MyUserInfo hands JSch the stored password and answers yes to every prompt it raises,
            // so the connect proceeds without interaction.
            session.setUserInfo(new MyUserInfo(pwd));
            session.connect();
            // The session is not kept in a field; clean later recovers it from the channel with
            // getSession.
            ftpClient = (ChannelSftp) session.openChannel("sftp");
            ftpClient.connect();
            log.info("SFTP2-SESSION[" + session + "]init");
        } catch (JSchException e) {
            je = e;
            log.error("SFTP\u951f\u65a4\u62f7\u59cb\u951f\u65a4\u62f7\u951f\u5c4a\u5e38\u951f\u65a4\u62f7", e);
        }
        // Checked after the try so both a thrown exception and a channel that ended up unconnected
        // are reported; the password is masked as asterisks in the log.
        if (ftpClient == null || !ftpClient.isConnected()) {
            if(je != null)
                log.error("sftp\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5931\u951f\u65a4\u62f7**********************************,\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u4e3a\u951f\u65a4\u62f7host=" + host + ",port=" + port + ",user=" + user + ",pwd=" + "******", je);
            else
                log.error("sftp\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5931\u951f\u65a4\u62f7**********************************,\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u4e3a\u951f\u65a4\u62f7host=" + host + ",port=" + port + ",user=" + user + ",pwd=" + "******");
        } else {
            log.info("sftp\u951f\u65a4\u62f7\u951f\u63a5\u6210\u7678\u62f7**********************************");
        }
    }

    public boolean isConnected() {
        if (ftpClient != null) {
            return ftpClient.isConnected();
        }
        return false;
    }

    /**
     * Calls clean first so the old channel and session are closed and ftpClient is null; if
     * openChannel then fails ftpClient stays null, and if the channel's connect fails it stays set
     * but unconnected.
     */
    public void reconnect() {
        this.clean();
        JSchException je = null;
        try {
            JSch jsch = new JSch();
            Session session = jsch.getSession(user,ip,port);
            log.info("sotimeout:" + soTimeOut);
            // Falls back to 20000 ms when the stored timeout is null or zero, matching the
            // constructor's default.
            if(soTimeOut != null && !soTimeOut.equals(0))
            	session.setTimeout(soTimeOut);
            else
            	session.setTimeout(20000);
            session.setUserInfo(new MyUserInfo(pwd));
            session.connect();
            ftpClient = (ChannelSftp)session.openChannel("sftp");
            ftpClient.connect();
            log.info("sftp\u951f\u65a4\u62f7\u951f\u63a5\u6210\u7678\u62f7**********************************");

        }catch (JSchException e) {
            je = e;
        }
        if(je != null)
            log.error("sftp\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5931\u951f\u65a4\u62f7**********************************,\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u4e3a\u951f\u65a4\u62f7host=" + ip + ",port=" + port + ",user=" + user + ",pwd=" + "******", je);
    }


    /**
     * Returns one FileInfo per entry ls reports, unfiltered; passing 0 as the time makes
     * setFilePaths compute it. Because only ls throws SftpException, a failure yields an empty
     * list, unlike the other overloads, which return null.
     */
    public List<FileInfo> listFileInfo(String path){

        List<FileInfo> filePaths =  new ArrayList<FileInfo>();// 列出文件路径列表
        try {
            Vector<ChannelSftp.LsEntry> vector = ftpClient.ls(path);

            Iterator<ChannelSftp.LsEntry> iter = vector.iterator();
            while(iter.hasNext()) {
                ChannelSftp.LsEntry ls = iter.next();
                filePaths.add(setFilePaths(ls,path,0));
            }

        } catch (SftpException e) {
            log.error("\u951f\u65a4\u62f7\u793a\u951f\u4fa5\u7877\u62f7\u951f\u5c4a\u5e38", e);
            e.printStackTrace();
        }
        return filePaths;
    }

    /**
     * A null fileTimeVO keeps every entry; otherwise only entries whose later access/modification
     * time passes isOnTime are kept.
     */
    public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO) {

        List<FileInfo> filePaths = new ArrayList<FileInfo>();
        try {
            Vector<ChannelSftp.LsEntry> vector = ftpClient.ls(path);

            Iterator<ChannelSftp.LsEntry> iter = vector.iterator();
            while(iter.hasNext()) {
                ChannelSftp.LsEntry ls = iter.next();
                // Computed once per entry and passed on so setFilePaths need not recompute it; a
                // result of 0 makes setFilePaths compute it again, still giving 0.
                long lastMobileTime = getLastTime(ls);
                Date date = new Date(lastMobileTime);
                if(fileTimeVO == null || isOnTime(fileTimeVO,date)) {
                    FileInfo filevo = setFilePaths(ls,path,lastMobileTime);
                    filePaths.add(filevo);
                }
            }

        } catch (SftpException e) {
            log.error("\u951f\u65a4\u62f7\u793a\u951f\u4fa5\u7877\u62f7\u951f\u5c4a\u5e38", e);
            e.printStackTrace();
            return null;
        }
        return filePaths;
    }

    /**
     * Filters by kind and time through isAdd; listType must be non-null because isAdd calls equals
     * on it.
     */
    public List<FileInfo> listFileInfo(String path,FileTimeVO fileTimeVO, Integer listType) {
        List<FileInfo> filePaths = new ArrayList<FileInfo>();// 列出文件路径列表
        try {
            Vector<ChannelSftp.LsEntry> vector = ftpClient.ls(path);

            Iterator<ChannelSftp.LsEntry> iter = vector.iterator();
            while(iter.hasNext()) {
                ChannelSftp.LsEntry ls = iter.next();

                SftpATTRS sftpATTRS = ls.getAttrs();
                boolean addFlag = isAdd(sftpATTRS,listType,fileTimeVO);

                if(addFlag) {
                    filePaths.add(setFilePaths(ls,path,0));
                }
            }

        } catch (SftpException e) {
            log.error("\u951f\u65a4\u62f7\u793a\u951f\u4fa5\u7877\u62f7\u951f\u5c4a\u5e38", e);
            e.printStackTrace();
            return null;
        }
        return filePaths;
    }

    /**
     * paramMap is not consulted; the call behaves exactly like the three-argument overload.
     */
    public List<FileInfo> listFileInfo(String path, FileTimeVO fileTimeVO,Integer listType, Map<String, String> paramMap) {
        return listFileInfo(path, fileTimeVO, listType);
    }
    /**
     * For a file path ls returns its single entry, whose FilePath is then overwritten with the
     * path as given. For a directory the last listed entry is kept, still stamped with the
     * directory path. Returns null when ls returns nothing or throws.
     */
    public FileInfo getFileInfoByPath(String path) {

        FileInfo filevo = null;
        try {
            Vector<ChannelSftp.LsEntry> vector = ftpClient.ls(path);
            if(vector == null || vector.size() == 0)
                return null;
            Iterator<ChannelSftp.LsEntry> iter = vector.iterator();
            while(iter.hasNext()) {
                ChannelSftp.LsEntry ls = iter.next();
                filevo = setFilePaths(ls,path,0);
                filevo.setFilePath(path);
            }
        } catch (SftpException e) {
            log.error("\u951f\u65a4\u62f7\u793a\u951f\u4fa5\u7877\u62f7\u951f\u5c4a\u5e38", e);
        }
        return filevo;
    }

    /**
     * stat reports on the path's target; anything that is not a directory counts as a file, and
     * any error, including a missing path, gives false.
     */
    public boolean isFile(String path) {
        try {
            SftpATTRS sftpATTRS = ftpClient.stat(path);

            if(sftpATTRS.isDir() == false)
                return true;
            else{

                return false;
            }
        } catch (SftpException e) {
            log.error("\u951f\u65a4\u62f7\u793a\u951f\u4fa5\u7877\u62f7\u951f\u5c4a\u5e38", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Example: "/data/in/a.txt" splits into parent "/data/in/" and name "a.txt". The stream reads
     * through this shared channel, and the working directory stays at the parent afterwards.
     */
    public InputStream getInputStream(String path) {
        String fatherFilePath = path.substring(0,path.lastIndexOf("/")+1);
        String fileName = path.substring(path.lastIndexOf("/")+1,path.length());
        try {
            ftpClient.cd(fatherFilePath);
            InputStream inputStream = ftpClient.get(fileName);
            return inputStream;
        } catch (SftpException e) {
            log.error("\u951f\u4fa5\u7877\u62f7\u5199\u951f\u65a4\u62f7\u951f\u5c4a\u5e38\u951f\u65a4\u62f7", e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * ChannelSftp.put with only a name opens the remote file in overwrite mode; returns null if
     * the cd or put fails.
     */
    public OutputStream getOutputStream(String path) {
        String fatherFilePath = path.substring(0,path.lastIndexOf("/")+1);
        String fileName = path.substring(path.lastIndexOf("/")+1,path.length());
        try {
            ftpClient.cd(fatherFilePath);
            OutputStream outputStream = ftpClient.put(fileName);
            return outputStream;
        } catch (SftpException e) {
            log.error("\u951f\u4fa5\u7877\u62f7\u5199\u951f\u65a4\u62f7\u951f\u5c4a\u5e38\u951f\u65a4\u62f7", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the stream's content to path in the same parent/name way; failures are logged and
     * not reported to the caller.
     */
    public void unLoadFile(InputStream inputStream, String path) {
        String fatherFilePath = path.substring(0,path.lastIndexOf("/")+1);
        String fileName = path.substring(path.lastIndexOf("/")+1,path.length());
        try {
            ftpClient.cd(fatherFilePath);
            ftpClient.put(inputStream,fileName);
        } catch (SftpException e) {
            log.error("\u951f\u4fa5\u7877\u62f7\u5199\u951f\u65a4\u62f7\u951f\u5c4a\u5e38\u951f\u65a4\u62f7", e);
            e.printStackTrace();
        }
    }

    /**
     * Makes up to four attempts, each repeating the cd and the get, and stops at the first
     * success. Any Exception is caught and logged, so after four failures the result is false
     * rather than a thrown error.
     */
    public boolean downLoadFile(String path,OutputStream outputStream) throws Exception {


        String fatherFilePath = path.substring(0,path.lastIndexOf("/")+1);
        String fileName = path.substring(path.lastIndexOf("/")+1,path.length());
        boolean resFlag = false;
        int i = 0;
        // Attempts follow each other immediately, with no delay between them.
        for(; i< 4;i++){
            try{
                ftpClient.cd(fatherFilePath);
                ftpClient.get(fileName,outputStream);
                resFlag = true;
                break;
            } catch (Exception e) {
                log.error("sftp\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u5c4a\u5e38\u951f\u65a4\u62f7", e);
            }
        }
        return resFlag;
    }

    public String getIP() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Disconnects the channel, then repeatedly closes its session until the session's connect
     * thread is no longer alive, and finally nulls ftpClient. A failed channel disconnect is
     * logged and the session close is still attempted.
     */
    public void clean() {

        log.info("\u51c6\u951f\u65a4\u62f7\u951f\u622a\u618b\u62f7sftp\u951f\u65a4\u62f7\u951f\u65a4\u62f7**********************************");
        if(ftpClient!=null){
            try {
                ftpClient.disconnect();
                log.info("sftp disconnect success");
            } catch (Exception e) {
                log.error("sftp disconnect error", e);
            }
            // retry until the session is closed and its connect thread has stopped
            for (int i = 0; i < 20; i++) {
                try {
                    Session nsession = null;
                    try {
                        // getSession throws when the channel has no session; the rethrow sends
                        // control to the retry handler below.
                        nsession = ftpClient.getSession();
                    } catch (JSchException e1) {
                        log.error("get Session Error e1");
                        throw e1;
                    }
                    if (nsession != null) {
                        try {
                            nsession.disconnect();
                            log.info("SFTP-SESSION[" + nsession + "]closed");
                        } catch (Exception e1) {
                            log.error("SFTP-SESSION[" + nsession + "]close error", e1);
                            throw e1;
                        }
                        Thread sessionThread = null;

                        try {
                            // connectThread is a private field of the JSch Session, read by
                            // reflection with commons-lang3 FieldUtils; if it cannot be read a
                            // warning is logged and the thread counts as stopped.
                            sessionThread = (Thread) org.apache.commons.lang3.reflect.FieldUtils.readField(nsession, "connectThread", true);
                        } catch (Exception e1) {
                            log.warn("jsch jar \u951f\u65a4\u62f7\u652f\u951f\u65a4\u62f7getConnectThread" + e1.getMessage());
                        } catch (Error e1){
                            log.warn("jsch jar \u951f\u65a4\u62f7\u652f\u951f\u65a4\u62f7getConnectThread" + e1.getMessage());
                        }
                        // A thread still alive after disconnect is turned into an exception so the
                        // loop sleeps and tries again.
                        if (sessionThread != null && sessionThread.isAlive()) {
                            throw new Exception("\u951f\u7aed\u7b79\u62f7\u672a\u951f\u622a\u95ed\uff4f\u62f7\u51c6\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u94f0\u7b79\u62f7\u951f\u7686\u5173\u618b\u62f7");
                        }
                    }
                    break;
                } catch (Exception e2) {
                    log.error("disconnect session error retry[" + (i+1) + "]", e2);
                    // Delays grow linearly: attempt 1 waits 1000 ms, attempt 2 3000 ms, attempt 20
                    // 39000 ms, so twenty failures wait 400 seconds in all.
                    long  sleepTime = (i * 2 + 1) * 1000l;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // Nulled whether or not the retries succeeded, so isConnected is false afterwards.
            ftpClient = null;
        }
    }

    /**
     * Tests existence by cd, so only an accessible directory gives true, and on success the
     * working directory moves to path.
     */
    public boolean isExit(String path) {
        try {
            ftpClient.cd(path);
            return true;
        } catch (SftpException e) {
            log.error("\u76ee\u951f\u65a4\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u53eb\u8be7\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
            return false;
        }
    }

    /**
     * Creates a single level; it fails and returns false when the parent does not exist or the
     * directory already exists.
     */
    public boolean mkDir(String path) {
        try {
            ftpClient.mkdir(path);
            return true;
        } catch (SftpException e) {
            log.error("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u65a4\u62f7\u951f\u5c4a\u5e38!", e);
            return false;
        }
    }

    /**
     * Builds absolute prefixes from the root and creates each one that is missing: "data/a/b"
     * checks "/data", "/data/a", "/data/a/b". Empty segments from leading or doubled slashes are
     * skipped, and an empty path returns true without doing anything.
     */
    public boolean mkDirs(String path) {
        String mkPath = "";
        try {
            String[] s = path.split("/");
            for (String tempPath : s) {
                if (tempPath == null || tempPath.length() == 0) {
                    continue;
                }
                mkPath = mkPath + "/" + tempPath;
                boolean isExit = isExit(mkPath);
                if (isExit) {
                    log.info("\u76ee\u951f\u65a4\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u65a4\u62f7" + mkPath + "\u951f\u7a96\u6485\u62f7\u951f\u65a4\u62f7\u951f\u8282\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5efa\u951f\u65a4\u62f7");
                } else {
                    log.info("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u4fa5\u7877\u62f7\u76ee\u5f55:" + mkPath);
                    ftpClient.mkdir(mkPath);
                    ftpClient.cd(mkPath);
                }
            }
            return true;
        } catch (SftpException e) {
            log.error("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u65a4\u62f7" + mkPath + "\u951f\u5c4a\u5e38", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ChannelSftp.rm removes files; the error is logged together with the path and false is
     * returned.
     */
    public boolean rmFile(String path) {
        try {

            ftpClient.rm(path);
            return true;
        } catch (SftpException e) {
            log.error("\u951f\u72e1\u7b79\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u5c4a\u5e38!path[" + path + "]", e);
            return false;
        }
    }

    /**
     * Returns null for every input.
     */
    public List<String> unzipFile(String path, String destDir) {
        log.info("\u951f\u6377\u8be7\u62f7\u652f\u951f\u65a4\u62f7\u8fdc\u951f\u65a4\u62f7\u538b\u951f\u65a4\u62f7");
        return null;
    }

    /**
     * Trims one trailing slash so "/d/" with "x" becomes "/d/x"; SftpException from rename reaches
     * the caller.
     */
    public void renameFile(String path, String fileName, String reName)
            throws Exception {
        if(path.endsWith("/"))
            path = path.substring(0,path.length()-1);
        ftpClient.rename(path+"/"+fileName, path+"/"+reName);
    }

    /**
     * FILE_ONLY keeps non-directories, DIR_ONLY keeps directories and ALL keeps everything; any
     * other listType gives false. A time filter can only clear the flag, never set it.
     */
    private boolean isAdd(SftpATTRS sftpATTRS,Integer listType,FileTimeVO fileTimeVO){
        boolean addFlag = false;

        if (listType.equals(FileUtil.FILE_ONLY)) {
            if(sftpATTRS.isDir() == false)
                addFlag = true;
        } else if (listType.equals(FileUtil.DIR_ONLY)) {
            if (sftpATTRS.isDir() == true)
                addFlag = true;
        } else if (listType.equals(FileUtil.ALL)) {
            addFlag = true;
        }


        if (fileTimeVO != null) {
            Long lastTime;
            // SFTP attributes hold seconds as int; multiplying by the long literal 1000l converts
            // to milliseconds in long arithmetic, so large values do not overflow.
            Long atime = sftpATTRS.getATime() * 1000l;
            Long mtime = sftpATTRS.getMTime() * 1000l;

            if(mtime > atime)
                lastTime = mtime;
            else
                lastTime = atime;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastTime);

            Date date = calendar.getTime();
            if (isOnTime(fileTimeVO,date) && addFlag) {
                addFlag = true;
            } else {
                addFlag = false;
            }
        }
        return addFlag;
    }
    /**
     * Type names match case-insensitively. "timeLine" accepts dates strictly after the start;
     * "timePart" accepts dates strictly between start and end, so with a 10:00 to 12:00 window a
     * file at exactly 12:00 is left out. Any other type rejects every date.
     */
    private boolean isOnTime(FileTimeVO fileTimeVO, Date date) {
        if(fileTimeVO == null)
            return true;
        if(fileTimeVO.getTimeType().equalsIgnoreCase("timeLine")) {
            if(fileTimeVO.getStartTime().before(date)) {
                return true;
            }else{
                return false;
            }
        }else if(fileTimeVO.getTimeType().equalsIgnoreCase("timePart")) {
            if(fileTimeVO.getStartTime().before(date) && fileTimeVO.getEndTime().after(date)) {
                return true;
            }else {
                return false;
            }
        }

        return false;
    }


    /**
     * A lasttime of 0 means "not supplied" and the time is taken from the entry. A root path
     * yields "/" plus the name rather than "//name"; any other path is joined to the name with one
     * slash.
     */
    private FileInfo setFilePaths(ChannelSftp.LsEntry ls, String path, long lasttime){
        SftpATTRS attrs = ls.getAttrs();
        String filepath = null;
        FileInfo filevo = new FileInfo();
        Date date = new Date();
        if(lasttime == 0)
            date.setTime(getLastTime(ls));
        else
            date.setTime(lasttime);
        if (path.equals("/")) {
            filepath = "/" + ls.getFilename();
        } else {
            filepath = path + "/" + ls.getFilename();
        }
        filevo.setFilePath(filepath);
        filevo.setLastChangeTime(date.getTime());
        filevo.setSize(attrs.getSize());
        filevo.setFileName(ls.getFilename());
        filevo.setDir(attrs.isDir());
        return filevo;
    }
    /**
     * Returns the later of access and modification time in milliseconds; atime 100 s and mtime 200
     * s give 200000.
     */
    private long getLastTime(ChannelSftp.LsEntry ls){
        long lastTime = 0;
        SftpATTRS sftpATTRS = ls.getAttrs();
        Long atime = sftpATTRS.getATime() * 1000l;
        Long mtime = sftpATTRS.getMTime() * 1000l;

        if(mtime > atime)
            lastTime = mtime;
        else
            lastTime = atime;
        return lastTime;
    }
    /**
     * Supplies only the password; there is no key passphrase, and every prompt method returns true
     * so JSch carries on unattended.
     */
    private static class MyUserInfo implements UserInfo{
        protected String passwd=null;
        public MyUserInfo(String passwd){this.passwd=passwd;}

        public String getPassphrase(){return null;}
        public String getPassword(){return passwd;}
        public boolean promptPassword(String message){return true;}
        public boolean promptPassphrase(String message){return true;}
        public boolean promptYesNo(String str){return true;}
        public void showMessage(String message){
        }
    }
    /**
     * Manual check: connects with a one-day timeout (24*60*60 seconds) and prints whether the
     * directory exists.
     */
    public static  void main(String[] args){
        SFTPFileUtilImpl fileUtil = new SFTPFileUtilImpl("10.12.3.178",22,"gframe","<password>","UTF-8",(24*60*60),
                LoggerFactory.getLogger("test"));

        System.out.println(fileUtil.isExit("/data/gframe/test/testWB/test01/srcFile/20170811"));
    }

    /**
     * Returns null for every input.
     */
    public List<FileInfo> listFileInfowins(String path, FileTimeVO fileTimeVO,
                                         Integer listType, Map<String, String> parserMap) {
        return null;
    }



    /**
     * Returns null whatever systemType is given.
     */
    @Override
    public List<FileInfo> listFileInfoForSystemType(String path,
                                                    FileTimeVO fileTimeVO, Integer listType, String systemType) {
        return null;
    }

}
