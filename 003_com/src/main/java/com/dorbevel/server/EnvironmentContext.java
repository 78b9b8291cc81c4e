package com.dorbevel.server;

import com.dorbevel.DelegatingContext;

import java.io.Serializable;

/**
 * Holds only a reference to its ContextContainer; all methods come from its supertypes.
 */
public class EnvironmentContext extends DelegatingContext implements Serializable
{
    // Attributes

    private ContextContainer container;
}
