/*
 * Extends ClusterNode with per-site request, error and session counts, the site name, resource and
 * filter descriptor lookup, and web module registration.
 */
package com.dorbevel;

import java.util.List;

public interface ServerSite extends ClusterNode {
    public int getRequestCount();

    public int getErrorCount();

    public int getSessionCount();

    public String getSiteName();

    public Pool getResourceDescriptor() throws InstantiationException;

    /**
     * @return the filterDescriptors
     */
    public List getFilterDescriptors() throws InstantiationException;

    public void register(WebModule app);
}
