/*
 * Client-side view of one application server administrator that caches an ApplicationInteractor
 * per application name. It creates the HTTP, RMI and JMS server interactors on first use.
 * createApplication, addApplication and removeApplication keep the application map in step and
 * fire "applications" events; ApplicationInteractor.uninstall also calls removeApplication.
 * Shutdown and restart pass straight to the administrator.
 */
package com.dorbevel.gui.server;

import com.dorbevel.gui.server.http.HttpServerInteractor;
import com.dorbevel.gui.server.jms.JMSServerInteractor;
import com.dorbevel.gui.server.rmi.RMIServerInteractor;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.rmi.administration.RMIServerAdministrator;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class ApplicationServerInteractor extends AbstractDescribable {
    private ApplicationServerAdministrator administrator;
    /**
     * Maps application name to interactor; the constructor creates it empty before storing the
     * administrator.
     */
    private Map applications;
    private String defaultApplicationName;
    private HttpServerInteractor httpServer;
    private JMSServerInteractor jmsServer;
    private RMIServerInteractor rmiServer;

    public ApplicationServerInteractor(
            ApplicationServerAdministrator administrator) {
        initApplications();
        this.administrator = administrator;
    }

    public ApplicationServerAdministrator getAdministrator() {
        return administrator;
    }

    public ApplicationInteractor getApplication(String name, ErrorHandler eh)
            throws RemoteException, InstantiationException {
        // A cached interactor is returned as it is. Otherwise the administrator is asked once and
        // the result is cached, so the error handler only matters on the first request for a name.
        ApplicationInteractor ret = (ApplicationInteractor) applications
                .get(name);

        if (ret != null)
            return ret;

        ret = new ApplicationInteractor(this,
                administrator.getApplication(name, eh), name);
        applications.put(name, ret);

        return ret;
    }

    public void createApplication(String name) throws RemoteException,
            java.io.IOException, InstantiationException {
        ApplicationInteractor ret = new ApplicationInteractor(this,
                administrator.createApplication(name), name);
        applications.put(name, ret);
        // The event carries null as the old value and the new interactor as the new value.
        firePropertyChange("applications", null, ret);
    }

    public void removeApplication(String name) {
        // The old value is the removed interactor, or null if the name was never cached.
        firePropertyChange("applications", (applications == null ? null
                : (ApplicationInteractor) applications.remove(name)), null);
    }

    public String getDefaultApplicationName() throws RemoteException {
        // The name is cached once the administrator gives a non-null answer; a null answer is
        // asked for again on the next call.
        if (defaultApplicationName == null)
            defaultApplicationName = administrator.getDefaultApplicationName();

        return defaultApplicationName;
    }

    public HttpServerInteractor getHttpServer() throws RemoteException {
        // Created on the first call and reused afterwards.
        if (httpServer == null)
            httpServer = new HttpServerInteractor(this, administrator
                    .getHttpServerAdministrator());

        return httpServer;
    }

    public RMIServerInteractor getRmiServer() throws RemoteException {
        if (rmiServer == null) {
            RMIServerAdministrator rmiAdministrator = administrator
                    .getRMIServerAdministrator();

            // The administrator may have no RMI server, and then null is returned; the lookup is
            // repeated on each call until an administrator is returned.
            if (rmiAdministrator != null)
                rmiServer = new RMIServerInteractor(this, rmiAdministrator);
        }

        return rmiServer;
    }

    public JMSServerInteractor getJmsServer() throws RemoteException {
        if (jmsServer == null) {
            JMSServerAdministrator jmsAdministrator = administrator
                    .getJMSServerAdministrator();

            // As with RMI, a missing JMS administrator gives null and is asked for again on the
            // next call.
            if (jmsAdministrator != null)
                jmsServer = new JMSServerInteractor(this, jmsAdministrator);
        }

        return jmsServer;
    }

    public void shutdown(String message, boolean hard) throws RemoteException {
        administrator.shutdown(message, hard);
    }

    public void restart(String message) throws RemoteException {
        administrator.restart(message);
    }

    public void addApplication(ApplicationInteractor app, String name) {
        if (applications == null) {
            applications = new HashMap();
        }
        // put returns any interactor already stored under the name, so replacing an application
        // reports the old one as the old value.
        firePropertyChange("applications", applications.put(name, app), app);
    }

    private final void initApplications() {
        applications = new HashMap();
    }
}
