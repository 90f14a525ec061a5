package com.norbelor.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitDelegate;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.calsario.promotion.PromotionManager;

import java.util.List;
import java.util.Map;

/**
 * Static entry point that forwards every call to ALYAnalysisApi. The Context overloads ignore the
 * context, except getOpenId(Context).
 */
public class HolaAnalysis {

    /**
     * Initializes the SDK.
     * 
     * @param context Application context.
     * @param productId The application/product ID which analysis data sent to.
     * @param channelId The channel ID.
     */
    public static void init(Context context, String productId, String channelId) {
        // Both log flags are forced off on each init, overriding any value set before.
        SdkConfig.logEnabled = false;
        SdkConfig.verboseLogEnabled = false;

        ALYAnalysisApi.initSdk(context, productId, channelId, new InitDelegate() {

            // readPromotionConfig must run first, because it writes the is_promotion_package
            // preference that isApkPromotion reads next.
            @Override
            public void doBackgroundOnInting(String isUpdate, String createTime) {
                // 读取本地配置文件中的推广信息
                PromotionManager.readPromotionConfig();

                if (PromotionManager.isApkPromotion() 
                        || (!TextUtils.isEmpty(isUpdate) && isUpdate.equals("1")) ) {
                    // 推广包或 isUpdate 为 "1" 时，发送安装信息
                    if (!TextUtils.isEmpty(createTime))
                        PromotionManager.sendInstall();
                }
                
            }

            // Reads the preference on each call, so the answer reflects the config just loaded.
            @Override
            public boolean isApkPromotion() {
                return PromotionManager.isApkPromotion();
            }

            // Calling sendInstall again here is harmless: it skips itself once the install is
            // confirmed, while a task is running, or while createTime is empty.
            @Override
            public void doSomethingAfterInit() {
                // 初始化完成后发送安装信息
                PromotionManager.sendInstall();
            }
            
        });
    }

    /**
     * Tracks an event.
     *
     * @param id event tag
     */
    public static void log(String id) {
        ALYAnalysisApi.logEvent(id);
    }
    
    /**
     * Tracks an event with a label.
     *
     * @param id event tag
     * @param label A label used to categorize the event
     */
    public static void log(String id, String label) {
        // A null label handling depends on ALYAnalysisApi.
        ALYAnalysisApi.logEvent(id, label);
    }

    /**
     * Tracks a parameterized event.
     * 
     * custom action sample:
     * 
     * Map kvs = new HashMap();
     * kvs.put("key1", value1);
     * kvs.put("key2", value2);
     * HolaAnalysis.log(key, kvs);
     * 
     * @param id event tag
     * @param params key-value pairs to used to subcategorize the event
     */
    public static void log(String id, Map<String, String> params) {
        ALYAnalysisApi.logEvent(id, params);
    }

    /**
     * Tracks a parameterized action event sequence.
     * 
     * custom action sample:
     * 
     * List<Map<String, String>> actionSequence = new ArrayList<Map<String, String>>(); // image you have three action states, step1, step2, step3
     * // step1
     * kvs.put("key1", value1);
     * kvs.put("key2", value2);
     * actionSequence.add(kvs);
     * // step2
     * kvs.put("key1", value1);
     * kvs.put("key2", value2);
     * actionSequence.add(kvs);
     * // step3
     * kvs.put("key1", value1);
     * kvs.put("key2", value2);
     * actionSequence.add(kvs);
     * HolaAnalysis.log(key, actionSequence);
     * 
     * @param id event tag
     * @param actionSequence some of key-value pairs to used to subcategorize the event
     */
    public static void log(String id, List<Map<String, String>> actionSequence) {
        ALYAnalysisApi.logEvent(id, actionSequence);
    }

    /**
     * The context is not used. Use log(String) is recommended.
     * 
     * Tracks an event.

     * @param context context
     * @param id event tag
     */
    @Deprecated
    public static void log(Context context, String id) {
        // The context is dropped; this behaves exactly like log(String).
        ALYAnalysisApi.logEvent(id);
    }

    /**
     * The context is not used. Use log(String, String) is recommended.
     * 
     * Tracks an event with a label.
     *
     * @param context context
     * @param id event tag
     * @param label A label used to categorize the event
     */
    @Deprecated
    public static void log(Context context, String id, String label) {
        ALYAnalysisApi.logEvent(id, label);
    }

    /**
     * The context is not used. Use log(String, Map) is recommended.
     * 
     * Tracks a parameterized event.
     * 
     * @param context context
     * @param id event tag
     * @param params key-value pairs to used to subcategorize the event
     */
    @Deprecated
    public static void log(Context context, String id, Map<String, String> params) {
        ALYAnalysisApi.logEvent(id, params);
    }

    /**
     * The context is not used. Use log(String, List) is recommended.
     * 
     * Tracks a parameterized action event sequence.
     * 
     * @param context context
     * @param id event tag
     * @param actionSequence some of key-value pairs to used to subcategorize the event
     */
    @Deprecated
    public static void log(Context context, String id, List<Map<String, String>> actionSequence) {
        ALYAnalysisApi.logEvent(id, actionSequence);
    }

    /**
     * The context is not used. Use getUserId() is recommended.
     * @param context
     * @return user identification
     */
    @Deprecated
    public static String getUserId(Context context) {
        // Delegates to getUserId(); the context is ignored.
        return getUserId();
    }

    /**
     * Returns the user identification of the analysis sdk.
     * 
     * @return user identification
     */
    public static String getUserId() {
        return ALYAnalysisApi.getUserId();
    }

    /**
     * Returns the application product Id. The context is not used.
     * 
     * @param context application context.
     * @return application product Id.
     */
    public static String getProductId(Context context) {
        // The context is ignored; the result is the same as getProductId().
        return ALYAnalysisApi.getProductId();
    }

    /**
     * Disables access to privacy information.
     */
    public static void disableAccessPrivacyInformation() {
        ALYAnalysisApi.disableAccessPrivacyInformation();
    }

    /**
     * set customer defined user id to identify user in this application.
     * 
     * @param customerId
     **/
    public static void setCustomerId(String customerId) {
        ALYAnalysisApi.setCustomerId(customerId);
    }

    /**
     * Returns the customer defined user id.
     **/
    public static String getCustomerId() {
        return ALYAnalysisApi.getCustomerId();
    }

    /**
     * Returns the open id.
     * @param context
     * @return open id
     */
    public static String getOpenId(Context context) {
        // Unlike the other Context overloads, this one passes the context through.
        return ALYAnalysisApi.getOpenId(context);
    }

    /**
     * Returns the open id. getOpenId(Context context) is recommended.
     * @return open id
     */
    public static String getOpenId() {
        return ALYAnalysisApi.getOpenId();
    }

    /**
     * Returns the application product Id.
     * 
     * @return application product Id.
     */
    public static String getProductId() {
        return ALYAnalysisApi.getProductId();
    }

    /**
     * Registers a listener to get an user identification.
     * 
     * @param listener used to get an user identification.
     **/
    public static void registGetUserIdListener(GetUerIdListener listener) {
        ALYAnalysisApi.registGetUserIdListener(listener);
    }

    /**
     * remove GetUerId callback listener registed previous
     * 
     * @param listener
     **/
    public static void unregistGetUserIdListener(GetUerIdListener listener) {
        ALYAnalysisApi.unregistGetUserIdListener(listener);
    }

    /**
     * The context parameter of this API is not used.
     * 
     * @param context context
     * 
     * @param id event seqence tag
     **/
    public static void count(Context context, String id) {
        // The context is dropped; this behaves exactly like count(String).
        ALYAnalysisApi.count(id);
    }

    /**
     * event sequence count. sample:
     * 
     *     HolaAnalysis.count(key_chain); 
     *     ......
     *     HolaAnalysis.count(key_chain);
     *
     * @param id sequence tag
     */
    public static void count(String id) {
        ALYAnalysisApi.count(id);
    }

    /**
     * Sets some additional variables. The calling sequence:
     * </p> HolaAnalysis.setExtra(map);
     * </p>     ...
     * </p> HolaAnalysis.clearExtra();
     * 
     * @param context application context, not used.
     * 
     * @param extra some additional variables, saved in a map;
     * @Deprecated use setExtra(Map<String, String> extra);
     */
    @Deprecated
    public static void setExtra(Context context, Map<String, String> extra) {
        // The context is dropped; this behaves exactly like setExtra(Map).
        ALYAnalysisApi.setExtra(extra);
    }

    /**
     * Sets some additional variables. The calling sequence:
     * </p> HolaAnalysis.setExtra(map);
     * </p>     ...
     * </p> HolaAnalysis.clearExtra();
     * 
     * @param extra some additional variables, saved in a map;
     */
    public static void setExtra(Map<String, String> extra) {
        ALYAnalysisApi.setExtra(extra);
    }

    /**
     * Returns the additional variables set by setExtra.
     * 
     * @return extra map
     */
    public static Map<String, String> getExtraMap() {
        return ALYAnalysisApi.getExtraMap();
    }

    /**
     * Clears the additional variables set by setExtra.
     */
    public static void clearExtra() {
        ALYAnalysisApi.clearExtra();
    }

}
