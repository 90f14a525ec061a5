/*
 * Demo of a reward video ad tied to a small simulated game. Load requests the video and enables
 * the Video button on success. Play starts a 5 second round that ends in gameOver, which enables
 * the Video button only if the ad is ready. Showing the video and getting a reward callback adds
 * 300 coins on the UI thread. The Handler kept for the round and the ad object are both cleaned up
 * in onDestroy.
 */
package com.up.ads.demo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.up.ads.UPAdsSdk;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

public class VideoActivity extends Activity {
    private static final String TAG = "AdsSdk_demo";
    Button btnPlay;
    Button btnVideo;
    Button btnLoad;
    Button btnTestView;
    TextView text;
    TextView title;
    TextView coin;
    /**
     * Held only in memory: reset to 0 in onCreate and raised by 300 per reward, so it is lost when
     * the activity is recreated.
     */
    private int coins;

    /**
     * Obtained through getInstance, the same way MainForeignActivity gets its video ad; destroyed
     * in onDestroy.
     */
    UPRewardVideoAd mVideoAd;
    /**
     * Set on each Play click and kept so onDestroy can cancel a pending game-over.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        btnPlay = findViewById(R.id.btnPlay);
        btnVideo = findViewById(R.id.btnVideo);
        btnLoad = findViewById(R.id.btnLoad);
        btnTestView = findViewById(R.id.btnTestView);
        text = findViewById(R.id.text);
        title = findViewById(R.id.title);
        coin = findViewById(R.id.coin);
        title.setText(getPackageName());

        // Stays disabled until a load succeeds or gameOver finds the ad ready.
        btnVideo.setEnabled(false);
        coins = 0;

        mVideoAd = UPRewardVideoAd.getInstance(this);
        mVideoAd.setUpVideoAdListener(new UPRewardVideoAdListener() {
            @Override
            public void onVideoAdDisplayed() {

            }

            @Override
            public void onVideoAdClicked() {

            }

            @Override
            public void onVideoAdClosed() {
                Log.i(TAG, "onVideoAdClosed: ");
            }

            @Override
            public void onVideoAdReward() {
                Log.i(TAG, "onVideoAdReward: ");
                // Posted with runOnUiThread so coins and the coin view are only changed on the UI
                // thread; two rewards take the count from 0 to 300 to 600.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoActivity.this, "发奖励发奖励发奖励", Toast.LENGTH_LONG).show();
                        coins += 300;
                        coin.setText(coins + " coins");
                    }
                });
            }

            @Override
            public void onVideoAdDontReward(String reason) {
                Log.w(TAG, "onVideoAdDontReward: " + reason);
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                text.setText("playing ... ...");
                // Play stays off until gameOver, so at most one game-over timer is pending at a
                // time and the handler field always refers to it.
                btnPlay.setEnabled(false);
                btnVideo.setEnabled(false);
                handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gameOver();
                    }
                }, 5000);
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before showing; only a later load success or gameOver with a ready ad
                // turns it back on.
                btnVideo.setEnabled(false);
                showAd();
            }
        });

        btnTestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTestView();
            }
        });

        btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                text.setText("loading ... ...");
                // Kept off while loading, so the video cannot be shown from a stale ready state
                // during a new request.
                btnVideo.setEnabled(false);
                mVideoAd.load(new UPRewardVideoLoadCallback() {
                    @Override
                    public void onLoadSuccessed() {
                        Log.i(TAG, "onLoadSuccessed: ");
                        text.setText("game");
                        Toast.makeText(VideoActivity.this, "视频广告加载成功", Toast.LENGTH_SHORT).show();
                        btnVideo.setEnabled(true);
                    }

                    @Override
                    public void onLoadFailed() {
                        Log.i(TAG, "onLoadFailed: ");
                        text.setText("game");
                        Toast.makeText(VideoActivity.this, "视频广告加载失败", Toast.LENGTH_SHORT).show();
                        btnVideo.setEnabled(false);
                    }
                });
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        UPAdsSdk.onApplicationResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is null if Play was never pressed. Removing all callbacks drops a pending
        // gameOver so it cannot touch views after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if ( mVideoAd != null) {
            mVideoAd.destroy();
        }
    }

    private void gameOver() {
        text.setText("game over");
        btnPlay.setEnabled(true);
        // After each round, the ad's readiness alone decides whether the Video button is offered.
        if (mVideoAd.isReady()) {
            btnVideo.setEnabled(true);
        }else {
            Toast.makeText(this, "视频广告没有加载成功", Toast.LENGTH_SHORT).show();
            btnVideo.setEnabled(false);
        }
    }

    private void showAd() {
        if(mVideoAd.isReady()) {
            // This placement id differs from the one MainForeignActivity passes to show.
            mVideoAd.show("TestDemo_Domestic");
        }
        else {
            Toast.makeText(this, "广告还没准备好", Toast.LENGTH_LONG).show();
        }
    }

    private void showTestView() {
        // Opens the SDK's video debug screen.
        UPRewardVideoAd.showVideoDebugActivity(this);
    }
}
