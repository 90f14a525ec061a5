package com.zaltavik.analysis.http.session;

import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.http.queue.RequestQueue;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.upload.DataUploader;
import com.zaltavik.analysis.sdk.api.SdkConfig;

import java.util.List;

/**
 * Http请求会话管理
 */
public class HttpSession extends RequestQueue<HttpRequest> implements NetworkCallback {

    private boolean waitingNetwork;
    private int requestSeq;
    private HttpSessionCallback callback;

    public HttpSession() {
        NetworkMonitor.getInstance().addCallback(this);
    }

    public void setCallback(HttpSessionCallback callback) {
        this.callback = callback;
    }

    public boolean hasMultipleRequests() {
        return this.getRequestCount() >= 2;
    }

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
        if (rows != null && rows.size() > 0) {
            HttpRequest request = new HttpRequest(rows);
            enqueue(request);
        }
    }

    private void enqueue(HttpRequest request) {
        lockWrite();
        queue.add(request);
        requestSeq++;
        request.seq = requestSeq;
        boolean busing = busy;
        boolean existDelay = delayScheduled;
        unlockWrite();
        if (SdkConfig.debugEnabled) {
            Logger.log("addRequest size: " + queue.size());
        }
        if (!busing && !existDelay) {
            delayScheduled = true;
            mHandler.postDelayed(sendTask, 50);
        }
    }

    public void scheduleRetry(int delaytime) {
        lockRead();
        boolean busing = busy;
        boolean existDelay = delayScheduled;
        unlockRead();

        if (!busing && !existDelay) {
            delayScheduled = true;
            mHandler.postDelayed(sendTask, delaytime);
        } else {
            if (SdkConfig.debugEnabled) {
                Logger.log("doTryAgain 当前任务繁忙，busing："+busing +"，exist" +
                        "DelayTrying "+existDelay);
            }
        }
    }

    private void onRequestFinished(HttpRequest request, boolean success) {
        if (SdkConfig.debugEnabled) {
            Logger.log("doFinishAfterHttpPost success："+success);
        }
        if (success) {
            request.markSent();
        }
        if (!success || !request.hasRemainingData()) {
            lockWrite();
            queue.remove(request);
            unlockWrite();
        }
        if (callback != null) {
            if (SdkConfig.debugEnabled) {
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
            delayScheduled = false;
            boolean netavailable = true;
            if (callback != null) {
                netavailable = callback.isNetworkAvailable();
            }
            if (netavailable) {
                waitingNetwork = false;
                boolean waitSending = false;
                boolean work = true;
                while (work) {
                    HttpRequest currentRequest = null;
                    lockWrite();
                    busy = true;
                    int size = queue.size();
                    if (SdkConfig.debugEnabled) {
                        Logger.log("mTryExeHttpSendRequestRun list size: " + queue.size());
                    }
                    if (size > 0) {
                        currentRequest = queue.get(0);
                        if (SdkConfig.debugEnabled) {
                            Logger.log("mTryExeHttpSendRequestRun request: " + currentRequest + "，geTryTimes: " + currentRequest.getTryTimes());
                        }
                        if (currentRequest.rows != null && currentRequest.getRowIndex() == 0) {
                            if (currentRequest.rows.size() < 50) {// 连续数据，一次发送
                                int ii = 1;
                                while (ii < size && currentRequest.rows.size() < 50) {
                                    HttpRequest nextRequest = queue.get(ii);
                                    if (nextRequest.rows != null && nextRequest.getRowIndex() == 0) {
                                        currentRequest.rows.addAll(nextRequest.rows);
                                        queue.remove(nextRequest);
                                        size = queue.size();
                                        // 移除后下一项落在同一下标，不递增
                                        continue;
                                    }
                                    ii++;
                                }
                            }
                        }
                    } else {
                        work = false;
                        currentRequest = null;
                    }
                    unlockWrite();
                    if (currentRequest != null && currentRequest.rows != null) {
                        boolean countMore = currentRequest.getTryTimes() > 0;
                        if (countMore || currentRequest.hasRemainingData()) {
                            String s = null;
                            if (countMore) {
                                s = currentRequest.buildRetryMessage();
                            } else {
                                s = currentRequest.buildMessage();
                            }
                            if (s == null) {
                                lockWrite();
                                queue.remove(currentRequest);
                                unlockWrite();
                            } else {
                                if (SdkConfig.debugEnabled) {
                                    Logger.log("[Request-" + currentRequest.seq + "-P" + currentRequest.getPartition() +
                                            "]第" + (currentRequest.getTryTimes() + 1) + "次" + currentRequest.getRowCount() +
                                            "条发送数据的id列表：" + currentRequest.getRowIds());
                                }
                                boolean posted = DataUploader.postData(s);
                                currentRequest.recordAttempt();
                                if (posted) {
                                    if (SdkConfig.debugEnabled) {
                                        Logger.log("[Request-" + currentRequest.seq + "-P" + currentRequest.getPartition() + "]第" + (currentRequest.getTryTimes() + 1) + "次发送数据成功");
                                    }
                                    onRequestFinished(currentRequest, true);
                                } else {
                                    if (SdkConfig.debugEnabled) {
                                        Logger.log("[Request-" + currentRequest.seq + "-P" + currentRequest.getPartition() + "]第" + (currentRequest.getTryTimes() + 1) + "次发送数据失败");
                                    }
                                    if (currentRequest.shouldRetry() && !currentRequest.reachedMaxRetry()) {
                                        if(callback.isNetworkAvailable()){
                                            currentRequest.rollbackAttempt();
                                        }else {
                                            // 网络失败
                                            if (SdkConfig.debugEnabled) {
                                                Logger.log("[Request-" + currentRequest.seq + "-P" + currentRequest.getPartition() + "]第" + (currentRequest.getTryTimes() + 1) + "网络未连接，中断发送");
                                            }
                                            if (currentRequest.getTryTimes() == 0) {
                                                currentRequest.rollbackAttempt();
                                            }
                                            if (SdkConfig.debugEnabled) {
                                                Logger.log("mTryExeHttpSendRequestRun failed request: " + currentRequest + "，geTryTimes: " + currentRequest.getTryTimes());
                                            }
                                            waitingNetwork = true;
                                            break;
                                        }

                                    } else {
                                        onRequestFinished(currentRequest, false);
                                        if (callback.isNetworkAvailable()) {
                                            if (SdkConfig.debugEnabled) {
                                                Logger.log("mTryExeHttpSendRequestRun give up current request，try to send other datas. ");
                                            }
                                        } else {
                                            waitingNetwork = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            continue;
                        }
                        lockWrite();
                        queue.remove(currentRequest);
                        unlockWrite();
                    }
                }
                if (!waitSending) {
                    lockRead();
                    busy = false;
                    if (SdkConfig.debugEnabled) {
                        Logger.log("HttpSession mTryExeHttpSendRequestRun 执行完成，剩余任务数：" + queue.size());
                    }
                    unlockRead();
                }
            } else {
                waitingNetwork = true;
                if(SdkConfig.verboseEnabled){
                    Logger.log("mTryExeHttpSendRequestRun，网络未连接，停止发送，等待网络");
                }
            }
        }
    };

    @Override
    public void onNetworkChanged(boolean connected, boolean isWifi) {
        if (SdkConfig.debugEnabled) {
            Logger.log("ALYHttpSession onNetWorkChanged, connted: " + connected + ",iswifi: "+isWifi+", waitnetwork: " + waitingNetwork);
        }
        if (waitingNetwork && connected) {
            waitingNetwork = false;
            scheduleRetry(100);
        }
    }
}
