/*
 * Runnable that calls flush on its JmsServer once every interval plus one runs; with interval 3,
 * flush happens on the 4th, 8th and 12th runs.
 */
package com.dorbevel;

public class PeriodicTask implements Runnable {
    protected JmsServer target;
    protected int interval;
    protected int counter;

    public PeriodicTask(JmsServer target, int interval) {
        this.target = target;
        this.interval = interval;
    }

    public void run() {
        if (counter++ >= interval) {
            counter = 0;
            target.flush();
        }
    }
}
