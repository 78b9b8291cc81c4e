/*
 * Binds every resource adapter of a connector descriptor into an application's component naming
 * context. bindAdapters first hands the class loader to the descriptor. Then, for each adapter
 * config, it creates an ApplicationConnectionManager, calls that manager's bindAdapters, keeps it
 * in managers and rebinds it under the config's JNDI name. A naming failure is rethrown as
 * InstantiationException naming that JNDI name.
 */
package com.dorbevel;

import com.dorbevel.server.connector.ApplicationConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

public class ResourceAdapterBinder {

   private ConnectorDescriptor deployment;
   private ClassLoader classLoader;
   private ServerApplication scope;
   private List managers = new ArrayList();
   public ResourceAdapterBinder(
   ServerApplication scope,
   ConnectorDescriptor deployment,
   ClassLoader classLoader) {
      this.scope = scope;
      this.deployment = deployment;
      this.classLoader = classLoader;
   }

   public ConnectorDescriptor getDeployment() {
      return deployment;
   }

   public ServerApplication getScope() {
      return scope;
   }

   public void bindAdapters() throws InstantiationException {
      deployment.setClassLoader(classLoader);
      for (Iterator it = deployment.getResourceAdapters().iterator(); it.hasNext();) {

         ResourceAdapterConfig config = (ResourceAdapterConfig) it.next();
         ApplicationConnectionManager manager = new ApplicationConnectionManager(
         this,
         config);
         manager.bindAdapters();
         // The manager is recorded before the naming bind, so it stays in the list even when that
         // bind fails.
         managers.add(manager);
         try {
            scope.getComponentContext().rebind(config.getJndiName(), manager);
         } catch (NamingException exc) {
            throw new InstantiationException(
            "Unable to bind resource adapter to namespace at '" + config.getJndiName() + "': " + exc.getMessage());
         }

      }

   }

}
