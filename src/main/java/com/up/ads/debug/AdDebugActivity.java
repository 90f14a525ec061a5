/*
 * Debug screen for one ad type: show() passes the type's enum name in the intent, onCreate keeps
 * only the current configs of that type, and each list row shows the placement name, whether its
 * request strategy reports any ready network, the ready network names, and the events
 * AdEventReporter kept for that placement.
 */
package com.up.ads.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.up.ads.R;
import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.manager.strategy.RequestStrategyFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 调试界面：某类广告（插屏或激励视频）在当前配置中的广告位，各自是否可展示、已加载的联盟与记录的事件
 */
public class AdDebugActivity extends Activity {

    private static final String EXTRA_AD_TYPE = "ad_type";

    public static void show(Activity activity, AdType type) {
        // The type travels by name so valueOf in onCreate can rebuild it; a missing extra or an
        // unknown name makes valueOf throw there.
        activity.startActivity(new Intent(activity, AdDebugActivity.class).putExtra(EXTRA_AD_TYPE, type.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_debug);
        AdType type = AdType.valueOf(getIntent().getStringExtra(EXTRA_AD_TYPE));
        ((TextView) findViewById(R.id.ad_debug_title)).setText(type.name());
        // Built once per onCreate; placements added to the config later appear only after the
        // activity is recreated.
        final List<AdConfig> placements = new ArrayList<AdConfig>();
        for (AdConfig config : AdConfigManager.getInstance().getConfigs()) {
            if (config.getAdType() == type) placements.add(config);
        }
        ((ListView) findViewById(R.id.ad_debug_listView)).setAdapter(
                new ArrayAdapter<AdConfig>(this, R.layout.ad_play_fragment_debug_item, placements) {
                    @Override
                    public View getView(int position, View view, ViewGroup parent) {
                        if (view == null) {
                            // Recycled rows are reused, so every field is set again on each call.
                            view = getLayoutInflater().inflate(R.layout.ad_play_fragment_debug_item, parent, false);
                        }
                        AdConfig config = placements.get(position);
                        // RequestStrategyFactory.create also re-applies this config to the cached
                        // strategy for the placement, so drawing a row has that effect too.
                        List<String> ready = new ArrayList<String>(RequestStrategyFactory.create(config).getReadyAffNames());
                        ((TextView) view.findViewById(R.id.ad_debug_placement)).setText(config.getName());
                        ((TextView) view.findViewById(R.id.ad_debug_ready)).setText(ready.isEmpty() ? "not ready" : "ready");
                        ((TextView) view.findViewById(R.id.ad_debug_union)).setText(TextUtils.join(", ", ready));
                        ((TextView) view.findViewById(R.id.ad_debug_status)).setText(
                                TextUtils.join("\n", AdEventReporter.getRecords(config.getName())));
                        return view;
                    }
                });
    }
}
