package com.dorbevel.server.ejb.administration;

import java.rmi.RemoteException;

/**
 * Remote view of one deployed bean, as the EJB package administrator lists it: the entity, session
 * and message-driven bean administrators.
 */
public interface BeanAdministrator extends java.rmi.Remote
{
  public String getLocation() throws RemoteException;
}
