/*
 * Routes incoming data to named channels using per-module rules read from datachannel.xml. loadCfg
 * fills two static maps: module name to its Rule list, and module name to its receive channel.
 * dispatch looks up the module's rules, asks each rule for the channels that apply to the data and
 * writes the data into every one through ChannelFactory. Data that reaches no channel is logged
 * and dropped.
 */
package com.welrarix.gframe.common.dispatch;

import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.util.XmlUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

public class DataDispatcher
{
	
	protected static Log log = LogFactory.getLog(DataDispatcher.class);

	/**
	 * Maps each module name to its rules in file order. The list is raw but holds Rule objects.
	 */
	private static Map<String, List> map = new HashMap<String, List>();

	private static Map<String, String> receiveCMap = new HashMap<String, String>();

	/**
	 * 分发数据.首先定位模块，然后遍历分发规则，查找相应的通道，并将数据放入该通道.
	 * 
	 * @param data
	 *            接收的数据 
	 *            
	 * @param className  模块名
	 */
	public static void dispatch(Object data, String className)
	{
		// 取某个模块的分发规则
		List<Rule> ruleList = map.get(className);
		boolean ifFound = false;
		if (ruleList != null)
		{
			// Rules are not exclusive: every matching rule writes, so a channel listed by two
			// matching rules receives the data twice.
			for (Rule rule : ruleList)
			{
				// 根据模块的某条规则得到数据对应的通道列表
				List<String> chlList = rule.getChannel(data);
				if (chlList != null)
				{
					for (String channelName : chlList)
					{
						// 将数据写入该通道
						DataChannel channel = ChannelFactory.connect(channelName);
						channel.writeData(data);
						ifFound = true;
					}
				}
			}
		}
		if (!ifFound)
		{
			log.error("模块[" + className + "]，未找到相应的通道，丢弃数据:" + data);
		}

	}

	/**
	 * 根据模块名，得到该模块关联的接收通道
	 * 
	 * @param className
	 *            模块名
	 * @return 接收通道
	 */
	public static String getReceiveChannelName(String className)
	{
		return receiveCMap.get(className);
	}

	/**
	 *功能: 加载xml格式的配置文件，解析通道和分发规则
	 */
	@SuppressWarnings("unchecked")
	public static void loadCfg()
	{
		try
		{

			// Only the rule map is cleared on reload. Receive channel entries are overwritten by
			// module name but never removed.
			map.clear();
			// The path is plain concatenation, so GFRAME_DIR_DEV has to end with a separator.
			InputStream in = new FileInputStream(SysEnvVar.GFRAME_DIR_DEV + "datachannel.xml");
			Document dispatchRule = XmlUtil.getDocumentByStax(in);
			Element base = dispatchRule.getRootElement();
			List<Element> modules = (List<Element>) base.getChildren("Module");
			for (Element module : modules)
			{
				List<Rule> ruleList = new ArrayList<Rule>();
				List<Element> rules = module.getChildren("Rule");
				receiveCMap.put(module.getAttributeValue("name"), module.getAttributeValue("receiveChannel"));
				for (Element rule : rules)
				{
					List<String> chlList = new ArrayList<String>();
					List<Element> channels = (List<Element>) rule.getChildren("Channel");
					for (Element channel : channels)
					{
						chlList.add(channel.getValue());
					}
					// The rule's name attribute becomes a regex that is matched against the data's
					// group name, and the condition attribute becomes its expression.
					Rule ruleObj = new Rule(rule.getAttributeValue("name"), rule.getAttributeValue("condition"), chlList);
					ruleList.add(ruleObj);
				}
				map.put(module.getAttributeValue("name"), ruleList);
			}
		} catch (Exception e)
		{
			// Because map was cleared first, a failure partway through the parse leaves only the
			// modules read so far.
			log.error("解析分发规则时出现异常", e);
		}
	}


}
