/*
 * Contract for task sources: getCount tasks, each built by getTask from a position and a
 * semaphore.
 */
package com.xf.appbackup.adapter;

import java.util.concurrent.Semaphore;

public abstract class ExecutorAdapter {
    public abstract int getCount();

    public abstract Runnable getTask(final int position, final Semaphore semaphore);
}
