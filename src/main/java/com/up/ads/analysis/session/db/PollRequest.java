/*
 * Marker for one database poll, stamped with its creation time in milliseconds by create().
 */
package com.up.ads.analysis.session.db;

/**
 * 一次轮询数据库的请求
 */
public class PollRequest {

	public long timestamp;

	public static PollRequest create() {
		PollRequest request = new PollRequest();
		request.timestamp = System.currentTimeMillis();
		return request;
	}
}
