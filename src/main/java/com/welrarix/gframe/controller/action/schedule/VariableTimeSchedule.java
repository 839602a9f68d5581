/*
 * Builds collection tasks for a policy whose time variable advances by a fixed period: init parses
 * a comma-separated rule into start/stop times, period, delay, retry and concurrency settings,
 * aligns the first variable time to a period boundary and rolls the policy start forward past the
 * present. generateBeforeTimeTasks is then called with a reference time and emits one TaskVO per
 * period boundary whose delayed time has been reached, advancing varStartTime as it goes. isActive
 * and isStop gate that progress against the policy stop time and the variable stop time, and
 * savePolicyStatus persists the current varStartTime so progress can be recorded in the config
 * database.
 */
package com.welrarix.gframe.controller.action.schedule;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskVO;

import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按时间变量周期生成任务的调度
 */
public class VariableTimeSchedule extends Schedule {
    private static Log log = LogFactory.getFactory().getInstance(
            "Schedule_VariableTimeSchedule");
    //策略生效时间
    private long policyStartTime;
    //策略失效时间
    private long policyStopTime;
    //调度用的时间变量名
    private String timeVariable;
    //变量开始时间
    private long varStartTime;
    //变量结束时间
    private long varStopTime;
    //时间间隔
    private int period = 5;
    //时间间隔属性 min:分钟,hour:小时,day:天,week:星期,mon:自然月,sec:秒
    private String periodField = "min";
    //偏移时间
    private int delay = 0;
    //重试次数
    private int retryNum = 0;
    /**
     * Upper bound on concurrent tasks; it stays unbounded unless the rule is parsed in supply
     * mode, where a configured 0 also means unbounded.
     */
    private int concurrentNum = Integer.MAX_VALUE;
    @Override
    public int getConcurrentNumber() {
        return concurrentNum;
    }

    /**
     * Set when the unit is "mon"; month steps are then taken with Calendar.add so month lengths
     * are respected instead of adding getPeriod().
     */
    private boolean isMonth = false;
    //相对补采时间语法判断
    private boolean supplyFlag = false;

    /**
     * Supplies the random part of each generated task id.
     */
    private SysHelper sysHelper = new SysHelper();

    public VariableTimeSchedule(boolean supplyFlag) {
        this.supplyFlag = supplyFlag;
    }

    /**
     * Converts period and periodField to milliseconds; an unknown unit yields 0. For "mon" it
     * returns one day regardless of period, so only the month-stepping code paths use real
     * calendar months.
     */
    @Override
    public long getPeriod() {
        long time = 0L;
        if ("sec".equals(periodField)) {
            time = period * 1000;
        } else if ("min".equals(periodField)) {
            time = period * 60 * 1000;
        } else if ("hour".equals(periodField)) {
            time = period * 60 * 60 * 1000;
        } else if ("day".equals(periodField)) {
            time = period * 24 * 60 * 60 * 1000;
        } else if ("week".equals(periodField)) {
            time = period * 7 * 24 * 60 * 60 * 1000;
        } else if ("mon".equals(periodField)) {
            time = 24 * 60 * 60 * 1000;
        }
        return time;
    }

    @Override
    public long getPolicyStartTime() {
        return policyStartTime;
    }

    /**
     * Differs from isStop in the exhausted-variable case: once varStartTime has passed varStopTime
     * the schedule stays active only while its policy's TaskGroup still holds tasks, so pending
     * work can finish.
     */
    @Override
    public boolean isActive() {
        //策略失效时间小于调度时间，说明此策略已经失效
        if (policyStopTime > 0 && policyStopTime < scheduledExecutionTime()) {
            log.debug("策略结束时间比调度时间小，此策略已失效");
            return false;
        }
        //变量开始时间比变量结束时间大
        if (varStopTime > 0 && varStartTime > varStopTime) {
            TaskGroup taskGroup = ScheduleManager.getTaskGroup(policy.getPolicy_id());           
            if (taskGroup.size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true while tasks may still be produced; generateBeforeTimeTasks loops on it, so a
     * past policy stop time or a variable start beyond a positive variable stop time ends
     * generation. A stop time of -1 means no limit.
     */
    public boolean isStop() {
        //策略失效时间小于调度时间，说明此策略已经失效
        if (policyStopTime > 0 && policyStopTime < scheduledExecutionTime()) {
            log.debug("策略结束时间比调度时间小，此策略已失效");
            return false;
        }
        //变量开始时间比变量结束时间大
        if (varStopTime > 0 && varStartTime > varStopTime) {
            log.debug("变量开始时间比变量结束时间大，此策略已经失效");
            return false;
        }
        return true;
    }

    @Override
    public void init(String cycleRegular) {
        //cycleRegular=1@方式,策略生效时间startTime,策略失效时间stopTime,变量名,
        //变量开始时间startTime,变量结束时间stopTime,间隔period_time,延时时间,重试次数,并发数
        String[] strs = cycleRegular.split(",");
        // Captured once so the catch-up loop below compares against a single instant.
        long currentTimeMillis = System.currentTimeMillis();
        // A blank policy start means start now; blank stop times are stored as -1, which the
        // checks in isActive and isStop treat as unlimited.
        if (strs[1].trim().length() == 0) {
            policyStartTime = System.currentTimeMillis();
        } else {
            policyStartTime = StringUtil.String2Date(strs[1]).getTime();
        }

        if (strs[2].trim().length() == 0) {
            policyStopTime = -1L;
        } else {
            policyStopTime = StringUtil.String2Date(strs[2]).getTime();
        }

        //variable_time
        timeVariable = strs[3];

        if (strs[5].trim().length() == 0) {
            varStopTime = -1L;
        } else {
            varStopTime = StringUtil.String2Date(strs[5]).getTime();
        }

        //period_time
        String periodStr = strs[6];
        // The period field is either "N" (unit stays the default "min") or "N_unit", e.g. "1_hour"
        // gives period 1 and unit hour.
        String[] pers = periodStr.split("_");
        if (pers.length == 1) {
            period = Integer.parseInt(periodStr);
        } else {
            period = Integer.parseInt(pers[0]);
            periodField = pers[1];
        }
        //如果是自然月单独判定
        if ("mon".equals(periodField)) {
            isMonth = true;
        }

        //delay_time
        delay = Integer.parseInt(strs[7]);

        //retry_num
        retryNum = Integer.parseInt(strs[8]);

        //concurrent_num
        //只有相对补采时才取这个值
        if (supplyFlag) {
            // Field 9 is only read in supply mode, so rules without it parse only when supplyFlag
            // is false.
            concurrentNum = Integer.parseInt(strs[9]);
            if (concurrentNum == 0) {
                concurrentNum = Integer.MAX_VALUE;
            }
        }

        // Must follow the period and unit parsing above, since the benchmark alignment depends on
        // it.
        long periodTime = getPeriod();

        // With no explicit variable start, both varStartTime and policyStartTime are derived from
        // the current time aligned to the period.
        if (strs[4].trim().length() == 0) {
            calcPolicyStartTimeAddVarStartTime(delay, periodTime / 1000);
        } else {
            varStartTime = StringUtil.String2Date(strs[4]).getTime();
        }

        //策略开始时间早于当前时间时，按周期推进到当前时间之后
        if (policyStartTime < currentTimeMillis) {
            // Steps a past policy start forward by whole periods until it is not before now,
            // keeping the original phase; e.g. a start of 06:00 with a 15-minute period at 07:07
            // becomes 07:15.
            do {
                if (isMonth) {
                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(policyStartTime);
                    now.add(Calendar.MONTH, period);
                    policyStartTime = now.getTimeInMillis();
                } else {
                    policyStartTime = policyStartTime + periodTime;
                }
            } while (policyStartTime < currentTimeMillis);
        }
        //如果是相对补采不需要执行到这里
        if (!supplyFlag) {
            //修改开始扫描时间，再减掉延迟
            long delayTime = delay * 60 * 1000;
            // Outside supply mode the variable start is re-derived from the rolled-forward policy
            // start: for a policy start of 07:15 and delay 5 the variable time is 07:10. For
            // SCAN_START_TIME without an explicit start one more period is subtracted (06:55 with
            // a 15-minute period), so the first scan window ends at policyStart minus delay.
            long newVarStrartTime = policyStartTime - delayTime;
            if ("SCAN_START_TIME".equalsIgnoreCase(timeVariable)
                    && strs[4].trim().length() == 0) {
                newVarStrartTime = policyStartTime - (getPeriod() + delayTime);
            }
            log.debug(new StringBuilder("重新计算的策略开始时间为[").append(StringUtil.Date2String(new java.util.Date(newVarStrartTime))).append("]原开始时间为[").append(StringUtil.Date2String(new java.util.Date(varStartTime))).append("]").toString());
            varStartTime = newVarStrartTime;
        }
        
        log.debug(new StringBuilder().append("初始化：[").append(
                StringUtil.Date2String(new java.util.Date(policyStartTime)))
                .append("][").append(policyStopTime).append("][").append(
                        timeVariable).append("][").append(
                        StringUtil.Date2String(new java.util.Date(varStartTime)))
                .append("][").append(varStopTime).append("][").append(period)
                .append("][").append(delay).append("][").append(retryNum)
                .append("][")
                .append(concurrentNum).append("]").toString());
    }

    /**
     * 策略开始时间=变量开始时间+延迟分钟(对周期分钟数取余)
     * 变量开始时间=基准时间
     * 基准时间是根据采集周期(周期为分钟或者小时)的要作一个基准时间，period 秒
     * 比如变量任务一小时一次，当任务六点
     * 59分启动时，那么基准时间应该是六点钟
     * @param delay
     * @param period
     */
    private void calcPolicyStartTimeAddVarStartTime(int delay, long period) {
        //先计算基准时间
        varStartTime = getBenchmarkTime(new java.util.Date(), period);
        //delay的分钟数对周期分钟数取余
        long delayMin = delay % (period / 60);
        // The delay is reduced modulo the period in minutes: delay 20 with a 900-second period
        // gives 20 % 15 = 5, so the policy starts 5 minutes after the aligned base time.
        policyStartTime = varStartTime + delayMin * 60 * 1000;
    }

    /**
     * 计算基準時間
     * @param fireTime
     * @param collectPeriod
     * @return
     */
    private static long getBenchmarkTime(java.util.Date fireTime,
                                         long collectPeriod) {
        // Seconds and milliseconds are cleared first, so every result is at least minute-aligned;
        // other periods are matched exactly and anything else logs a warning and returns 0.
        Calendar fire = Calendar.getInstance();
        long benchmarkTime = 0L;
        fire.setTime(fireTime);
        fire.set(Calendar.SECOND, 0);
        fire.set(Calendar.MILLISECOND, 0);
        //目前只支持分钟，小时，天，周，月粒度的周期
        if (collectPeriod < 60) {
            // Seconds were already cleared above, so s is 0 here and the result is the start of
            // the current minute.
            long second = fire.get(Calendar.SECOND);
            long collectSecond = (long) collectPeriod;
            long s = second % collectSecond;
            benchmarkTime = fire.getTimeInMillis() - s * 1000;
        } else if (collectPeriod < 3600) {
            // Aligns down to a multiple of the period within the hour: with a 15-minute period at
            // 06:47, 47 % 15 = 2 gives 06:45.
            long minite = fire.get(Calendar.MINUTE);
            long collectMinite = (int) collectPeriod / 60;
            long s = minite % collectMinite;
            benchmarkTime = fire.getTimeInMillis() - s * 60 * 1000;
        } else if (collectPeriod == 3600) {
            fire.set(Calendar.MINUTE, 0);
            benchmarkTime = fire.getTimeInMillis();
        } else if (collectPeriod == 86400) {
            fire.set(Calendar.HOUR_OF_DAY, 0);
            fire.set(Calendar.MINUTE, 0);
            benchmarkTime = fire.getTimeInMillis();
        } else if (collectPeriod == 604800) {
            // Sets Monday 00:00 of the calendar's current week; for a Sunday the code subtracts
            // one week so the base is the Monday before it.
            int today = fire.get(Calendar.DAY_OF_WEEK);
            fire.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            fire.set(Calendar.HOUR_OF_DAY, 0);
            fire.set(Calendar.MINUTE, 0);
            benchmarkTime = fire.getTimeInMillis();
            //如果是周日，应该取上一周的周一作为基准时间
            if (today == Calendar.SUNDAY) {
                benchmarkTime -= collectPeriod * 1000;
            }
        } else if (collectPeriod == 2592000) {
            //取当月1号零点作为基准时间
            String e = new StringBuilder(String.valueOf(fire.get(Calendar.YEAR)))
                    .append("-").append(fire.get(Calendar.MONTH) + 1).append(
                            "-01 00:00:00 000")
                    .toString();
            fire.add(Calendar.MONTH, -1);
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss SSS");
            try {
                benchmarkTime = format.parse(e).getTime();
            } catch (ParseException e1) {
                log.error("parse error", e1);
                benchmarkTime = 0L;
            }
        } else {
            log.warn(new StringBuilder("目前只支持分钟，小时，天，周，月粒度的周期，不支持collectPeriod=").append(collectPeriod).toString());
        }
        return benchmarkTime;
    }

    @Override
    public List<TaskVO> generateBeforeTimeTasks(long time) {
        List<TaskVO> list = new ArrayList<TaskVO>();
        // Delay is configured in minutes; a task is due once its variable time plus the delay is
        // not later than time, with 100 ms of slack.
        long delayTime = delay * 60 * 1000;
        long periodTime = getPeriod();

        //定时任务
        while (isStop() && (varStartTime + delayTime) <= (time + 100)) { //允许100毫秒的误差
            TaskVO task = new TaskVO();
            String startTime = StringUtil.longToDateStr(varStartTime);
            long currentTimeMillis = System.currentTimeMillis();
            // The id combines the creation time, a random number, the controller id and the
            // variable time, so tasks made in the same millisecond still differ.
            task.setTask_id(new StringBuilder().append(currentTimeMillis).append(sysHelper.randomNum()).append(controller_id).append("_").append(startTime).toString());
            task.addPara(timeVariable, StringUtil.Date2String(
                    new java.util.Date(varStartTime)));

            // For SCAN_START_TIME the window runs forward one period from the variable time; for
            // any other variable it runs backward, ending at the variable time.
            if ("SCAN_START_TIME".equalsIgnoreCase(timeVariable)) {
                task.addPara("SCAN_START_TIME", StringUtil.Date2String(new java.util.Date(varStartTime)));
                long scan_stop_time = varStartTime + periodTime;
                task.addPara("SCAN_STOP_TIME", StringUtil.Date2String(new java.util.Date(scan_stop_time)));
            } else {
                task.addPara("SCAN_STOP_TIME", StringUtil.Date2String(new java.util.Date(varStartTime)));
                long scan_start_time = varStartTime - periodTime;
                task.addPara("SCAN_START_TIME", StringUtil.Date2String(new java.util.Date(scan_start_time)));
            }

            task.setTaskTime(currentTimeMillis);
            list.add(task);
            // Advancing varStartTime here is what moves the loop forward; savePolicyStatus records
            // this advanced value.
            if (isMonth) {
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(varStartTime);
                now.add(Calendar.MONTH, period);
                varStartTime = now.getTimeInMillis();
            } else {
                varStartTime = varStartTime + periodTime;
            }
        }

        log.debug(new StringBuilder().append("generateBeforeTimeTasks:").append("currentTime[").append(StringUtil.Date2String(new java.util.Date(time))).append("],varStartTime[").append(StringUtil.Date2String(new java.util.Date(varStartTime))).append("],varStopTime[").append(varStopTime).append("],delayTime[").append(delayTime).append("]").toString());

        return list;
    }

    /**
     * Records the current varStartTime as a file name "<policyId>_<varStartTime>" under the data
     * policy directory, creating the file the first time and renaming the first matching file
     * afterwards.
     */
    public void savePolicyStatusold() {
        String policyLocalPath = new StringBuilder(String.valueOf(SysEnvVar.GFRAME_DIR_DATA)).append("policy").append(SysEnvVar.SYS_FILE_SPARATOR).toString();
        //如果文件夹不存在，则先建文件夹
        java.io.File dir = new java.io.File(policyLocalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final String policyId = this.policy.getPolicy_id();
        java.io.File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(java.io.File dir, String name) {
                if (name.startsWith(new StringBuilder(String.valueOf(policyId)).append("_").toString())) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (files.length == 0) {
            java.io.File file = new java.io.File(new StringBuilder(String.valueOf(policyLocalPath)).append(policyId).append("_").append(varStartTime).toString());
            try {
                file.createNewFile();
            } catch (IOException e) {
                log.error(new StringBuilder("策略状态记录文件创建失败[").append(policyId).append("]").toString(), e);
            }
        } else {
            java.io.File file = files[0];
            file.renameTo(new java.io.File(new StringBuilder(String.valueOf(policyLocalPath)).append(policyId).append("_").append(varStartTime).toString()));
        }
    }

    /**
     * Writes varStartTime to RECORD_START_TIME for this policy; failures are only logged, so
     * callers get no signal that the update did not happen.
     */
    @Override
    public void savePolicyStatus() {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "";
        try {
            conn = SqlUtil.getInstance().getCon("config_db");
            sql = "update DAL_SCHEDULE_INFO set RECORD_START_TIME=? where POLICY_ID=?";
            ps = conn.prepareStatement(sql);
            ps.setLong(1, varStartTime);
            ps.setString(2, policy.getPolicy_id());
            ps.executeUpdate();
        } catch (Exception e) {
            log.error(new StringBuilder().append("sql[").append(sql).append("][").append(policy.getPolicy_id()).append("][").append(varStartTime).append("]执行异常").toString(), e);

        } finally {
            // Statement and connection are closed separately so a failure closing one does not
            // leave the other open.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.error(e);
                }
                ps = null;
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error(e);
                }
                conn = null;
            }
        }
    }

    @Override
    public int getrRetryNum() {
        return this.retryNum;
    }

}
