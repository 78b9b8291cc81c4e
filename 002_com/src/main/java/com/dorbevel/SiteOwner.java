/*
 * Exposes a site's resource field and its server context.
 */
package com.dorbevel;

public interface SiteOwner {
    public CmpField getSiteResource();
    
    public JoinNode getServerContext();
}
