/*
 * Static entry points that forward guest, Facebook, Twitter and portal logins to the LoginManager
 * singleton, logging each call first when SdkConfig.logEnabled is set. Each deprecated overload
 * ignores its Context argument and delegates to the matching context-free method, so both paths
 * end in the same LoginManager call.
 */
package com.norbelor.account;

import android.content.Context;

import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.norbelor.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HolaLogin {

	@Deprecated
	public static void guestLogin(Context context, String playerId) {
		guestLogin(playerId);
	}

	public static void guestLogin(String playerId) {
		if (SdkConfig.logEnabled) {
			Logger.log("===> guestLogin playerId:" + playerId);
		}
		LoginManager.getInstance().guestLogin(playerId);
	}

	@Deprecated
	public static void facebookLogin(Context context, String playerId,
			String openId, String openToken) {
		facebookLogin(playerId, openId, openToken);
	}

	public static void facebookLogin(String playerId, String openId,
			String openToken) {
		if (SdkConfig.logEnabled) {
			// The token is written as *** so the log never holds the Facebook token value, while
			// the portal log below prints both of its ids unmasked.
			Logger.log("===> facebookLogin playerId:" + playerId + ", openId:"
					+ openId + ", openToken:***");
		}
		LoginManager.getInstance().facebookLogin(playerId, openId, openToken);
	}

	@Deprecated
	public static void twitterLogin(Context context, String playerId,
			long twitterId, String twitterUserName, String twitterAuthToken) {
		twitterLogin(playerId, twitterId, twitterUserName, twitterAuthToken);
	}

	public static void twitterLogin(String playerId, long twitterId,
			String twitterUserName, String twitterAuthToken) {
		if (SdkConfig.logEnabled) {
			Logger.log("===> twitterLogin playerId:" + playerId + ", twitterId:"
					+ twitterId + ", twitterUserName:" + twitterUserName
					+ ", twitterAuthToken:***");
		}

		// The three Twitter credentials travel to LoginManager as one JSON string, e.g. twitterId
		// 42 becomes the numeric field "twitterId":42 next to the two string fields.
		JSONObject json = new JSONObject();
		try {
			json.put("twitterId", twitterId);
			json.put("twitterUserName", twitterUserName);
			json.put("twitterAuthToken", twitterAuthToken);
		} catch (JSONException e) {
		}

		LoginManager.getInstance().twitterLogin(playerId, json.toString());
	}

	@Deprecated
	public static void portalLogin(Context context, String playerId,
			String portalId) {
		portalLogin(playerId, portalId);
	}

	public static void portalLogin(String playerId, String portalId) {
		if (SdkConfig.logEnabled) {
			Logger.log("===> portalLogin playerId:" + playerId + " portalId:"
					+ portalId);
		}
		LoginManager.getInstance().portalLogin(playerId, portalId);
	}
}
