/*
 * Checks that an expression compares the value passed to execute as DATA, and that the constant 1
 * holds even with null data.
 */
package com.welrarix.gframe.common.dispatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExprFactoryTest {
	@Test
	public void ruleConditionDecidesOnData() {
		Expr expr = ExprFactory.createExpr("DATA > 5");
		assertTrue(expr.execute(7));
		assertFalse(expr.execute(3));
		assertTrue(ExprFactory.createExpr("1").execute(null));
	}
}
