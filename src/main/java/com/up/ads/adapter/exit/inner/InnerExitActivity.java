/*
 * Shows the in-house exit ad passed in through the static current field, in a single-image or list
 * layout chosen by its display type, and forwards each user action to the ad's listener. The
 * activity finishes at once when the ad is missing or not ready. Exit and cancel report their
 * click and then close, while more only reports. Tapping an ad reports a click, opens its
 * target_url, and closes the screen if the ad is set to auto close. close reports onAdClosed at
 * most once per activity, whichever path calls it.
 */
package com.up.ads.adapter.exit.inner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.up.ads.R;

import org.json.JSONObject;

import java.util.List;

/**
 * 自有退出广告的界面：单个大图或列表；退出、取消、更多、关闭，点击广告打开其目标地址
 */
public class InnerExitActivity extends Activity {

    /**
     * Must be set before the activity starts; onCreate copies it into ad, so later changes leave
     * an open screen untouched.
     */
    static InnerExitAd current;
    private InnerExitAd ad;
    /**
     * Guards onAdClosed, so back plus a button, or auto close after a click, reports the close
     * only once.
     */
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = current;
        // Finishing before any layout or listener call means a missing or unready ad produces
        // neither onAdShown nor onAdClosed.
        if (ad == null || !ad.isAdReady()) {
            finish();
            return;
        }
        final List<JSONObject> ads = ad.getAds();
        // Any display type other than single, null included, gets the list layout.
        boolean single = "single".equals(ad.getDisplayType());
        setContentView(single ? R.layout.ad_activity_exit_single : R.layout.ad_activity_exit_list);
        if (single) {
            findViewById(R.id.ad_inner_exit_single_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The single layout opens only the first ad of the list.
                    openAd(ads.get(0));
                }
            });
            bind(R.id.ad_inner_exit_single_button_yes, R.id.ad_inner_exit_single_button_cancel,
                    R.id.ad_inner_exit_single_button_more);
        } else {
            ListView list = findViewById(R.id.ad_inner_exit_list_list);
            list.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return ads.size();
                }

                @Override
                public Object getItem(int position) {
                    return ads.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(final int position, View view, ViewGroup parent) {
                    // Reuses a recycled row when given and inflates only for new rows; each bind
                    // resets both texts and the click listener for the new position.
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.ad_activity_exit_list_item, parent, false);
                    }
                    JSONObject item = ads.get(position);
                    ((TextView) view.findViewById(R.id.ad_inner_exit_list_item_title)).setText(item.optString("title"));
                    ((TextView) view.findViewById(R.id.ad_inner_exit_list_item_desc)).setText(item.optString("desc"));
                    view.findViewById(R.id.ad_inner_exit_list_item_free).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAd(ads.get(position));
                        }
                    });
                    return view;
                }
            });
            bind(R.id.ad_inner_exit_list_button_yes, R.id.ad_inner_exit_list_button_cancel,
                    R.id.ad_inner_exit_list_button_more);
            // Only the list layout has a separate close control; in the single layout the screen
            // closes through the buttons or back.
            findViewById(R.id.ad_inner_exit_list_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        ExitInnerListener listener = ad.getListener();
        // Fires after the layout is bound, once per created activity.
        if (listener != null) listener.onAdShown();
    }

    private void bind(int yes, int cancel, int more) {
        findViewById(yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad.getListener() != null) ad.getListener().onExitClicked();
                close();
            }
        });
        findViewById(cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad.getListener() != null) ad.getListener().onCancelClicked();
                close();
            }
        });
        findViewById(more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More reports the click but leaves the screen open.
                if (ad.getListener() != null) ad.getListener().onMoreClicked();
            }
        });
    }

    /** 打开广告的目标地址；配置为自动关闭时随即关闭 */
    private void openAd(JSONObject item) {
        if (ad.getListener() != null) ad.getListener().onAdClicked();
        // A missing target_url, or no app to handle the view intent, is swallowed, so the click is
        // still reported and auto close still runs.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("target_url")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
        if (ad.isAutoClose()) close();
    }

    private void close() {
        if (!closed) {
            closed = true;
            if (ad.getListener() != null) ad.getListener().onAdClosed();
        }
        // finish runs on every call, even after the first; only the listener call happens once.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as close, not as cancel or exit.
        close();
    }
}
