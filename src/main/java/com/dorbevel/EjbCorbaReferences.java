/*
 * Returns the CORBA reference cached on an entity EJB object. On the first call it builds one from
 * object-key bytes encoded by the bean's object locator and from the bean's first repository id.
 * The locator's POA creates the reference, which is then cached so later calls skip this work.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.EntityEJBObject;

import java.rmi.RemoteException;
import java.util.Arrays;

public class EjbCorbaReferences {
  public static Object getCorbaReference (final EntityEJBObject entityEJBObject)
      throws RemoteException {
    Object reference = entityEJBObject._getCORBAReferenceCache ();
    if (reference == null) {
      final byte[] keyData;
      if (entityEJBObject.context == null
          || entityEJBObject.context.home == null) {
        // With no context or home, the object key is an empty array.
        keyData = new byte[0];
      }
      else {
        if (entityEJBObject.context.home.getBean () == null) {
          // A home without a bean is treated as not exposed over IIOP and is rejected with a
          // RemoteException.
          throw new RemoteException (entityEJBObject.context.home + " is not specified to have iiop-accessable=\"true\"");
        }
        keyData = entityEJBObject.context.home.getBean ().getObjectLocator ().encodeObject (entityEJBObject);
      }
      System.out.println ("Remote interfaces: " + Arrays.asList (entityEJBObject.context.home.getBean ().getRepositoryIds ()));
      // the first remote interface serves as the repository id
      reference = entityEJBObject.context.home.getBean ().getObjectLocator ().getPoa ().create_reference_with_id (keyData, entityEJBObject.context.home.getBean ().getRepositoryIds ()[0]);
      entityEJBObject._setCORBAReferenceCache (reference);
    }
    // Whatever is cached is cast to org.omg.CORBA.Object, so a cached value of another type fails
    // here with ClassCastException.
    return (org.omg.CORBA.Object) reference;
  }
}
