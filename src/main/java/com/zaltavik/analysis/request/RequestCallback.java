/*
 * Completion hook that BaseRequest calls on its worker thread once per execution.
 */
package com.zaltavik.analysis.request;

/**
 * 请求完成的回调：应答内容与 http 状态码（网络错误时为 0）
 */
public interface RequestCallback {
    void onComplete(String result, int httpCode);
}
