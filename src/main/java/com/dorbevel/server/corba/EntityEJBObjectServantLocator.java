/*
 * Maps entity bean primary keys to and from CORBA object ids. The constructor works out a type
 * index for the bean's primary key class once, and both directions choose their byte layout from
 * it. encodeObject writes fixed-width values, a string or a serialized object, depending on the
 * index. decodeObject reads the key back and asks the home for the matching EJBObject. Malformed
 * ids decode to null, which the base class turns into a null servant.
 */
package com.dorbevel.server.corba;

import com.dorbevel.EjbHomeServant;
import com.dorbevel.EjbObjectInputStream;
import com.dorbevel.ValueUtils;
import com.dorbevel.io.IOUtils;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import org.omg.PortableServer.POA;

public class EntityEJBObjectServantLocator extends EJBObjectServantLocator {
      /**
       * Type index from ValueUtils.typeIndexOf, fixed for the locator's lifetime; it selects the
       * encoding in encodeObject and the decoding in decodeObject.
       */
      private int primaryKeyType;

      public EJBObject decodeObject(byte[] objectId)
            throws java.rmi.RemoteException {
            Object pKey;
            try {
                  // type 10: the key was written with object serialization
                  if (primaryKeyType == 10) {
                        // The stream is given the home so that deserialization can resolve against
                        // it, which requires the home to be an AbstractEJBHome; a missing key
                        // class yields null.
                        EjbObjectInputStream oos = new EjbObjectInputStream(new java.io.ByteArrayInputStream(objectId), (com.dorbevel.server.ejb.AbstractEJBHome) homeServant.getHome());
                        try {
                              pKey = oos.readObject();
                        } catch (ClassNotFoundException ignored) {
                              return null;
                        }
                  } else {
                        // Every index other than 10, including 9, is read by ValueUtils.readValue
                        // starting at offset 0.
                        pKey = ValueUtils.readValue(primaryKeyType, objectId, 0);
                  }
            } catch (java.io.IOException ignoreLoose) {
                  return null;
            } catch (ArrayIndexOutOfBoundsException ignoreLoose) {
                  return null;
            }
            if (pKey == null)
                  return null;
            javax.ejb.EJBHome home = homeServant.getHome();
            // An EntityEJBHome returns a lazily loaded instance for the key; any other home is
            // cast to RemoteLocalEntityEJBHome and asked for the object directly.
            return home instanceof com.dorbevel.server.ejb.EntityEJBHome ? ((com.dorbevel.server.ejb.EntityEJBHome) home).getLazyInstance(pKey) : ((com.dorbevel.server.ejb.RemoteLocalEntityEJBHome) home).getEJBObject(pKey);
      }

      public byte[] encodeObject(EJBObject obj)
            throws RemoteException {
            byte[] objectId;

            // Id widths by index: 5 and 6 use 1 byte, 7 and 8 use 2, 1 and 2 use 4, 3 and 4 use 8;
            // 9 writes the key's toString through IOUtils, and any other index serializes the key
            // object.
            switch (primaryKeyType) {
            case 9:
                  try {
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        IOUtils.writeString(baos, obj.getPrimaryKey().toString());
                        objectId = baos.toByteArray();
                  } catch (java.io.IOException e) {
                        throw new RemoteException("Error writing string primary key: " + e.getMessage());
                  }
                  break;
            case 5:
            case 6:
                  objectId = new byte[1];
                  ValueUtils.writeValue(primaryKeyType, objectId, 0, obj.getPrimaryKey());
                  break;
            case 7:
            case 8:
                  objectId = new byte[2];
                  ValueUtils.writeValue(primaryKeyType, objectId, 0, obj.getPrimaryKey());
                  break;
            case 1:
            case 2:
                  objectId = new byte[4];
                  ValueUtils.writeValue(primaryKeyType, objectId, 0, obj.getPrimaryKey());
                  break;
            case 3:
            case 4:
                  objectId = new byte[8];
                  ValueUtils.writeValue(primaryKeyType, objectId, 0, obj.getPrimaryKey());
                  break;
            default:
                  try {
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        com.dorbevel.ReplacingObjectOutputStream oos = new
                                  com.dorbevel.ReplacingObjectOutputStream(baos);
                        oos.writeObject(obj.getPrimaryKey());
                        // Closing flushes the object stream's buffer, so toByteArray afterwards
                        // holds the complete serialized key.
                        oos.close();
                        objectId = baos.toByteArray();
                  } catch (java.io.IOException e) {
                        throw new RemoteException("Error writing primary key: " + e);
                  }
                  break;
            }

            return objectId;
      }

      // ctor

      public EntityEJBObjectServantLocator(EjbHomeServant parent, POA poa) {
            // The parent's descriptor is cast to EntityBeanDescriptor, so this locator can only
            // serve entity homes.
            super(parent, poa);
            // Resolve the primary key type
            this.primaryKeyType = ValueUtils.typeIndexOf(((com.dorbevel.server.ejb.deployment.EntityBeanDescriptor) parent.getDescriptor()).getPrimaryKeyClass());

      }
}
