/*
 * Resolves CORBA object ids arriving on a POA to EJB home servants registered by name.
 * registerHome obtains an RMI-IIOP Tie for a home, wraps it with the descriptor and method name
 * arrays in an EjbHomeServant, and stores it under a HashedByteString built from the name.
 * preinvoke then looks each incoming object id up in that map through one reused ByteString view
 * over the id bytes. The map and the shared lookup view are both touched only while synchronized
 * on the locator, and postinvoke does nothing, so a servant stays registered after every call.
 */
package com.dorbevel.server.corba;

import com.dorbevel.EjbHomeServant;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.HashedByteString;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 *  A ServantLocator that resolves object ids to the registered EJBHome
 *  servants.
 *
 *@see    EjbHomeServant
 */
public class EJBHomeServantLocator extends org.omg.CORBA.LocalObject
         implements org.omg.PortableServer.ServantLocator {

      /**
       * Object-id prefix that marks a request for a home's singleton holder rather than for the
       * home itself; only its length is used to skip past it to the key.
       */
      public static ByteString statelessPrefix = new ByteString("OrionStatelessSession:");
      // reused for every lookup, guarded by synchronizing on this locator
      private ByteString lookupByteString;
      /**
       * Home name keys to EjbHomeServant values; written by registerHome and read by preinvoke,
       * both under this locator's lock.
       */
      private Map homes;
      private POA poa;
      private POA parentPOA;


      //  implementation methods

      public POA getPoa() {
            return poa;
      }

      public POA getParentPoa() {
            return parentPOA;
      }


      public org.omg.PortableServer.Servant preinvoke(byte[] objectId, POA poa,
                  String operation, CookieHolder cookie)
                  throws ForwardRequest {
            synchronized (this) {
                  // The view is pointed at the whole id without copying it; this must stay inside
                  // the lock, because a concurrent call would otherwise overwrite data, offset and
                  // length halfway through a lookup.
                  lookupByteString.data = objectId;
                  lookupByteString.offset = 0;
                  lookupByteString.length = objectId.length;

                  // object ids starting with "OrionStatelessSession:" denote the
                  // singleton servant of a home; strip the prefix and use the
                  // remainder as key
                  if (lookupByteString.startsWith(statelessPrefix)) {
                        // Narrows the view to the bytes after the prefix: with the 22-byte prefix,
                        // a 30-byte id becomes offset 22, length 8, and those 8 bytes are the home
                        // key.
                        lookupByteString.offset = statelessPrefix.length;
                        lookupByteString.length -= statelessPrefix.length;
                        EjbHomeServant singletonHolder = (EjbHomeServant)(homes.get(lookupByteString));
                        // An unregistered name yields a null servant instead of an exception.
                        return singletonHolder != null ? singletonHolder.getSingletonHolder() : null;
                  } else {
                        // Ids without the prefix are taken whole as the home key; unknown ids also
                        // yield null.
                        return (EjbHomeServant)(homes.get(lookupByteString));
                  }
            }
      }

      /**
       * Exporting and then unexporting the home is only a way to get its Tie; setTarget afterwards
       * binds the Tie to the home without keeping the export. The four POA exceptions the servant
       * constructor can throw are each turned into an InstantiationException that keeps the
       * cause's message.
       */
      public void registerHome(EJBHome target, BeanDescriptor descriptor,
                               String name, String[] methods, String[] ejbMethods)
            throws InstantiationException, java.rmi.RemoteException {
            ByteString bs = new HashedByteString(name);
            // Export the home briefly to obtain its Tie, then bind the Tie
            // to the home directly
            PortableRemoteObject.exportObject((java.rmi.Remote) target);
            Tie tie = Util.getTie((java.rmi.Remote) target);
            PortableRemoteObject.unexportObject((java.rmi.Remote) target);
            tie.setTarget((java.rmi.Remote) target);

            synchronized (this) {
                  try {
                        // Stored under the lock so a concurrent preinvoke never reads the map
                        // while it is being changed.
                        homes.put(bs, new EjbHomeServant(name, this, target,
                                    descriptor, tie, methods, ejbMethods));
                  } catch (AdapterAlreadyExists aae) {
                        throw new InstantiationException("Error creating EJBHome servant, adapter already exists: " + aae.getMessage());
                  } catch (AdapterInactive ai) {
                        throw new InstantiationException("Error creating EJBHome servant, adapter already inactive: " + ai.getMessage());
                  } catch (InvalidPolicy ip) {
                        throw new InstantiationException("Error creating EJBHome servant, invalid policy: " + ip.getMessage());
                  } catch (WrongPolicy wp) {
                        throw new InstantiationException("Error creating EJBHome servant, wrong policy: " + wp.getMessage());
                  }
            }
      }

      /**
       * No cleanup is needed, because home servants are shared and stay in the map.
       */
      public void postinvoke(byte[] objectId, POA poa,
                             String operation, java.lang.Object cookie,
                             org.omg.PortableServer.Servant servant) {
            // nothing to be done here
      }

      // ctor

      private final void initFields() {
            lookupByteString = new ByteString();
            homes = new HashMap();

      }

      /**
       * The fields are created first, so the map and lookup view exist before any call; the two
       * POAs are only stored and handed back by the getters.
       */
      public EJBHomeServantLocator(POA poa, POA parentPOA) {
            initFields();
            this.poa = poa;
            this.parentPOA = parentPOA;

      }
}
