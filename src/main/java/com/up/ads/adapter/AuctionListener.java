/*
 * Callbacks for an auction outcome, each with the request id and the adapter it concerns.
 */
package com.up.ads.adapter;

/**
 * 竞价回调
 */
public interface AuctionListener {
    void onCallAuctionSuccess(String requestId, AdAdapter adapter);

    void onCallAuctionFail(String requestId, AdAdapter adapter);
}
