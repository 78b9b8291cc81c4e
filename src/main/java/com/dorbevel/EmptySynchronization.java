/*
 * Implements both transaction Synchronization callbacks as empty methods. The completion status is
 * ignored.
 */
package com.dorbevel;

import javax.transaction.Synchronization;

/**
 * A no-op synchronization.
 */
public class EmptySynchronization
    implements Synchronization
{
    public void beforeCompletion()
    {
    }

    public void afterCompletion(int status)
    {
    }
}
