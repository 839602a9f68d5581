/*
 * Turns a condition string into an Expr, parsing it with a fresh GroovyShell unless it is the
 * always-true "1". Parse errors reach the caller, and this class's log is also used by Expr.
 */
package com.welrarix.gframe.common.dispatch;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExprFactory
{

	public static Log log = LogFactory.getLog(ExprFactory.class);

	public static Expr createExpr(String cond)
	{

		Expr expr = null;

		if (cond.equals("1"))
		{
			expr = new Expr(cond);
		}
		else
		{
			GroovyShell shell = new GroovyShell();
			Script script = shell.parse(cond);
			expr = new Expr(script, cond);
		}

		return expr;
	}

}
