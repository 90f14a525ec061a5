/*
 * Defines the listener that is told the key of data that has just been committed.
 */
package com.up.ads.analysis.db.callback;

/**
 * 操作回调
 */
public interface DbCallback {

    public void onKeyCommitted(String key);

}
