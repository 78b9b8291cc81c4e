/*
 * Holds the descriptive metadata of a bean home as a serializable value: the home reference, the
 * interface classes, the primary key class, two session flags and two counters named used and
 * pooled. The copy constructor takes the descriptive fields from another instance and fresh
 * counter values from its arguments.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;

public class DorbevelEJBMetaData
 implements javax.ejb.EJBMetaData, Serializable {
 public static final long serialVersionUID = 455465472245454L;

 // Fields
 private EJBHome home;
 private boolean isSession;
 private boolean isStatelessSession;
 private Class homeInterfaceClass;
 private Class remoteClass;
 private Class primaryKeyClass;
 private int used,pooled;

 // Accessors
 public EJBHome getEJBHome() {
  return home;
 }

 public Class getPrimaryKeyClass() {
  // A null primary key class marks session-bean metadata, so asking for it throws instead of
  // returning null.
  if (primaryKeyClass == null) throw new RuntimeException("Cannot call EJBMetaData.getPrimaryKeyClass() on a SessionBean EJBMetaData object");
  return primaryKeyClass;
 }

 public Class getHomeInterfaceClass() {
  return homeInterfaceClass;
 }

 public Class getRemoteInterfaceClass() {
  return remoteClass;
 }

 public boolean isSession() {
  return isSession;
 }

 public boolean isStatelessSession() {
  return isStatelessSession;
 }

 public int getUsed() {
  return used;
 }

 public int getPooled() {
  return pooled;
 }


 // Constructors
 public DorbevelEJBMetaData (EJBHome home, Class remove, Class home_i, Class key, boolean isSession, boolean isStatelessSession,int used,int pooled) {
  this.home = home;
  this.primaryKeyClass=key;
  this.remoteClass=remove;
  this.homeInterfaceClass=home_i;
  this.isSession=isSession;
  this.isStatelessSession=isStatelessSession;
  this.used=used;
  this.pooled=pooled;
 }
 /**
  * Copies every field of other except the two counters, which come from the arguments; other must
  * not be null.
  */
 public DorbevelEJBMetaData (DorbevelEJBMetaData other,int used,int pooled) {
  home = other.home;
  primaryKeyClass=other.primaryKeyClass;
  remoteClass=other.remoteClass;
  homeInterfaceClass=other.homeInterfaceClass;
  isSession=other.isSession;
  isStatelessSession=other.isStatelessSession;
  this.used=used;
  this.pooled=pooled;
 }
}
