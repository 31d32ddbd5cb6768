/*
 * Runs the tasks an adapter supplies on a six-thread pool. execute queues each task and posts a
 * message to a handler that lives on its own looper thread. Each message takes a permit and hands
 * the oldest queued task to the pool.
 */
package com.xf.appbackup.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xf.appbackup.adapter.ExecutorAdapter;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class TaskExecutor {

	private final int MAX_THREAD = 6;
	
	private ExecutorService threadPool;
	private Handler bgHandler;
	private ConcurrentLinkedQueue<Runnable> taskQueue;
	private ExecutorAdapter adapter;
	
	/**
	 * The same semaphore is passed to every task through getTask. Once all six permits are held,
	 * the looper thread blocks in acquire until one is released.
	 */
	private Semaphore threadPoolSemaphore;
	private Semaphore bgHandlerSemaphore;
	
	private static TaskExecutor mInstance = new TaskExecutor();
	
	public void setAdapter(ExecutorAdapter adapter) {
		this.adapter = adapter;
	}
	
	private TaskExecutor() {
		threadPool = Executors.newFixedThreadPool(MAX_THREAD);
		threadPoolSemaphore = new Semaphore(MAX_THREAD);
		// Starts with one permit and is drained here, so execute can wait on it until the looper
		// thread has built bgHandler and released it.
		bgHandlerSemaphore = new Semaphore(1);
		try {
			bgHandlerSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				if(bgHandler == null) {
					bgHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								threadPoolSemaphore.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(taskQueue != null) {
								// taskQueue is filled on the caller thread and drained here;
								// the concurrent queue needs no lock.
								threadPool.execute(taskQueue.remove());
							}
						}
					};
					bgHandlerSemaphore.release();
				}
				Looper.loop();
			}
		}.start();
	}
	
	public static TaskExecutor getInstance() {
		if(mInstance == null) {
			synchronized (TaskExecutor.class) {
				if(mInstance == null)
					mInstance = new TaskExecutor();
			}
		}
		return mInstance;
	}
	
	/**
	 * Queues one task and sends one message per adapter item. With getCount() of 3, three tasks
	 * are queued and three messages sent, and each message dispatches one task in FIFO order.
	 * Nothing is queued when no adapter is set.
	 */
	public void execute() {
		if(taskQueue == null) {
			taskQueue = new ConcurrentLinkedQueue<>();
		}
		if(adapter != null) {
			int size = adapter.getCount();
			for(int i=0;i<size;i++) {
				taskQueue.add(adapter.getTask(i, threadPoolSemaphore));
				if(bgHandler == null) {
					// wait until the background looper thread has created its handler
					try {
						bgHandlerSemaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				bgHandler.sendEmptyMessage(0x110);
			}
		}
	}
	
}
