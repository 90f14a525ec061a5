/*
 * Turns batches of rows into HTTP requests and sends them one at a time on the handler inherited
 * from SerialTaskQueue. submitData wraps rows in a request and enqueues it, then posts sendTask
 * after 50 ms unless a send loop is already running or scheduled. The loop merges mergeable
 * requests into the head request and sends its body through HttpSender. Depending on the result,
 * it removes the request, marks it pending for retry, or stops to wait for the network. The
 * session registers with NetworkMonitor and starts a new run when connectivity returns after such
 * a stop; results go to the RequestCallback, which also answers isConnected.
 */
package com.up.ads.analysis.http.session;

import com.up.ads.analysis.config.debug.DebugFlags;
import com.zaltavik.analysis.device.Logger;
import com.up.ads.analysis.session.SerialTaskQueue;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.up.ads.analysis.network.post.HttpSender;

import java.util.List;

public class HttpSession extends SerialTaskQueue<HttpRequest> implements NetworkCallback {
    /**
     * Receives each finished request and supplies the connectivity check that sendTask consults at
     * its start and after each failed send.
     */
    private RequestCallback callback;
    /**
     * Incremented under the write lock for each enqueued request, so ids start at 1 and follow
     * enqueue order.
     */
    private int requestCounter;
    /**
     * Set when a run stops for lack of connectivity; onNetworkChanged resumes sending only while
     * this is set.
     */
    private boolean waitingForNetwork;

    /**
     * 发送队列中请求的任务
     */
    private Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so that enqueueRequest or retryAfter can schedule another run.
            scheduled = false;
            // Without a callback, the connectivity check is skipped and sending goes ahead.
            if (callback != null && !callback.isConnected()) {//当前没有连接上网络，停止发送数据，等待网络链接上。
                waitingForNetwork = true;
                if (DebugFlags.debugEnabled) Logger.log("mTryExeHttpSendRequestRun，网络未连接，停止发送，等待网络");
                return;
            }

            waitingForNetwork = false;
            boolean goon = true;
            while (goon) {
                HttpRequest request;
                lockWrite();
                // Set on each pass under the write lock, so enqueueRequest does not post a second
                // run while this loop is draining.
                executing = true;
                int size = queue.size();
                if (DebugFlags.verbose) Logger.log("mTryExeHttpSendRequestRun list size: " + queue.size());
                if (size > 0) {
                    request = queue.get(0);
                    if (DebugFlags.verbose) Logger.log("mTryExeHttpSendRequestRun request: " + request + "，geTryTimes: " + request.getTryTimes());

                    HttpRequest nextRequest;
                    //合并可合并请求的数据
                    if (request.data != null && request.getMergeFlag() == 0 && request.data.size() < 50) {
                        for (int i = 1; i < size && request.data.size() < 50; ) {
                            nextRequest = queue.get(i);
                            if (nextRequest.data != null && nextRequest.getMergeFlag() == 0) {
                                request.data.addAll(nextRequest.data);
                                queue.remove(nextRequest);
                                size = queue.size();
                            } else {
                                i++;
                            }
                        }
                    }

                } else {
                    request = null;
                    // An empty queue ends the loop.
                    goon = false;
                    executing = false;
                }
                unlockWrite();

                if (request != null && request.data != null) {
                    boolean isRetryRequest = request.getTryTimes() > 0;
                    // A non-persistent request on its first try is removed without being sent;
                    // only persistent requests and retries reach HttpSender.
                    if (!isRetryRequest && !request.isPersistent()) {//弹出请求队列
                        lockWrite();
                        queue.remove(request);
                        unlockWrite();
                    } else {
                        // After at least one try, the retry body is sent instead of the normal
                        // body.
                        String body = isRetryRequest ? request.getRetryBody() : request.getBody();
                        if (body != null) {
                            if (DebugFlags.verbose)
                                Logger.log("[Request-" + request.id + "-P" + request.getPriority() + "]" + "第" + (request.getTryTimes() + 1) + "次" + request.getItemCount() + "条发送数据的id列表：" + request.getIdList());//用于调试
                            // The send is synchronous on the handler thread, so at most one
                            // request is in flight at a time.
                            boolean success = HttpSender.send(body);
                            // The try count rises whether or not the send succeeded.
                            request.incrementTryTimes();
                            if (success) {
                                if (DebugFlags.verbose)
                                    Logger.log("[Request-" + request.id + "-P" + request.getPriority() + "]" + "第" + (request.getTryTimes() + 1) + "次发送数据成功");
                                onRequestComplete(request, true);
                            } else {
                                if (DebugFlags.verbose)
                                    Logger.log("[Request-" + request.id + "-P" + request.getPriority() + "]" + "第" + (request.getTryTimes() + 1) + "次发送数据失败");
                                // If retries remain and the request has not expired, an offline
                                // failure stops the loop and leaves the request queued. An online
                                // failure marks it pending and continues, so the next pass takes
                                // the same head request again.
                                if (request.canRetry() && !request.isExpired()) {
                                    if (!callback.isConnected()) {
                                        if (DebugFlags.verbose)
                                            Logger.log("[Request-" + request.id + "-P" + request.getPriority() + "]" + "第" + (request.getTryTimes() + 1) + "网络未连接，中断发送");
                                        if (request.getTryTimes() == 0) {
                                            request.markPending();
                                        }
                                        if (DebugFlags.verbose)
                                            Logger.log("mTryExeHttpSendRequestRun failed request: " + request + "，geTryTimes: " + request.getTryTimes());
                                        waitingForNetwork = true;
                                        break;
                                    } else {
                                        request.markPending();
                                    }
                                } else {
                                    // Out of retries or expired: the request is reported as failed
                                    // and removed, and the loop moves on to other requests only
                                    // while online.
                                    onRequestComplete(request, false);
                                    if (callback.isConnected()) {
                                        if (DebugFlags.verbose)
                                            Logger.log("mTryExeHttpSendRequestRun give up current request，try to send other datas. ");
                                    } else {
                                        waitingForNetwork = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A null body cannot be sent, so the request is dropped without any
                            // callback.
                            lockWrite();
                            queue.remove(request);
                            unlockWrite();
                        }
                    }
                }
            }

            lockRead();
            // Cleared here as well, because the break paths leave the loop without reaching the
            // empty-queue branch.
            executing = false;
            if (DebugFlags.verbose) Logger.log("HttpSession mTryExeHttpSendRequestRun 执行完成，剩余任务数：" + queue.size());
            unlockRead();
        }
    };

    public HttpSession() {
        // Registers for connectivity changes as soon as the session is constructed.
        NetworkMonitor.getInstance().addCallback(this);
    }

    /**
     * 把请求推入队列
     */
    private void enqueueRequest(HttpRequest request) {
        lockWrite();
        queue.add(request);
        requestCounter++;
        request.id = requestCounter;
        boolean busy = executing;
        boolean delayScheduled = scheduled;
        unlockWrite();
        if (DebugFlags.verbose) Logger.log("addRequest size: " + queue.size());
        // Posting happens after unlocking, and only when no run is active or pending.
        if (!busy && !delayScheduled) {
            scheduled = true;
            handler.postDelayed(sendTask, 50);
        }
    }

    /**
     * 请求完成（成功/失败）
     */
    private void onRequestComplete(HttpRequest request, boolean success) {
        if (DebugFlags.verbose) Logger.log("doFinishAfterHttpPost success：" + success);

        if (success) {
            // Only a successful send marks the request as succeeded.
            request.markSucceeded();
        }

        // A persistent request stays queued after success, while any failed request is removed.
        if (!success || !request.isPersistent()) {
            //弹出请求队列
            lockWrite();
            queue.remove(request);
            unlockWrite();
        }

        if (callback != null) {//回调
            if (DebugFlags.verbose) Logger.log("doFinishAfterHttpPost call requestComplete");
            callback.onRequestComplete(request, success);
        }
    }

    /**
     * 再次尝试发送请求
     */
    public void retryAfter(int delay) {
        // Posts only when idle with nothing scheduled; a call made during a run is dropped, and
        // the running loop sees the queue anyway.
        lockRead();
        boolean busy = executing;
        boolean delayScheduled = scheduled;
        unlockRead();
        if (!busy && !delayScheduled) {
            scheduled = true;
            handler.postDelayed(sendTask, delay);
        } else if (DebugFlags.verbose) {
            Logger.log("doTryAgain 当前任务繁忙，busing：" + busy + "，existDelayTrying " + delayScheduled);
        }
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public void submitData(List rows) {
        if (rows != null && rows.size() > 0) {
            HttpRequest request = new HttpRequest(rows);
            enqueueRequest(request);
        }
    }

    @Override
    public void onNetworkChanged(boolean connect, final boolean isWifi) {
        if (DebugFlags.verbose)
            Logger.log("ALYHttpSession onNetWorkChanged, connted: " + connect + ",iswifi: " + isWifi + ", waitnetwork: " + waitingForNetwork);
        // Only a run that stopped for lack of connectivity is resumed, 100 ms after the connection
        // comes back.
        if (waitingForNetwork && connect) {
            waitingForNetwork = false;
            retryAfter(100);
        }
    }

    public boolean isBusy() {
        // Reports busy once two or more requests are queued.
        return getRunningCount() >= 2;
    }

    public int getQueueSize() {
        // Reads the size without taking the lock, unlike getRunningCount.
        return queue == null ? 0 : queue.size();
    }

    public int getRunningCount() {
        lockRead();
        int size = queue == null ? 0 : queue.size();
        unlockRead();
        return size;
    }

}
