/*
 * Evicts one entity object from its home's instance cache on a separate thread, bracketing the
 * work with startCall and endCall on that object so the eviction runs as a call on it; any
 * RemoteException is swallowed.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;

import java.rmi.RemoteException;

public class CacheRemovalTask implements Runnable
{
	  
  private EntityEJBHome home;
  private Object key;
  private EntityEJBObject ejbObject;

  public CacheRemovalTask(EntityEJBHome home, Object key, EntityEJBObject ejbObject) 
  {
    this.home = home;
    this.key = key;
    this.ejbObject = ejbObject;
  }
 
  public void run() {
    try {
      boolean started = ((AbstractEJBObject)this.ejbObject).startCall(ThreadState.getCurrentState(),90000,false);
      try {
        boolean removeFromCache = false;
        // Compared by identity under the cache's lock, so an object that has since been replaced
        // under the same key by another instance is left alone.
        synchronized( this.home.instances ) {
          // Only remove object if it is actually still 
          // in the cache.
          if (this.home.instances.get(this.key) == this.ejbObject)
            removeFromCache = true;
        }

        // The eviction itself runs after the lock is released.
        if (removeFromCache)
          this.ejbObject.removeFromCache(false,false);
      }
      finally {
        ((AbstractEJBObject)this.ejbObject).endCall(started);
      }
    }
    catch(RemoteException re) {
    }
  }
}
