package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.XAResourceIdentifier;
import com.dorbevel.transaction.MarshallingXAException;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * One XA branch: a primary resource plus any resources joined to it, all sharing a single xid.
 * Only the primary resource is prepared, committed, rolled back or forgotten.
 */
public class TransactionBranch
{
  private ApplicationServerTransaction transaction;
  private XAResource                   resource;
  private XAResourceIdentifier         resourceIdentifier;
  private Xid                          xid;
  private int                          state;
  private int                          resourceCount;
  private XAResource[]                 resources;
  private static Class                 byteArrayClass;

  /**
   * Enlists a resource in the context of this application transaction.
   * 
   * @param resource The resource to be bound to this TransactionBranch.
   */
  public void enlistResource(XAResource resource) throws XAException
  {
    state = 0x1;
    // A resource already enlisted (by equals) is neither started again nor added twice.
    for (int i = 0; i < resourceCount; i++)
      if (resources[i].equals(resource))
        return;
    // The array starts at four slots and doubles when full, so 4 grows to 8, then 16.
    if (resourceCount >= resources.length)
    {
      XAResource[] newResources = new XAResource[resourceCount * 2];
      System.arraycopy(resources, 0, newResources, 0, resourceCount);
      resources = newResources;
    }
    // The resource is started before it is stored, so one whose start throws is never added.
    resource.start(xid, XAResource.TMJOIN);
    resources[resourceCount++] = resource;
  }

  /**
   * Ends every enlisted resource with TMSUCCESS or TMFAIL.
   */
  public void endAll(boolean committable) throws XAException
  {
    try
    {
      for (int i = 0; i < resourceCount; i++)
        resources[i].end(xid, committable ? XAResource.TMSUCCESS
            : XAResource.TMFAIL);
    }
    finally
    {
      // The count drops to zero even when an end throws, so the remaining resources are not ended
      // and are no longer tracked.
      resourceCount = 0;
    }
  }

  /**
   * Constructs a TransactionBranch for the given transaction and resource and
   * starts the resource on it.
   */
  public TransactionBranch(ApplicationServerTransaction transaction,
      XAResource resource, XAResourceIdentifier resourceIdentifier)
      throws XAException
  {
    this.transaction = transaction;
    this.resourceIdentifier = resourceIdentifier;
    this.state = 0x1;
    // Matched by class name, so this class does not depend on the driver at compile time.
    if (resource.getClass().getName().equals("oracle.jdbc.xa.client.OracleXAResource"))
    {
      // Oracle's XA resource gets an OracleXid, loaded through the resource's
      // class loader and built from this transaction's ids
      try
      {
        // The xid class is loaded through the resource's own class loader so that the driver
        // accepts it. The byte[] class is looked up once and then reused.
        xid = (Xid) Class.forName("oracle.jdbc.xa.OracleXid", true, resource.getClass().getClassLoader()).getConstructor(
            new Class[]
            {
                Integer.TYPE, // formatId
                byteArrayClass != null ? byteArrayClass
                    : (byteArrayClass = loadClass("[B")), // gtrid
                byteArrayClass != null ? byteArrayClass
                    : (byteArrayClass = loadClass("[B")) }).newInstance(new Object[]
        { 
            new Integer(0x1234), transaction.globalTransactionId,
            transaction.branchQualifier() });
      }
      catch (Throwable th)
      {
        throw new MarshallingXAException("Error applying Oracle bug circumvienment: " + th, th);
      }
    }
    else
    {
      xid = transaction.createXid();
    }
    // The primary resource is the first entry and is started with TMNOFLAGS. Later enlists join it
    // with TMJOIN.
    this.resource = resource;
    this.resources = new XAResource[4];
    this.resources[resourceCount++] = resource;
    this.resource.start(xid, XAResource.TMNOFLAGS);
  }

  /**
   * Prepares the enlisted XAResource for commit.
   */
  public boolean prepare() throws XAException, SystemException,
      RollbackException
  {
    int result = resource.prepare(xid);
    if (transaction.service.logger != null)
      transaction.log(xid + " (" + resource + "): prepared");
    // Any result other than XA_OK or XA_RDONLY marks the whole transaction rollback-only.
    if ((result != XAResource.XA_OK) && (result != XAResource.XA_RDONLY))
    {
      transaction.setRollbackOnly("Error preparing resource "
          + resource + " (" + xid + ")", null);
      return false;
    }
    state = 0x3;
    // After a read-only vote, commit, rollback and forget do nothing for this branch.
    if (result == XAResource.XA_RDONLY)
      state = 0x5;
    return true;
  }

  /**
   * Rolls back the enlisted XAResource changes.
   */
  public void rollback() throws XAException
  {
    if (state == 0x5)
      return;
    resource.rollback(xid);
    if (transaction.service.logger != null)
      transaction.log(xid + " (" + resource + "): rolled back");
  }

  /**
   * Returns the xid, used to identify this transaction branch.
   */
  public Xid getXid()
  {
    return xid;
  }

  /**
   * Delist the resource from the TransactionBranch.
   */
  public void delistResource(XAResource resource, int flags)
      throws XAException
  {
    // A resource that was never enlisted is ignored and is not ended.
    for (int i = 0; i < resourceCount; i++)
      if (resources[i].equals(resource))
      {
        // yes, we really don't care about order
        resources[i] = resources[--resourceCount];
        // The last entry moves into the freed slot, and the vacated slot is cleared.
        resources[resourceCount] = null;

        // The resource is removed before end is called, so it stays removed even if end throws.
        resource.end(xid, flags);
        state = 0x2;
        if (transaction.service.logger != null)
          transaction.log(xid + ": end (" + flags + ")");
        break;
      }
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError.
   */
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException clEx)
    {
      NoClassDefFoundError ce = new NoClassDefFoundError(clEx.getMessage());
      throw ce;
    }
  }

  public void forget() throws XAException
  {
    if (state == 0x5)
      return;
    // Forget is followed by rollback. State 0x5 then makes repeated calls do nothing.
    resource.forget(xid);
    if (transaction.service.logger != null)
      transaction.log(xid + " (" + resource + "): forgot");
    resource.rollback(xid);
    state = 0x5;
    if (this.transaction != null)
      if (transaction.service.logger != null)
        transaction.log(xid + " (" + resource + "): rolled back");
  }

  /**
   * Commits the enlisted XAResource, in one phase if onePhase is set.
   */
  public void commit(boolean onePhase) throws XAException
  {
    if (state == 0x5)
      return;
    // After a failed two-phase commit the state is unchanged, so rollback still reaches the
    // resource.
    try
    {
      resource.commit(xid, onePhase);
      if (transaction.service.logger != null)
        transaction.log(xid + " (" + resource + "): commited");
    }
    catch (XAException ex)
    {
      // after a failed one-phase commit this branch is neither rolled back
      // nor committed again
      if (onePhase)
        state = 0x5;
      throw ex;
    }
  }

  public XAResource getResource()
  {
    return resource;
  }

}
