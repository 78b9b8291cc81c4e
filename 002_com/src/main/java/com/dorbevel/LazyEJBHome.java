/*
 * Supplies an EJB home object on demand and builds it the first time it is requested. get takes
 * one of three paths. It returns the cached home; or it looks the JNDI name up in a global naming
 * context, when one is given and the home is not local-only; or it asks the deployment manager for
 * a home and configures it from the bean descriptor. Only the last path caches its result, and it
 * clears the cache again if configuration fails so that a later call retries. Because get is
 * synchronized, no caller sees a half-configured home.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.RemoteLocalEntityEJBHome;
import com.dorbevel.server.ejb.RemoteLocalSessionEJBHome;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class LazyEJBHome
    implements ObjectSupplier
{
    private EjbModule application;

    private EjbDeploymentManager deployment;

    private String beanName;

    private String jndiName;

    private javax.ejb.EJBHome home;

    private Context globalContext;

    private boolean localOnly;

    public LazyEJBHome( EjbModule application, EjbDeploymentManager deployment, String beanName, String jndiName, javax.ejb.EJBHome home, Context globalContext, boolean localOnly )
    {
        this.application = application;

        this.deployment = deployment;

        this.beanName = beanName;

        this.jndiName = jndiName;

        this.home = home;

        this.globalContext = globalContext;

        this.localOnly = localOnly;

        // Precondition: a deployment manager is required unless the global context can be used,
        // meaning it is non-null and localOnly is false.
        if( deployment == null && ( globalContext == null || localOnly ) )
            throw new NullPointerException( "deployment and global context was null" );
    }

    synchronized public Object get()
        throws NamingException
    {
        // A home passed to the constructor, or one built by an earlier successful call, is
        // returned as is.
        if( home != null )
        {
            return home;
        }

        if( globalContext != null && !localOnly )
        {
            try
            {
                // The lookup result is not cached, so each call performs a fresh lookup.
                return globalContext.lookup( jndiName );
            }
            catch( NameNotFoundException e )
            {
                // The missing-name message is extended with the name of the application that owns
                // the context. This requires the global context to be a FlatContext.
                throw new NameNotFoundException( e.getMessage() + " in application " + ( (FlatContext)globalContext ).getOwner().getName2() );
            }
        }
        else
        {
            // Checked in finally: unless every step below completes, home is reset to null, so an
            // exception after lookupHome does not leave a partly configured object cached.
            boolean configured = false;

            try
            {
                if( deployment == null )
                    throw new NullPointerException( "deployment was null" );

                //
                // Look up bean name
                //

                EjbDescriptor bean = ( EjbDescriptor )deployment.getDeployment().findBean( beanName );

                //
                // Instantiate a home instance
                //

                try
                {
                    // Any failure while creating the home is logged against the application and
                    // rethrown as a NamingException that carries the original class and message.
                    home = deployment.lookupHome( application, beanName, localOnly, false );
                }
                catch( Throwable e )
                {
                    application.getApplication().log( "Error creating home instance for " + beanName, e );

                    throw new NamingException( "Error creating home instance: " + e.getClass() + " (" + e.getMessage() + ")" );
                }

                // The environment is built from the bean's descriptor and the application's
                // component context, then handed to whichever home type is matched below.
                MapContext2 env = ServerApplication.createEjbEnvironment( bean.getDisplayName2(),
                                                                          new ApplicationResourceFinder( application.getApplication() ),
                                                                          application.getApplication().getComponentContext(),
                                                                          bean.getVirtualHosts(),
                                                                          bean.getRealms(),
                                                                          bean.getExtensions(),
                                                                          bean.getResourceEnvReferences() );

                // Each setter below runs in its own try block and its failures are discarded, so
                // one failing setter neither stops the others nor fails get.
                if( home instanceof AbstractEJBHome )
                {
                    try
                    {
                        ( ( AbstractEJBHome )home ).setContext( env );
                    }
                    catch( Throwable e )
                    {}
                }

                else if( home instanceof RemoteLocalEntityEJBHome )
                {
                    try
                    {
                        ( ( RemoteLocalEntityEJBHome )home ).setLocation( bean.getLocation() );
                    }
                    catch( Throwable e )
                    {}
                    try
                    {
                        ( ( RemoteLocalEntityEJBHome )home ).setEnvironment( env );
                    }
                    catch( Throwable e )
                    {}
                    // For entity homes the metadata carries the primary key type, which requires
                    // the descriptor to be an EntityDescriptor2.
                    try
                    {
                        ( ( RemoteLocalEntityEJBHome )home ).setMetaData( new DorbevelEJBMetaData( home, bean.getRemoteClass(), bean.getHomeInterface(), ( ( EntityDescriptor2 )bean ).getPrimaryKeyType(), false, false, 0, 0 ) );
                    }
                    catch( Throwable e )
                    {}
                }
                else if( home instanceof RemoteLocalSessionEJBHome )
                {
                    try
                    {
                        ( ( RemoteLocalSessionEJBHome )home ).setLocation( bean.getLocation() );
                    }
                    catch( Throwable e )
                    {}

                    try
                    {
                        ( ( RemoteLocalSessionEJBHome )home ).setEnvironment( env );
                    }
                    catch( Throwable e )
                    {}

                    // For session homes no primary key type is passed, and the sixth argument is
                    // true exactly when the session is not stateful.
                    try
                    {
                        ( ( RemoteLocalSessionEJBHome )home ).setMetaData( new DorbevelEJBMetaData( home, bean.getRemoteClass(), bean.getHomeInterface(), null, true, !( ( SessionDescriptor )bean ).isStateful(), 0, 0 ) );
                    }
                    catch( Throwable e )
                    {}
                }

                // The home is marked as configured only after restoreSessionState returns.
                application.restoreSessionState( bean, home );

                configured = true;
            }

            catch( InstantiationException e )
            {
                // InstantiationException is converted to a NamingException that keeps only its
                // message, since get declares only NamingException.
                throw new NamingException( e.getMessage() );
            }
            finally
            {
                if( !configured )
                    home = null;
            }

            return home;
        }
    }
}
