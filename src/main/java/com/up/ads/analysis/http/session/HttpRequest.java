/*
 * Tracks upload of a list of event rows in parts of at most 50: getBody opens the next part at the
 * first unsent row, markSucceeded moves the sent count to that part's end, and a failed part is
 * resent through getRetryBody until three tries. The part bounds, sent count and try counter are
 * shared state, so getBody must be called before markSucceeded or the id and count getters, which
 * all read the current part.
 */
package com.up.ads.analysis.http.session;

import java.util.List;
import java.util.Map;

/**
 * 一次上传请求：数据库中的若干条事件，按每段最多 50 条分段发送。
 */
public class HttpRequest {

    private static final int PART_SIZE = 50;
    private static final int MAX_TRY_TIMES = 3;

    /** 事件行：ID, key, value */
    public List<Map<String, Object>> data;
    public int id;

    private int sent;        // 已发送成功的行数
    private int partStart;   // 当前分段的起止
    private int partEnd;
    private int partition;
    private int tryTimes;
    private boolean pending;

    @SuppressWarnings("unchecked")
    public HttpRequest(List data) {
        this.data = data;
    }

    /** 0: 尚未发送过，可与其他请求合并 */
    public int getMergeFlag() {
        // Returns 1 once any part has succeeded or a failure is pending, so only untouched
        // requests are merged.
        return sent > 0 || pending ? 1 : 0;
    }

    /** 是否还有未发送的数据 */
    public boolean isPersistent() {
        return data != null && sent < data.size();
    }

    public String getBody() {
        if (!isPersistent()) {
            return null;
        }
        partStart = sent;
        // Example: 120 rows give parts 0 to 50, 50 to 100, then 100 to 120.
        partEnd = Math.min(sent + PART_SIZE, data.size());
        partition++;
        return buildBody();
    }

    public String getRetryBody() {
        // No part has been opened yet, or the last one was empty, so a new part is started instead
        // of resending.
        if (partEnd <= partStart) {
            return getBody();
        }
        return buildBody();
    }

    private String buildBody() {
        StringBuilder sb = new StringBuilder();
        for (int i = partStart; i < partEnd; i++) {
            Object value = data.get(i).get("value");
            if (value != null) {
                sb.append(value);
            }
        }
        // A part whose rows all lack a value yields null, the same as having nothing left to send.
        return sb.length() == 0 ? null : sb.toString();
    }

    public void incrementTryTimes() {
        tryTimes++;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    /** 当前分段发送失败，等待重发 */
    public void markPending() {
        pending = true;
    }

    public boolean canRetry() {
        return data != null && !data.isEmpty();
    }

    public boolean isExpired() {
        return tryTimes >= MAX_TRY_TIMES;
    }

    /** 当前分段发送成功 */
    public void markSucceeded() {
        // Advancing sent makes the next getBody start after this part; tryTimes resets so each
        // part gets its own three tries.
        sent = partEnd;
        tryTimes = 0;
        pending = false;
    }

    public int getPriority() {
        return partition;
    }

    public int getItemCount() {
        return partEnd - partStart;
    }

    public String getIdList() {
        return ids(partStart, partEnd);
    }

    /** 最近一个分段的 ID 列表 */
    public String getEventIds() {
        return ids(partStart, partEnd);
    }

    /** 尚未发送成功的 ID 列表 */
    public String getFailedIds() {
        // Covers everything from the first unsent row to the end, not just the current part.
        return ids(sent, data == null ? 0 : data.size());
    }

    private String ids(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            // Each id is followed by a comma, including the last.
            sb.append(data.get(i).get("ID")).append(',');
        }
        return sb.toString();
    }
}
