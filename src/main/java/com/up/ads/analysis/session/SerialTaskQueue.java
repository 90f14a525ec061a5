/*
 * Base for a queue of tasks that run one at a time on their own HandlerThread. Subclasses add
 * items to the protected list and post work through the handler, guarding the list and the
 * scheduled and executing flags with a fair read-write lock via the lock helpers.
 */
package com.up.ads.analysis.session;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class SerialTaskQueue<T> {

	/**
	 * Fair mode hands the lock to waiting threads roughly in the order they arrived.
	 */
	private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

	private Lock readLock = rwLock.readLock();
	private Lock writeLock = rwLock.writeLock();

	/**队列任务列表*/
	protected List<T> queue = new ArrayList<T>();

	/**子线程队列管理者*/
	protected Handler handler;

	public boolean scheduled;
	public boolean executing;

	public SerialTaskQueue() {
		HandlerThread workerThread = new HandlerThread("alydbsession");
		workerThread.start();

		handler = new Handler(workerThread.getLooper());
	}

	protected void lockRead() {
		readLock.lock();
	}

	protected void unlockRead() {
		readLock.unlock();
	}

	protected void lockWrite() {
		writeLock.lock();
	}

	protected void unlockWrite() {
		writeLock.unlock();
	}
}
