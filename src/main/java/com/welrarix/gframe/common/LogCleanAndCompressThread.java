package com.welrarix.gframe.common;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.util.FileDelRegUtil;
import com.welrarix.gframe.util.LogZipRegUtil;
import com.welrarix.gframe.util.helper.SysHelper;

/**
 * 日志清理和压缩
 */
public class LogCleanAndCompressThread extends DataProcessThread {

    @Override
    public void dispose() {

        log.info("日志清理和压缩线程启动");
        while (isStart()) {
            try{
                // 间隔33分钟执行一次
                SysHelper.waitIt(this, 33 * 60 * 1000);
                // 从zk配置中获取日志保留时长(按天配置优先于按小时配置)
                String cleanHour = "";
                String zipHour = "";
                String cleanDay = "";
                String zipDay = "";
                try {
                    DCUtil dcUtil = DCFactory.getDcUtil();
                    CoreDataVO coreDataVO = dcUtil.getCoreData();
                    // A day setting wins over an hour setting. The hour key is read only when the
                    // day key is missing or empty.
                    String cleanConf = (String) coreDataVO.getCfgAdvanced().get("log_clean_save_day");
                    if (cleanConf == null || "".equals(cleanConf)) {
                        cleanConf = (String) coreDataVO.getCfgAdvanced().get("log_clean_save_hour");
                        if (cleanConf != null && !"".equals(cleanConf)) {
                            cleanHour = cleanConf.trim();
                        }
                    } else {
                        cleanDay = cleanConf.trim();
                    }
                    // Compression follows the same rule: a day setting takes priority over an hour
                    // setting.
                    String zipConf = (String) coreDataVO.getCfgAdvanced().get("log_compress_save_day");
                    if (zipConf == null || "".equals(zipConf)) {
                        zipConf = (String) coreDataVO.getCfgAdvanced().get("log_compress_save_hour");
                        if (zipConf != null && !"".equals(zipConf)) {
                            zipHour = zipConf.trim();
                        }
                    } else {
                        zipDay = zipConf.trim();
                    }
                } catch (Exception e) {
                    // If reading the config fails, the settings stay empty and the 7-day clean and
                    // 5-day compress defaults apply.
                    log.error("获取zk配置日志清理天数或压缩天数异常", e);
                }

                // 开始清理日志
                if ("".equals(cleanDay) && ! "".equals(cleanHour)) {
                    // 按配置的小时数清理日志
                    log.debug("开始执行日志清理[" + cleanHour + "]小时的日志");
                    // A value that is not a number throws here. The outer catch then skips both
                    // cleaning and compressing for this round.
                    int cleanHourNum = Integer.parseInt(cleanHour);
                    FileDelRegUtil.taskDelFile(SysEnvVar.GFRAME_DIR_LOG, cleanHourNum, "hour");
                } else if(! "".equals(cleanDay)) {
                    // 按配置的天数清理日志
                    log.debug("开始执行日志清理[" + cleanDay + "]天的日志");
                    int cleanDayNum = Integer.parseInt(cleanDay);
                    FileDelRegUtil.taskDelFile(SysEnvVar.GFRAME_DIR_LOG, cleanDayNum, "day");
                } else {
                    // 默认7天以前的日志进行清理
                    log.debug("开始执行日志清理[7]天的日志");
                    // With nothing configured, files older than 7 days are deleted.
                    FileDelRegUtil.taskDelFile(SysEnvVar.GFRAME_DIR_LOG, 7, "day");
                }


                // 开始压缩日志
                if ("".equals(zipDay) && ! "".equals(zipHour)) {
                    // 按配置的小时数压缩日志
                    log.debug("开始执行日志压缩[" + zipHour + "]小时的日志");
                    int zipHourNum = Integer.parseInt(zipHour);
                    LogZipRegUtil.taskZipFile(SysEnvVar.GFRAME_DIR_LOG, zipHourNum, "hour");
                } else if(!"".equals(zipDay)) {
                    // 按配置的天数压缩日志
                    log.debug("开始执行日志压缩[" + zipDay + "]天的日志");
                    int zipDayNum = Integer.parseInt(zipDay);
                    LogZipRegUtil.taskZipFile(SysEnvVar.GFRAME_DIR_LOG, zipDayNum, "day");
                } else {
                    // 默认5天以前的日志进行压缩
                    log.debug("开始执行日志压缩[5]天的日志");
                    // With nothing configured, files older than 5 days are compressed.
                    LogZipRegUtil.taskZipFile(SysEnvVar.GFRAME_DIR_LOG, 5, "day");
                }

            }catch (Exception e){
                e.printStackTrace();
                // Errors are logged and the loop continues with the next 33-minute wait.
                log.error("LogCleanAndCompressThread is error", e);
            }
        }
    }
}
