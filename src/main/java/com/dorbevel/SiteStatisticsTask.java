/*
 * Periodic task that, on each run, updates the shared clock, resets each site's balancer and
 * refreshes each site. Every so many runs it also rolls the per-site spare counters over minute
 * and hour windows. On those passes it touches each site's apps and, on a longer cycle, resets
 * them and later expires idle ones. Counter shifts on shared WebSiteManager state are done while
 * holding its lock.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;

import java.util.Iterator;
import java.util.List;

/*===========================================================================
  SiteStatisticsTask
  ===========================================================================*/

class SiteStatisticsTask implements Runnable {

  WebSiteManager stats;
  HttpSite[] sites;
  private int tickCount;
  private int tickThreshold;
  private int minuteCounter;
  private int cleanupInterval;
  private int cleanupThreshold;
  private int cleanupCounter;

  public void run() {

    HttpDateFormat.updateCurrentTime();
    // A refresh failure is only logged, so the remaining sites are still refreshed.
    for (int i = 0; i < sites.length; i++) {
      if (sites[i].balancer != null) {
        sites[i].balancer.reset();
      }
      try {
        sites[i].refresh();
      } catch (InstantiationException ex) {
        System.err.println("Error updating site " + sites[i] + ": " + ex.getMessage());
      }
    }
    // Heavy pass runs when tickCount reaches 30 before the increment: from the start value 25 that
    // is the sixth run, then every 31 runs after the reset to 0.
    if (tickCount++ >= tickThreshold) {
      long now = HttpDateFormat.currentTimeLong;
      // One-minute window (60,000 ms): counts shift E to D to C, with D added into C.
      if (stats.lastCleanupTime + 6 * 10 * 1000 < now) {
        synchronized (stats) {
          stats.lastIdleTime = stats.lastCleanupTime;
          stats.lastCleanupTime = now;
          if (stats.siteInstances != null) {
            for (Iterator e = stats.siteInstances.iterator(); e.hasNext(); ) {
              HttpSite site = (HttpSite) e.next();
              site.spareCountC += site.spareCountD;
              site.spareCountD = site.spareCountE;
              site.spareCountE = 0;
            }
          }
        }
        // Hour window (3,600,000 ms) is only checked on a pass where the minute window also
        // elapsed; counts shift C to B to A.
        if (stats.startTime2 + 6 * 10 * 60 * 1000 < now) {
          synchronized (stats) {
            stats.lastCheckTime = stats.startTime2;
            stats.startTime2 = now;
            if (stats.siteInstances != null) {
              for (Iterator e = stats.siteInstances.iterator(); e.hasNext(); ) {
                HttpSite site = (HttpSite) e.next();
                site.spareCountA += site.spareCountB;
                site.spareCountB = site.spareCountC;
                site.spareCountC = 0;
              }
            }
          }
        }
      }
      flushSites();
      tickCount = 0;
      // Adds 30 per heavy pass, so checkSites runs every eighth heavy pass (240).
      minuteCounter += tickThreshold;
      if (minuteCounter >= cleanupInterval) {
        minuteCounter = 0;
        checkSites();
        cleanupCounter += cleanupInterval;
        // cleanupCounter is never reset, so once it reaches 240, expireSites runs on every later
        // checkSites pass.
        if (cleanupCounter >= cleanupThreshold) {
          expireSites();
        }
      }
    }
  }

  protected void flushSites() {
    for (int i = 0; i < sites.length; i++) {
      sites[i].touchApps();
    }
  }

  protected void expireSites() {
    for (int i = 0; i < sites.length; i++) {
      sites[i].expireIdleApps();
    }
  }

  public void checkSites() {
    for (int i = 0; i < sites.length; i++) {
      sites[i].resetApps();
    }
  }

  /**
   * Starting tickCount at 25 brings the first heavy pass forward to the sixth run.
   */
  private final void initDefaults() {
    tickCount = 25;
    tickThreshold = 30;
    cleanupInterval = 4 * 60;
    cleanupThreshold = 4 * 60;
  }

  SiteStatisticsTask(WebSiteManager lstats, List lsites) {
    initDefaults();

    stats = lstats;
    // Sites are copied into an array once; later changes to the list are not seen by this task.
    sites = (HttpSite[]) lsites.toArray(new HttpSite[lsites.size()]);
  }
}
