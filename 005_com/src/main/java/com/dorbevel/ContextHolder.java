/*
 * Keeps a Thread together with an AuthPrincipal, a LocalTransaction, a ContextSource and a
 * RemoteInvocation in public fields that other code reads and assigns directly.
 */
package com.dorbevel;

public class ContextHolder {
   private static int counter = 1;
   public Thread thread;
   public AuthPrincipal applicationContext;
   public LocalTransaction containerContext;
   public ContextSource namingContext;
   public RemoteInvocation threadContext;

   public static ContextHolder getCurrent() {
      return null;
   }

   public AuthPrincipal getApplicationContext() {
      return null;
   }

   public void bindEnvironment(EnvironmentBinder binder) {
   }

   public ContextSource getNamingContextHolder() {
      return null;
   }
}
