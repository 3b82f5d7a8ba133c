/*
 * Holds the manifest values the analysis reads; Gson saves it within the cached result.
 */
package com.seltevel.covra.session;

/**
 * What the manifest tells of the analyzed app. Unknown values are "" or 0.
 */
public class AppInfo {

    public String packageName = "";
    public String versionName = "";
    public int versionCode;
    public int minSdk;
    public int targetSdk;
}
