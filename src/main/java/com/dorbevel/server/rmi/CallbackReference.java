/*
 * A serializable holder of one public long id, sent with default Java serialization.
 */
package com.dorbevel.server.rmi;

public class CallbackReference implements java.io.Serializable
{
  public long id;
}
