/*
 * Pooled thread that carries a ContextHolder in a public field.
 */
package com.dorbevel;

public class ObjectHolder extends PooledThread
{
    public ContextHolder resource;
}
