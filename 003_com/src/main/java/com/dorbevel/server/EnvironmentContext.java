package com.dorbevel.server;

import com.dorbevel.DelegatingContext;
import com.dorbevel.server.rmi.Replaceable;

import java.io.Serializable;

/**
 * Holds only a reference to its ContextContainer; all methods come from its supertypes.
 */
public class EnvironmentContext extends DelegatingContext implements Serializable, Replaceable
{
    // Attributes

    private ContextContainer container;
}
