/*
 * Each run refreshes HttpDateFormat's cached time, flushes each host's access log when it has one,
 * and calls checkUpdates, printing a failure and moving on to the next host. Every
 * cleanupInterval-th run also rolls the server's per-host counters across minute and hour windows
 * and calls start on each host. Every few cleanup passes it also clears caches and expires apps.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;

import java.util.Iterator;
import java.util.List;

class SiteUpdateTask implements Runnable {
    HttpServerManager server;
    VirtualHost[] sites;
    VirtualHost currentSite;
    /**
     * Starts at 25, not 0, so the first cleanup pass comes on the sixth run instead of the
     * thirty-first.
     */
    private int cleanupTicks = 25;

    private int cleanupInterval = 30;
    private int cleanupCount;
    private int sweepInterval = 240;
    private int flushInterval = 240;
    private int flushCount;

    SiteUpdateTask(HttpServerManager as, List sites) {
        server = as;
        currentSite = currentSite;
        // Copied to an array once, so later changes to the list do not reach this task.
        this.sites = (VirtualHost[])sites.toArray(new VirtualHost[sites.size()]);
    }

    protected void sampleSites() {
        System.currentTimeMillis();

        for (int i = 0; i < sites.length; i++)
            sites[i].start();
    }

    public void rollOverCounters() {
        for (int i = 0; i < sites.length; i++) {
            sites[i].clearCaches();
        }
    }

    public void run() {
        HttpDateFormat.updateCurrentTime();

        for (int i = 0; i < sites.length; i++) {
            if (sites[i].accessLog != null)
                sites[i].accessLog.flushLog();

            try {
                sites[i].checkUpdates();
            } catch (InstantiationException ie) {
                System.err.println("Error updating site " + sites[i] +
                        ": " + ie.getMessage());
            }
        }

        if (cleanupTicks++ < cleanupInterval) {
            return;
        }

        long hdtl = HttpDateFormat.currentTimeLong;

        // Minute window: once more than 60000 ms have passed, the window restarts at now. Each
        // host's counters then shift one slot under the server lock: maxThreads moves into
        // minThreads, minThreads is added to maxConnections, and maxThreads goes back to 0.
        if ((server.lastRequestTime + 60000L) < hdtl) {
            synchronized (server) {
                server.lastCleanupTime = server.lastRequestTime;
                server.lastRequestTime = hdtl;

                if (server.sites != null) {
                    for (Iterator i = server.sites.iterator();
                            i.hasNext();) {
                        VirtualHost h = (VirtualHost)i.next();

                        h.maxConnections = h.maxConnections + h.minThreads;
                        h.minThreads = h.maxThreads;
                        h.maxThreads = 0;
                    }
                }
            }

            // Checked only after a minute roll. After 3600000 ms, readTimeout is added to
            // connectTimeout, maxConnections (already holding the minute total) moves to
            // readTimeout, and maxConnections restarts at 0.
            if ((server.startTime + 3600000L) < hdtl) {
                synchronized (server) {
                    server.lastDispatchTime = server.startTime;
                    server.startTime = hdtl;

                    if (server.sites != null) {
                        for (Iterator i = server.sites.iterator();
                                i.hasNext();) {
                            VirtualHost h = (VirtualHost)i.next();

                            h.connectTimeout = h.connectTimeout +
                                    h.readTimeout;
                            h.readTimeout = h.maxConnections;
                            h.maxConnections = 0;
                        }
                    }
                }
            }
        }

        sampleSites();

        cleanupTicks = 0;
        cleanupCount += cleanupInterval;

        // With intervals of 30 and 240, caches clear every eighth cleanup pass. flushCount only
        // grows and equals flushInterval after the first sweep, so each sweep also expires apps.
        if (cleanupCount >= sweepInterval) {
            cleanupCount = 0;
            rollOverCounters();

            flushCount += sweepInterval;

            if (flushCount >= flushInterval)
                flushSites();
        }
    }

    protected void flushSites() {
        for (int i = 0; i < sites.length; i++)
            sites[i].expireApps();
    }
}
