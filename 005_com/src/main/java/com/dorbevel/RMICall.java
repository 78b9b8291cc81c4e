/*
 * Carries the state of one remote call: its id and type, its result or error, context, async flag,
 * transaction and expected return type.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIContext;

public class RMICall
{
  public int callId;
  public int callType;
  public Object returnValue;
  public Throwable error;
  public RMIContext rmiContext;
  public boolean async;
  public Object transaction;
  public Class returnType;

  public String toString()
  {
    return "[RMICall: " + callId + ", " + callType + ", " + (returnValue == null ? "null" : returnValue.getClass().getName()) + ", " + (error == null ? "null" : error.toString()) + "]";
  }
}
