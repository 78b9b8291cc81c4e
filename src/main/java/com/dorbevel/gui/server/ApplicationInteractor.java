/*
 * Wraps one ApplicationAdministrator for the GUI, mirroring its modules, users and resources, and
 * fires property-change events after each change. getModules fetches the modules once and wraps
 * each one in an interactor chosen by its type. The add and remove methods change the server
 * through the administrator first. They then update the cached module map and fire "modules",
 * "mail-sessions" or "data-sources". Uninstalling also tells the owning
 * ApplicationServerInteractor to drop and announce this application.
 */
package com.dorbevel.gui.server;

import com.dorbevel.gui.server.client.ApplicationClientInteractor;
import com.dorbevel.gui.server.ejb.EJBPackageInteractor;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.user.UserInteractor;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.administration.ApplicationClientAdministrator;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.administration.EJBPackageAdministrator;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApplicationInteractor extends AbstractDescribable {
    private ApplicationServerInteractor serverInteractor;
    private ApplicationAdministrator administrator;

    /**
     * Maps module path to interactor. It stays null until getModules runs, and the module add and
     * remove methods put into it, so getModules must be called before them.
     */
    private Map modules;
    private UserInteractor users;

    public ApplicationAdministrator getAdministrator() {
        return administrator;
    }

    public Map getModules(ErrorHandler eh) throws RemoteException,
            InstantiationException {
        // The map is built once, and later calls return the same cached map whatever error handler
        // they pass.
        if (modules != null)
            return modules;

        Map temp = administrator.getModules(eh);
        modules = new HashMap();

        Map.Entry entry;
        Iterator it = temp.entrySet().iterator();

        while (it.hasNext()) {
            entry = (Map.Entry) it.next();

            // Each administrator is wrapped by its type into the matching interactor, keyed and
            // named by the same key; entries of any other type are printed to standard error and
            // left out of the map.
            if (entry.getValue() instanceof EJBPackageAdministrator)
                modules.put(entry.getKey(),
                        new EJBPackageInteractor(this,
                                (EJBPackageAdministrator) entry.getValue(),
                                entry.getKey().toString()));
            else if (entry.getValue() instanceof HttpApplicationAdministrator)
                modules.put(entry.getKey(),
                        new HttpApplicationInteractor(this,
                                (HttpApplicationAdministrator) entry.getValue(),
                                entry.getKey().toString()));
            else if (entry.getValue() instanceof ApplicationClientAdministrator)
                modules.put(entry.getKey(),
                        new ApplicationClientInteractor(this,
                                (ApplicationClientAdministrator) entry
                                        .getValue(), entry.getKey().toString()));
            else
                System.err.println("Unknown: " + entry.getValue());
        }

        return modules;
    }

    public void uninstall(boolean deleteApps) throws RemoteException {
        // The server is changed first. Only if that succeeds is the application dropped from the
        // server interactor, which fires "applications" with this interactor as the old value.
        administrator.uninstall(deleteApps);
        serverInteractor.removeApplication(getName());
    }

    public UserInteractor getUsers() throws RemoteException {
        // Created on the first call and reused afterwards.
        if (users == null)
            users = new UserInteractor(this, administrator
                    .getUserAdministrator());

        return users;
    }

    public void addWebApp(String warLocation, boolean deploy)
            throws RemoteException, InstantiationException, java.io.IOException {
        HttpApplicationInteractor app;

        app = new HttpApplicationInteractor(this, administrator.createWebApp(
                warLocation, deploy), warLocation);
        // Map.put returns the interactor already stored at this location, or null, so the event
        // carries any replaced module as its old value.
        firePropertyChange("modules", modules.put(warLocation, app), app);
    }

    public void addEjbPackage(String jarLocation, boolean deploy)
            throws RemoteException, InstantiationException, java.io.IOException {
        EJBPackageInteractor app = new EJBPackageInteractor(this,
                administrator.createEJBPackage(jarLocation, deploy),
                jarLocation);

        firePropertyChange("modules", modules.put(jarLocation, app), app);
    }

    public void addApplicationClient(String jarLocation, boolean deploy)
            throws RemoteException, InstantiationException, java.io.IOException {
        ApplicationClientInteractor app = new ApplicationClientInteractor(this,
                administrator.createApplicationClient(jarLocation, deploy),
                jarLocation);

        firePropertyChange("modules", modules.put(jarLocation, app), app);
    }

    public void removeModule(String path) throws RemoteException,
            InstantiationException, java.io.IOException {
        administrator.removeModule(path);
        // The remote removal runs first, so if it throws, the cached map keeps the module and no
        // event fires.
        firePropertyChange("modules", modules.remove(path), null);
    }

    public void addMailSession(MailSessionInfo msi) throws RemoteException,
            java.io.IOException, InstantiationException {
        administrator.addMailSession(msi);
        // Mail-session events carry the added info as the new value; removal instead carries the
        // removed name as the old value.
        firePropertyChange("mail-sessions", null, msi);
    }

    public void removeMailSession(String name) throws RemoteException,
            java.io.IOException, InstantiationException {
        administrator.removeMailSession(name);
        firePropertyChange("mail-sessions", name, null);
    }

    public void addDataSource(Map params) throws RemoteException,
            java.io.IOException, InstantiationException {
        administrator.installDataSource(params);
        // The event's new value is the "location" entry of the parameter map, not the whole map.
        firePropertyChange("data-sources", null, params.get("location"));
    }

    public void removeDataSource(String name) throws RemoteException,
            java.io.IOException, InstantiationException {
        administrator.removeDataSource(name);
        firePropertyChange("data-sources", name, null);
    }

    public void updateDataSource(DataSourceConfig config)
            throws RemoteException, java.io.IOException, InstantiationException {
        administrator.updateDataSource(config);
        // An update reports neither an old nor a new value.
        firePropertyChange("data-sources", null, null);
    }

    public List getDataSources() throws RemoteException {
        List temp = administrator.getDataSources();
        List ret = new ArrayList();

        // Each call builds a new list, wrapping every raw map from the administrator in a
        // DataSourceConfig.
        for (int i = 0; i < temp.size(); i++)
            ret.add(new DataSourceConfig((Map) temp.get(i)));

        return ret;
    }

    public ApplicationInteractor(ApplicationServerInteractor serverInteractor,
            ApplicationAdministrator administrator, String path)
            throws RemoteException {
        this.serverInteractor = serverInteractor;
        this.administrator = administrator;
        // The name is taken from the path argument, while the path property is set to the
        // administrator's display name, a remote call that can throw RemoteException.
        super.setName(path);
        super.setPath(administrator.getDisplayName());
    }
}
