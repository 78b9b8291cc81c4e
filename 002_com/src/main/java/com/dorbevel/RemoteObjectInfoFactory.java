/*
 * Converts between server-side EJB objects and the ObjectInfo descriptions sent to clients, and
 * back from those descriptions to client-side invocation handlers. createObjectInfo records the
 * home binding path plus, per bean kind, the session id and checksum or the primary key;
 * createStub reads the same fields to build the matching invoker or reference. The accepts methods
 * decide which classes and infos this handler takes, and anything unrecognised maps to a plain
 * ObjectInfo or a bare RemoteObjectHandler.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EJBHomeObjectInfo;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.EntityObjectInfo;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.StatefulSessionObjectInfo;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.ejb.StatelessSessionObjectInfo;
import com.dorbevel.server.rmi.ObjectInfo;

import java.rmi.RemoteException;

/**
 * Creates client stubs and object infos for EJB homes and EJB objects.
 */
public class RemoteObjectInfoFactory implements RemoteObjectHandler2 {
  /**
   * Loaded on first use by accepts(Class) and cached in these static fields.
   */
  private static Class homeClass, objectClass;
  public RemoteObjectHandler createStub(ClientConnection connection,
                                        ObjectInfo info) {
    // Stateful sessions need id and checksum to reach the same instance again, stateless ones only
    // the binding path, entities the primary key.
    if (info instanceof StatefulSessionObjectInfo) {
      StatefulSessionObjectInfo o = (StatefulSessionObjectInfo) info;
      return new StatefulSessionInvoker(connection, o.bindingPath, o.id,
                                        o.checksum);
    }
    if (info instanceof StatelessSessionObjectInfo) {
      StatelessSessionObjectInfo o = (StatelessSessionObjectInfo) info;
      return new StatelessSessionInvoker(connection, o.bindingPath);
    }
    if (info instanceof EntityObjectInfo) {
      EntityObjectInfo o = (EntityObjectInfo) info;
      return new PrimaryKeyRemoteRef(connection, o.bindingPath, o.primaryKey);
    }
    if (info instanceof EJBHomeObjectInfo) {
      return new RemoteLookupRef(connection,
                                 ( (EJBHomeObjectInfo) info).bindingPath);
    }
    return new RemoteObjectHandler(connection);
  }
  public boolean accepts(Class clazz) {
    return (homeClass != null ? homeClass :
            (homeClass = loadClass("com.dorbevel.server.ejb.AbstractEJBHome"))).
        isAssignableFrom(clazz) ||
        (objectClass != null ? objectClass :
         (objectClass = loadClass("com.dorbevel.server.ejb.AbstractEJBObject"))).
        isAssignableFrom(clazz);
  }
  public boolean accepts(ObjectInfo info) {
    return info instanceof EJBHomeObjectInfo ||
        info instanceof StatefulSessionObjectInfo ||
        info instanceof StatelessSessionObjectInfo ||
        info instanceof EntityObjectInfo;
  }
  /**
   * A missing EJB class becomes NoClassDefFoundError, an unchecked error, so accepts(Class) needs
   * no throws clause.
   */
  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  public ObjectInfo createObjectInfo(Object o, InterfaceCollector c) {
    if (o instanceof AbstractEJBHome) {
      EJBHomeObjectInfo e = new EJBHomeObjectInfo();
      e.bindingPath = ( (AbstractEJBHome) o).bindingPath;
      return e;
    } else if (o instanceof AbstractEJBObject) {
      // Stateful and entity objects reach their home through context.home, stateless objects
      // through their own home field.
      if (o instanceof StatefulSessionEJBObject) {
        StatefulSessionEJBObject obj = (StatefulSessionEJBObject) o;
        return new StatefulSessionObjectInfo(
            ( (AbstractEJBHome) obj.context.home).bindingPath,
            obj.id, obj.checksum);
      } else if (o instanceof StatelessSessionEJBObject) {
        StatelessSessionEJBObject obj = (StatelessSessionEJBObject) o;
        return new StatelessSessionObjectInfo(
            ( (AbstractEJBHome) obj.home).bindingPath);
      } else if (o instanceof EntityEJBObject) {
        EntityEJBObject obj = (EntityEJBObject) o;
        try {
          return new EntityObjectInfo(
              ( (AbstractEJBHome) obj.context.home).bindingPath,
              ( (AbstractEJBObject) obj).getPrimaryKey());
        } catch (RemoteException sink) {
          ;
        }
      }
    }
    return new ObjectInfo();
  }
}
