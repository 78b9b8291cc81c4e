/*
 * Removes one entity object from its home's cache, but only while the home still maps the given
 * key to that same object. The check and the removal run between startCall and endCall on the
 * object, and endCall follows whenever startCall returned.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;

import java.rmi.RemoteException;

public class
CacheEvictTask
implements Runnable
{
 private EntityEJBHome home;

 private Object key;

 private EntityEJBObject ejbObject;

 public void run()
 {
  // Any RemoteException from startCall, the removal or endCall is caught and dropped, so run
  // returns normally.
  try {
  boolean ok = ejbObject.startCall(ThreadState.getCurrentState(), 90000, false);
  try {


   boolean isInstanceInTransaction = false;
   synchronized (home.instances)
   {
    // Identity comparison: a different object now cached under the same key is left alone.
    if (home.instances.get(key)==ejbObject) isInstanceInTransaction = true;
   }


   if (isInstanceInTransaction)
   {
    ejbObject.removeFromCache(false, false);
   }
  } finally {
    ejbObject.endCall(ok);
  }

  } catch (RemoteException r) { }

 }

 public CacheEvictTask(EntityEJBHome home, Object pk, EntityEJBObject e)
 {
  this.home = home;
  this.key = pk;
  ejbObject = e;
 }

 }
