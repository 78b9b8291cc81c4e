/*
 * A thread group that also carries the ClientApplication given at construction, returned by
 * getServer.
 */
package com.dorbevel;

public class ServerThreadGroup extends ThreadGroup {
    private ClientApplication server;

    public ClientApplication getServer() {
	return server;
    }

    public ServerThreadGroup(ThreadGroup parent, String name, ClientApplication server) {
	super(parent, name);

	this.server = server;
    }
}
