/*
 * Keeps only the fourth constructor argument and returns it through getValue.
 */
package com.garmelin.ssm.common;

public class NamedValue {
	private String value;

	public NamedValue(String input1, String input2, int input3, String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
