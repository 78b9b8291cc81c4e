/*
 * Worker thread that owns its own ThreadState. All three constructors pass false to WorkerThread
 * and then call init, which builds the state with this thread as both arguments. The public
 * sendQueue and receiveQueue fields are not set here.
 */
package com.dorbevel.server;

import com.dorbevel.RequestWorker;
import com.dorbevel.WorkerThread;
import com.dorbevel.ThreadPool;

public class ApplicationServerThread extends WorkerThread {
	private final void init() {
		threadState = new ThreadState(this, this);
	}

	public ApplicationServerThread(ThreadPool pool, String name) {
		super(pool, name, false);
		init();
	}

	public ApplicationServerThread(Runnable runnable, String name) {
		super(runnable, name, false);
		init();
	}

	public ApplicationServerThread(Runnable r, String name, ThreadGroup group) {
		super(r, name, false, group);
		init();
	}

	public ThreadState threadState;

	public RequestWorker sendQueue;
	public RequestWorker receiveQueue;
}
