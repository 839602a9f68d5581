/*
 * Answers socket API queries about flow runs by reading the per-run directory that
 * FlowLoggerFactory.getLogPath resolves from the request's flow_id, flow_ins_id and task_id. Each
 * public handler parses the JSON request, copies identifying fields into a response JSONObject,
 * sets result to 1 or -1, puts text in detail (desc for componentsResult) and returns the
 * serialized object. Component logs and result files are found with the two name filters. The
 * time-windowed handlers walk a file backwards from its end through readContent or processContent
 * until they reach a line older than the cutoff from parseTimeType. getLogFile uploads a file
 * through ftpStore after isInsideDir confirms the name resolves inside the run directory, and no
 * state is kept between calls.
 */
package com.welrarix.gframe.common.socketapi.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.executor.process.interactive.ImmediateInteractive;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.ftp.FTPSrv;
import com.welrarix.gframe.util.ftp.SFTPSrv;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApiHandlerLog {
    private static final Log LOG = LogFactory.getLog(ApiHandlerLog.class);

    /**
     * Used by both status handlers, both when the run directory is missing and when it holds no
     * result files.
     */
    private static final String NOT_EXISTS = "流程元件执行状态信息尚未生成，或已被删除";
    private static final String READ_FILE_ERROR = "文件读取异常";
    /**
     * Callers append the number of matching files and close it with "]个"; it is used whenever a
     * filter matches anything other than exactly one file.
     */
    private static final String LOCATE_FAILED = "资源定位失败,结果数据文件有[";
    /**
     * Serves both as the request key that is read and as the response key the value is echoed
     * under; parseTimeType reads only its last character.
     */
    private static final String TIME_TYPE = "time_type";
    /**
     * DOT and UNDERLINE are the separators buildDetail uses to cut result file names into fields.
     */
    private static final String DOT = ".";
    private static final String UNDERLINE = "_";

    private static final String PARAM_PREFIX = "param: [";

    /**
     * 返回值
     */
    private static final String DESC = "desc";
    /**
     * Response keys; componentsResult reports its text under desc, while every other handler uses
     * detail.
     */
    private static final String USER_STATUS = "user_status";
    private static final String MSG_TYPE = "msgtype";
    private static final String DETAIL = "detail";
    private static final String RESULT = "result";
    private static final String FLOW_INS_ID = "flow_ins_id";
    private static final String FLOW_ID = "flow_id";
    private static final String TASK_ID = "task_id";
    private static final String COMPONENT_ID = "component_id";
    private static final String FILE_NAME = "file_name";
    private static final String FTP_IP = "ftp_ip";
    private static final String FTP_TYPE = "ftp_type";
    private static final String FTP_USER = "ftp_user";
    private static final String FTP_PASSWD = "ftp_passwd";
    private static final String FTP_PORT = "ftp_port";
    private static final String FTP_PATH = "ftp_path";
    
    /**
     * msgtype values, one per handler, so the client can tell which query a response answers;
     * getModuleLogList, getLogContent and getLogFile set no msgtype.
     */
    private static final String COMPONENTS_LOG_RESPONSE = "componentsLogResponse";
    private static final String COMPONENTS_RESULT_RESPONSE = "componentsResultResponse";
    private static final String COMPONENTS_STATUS_RESPONSE = "componentsStatusResponse";
    private static final String ACTIVE_FLOW_CMP_LOG_RESPONSE = "activeFlowComponentsLogResponse";
    private static final String ACTIVE_FLOW_CMP_RESULT_RESPONSE = "activeFlowComponentsResultResponse";
    private static final String ACTIVE_FLOW_CMP_STATUS_RESPONSE = "activeFlowComponentsStatusResponse";
    private static final String FLOW_LOG_RESPONSE = "flowLogResponse";

    /**
     * Private constructor, because the class is only a holder for static handlers.
     */
    private ApiHandlerLog() {
    }

    /**
     * 工作流日志查询
     */
    public static String flowLog(String jsonStr) {
        LOG.debug(PARAM_PREFIX + jsonStr + "]");
        JSONObject json = JSONObject.parseObject(jsonStr);
        // The log file name is added by plain concatenation, so this path relies on localDir
        // already ending with a separator.
        String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),
                json.getString(TASK_ID));
        String filePath = localDir + json.getString(TASK_ID) + ".log";
        LOG.debug("localDir: " + localDir);
        LOG.debug("filePath: " + filePath);
        JSONObject msg = new JSONObject();
        msg.put(MSG_TYPE, FLOW_LOG_RESPONSE);
        msg.put(FLOW_ID, json.getString(FLOW_ID));
        msg.put(FLOW_INS_ID, json.getString(FLOW_INS_ID));
        msg.put(TASK_ID, json.getString(TASK_ID));

        File file = new File(filePath);
        // A missing file yields -1 with no content; the identifying fields above are still
        // returned.
        if (!file.exists()) {
            msg.put(RESULT, -1);
            msg.put(DETAIL, "流程日志尚未生成，或已被删除");
        } else {
            String desc = null;
            // A read failure still reports result 1, and the error message replaces the content in
            // detail.
            try {
                desc = ImmediateInteractive.getFileContent(file);
            } catch (Exception e) {
                desc = "查询日志出错:" + e.getMessage();
            }
            msg.put(RESULT, 1);
            msg.put(DETAIL, desc);
        }
        return msg.toJSONString();
    }

    /**
     * 元件日志查询
     */
    public static String componentsLog(String jsonStr) {
        JSONObject msg = new JSONObject();
        // Everything runs inside this try, so a malformed request, a null listing or a read error
        // all end as -1 with a generic message; msgtype is absent if the failure happens before it
        // is set.
        try {
            LOG.debug(PARAM_PREFIX + jsonStr + "]");
            JSONObject json = JSONObject.parseObject(jsonStr);
            String componentId = json.getString(COMPONENT_ID);
            String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),
                    json.getString(TASK_ID));

            msg.put(MSG_TYPE, COMPONENTS_LOG_RESPONSE);
            msg.put(FLOW_ID, json.getString(FLOW_ID));
            msg.put(FLOW_INS_ID, json.getString(FLOW_INS_ID));
            msg.put(TASK_ID, json.getString(TASK_ID));
            msg.put(COMPONENT_ID, componentId);
            
            LOG.debug("localDir: " + localDir);

            File dir = new File(localDir);
            if (!dir.exists()) {
                msg.put(RESULT, -1);
                msg.put(DETAIL, "元件日志尚未生成，或已被删除");
            } else {
                // Keeps names that start with the component id and end with "log"; exactly one
                // match is required, so both zero and several matches are reported with their
                // count.
                File[] files = dir.listFiles(new FileBothSideFilter(componentId, "log"));
                if (files.length != 1) {
                    msg.put(RESULT, -1);
                    msg.put(DETAIL, LOCATE_FAILED + files.length + "]个");
                } else {
                    String desc = null;
                    desc = ImmediateInteractive.getFileContent(files[0]);
                    msg.put(RESULT, 1);
                    msg.put(DETAIL, desc);
                }
            }
        } catch (Exception e) {
            LOG.error("查询日志出错", e);
            msg.put(RESULT, -1);
            msg.put(DETAIL, "查询日志出错");
        }
        return msg.toJSONString();
    }

    /**
     * 获得流程所有元件的执行情况
     */
    public static String componentsStatus(String jsonStr) {
        // Unlike componentsLog there is no try here, so parse errors and exceptions from
        // buildDetail propagate to the caller.
        LOG.debug(PARAM_PREFIX + jsonStr + "]");
        JSONObject json = JSONObject.parseObject(jsonStr);

        JSONObject msg = new JSONObject();
        msg.put(MSG_TYPE, COMPONENTS_STATUS_RESPONSE);
        msg.put(FLOW_ID, json.getString(FLOW_ID));
        msg.put(FLOW_INS_ID, json.getString(FLOW_INS_ID));
        msg.put(TASK_ID, json.getString(TASK_ID));

        String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),
                json.getString(TASK_ID));
        File dir = new File(localDir);
        if (!dir.exists()) {
            msg.put(RESULT, -1);
            msg.put(DETAIL, NOT_EXISTS);
        } else {
            // A null prefix makes FileNameFilter match on the "result" suffix alone, so every
            // result file in the directory is listed, one per component.
            String[] fileNames = dir.list(new FileNameFilter(null, "result"));
            if (fileNames.length == 0) {
                msg.put(RESULT, -1);
                msg.put(DETAIL, NOT_EXISTS);
            } else {
                msg.put(RESULT, 1);
                msg.put(DETAIL, buildDetail(fileNames));
            }
        }
        return msg.toJSONString();
    }

    /**
     * 元件结果查询
     */
    public static String componentsResult(String jsonStr) {
        LOG.debug(PARAM_PREFIX + jsonStr + "]");
        JSONObject json = JSONObject.parseObject(jsonStr);
        String componentId = json.getString(COMPONENT_ID);
        String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),
                json.getString(TASK_ID));

        JSONObject msg = new JSONObject();
        msg.put(MSG_TYPE, COMPONENTS_RESULT_RESPONSE);
        msg.put(FLOW_ID, json.getString(FLOW_ID));
        msg.put(FLOW_INS_ID, json.getString(FLOW_INS_ID));
        msg.put(TASK_ID, json.getString(TASK_ID));
        msg.put(COMPONENT_ID, componentId);
        // result is set to -1 up front so every early exit needs only desc; only a successful read
        // switches it to 1.
        msg.put(USER_STATUS, "");
        msg.put(RESULT, -1);

        File dir = new File(localDir);
        if (!dir.exists()) {
            msg.put(DESC, "结果文件尚未生成，或已被删除");
        } else {
            File[] files = dir.listFiles(new FileBothSideFilter(componentId, "result"));
            if (files.length != 1) {
                msg.put(DESC, LOCATE_FAILED + files.length + "]个");
            } else {
                String content = null;
                try (FileInputStream in = new FileInputStream(files[0])) {
                    // For a local file, available() gives the bytes left to read, so the whole
                    // file is read in a single call into a buffer of that size.
                    int num = in.available();
                    byte[] buffer = new byte[num];
                    // For an empty file, read returns 0 on the zero-length buffer, so content
                    // stays null while result still becomes 1.
                    if (in.read(buffer) > 0) {
                        content = new String(buffer);
                    }
                } catch (IOException e) {
                    msg.put(DESC, READ_FILE_ERROR);
                    return msg.toJSONString();
                }
                msg.put(RESULT, 1);
                msg.put(DESC, content);
            }
        }

        return msg.toJSONString();
    }

    /**
     * 实时流程所有元件日志查询
     */
    public static String activeFlowCmpLog(String jsonStr) {
        LOG.debug(PARAM_PREFIX + jsonStr + "]");
        JSONObject json = JSONObject.parseObject(jsonStr);
        String componentId = json.getString(COMPONENT_ID);
        String timeType = json.getString(TIME_TYPE);
        String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),
                json.getString(TASK_ID));

        JSONObject msg = new JSONObject();
        msg.put(MSG_TYPE, ACTIVE_FLOW_CMP_LOG_RESPONSE);
        msg.put(FLOW_ID, json.getString(FLOW_ID));
        msg.put(FLOW_INS_ID, json.getString(FLOW_INS_ID));
        msg.put(TASK_ID, json.getString(TASK_ID));
        msg.put(COMPONENT_ID, componentId);
        msg.put(TIME_TYPE, timeType);

        File dir = new File(localDir);
        if (!dir.exists()) {
            msg.put(RESULT, -1);
            msg.put(DETAIL, "元件日志尚未生成，或已被删除");
        } else {
            File[] files = dir.listFiles(new FileBothSideFilter(componentId, "log"));
            if (files.length != 1) {
                msg.put(RESULT, -1);
                msg.put(DETAIL, LOCATE_FAILED + files.length + "]个");
            } else {
                String desc = null;
                // A missing time_type, or a failure inside readContent, is caught below and
                // answered with -1 and a read-error message.
                try (RandomAccessFile rf = new RandomAccessFile(files[0], "r")) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date ago = parseTimeType(timeType);
                    long len = rf.length();
                    // A freshly opened file's pointer is 0, so start is 0 and end is the index of
                    // the last byte; for a 100-byte file, end is 99 and the seek puts the pointer
                    // at 98.
                    long start = rf.getFilePointer();
                    long end = start + len - 1;
                    rf.seek(end - 1);

                    // Without isCut, the scan stops at the first dated line, read from the end,
                    // that is older than the cutoff.
                    end = readContent(rf, df, ago, start, end, false);
                    // end is the index where the scan stopped, so len becomes the count of bytes
                    // from there to the end of the file; if the scan stopped at index 60 of a
                    // 100-byte file, the buffer holds 40 bytes, and if nothing older is found, end
                    // is 0 and the whole length is kept.
                    len -= end;

                    byte[] buffer = new byte[(int) len];
                    // Fills the buffer from wherever readContent left the file pointer.
                    rf.read(buffer);
                    desc = new String(buffer);
                    msg.put(RESULT, 1);
                    msg.put(DETAIL, desc);
                } catch (Exception e) {
                    LOG.error(READ_FILE_ERROR, e);
                    msg.put(RESULT, -1);
                    msg.put(DETAIL, "日志文件读取异常");
                }
            }
        }

        return msg.toJSONString();
    }

    /**
     * 实时流程所有元件结果查询
     */
    static String activeFlowCmpResult(String jsonStr) {
        LOG.debug(PARAM_PREFIX + jsonStr + "]");
        JSONObject json = JSONObject.parseObject(jsonStr);
        String componentId = json.getString(COMPONENT_ID);
        String timeType = json.getString(TIME_TYPE);
        String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),
                json.getString(TASK_ID));

        JSONObject msg = new JSONObject();
        msg.put(MSG_TYPE, ACTIVE_FLOW_CMP_RESULT_RESPONSE);
        msg.put(FLOW_ID, json.getString(FLOW_ID));
        msg.put(FLOW_INS_ID, json.getString(FLOW_INS_ID));
        msg.put(TASK_ID, json.getString(TASK_ID));
        msg.put(COMPONENT_ID, componentId);
        msg.put(TIME_TYPE, timeType);

        File dir = new File(localDir);
        if (!dir.exists()) {
            msg.put(RESULT, -1);
            msg.put(DETAIL, "结果文件尚未生成，或已被删除");
        } else {
            File[] files = dir.listFiles(
                    new FileBothSideFilter(json.getString(TASK_ID), "result"));
            if (files.length != 1) {
                msg.put(RESULT, -1);
                msg.put(DETAIL, LOCATE_FAILED + files.length + "]个");
            } else {
                String desc = null;
                try (RandomAccessFile rf = new RandomAccessFile(files[0], "r")) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date ago = parseTimeType(timeType);
                    long len = rf.length();
                    long start = rf.getFilePointer();
                    long end = start + len - 1;
                    rf.seek(end - 1);

                    // With isCut set, an older line stops the scan only if it also contains the
                    // dashed separator, so the returned tail begins at a separator line.
                    end = readContent(rf, df, ago, start, end, true);
                    len -= end;

                    byte[] buffer = new byte[(int) len];
                    rf.read(buffer);
                    desc = new String(buffer);
                    msg.put(RESULT, 1);
                    msg.put(DETAIL, desc);
                } catch (Exception e) {
                    LOG.error(READ_FILE_ERROR, e);
                    msg.put(RESULT, -1);
                    msg.put(DETAIL, "日志文件读取异常");
                }
            }
        }

        return msg.toJSONString();
    }

    /**
     * 实时流程所有元件执行情况
     */
    public static String activeFlowCmpStatus(String jsonStr) {
        JSONObject msg = new JSONObject();
        try {
            LOG.debug(PARAM_PREFIX + jsonStr + "]");
            JSONObject json = JSONObject.parseObject(jsonStr);
            String componentId = json.getString(COMPONENT_ID);
            String timeType = json.getString(TIME_TYPE);
            String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),
                    json.getString(TASK_ID));

            msg.put(MSG_TYPE, ACTIVE_FLOW_CMP_STATUS_RESPONSE);
            msg.put(FLOW_ID, json.getString(FLOW_ID));
            msg.put(FLOW_INS_ID, json.getString(FLOW_INS_ID));
            msg.put(TASK_ID, json.getString(TASK_ID));
            msg.put(COMPONENT_ID, componentId);
            msg.put(TIME_TYPE, timeType);

            File dir = new File(localDir);
            if (!dir.exists()) {
                msg.put(RESULT, -1);
                msg.put(DETAIL, NOT_EXISTS);
            } else {
                File[] files = dir.listFiles(new FileBothSideFilter(json.getString(TASK_ID), "result"));
                if (files.length != 1) {
                    msg.put(RESULT, -1);
                    msg.put(DETAIL, LOCATE_FAILED + files.length + "]个");
                } else {
                    StringBuilder detail = new StringBuilder("<status>");
                    Map<String, Integer[]> statuMap = new HashMap<>();
                    // processContent fills statuMap from the newest lines back to the cutoff; only
                    // the map is used afterwards.
                    try (RandomAccessFile rf = new RandomAccessFile(files[0], "r")) {
                        Date ago = parseTimeType(timeType);
                        long len = rf.length();
                        long start = rf.getFilePointer();
                        long end = start + len - 1;
                        rf.seek(end - 1);
                        end = processContent(statuMap, ago, rf, start, end);
                    }
                    Set<Map.Entry<String, Integer[]>> entrys = statuMap.entrySet();
                    // HashMap iteration gives no fixed order, so the component elements appear in
                    // no particular sequence; index 0 of each pair becomes sucessNum and index 1
                    // errorNum.
                    for (Map.Entry<String, Integer[]> entry : entrys) {
                        detail.append("<component id=\"")
                                .append(entry.getKey())
                                .append("\" sucessNum=\"")
                                .append(entry.getValue()[0]).append("\" errorNum=\"")
                                .append(entry.getValue()[1]).append("\" />");
                    }
                    detail.append("</status>");
                    msg.put(RESULT, 1);
                    msg.put(DETAIL, detail);
                }
            }
        } catch (Exception e) {
            LOG.error("", e);
            msg.put(RESULT, -1);
            msg.put(DETAIL, READ_FILE_ERROR);
        }

        return msg.toJSONString();
    }

    /**
     * 过滤掉不被读取的日志
     */
    private static long processContent(Map<String, Integer[]> statuMap,
                                       Date ago, RandomAccessFile rf, long start, long end) throws IOException {
        // Walks backwards one byte at a time from end. At each line break it hands the following
        // line to processLine, and it stops as soon as processLine reports a line older than ago;
        // the return value is the offset where the walk stopped.
        int c;
        while (end > start) {
            c = rf.read();
            if (c == '\n' || c == '\r') {
                if (processLine(rf, statuMap, end, ago)) {
                    break;
                }
            }
            end--;
            rf.seek(end);
            // The first line has no line break before it, so when the walk reaches offset 0 it is
            // processed directly after the seek; the loop condition then ends the walk.
            if (end == 0 && processLine(rf, statuMap, end, ago)) {
                break;
            }
        }
        return end;
    }

    /**
     * Only the last character matters: 0 means five minutes ago, 1 one hour ago and 2 one day ago,
     * so "2" gives now minus 86,400,000 ms and "10" counts as "0"; anything else returns null, and
     * a null timeType throws.
     */
    private static Date parseTimeType(String timeType) {
        if (timeType.endsWith("0")) {
            return new Date(new Date().getTime() - 5 * 60 * 1000L);
        } else if (timeType.endsWith("1")) {
            return new Date(new Date().getTime() - 60 * 60 * 1000L);
        } else if (timeType.endsWith("2")) {
            return new Date(new Date().getTime() - 24 * 60 * 60 * 1000L);
        } else {
            return null;
        }
    }

    /**
     * Walks backwards from end one byte at a time. After each line break it reads the rest of that
     * line, pulls a date string out of it with StringUtil.ParseDataInString and parses it with df.
     * Lines with no date are passed over, and a date that df cannot parse throws ParseException to
     * the caller. The returned offset is where the walk stopped, or start if no line met the stop
     * condition.
     */
    private static long readContent(RandomAccessFile rf, SimpleDateFormat df,
                                    Date ago, long start, long end, boolean isCut)
            throws IOException, ParseException {
        int c;
        while (end > start) {
            c = rf.read();
            if (c == '\n' || c == '\r') {
                // RandomAccessFile.readLine turns each byte into one char and does not decode
                // multi-byte text.
                String line = new String(rf.readLine().getBytes());
                String temp = StringUtil.ParseDataInString(line);
                if (StringUtils.isNotBlank(temp)) {
                    Date time = df.parse(temp);
                    if (time.before(ago) && (!isCut || line.contains("---------------"))) {
                        break;
                    }
                }
            }
            end--;
            rf.seek(end);
        }
        return end;
    }

    /**
     * 用户自定义文件过滤器,双边过滤
     */
    private static final class FileBothSideFilter implements FileFilter {
        /**
         * Both bounds are plain prefix and suffix tests on the file name.
         */
        private String startsWith;

        private String endsWith;

        private FileBothSideFilter(String startsWith, String endsWith) {
            super();
            this.startsWith = startsWith;
            this.endsWith = endsWith;
        }

        @Override
        public boolean accept(File file) {
            // With both bounds set, a name must match both; with only endsWith set, the suffix
            // alone decides; with neither set, nothing is accepted.
            if (StringUtils.isNotBlank(startsWith) && StringUtils.isNotBlank(endsWith)) {
                if (file.getName().startsWith(startsWith) && file.getName().endsWith(endsWith)) {
                    return true;
                } else {
                    return false;
                }
            } else if (StringUtils.isNotBlank(endsWith)) {
                return file.getName().endsWith(endsWith);
            } else if (StringUtils.isNotBlank(startsWith)) {
                return file.getName().endsWith(startsWith);
            } else {
                return false;
            }
        }
    }

    /**
     * 用户自定义文件名过滤器,双边过滤
     */
    private static final class FileNameFilter implements FilenameFilter {
        /**
         * Same matching rules as FileBothSideFilter, applied to the bare name that File.list
         * supplies.
         */
        private String startsWith;
        private String endsWith;

        private FileNameFilter(String startsWith, String endsWith) {
            super();
            this.startsWith = startsWith;
            this.endsWith = endsWith;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (StringUtils.isNotBlank(startsWith) && StringUtils.isNotBlank(endsWith)) {
                if (name.startsWith(startsWith) && name.endsWith(endsWith)) {
                    return true;
                } else {
                    return false;
                }
            } else if (StringUtils.isNotBlank(endsWith)) {
                return name.endsWith(endsWith);
            } else if (StringUtils.isNotBlank(startsWith)) {
                return name.endsWith(startsWith);
            } else {
                return false;
            }
        }
    }

    /**
     * Expects names of the form id_start_end_status.result. For
     * "c1_1700000000000_1700000005000_2.result" the first underscore gives id "c1", the text
     * between the last underscore and the first dot gives status "2", and the four-way split
     * yields the two epoch-millisecond times. Each time is formatted with StringUtil.Date2String,
     * and a "0" becomes an empty string.
     */
    private static String buildDetail(String[] fileNames) {
        StringBuilder detail = new StringBuilder("<status>");
        for (String fileName : fileNames) {
            int begin = fileName.indexOf(UNDERLINE);// 元件ID起始位置
            int lastBegin = fileName.lastIndexOf(UNDERLINE);// 执行状态起始位置
            int end = fileName.indexOf(DOT);// 执行状态结束位置

            // A name with no underscore or no dot makes substring throw, and componentsStatus
            // passes that exception on.
            String componentId = fileName.substring(0, begin);
            String status = fileName.substring(lastBegin + 1, end);
            String startTimeStr = null;
            String endTimeStr = null;
            // Times are filled only for status 2 or -1 with exactly four underscore parts; in any
            // other case they stay null and are appended as the text "null".
            if (status.equals("2") || status.equals("-1")) {
                String[] strs = fileName.split(UNDERLINE);
                if (strs.length == 4) {
                    startTimeStr = "0".equals(strs[1]) ? ""
                            : StringUtil.Date2String(new Date(Long.parseLong(strs[1])));
                    endTimeStr = "0".equals(strs[2]) ? ""
                            : StringUtil.Date2String(new Date(Long.parseLong(strs[2])));
                }
            }
            detail.append("<component id=\"").append(componentId)
                    .append("\" sysStatus=\"").append(status)
                    .append("\" startTime=\"").append(startTimeStr)
                    .append("\" endTime=\"").append(endTimeStr)
                    .append("\" />");
        }
        detail.append("</status>");
        return detail.toString();
    }

    private static boolean processLine(RandomAccessFile rf,
                                       Map<String, Integer[]> statuMap, long end, Date ago) throws IOException {
        String line = new String(rf.readLine().getBytes()).trim();
        if (line == null) {
            if (end != 0) {
                end--;
                rf.seek(end);
                return false;
            } else {
                return false;
            }
        }
        // Only lines that split into exactly four fields are counted: epoch milliseconds,
        // component id, success count and failure count; other lines are ignored and the walk goes
        // on.
        List<String> list = StringUtil.parseString(line);
        if (list.size() == 4) {
            long time = Long.parseLong(list.get(0));
            Date datetime = new Date(time);
            // Returning true tells processContent that this line is older than the cutoff and the
            // walk should stop; that line itself is not counted.
            if (datetime.before(ago)) {
                return true;
            }
            String componentId = list.get(1);
            int sucessNum = Integer.parseInt(list.get(2));
            int failNum = Integer.parseInt(list.get(3));
            // Counts add up per component, so two lines for c1 with 3/0 and 1/2 leave {4, 2}; a
            // non-numeric count throws NumberFormatException, which activeFlowCmpStatus catches.
            if (!statuMap.containsKey(componentId)) {
                statuMap.put(componentId, new Integer[]{0, 0});
            }
            Integer[] nums = statuMap.get(componentId);
            nums[0] += sucessNum;
            nums[1] += failNum;
        }
        return false;
    }

    /**
     * 根据条件查询日志信息
     */
    public static String getModuleLogList(String jsonStr) {

		JSONObject msg = new JSONObject();
		try {
		LOG.debug(PARAM_PREFIX + jsonStr + "]");
		JSONObject json = JSONObject.parseObject(jsonStr);
		String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),json.getString(TASK_ID));
		LOG.debug("localDir: "+localDir);

		File dir = new File(localDir);
			if (!dir.exists()) {
				msg.put(RESULT, -1);
				msg.put(DETAIL, "日志尚未生成，或已被删除");
			} else {					
				// Lists every entry in the run directory with no filter, so it returns log, result
				// and any other files.
				File[] files = dir.listFiles();	
				JSONArray arr = new JSONArray();						
				LOG.debug("localDir fileListSize = : "+files.length);
				if(files.length!=0) {
					for(File f : files) {
						JSONObject msg1 = new JSONObject();
						// Each entry is its own single-key object mapping the name to its length
						// in bytes, e.g. [{"a.log":120},{"b.result":8}].
						msg1.put(f.getName(), f.length());
						arr.add(msg1);
					}	
					msg.put(RESULT, 1);
					msg.put(DETAIL, arr);
				}else {
					msg.put(RESULT, -1);
					msg.put(DETAIL, "日志尚未生成，或已被删除");
				}					
			}	
			}catch(Exception e) {
			LOG.error("查询日志出错", e);
			msg.put(RESULT, -1);
			msg.put(DETAIL, "查询日志出错");
		}	
		return msg.toJSONString();
	}
    
	public static String getLogContent(String jsonStr) {
        JSONObject msg = new JSONObject();
		try {
			LOG.debug(PARAM_PREFIX + jsonStr + "]");
			JSONObject json = JSONObject.parseObject(jsonStr);
			String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),json.getString(TASK_ID));
			LOG.debug("localDir: "+localDir);		
			File dir = new File(localDir);
			if (!dir.exists()) {
				msg.put(RESULT, -1);
				msg.put(DETAIL, "日志尚未生成，或已被删除");
			} else {
				String fileName = json.getString(FILE_NAME);
				LOG.debug("fileName: "+fileName);	
				if(StringUtils.isBlank(fileName)) {
					msg.put(RESULT, -1);
					msg.put(DETAIL, "file_name参数为空");
				}else {
					// The name is joined with "/" before the containment check, so a name such as
					// "../other.log" that resolves outside the run directory is rejected as if it
					// did not exist.
					File file_name = new File(localDir+"/"+fileName);
					if (!isInsideDir(dir, file_name) || !file_name.exists()) {
						msg.put(RESULT, -1);
						msg.put(DETAIL, "日志尚未生成，或已被删除");
					} else {	
			            String content = "";
			            try{
			                // A read failure still returns result 1, with the error message as the
			                // content.
			                content = ImmediateInteractive.readFile(file_name);
			            }catch(Exception e){
			            	content = "查询日志出错:"+e.getMessage();
			            }		
						msg.put(RESULT, 1);
						msg.put(DETAIL, content);
					}
				}				
			}
        }catch(Exception e) {
		    LOG.error("查询日志出错", e);
		    msg.put(RESULT, -1);
		    msg.put(DETAIL, "查询日志出错");
        }	
		return msg.toJSONString();
	}

	public static String getLogFile(String jsonStr) {
        JSONObject msg = new JSONObject();
        try {
			LOG.debug(PARAM_PREFIX + jsonStr + "]");
			JSONObject json = JSONObject.parseObject(jsonStr);
			String localDir = FlowLoggerFactory.getLogPath(json.getString(FLOW_ID), json.getString(FLOW_INS_ID),json.getString(TASK_ID));	
			LOG.debug("localDir: "+localDir);		
			File dir = new File(localDir);
			if (!dir.exists()) {
				msg.put(RESULT, -1);
				msg.put(DETAIL, "日志尚未生成，或已被删除"+ "localDir="+localDir);
			} else { 
				String fileName = json.getString(FILE_NAME);
				LOG.debug("fileName: "+fileName);	
				if(StringUtils.isBlank(fileName)) {
					msg.put(RESULT, -1);
					msg.put(DETAIL, "file_name参数为空");
				}else {
					// Joined without a separator, so this relies on localDir ending with one, as
					// flowLog does; the same joined path is what gets uploaded.
					File file_name = new File(localDir+fileName);
					if (!isInsideDir(dir, file_name) || !file_name.exists()) {
						msg.put(RESULT, -1);
						msg.put(DETAIL, "日志尚未生成，或已被删除"+ "file_name="+localDir+fileName);
					} else {			
						String ftpType = json.getString(FTP_TYPE);//ftp类型
						String ftpIP = json.getString(FTP_IP);//ftp地址
						String ftpUser = json.getString(FTP_USER);//用户名
						String ftpPasswd = json.getString(FTP_PASSWD);//密码
						String ftpPort = json.getString(FTP_PORT);//端口号
						String ftpPath = json.getString(FTP_PATH);//上传路径
			
						boolean result = false;
						try {
							// The remote file name is ftpPath plus "/" plus the local name, and
							// ftpPath itself is created when it is absent.
							result = ftpStore(localDir+fileName,ftpIP,ftpType,ftpUser,ftpPasswd,ftpPort,ftpPath+"/"+fileName,ftpPath);
					    }catch(Exception e) {
						    msg.put(RESULT, -1);
						    msg.put(DETAIL, "日志上传失败!"+StringUtil.createExeptionStr(e));	
					    }
							
						// Any outcome other than a true result from ftpStore, whether thrown or
						// returned, ends with result -1.
						if(result) {
							msg.put(RESULT, 1);
							msg.put(DETAIL, "文件上传成功");
						}else {
							msg.put(RESULT, -1);
							msg.put(DETAIL, "文件上传失败");
						}
					}
				}			
			}
		}catch(Exception e) {
			LOG.error("查询日志出错", e);
			msg.put(RESULT, -1);
			msg.put(DETAIL, "查询日志出错");
		}
		return msg.toJSONString();
	}
	
	/**
	 * "ftp" in any letter case selects FTPSrv; every other ftp_type, null included, goes to
	 * SFTPSrv. A null or non-numeric port makes Integer.parseInt throw, which getLogFile's inner
	 * catch handles. The password is masked in the debug line, and the boolean returned is
	 * whatever the client's store call reports.
	 */
	private static boolean ftpStore(String lfileName,String ftpIp,String ftpType,String ftpUser,String ftpPasswd,String ftpPort, String toRfileName,String ftpPath) throws Exception {
		LOG.debug("ftp相关信息 ftpType = ["+ftpType+"]" +
				"ftpIp=["+ftpIp+"]" +
				"ftpUser=["+ftpUser+"]" +
				"ftpPasswd=[******]" +
				"ftpPort=["+ftpPort+"]" +
				"lfileName=["+lfileName+"]" +
				"toRfileName=["+toRfileName+"]");	
		boolean result = false;
		if("ftp".equalsIgnoreCase(ftpType)) {
			FTPSrv ftpserv = new FTPSrv();
			ftpserv.login(ftpIp, Integer.parseInt(ftpPort), ftpUser, ftpPasswd, "GBK", 120000);
			boolean res = isDirExist(ftpserv, ftpPath);
			if(!res){
				ftpserv.mkdir(ftpPath);
			}
			result= ftpserv.store(lfileName, toRfileName);
			LOG.info("上传到目标路径["+toRfileName+"]");
			ftpserv.logout();
		}else {
			SFTPSrv sftp = new SFTPSrv();
			sftp.login(ftpIp, Integer.parseInt(ftpPort), ftpUser, ftpPasswd, "GBK", 120000);
			boolean res = isDirExist(sftp, ftpPath);
			if(!res){
				sftp.mkdir(ftpPath);
			}
		    result = sftp.store(lfileName, toRfileName);
		    LOG.info("上传到目标路径["+toRfileName+"]");
			sftp.logout();
		}
		return result;
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The appended
	 * separator stops /logs/run1 from accepting /logs/run10/x, and it also means the directory
	 * itself is not counted as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * The result of chdir is taken as whether the directory exists, and any exception counts as
	 * absent so that ftpStore goes on to create the directory.
	 */
	private static boolean isDirExist(FTPSrv ftpClient, String dir) {
		boolean result = false;
		try {
			result = ftpClient.chdir(dir);
		} catch (Exception e) {
			return false;
		}
		return result;
	}
}
