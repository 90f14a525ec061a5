/*
 * Chooses endpoint addresses by region. Each getter maps SdkConfig.isForeign to index 0 (foreign)
 * or 1 (CN) and returns that entry from its array. Each array must therefore hold exactly two
 * entries, with the foreign address first and the CN address second.
 */
package com.zaltavik.analysis.upload;

import com.zaltavik.analysis.sdk.api.SdkConfig;

public class UrlConfig {
	private static final byte ENV_FOREIGN = 0;
	private static final byte ENV_CN = 1;

	private static final String[] LOG_URLS = {"http://c.sta.tracker.example/log", "http://c-sta.tracker-cn.example/log"};
	private static final String LOG_URL_TEST = "http://sta.test.tracker.example/log";

	private static final String CONFIG_URL_TEST = "http://ecs-hk-01.tracker.example:99/tracking_sdk_conf.lua";
	private static final String[] CONFIG_URLS = {"http://i.tracker.example/tracking_sdk_conf.lua", "http://i.tracker.example/tracking_sdk_conf.lua"};
	private static final String[] REGISTER_URLS= {"http://a.sta.tracker.example/userRegister", "http://a-sta.tracker-cn.example/ios/userRegister"};

	public static final String ACCOUNT_LOG_URL = "https://accountkit.accounts.example/v1.0/account/log";

	public static String getLogUrl() {
		// The flag is read on every call, so a change to isForeign takes effect on the next
		// lookup. For example, isForeign false gives ENV_CN, which is 1, so the second log address
		// is returned.
		int env = SdkConfig.isForeign ? ENV_FOREIGN : ENV_CN;
		return LOG_URLS[env];
	}

	public static String getConfigUrl() {
		int env = SdkConfig.isForeign ? ENV_FOREIGN : ENV_CN;
		return CONFIG_URLS[env];
	}

	public static String getRegisterUrl() {
		int env = SdkConfig.isForeign ? ENV_FOREIGN : ENV_CN;
		return REGISTER_URLS[env];
	}
}
