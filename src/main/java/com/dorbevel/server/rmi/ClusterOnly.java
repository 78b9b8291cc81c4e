package com.dorbevel.server.rmi;

/**
 * Marker interface for Remote interfaces that are meant only for servers of the same
 * cluster. It does not carry any methods.
 */
public interface ClusterOnly extends java.rmi.Remote
{

}
