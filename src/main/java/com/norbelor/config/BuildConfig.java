package com.norbelor.config;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.norbelor.statistics";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "gaid";
	public static final int VERSION_CODE = 3015;
	public static final String VERSION_NAME = "3.1.1.5";
	public static final boolean GAID = true;
	public static final boolean IMEI = false;
}
