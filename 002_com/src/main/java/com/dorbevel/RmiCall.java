/*
 * Mutable record of one remote method call: its call id, method index, target, expected return
 * type, one-way flag, RMI context, and the result or error. Its fields are public and
 * unsynchronized.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIContext;

public class RmiCall
{
  public int callId;
  public int methodIndex;
  public Object result;
  public Throwable error;
  public RMIContext rmiContext;
  public boolean oneWay;
  public Object target;
  public Class returnType;

  public String toString()
  {
    // Shows the result's class name rather than its value, and the error through its own toString.
    return("[RMICall: " + callId + ", "
      + this.methodIndex + ", "
      + (result == null ? "null" : result.getClass().getName())
      + ", "
      + (error == null ? "null" : error.toString())
      + "]");
  }
}
