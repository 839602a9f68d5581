/*
 * Self-check alarm message whose typed fields are flattened into GMsg's string content map and
 * rebuilt from it. getContentMap writes the two fingerprint groups, the alarm fields and prefixed
 * extension entries. setContentMap reads the same key names back, parsing the numeric fields and
 * regrouping the ext_ entries. The nested Builder fills a new alarm: it derives the fingerprints
 * and a CRC64 unique id from the executor name and stamps the event or cancel time according to
 * status. activeStatus must be set before getContentMap runs.
 */
package com.welrarix.gframe.vo.innerjson.impl;

import com.welrarix.gframe.util.CRC64;
import com.welrarix.gframe.vo.innerjson.GMsg;
import com.welrarix.gframe.vo.innerjson.enums.ActiveStatus;
import com.welrarix.gframe.vo.innerjson.enums.LogicAlarmType;
import com.welrarix.util.MD5Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统自检告警
 *
 */
public class SelfAlarmMsg extends GMsg {

    /**
     * Content-map keys for the two four-part fingerprint groups; the two *_STR keys carry each
     * group joined with underscores.
     */
    private static final String FP0 = "fp0";
    private static final String FP1 = "fp1";
    private static final String FP2 = "fp2";
    private static final String FP3 = "fp3";
    private static final String CFP0 = "cfp0";
    private static final String CFP1 = "cfp1";
    private static final String CFP2 = "cfp2";
    private static final String CFP3 = "cfp3";
    private static final String FP_STR = "fpStr";
    private static final String CFP_STR = "cfpStr";

    /**
     * Content-map keys for the scalar fields; getContentMap and setContentMap must use the same
     * names, or a field is lost on a JSON round trip.
     */
    private static final String ALARMUNIQUEID = "alarmUniqueId";
    private static final String ALARMRDN = "alarmRdn";
    private static final String LOGICALARMTYPE = "logicAlarmType";
    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String LEVEL = "level";
    private static final String ACTIVESTATUS = "activeStatus";
    private static final String PROBABLECAUSETXT = "probableCauseTxt";
    private static final String EVENTTIME = "eventTime";
    private static final String CANCELTIME = "cancelTime";
    private static final String VENDORID = "vendorId";
    private static final String VENDORNAME = "vendorName";
    private static final String DATASOURCENAME = "dataSourceName";
    private static final String EXECUTORID = "executorId";
    private static final String ELEMENTNAME = "elementName";
    private static final String TASKID = "taskId";
    private static final String STRATEGYID = "strategyId";
    private static final String OMCID = "omcId";
    private static final String OUID = "ouId";
    private static final String IS_SEMD_ALARM = "isSendAlarm";
    private static final String ALARM_TYPE = "alarmType";
    private static final String INSTANCEID = "instanceId";
    /**
     * Prefix that marks extension entries in the content map, for example extendInfo key host
     * travels as ext_host.
     */
    private static final String EXT = "ext_";

    public SelfAlarmMsg() {
        super("SELF_ALARM");
    }

    private static final long serialVersionUID = -5951443320580767626L;

    // 两组指纹
    private String[] fps = new String[4];
    /**
     * Both arrays start as four null slots. getContentMap reads indexes 0 to 3 of each, so any
     * array given to setFps or setCfps needs at least four entries.
     */
    private String[] cfps = new String[4];

    // 告警的唯一标识
    private String alarmUniqueId;
    // 告警的位置码
    private String alarmRdn;

    // 逻辑告警分类
    // data 数据，share 共线，vendor 厂家，collect 采集，other 其它
    private String logicAlarmType = LogicAlarmType.OTHER;

    // 告警标题 主要描述是哪方面的告警
    private String title;
    // 告警内容 主要描述是什么样的告警
    private String text;
    // 告警级别 1 2 3 4
    private Integer level;
    // 告警状态
    private Integer activeStatus;
    // 可能的告警原因
    private String probableCauseTxt;
    // 告警发生/清除时间
    private String eventTime;
    /**
     * getContentMap writes eventTime only for an active alarm and cancelTime otherwise, so only
     * one of the two travels.
     */
    private String cancelTime;

    // 厂家ID
    private String vendorId;
    // 厂家名称
    private String vendorName;
    // dataSourceName
    private String dataSourceName;
    // executorID
    private String executorId;
    // executorName
    private String elementName;
    //任务ID
    private String taskId;
    //策略ID
    private String strategyId;
    //OMCID
    private Integer omcId;
    //OUID
    private Integer ouId;
    //是否需要发送告警
    private Boolean isSendAlarm = Boolean.FALSE;

    /**
     * Written by string concatenation, so an unset value is sent as the text null.
     */
    private Integer alarmType;

    private String instanceId;

    /**
     * 扩展信息
     */
    private Map<String, String> extendInfo;

    public Map<String, String> getExtendInfo() {
        return extendInfo;

    }

    public void setExtendInfo(Map<String, String> extendInfo) {
        this.extendInfo = extendInfo;
    }

    public void putAllExtendInfo(Map<String, String> extendInfo) {
        // Merges into the existing map, which starts as null; call setExtendInfo first, or let
        // setContentMap create the map when an ext_ key arrives.
        this.extendInfo.putAll(extendInfo);
    }

    public String[] getFps() {
        return fps;
    }

    public void setFps(String[] fps) {
        // Stores the caller's array itself, so later changes to that array show up in this
        // message.
        this.fps = fps;
    }

    public String[] getCfps() {
        return cfps;
    }

    public void setCfps(String[] cfps) {
        this.cfps = cfps;
    }

    public String getAlarmUniqueId() {
        return alarmUniqueId;
    }

    public void setAlarmUniqueId(String alarmUniqueId) {
        this.alarmUniqueId = alarmUniqueId;
    }

    public String getAlarmRdn() {
        return alarmRdn;
    }

    public void setAlarmRdn(String alarmRdn) {
        this.alarmRdn = alarmRdn;
    }

    public String getLogicAlarmType() {
        return logicAlarmType;
    }

    public void setLogicAlarmType(String logicAlarmType) {
        this.logicAlarmType = logicAlarmType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getActiveStatus() {
        return activeStatus;
    }

    public void setActiveStatus(Integer activeStatus) {
        this.activeStatus = activeStatus;
    }

    public String getProbableCauseTxt() {
        return probableCauseTxt;
    }

    public void setProbableCauseTxt(String probableCauseTxt) {
        this.probableCauseTxt = probableCauseTxt;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(String cancelTime) {
        this.cancelTime = cancelTime;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getExecutorId() {
        return executorId;
    }

    public void setExecutorId(String executorId) {
        this.executorId = executorId;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(String strategyId) {
        this.strategyId = strategyId;
    }

    public Integer getOmcId() {
        return omcId;
    }

    public void setOmcId(Integer omcId) {
        this.omcId = omcId;
    }

    public Integer getOuId() {
        return ouId;
    }

    public void setOuId(Integer ouId) {
        this.ouId = ouId;
    }

    public Integer getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(Integer alarmType) {
        this.alarmType = alarmType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public Map<String, String> getContentMap() {
        // A new map is built on each call; null values stay in it here and are dropped only when
        // GMsg.getJSONStr puts them into JSON.
        Map<String, String> contentMap = new HashMap<>();

        contentMap.put(FP0, fps[0]);
        contentMap.put(FP1, fps[1]);
        contentMap.put(FP2, fps[2]);
        contentMap.put(FP3, fps[3]);

        contentMap.put(CFP0, cfps[0]);
        contentMap.put(CFP1, cfps[1]);
        contentMap.put(CFP2, cfps[2]);
        contentMap.put(CFP3, cfps[3]);

        // A null slot is concatenated as the text null, for example slots a, b, null, d give
        // a_b_null_d.
        contentMap.put(FP_STR, fps[0] + "_" + fps[1] + "_" + fps[2] + "_" + fps[3]);
        contentMap.put(CFP_STR, cfps[0] + "_" + cfps[1] + "_" + cfps[2] + "_" + cfps[3]);

        contentMap.put(ALARMUNIQUEID,alarmUniqueId);
        contentMap.put(ALARMRDN, alarmRdn);
        contentMap.put(LOGICALARMTYPE, logicAlarmType);

        contentMap.put(TITLE, title);
        contentMap.put(TEXT, text);
        // Concatenation turns a null level into the text null instead of leaving the key out.
        contentMap.put(LEVEL, this.level+"");
        contentMap.put(ACTIVESTATUS, activeStatus + "");
        contentMap.put(PROBABLECAUSETXT, probableCauseTxt);
        // activeStatus must be non-null because equals is called on it; any status other than
        // ACTIVE, such as SELF_CLEAR 0, writes cancelTime instead.
        if(activeStatus.equals(ActiveStatus.ACTIVE)){
            contentMap.put(EVENTTIME, eventTime);
        }else{
            contentMap.put(CANCELTIME, cancelTime);
        }

        contentMap.put(VENDORID, this.vendorId);
        contentMap.put(VENDORNAME, this.vendorName);
        contentMap.put(DATASOURCENAME, dataSourceName);
        contentMap.put(EXECUTORID, this.executorId);
        contentMap.put(ELEMENTNAME, this.elementName);
        // taskId and strategyId are left out when null, unlike most other fields.
        if(taskId != null)
            contentMap.put(TASKID, this.taskId);
        if(strategyId != null)
            contentMap.put(STRATEGYID, this.strategyId);
        contentMap.put(OMCID, this.omcId+"");
        contentMap.put(OUID, this.ouId+"");
        // isSendAlarm starts as FALSE, and unboxing here needs it non-null; setContentMap is the
        // only shown code that changes it.
        if (isSendAlarm) {
            contentMap.put(IS_SEMD_ALARM, "true");
        } else {
            contentMap.put(IS_SEMD_ALARM, "false");
        }

        // Each extension entry is copied under the ext_ prefix so that setContentMap can tell it
        // apart from the fixed keys.
        if (extendInfo != null && extendInfo.size() != 0) {
            for (String key : extendInfo.keySet()) {
                contentMap.put(EXT + key, extendInfo.get(key));
            }
        }

        contentMap.put(ALARM_TYPE, alarmType+"");
        contentMap.put(INSTANCEID, this.instanceId);
        return contentMap;
    }

    @Override
    public void setContentMap(Map<String, String> contentMap) {
        // Writes into the current arrays in place, so an array earlier passed to setFps or setCfps
        // is changed too.
        fps[0] = contentMap.get(FP0);
        fps[1] = contentMap.get(FP1);
        fps[2] = contentMap.get(FP2);
        fps[3] = contentMap.get(FP3);

        cfps[0] = contentMap.get(CFP0);
        cfps[1] = contentMap.get(CFP1);
        cfps[2] = contentMap.get(CFP2);
        cfps[3] = contentMap.get(CFP3);

        this.alarmUniqueId = contentMap.get(ALARMUNIQUEID);
        this.alarmRdn = contentMap.get(ALARMRDN);
        // A missing key replaces the OTHER default with null.
        this.logicAlarmType = contentMap.get(LOGICALARMTYPE);

        this.title = contentMap.get(TITLE);
        this.text = contentMap.get(TEXT);

        String levelStr = contentMap.get(LEVEL);
        // level, activeStatus, omcId and ouId keep their current values when the key is absent or
        // empty; non-numeric text makes Integer.valueOf throw NumberFormatException.
        if (levelStr != null && !"".equals(levelStr)) {
            this.level = Integer.valueOf(levelStr);
        }

        String activeStatusStr = contentMap.get(ACTIVESTATUS);
        if (activeStatusStr != null && !"".equals(activeStatusStr)) {
            this.activeStatus = Integer.valueOf(activeStatusStr);
        }

        this.probableCauseTxt = contentMap.get(PROBABLECAUSETXT);

        // Both times are read, and whichever is absent from the map becomes null.
        this.eventTime = contentMap.get(EVENTTIME);
        this.cancelTime = contentMap.get(CANCELTIME);

        this.vendorId = contentMap.get(VENDORID);
        this.vendorName = contentMap.get(VENDORNAME);
        this.dataSourceName = contentMap.get(DATASOURCENAME);
        this.executorId = contentMap.get(EXECUTORID);
        this.elementName = contentMap.get(ELEMENTNAME);
        this.taskId = contentMap.get(TASKID);
        this.strategyId = contentMap.get(STRATEGYID);

        String omcIdStr = contentMap.get(OMCID);
        if (omcIdStr != null && !"".equals(omcIdStr)) {
            this.omcId = Integer.valueOf(omcIdStr);
        }
        String ouIdStr  = contentMap.get(OUID);
        if (ouIdStr != null && !"".equals(ouIdStr)) {
            this.ouId = Integer.valueOf(ouIdStr);
        }

        String isSendAlarmStr=  contentMap.get(IS_SEMD_ALARM);
        // The isSendAlarm key must be present, since equals is called on the value looked up; any
        // text other than true gives false.
        if(isSendAlarmStr.equals("true")){
            this.isSendAlarm=true;
        }else{
            this.isSendAlarm=false;
        }

        // Each ext_ key loses its prefix and is merged into extendInfo, which is created on first
        // use; for example ext_host=n1 becomes host=n1. Existing entries that are not in the map
        // remain.
        for (String key : contentMap.keySet()) {
            if (key.startsWith(EXT)) {
                String variableKey = key.substring(EXT.length());
                if (this.extendInfo == null) {
                    this.extendInfo = new HashMap<>();
                }
                this.extendInfo.put(variableKey, contentMap.get(key));
            }
        }
    }

    /**
     * Holds only the static build method; the private constructor keeps it from being
     * instantiated.
     */
    public static class Builder {
        private Builder() { }

        /**
         * One formatter is shared by all build calls and produces local time as year-month-day
         * hour:minute:second.
         */
        private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * taskId, strategyId, omcId, ouId and instanceId stay unset here, so omcId and ouId go out
         * as the text null.
         */
        public static SelfAlarmMsg build(String executorName, String rdn, String type,
                                         String title, String text, int level, int status ,int alarmType) {
            SelfAlarmMsg msg = new SelfAlarmMsg();

            // fps hash the name together with the current millisecond time, so they usually differ
            // per alarm; cfps hash the name alone and stay the same for one executor.
            String[] fps = MD5Helper.getMD5Array(executorName + System.currentTimeMillis());
            String[] cfps = MD5Helper.getMD5Array(executorName);

            // The fps are joined with dashes and the trailing dash is cut off, for example a, b,
            // c, d becomes a-b-c-d; CRC64 then reduces that string to a long, which is stored as
            // decimal text.
            StringBuffer uniqueId = new StringBuffer();
            for (String fp : fps) {
                uniqueId.append(fp).append("-");
            }
            CRC64 crc64 = new CRC64();
            long AlarmUniqueId = crc64.getcrc64id(uniqueId.substring(0, uniqueId.length() - 1));

            msg.setFps(fps);
            msg.setCfps(cfps);
            msg.setAlarmUniqueId(AlarmUniqueId + "");
            msg.setAlarmRdn(rdn);
            msg.setLogicAlarmType(type);
            msg.setTitle(title);
            msg.setText(text);
            msg.setLevel(level);
            msg.setActiveStatus(status);
            // An empty cause keeps probableCauseTxt present in the content map instead of being
            // dropped as null.
            msg.setProbableCauseTxt("");
            // status is an int, so ACTIVE is unboxed and compared by value; only the matching time
            // field is stamped, in step with getContentMap.
            if (status == ActiveStatus.ACTIVE) {
                msg.setEventTime(format.format(new Date()));
            } else {
                msg.setCancelTime(format.format(new Date()));
            }

            // The vendor fields get fixed values, while the executor name also fills the data
            // source, executor id and element name.
            msg.setVendorId("99");
            msg.setVendorName("BOCO");
            msg.setDataSourceName(executorName);
            msg.setExecutorId(executorName);
            msg.setElementName(executorName);
            msg.setAlarmType(alarmType);
            return msg;
        }
    }
}
