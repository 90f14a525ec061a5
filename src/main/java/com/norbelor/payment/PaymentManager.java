/*
 * Queues Google payment reports and posts them to a payment endpoint, trying again when
 * connectivity returns. A logPayment call builds a parameter map from device, app, promotion and
 * stored account data, wraps it in a PaymentRecord, adds it to the shared pendingPayments list and
 * hands it to dispatchPayment. Records register as network and user-id listeners, and those
 * callbacks re-enter dispatchPayment, so a record leaves the list only when its request completes
 * or when a network change finds it can no longer retry.
 */
package com.norbelor.payment;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.device.prefs.PreferenceUtil;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.request.BaseRequest;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.calsario.promotion.PromotionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentManager {
	/**
	 * Lazily created; volatile plus the double-checked lock in getInstance keeps two racing
	 * threads from each building an instance.
	 */
	private static volatile PaymentManager instance = null;
	/**
	 * Records not yet completed; every add and remove is synchronized on the list itself, because
	 * removal happens from request and network callbacks.
	 */
	private ArrayList<PaymentRecord> pendingPayments = new ArrayList<PaymentRecord>();
	
	public static PaymentManager getInstance() {
		if (instance == null) {
			synchronized (PaymentManager.class) {
				if (instance == null) {
					instance = new PaymentManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Sends a record only when it is idle, has a device id and the network is connected; a missing
	 * id defers it to onSuccess, and an offline network leaves it pending for onNetworkChanged. If
	 * connected but canRetry is false, the record is dropped and stops listening for network
	 * changes.
	 */
	protected void dispatchPayment(PaymentRecord payment) {
		if (payment.isRunning()) {
			return;
		}
		if (!payment.hasDeviceId()) {
			payment.registerUserIdListener();
			Logger.log("logPayment() The userId is not exist, wait to send after got it");
			return;
		}
		if (AnalysisController.getInstance().isNetworkConnected()) {
			if (payment.canRetry()) {
				payment.execute();
			} else {
				removePayment(payment);
				NetworkMonitor.getInstance().removeCallback(payment);
			}
		}
	}
	
	protected void removePayment(PaymentRecord data) {
		synchronized (pendingPayments) {
			if (pendingPayments.contains(data)) {
				pendingPayments.remove(data);
			}
		}
	}
	
	public boolean logPaymentWithServer(Context context,String playerId,String playerArea,String iabPurchaseOriginalJson,String iabPurchaseSignature){
		Map<String, String> params = new HashMap<String, String>(14);
		buildParams(params, context,iabPurchaseOriginalJson,iabPurchaseSignature);
		params.put("cp_player_id", playerId);
		params.put("server", playerArea);
		
		// The key is the hash of the full parameter map, so two reports with identical parameters
		// get the same key.
		int key = params.hashCode();
		final PaymentRecord payment = new PaymentRecord(key, params, 0);
		synchronized (pendingPayments) {
			pendingPayments.add(payment);
		}
		dispatchPayment(payment);
		// Returns true as soon as the record is queued; the upload's outcome is not reported to
		// the caller.
		return true;
	}

	public boolean logPayment(Context context,String playerId, String gameId, String iabPurchaseOriginalJson,String iabPurchaseSignature){
		if (SdkConfig.logEnabled) {
			Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
		}
		return logPayment(context,playerId,iabPurchaseOriginalJson,iabPurchaseSignature);
	}
	public boolean logPayment(Context context,String playerId, String iabPurchaseOriginalJson,String iabPurchaseSignature){
		Map<String, String> params = new HashMap<String, String>(14);
		buildParams(params, context,iabPurchaseOriginalJson,iabPurchaseSignature);
		params.put("cp_player_id", playerId);
		
		int key = params.hashCode();
		final PaymentRecord payment = new PaymentRecord(key, params, 0);
		synchronized (pendingPayments) {
			pendingPayments.add(payment);
		}
		dispatchPayment(payment);
		return true;
	}
	private void buildParams(Map<String, String> params,Context context,String iabPurchaseOriginalJson,String iabPurchaseSignature){
		DeviceInfo devInfo = new DeviceInfo(context);
		params.put("device_info", devInfo.toJson());
		params.put("product_version", String.valueOf(AnalysisController.getInstance().getAppInfo().versionCode));
		params.put("package_name", context.getPackageName());
		params.put("device_id", AnalysisController.getInstance().getAppInfo().userId);

		params.put("subc_id", PromotionManager.getPromotionChannel());
		params.put("promotion_id", PromotionManager.getPromotionId());
		// avid falls back to an empty string when the extra map has no AVID entry.
		params.put("avid", ALYAnalysisApi.getExtraMap().containsKey("AVID")?(String) ALYAnalysisApi.getExtraMap().get("AVID"):"");

		// Stored account ids default to empty strings when nothing has been saved, so user_id and
		// game_player_id are never null.
		String userId = PreferenceUtil.getString("sql_key_account_player_id");
 		if (userId == null) {
 			userId = "";
 		}
 		params.put("user_id", userId);
 		
 		String gamePlayerId = PreferenceUtil.getString("sql_key_account_game_player_id");
 		if (gamePlayerId == null) {
 			gamePlayerId = "";
 		}
 		params.put("game_player_id", gamePlayerId);
		
		params.put("product_id", AnalysisController.getInstance().getAppInfo().productId);
		params.put("signature", iabPurchaseSignature);
		params.put("original", iabPurchaseOriginalJson);
		params.put("androidid", com.zaltavik.analysis.device.DeviceInfo.getAndroidId(context));
				
		if (SdkConfig.logEnabled) {
			Logger.log("makeParamsMap(),product_id：" + AnalysisController.getInstance().getAppInfo().productId);
			Logger.log("makeParamsMap(),signature：" + iabPurchaseSignature);
			Logger.log("makeParamsMap(),original：" + iabPurchaseOriginalJson);
			Logger.log("makeParamsMap(),promotion_id：" + PromotionManager.getPromotionId());
			Logger.log("makeParamsMap(),subc_id：" + PromotionManager.getPromotionChannel());
			Logger.log("makeParamsMap(),device_id：" + AnalysisController.getInstance().getAppInfo().userId);
			
			Logger.log("makeParamsMap(),game_player_id：" + gamePlayerId);
			Logger.log("makeParamsMap(),user_id：" + userId);
		}
	}
	private class PaymentRecord extends BaseRequest implements RequestCallback, NetworkCallback, GetUerIdListener{
		public int key, retryCount;
		public Map<String, String> params;
		public PaymentRecord(int key, Map<String, String> params, int retryCount) {
			this.key = key;
			this.params = params;
			this.retryCount = retryCount;
			// Each record subscribes to network changes as soon as it is created; the subscription
			// is removed in onComplete or when dispatch gives up.
			NetworkMonitor.getInstance().addCallback(this);
			// the request reports its result to onComplete
			setCallback(this);
		}
		
		boolean hasDeviceId() {
			// A record is ready only when device_id is present and non-empty, e.g. an app-info
			// userId of "" at build time sends it to the user-id listener instead.
			if (params != null && params.containsKey("device_id")) {
				return !TextUtils.isEmpty(params.get("device_id"));
			}
			return false;
		}
		
		void registerUserIdListener() {
			ALYAnalysisApi.registGetUserIdListener(this);
		}

		@Override
		public boolean isPost() {
			return true;
		}

		@Override
		public String getUrl() {
			return "https://ssl08.vendor.example/pay/ggdirectpay";
		}
		
		@Override
		public Map getParams() {
			return params;
		}
		
		@Override
		public String getBody() {
			return null;
		}
		
		@Override
		public boolean canRetry() {
			// Allows another attempt while the base request's retry count is at most 3, so counts
			// 0 through 3 pass, and only while the network is connected.
			return getRetryCount() <= 3 && AnalysisController.getInstance().isNetworkConnected();
		}

		@Override
		public boolean isEncrypted() {
			return false;
		}
		
		@Override
		public void onComplete(String result, int status) {
			if (SdkConfig.logEnabled) {
				Logger.log("LogPay complete: " + result);
			}
			removePayment(PaymentRecord.this);
			NetworkMonitor.getInstance().removeCallback(PaymentRecord.this);
		}
		
		//NetworkCallback
		@Override
		public void onNetworkChanged(boolean networkAvailable, boolean isWifi) {
			// Ignored while offline or while a request is in flight, so the same record is never
			// sent twice at once from here.
			if (networkAvailable && !isRunning()) {
				if (SdkConfig.verboseLogEnabled) {
					Logger.log("LogPay after network ok, request again!");
				}
				if (canRetry()) {
					dispatchPayment(PaymentRecord.this);
				} else {
					onComplete("fail", 0);
				}
			}
		}
		
		//GetUserIdListener
		@Override
		public void onSuccess(String userId) {
			// Fills device_id in place, so the next send carries the id just received.
			params.put("device_id", userId);
			if (SdkConfig.verboseLogEnabled) {
				Logger.log("LogPay getUserid: " + userId);
			}
			// Unregistered before dispatch so a later user-id callback cannot trigger this record
			// again.
			ALYAnalysisApi.unregistGetUserIdListener(this);
			if (!isRunning()) {
				if (SdkConfig.verboseLogEnabled) {
					Logger.log("LogPay after getuser, request again!");
				}
				dispatchPayment(PaymentRecord.this);
			}
		}
	}
}
