/*
 * Runs the analytics SDK as a lazily created singleton that turns events into rows of a local
 * database and has them uploaded. start() builds the components, opens a per-process DbWriter and
 * posts runStartupTasks to a private handler thread. That task reconciles customer id, privacy
 * flag and user id with preferences, loads the cached key config, triggers an upload and finally
 * flushes events that were queued before the database existed. insertEvent queues INSERT orders,
 * and the database calls back onKeyCommitted, which throttles and asks the EventCache to upload
 * again. setConfig fills the per-key switches read by isKeyEnabled, and user id changes reach the
 * uploader and registered listeners.
 */
package com.zaltavik.analysis.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.database.order.DbOrder;
import com.up.ads.analysis.database.order.DbOrderCallback;
import com.up.ads.analysis.database.order.DbOrderFactory;
import com.up.ads.analysis.database.order.DbOrderType;
import com.up.ads.analysis.db.callback.DbCallback;
import com.up.ads.analysis.db.manager.DbManager;
import com.zaltavik.analysis.db.queue.DbWriter;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.device.PathUtil;
import com.zaltavik.analysis.device.prefs.PreferenceUtil;
import com.zaltavik.analysis.event.Event;
import com.zaltavik.analysis.identity.IdFetcher;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitDelegate;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.zaltavik.analysis.upload.DbInsertListener;
import com.zaltavik.analysis.upload.EventCache;
import com.zaltavik.analysis.upload.processor.impl.EventProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk的核心控制类
 */
public class AnalysisController implements DbInsertListener, DbCallback {

    /**
     * Cap on pendingEvents; trimming only starts once the size is above this, so the queue can
     * reach 257 entries before the oldest are dropped.
     */
    private static final int MAX_PENDING_EVENTS = 256;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile AnalysisController instance = null;

    /**
     * Holds the application context, so the long-lived singleton does not keep a shorter-lived
     * caller context alive.
     */
    private Context mContext;

    private AppInfo appInfo;

    /**
     * Set by start() after setup has been posted, so only the first start() call does any work.
     */
    private boolean initialized;

    private EventCache uploader;

    /**
     * Backed by its own HandlerThread; startup and delayed delegate callbacks run serially on it,
     * in the order they were posted.
     */
    private Handler mHandler;

    private DbManager database;

    private InitDelegate initDelegate;

    /**
     * Time in ms of the last insert notification that was acted on; 0 means none yet, which
     * disables the throttle in onKeyCommitted.
     */
    private long lastInsertTime;

    /**
     * Created lazily in registGetUserIdListener and guarded by its own monitor whenever it is read
     * or changed.
     */
    private List<GetUerIdListener> userIdListeners;

    private IdFetcher idFetcher;

    /**
     * Value supplied by the app through setCustomerId, possibly before start(); runStartupTasks
     * reconciles it with the stored preference.
     */
    private String customerId;
    /**
     * May be set to true before startup; runStartupTasks then persists it, otherwise it is loaded
     * from preferences.
     */
    private boolean disableAccessPrivacy;

    // 事件缓存队列(数据库初始化之前的事件)
    private Vector<Event> pendingEvents = new Vector<Event>(10);

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * racing threads from both creating one.
     */
    public static AnalysisController getInstance() {
        if (instance == null) {
            synchronized (AnalysisController.class) {
                if (instance == null) {
                    instance = new AnalysisController();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before anything that uses mContext, mHandler, appInfo or uploader, which is why
     * start() calls it first.
     */
    private void initComponents(Context context) {
        mContext = context.getApplicationContext();
        // 1.初始化handler
        HandlerThread thread = new HandlerThread("avidlyanalysis_controller");
        // The thread has to be started before getLooper(), which waits until the looper exists.
        thread.start();
        mHandler = new Handler(thread.getLooper());

        // 2.保存版本号versionCode, customerid, userid, configMap 的对象
        appInfo = new AppInfo();

        // 4.最后计算事件组合类
        uploader = new EventProcessor();
        // The processor reports back through this controller as its DbInsertListener, for network
        // state, user id presence and callback orders.
        uploader.setListener(this);

        // Preferences are initialised only once per process, even if another component has already
        // done it.
        if (!PreferenceUtil.isInitialized()) {
            PreferenceUtil.init(mContext);
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Only the first call has an effect; later calls ignore all arguments, including a different
     * delegate.
     */
    public void start(Context context, String productId, String channelId, boolean isforeign,
                      InitDelegate delegate) {
        if (!initialized) {
            // 1.初始化context
            initComponents(context);
            initDelegate = delegate;
            SdkConfig.isForeign = isforeign;
            appInfo.channelId = channelId;
            appInfo.productId = productId;

            // The database must exist before runStartupTasks runs, because its final step flushes
            // queued events through insertEvent.
            database = new DbWriter();
            // The file name includes a per-process value, so each process writes its own database,
            // opened at schema version 4.
            database.open(mContext, "channelTable"
                    + DeviceInfo.getProcessNameMd5(mContext) + ".db", 4);
            // Commits to EventTable2 are reported back to onKeyCommitted, which starts the next
            // upload.
            database.registerCallback("EventTable2", this);

            // 2.初始化其他
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler thread, so start() returns at once and the startup work
                    // never blocks the caller.
                    runStartupTasks(initDelegate);
                }
            }, 0);
            // Set only after the startup task is posted; insertEvent calls made before that task
            // finishes still go straight to the database queue.
            initialized = true;
        }
    }

    /**
     * Turns debug logging on when a file named log.txt exists in the app data directory; any
     * failure leaves the flag unchanged.
     */
    private void detectDebugMode() {
        if (!SdkConfig.debugMode) {
            try {
                String dataDir = PathUtil.getDataDir(mContext);
                Logger.log("xxx ==> dataDir: " + dataDir);
                if (!TextUtils.isEmpty(dataDir)) {
                    File dataFile = new File(dataDir);
                    if (dataFile.exists()) {
                        File logFile = new File(dataFile, "log.txt");
                        SdkConfig.debugMode = logFile.exists();
                        Logger.log("xxx ==> dataDir exist: " + SdkConfig.debugMode);
                    } else {
                        Logger.log("xxx ==> dataDir path not exist ");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Steps run in order: state reset, network monitor, privacy flag, ids, check-in key, upload,
     * id refresh, cached config, delegate and check-in, then the flush of pending events.
     */
    private void runStartupTasks(InitDelegate delegate) {
        detectDebugMode();

        // 2.1 重置发送状态为不发
        resetSendState();

        // 注册网络状态监测
        if (!NetworkMonitor.getInstance().isRegistered())
            NetworkMonitor.getInstance().register(mContext);

        // Customerid
        if (!disableAccessPrivacy) {
            // Field false: take the stored flag (1 means disabled). Field true, set before startup
            // by disableAccessPrivacyInformation: persist it instead.
            disableAccessPrivacy = PreferenceUtil.getInt("key_disable_access_privacy_info") == 1;
        } else
            PreferenceUtil.putInt("key_disable_access_privacy_info", 1);
        appInfo.disableAccessPrivacy = disableAccessPrivacy;

        // Stored "a" and field empty gives "a"; stored "a" and field "b" gives "b", which is
        // persisted; stored empty and field "b" persists "b"; both empty leaves the stored value.
        String customerid = PreferenceUtil.getString("key_customer_id");
        if (!TextUtils.isEmpty(customerid)) {
            if (TextUtils.isEmpty(customerId) || customerid.equals(customerId))
                customerId = customerid;
            else {
                customerid = customerId;
                PreferenceUtil.putString("key_customer_id", customerid);
            }

        } else if (!TextUtils.isEmpty(customerId)) {
            customerid = customerId;
            PreferenceUtil.putString("key_customer_id", customerid);
        }
        appInfo.customerId = customerid;
        if (SdkConfig.debugMode) {
            Logger.log("===> xxx customerid: " + customerid);
            Logger.log("===> xxx customerid: " + customerid);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacy);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacy);
        }

        // userid
        appInfo.userId = PreferenceUtil.getString("userId");

        // 2.3 初始化版本号等设备信息
        appInfo.versionCode = DeviceInfo.getVersionCode(mContext);

        // A value of 0 here makes shouldCheckIn treat this as the first run.
        appInfo.lastCheckInTime = PreferenceUtil.getLong("sp_key_last_checkin_time");
        if (TextUtils.isEmpty(PreferenceUtil.getString("checkin_key")))
            PreferenceUtil.putString("checkin_key", "_CI");

        // 3.进行计算上传
        uploader.upload();

        // Gaid
        if (idFetcher == null)
            idFetcher = new IdFetcher();
        // Without a user id the refresh always runs; with one, it runs only while the stored id is
        // empty, at most three times in all.
        if (TextUtils.isEmpty(appInfo.userId))
            idFetcher.refresh();
        else {
            // gaid 为空时重新获取，最多重试3次
            int tryTimes = PreferenceUtil.getInt("key_gaid_retry_times");
            // Example: count 2 and empty id means refresh and store 3, so later starts skip this
            // block; a non-empty id stores 3 right away.
            if (tryTimes < 3) {
                String gaid = DeviceInfo.getGaid(mContext);
                if (TextUtils.isEmpty(gaid)) {
                    idFetcher.refresh();
                    PreferenceUtil.putInt("key_gaid_retry_times", tryTimes + 1);
                } else
                    PreferenceUtil.putInt("key_gaid_retry_times", 3);
            }
        }

        // 加载缓存的Config文件
        File fileDir = mContext.getFilesDir();
        // Restores the config saved by an earlier setConfig call, so key switches apply before any
        // new config arrives.
        if (fileDir.exists()) {
            File configFile = new File(fileDir, "config_json_" + DeviceInfo.getProcessNameMd5(mContext) + ".txt");

            if (SdkConfig.verboseLogEnabled) {
                Logger.log("read Config file: " + configFile.getName() + ",exist: "
                        + configFile.exists());
            }

            String json = DeviceInfo.readFile(configFile);
            if (!TextUtils.isEmpty(json)) {
                // setConfig also writes the same text back to the file it was just read from.
                setConfig(json);
            }
        }

        idFetcher.load();
        // Delegate notification and check-in happen only in the main process, while other
        // processes still load ids and flush events.
        if (DeviceInfo.isMainProcess(mContext)) {
            if (delegate != null) {
                String reffer = PreferenceUtil.getString("receive_reffer");
                String userid = appInfo.userId;
                if (SdkConfig.debugMode) {
                    Logger.log("===> SQL_KEY_RECEIVE_REFFER: " + reffer);
                    Logger.log("===> userId: " + userid);
                }
                delegate.doBackgroundOnInting(reffer, userid);
            }

            // On the very first run shouldCheckIn also records the current time.
            if (shouldCheckIn()) {
                ALYAnalysisApi.checkInEvent();
            }
        }

        // 5.完成初始化工作之后，事件入库
        if (pendingEvents.size() > 0) {
            try {
                // Copies then clears the queue, and removes from the head so events are inserted
                // in arrival order; any exception drops the rest silently.
                Vector<Event> events = new Vector<Event>(pendingEvents);
                pendingEvents.clear();
                // The database is open by now, so insertEvent writes these rows rather than
                // queuing them again.
                for (int i = events.size(); i > 0; i--)
                    insertEvent(events.remove(0));
            } catch (Exception e) {

            }
        }

    }

    /**
     * Stores the value for a later startup and, if the SDK has started and the value differs,
     * persists it, updates appInfo and refreshes the fetched ids.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
        if (getInstance().getAppInfo() != null && !TextUtils.isEmpty(this.customerId)) {
            String curCustomerId = getInstance().getAppInfo().customerId;
            if (TextUtils.isEmpty(curCustomerId) || !curCustomerId.equals(this.customerId)
                    ) {
                curCustomerId = this.customerId;
                PreferenceUtil.putString("key_customer_id", curCustomerId);
                getInstance().getAppInfo().customerId = curCustomerId;
                if (idFetcher != null)
                    idFetcher.refresh();
            }
        }
    }

    /**
     * Prefers the reconciled value in appInfo and falls back to the raw field before start() or
     * while appInfo holds an empty id.
     */
    public String getCustomerId() {
        String curCustomerId = null;
        if (getInstance().getAppInfo() == null)
            curCustomerId = customerId;
        else {
            curCustomerId = getInstance().getAppInfo().customerId;
            if (TextUtils.isEmpty(curCustomerId))
                curCustomerId = customerId;
        }
        return curCustomerId;
    }

    /**
     * Before start() only the field changes; runStartupTasks persists it later through its else
     * branch.
     */
    public void disableAccessPrivacyInformation() {
        disableAccessPrivacy = true;
        if (getInstance().getAppInfo() != null) {
            PreferenceUtil.putInt("key_disable_access_privacy_info", 1);
            getInstance().getAppInfo().disableAccessPrivacy = true;
        }
    }

    /**
     * Returns true on the first run, recording the time then, or when more than 21595000 ms have
     * passed since the stored time; that branch leaves the time unchanged.
     */
    public boolean shouldCheckIn() {
        boolean shouldCheckIn = false;
        if (appInfo != null) {
            // Example: a time of 0 means it was never recorded, so this records now and returns
            // true; a time 21600000 ms old gives true, one 1000 ms old gives false.
            if (appInfo.lastCheckInTime == 0) {
                recordCheckIn();
                shouldCheckIn = true;
            } else if (System.currentTimeMillis() - appInfo.lastCheckInTime > 21595000)
                shouldCheckIn = true;
        }

        return shouldCheckIn;
    }

    /**
     * Updates preferences and the in-memory copy together, so shouldCheckIn sees the new time both
     * now and after a restart.
     */
    public void recordCheckIn() {
        if (appInfo != null) {
            PreferenceUtil.putLong("sp_key_last_checkin_time", System.currentTimeMillis());
            appInfo.lastCheckInTime = System.currentTimeMillis();
        }

    }

    /**
     * getContext() is null before start(), so this is only usable after the SDK has started.
     */
    public void broadcastKey(String key) {
        Intent i = new Intent("com.calsario.channel.SDK_BROADCAST");
        i.putExtra("KEY", key);
        // Limits delivery of the broadcast to receivers inside the app's own package.
        i.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(i);
    }

    /**
     * Does nothing if no listener was ever registered.
     */
    public void unregistGetUserIdListener(GetUerIdListener listener) {
        if (listener != null && userIdListeners != null) {
            synchronized (userIdListeners) {
                if (userIdListeners.contains(listener))
                    userIdListeners.remove(listener);
            }
        }
    }

    /**
     * A repeated registration of the same listener is ignored; if a user id is already known, the
     * listener is called at once on the calling thread.
     */
    public void registGetUserIdListener(GetUerIdListener listener) {
        if (listener != null) {
            if (userIdListeners == null) {
                // The inner null check prevents two threads from each creating a list and one of
                // them losing its listener.
                synchronized (this) {
                    if (userIdListeners == null) {
                        userIdListeners = new ArrayList<GetUerIdListener>();
                    }
                }
            }
            synchronized (userIdListeners) {
                if (!userIdListeners.contains(listener))
                    userIdListeners.add(listener);
            }
            if (appInfo != null && !TextUtils.isEmpty(appInfo.userId))
                listener.onSuccess(appInfo.userId);
        }
    }

    /**
     * 设置 userId
     *
     * @param userId
     */
    public void setUserId(String userId) {
        // Empty ids and calls made before start() are ignored; an unchanged id skips persisting
        // and notifying but still reaches the delegate step below.
        if (!TextUtils.isEmpty(userId) && appInfo != null) {
            if (TextUtils.isEmpty(appInfo.userId) || !appInfo.userId.equals(userId)) {
                getAppInfo().userId = userId;
                PreferenceUtil.putString("userId", userId);
                if (!TextUtils.isEmpty(userId)) {
                    uploader.onUserIdChanged();
                    notifyUserIdListeners();
                }
            }
            // Runs the delegate's post-init work one second later on the handler thread, but only
            // for promotion builds or when a referrer value is stored.
            if (initDelegate != null) {
                if (initDelegate.isApkPromotion()
                        || !TextUtils.isEmpty(PreferenceUtil
                        .getString("receive_reffer"))) {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (SdkConfig.verboseLogEnabled) {
                                Logger.log("===> Reffer GetterTask will restart after userid ok.");
                            }
                            if (initDelegate != null)
                                initDelegate.doSomethingAfterInit();
                        }
                    }, 1000);

                }
            }
        }
    }

    /**
     * Takes a snapshot of the list under the lock and calls listeners outside it, so a listener
     * may (un)register without deadlock; an exception ends the loop.
     */
    private void notifyUserIdListeners() {
        if (userIdListeners != null && !TextUtils.isEmpty(appInfo.userId)) {
            try {
                ArrayList<GetUerIdListener> listeners = new ArrayList<GetUerIdListener>();
                synchronized (userIdListeners) {
                    listeners.addAll(userIdListeners);
                }
                for (GetUerIdListener listener : listeners) {
                    listener.onSuccess(appInfo.userId);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Accepts 1 to 128 characters, each in the printable ASCII range 32 to 126; for example "a b"
     * passes while a tab (9) or "é" fails.
     */
    private boolean isValidKey(String key) {
        if (!TextUtils.isEmpty(key) && key.length() <= 128) {
            char[] keyChars = key.toCharArray();
            for (char value : keyChars) {
                // Null or empty keys skip the length log below and simply return false.
                if (value < 32 || value >= 127) {
                    if (SdkConfig.debugMode)
                        Logger.log("the key invalid char: " + value);
                    return false;
                }
            }
            return true;
        } else {
            if (SdkConfig.debugMode && !TextUtils.isEmpty(key))
                Logger.log("the key's length: " + key.length());
            return false;
        }
    }

    /**
     * Keys are enabled by default; only a JSON entry for the key in the "sql_keys" config can
     * switch one off.
     */
    public boolean isKeyEnabled(String key) {
        if (!isValidKey(key))
            return false;

        boolean enable = true;
        if (appInfo != null && appInfo.configMap != null) {
            Object keysObj = appInfo.configMap.get("sql_keys");
            if (keysObj != null && keysObj instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, JSONObject> keysMap = (Map<String, JSONObject>) keysObj;
                if (keysMap.containsKey(key)) {
                    Object jsonObj = keysMap.get(key);
                    if (jsonObj instanceof JSONObject) {
                        JSONObject json = (JSONObject) jsonObj;
                        // optString returns "" for a missing "open", so an entry without it
                        // disables the key; only "1" enables it.
                        String openstr = json.optString("open");
                        if (openstr != null)
                            enable = openstr.equals("1");
                    }

                }
            }
        }

        return enable;
    }

    /**
     * Ignores empty input and the literal text "null"; on a parse error the previous configMap
     * stays, but the file has already been overwritten.
     */
    public void setConfig(String json) {
        if (!TextUtils.isEmpty(json) && !"null".equals(json)) {
            try {

                File fileDir = mContext.getFilesDir();
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                File configFile = new File(fileDir,
                        "config_json_" + DeviceInfo.getProcessNameMd5(mContext) + ".txt");
                if (SdkConfig.verboseLogEnabled) {
                    Logger.log("setConfig saved file: " + configFile.getName() + ",exist: "
                            + configFile.exists());
                }

                // The raw text is saved before parsing, and runStartupTasks feeds this file back
                // in on the next start.
                DeviceInfo.writeFile(json, configFile);

                JSONObject jsonObject = new JSONObject(json);
                String ver = jsonObject.optString("config_ver");
                // optString turns a nested "keys" object into its JSON text, which parseKeyMaps
                // parses again.
                String keys = jsonObject.optString("keys");
                if (SdkConfig.verboseLogEnabled) {
                    Logger.log("ver:" + ver);
                    Logger.log("keys:" + keys);
                }
                if (appInfo.configMap == null)
                    appInfo.configMap = new ConcurrentHashMap<String, Object>();
                Map<String, JSONObject> keysMap = parseKeyMaps(keys);

                // Clear and refill under one lock so a holder of the same lock never sees an empty
                // or half-filled map.
                synchronized (appInfo.configMap) {
                    appInfo.configMap.clear();
                    appInfo.configMap.put("sql_config_ver", ver);
                    appInfo.configMap.put("sql_keys", keysMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only entries whose value is a JSON object; for example {"a":{"open":"0"},"b":5} yields
     * only "a", and invalid input yields an empty map.
     */
    private Map<String, JSONObject> parseKeyMaps(String keys) {

        Map<String, JSONObject> keysMap = new ConcurrentHashMap<String, JSONObject>();
        if (!TextUtils.isEmpty(keys)) {
            try {
                JSONObject keyjson = new JSONObject(keys);
                Iterator<String> it = keyjson.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = keyjson.get(key).toString();
                    try {
                        // A non-object value such as 5 throws here and is skipped, while the other
                        // keys still load.
                        JSONObject jsonObj = new JSONObject(value);
                        keysMap.put(key, jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return keysMap;
    }

    public Context getContext() {
        return mContext;
    }

    public Handler getHandler() {
        return mHandler;
    }

    // 重置发送状态
    private void resetSendState() {
        // Puts every row that is not already in that state back to sendState '1', the value
        // insertEvent writes, with failtime 0.
        String sql = "UPDATE EventTable2 set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
        DbOrder order = DbOrderFactory.createSqlOrder(sql,
                DbOrderType.ALYDBOrderTypeResetSendState);
        executeOrder(order);
    }

    /**
     * Orders are dropped silently until start() has opened the database.
     */
    public void executeOrder(DbOrder order) {
        if (order == null || database == null)
            return;

        database.addOrder(order);
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeSql(Object value) {
        // Doubles each single quote so the value stays inside the SQL literal, e.g. it's becomes
        // it''s; null becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Before start() the event is queued in memory; afterwards it is turned into an INSERT order.
     * The event object itself is changed to hold the defaults.
     */
    public void insertEvent(Event event) {
        if (event != null && database != null) {
            DbOrder order = new DbOrder();
            order.type = DbOrderType.ALYDBOrderTypeInsertData;
            if (event.eventId == null)
                event.eventId = "";
            // flag fills the sendState column, so every new row starts with the same value
            // resetSendState sets.
            if (event.flag != 1)
                event.flag = 1;
            if (event.timestamp == 0)
                event.timestamp = System.currentTimeMillis();

            StringBuilder builder = new StringBuilder();
            builder.append("INSERT INTO ");
            builder.append("EventTable2");
            builder.append("(");
            builder.append("key").append(", ");
            builder.append("sendState").append(", ");
            builder.append("value").append(", ");
            builder.append("msgKey").append(", ");
            builder.append("level").append(", ");
            builder.append("date");
            builder.append(")");
            builder.append(" VALUES ");
            builder.append("(");
            // Example: name "open", value "x", id "", level 2 and time 123 give VALUES
            // ('open',1,'x','',2,123); level and time are numeric and left unquoted.
            builder.append('\'').append(escapeSql(event.name)).append('\'').append(',');
            builder.append(event.flag).append(',');
            builder.append('\'').append(escapeSql(event.value)).append('\'').append(',');
            builder.append('\'').append(escapeSql(event.eventId)).append('\'').append(',');
            builder.append(event.level).append(',');
            builder.append(event.timestamp);
            builder.append(")");
            order.sql = builder.toString();
            order.tableName = "EventTable2";

            database.addOrder(order);
        } else if (event != null) {
            // Example: at size 257 the loop (i = 1 to 7) removes the seven oldest, leaving 250,
            // and the add makes 251.
            if (pendingEvents.size() > MAX_PENDING_EVENTS)
                for (int i = 0; ++i < 8; ) { // 超出上限时丢弃最早的7个事件
                    pendingEvents.remove(0);
                }
            pendingEvents.add(event);
        }
    }

    /**
     * Called after rows are committed; starts a new upload unless the previous accepted
     * notification was under 12 ms ago.
     */
    @Override
    public void onKeyCommitted(String tableName) {
        if (SdkConfig.verboseLogEnabled)
            Logger.log("onDBInserted call for tableName:" + tableName);
        if (lastInsertTime > 0) {
            long dxtime = System.currentTimeMillis() - lastInsertTime;
            // Example: accepted at t=1000, a call at 1008 is skipped and one at 1015 is accepted,
            // since skipped calls leave lastInsertTime unchanged.
            if (dxtime < 12) {
                // 两次通知底层 入数据库 的时间太短
                // 则忽略本次通知,合并至上一次的数据处理
                if (SdkConfig.verboseLogEnabled)
                    Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + dxtime);
                return;
            }
        }

        // Only accepted notifications update the time, so a steady stream spaced under 12 ms apart
        // cannot suppress uploads forever.
        lastInsertTime = System.currentTimeMillis();
        if (SdkConfig.verboseLogEnabled) {
            Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
        }

        uploader.upload();
    }

    @Override
    public void addCallbackOrder(DbOrderCallback callback, Object sql) {
        // Queues a callback on the same database order queue, so it runs after orders added before
        // it.
        DbOrder order = DbOrderFactory.createCallbackOrder(callback, sql);
        database.addOrder(order);
    }

    @Override
    public boolean isNetworkConnected() {
        // Reports connected when no context has been set yet, before start().
        if (mContext != null) {
            return DeviceInfo.isNetworkConnected(mContext);
        }
        return true;
    }

    @Override
    public boolean hasUserId() {
        // appInfo is created in start(), so this is meant to be called only after the SDK has
        // started.
        return !TextUtils.isEmpty(getAppInfo().userId);
    }
}
