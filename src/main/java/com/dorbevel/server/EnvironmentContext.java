/*
 * Wraps a naming Context by handing it to the delegating superclass, and keeps the
 * ContextContainer given with it.
 */
package com.dorbevel.server;

import com.dorbevel.DelegatingContext;

import java.io.Serializable;

import javax.naming.Context;

public class EnvironmentContext extends DelegatingContext implements Serializable
{
    // Attributes

    private ContextContainer container;

    public EnvironmentContext(Context context, ContextContainer container)
    {
        super(context);
        this.container = container;
    }
}
