package com.dorbevel.server;

/**
 * Names the resource manager an XAResource belongs to. Resources enlisted with equal identifiers
 * share one transaction branch.
 */
public interface XAResourceIdentifier
{
}
