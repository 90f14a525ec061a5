/*
 * Defines a database manager that is opened once, accepts orders to execute, and lets callers
 * register callbacks by key.
 */
package com.up.ads.analysis.db.manager;

import android.content.Context;

import com.up.ads.analysis.db.callback.DbCallback;
import com.up.ads.analysis.database.order.DbOrder;

public interface DbManager {
    /**
     * 打开数据库
     */
    void open(Context context, String dbName, int version);

    /**
     * 新增指令
     */
    void addOrder(DbOrder order);

    /**
     * 注册回调
     */
    void registerCallback(String registerKey, DbCallback callback);
}
