/*
 * Implemented by the upload queue, which gets a database listener and then polls and sends stored
 * events.
 */
package com.zaltavik.analysis.upload;

/**
 * 事件上传队列
 */
public interface EventCache {

    void setListener(DbInsertListener listener);

    /** 轮询数据库，上传等待发送的事件 */
    void upload();

    /** userId 可用后恢复上传 */
    void onUserIdChanged();
}
