/*
 * Evaluates a dispatch condition against one data item. The literal "1" always passes; otherwise
 * the parsed Groovy script runs with the data bound as DATA and passes only if the string form of
 * its result is "true".
 */
package com.welrarix.gframe.common.dispatch;

import groovy.lang.Binding;
import groovy.lang.Script;

class Expr
{
	
	Script script;
	
	String cond;
	
	public Expr(Script script,String cond)
	{
		this.script=script;
		this.cond=cond;

	}
	
	public Expr(String cond)
	{
		this.cond=cond;

	}
	
	public boolean execute(Object obj) 
	{
		if(cond.equals("1"))
		{
			return true;
		}else
		{
			Binding binding = new Binding();		
			binding.setVariable("DATA", obj);		
			script.setBinding(binding);
			try
			{
				Object result= script.run();
				if(result==null||!"true".equals(result.toString()))
				{
					return false;
				}else
				{
					return true;
				}
			} catch (Exception e)
			{
				// A script error is logged and counts as not matching.
				ExprFactory.log.error("执行rule:"+cond+"异常", e);
			}
			return false;
		}
	}

}
