package com.zaltavik.analysis.upload;

import com.up.ads.analysis.database.order.DbOrderCallback;

/**
 * 上传队列对数据库与控制器的访问
 */
public interface DbInsertListener {

    /** 在数据库线程执行回调 */
    void addCallbackOrder(DbOrderCallback callback, Object param);

    /** 网络是否可用 */
    boolean isNetworkConnected();

    /** 是否已取得 userId */
    boolean hasUserId();
}
