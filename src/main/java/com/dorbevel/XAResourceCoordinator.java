/*
 * Prepares an array of XA resources given together with an array of Xids, reporting the outcome as
 * a boolean, and exposes a heuristic state as an int.
 */
package com.dorbevel;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public interface XAResourceCoordinator
{
	public boolean prepareResources(XAResource[] resources, Xid[] xids)
		throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException;
	public int getHeuristicState();
}
