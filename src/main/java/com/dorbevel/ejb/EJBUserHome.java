package com.dorbevel.ejb;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * The home interface for EJBUser: users are created with a name and password and found by name,
 * by certificate, or all at once.
 */
public interface EJBUserHome extends EJBHome
{
  public EJBUser create(String username, String password) throws CreateException, RemoteException;

  public EJBUser findByPrimaryKey(String username) throws FinderException, RemoteException;

  public EJBUser findByCertificate(String issuerDN, BigInteger serial) throws FinderException, RemoteException;

  public Collection findAll() throws FinderException, RemoteException;
}
