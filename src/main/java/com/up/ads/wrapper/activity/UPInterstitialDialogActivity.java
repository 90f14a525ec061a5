/*
 * Shows the ad_activity_dialog layout after an interstitial closes. Its OK button only finishes
 * the activity and reports nothing back.
 */
package com.up.ads.wrapper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.up.ads.R;

/**
 * 关闭插屏广告后的去广告提示
 */
public class UPInterstitialDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_dialog);
        findViewById(R.id.ad_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
