/*
 * Shows a GDPR dialog that cannot be dismissed and reports the user's choice once. The caller
 * stores a callback through setCallback before starting the activity. The positive button reports
 * accepted, the negative button reports the Defined outcome, and either one closes the activity.
 */
package com.up.ads.wrapper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.up.ads.R;
import com.up.ads.UPAdsSdk;

/**
 * GDPR 授权对话框：同意或拒绝后回调并关闭
 */
public class UPAccessPrivacyInfoNotifyActivity extends Activity {

    /**
     * Static, so it survives between setCallback and onCreate and holds at most one pending
     * callback.
     */
    private static UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback;

    public static void setCallback(UPAdsSdk.UPAccessPrivacyInfoStatusCallBack statusCallBack) {
        callback = statusCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because of setCancelable(false), back presses and outside touches do not close the
        // dialog; only the two buttons end it.
        new AlertDialog.Builder(this, R.style.UpAlertDialogStyle)
                .setMessage(R.string.ad_gdpr_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ad_gdpr_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(R.string.ad_gdpr_define, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .show();
    }

    private void answer(boolean accepted) {
        UPAdsSdk.UPAccessPrivacyInfoStatusCallBack statusCallBack = callback;
        // Cleared before calling out, so each stored callback fires at most once. With no callback
        // stored, the activity simply finishes.
        callback = null;
        if (statusCallBack != null) {
            if (accepted) {
                statusCallBack.onAccessPrivacyInfoAccepted();
            } else {
                statusCallBack.onAccessPrivacyInfoDefined();
            }
        }
        finish();
    }
}
