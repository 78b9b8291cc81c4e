/*
 * Deserializes objects arriving on an RMIConnection and replaces stream markers with live objects.
 * ObjectInfo records become proxies created by the connection, and CallbackReference ids become
 * the connection's own exported objects. Classes load through the connection's class loader, with
 * the connection's proxy loader as fallback. readTypedObject reads one value of a declared type:
 * primitives use their plain encodings, strings use a null flag, and everything else uses full
 * serialization.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.CallbackReference;
import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

public class RmiObjectInputStream extends BaseObjectInputStream {
   protected RMIConnection context;
   static Class stringClass;

   public RmiObjectInputStream(InputStream stream, RMIConnection connection) throws IOException {
      super(stream, null);
      this.context = connection;
      // Without this, ObjectInputStream would never call resolveObject.
      this.enableResolveObject(true);
   }

   public Object resolveObject(Object obj) throws IOException {
      if (obj instanceof ObjectInfo) {
         ObjectInfo info = (ObjectInfo)obj;

         try {
            // A negative type means the proxy type is not yet registered; it is registered from
            // the interface names, and the resulting number is stored back into the ObjectInfo.
            if (info.type < 0) {
               info.type = this.context.registerProxyType(info.interfaceNames, info);
            }

            // Each resolved proxy reference raises the connection's objectRefCount by one.
            ++this.context.objectRefCount;
            return this.context.createProxy(info).content;
         } catch (ClassNotFoundException e) {
            throw new IOException("Class Not Found: " + e.getMessage());
         }
      } else if (obj instanceof CallbackReference) {
         // The exported-object map is read under its own lock, and an unknown id resolves to null
         // instead of failing.
         synchronized(this.context.exportedObjects) {
            ExportedObject exported = (ExportedObject)this.context.exportedObjects.get(((CallbackReference)obj).id);
            if (exported != null) {
               return exported.content;
            }
         }

         return null;
      } else {
         // Other objects go through the base class resolution only in cluster mode and are
         // returned unchanged otherwise.
         return this.context.clusterMode ? super.resolveObject(obj) : obj;
      }
   }

   public ClassLoader getClassLoader() {
      // The connection's own loader is preferred, with the loader of the connection's current
      // context as fallback.
      return this.context.loader != null ? this.context.loader : this.context.currentContext.getClassLoader();
   }

   public Object readTypedObject(Class type) throws IOException, ClassNotFoundException {
      // void reads nothing and yields null. A String is preceded by a boolean saying whether it is
      // non-null, and int is read with StreamUtils.readInt rather than readInt.
      if (type == Void.TYPE) {
         return null;
      } else {
         Class stringType = stringClass;
         if (stringType == null) {
            try {
               stringType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
               throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = stringType;
         }

         if (type == stringType) {
            return this.readBoolean() ? StreamUtils.readString(this) : null;
         } else if (type == Integer.TYPE) {
            return new Integer(StreamUtils.readInt(this));
         } else if (type == Float.TYPE) {
            return new Float(this.readFloat());
         } else if (type == Long.TYPE) {
            return new Long(this.readLong());
         } else if (type == Double.TYPE) {
            return new Double(this.readDouble());
         } else if (type == Byte.TYPE) {
            return new Byte(this.readByte());
         } else if (type == Character.TYPE) {
            return new Character(this.readChar());
         } else if (type == Short.TYPE) {
            return new Short(this.readShort());
         } else if (type == Boolean.TYPE) {
            return this.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
         } else {
            return this.readObject();
         }
      }
   }

   public Class resolveClass(ObjectStreamClass streamClass) throws IOException, ClassNotFoundException {
      try {
         return Class.forName(streamClass.getName(), true, this.getClassLoader());
      } catch (ClassNotFoundException e) {
         // If the normal loader cannot find the class and is not an RmiClassLoader, the load is
         // retried through the connection's proxy loader for that loader, and a failure there
         // propagates. A miss in an RmiClassLoader is rethrown as it is.
         if (!(this.getClassLoader() instanceof RmiClassLoader)) {
            RmiClassLoader proxyLoader = this.context.getProxyLoader(this.getClassLoader());
            return Class.forName(streamClass.getName(), true, proxyLoader);
         } else {
            throw e;
         }
      }
   }
}
