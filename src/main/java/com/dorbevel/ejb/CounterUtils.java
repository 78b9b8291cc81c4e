/*
 * Hands out ids from a named counter entity bean that is looked up through JNDI. The public
 * overloads all funnel into the four-argument getNextID. It looks up and narrows the home, finds
 * the counter by its name or creates it if missing, then asks it for a block-reserved or a
 * strictly sequential id. The CounterHome class object is loaded by name once and kept in a shared
 * static field.
 */
package com.dorbevel.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Utility-class which supports unique primary keys for entity-beans based on
 * CounterEJB. The counter with the given name is created on first use.
 *
 * @see CounterEJB
 */
public class CounterUtils {

    /**
     * Filled on the first call and reused for every later narrow of the home.
     */
    static Class homeClass;

    public static long getNextID(String jndiCounterHome, String id)
            throws NamingException, RemoteException, FinderException{
        return getNextID((new InitialContext()),jndiCounterHome,id);
    }

    public static long getNextID(Context context, String jndiCounterHome, String id)
            throws NamingException, RemoteException, FinderException {
        return getNextID(context, jndiCounterHome, id, false);
    }

    public static long getNextIDSequential(Context context, String jndiCounterHome, String id)
            throws NamingException, RemoteException, FinderException {
        return getNextID(context, jndiCounterHome, id, true);
    }

    public static long getNextID(Context context, String jndiCounterHome, String id, boolean sequential)
            throws NamingException, RemoteException, FinderException {

        Object home = context.lookup(jndiCounterHome);
        if (homeClass == null) {
            try {
                homeClass = Class.forName("com.dorbevel.ejb.CounterHome");
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
        CounterHome cHome = (CounterHome)PortableRemoteObject.narrow(home, homeClass);

        Counter counter = null;
        try {
            counter = cHome.findByPrimaryKey(id);
        } catch (FinderException fe) {
            // not found: create it; if creation fails, look it up once more
            try {
                counter = cHome.create(id);
            } catch (CreateException ce) {
                // Creation can fail when another caller created the same counter first, so a
                // second lookup picks that counter up. If it is still missing, the original
                // FinderException is rethrown.
                try {
                    counter = cHome.findByPrimaryKey(id);
                } catch (FinderException f) {
                    throw fe;
                }
            }
        }

        return sequential ? counter.getNextIDSequential() : counter.getNextID();
    }
}
