package com.dorbevel;

import com.dorbevel.server.ejb.optimistic.OptimisticEntityEJBHome;

/**
 * Holds an optimistic entity home together with an associated value.
 */
public class EJBHomeHolder
{
    /**
     * Both fields are public and mutable; nothing here synchronizes access.
     */
    public Object payload;
    public OptimisticEntityEJBHome optimisticHome;
}
