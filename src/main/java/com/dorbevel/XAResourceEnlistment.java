/*
 * Tracks one XA branch of an application server transaction, holding its Xid and a small list of
 * resources started on that Xid. The constructor creates the Xid and starts the primary resource.
 * enlistResource and delistResource join and end further resources on the same Xid, and endAll
 * ends them all. prepareResource, commitResource, rollbackResource and forgetResource drive the
 * primary resource through completion. The state field records when the branch is already
 * finished, so later completion calls are skipped after a read-only prepare, a forget or a failed
 * one-phase commit.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.XAResourceIdentifier;
import com.dorbevel.transaction.MarshallingXAException;

import java.lang.reflect.Constructor;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAResourceEnlistment
{
  private ApplicationServerTransaction transaction;
  private XAResource resource;
  private XAResourceIdentifier identifier;
  private Xid xid;

  private static final int STATE_NEW = 1;
  private static final int STATE_ACTIVE = 2;
  private static final int STATE_PREPARED = 3;
  private static final int STATE_ROLLED_BACK = 5;
  /**
   * NEW after construction or enlist, ACTIVE after a delist, PREPARED after a successful prepare,
   * ROLLED_BACK once nothing is left to complete.
   */
  private int state;

  private int resourceCount;
  /**
   * Slots 0 to resourceCount-1 hold the resources currently started on xid; right after
   * construction the primary resource is at index 0.
   */
  private XAResource[] resources;

  public XAResource getResource(){
    return resource;
  }

  /**
   * A resource already present by equals is ignored. Otherwise the array doubles when full, for
   * example four slots grow to eight, and the resource joins the existing branch with TMJOIN. It
   * is stored only after start succeeds, so a failing start leaves the list unchanged.
   */
  public void enlistResource(XAResource tx)throws XAException{

    state = STATE_NEW;

    for(int i=0;i<resourceCount;i++)
      if(resources[i].equals(tx))
        return;

    if(resourceCount >= resources.length){
      XAResource[] t = new XAResource[resourceCount*2];
      System.arraycopy(resources,0,t,0,resourceCount);
      resources = t;
    }

    tx.start(xid,XAResource.TMJOIN);
    resources[resourceCount++] = tx;
  }

  public void delistResource(XAResource tx,int flags)throws XAException{
    for(int i=0;i<resourceCount;i++)
      if(resources[i].equals(tx))
      {
        // The last entry moves into the freed slot to keep the array packed, so order is not kept:
        // removing a from [a,b,c] gives [c,b].
        resources[i] = resources[--resourceCount];
        resources[resourceCount] = null;

        tx.end(xid,flags);
        state = STATE_ACTIVE;

        if(transaction.transactionManager.logger!=null)
          transaction.log(xid+": end ("+flags+')');
        return;
      }
  }

  /**
   * If one end call throws, the remaining resources are not ended, but the finally still empties
   * the list.
   */
  public void endAll(boolean success)throws XAException{
    try{
    for(int i=0;i<resourceCount;i++)
        resources[i].end(xid,success?(XAResource.TMSUCCESS):XAResource.TMFAIL);
    }finally{
      resourceCount = 0;
    }
  }

  public void rollbackResource()throws XAException{
    if(state !=STATE_ROLLED_BACK)
    {
    resource.rollback(xid);

      if(transaction.transactionManager.logger!=null)
        transaction.log(xid+" ("+resource+"): rolled back");
    }
  }

  public boolean prepareResource()throws XAException,SystemException,RollbackException{
    int prep = resource.prepare(xid);

    if(transaction.transactionManager.logger!=null)
      transaction.log(xid+" ("+resource+"): prepared");

    if(prep == XAResource.XA_OK || prep == XAResource.XA_RDONLY)
    {
      state = STATE_PREPARED;
      // A read-only vote leaves nothing to commit or roll back, so the branch is marked rolled
      // back and later commit, rollback and forget calls skip it.
      if(prep == XAResource.XA_RDONLY)
        state = STATE_ROLLED_BACK;
      return true;
    }
    else
    {
      // Any other result marks the whole transaction rollback-only and reports false.
      transaction.setRollbackOnly("Error preparing resource "+resource+" ("+xid+')',null);
      return false;
    }
  }

  public void forgetResource()throws XAException{
    if(state !=STATE_ROLLED_BACK)
    {
      resource.forget(xid);

      if(transaction.transactionManager.logger!=null)
        transaction.log(xid+" ("+resource+"): forgot");

      // After forgetting, the branch is also rolled back and marked finished.
      resource.rollback(xid);
      state = STATE_ROLLED_BACK;

      if(transaction!=null)
        if(transaction.transactionManager.logger!=null)
          transaction.log(xid+" ("+resource+"): rolled back");
    }
  }

  public void commitResource(boolean onePhase)throws XAException{
    if(state !=STATE_ROLLED_BACK)
    {
      try
      {
        resource.commit(xid,onePhase);

        if(transaction.transactionManager.logger!=null)
          transaction.log(xid+" ("+resource+"): commited");
      }
      catch(XAException x)
      {
        // A failed one-phase commit marks the branch finished so a later rollback skips it; a
        // failed two-phase commit keeps its state and can still be rolled back.
        if(onePhase)
        {
          state = STATE_ROLLED_BACK;
        }
        throw x;
      }
    }
  }

  public Xid getXid(){
    return xid;
  }

  static Class byteArrayClass;
  static Class forNameOrFail(java.lang.String className, boolean array) {
    try{
      Class classobj = Class.forName(className);
      if(!array)
        classobj = classobj.getComponentType();
      return classobj;
    }
    catch(ClassNotFoundException classnotfoundexception){
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

  public XAResourceEnlistment(ApplicationServerTransaction transaction,
                              XAResource resource,
                              XAResourceIdentifier identifier)
                throws XAException {

    this.transaction = transaction;
    this.identifier = identifier;

    state = STATE_NEW;

    // Oracle's XA resource gets an OracleXid, built through reflection
    if(resource.getClass().getName().equals("oracle.jdbc.xa.client.OracleXAResource")){
      try{
        // The driver's Xid class is loaded through the resource's own class loader and built from
        // the int constant, the global transaction id and the branch qualifier; any failure
        // becomes a MarshallingXAException.
        Class oracleXidClass = Class.forName("oracle.jdbc.xa.OracleXid",
                          true, resource.getClass().getClassLoader());

        // byteArrayClass is resolved lazily; with array true, forNameOrFail returns the byte[]
        // class itself rather than its component type.
        Constructor c = oracleXidClass.getConstructor(new Class[]{
              Integer.TYPE, byteArrayClass==null?(byteArrayClass = forNameOrFail("[B",true)):byteArrayClass,
              byteArrayClass==null?(byteArrayClass = forNameOrFail("[B",true)):byteArrayClass});

        xid = (Xid)c.newInstance(new Object[] {
                                 new Integer(0x1234),
                                 transaction.globalTransactionId,
                                 transaction.getBranchQualifier()});

      }catch(Throwable t){
        throw new MarshallingXAException("Error applying Oracle bug circumvienment: "+t,t);
      }
    }else{
      // Every other resource type uses the Xid the transaction creates.
      xid = transaction.createXid();
    }

    this.resource = resource;

    resources = new XAResource[4];

    resources[resourceCount++] = resource;
    // Starting with TMNOFLAGS opens the branch, while resources added later join it with TMJOIN.
    this.resource.start(xid,XAResource.TMNOFLAGS);
  }
}
