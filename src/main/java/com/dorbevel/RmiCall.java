/*
 * A mutable record for one remote call: sequence number, type, result value or exception, context,
 * one-way flag, argument and expected return class; toString shows the value's class only.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIContext;

public class RmiCall
{
  public int sequence;
  public int type;
  public Object value;
  public Throwable exception;
  public RMIContext context;
  public boolean oneway;
  public Object argument;
  public Class returnClass;

  public String toString()
  {
    return new StringBuffer().append("[RMICall: ").append(this.sequence).append(", ").append(this.type).append(", ").append(this.value == null ? "null" : this.value.getClass().getName()).append(", ").append(this.exception == null ? "null" : this.exception.toString()).append(']').toString();
  }
}
