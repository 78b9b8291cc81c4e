package com.dorbevel;

/**
 * An object factory to create (open) arbitrary objects.
 *
 */
public interface ComponentFactory extends ServerAddressConfig
{
    /**
     * Return the instance that is connected to this factory.
     */
    public NamedResource createInstance()
            throws InstantiationException;
}
