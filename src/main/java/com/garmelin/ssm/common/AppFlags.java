package com.garmelin.ssm.common;

public class AppFlags {

	public static boolean loggingEnabled = false;
	public static boolean debugEnabled = false;
}
