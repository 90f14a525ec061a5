/*
 * Launcher screen of the demo that sets up the ad SDK and links to the per-format demo screens.
 * onCreate sets the customer id from the Android ID and enables debug logging. It then asks the
 * SDK whether the user is in the EU. On the EU path, either privacy callback calls initUpAdsSdk;
 * otherwise initUpAdsSdk is called directly, so every path ends in initialization. initUpAdsSdk
 * initializes the SDK for the foreign zone, sets the AB test config, and starts three independent
 * polls that fill the token, GAID and open id fields. The removeBanner flag links the banner shown
 * by one button to its removal in onDestroy.
 */
package com.up.ads.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.up.ads.UPAdsSdk;
import com.up.ads.UPInterstitialAd;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.ads.tool.Helper;
import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;
import com.up.channel.UpAnalysis;

import org.json.JSONObject;

public class MainForeignActivity extends Activity {
    /**
     * Same tag as VideoActivity, so logs from both screens can be filtered together.
     */
    private static final String TAG = "AdsSdk_demo";
    Button btnBanner;
    Button btnInterstitial;
    Button btnGetConfig;
    Button btnVideo;
    Button btnBottomBanner;
    /**
     * True only after the top banner has been shown, so onDestroy removes the banner only when one
     * was requested.
     */
    boolean removeBanner;

    EditText tvGaid;
    EditText tvOpenid;
    EditText tvToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //设置customerId
        UPAdsSdk.setCustomerId(getAndroidId());
        
        //打开调试日志
        UPAdsSdk.setDebuggable(true);

        //检测是否是欧盟用户
        UPAdsSdk.isEuropeanUnionUser(MainForeignActivity.this, new UPAdsSdk.UPEuropeanUnionUserCheckCallBack() {
            @Override
            public void isEuropeanUnionUser(boolean is_eu) {
                // Both privacy outcomes lead to the same initialization; only the EU path waits
                // for the privacy callback before it runs.
                if(is_eu) {
                    //是欧盟用户发出请求告知隐私状态
                    Log.i(TAG, "isEuropeanUnionUser: 是欧盟用户");
                    UPAdsSdk.notifyAccessPrivacyInfoStatus(MainForeignActivity.this, new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                        @Override
                        public void onAccessPrivacyInfoAccepted() {
                            Log.i(TAG, "onAccessPrivacyInfoAccepted: ..............................");
                            //初始化广告sdk
                            initUpAdsSdk();
                        }

                        @Override
                        public void onAccessPrivacyInfoDefined() {
                            Log.i(TAG, "onAccessPrivacyInfoDefined: ..............................");
                            //初始化广告sdk
                            initUpAdsSdk();
                        }
                    });
                }
                else {
                    Log.i(TAG, "isEuropeanUnionUser: 不是欧盟用户");
                    //非欧盟用户,直接初始化广告sdk
                    initUpAdsSdk();
                }
            }
        });

        tvToken = findViewById(R.id.tvToken);
        tvGaid = findViewById(R.id.tvGaid);
        tvOpenid = findViewById(R.id.tvOpenId);
        btnBanner = findViewById(R.id.btnBanner);
        btnBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainForeignActivity.this,
                        BannerActivity.class);
                startActivity(intent);
            }
        });

        btnInterstitial = findViewById(R.id.btnInterstitial);
        btnInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainForeignActivity.this,
                        InterstitialActivity.class);
                startActivity(intent);
            }
        });

        btnVideo = findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainForeignActivity.this,
                        VideoActivity.class);
                startActivity(intent);
            }
        });

        btnGetConfig = findViewById(R.id.btnGetConfig);
        btnGetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //abtest示例，pass这个字段，可以自己填写
                JSONObject abt_config = UPAdsSdk.getAbtConfig("pass");
                // The key may have no config, in which case null is logged instead of being
                // dereferenced.
                if(abt_config != null) {
                    Log.i(TAG, "abtest abt_config: " + abt_config.toString());
                } else {
                    Log.i(TAG, "abtest abt_config is null");
                }
            }
        });

        btnBottomBanner = findViewById(R.id.btnBottomBanner);
        btnBottomBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //展示线上的banner
                UPGameEasyBannerWrapper.getInstance().initGameBannerWithActivity(MainForeignActivity.this);
                // The placement id here must match the one removed in onDestroy, or the banner
                // would stay attached.
                UPGameEasyBannerWrapper.getInstance().showTopBannerAtADPlaceId("banner_aaa");
                removeBanner = true;
            }
        });

        findViewById(R.id.btnShowInter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ad object is built on each click, using the same placement id as
                // InterstitialActivity. Nothing here loads it; it is shown only if isReady reports
                // true.
                UPInterstitialAd interAd = new UPInterstitialAd(MainForeignActivity.this, "sample_inter");
                if (interAd.isReady()) {
                    interAd.show();
                }else {
                    Toast.makeText(MainForeignActivity.this, "sample_inter not ready", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnShowVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The placement id is given to show rather than to getInstance; VideoActivity gets
                // its instance the same way but shows a different placement id.
                UPRewardVideoAd videoAd = UPRewardVideoAd.getInstance(MainForeignActivity.this);
                if (videoAd.isReady()) {
                    videoAd.show("sample_vido");
                }else {
                    Toast.makeText(MainForeignActivity.this, "sample_vido not ready", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void initUpAdsSdk() {
        // Each poll's new Handler() binds to the looper of the thread that runs this Runnable,
        // which decides where the polling callbacks run.
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                //初始化广告sdk,传入所在地区区域参数
                //UPAdsGlobalZone.UPAdsGlobalZoneDomestic 为国内地区参数
                //UPAdsGlobalZone.UPAdsGlobalZoneForeign  为国外地区参数
                UPAdsSdk.init(MainForeignActivity.this, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
                UPAdsSdk.initAbtConfigJson("wt_8080", true, 100, "upltv", "M", 80, new String[]{"tag1", "tag2"});

                // The three polls run independently; each keeps rescheduling itself until its own
                // value appears, so the fields can fill in any order.
                getStatoken();
                getGaid();
                getOpenid();
            }
        });
    }

    // Polls every 2 seconds until the id is available, then shows it; stops once the activity is destroyed
    private void getStatoken() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the polling chain once the activity is gone; without it the poll would keep
                // rescheduling and write to views of a destroyed activity.
                if (isDestroyed()) {
                    return;
                }
                String statoken = UpAnalysis.getUserId(getApplicationContext());
                // Null and empty both mean "not yet", so another 2000 ms attempt is queued. For
                // example, a token that appears at 5 s is seen on the third attempt, at 6 s.
                if (TextUtils.isEmpty(statoken)) {
                    getStatoken();
                }else {
                    Log.i(TAG, "sta_token: " + statoken);
                    Log.i(TAG, "sta_token: " + statoken);
                    Log.i(TAG, "sta_token: " + statoken);
                    tvToken.setText(statoken);
            }
            }
        },2000);
    }
    /**
     * Same polling pattern as getStatoken, reading the advertising id from DeviceInfoHelper into
     * tvGaid.
     */
    private void getGaid() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                String gaid = DeviceInfoHelper.getGaid(getApplicationContext());
                if (TextUtils.isEmpty(gaid)) {
                    getGaid();
                }else {
                    Log.i(TAG, "gaid: " + gaid);
                    Log.i(TAG, "gaid: " + gaid);
                    Log.i(TAG, "gaid: " + gaid);
                    tvGaid.setText(gaid);
            }
            }
        },2000);
    }
    /**
     * Same polling pattern again, reading the open id from the SDK into tvOpenid.
     */
    private void getOpenid() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                String openid = UPAdsSdk.getOpenId(getApplicationContext());
                if (TextUtils.isEmpty(openid)) {
                    getOpenid();
                }else {
                    Log.i(TAG, "openid: " + openid);
                    Log.i(TAG, "openid: " + openid);
                    Log.i(TAG, "openid: " + openid);
                    tvOpenid.setText(openid);
            }
            }
        },2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each demo screen forwards onResume to the SDK in the same way.
        UPAdsSdk.onApplicationResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared after removal, so the banner is removed at most once per banner
        // shown.
        if(removeBanner) {
            UPGameEasyBannerWrapper.getInstance().removeGameBannerAtADPlaceId("banner_aaa");
            removeBanner = false;
        }
    }

    /**
     * Returns the ANDROID_ID setting, or the empty string if the lookup throws. onCreate passes
     * the result as the customer id.
     */
    public String getAndroidId() {
        String androidId = "";
        try{
            androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch(Throwable t) {

        }
        return androidId;
    }

}
