/*
 * A RemoteException subclass with no added state, created with or without a message.
 */
package com.dorbevel.server;

import java.rmi.RemoteException;

public class DeadlockException extends RemoteException
{
  public DeadlockException()
  {
  }

  public DeadlockException(String message)
  {
    super(message);
  }
}
