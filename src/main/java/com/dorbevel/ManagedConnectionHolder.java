package com.dorbevel;

import javax.resource.spi.ManagedConnection;

/**
 * This structure holds a ManagedConnection that grants access to the
 * resource, together with its transaction state and XA resource.
 *
 */
public class ManagedConnectionHolder
{
  public ManagedConnection managedConnection;

  /**
   * Set by LocalXAResource between start and commit or rollback. closeWhenDone makes it release
   * the connection afterwards.
   */
  public boolean inTransaction;
  public boolean enlisted;
  public boolean closeWhenDone;
  public LocalXAResource xaResource;

  public ManagedConnectionHolder(ManagedConnection managedConnection)
  {
    this.managedConnection = managedConnection;
  }
}
