/*
 * Deploys a connector archive into an application: deploy gives the archive its class loader, then
 * for each resource adapter creates an ApplicationConnectionManager, initializes its factory,
 * records it and binds it in the application's naming context at the adapter's location.
 */
package com.dorbevel;

import com.dorbevel.server.connector.ApplicationConnectionManager;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ResourceAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

public class ConnectorDeployment {
    private ConnectorArchive archive;
    private ClassLoader loader;
    private ApplicationContainer application;

    private List managers;

    /**
     * A naming failure stops the loop with an InstantiationException naming the location, leaving
     * the managers of earlier adapters, and of this one, recorded in the list; rebind replaces
     * whatever was already bound at that name.
     */
    public void deploy() throws InstantiationException {
	archive.setClassLoader(loader);

	for (Iterator it = archive.getResourceAdapters().iterator(); it.hasNext();) {
	    ResourceAdapter adapter = (ResourceAdapter) it.next();

	    ApplicationConnectionManager manager = new ApplicationConnectionManager(this, adapter);

	    manager.initializeFactory();

	    managers.add(manager);

	    try {
		application.getNamingContext().rebind(adapter.resolveLocation(), manager);
	    } catch (NamingException e) {
		throw new InstantiationException(new StringBuffer().append("Unable to bind resource adapter to namespace at '").append(adapter.resolveLocation()).append("': ").append(e.getMessage()).toString());
	    }
	}
    }

    public ConnectorArchive getArchive() {
	return archive;
    }

    public ApplicationContainer getApplication() {
	return application;
    }

    public List getManagers() {
	if (managers == null)
	    return Collections.EMPTY_LIST;

	return managers;
    }

    private final void initState() {
	managers = new ArrayList();
    }

    public ConnectorDeployment(ApplicationContainer application, ConnectorArchive archive, ClassLoader loader) {
	initState();

	this.application = application;
	this.archive = archive;
	this.loader = loader;
    }
}
