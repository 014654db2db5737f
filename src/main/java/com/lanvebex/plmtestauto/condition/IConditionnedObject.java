package com.lanvebex.plmtestauto.condition;

/**
 * What a condition is evaluated against: named attributes, null when absent.
 */
public interface IConditionnedObject {
	/**
	 * Condition compares the result through toString, so any value type works.
	 */
	public Object getAttribute(String name);
}
