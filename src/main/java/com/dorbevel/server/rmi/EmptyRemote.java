/*
 * Marker interface that extends java.rmi.Remote and adds no methods.
 */
package com.dorbevel.server.rmi;

public interface EmptyRemote extends java.rmi.Remote
{
}
