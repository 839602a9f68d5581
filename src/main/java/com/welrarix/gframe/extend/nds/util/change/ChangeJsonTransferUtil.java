/*
 * Converts lists of DataIDChangeInfo to a JSON array string and back, using json-lib for the bean
 * structure and Jackson for the consumerChange map. Both directions use the LENIENT cycle
 * strategy. main serializes two sample entries and parses them back as a round trip.
 */
package com.welrarix.gframe.extend.nds.util.change;

import com.welrarix.gframe.extend.nds.util.change.vo.DataIDChangeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.util.CycleDetectionStrategy;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 将变化数据输出为JSON数组
 */
public class ChangeJsonTransferUtil {

	/**
	 * 将变化Bean转化为JSON字符串
	 * @param changeInfos 变化Bean列表
	 * @return 字符串结果
	 */
	public static String getJsonStr(List<DataIDChangeInfo> changeInfos){
		JsonConfig jsonConfig = new JsonConfig();
		// LENIENT makes json-lib skip a reference cycle instead of throwing.
		jsonConfig.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);
		JSONArray jsonArray = JSONArray.fromObject(changeInfos,jsonConfig);
		return jsonArray.toString();
	}
	
	
	/**
	 * 将Json字符串转化为变化Bean
	 * @param json 字符串
	 * @throws Exception Bean转化异常
	 * @return 变化Bean列表
	 */
	public static List<DataIDChangeInfo> getChangeInfos(String json) throws Exception{
		JsonConfig jsonConfig = new JsonConfig();
		jsonConfig.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);
		JSONArray jsonArray = JSONArray.fromObject(json,jsonConfig);
		List<DataIDChangeInfo> changeInfos = new ArrayList<DataIDChangeInfo>();
		// Each array element is turned back into text and reparsed as a JSONObject with the same
		// config.
		for (Object tmpObj : jsonArray.toArray()) {
			JSONObject jsonObject = JSONObject.fromObject(tmpObj.toString(),jsonConfig);
			ObjectMapper objectMapper = new ObjectMapper();
			// The consumerChange value is read as a string and parsed by Jackson into a Map, which
			// is set on the bean after toBean builds it. getString throws if the key is missing.
			String mapStr = jsonObject.getString("consumerChange");
			@SuppressWarnings("unchecked")
			Map<String,String> consumerChange = (Map<String, String>) objectMapper.readValue(mapStr,Map.class);
			DataIDChangeInfo dataIDChangeInfo= (DataIDChangeInfo) JSONObject.toBean(jsonObject, DataIDChangeInfo.class);
			dataIDChangeInfo.setConsumerChanges(consumerChange);
			changeInfos.add(dataIDChangeInfo);
		}
		return changeInfos;
		
	}
	
	/**
	 * Builds dataID1 with two consumer changes and dataID2 with one, prints the JSON, then prints
	 * each parsed name with its consumer changes.
	 */
	public static void main(String[] args) throws Exception {
		List<DataIDChangeInfo> changeInfos = new ArrayList<DataIDChangeInfo>();
		DataIDChangeInfo changeInfo1 = new DataIDChangeInfo();
		changeInfo1.setDataIDName("dataID1");
		changeInfo1.setChangeType("update");
		changeInfo1.setConsumerChange("consumer1-1", "delete");
		changeInfo1.setConsumerChange("consumer1-2", "update");
		DataIDChangeInfo changeInfo2 = new DataIDChangeInfo();
		changeInfo2.setDataIDName("dataID2");
		changeInfo2.setChangeType("add");
		changeInfo2.setConsumerChange("consumer1-1", "add");
		changeInfos.add(changeInfo1);
		changeInfos.add(changeInfo2);
		String json = getJsonStr(changeInfos);
		System.out.println(json);
		for(DataIDChangeInfo changeInfo : getChangeInfos(json)){
			System.out.println(changeInfo.getDataIDName() +"\t" + changeInfo.getConsumerChange());
		}
	}
}
