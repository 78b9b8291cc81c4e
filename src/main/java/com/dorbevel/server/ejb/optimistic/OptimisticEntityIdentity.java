/*
 * Holds a primary key with an OptimisticEntityEJBHome; both public fields start null until
 * assigned.
 */
package com.dorbevel.server.ejb.optimistic;

public class OptimisticEntityIdentity
{
    public Object primaryKey;

    public OptimisticEntityEJBHome home;
}
