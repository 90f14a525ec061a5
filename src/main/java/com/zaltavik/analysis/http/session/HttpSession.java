/*
 * Sends queued upload requests one after another on the handler thread of SerialTaskQueue, merging
 * small unmerged batches before each send. submit wraps rows in an HttpRequest with an increasing
 * id and posts sendTask 50 ms later unless a run is active or already scheduled. sendTask keeps
 * taking the head request, posts its body through DataUploader, and on success or final failure
 * passes it to onRequestFinished, which removes it unless it succeeded and is persistent, then
 * tells the RequestCallback. When the callback reports no connection the loop stops and sets
 * waitingNetwork, and the network listener registered in the constructor reschedules sending 100
 * ms after a reconnect.
 */
package com.zaltavik.analysis.http.session;

import com.up.ads.analysis.http.session.HttpRequest;
import com.up.ads.analysis.http.session.RequestCallback;
import com.up.ads.analysis.session.SerialTaskQueue;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.upload.DataUploader;
import com.zaltavik.analysis.sdk.api.SdkConfig;

import java.util.List;

/**
 * Http请求会话管理
 */
public class HttpSession extends SerialTaskQueue<HttpRequest> implements NetworkCallback {

    /**
     * Set when sending stopped because the network was down; onNetworkChanged reschedules only
     * while this is set.
     */
    private boolean waitingNetwork;
    /**
     * Source of request ids: the first enqueued request gets id 1, the next 2, and so on; the ids
     * appear in log lines.
     */
    private int requestSeq;
    private RequestCallback callback;

    public HttpSession() {
        NetworkMonitor.getInstance().addCallback(this);
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public boolean hasMultipleRequests() {
        // True once two or more requests are queued, counted under the read lock.
        return this.getRequestCount() >= 2;
    }

    /**
     * Reads the size without taking the lock, unlike getRequestCount.
     */
    public int getQueueSize() {
        return queue == null ? 0 : queue.size();
    }

    public int getRequestCount() {
        int result;
        lockRead();
        if (queue == null) {
            result = 0;
        } else {
            result = queue.size();
        }
        unlockRead();
        return result;
    }

    public void submit(List rows) {
        // Null or empty row lists are ignored, so no empty request is queued.
        if (rows != null && rows.size() > 0) {
            HttpRequest request = new HttpRequest(rows);
            enqueue(request);
        }
    }

    private void enqueue(HttpRequest request) {
        lockWrite();
        queue.add(request);
        // The id is assigned under the write lock so concurrent submits get distinct, increasing
        // ids.
        requestSeq++;
        request.id = requestSeq;
        boolean busy = executing;
        boolean existDelay = scheduled;
        unlockWrite();
        if (SdkConfig.logEnabled) {
            Logger.log("addRequest size: " + queue.size());
        }
        // The flags were sampled under the lock; the 50 ms delay lets quick submits queue up so
        // sendTask can merge them.
        if (!busy && !existDelay) {
            scheduled = true;
            handler.postDelayed(sendTask, 50);
        }
    }

    /**
     * Posts sendTask after delaytime milliseconds only when nothing is running or scheduled;
     * otherwise the active or pending run will see the queue anyway, and the call is only logged.
     */
    public void scheduleRetry(int delaytime) {
        lockRead();
        boolean busy = executing;
        boolean existDelay = scheduled;
        unlockRead();

        if (!busy && !existDelay) {
            scheduled = true;
            handler.postDelayed(sendTask, delaytime);
        } else {
            if (SdkConfig.logEnabled) {
                Logger.log("doTryAgain 当前任务繁忙，busing："+busy +"，exist" +
                        "DelayTrying "+existDelay);
            }
        }
    }

    private void onRequestFinished(HttpRequest request, boolean success) {
        if (SdkConfig.logEnabled) {
            Logger.log("doFinishAfterHttpPost success："+success);
        }
        if (success) {
            request.markSucceeded();
        }
        // A successful persistent request stays queued; a failed request or any non-persistent one
        // is removed, e.g. success=false always removes it.
        if (!success || !request.isPersistent()) {
            lockWrite();
            queue.remove(request);
            unlockWrite();
        }
        // The callback runs on the sending thread, after the queue has been updated.
        if (callback != null) {
            if (SdkConfig.logEnabled) {
                Logger.log("doFinishAfterHttpPost call requestComplete");
            }
            callback.onRequestComplete(request, success);
        }
    }

    /**
     * 处理具体的发送数据
     */
    private Runnable sendTask = new Runnable() {
        public void run() {
            // Cleared first so a submit or scheduleRetry during this run can post the next run.
            scheduled = false;
            boolean netavailable = true;
            // With no callback the network is taken as available.
            if (callback != null) {
                netavailable = callback.isConnected();
            }
            if (netavailable) {
                waitingNetwork = false;
                boolean waitSending = false;
                boolean work = true;
                // Each turn handles the current head; the loop ends when the queue is empty or
                // when a failed send finds the network down.
                while (work) {
                    HttpRequest currentRequest = null;
                    lockWrite();
                    // Set under the write lock, so enqueue and scheduleRetry, which read it under
                    // the lock, do not post a second run while this loop is active.
                    executing = true;
                    int size = queue.size();
                    if (SdkConfig.logEnabled) {
                        Logger.log("mTryExeHttpSendRequestRun list size: " + queue.size());
                    }
                    if (size > 0) {
                        currentRequest = queue.get(0);
                        if (SdkConfig.logEnabled) {
                            Logger.log("mTryExeHttpSendRequestRun request: " + currentRequest + "，geTryTimes: " + currentRequest.getTryTimes());
                        }
                        // While the head has fewer than 50 rows, later unmerged requests are
                        // appended whole and removed, e.g. head 30 rows, next 15, then 20: after
                        // 15 the head holds 45 and keeps going, after 20 it holds 65 and stops, so
                        // a merge can pass 50.
                        if (currentRequest.data != null && currentRequest.getMergeFlag() == 0) {
                            if (currentRequest.data.size() < 50) {// 连续数据，一次发送
                                int index = 1;
                                while (index < size && currentRequest.data.size() < 50) {
                                    HttpRequest nextRequest = queue.get(index);
                                    // Requests with no data or with a merge flag are stepped over
                                    // and stay queued.
                                    if (nextRequest.data != null && nextRequest.getMergeFlag() == 0) {
                                        currentRequest.data.addAll(nextRequest.data);
                                        queue.remove(nextRequest);
                                        size = queue.size();
                                        // 移除后下一项落在同一下标，不递增
                                        continue;
                                    }
                                    index++;
                                }
                            }
                        }
                    } else {
                        work = false;
                        executing = false;
                        currentRequest = null;
                    }
                    unlockWrite();
                    if (currentRequest != null && currentRequest.data != null) {
                        // countMore marks a retry, which sends getRetryBody; a first attempt is
                        // sent only for a persistent request, otherwise the request falls through
                        // and is removed unsent below.
                        boolean countMore = currentRequest.getTryTimes() > 0;
                        if (countMore || currentRequest.isPersistent()) {
                            String body = null;
                            if (countMore) {
                                body = currentRequest.getRetryBody();
                            } else {
                                body = currentRequest.getBody();
                            }
                            // A null body leaves nothing to send, so the request is dropped
                            // without calling onRequestFinished.
                            if (body == null) {
                                lockWrite();
                                queue.remove(currentRequest);
                                unlockWrite();
                            } else {
                                if (SdkConfig.logEnabled) {
                                    Logger.log("[Request-" + currentRequest.id + "-P" + currentRequest.getPriority() +
                                            "]第" + (currentRequest.getTryTimes() + 1) + "次" + currentRequest.getItemCount() +
                                            "条发送数据的id列表：" + currentRequest.getIdList());
                                }
                                boolean posted = DataUploader.postData(body);
                                // The try count is raised before the outcome is handled, so the
                                // checks and logs below see the new count.
                                currentRequest.incrementTryTimes();
                                if (posted) {
                                    if (SdkConfig.logEnabled) {
                                        Logger.log("[Request-" + currentRequest.id + "-P" + currentRequest.getPriority() + "]第" + (currentRequest.getTryTimes() + 1) + "次发送数据成功");
                                    }
                                    onRequestFinished(currentRequest, true);
                                } else {
                                    if (SdkConfig.logEnabled) {
                                        Logger.log("[Request-" + currentRequest.id + "-P" + currentRequest.getPriority() + "]第" + (currentRequest.getTryTimes() + 1) + "次发送数据失败");
                                    }
                                    // A retryable, unexpired request stays at the head: with the
                                    // network up it is marked pending and the next turn sends it
                                    // again at once; with the network down the loop breaks and
                                    // waits.
                                    if (currentRequest.canRetry() && !currentRequest.isExpired()) {
                                        if(callback == null || callback.isConnected()){
                                            currentRequest.markPending();
                                        }else {
                                            // 网络失败
                                            if (SdkConfig.logEnabled) {
                                                Logger.log("[Request-" + currentRequest.id + "-P" + currentRequest.getPriority() + "]第" + (currentRequest.getTryTimes() + 1) + "网络未连接，中断发送");
                                            }
                                            if (currentRequest.getTryTimes() == 0) {
                                                currentRequest.markPending();
                                            }
                                            if (SdkConfig.logEnabled) {
                                                Logger.log("mTryExeHttpSendRequestRun failed request: " + currentRequest + "，geTryTimes: " + currentRequest.getTryTimes());
                                            }
                                            waitingNetwork = true;
                                            break;
                                        }

                                    } else {
                                        // Out of retries or expired: the request is finished as
                                        // failed, which removes it, and the loop moves on only if
                                        // the network is still up.
                                        onRequestFinished(currentRequest, false);
                                        if (callback == null || callback.isConnected()) {
                                            if (SdkConfig.logEnabled) {
                                                Logger.log("mTryExeHttpSendRequestRun give up current request，try to send other datas. ");
                                            }
                                        } else {
                                            waitingNetwork = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Requests that reached a send skip the removal below; any removal of
                            // them came from onRequestFinished or the null-body branch.
                            continue;
                        }
                        lockWrite();
                        queue.remove(currentRequest);
                        unlockWrite();
                    }
                }
                if (!waitSending) {
                    lockRead();
                    // Cleared after the loop, also after a break for lost network, so a later
                    // submit or scheduleRetry can post again.
                    executing = false;
                    if (SdkConfig.logEnabled) {
                        Logger.log("HttpSession mTryExeHttpSendRequestRun 执行完成，剩余任务数：" + queue.size());
                    }
                    unlockRead();
                }
            } else {
                // No send is tried; the queue stays as it is until onNetworkChanged reports a
                // connection.
                waitingNetwork = true;
                if(SdkConfig.verboseLogEnabled){
                    Logger.log("mTryExeHttpSendRequestRun，网络未连接，停止发送，等待网络");
                }
            }
        }
    };

    @Override
    public void onNetworkChanged(boolean connected, boolean isWifi) {
        if (SdkConfig.logEnabled) {
            Logger.log("ALYHttpSession onNetWorkChanged, connted: " + connected + ",iswifi: "+isWifi+", waitnetwork: " + waitingNetwork);
        }
        // Only a session stopped for lack of network restarts here; the flag is cleared first so
        // further connect events do not post again until sending stops once more.
        if (waitingNetwork && connected) {
            waitingNetwork = false;
            scheduleRetry(100);
        }
    }
}
