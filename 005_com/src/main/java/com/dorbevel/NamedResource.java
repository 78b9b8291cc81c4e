package com.dorbevel;

import java.net.URL;

/**
 * A resource that has a name and a URL.
 *
 */
public interface NamedResource extends ServerAddressConfig
{
    /**
     * Returns the name of the Component
     */
    public String getName();

    /**
     * URL paired with the name from getName().
     */
    public URL getUrl();
}
