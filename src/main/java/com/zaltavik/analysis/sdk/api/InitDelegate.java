package com.zaltavik.analysis.sdk.api;

/**
 * 初始化过程中交给宿主的工作
 */
public interface InitDelegate {

    /** 在后台线程初始化时调用 */
    void doBackgroundOnInting(String isUpdate, String createTime);

    /** 是否推广包 */
    boolean isApkPromotion();

    /** 拿到 userId 之后调用 */
    void doSomethingAfterInit();
}
