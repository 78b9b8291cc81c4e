/*
 * Abstract JNDI Context base that leaves the Context operations to subclasses and offers a static
 * helper mapping java:comp/resource/ names onto an EnvironmentBinder.
 */
package com.dorbevel;

import javax.naming.Context;
import javax.naming.NamingException;

public abstract class NamingContextAdapter implements Context {
   public Object lookupLocal(String name, boolean flag) throws NamingException {
      return null;
   }

   public void removeLocal(String name) throws NamingException {
   }

   public SecurityChecker getRegistry() {
      return null;
   }

   public String getPrefix() {
      return null;
   }

   public EnvironmentBinder getEnvironmentBinder() {
      return null;
   }

   public static Object lookupResource(EnvironmentBinder binder, String name) throws NamingException {
      // Only names below java:comp/resource/ are handled; for example java:comp/resource/mail/Main
      // asks the binder for mail/Main. Any other name yields null, and an InstantiationException
      // from the binder becomes NamingException.
      if (!name.equals("java:comp/resource") && name.startsWith("java:comp/resource/")) {
         String resourceName = name.substring("java:comp/resource/".length());

         try {
            return binder.lookupResource(resourceName);
         } catch (InstantiationException e) {
            throw new NamingException("Error retrieving resource '" + resourceName + "': " + e.getMessage());
         }
      } else {
         return null;
      }
   }
}
