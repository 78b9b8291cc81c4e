/*
 * Declares what a web module exposes to callers: its name, version and settings, its web-app
 * reference, page lookup and page listing, and the update, invalidate and store operations.
 */
package com.dorbevel;

import java.util.List;

public interface WebModule extends ClusterNode 
{
    public boolean isEnabled();
    public String getName();
    public List getTagLibraries();
    public boolean isCompiled();
    public SslServerConfig getSslConfig();
    public String getDeploymentName();
    /**
     * The WebAppRef holds the root path without a trailing slash, the load-on-startup and sharing
     * flags, and the maximum inactivity time in milliseconds.
     */
    public WebAppRef getWebAppRef();
    /**
     * Both page accessors report load failures as InstantiationException, so callers must handle
     * it even for a plain lookup.
     */
    public Pool lookupPage(String path) 
        throws InstantiationException; 
    public List getPageList() 
        throws InstantiationException;
    public RequestHandler getResourceInfo();    
    public long getLastModified();
    public boolean isReloadable();
    public void setWebAppRef(WebAppRef webAppRef);
    public void setPath(String string);
    public int getIndex();
    public String getEncoding();
    public int getMajorVersion();
    public int getMinorVersion();
    public int getCompileCount();
    public boolean isUpdated();
    public void update() throws InstantiationException;
    public void invalidate();
    public void store() throws java.io.IOException;

} // EOF interface WebModule
