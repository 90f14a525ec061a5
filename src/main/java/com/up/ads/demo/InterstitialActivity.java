/*
 * Demo screen that loads and shows the "sample_inter" interstitial placement through one ad object
 * created in onCreate. Pressing Load disables that button and starts a load. The shared callback
 * then enables Show on success, or re-enables Load on failure. Closing a shown ad re-enables Load,
 * so each new show needs a fresh load. A separate button opens the SDK's interstitial debug
 * screen, and onResume forwards the resume event to the SDK.
 */
package com.up.ads.demo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.up.ads.UPAdsSdk;
import com.up.ads.UPInterstitialAd;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;

public class InterstitialActivity extends AppCompatActivity {

    Button mButtonLoadInter;
    Button mButtonShowInter;
    Button mButtonShow;
    Button mButtonTest;

    /**
     * Single ad object for placement "sample_inter", shared by the load button and both show
     * buttons.
     */
    UPInterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial);

        mButtonLoadInter = findViewById(R.id.buttonLoadInter);
        mButtonShowInter = findViewById(R.id.buttonShowInter);
        mButtonShow = findViewById(R.id.buttonShow);
        mButtonTest = findViewById(R.id.btnTestView);

        mButtonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UPInterstitialAd.showInterstitialDebugActivity(InterstitialActivity.this);
            }
        });


        // Passed to every load call; the placement id in each result is checked, so results for
        // other placements only produce a toast and leave the buttons unchanged.
        final UPInterstitialLoadCallback callback = new UPInterstitialLoadCallback() {
            @Override
            public void onLoadSuccessed(String placementId) {
                Toast.makeText(InterstitialActivity.this, placementId + " load success", Toast.LENGTH_SHORT).show();
                if(placementId.equals("sample_inter")) {
                    mButtonShowInter.setEnabled(true);
                }
            }

            @Override
            public void onLoadFailed(String placementId) {
                Toast.makeText(InterstitialActivity.this, placementId + " load failed", Toast.LENGTH_SHORT).show();
                if(placementId.equals("sample_inter")) {
                    // After a failure Show stays off and Load becomes pressable again, letting the
                    // user retry.
                    mButtonShowInter.setEnabled(false);
                    mButtonLoadInter.setEnabled(true);
                }
            }
        };

        mInterstitialAd = new UPInterstitialAd(this, "sample_inter");
        mInterstitialAd.setUpInterstitialAdListener(new UPInterstitialAdListener() {
            @Override
            public void onDisplayed() {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onClosed() {
                // Closing is the only way Load comes back after a successful load, so another ad
                // cannot be requested while a loaded one is waiting to be shown.
                mButtonLoadInter.setEnabled(true);
            }
        });

        mButtonLoadInter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so a second load cannot be started while one is
                // pending; the load callback or a close turns it back on.
                mButtonLoadInter.setEnabled(false);
                mInterstitialAd.load(callback);
            }
        });

        mButtonShowInter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens if the ad has not reported ready, so an early press is simply
                // ignored.
                if (mInterstitialAd != null && mInterstitialAd.isReady()) {
                    mInterstitialAd.show();
                    // Turned off after showing so the same loaded ad is not shown twice from this
                    // button.
                    mButtonShowInter.setEnabled(false);
                }
            }
        });

        mButtonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the Show Inter button, this one shows the ad without changing any button
                // state.
                if (mInterstitialAd != null && mInterstitialAd.isReady()) {
                    mInterstitialAd.show();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        UPAdsSdk.onApplicationResume();
    }
}
