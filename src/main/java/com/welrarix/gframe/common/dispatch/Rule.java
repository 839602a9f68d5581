/*
 * Pairs a regex name and a condition with a list of channel names. getChannel returns that list
 * only when the data's group name fully matches the regex and the condition passes; otherwise it
 * returns null.
 */
package com.welrarix.gframe.common.dispatch;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class Rule
{
	
	private String name;

	private Expr expr;

	private List<String> chlList;

	protected static Log log = LogFactory.getLog(Rule.class);


	public Rule(String name, String cond, List<String> chlList)
	{
		try
		{
			this.name = name;
			this.chlList = chlList;
			// A missing or empty condition becomes "1", which always passes.
			if (cond == null || cond.equals(""))
			{
				cond = "1";
			}
			this.expr = ExprFactory.createExpr(cond);
		} catch (Exception e)
		{
			log.error("创建表达式时出现异常", e);
		}
	}

	public List<String> getChannel(Object data)
	{
		String groupName = "";
		// String data must be JSON and is grouped by its msgtype field. Any other object is
		// grouped by its simple class name, so a rule named "Order.*" matches an object of class
		// OrderMsg.
		if (data instanceof String)
		{
			try
			{
				JSONObject json = new JSONObject((String) data);
				groupName = json.getString("msgtype");
			} catch (Exception e)
			{
				log.error("非法json字符串，未找到相应的通道，丢弃数据:" + data);
				return null;
			}
		} 
		else
		{
			groupName = data.getClass().getSimpleName();
		}

		try
		{
			if (!groupName.matches(name))
			{
				return null;
			}

			boolean result = expr.execute(data);

			if (!result)
			{
				return null;
			} 
			else
			{
				return chlList;
			}

		} 
		catch (Exception e)
		{
			log.error("表达式计算出现异常", e);
		}
		return null;
	}

}
