package com.dorbevel.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The bean implementation class for the "Counter" enterprise bean.
 * Allows to retrieve (unique) id's.
 *
 * {@code getNextID()} reserves blocks of ids whose size is read from the
 * environment entry {@code cacheIncrementStepping} (type {@code java.lang.Integer}),
 * so the persistent counter is not updated on every call.
 * Consecutive calls of {@code getNextID()} on the same instance return ids
 * without gaps, but reserved ids that were not handed out are lost when the
 * instance is activated again or the server crashes. The number of ids lost at
 * once will not be higher than {@link CounterEJB#getStepping} - 1.
 * Use {@code getNextIDSequential()} if strictly sequential ids are needed.
 */

public abstract class CounterEJB implements EntityBean {

    protected EntityContext context;


    /**
     * The getName method.
     */

    public abstract java.lang.String getName();

    /*
     * The setName method.
     */

    public abstract void setName(java.lang.String name);

    /*
     * The long getCurrentID() method.
     */

    public abstract long getCurrentID();

    /*
     * The setCurrentID method.
     */

    public abstract void setCurrentID(long currentID);

    /**
     * Reads and advances the persisted counter on every call, so no reserved id is ever lost.
     */
    public long getNextIDSequential() {
        long retId = getCurrentID();
        setCurrentID(retId+1);
        return retId;
    }

    public long getNextID() {

        // Zero marks "no block held yet"; ejbCreate stores 1, so a fresh counter never reads 0
        // here.
        // reserve another block once the private id reaches the end of its own block
        if (currentPrivateID==0 || currentPrivateID >= privateBlockEnd) {
            currentPrivateID = getCurrentID();
            // With stepping 10 and persisted 1: persisted becomes 11, and ids 1 to 10 are served
            // before the next reservation.
            setCurrentID(currentPrivateID + getStepping());
            privateBlockEnd = getCurrentID();
        }

        // Returns the current id, then advances to the next one in the block.
        return currentPrivateID++;
    }

    /**
     * Looked up on every reservation; a missing entry surfaces as EJBException.
     */
    private static int getStepping() {
        try {
            return ((Integer)(new InitialContext()).lookup("java:comp/env/cacheIncrementStepping")).intValue();
        } catch (NamingException ne) {
            throw new EJBException(ne);
        }
    }

    private long currentPrivateID;  // reset on activation
    private long privateBlockEnd;   // first id past the block held by this instance

    public void ejbLoad() { }
    public void ejbStore() { }
    /**
     * Dropping the private position forfeits the unused rest of the old block; the next call
     * restarts from the persisted value.
     */
    public void ejbActivate() { currentPrivateID = 0; }
    public void ejbPassivate() { }
    public void ejbRemove() { }

    public void setEntityContext(EntityContext ctx) { this.context = ctx; }
    public void unsetEntityContext() { this.context = null; }


    /**
     * The ejbCreate method.
     */
    public java.lang.String ejbCreate(java.lang.String pName)
            throws CreateException {

        setName(pName);
        setCurrentID(1); // never ever 0
        this.currentPrivateID = 0; // just initializing
        return null;
    }

    public void ejbPostCreate(java.lang.String pName) { }
}
