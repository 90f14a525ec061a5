/*
 * Keeps the GDPR answer and the EU-user flag in step between local preferences and the server.
 * init first lets AccessPrivacyInfoManager start the EU lookup. It then fetches the server's
 * stored answer, but only while the local status is still Unknown (0). checkEuropeanUnion caches
 * its result under KEY_IS_EU, and answer posts every result to the main thread.
 */
package com.up.ads.remote;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.remote.callback.HttpCallback;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.Helper;
import com.up.ads.tool.SpHelper;

/**
 * GDPR：是否欧盟用户，授权状态与服务器同步
 */
public class PrivacyInfoRequest {

    /** 本地还不知道授权状态时，取服务器保存的状态 */
    public static void init(final Context context) {
        AccessPrivacyInfoManager.init(context);
        // Once the user has answered on this device (Accepted or Defined), no request is made and
        // the server value is never used.
        if (SpHelper.getInt(context, AccessPrivacyInfoManager.KEY_STATUS)
                != AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.ordinal()) {
            return;
        }
        RemoteRequest.getGdprConfig(new HttpCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    int status = Integer.parseInt(data.trim());
                    // The local value is read again because the user may have answered while the
                    // request was in flight. Only a positive server status replaces a
                    // still-Unknown local one. A reply such as "abc" fails to parse and is
                    // ignored.
                    if (status > 0 && SpHelper.getInt(context, AccessPrivacyInfoManager.KEY_STATUS) == 0) {
                        SpHelper.putInt(context, AccessPrivacyInfoManager.KEY_STATUS, status);
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            @Override
            public void onFailed(Exception e) {
            }
        });
    }

    public static void saveStatus(Context context, int status) {
        RemoteRequest.saveGdprConfig(status);
    }

    /** 是否欧盟用户：查询过就用保存的结果；查询失败时按非欧盟回答，不保存 */
    public static void checkEuropeanUnion(final Context context, final UPAdsSdk.UPEuropeanUnionUserCheckCallBack callBack) {
        if (SpHelper.contains(context, AccessPrivacyInfoManager.KEY_IS_EU)) {
            answer(callBack, SpHelper.getBoolean(context, AccessPrivacyInfoManager.KEY_IS_EU));
            return;
        }
        RemoteRequest.checkGdprIp(new HttpCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // Only the exact reply "1" marks an EU user; any other body, such as "0" or " 1",
                // stores false.
                boolean isEu = "1".equals(data);
                SpHelper.putBoolean(context, AccessPrivacyInfoManager.KEY_IS_EU, isEu);
                answer(callBack, isEu);
            }

            @Override
            public void onFailed(Exception e) {
                // Failure answers non-EU but stores nothing, so KEY_IS_EU stays absent and the
                // next call queries again.
                answer(callBack, false);
            }
        });
    }

    private static void answer(final UPAdsSdk.UPEuropeanUnionUserCheckCallBack callBack, final boolean isEu) {
        // Null callbacks, as passed by AccessPrivacyInfoManager.init, are skipped.
        if (callBack != null) {
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callBack.isEuropeanUnionUser(isEu);
                }
            });
        }
    }
}
