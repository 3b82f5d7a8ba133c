/*
 * Holds the fixed version string and tool name as public static constants.
 */
package com.sydador.androlog.utils;

/**
 * File: Constants.java
 * Package: com.sydador.androlog.utils
 */
public class Constants {
	
	public static final String VERSION = "0.1";
	public static final String TOOL_NAME = "AndroLog";
}
