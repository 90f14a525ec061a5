/*
 * Contract that every ad adapter implements for loading with a listener, showing, readiness,
 * teardown and preload recycling.
 */
package com.up.ads;

import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.load.AdLoadListener;

/**
 * 广告适配器接口
 */

public interface AdAdapter {

	void load(AdLoadListener listener);

	void show();

	String getType();

	AdType getAdType();

	boolean isReady();

	void destroy();

	void restoreForPreload();

	void recycleForPreload();
}
