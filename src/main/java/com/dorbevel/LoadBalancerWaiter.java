package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;

/**
 *  Implementation of a simple connection factory that just waits until a
 *  connection to a new backend service is available
 */
public class LoadBalancerWaiter
    implements BackendSelector {

    /**
     *  load balancer worker instance associates with connection factory
     */
    private LoadBalancer loadBalancer;

    /**
     *  Constructor for the LoadBalancerWaiter object
     */
    public LoadBalancerWaiter() {
    }

    /**
     *  Associates the load balancer with this factory
     *
     *@param  loadBalancer  associate with the current worker instance
     */
    public void init(LoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    /**
     *  Process a failing/mising connection. Basically, it just waits until a
     *  new registered connection is available.
     *
     *@param  oldConnection  connection that caused exception
     *@param  island         island that has assigned old connection
     *@return                new connection to local server
     */
    public BackendServer process(BackendServer oldConnection, Island island)
        throws InterruptedException {
        // The first 11 checks run without pausing. From the 12th check on, each retry sleeps one
        // second first.
        int counter = 0;
        BackendServer newConnection = oldConnection;
        // There is no upper bound: this returns only with a live server, or leaves with
        // InterruptedException from the sleep.
        while ((newConnection == null) || !newConnection.isAlive()) {
            // try to get an alive connection
            if (counter++ > 10) {
                Thread.sleep(1000);
            }
            // check for long failing connection
            if (island == null) {
                // check if islands have changed
                island = loadBalancer.core.awaitIsland();
            }
            // With no island given, the current one is fetched from the load balancer. After that
            // the same island keeps being polled.
            newConnection = island.getAvailableServer();
        }
        // return created/new connection
        return newConnection;
    }
}
