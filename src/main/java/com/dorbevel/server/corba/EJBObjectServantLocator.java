/*
 * Abstract base for locators of EJB object servants: subclasses turn an object id into an
 * EJBObject through decodeObject and back through encodeObject. preinvoke decodes the id, takes a
 * CorbaServantWrapper from a stack of spare wrappers or builds one around a fresh Tie, and points
 * its Tie at the decoded object. postinvoke pushes the wrapper back onto the stack, so wrappers
 * are reused only when each preinvoke is matched by a postinvoke. The stack is guarded by the
 * locator's own lock.
 */
package com.dorbevel.server.corba;

import com.dorbevel.CorbaServantWrapper;
import com.dorbevel.EjbHomeServant;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

public abstract class EJBObjectServantLocator extends org.omg.CORBA.LocalObject
         implements org.omg.PortableServer.ServantLocator {

      protected EjbHomeServant homeServant;
      /**
       * Stack of spare wrappers; it stays null until the first postinvoke and grows by doubling.
       */
      private CorbaServantWrapper[] cachedServants;
      /**
       * Number of filled slots at the bottom of cachedServants; the top spare sits at index count
       * minus one.
       */
      private int cachedServantsCount;
      private POA poa;


      //  implementation methods

      public org.omg.PortableServer.Servant preinvoke(byte[] objectId,
                  POA poa, String operation,
                  CookieHolder cookie)
                  throws ForwardRequest {
            javax.ejb.EJBObject ejbObject;
            try {
                  ejbObject = decodeObject(objectId);
            } catch (java.rmi.RemoteException re) {
                  // An id that cannot be decoded, or decodes to null, yields a null servant rather
                  // than an error.
                  return null;
            }
            if (ejbObject == null) {
                  return null;
            }

            CorbaServantWrapper servantWrapper = null;

            synchronized (this) {
                  if (cachedServantsCount > 0) {
                        // Pops the most recently returned wrapper, so the same few wrappers are
                        // reused under steady load.
                        servantWrapper = cachedServants[--cachedServantsCount];
                  } else {
                        // Obtain a Tie for the object
                        PortableRemoteObject.exportObject(ejbObject);
                        Tie tie = Util.getTie(ejbObject);
                        PortableRemoteObject.unexportObject(ejbObject);

                        // wrap home servant and Tie together
                        servantWrapper = new CorbaServantWrapper(homeServant, tie);
                  }
            }
            // Retargeting happens outside the lock because the popped or new wrapper now belongs
            // to this request alone.
            servantWrapper.getTie().setTarget(ejbObject);
            return servantWrapper;
      }

      public abstract javax.ejb.EJBObject decodeObject(byte[] objectId)
            throws java.rmi.RemoteException;

      public abstract byte[] encodeObject(javax.ejb.EJBObject bean)
            throws java.rmi.RemoteException;


      public void postinvoke(byte[] objectId, POA poa,
                             String operation, Object cookie,
                             org.omg.PortableServer.Servant servant) {
            if (servant != null) {
                  synchronized (this) {
                        // return the servant to the cache, growing it as needed
                        if (cachedServants == null) {
                              // The first returned wrapper creates a 2-slot array; after that the
                              // capacity doubles, 2 to 4 to 8, copying only the filled slots.
                              cachedServants = new CorbaServantWrapper[2];
                        } else if (cachedServantsCount >= cachedServants.length) {
                              CorbaServantWrapper[] newCached = new CorbaServantWrapper[cachedServants.length * 2];
                              System.arraycopy(cachedServants, 0, newCached, 0, cachedServantsCount);
                              cachedServants = newCached;
                        }
                        // The cast relies on the servant having come from preinvoke, which only
                        // hands out CorbaServantWrapper instances.
                        cachedServants[cachedServantsCount++] = (CorbaServantWrapper) servant;
                  }
            }
      }

      public POA getPoa() {
            return poa;
      }

      // ctor

      public EJBObjectServantLocator(EjbHomeServant parent, POA poa) {
            this.homeServant = parent;
            this.poa = poa;
      }
}
