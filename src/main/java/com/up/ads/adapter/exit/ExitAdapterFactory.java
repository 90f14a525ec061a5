/*
 * Turns an exit platform name into the shared singleton adapter for either the inner single or the
 * inner list exit ad.
 */
package com.up.ads.adapter.exit;

import android.content.Context;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.common.AdAdapterFactory;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.exit.inner.InnerListExitAdapter;
import com.up.ads.adapter.exit.inner.InnerSingleExitAdapter;

public class ExitAdapterFactory extends AdAdapterFactory {

    @Override
    public AdAdapter createAdapter(Context ctx, String platformName) {

        // Any other name gives null; a null platformName throws here because equals is called on
        // it.
        if(platformName.equals(AdPlatform.EXIT_INNER_SINGLE.getPlatformName())){
            return InnerSingleExitAdapter.getInstance();

        }else if(platformName.equals(AdPlatform.EXIT_INNER_LIST.getPlatformName())){
            return InnerListExitAdapter.getInstance();
        }
        return null;
    }

}
