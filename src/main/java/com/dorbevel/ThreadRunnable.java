/*
 * A Runnable that can be handed the thread that runs it.
 */
package com.dorbevel;

public interface ThreadRunnable extends Runnable {
	public abstract void attachThread(Thread t);
}
