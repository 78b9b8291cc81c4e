/*
 * Declares two acquire methods returning ServerSettings, one taking a boolean flag.
 */
package com.dorbevel;

public interface ResourceProvider2
{
   ServerSettings acquire(boolean b) throws InstantiationException;
   
   ServerSettings acquire() throws InstantiationException;
}
