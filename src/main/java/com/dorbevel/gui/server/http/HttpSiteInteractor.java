/*
 * Wraps a remote site administrator for the GUI: it mirrors the site's name locally and keeps a
 * lazily built map of application bindings keyed by web path. Each change goes to the
 * administrator first. Only after that call returns does the code update the local name or binding
 * map. Binding changes then fire an "applicationBindings" property change, so a remote failure
 * leaves local state as it was. Removal also detaches the site from its server interactor.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpSiteInteractor extends AbstractDescribable
{
    private HttpServerInteractor serverInteractor;
    private HttpSiteAdministrator administrator;
    private HttpApplicationInteractor defaultApplication;
    /**
     * Null until getApplications first runs; from then on the same map is handed to callers and
     * kept current by the add and remove binding methods.
     */
    private Map applications;

    public HttpSiteAdministrator getAdministrator()
    {
        return administrator;
    }

    public void rename(String newName)
       throws RemoteException, IOException
    {
        // The remote name changes first, so if it throws, the locally shown name stays as it was.
        administrator.setName(newName);
        super.setName(newName);
    }

    public void remove()
       throws RemoteException, InstantiationException, IOException
    {
        administrator.remove();

        // Reached only when the remote removal returned normally.
        serverInteractor.removeSite(this);
    }


    /**
     * Loads the application bindings once and caches them.
     * @return java.util.Map (String web path -> HttpApplicationInteractor)
     */
    public Map getApplications(ErrorHandler handler)
        throws RemoteException, InstantiationException
    {
        // Built once: later calls return the cached map without asking the administrator again, so
        // bindings changed by other clients are not picked up.
        if (applications == null)
        {
            Map tmp = administrator.getApplications(handler);

            applications = new HashMap();
            for (Iterator it = tmp.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();

                // Element 0 is the web path and becomes the map key; element 1 goes in the
                // position where addApplicationBinding passes the virtual host.
                String[] key = (String[]) entry.getKey();
                if (entry.getValue() instanceof HttpApplicationAdministrator)
                {
                    applications.put(
                        key[0],
                        new HttpApplicationInteractor(
                            this,
                            (HttpApplicationAdministrator) entry.getValue(),
                            key[0],
                            key[1]));
                }
                else
                {
                    // A value that is not an administrator still yields an entry, with a null
                    // administrator, so the binding stays listed.
                    applications.put(
                        key[0],
                        new HttpApplicationInteractor(this, null, key[0], key[1]));
                }
            }
        }

        return applications;
    }

    public void removeApplicationBinding(String webPath)
        throws RemoteException, IOException, InstantiationException
    {
        administrator.removeBinding(webPath);

        // Without a cache there is nothing to patch; the next getApplications call loads the
        // bindings afresh.
        if (applications != null)
            applications.remove(webPath);

        firePropertyChange("applicationBindings", webPath, null);
    }

    public void addApplicationBinding(String webPath, String appName, String appPath, String virtualHost)
        throws RemoteException, InstantiationException, IOException
    {
        HttpApplicationAdministrator hApp = administrator.bindWebApp(webPath, appName, appPath);

        HttpApplicationInteractor interactor = new HttpApplicationInteractor(this, hApp, webPath, virtualHost);

        // The key here is the web path, for example "/shop", as in getApplications.
        if (applications != null)
            applications.put(webPath, interactor);

        firePropertyChange("applicationBindings", null, interactor);
    }

    public HttpServerInteractor getServerInteractor()
    {
        return serverInteractor;
    }

    public HttpSiteInteractor(HttpServerInteractor serverInteractor, HttpSiteAdministrator admin)
        throws RemoteException
    {
        this.serverInteractor = serverInteractor;
        this.administrator = admin;

        setName(admin.getName());
    }
}
