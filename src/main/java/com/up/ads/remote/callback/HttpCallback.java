/*
 * Callback pair for an asynchronous request: onSuccess carries the response data and onFailed
 * carries the error.
 */
package com.up.ads.remote.callback;

/**
 * 网络请求的结果回调
 */
public interface HttpCallback<T> {
    void onSuccess(T data);

    void onFailed(Exception e);
}
