package com.up.ads.adapter.exit.inner;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.exit.ExitAdListener;

public abstract class BaseExitAdapter extends AdAdapter {

    protected ExitAdListener listener;

    public void setListener(ExitAdListener listener){
        this.listener = listener;
    }

    @Override
    public AdType getAdType() {
        return AdType.EXIT;
    }

}
