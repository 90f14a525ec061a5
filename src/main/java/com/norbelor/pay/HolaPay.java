package com.norbelor.pay;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.norbelor.payment.PaymentManager;

/**
 * Payment facade. The deprecated Context overloads return false on a null context. The newer
 * overloads throw IllegalArgumentException instead, so callers moving over must handle the
 * exception rather than a false result.
 */
public class HolaPay {
	
	/**
	 * @deprecated The SDK gets the context itself; use the method without the context param.
	 */
	@Deprecated
	public static boolean logPaymentWithServer(Context context, String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
		// A null context is reported only through the return value, and logged only when logging
		// is enabled.
		if (context == null) {
			if (SdkConfig.logEnabled) Logger.log("logPaymentWithServer can't run normally, because the context is null.");
			return false;
		}
		return PaymentManager.getInstance().logPaymentWithServer(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature);
	}
	
	/**
	 * <p>method description: Send the google payment event to the server</p>
	 * 
	 * @param gameAccountId	Game account  id
	 * @param gameAccountServer	Game account  area
	 * @param iabPurchaseOriginalJson	Returns the original JSON string of the purchase information.
	 * @param iabPurchaseSignature	Returns a signature for the data signed.
	 * @return boolean	Whether the data is postting to the server.
	 * @throws IllegalArgumentException The analysis sdk is not inited, the context can't be null.
	 */
	public static boolean logPaymentWithServer(String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
		// The context comes from AnalysisController; per the message, null here means the analysis
		// SDK has not been initialised.
		Context context = AnalysisController.getInstance().getContext();
		if (context == null) {
			throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		// Once a context exists, the result is always true because PaymentManager only queues the
		// record; it does not report delivery.
		return PaymentManager.getInstance().logPaymentWithServer(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature);
	}
	
	/**
	 * @deprecated The SDK gets the context itself; use the method without the context param.
	 */
	@Deprecated
	public static boolean logPayment(Context context,String gameAccountId, String gameId, String iabPurchaseOriginalJson,String iabPurchaseSignature){
		if (context == null) {
			if (SdkConfig.logEnabled) Logger.log("logPayment can't run normally, because the context is null.");
			return false;
		}
		if (SdkConfig.verboseLogEnabled) {
			Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
		}
		// gameId is passed on, but PaymentManager drops it and sends the same request as the
		// overload without it.
		return PaymentManager.getInstance().logPayment(context, gameAccountId, gameId, iabPurchaseOriginalJson, iabPurchaseSignature);
	}
	
	/**
	 * @deprecated The SDK gets the context itself; use the method without the context param.
	 */
	@Deprecated
	public static boolean logPayment(Context context, String gameAccountId, String iabPurchaseOriginalJson,String iabPurchaseSignature){
		if (context == null) {
			if (SdkConfig.logEnabled) Logger.log("logPayment can't run normally, because the context is null.");
			return false;
		}
		if (SdkConfig.verboseLogEnabled) {
			Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
		}
		return PaymentManager.getInstance().logPayment(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
	}
	
	/**
	 * <p>method description: Send the google payment event to the server</p>
	 * 
	 * @param gameAccountId	Game account  id
	 * @param iabPurchaseOriginalJson	Returns the original JSON string of the purchase information.
	 * @param iabPurchaseSignature	Returns a signature for the data signed.
	 * @return boolean	Whether the data is postting to the server.
	 * @throws IllegalArgumentException The analysis sdk is not inited, the context can't be null.
	 */
	public static boolean logPayment(String gameAccountId, String iabPurchaseOriginalJson,String iabPurchaseSignature){
		Context context = AnalysisController.getInstance().getContext();
		if (context == null) {
			throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		if (SdkConfig.verboseLogEnabled) {
			Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
		}
		return PaymentManager.getInstance().logPayment(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
	}
}
