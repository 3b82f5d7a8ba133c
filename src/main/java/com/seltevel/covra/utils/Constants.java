/*
 * Holds the metric ids and the per-user folders under the home directory where temporary files and
 * logs go.
 */
package com.seltevel.covra.utils;

import java.io.File;

/**
 * File: Constants.java
 * Package: com.seltevel.covra.utils
 */
public class Constants {

	/**
	 * The metric ids, in the order of AppTheme's metrics. TimelineChart indexes samples by this
	 * order.
	 */
	public static final String[] METRICS = {"statements", "methods", "classes", "activities", "services",
			"broadcast-receivers", "content-providers"};

	/**
	 * Computed from user.home when the class first loads, so changing user.home afterwards does
	 * not move these paths.
	 */
	public static final String HOME_FOLDER = System.getProperty("user.home") + File.separator + ".covra";
	public static final String TMP_FOLDER = HOME_FOLDER + File.separator + "tmp";
	public static final String LOGS_FOLDER = HOME_FOLDER + File.separator + "logs";
}
