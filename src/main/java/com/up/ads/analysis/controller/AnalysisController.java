/*
 * Singleton that takes analytics events, turns each one into an SQL insert order on EventTable2,
 * and passes it to a shared DbManager; it also drives an EventQueue that polls those rows. start()
 * opens the per-process database, marks the controller started, and posts runStartupTasks to its
 * own HandlerThread. That step reconciles the customer id, privacy flag and user id with
 * KeyValueStore, loads the cached server config, and starts id fetching, referrer and check-in
 * work. Events that arrive before start() are held in pendingEvents and replayed at the end of
 * startup. The controller is both the queue's DbSession and the commit callback for EventTable2,
 * so each committed insert schedules another poll.
 */
package com.up.ads.analysis.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.db.callback.DbCallback;
import com.up.ads.analysis.database.order.DbOrder;
import com.up.ads.analysis.database.order.DbOrderCallback;
import com.up.ads.analysis.database.order.DbOrderFactory;
import com.up.ads.analysis.database.order.DbOrderType;
import com.up.ads.analysis.db.manager.DbManager;
import com.up.ads.analysis.db.manager.SqliteDbManager;
import com.up.ads.analysis.global.core.CheckinTask;
import com.up.ads.analysis.global.core.ReferrerTask;
import com.up.ads.analysis.global.core.UserIdListener;
import com.up.ads.analysis.id.IdFetcher;
import com.up.ads.analysis.session.DbSession;
import com.up.ads.analysis.session.EventQueue;
import com.up.ads.analysis.session.db.EventDbQueue;
import com.up.ads.analysis.config.debug.DebugFlags;
import com.up.ads.analysis.util.store.KeyValueStore;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.device.PathUtil;
import com.zaltavik.analysis.event.Event;
import com.zaltavik.analysis.network.NetworkMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisController implements DbSession, DbCallback {
  /**
   * Static, so the context, config, database manager and queue are shared by every instance, not
   * only the one returned by getInstance().
   */
  private static Context appContext;
  private static AnalysisConfig config;
  private static volatile AnalysisController instance = null;
  private static DbManager dbManager;
  private static EventQueue eventQueue;
  private boolean started;
  private long lastInsertTime;
  private String customerId;
  private IdFetcher idFetcher;
  /**
   * Events buffered by insertEvent while the controller is not started or has no dbManager;
   * synchronized access comes from Vector itself plus the explicit lock taken during replay.
   */
  private Vector<Event> pendingEvents;
  private Handler handler;
  private ReferrerTask referrerTask;
  private boolean privacyDisabled;
  private List<UserIdListener> userIdListeners;


  static {
    config = new AnalysisConfig();
    dbManager = new SqliteDbManager();
    eventQueue = new EventDbQueue();
  }

  public AnalysisController() {
    pendingEvents = new Vector<Event>(10);
  }

  /**
   * Builds the background thread that start() and setUserId post work to; the queue gets this
   * object as its session before any poll is scheduled.
   */
  private void initContext(Context context) {
    try {
      appContext = context.getApplicationContext();
      HandlerThread handlerThread = new HandlerThread("avidlyanalysis_controller");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      eventQueue.setDbSession(this);

      if (!KeyValueStore.isInitialized()) {
        KeyValueStore.init(appContext);
      }

    } catch (Throwable ignored) {

    }

  }

  /**
   * Runs on the controller's HandlerThread. resetSendState and the customer id, privacy and user
   * id values are settled before the queue is polled and before ids are fetched.
   */
  private void runStartupTasks(ReferrerTask task) {
    checkDebugFlag();
    // Puts every existing row back to sendState '1' with no fail time, the same state insertEvent
    // gives a new row, so rows left by an earlier run become sendable again.
    resetSendState();
    if (!NetworkMonitor.getInstance().isRegistered()) {
      NetworkMonitor.getInstance().register(appContext);
    }

    // A disable request made before startup is persisted here; otherwise the stored flag is
    // loaded. No shown code ever writes the stored flag back to 0.
    if (!privacyDisabled) {
      privacyDisabled = KeyValueStore.getInt("key_disable_access_privacy_info") == 1;
    } else {
      KeyValueStore.putInt("key_disable_access_privacy_info", 1);
    }
    config.privacyDisabled = privacyDisabled;

    String sqlCustomerId = KeyValueStore.getString("key_customer_id");
    // A non-empty id set through setCustomerId wins over the stored one and is written back. For
    // example, stored "A" plus field "B" leaves "B" in the store and in config. The customerId
    // argument of start() only goes to initCustomerId and never reaches this field.
    if (!TextUtils.isEmpty(sqlCustomerId)) {
      if (TextUtils.isEmpty(customerId) || sqlCustomerId.equals(customerId))
        customerId = sqlCustomerId;
      else {
        sqlCustomerId = customerId;
        KeyValueStore.putString("key_customer_id", sqlCustomerId);
      }
    } else if (!TextUtils.isEmpty(customerId)) {
      sqlCustomerId = customerId;
      KeyValueStore.putString("key_customer_id", sqlCustomerId);
    }
    config.customerId = sqlCustomerId;

    if (DebugFlags.debugEnabled) {
      Logger.log("===> xxx customerid: " + sqlCustomerId);
      Logger.log("===> xxx customerid: " + sqlCustomerId);
      Logger.log("===> xxx disableAccessPrivacyInfo: " + privacyDisabled);
      Logger.log("===> xxx disableAccessPrivacyInfo: " + privacyDisabled);
    }
    config.userId = KeyValueStore.getString("userId");
    config.versionCode = DeviceInfo.getVersionCode(appContext);
    config.lastCheckinTime = KeyValueStore.getLong("sp_key_last_checkin_time");
    if (TextUtils.isEmpty(KeyValueStore.getString("checkin_key"))) {
      KeyValueStore.putString("checkin_key", "_CI");
    }

    eventQueue.schedulePoll();

    if (idFetcher == null) {
      idFetcher = new IdFetcher();
    }
    // With no user id yet, an id fetch always runs. Once a user id exists, a fetch is tried on
    // each start only while "gaid" is still empty, at most 3 times in total. For example, a
    // counter of 2 with an empty gaid fetches and stores 3, and later starts skip the fetch.
    if (TextUtils.isEmpty(config.userId)) {
      idFetcher.fetch();
    } else {
      int gaidTimes = KeyValueStore.getInt("key_gaid_retry_times");
      if (gaidTimes < 3) {//尝试3次之后，就不再尝试去获取
        if (TextUtils.isEmpty(KeyValueStore.getString("gaid"))) {
          idFetcher.fetch();
          gaidTimes++;
          KeyValueStore.putInt("key_gaid_retry_times", gaidTimes);
        } else {
          KeyValueStore.putInt("key_gaid_retry_times", 3);//标记不尝试了
        }
      }
    }

    // Reapplies the server config cached by an earlier saveConfig call. The file name is keyed by
    // the process-name digest, so each process keeps its own copy.
    File configDir = appContext.getFilesDir();
    if (configDir.exists()) {
      String processNameMd5 = DeviceInfo.getProcessNameMd5(appContext);
      File cfgFile = new File(configDir, "config_json_" + processNameMd5 + ".txt");
      if (DebugFlags.verbose) {
        Logger.log("read Config file: " + cfgFile.getName() + ",exist: " + cfgFile.exists());
      }
      String configJsonStr = DeviceInfo.readFile(cfgFile);
      if (!TextUtils.isEmpty(configJsonStr)) {
        saveConfig(configJsonStr);//直接保存即可
      }
    }

    idFetcher.start();//可以开始工作了

    // Referrer and check-in work run only in the main process; other processes just record events.
    if (DeviceInfo.isMainProcess(appContext)) {
      if (task != null) {
        String referrer = KeyValueStore.getString("receive_reffer");
        String userId = config.userId;
        if (DebugFlags.debugEnabled) {
          Logger.log("===> SQL_KEY_RECEIVE_REFFER: " + referrer);
          Logger.log("===> userId: " + userId);
        }
        task.start(referrer, userId);
      }
      if (needsCheckin()) {
        CheckinTask.start();
      }
    }

    // replay the events queued before start() completed
    if (pendingEvents.size() > 0) {
      try {
        Vector<Event> tempEvents;
        synchronized (pendingEvents) {
          tempEvents = new Vector<Event>(pendingEvents);
          pendingEvents.clear();
        }
        // Takes from the front of the copy, so replayed events keep their arrival order; the lock
        // is held only while copying and clearing, not while inserting.
        for (int i = tempEvents.size(); i > 0; i--) {
          insertEvent(tempEvents.remove(0));
        }
      } catch (Exception ignored) {

      }
    }
  }

  /**
   * Double-checked locking; the volatile field makes a fully built instance visible to other
   * threads.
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
   * Accepts keys of 1 to 128 characters, all printable ASCII (32 to 126). For example, "a b"
   * passes, while a tab or "é" fails.
   */
  private boolean isValidKey(String key) {
    if (TextUtils.isEmpty(key))
      return false;
    int keyLen = key.length();
    if (keyLen > 128) {
      if (DebugFlags.debugEnabled) {
        Logger.log("the key's length: " + keyLen);
      }
      return false;
    }

    char[] keyChars = key.toCharArray();
    for (char ch : keyChars) {
      if (ch < 32 || ch >= 127) {
        if (DebugFlags.debugEnabled) {
          Logger.log("the key invalid char: " + ch);
        }
        return false;
      }
    }
    return true;
  }

  private void resetSendState() {
    executeOrder(DbOrderFactory.createSqlOrder(
        "UPDATE EventTable2 set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0",
        DbOrderType.ALYDBOrderTypeResetSendState));
  }

  /**
   * Sets the field first, so runStartupTasks can pick the id up even when start() hasn't run yet.
   * A change is persisted and triggers a new id fetch only when it differs from the id already in
   * config.
   */
  public void setCustomerId(String customerId) {
    this.customerId = customerId;

    if (AnalysisController.getInstance().getConfig() != null) {
      if (TextUtils.isEmpty(this.customerId)) {
        return;
      }

      String historyId = AnalysisController.getInstance().getConfig().customerId;
      if (TextUtils.isEmpty(historyId)) {
        String newId = this.customerId;
        KeyValueStore.putString("key_customer_id", newId);
        AnalysisController.getInstance().getConfig().customerId = newId;
        if (idFetcher != null) {
          idFetcher.fetch();
        }
        return;
      }

      if (!historyId.equals(customerId)) {

        String newId = this.customerId;
        KeyValueStore.putString("key_customer_id", newId);
        AnalysisController.getInstance().getConfig().customerId = newId;
        if (idFetcher != null) {
          idFetcher.fetch();
        }
      }
    }

  }

  /**
   * An empty id is ignored. The queue is resumed and listeners are told only when the id actually
   * changes, so calling this again with the same id does neither.
   */
  public void setUserId(String userId) {
    if (TextUtils.isEmpty(userId)) {
      return;//抛弃空的
    }
    if (TextUtils.isEmpty(config.userId) || !config.userId.equals(userId)) {
      getConfig().userId = userId;
      KeyValueStore.putString("userId", userId);
      if (!TextUtils.isEmpty(userId)) {
        eventQueue.resumePoll();
        notifyUserIdListeners();
      }
    }

    // Restarts the referrer task one second later on the controller thread, and only if it can
    // still fetch a referrer or one was already stored; handler must exist, so start() must have
    // run.
    if (referrerTask != null) {
      boolean canGetRef = referrerTask.canGetReferrer();
      if (canGetRef || !TextUtils.isEmpty(KeyValueStore.getString("receive_reffer"))) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {//start refer getter, after userId ok
            if (DebugFlags.verbose) {
              Logger.log("===> Reffer GetterTask will restart after userid ok.");
            }
            if (referrerTask != null) {
              referrerTask.restart();
            }
          }
        }, 1000);
      }
    }

  }

  public AnalysisConfig getConfig() {
    if (config == null) {
      config = new AnalysisConfig();
    }
    return config;
  }

  /**
   * Defaults to enabled. A key is off only when the server config lists it with an object whose
   * "open" is not "1". Because org.json's optString returns "" for a missing field, a listed entry
   * without "open" counts as disabled. For example, {"ev":{"open":"0"}} turns off "ev" but leaves
   * every other valid key on.
   */
  public boolean isSqlKeyEnabled(String sqlKey) {
    if (!isValidKey(sqlKey)) {
      return false;
    }
    if (config == null || config.sqlConfig == null) {
      return true;
    }
    Object val = config.sqlConfig.get("sql_keys");
    if (val == null || !(val instanceof Map)) {
      return true;
    }
    Map<String, Object> sqlKeys = (Map<String, Object>) val;//可能是空
    if (!sqlKeys.containsKey(sqlKey)) {//如果服务器没有该key，则认为相反，默认打开
      return true;
    }
    Object keyVal = sqlKeys.get(sqlKey);
    if (keyVal instanceof JSONObject) {
      String openVal = ((JSONObject) keyVal).optString("open");
      if (openVal != null) {
        return openVal.equals("1");
      }
    }
    return true;
  }

  /**
   * ***************Database************
   */

  public void executeOrder(DbOrder order) {
    // Orders are dropped silently if there is no database manager; everything else is handed to
    // its queue.
    if (order == null || dbManager == null) {
      return;
    }
    dbManager.addOrder(order);
  }

  @Override
  public void submit(DbOrderCallback callback, Object param) {
    if (dbManager == null) {
      return;
    }
    DbOrder sqlOrder = DbOrderFactory.createCallbackOrder(callback, param);
    dbManager.addOrder(sqlOrder);
  }

  public void insertEvent(Event event) {
    // Before start() succeeds, events are buffered instead of written. Once the buffer holds more
    // than 256 events, the 7 oldest are dropped before each new one is added.
    if (event == null || dbManager == null || !started) {
      if (event != null) {
        if (pendingEvents.size() > 256) {//防止过多
          for (int i = 1; i < 8; i++) {
            pendingEvents.remove(0);
          }
        }
        pendingEvents.add(event);
      }
      return;
    }
    DbOrder order = new DbOrder();
    order.type = DbOrderType.ALYDBOrderTypeInsertData;

    // Mutates the caller's event: the id is never null, the flag is forced to 1 (the same
    // sendState resetSendState restores), and a zero timestamp becomes the current time.
    if (event.eventId == null) {
      event.eventId = "";//不使用NULL
    }
    if (event.flag != 1) {
      event.flag = 1;
    }
    if (event.timestamp == 0) {
      event.timestamp = System.currentTimeMillis();
    }
    // Text values go through escapeSql, so a null name or value is stored as the text "null". A
    // name such as it's becomes 'it''s'. flag, level and timestamp are written unquoted as
    // numbers.
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ");
    sb.append("EventTable2");
    sb.append("(key, sendState, value, msgKey, level, date) VALUES ('");
    sb.append(escapeSql(event.name)).append('\'').append(',');
    sb.append(event.flag).append(',').append('\'');
    sb.append(escapeSql(event.value)).append('\'').append(',').append('\'');
    sb.append(escapeSql(event.eventId)).append('\'').append(',');
    sb.append(event.level).append(',');
    sb.append(event.timestamp).append(')');

    order.sql = sb.toString();
    order.tableName = "EventTable2";
    dbManager.addOrder(order);
  }

  // doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSql(Object value) {
    return String.valueOf(value).replace("'", "''");
  }

  @Override
  public void onKeyCommitted(String tableName) {
    if (DebugFlags.verbose) {
      Logger.log("onDBInserted call for tableName:" + tableName);
    }
    if (lastInsertTime > 0) {
      long dTime = System.currentTimeMillis() - lastInsertTime;
      if (dTime < 12) {
        if (DebugFlags.verbose) {
          Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + dTime);
        }
        return;
      }
    }
    lastInsertTime = System.currentTimeMillis();
    if (DebugFlags.verbose) {
      Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
    }
    if (eventQueue != null) {
      eventQueue.schedulePoll();
    }
  }

  @Override
  public boolean checkUserId() {//ready: now as check uid
    AnalysisConfig config = getConfig();
    return !TextUtils.isEmpty(config.userId);
  }

  /**
   * Each value of the "keys" object is reparsed from its text form as a JSONObject. Entries that
   * aren't objects are skipped one by one, while unparsable input as a whole yields an empty map.
   */
  private Map<String, JSONObject> parseSqlKeys(String keyVal) {
    Map<String, JSONObject> keys = new ConcurrentHashMap<String, JSONObject>();
    if (!TextUtils.isEmpty(keyVal)) {
      try {
        JSONObject keysJson = new JSONObject(keyVal);
        Iterator<String> iterator = keysJson.keys();
        while (iterator.hasNext()) {
          final String key = iterator.next();
          Object val = keysJson.get(key);
          String strVal = val.toString();
          try {
            keys.put(key, new JSONObject(strVal));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return keys;
  }

  /**
   * Prefers the reconciled id held in config and falls back to the value passed to setCustomerId.
   */
  public String getCustomerId() {
    String customerId;
    if (getInstance().getConfig() == null) {
      customerId = this.customerId;
    } else {
      customerId = getInstance().getConfig().customerId;
      if (TextUtils.isEmpty(customerId)) {
        customerId = this.customerId;
      }
    }
    return customerId;
  }

  /**
   * The raw string is written to the per-process cache file before it is parsed, so text that
   * fails to parse is still cached while sqlConfig keeps its previous contents. On success,
   * sqlConfig is cleared and refilled under its lock, with "config_ver" ("" when absent) and the
   * parsed key map.
   */
  public void saveConfig(String configJsonStr) {
    if (TextUtils.isEmpty(configJsonStr) || "null".equals(configJsonStr)) {
      return;
    }
    try {
      File dir = appContext.getFilesDir();
      if (!dir.exists()) {
        dir.mkdirs();
      }
      String processNameMd5 = DeviceInfo.getProcessNameMd5(appContext);
      File configFile = new File(dir, "config_json_" + processNameMd5 + ".txt");
      if (DebugFlags.verbose) {
        Logger.log("setConfig saved file: " + configFile.getName() + ",exist: " + configFile.exists());
      }
      DeviceInfo.writeFile(configJsonStr, configFile);

      JSONObject json = new JSONObject(configJsonStr);

      String ver = json.optString("config_ver");
      String keys = json.optString("keys");

      if (DebugFlags.verbose) {
        Logger.log("ver:" + ver);
        Logger.log("keys:" + keys);
      }

      if (config.sqlConfig == null) {
        config.sqlConfig = new ConcurrentHashMap<String, Object>();
      }

      Map<String, JSONObject> sqlKeys = parseSqlKeys(keys);

      synchronized (config.sqlConfig) {
        config.sqlConfig.clear();
        config.sqlConfig.put("sql_config_ver", ver);
        config.sqlConfig.put("sql_keys", sqlKeys);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Takes effect at once in config and the store; if called before start(), runStartupTasks
   * persists it again.
   */
  public void disableAccessPrivacyInfo() {
    privacyDisabled = true;
    if (AnalysisController.getInstance().getConfig() != null) {
      KeyValueStore.putInt("key_disable_access_privacy_info", 1);
      AnalysisController.getInstance().getConfig().privacyDisabled = true;
    }
  }

  private void notifyUserIdListeners() {
    // Listeners are called on a snapshot taken under the list's lock, so a listener can change the
    // list without breaking the iteration.
    if (userIdListeners == null || TextUtils.isEmpty(config.userId)) {
      return;
    }

    try {
      ArrayList<UserIdListener> tempListeners = new ArrayList<UserIdListener>();
      synchronized (userIdListeners) {
        tempListeners.addAll(userIdListeners);
      }
      for (UserIdListener listener : tempListeners) {
        listener.onUserIdReady(config.userId);
      }
    } catch (Exception ignored) {

    }

  }

  @Override
  public boolean isNetworkConnected() {
    // Before start() sets the context, the network is reported as connected.
    return appContext != null ? DeviceInfo.isNetworkConnected(appContext) : true;
  }

  /**
   * If debugging is not already on, including through start()'s debugstate, it is switched on when
   * a log.txt file exists in the app's data directory.
   */
  private void checkDebugFlag() {
    if (!DebugFlags.debugEnabled) {
      try {
        String path = PathUtil.getDataDir(appContext);
        Logger.log("xxx ==> dataDir: " + path);
        if (!TextUtils.isEmpty(path)) {
          File dataDir = new File(path);
          if (dataDir.exists()) {
            File logFile = new File(dataDir, "log.txt");
            DebugFlags.debugEnabled = logFile.exists();
            Logger.log("xxx ==> dataDir exist: " + DebugFlags.debugEnabled);
          } else {
            Logger.log("xxx ==> dataDir path not exist ");
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public Context getContext() {
    return appContext;
  }

  /**
   * Has a side effect: with no recorded check-in, it records the current time and returns true, so
   * a second call soon after returns false. Otherwise it is true once more than 21595000 ms (about
   * 6 hours) have passed since the last record.
   */
  public boolean needsCheckin() {
    boolean isNeeded = false;
    if (config != null) {
      if (config.lastCheckinTime == 0) {//should update and save
        recordCheckin();
        isNeeded = true;
      } else {
        long period = System.currentTimeMillis() - config.lastCheckinTime;
        if (period > 21595000) {
          isNeeded = true;
        }
      }
    }
    return isNeeded;
  }

  public void recordCheckin() {
    if (config != null) {
      KeyValueStore.putLong("sp_key_last_checkin_time", System.currentTimeMillis());
      config.lastCheckinTime = System.currentTimeMillis();
    }
  }

  /**
   * Only the first call does any work. started is set before the startup tasks are posted, so
   * events from then on go straight to the database, while earlier ones wait in pendingEvents.
   * Startup then runs on the controller thread, and failures anywhere are swallowed.
   */
  public void start(Context context, String appKey, String customerId, boolean debugstate, ReferrerTask refTask) {
    if (started) {
      return;
    }
    try {
      initContext(context);
      referrerTask = refTask;
      DebugFlags.debugEnabled = debugstate;
      config.initCustomerId = customerId;
      config.appKey = appKey;
      // The database file name includes the process-name digest, so each process opens its own
      // database, at schema version 4.
      String dbName = "channelTable" + DeviceInfo.getProcessNameMd5(appContext) + ".db";
      dbManager.open(appContext, dbName, 4);
      dbManager.registerCallback("EventTable2", this);
      started = true;
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            runStartupTasks(referrerTask);
          } catch (Throwable ignored) {
          }
        }
      }, 0);
    } catch (Throwable ignored) {

    }
  }
}
