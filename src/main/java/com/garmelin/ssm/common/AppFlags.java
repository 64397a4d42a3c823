/*
 * Two process-wide static flags, both false until some code sets them.
 */
package com.garmelin.ssm.common;

public class AppFlags {

	public static boolean autoLoginPending = false;
	public static boolean exitRequested = false;
}
