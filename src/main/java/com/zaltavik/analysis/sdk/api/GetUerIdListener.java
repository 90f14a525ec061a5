/*
 * Receives a userId; listeners are registered through the controller.
 */
package com.zaltavik.analysis.sdk.api;

public interface GetUerIdListener {
    void onSuccess(String userId);
}
