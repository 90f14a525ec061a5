/*
 * What the upload queue needs from its owner: running callbacks on the database thread, and checks
 * for a userId and a network connection.
 */
package com.up.ads.analysis.session;

import com.up.ads.analysis.database.order.DbOrderCallback;

/**
 * 上传队列对数据库与控制器的访问
 */
public interface DbSession {

    /** 在数据库线程执行回调 */
    void submit(DbOrderCallback callback, Object param);

    /** 是否已取得 userId */
    boolean checkUserId();

    boolean isNetworkConnected();
}
