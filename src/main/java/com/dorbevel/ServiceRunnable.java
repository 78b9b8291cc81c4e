/*
 * Runnable that shuts down the web application context given at construction.
 */
package com.dorbevel;

public class ServiceRunnable implements Runnable{
    protected WebAppContext target;

    public void run(){
        target.shutdown();
    }

    public ServiceRunnable(WebAppContext target){
        this.target=target;
    }

}
;
