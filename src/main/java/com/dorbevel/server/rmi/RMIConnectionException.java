/*
 * Remote exception that also carries an integer stage supplied by the code that throws it.
 */
package com.dorbevel.server.rmi;

public class RMIConnectionException
  extends java.rmi.RemoteException
{

  public int getStage()
  {
    return stage;
  }

  public RMIConnectionException(String message, int stage)
  {
    super(message);
    this.stage = stage;
  }

  private int stage;
}
