/*
 * Resolves a bean's EJB home on demand, either by looking its JNDI name up in a global context or
 * by building a home from the deployment and configuring it. resolve runs the work as a privileged
 * action when a security manager is installed and rethrows the action's cause with its original
 * naming, runtime or error type. createHome caches the configured home in a field shared with the
 * package accessors. The constructor refuses a binding that has neither a deployment nor a usable
 * global context.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.RemoteLocalEntityEJBHome;
import com.dorbevel.server.ejb.RemoteLocalSessionEJBHome;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.server.rmi.RMIServer;

import java.security.AccessController;
import java.security.PrivilegedActionException;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class DeferredHomeBinding implements ReferenceResolver {
    private EjbApplicationModule container;

    private EjbDeployment deployment;

    private String beanName;

    private String jndiName;

    /**
     * Cached home: once non-null, createHome returns it at once without configuring it, and this
     * includes a home passed to the constructor.
     */
    private EJBHome home;

    private Context globalContext;

    /**
     * When true, the global context is skipped, the home is built from the deployment, and the
     * flag is passed on to the deployment's getHome.
     */
    private boolean bypassGlobal;

    public synchronized Object resolve() throws NamingException {
        if (System.getSecurityManager() != null) {
            try {
                return AccessController.doPrivileged(new PrivilegedAppAction(this));
            } catch (PrivilegedActionException e) {
                // Any cause other than a NamingException, RuntimeException or Error is reported as
                // a generic NamingException carrying the cause's text.
                if (e.getCause() instanceof NamingException)
                    throw (NamingException) e.getCause();
                if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                if (e.getCause() instanceof Error)
                    throw (Error) e.getCause();
                throw new NamingException("Generic error: " + e.getCause());
            }
        }
        return createHome();
    }

    protected synchronized Object createHome() throws NamingException {
        if (this.home != null)
            return this.home;
        // The global path looks the name up on every call and does not cache the result; a missing
        // name is rethrown with the owning application's name appended.
        if (this.globalContext != null && !this.bypassGlobal) {
            try {
                return this.globalContext.lookup(this.jndiName);
            } catch (NameNotFoundException e) {
                throw new NameNotFoundException(e.getMessage() + " in application " + ((FlatNamingContext) this.globalContext)
                        .getApplication().getName2());
            }
        }
        try {
            // The constructor lets deployment be null only when a global context is present and
            // not bypassed, and that case has already returned above.
            if (this.deployment == null)
                throw new NullPointerException("deployment was null");
            ExposableBeanDescriptor bean = (ExposableBeanDescriptor) this.deployment.getEjbPackage().findBeanByName(this.beanName);
            try {
                // A failure here is logged to the application and becomes a NamingException naming
                // the throwable's class and message; home is still null, so a later call tries
                // again.
                this.home = this.deployment.getHome(this.container, this.beanName, this.bypassGlobal, false);
            } catch (Throwable t) {
                this.container.getApplication().log("Error creating home instance for " + this.beanName, t);
                throw new NamingException("Error creating home instance: " + t
                        .getClass() + " (" + t.getMessage() + ')');
            }
            boolean configured = false;
            try {
            // Builds the bean's environment from its application, deployment name, resources and
            // the descriptor's reference lists; configured is set only after this and the
            // registration succeed, so the finally block clears home if either throws.
            BindingContext bindingContext = ApplicationContainer.buildEnvironment(this.container
                    .getApplication().getName2(), bean.getDeploymentName(), new ApplicationResourceFinder(this.container
                    .getApplication()), this.container
                    .getApplication().getNamingContext(), bean
                    .getTagLibs(), bean.getEjbRefs(), bean.getLocales(), bean
                    .getResourceEnvironmentReferences());
            // The home's type decides its setup: an AbstractEJBHome only receives the context,
            // while entity and session homes also get the bean's location and metadata; a failing
            // setter is ignored and setup continues.
            if (this.home instanceof AbstractEJBHome) {
                try {
                    ((AbstractEJBHome) this.home).setContext(bindingContext);
                } catch (Throwable t) {}
            } else if (this.home instanceof RemoteLocalEntityEJBHome) {
                try {
                    ((RemoteLocalEntityEJBHome) this.home).setBindingPath(bean.getLocation());
                } catch (Throwable t) {}
                try {
                    ((RemoteLocalEntityEJBHome) this.home).setContext2(bindingContext);
                } catch (Throwable t) {}
                try {
                    ((RemoteLocalEntityEJBHome) this.home).setEJBMetaData(new DorbevelEJBMetaData(this.home, bean
                            .getRemote(), bean.getHome(), ((EntityBeanDescriptor) bean).getPrimaryKeyClass(), false, false, 0, 0));
                } catch (Throwable t) {}
            } else if (this.home instanceof RemoteLocalSessionEJBHome) {
                try {
                    ((RemoteLocalSessionEJBHome) this.home).setBindingPath(bean.getLocation());
                } catch (Throwable t) {}
                try {
                    ((RemoteLocalSessionEJBHome) this.home).setContext3(bindingContext);
                } catch (Throwable t) {}
                try {
                    ((RemoteLocalSessionEJBHome) this.home).setEJBMetaData(new DorbevelEJBMetaData(this.home, bean
                            .getRemote(), bean.getHome(), null, true, !((SessionBeanDescriptor) bean)
                            .isStateful(), 0, 0));
                } catch (Throwable t) {}
            }
            // Registration runs DescriptorRegistration as a privileged action under a security
            // manager, and otherwise calls restoreStatefulBeans directly with the new home.
            if (System.getSecurityManager() != null)
                AccessController.doPrivileged(new DescriptorRegistration(this, bean));
            else
                this.container.restoreStatefulBeans(bean, this.home);
            configured = true;
            } finally {
                if (!configured)
                    this.home = null;
            }
        } catch (InstantiationException e) {
            // Any InstantiationException from the deployment path is printed only in RMI debug
            // mode.
            if (RMIServer.debug)
                e.printStackTrace();
            // The home is not cached unconfigured, so a later call tries again.
            this.home = null;
            throw new NamingException(e.getMessage());
        }
        return this.home;
    }

    static EJBHome getHome(DeferredHomeBinding binding) {
        return binding.home;
    }

    static EjbApplicationModule getContainer(DeferredHomeBinding binding) {
        return binding.container;
    }

    public DeferredHomeBinding(EjbApplicationModule container, EjbDeployment deployment, String beanName, String jndiName, EJBHome home, Context globalContext, boolean bypassGlobal) {
        this.container = container;
        this.deployment = deployment;
        this.beanName = beanName;
        this.jndiName = jndiName;
        this.home = home;
        this.globalContext = globalContext;
        this.bypassGlobal = bypassGlobal;
        // Mirrors createHome's two paths: for example, a null deployment with a global context but
        // bypassGlobal true fails here, because neither path could produce a home.
        if (deployment == null && (globalContext == null || bypassGlobal))
            throw new NullPointerException("deployment and global context was null");
    }
}
