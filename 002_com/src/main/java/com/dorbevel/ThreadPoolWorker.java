/*
 * Moves queued sockets of an HttpServerManager into the server thread pool, making one execute
 * call per socket. It does this while sockets are waiting and active connections are below
 * socketCount, and polls every 10 ms while holding the pool.sockets lock. It gives up its role
 * after about 400 idle polls or once it is no longer pool.requestHandler, but it returns only when
 * nothing is left to dispatch. An interrupt ends it silently.
 */
package com.dorbevel;

import java.net.Socket;

public class ThreadPoolWorker implements Runnable {
    private HttpServerManager pool;

    public ThreadPoolWorker(HttpServerManager pool) {
        this.pool = pool;
    }

    public void run() {
        try {
            int stuckCount = 0;
            ServerThreadPool threadPool = pool.getApplicationServer().getThreadPool();

            while (true) {
                synchronized (pool.sockets) {
                    while (pool.socketCount - pool.acceptedCount > 0 && pool.activeConnections < pool.socketCount) {
                        // Dispatch queued sockets while allowed
                        stuckCount = 0;
                        pool.acceptedCount++;
                        threadPool.execute(pool, null);
                    }

                    // 2000 / 5 is 400 rounds of the 10 ms sleep, about four seconds without
                    // dispatching; requestHandler is then cleared, but the loop returns only when
                    // nothing can be dispatched.
                    if (stuckCount++ > 2000 / 5 || pool.requestHandler != this) {
                        pool.requestHandler = null;

                        if (pool.socketCount - pool.acceptedCount <= 0 || pool.activeConnections >= pool.socketCount)
                            return;
                    }
                }

                Thread.sleep(500 / 50);
            }
        } catch (InterruptedException e) {
        }
    }
}
