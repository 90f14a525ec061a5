/*
 * Uploads stored events, polling after inserts and resuming once a userId exists.
 */
package com.up.ads.analysis.session;

/**
 * 事件上传队列
 */
public interface EventQueue {

    void setDbSession(DbSession dbSession);

    /** 有新事件入库：轮询数据库，上传等待发送的事件 */
    void schedulePoll();

    /** userId 可用后恢复上传 */
    void resumePoll();
}
