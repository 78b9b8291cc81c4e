/*
 * Computes a list of remote interfaces for targetClass and stores it in the inherited
 * parameterTypes field. It walks the class and each of its superclasses up to Object, looking only
 * at the interfaces declared directly on each class. Of any two related interfaces it meets, only
 * the more specific one is kept.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIServer;

public class RemoteInterfaceCollector extends ProxyCacheKey {
   public Class targetClass;
   public ObjectInfoResolver descriptor;
   static Class objectClass;
   static Class objectClassAlt;

   // Collects the most specific remote interfaces implemented by the target class and its superclasses
   public void collectRemoteInterfaces(boolean includeClusterOnly) {
      // found starts with room for three entries and grows by one slot whenever it is full; count
      // is the number of slots in use.
      Class[] found = new Class[3];
      int count = 0;

      Class current;
      // targetClass must be a class, not an interface, because the walk follows getSuperclass and
      // expects to reach Object.
      for(current = this.targetClass; current != (objectClass != null ? objectClass : (objectClass = class$("java.lang.Object"))); current = current.getSuperclass()) {
         Class[] interfaces = current.getInterfaces();

         for(int index = 0; index < interfaces.length; ++index) {
            // Accepted interfaces extend RMIServer.remoteClass without being it; those extending
            // clusterOnlyClass pass only when includeClusterOnly is true.
            if (interfaces[index] != RMIServer.remoteClass && interfaces[index] != (objectClassAlt != null ? objectClassAlt : (objectClassAlt = class$("java.lang.Object"))) && RMIServer.remoteClass.isAssignableFrom(interfaces[index]) && (!RMIServer.clusterOnlyClass.isAssignableFrom(interfaces[index]) || includeClusterOnly)) {
               boolean covered = false;

               // If a kept interface is a supertype of the new one, the new one replaces it; if
               // the new one is a supertype of a kept one, it is dropped. Example: with A
               // extending the remote type and B extending A, meeting A then B leaves only B, and
               // meeting B then A also leaves only B.
               for(int existing = 0; existing < count; ++existing) {
                  if (found[existing].isAssignableFrom(interfaces[index])) {
                     found[existing] = interfaces[index];
                     covered = true;
                     break;
                  }

                  if (interfaces[index].isAssignableFrom(found[existing])) {
                     covered = true;
                     break;
                  }
               }

               if (!covered) {
                  if (count >= found.length) {
                     Class[] previous = found;
                     found = new Class[previous.length + 1];
                     System.arraycopy(previous, 0, found, 0, previous.length);
                  }

                  found[count++] = interfaces[index];
               }
            }
         }
      }

      this.parameterTypes = new Class[count];
      System.arraycopy(found, 0, this.parameterTypes, 0, count);
   }

   /**
    * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError; the two
    * static fields cache its results.
    */
   static Class class$(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
