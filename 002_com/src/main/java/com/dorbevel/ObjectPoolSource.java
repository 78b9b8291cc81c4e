/*
 * Configuration view of a pool: its sessions, active and idle counts, capacity, name, listener and
 * connector module.
 */
package com.dorbevel;

import java.util.List;

public interface ObjectPoolSource extends ServerConfig
{
	List getSessions() throws InstantiationException;

	int getActiveCount();

	int getIdleCount();

	void setListener(SiteConfig siteconfig);

	String getName();

	int getCapacity();

	ResourceProvider2 getConnectorModule() throws InstantiationException;
}
