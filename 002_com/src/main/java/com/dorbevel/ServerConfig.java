/*
 * Declares what a server configuration exposes beyond Config: bind address, host name, port,
 * enabled flag, name, logger and user manager. It also exposes the lists of listeners, connectors
 * and resource adapters, and only the listener and connector lists can be replaced.
 */
package com.dorbevel;

import com.dorbevel.security.UserManager;
import com.dorbevel.util.Config;
import com.dorbevel.util.Logger;

import java.net.InetAddress;
import java.util.List;

public abstract interface ServerConfig extends Config {
	public abstract InetAddress getBindAddress() throws InstantiationException;
	public abstract boolean isEnabled();

	public abstract List getListeners();

	public abstract void setListeners(List list);

	public abstract String getHostName();

	public abstract Logger getLogger();

	public abstract String getName();

	public abstract UserManager getUserManager();
	
    public abstract List getResourceAdapters();
    
	public abstract List getConnectors();

	public abstract int getPort();

	public abstract void setConnectors(List list);
}
