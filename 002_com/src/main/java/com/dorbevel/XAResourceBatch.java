package com.dorbevel;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Lets several XA resources be committed in one call instead of one by one. getResourceCount
 * bounds how many resources one call may include.
 */
public interface XAResourceBatch {
    /**
     * @return The number of resources that can be included in the batch
     *         operation.
     */
    public int getResourceCount();

    /**
     * Commit the resources in one batch.
     * 
     * @param resources
     *            The resources to be batch committed
     * @param ids
     *            The transaction ids for the participating resources
     */
    public boolean commitResources(XAResource[] resources, Xid[] ids)
            throws RollbackException, HeuristicMixedException,
            HeuristicRollbackException, SystemException;
}
