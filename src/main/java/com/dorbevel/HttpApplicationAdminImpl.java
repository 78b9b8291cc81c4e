/*
 * Exposes administrative operations for one web application by delegating to two objects supplied
 * at construction. The runtime context (webApp) handles sessions and the environment context, and
 * the configuration object (descriptor) handles servlet lookups, the file context and
 * environment-entry definitions. The session queries return an empty or null result when webApp is
 * null, while the remaining session and environment methods call webApp directly.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextRemote;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

public class HttpApplicationAdminImpl implements HttpApplicationAdministrator {
    protected WebAppContext webApp;
    protected WebAppConfig descriptor;


    /**
     * Returns the servlets defined for this Application.
     */
    public List getDefinedServlets() {
        return descriptor.getDataSources();
    }

    public ServletDescriptor getServlet(String servletName) {
        return descriptor.findServlet(servletName,true);
    }



    /**
     * Returns a two dimensional array describing the sessions which
     * are in use by this Application.
     */
    public String[][] getSessionIDs() {
        // With no runtime context the result is an empty array with zero rows.
        if (webApp == null) {
            return new String[0][2];
        }
        return webApp.getSessionsInfo();
    }


    public HttpSessionRuntimeInfo getSession(String sessionId) {
        if (webApp == null) return null;
        return webApp.getSessionInfo(sessionId);
    }


    /**
     * Set the specified property for the specified Session.
     */
    public void setSessionAttribute(String sessionID,String key,Object value) {
        webApp.setSessionAttribute(sessionID,key,value);
    }


    /**
     * Invalidate the Sessions specified by the given ID's.
     */
    public void invalidateSessions(Collection sessionIDs) {
        webApp.invalidateSessions(sessionIDs);
    }


    /**
     * Get the root of an application.
     */
    public ContextRemote getFileContext () {
        // A null context means no file root is exposed; otherwise the context is wrapped in a
        // RemoteNamingContext.
        if (descriptor.getContext() == null) {
            return null;
        }
        return new RemoteNamingContext(descriptor.getContext());
    }


    /**
     * Set the value of a specific environment-entry context.
     */
    public void setEnvironmentEntry(String name, Object value) throws InstantiationException, IOException {
        try {
            // Hands the value to ServerComponent together with the descriptor cast to
            // ServerComponent, the existing entry found by name, and the web app's environment
            // context.
            ServerComponent.setEnvironmentEntry((ServerComponent) descriptor,
                                                              name,
                                                              value,
                                                              descriptor.findEnvironmentEntry(name),
                                                              webApp.getEnvironmentContext());
            }
        catch (NamingException namingException) {
            // Naming failures leave as InstantiationException carrying only the original message.
            throw new InstantiationException(namingException.getMessage());
        }
    }

    /**
     * Both arguments are stored as given; getSessionIDs and getSession check webApp for null
     * before using it.
     */
    public HttpApplicationAdminImpl(WebAppContext webApp, WebAppConfig descriptor) {
        this.webApp = webApp;
        this.descriptor = descriptor;
    }

}
