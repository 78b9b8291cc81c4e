/*
 * Makes a queue session act as its own XA resource: start makes a per-Xid XidMessageBuffer
 * current, and while one is current, messages passed to addTransacted, addUnacked and addAcked are
 * collected in it instead of taking the session's ordinary path. Commit and rollback remove the
 * buffer from transactionMap and then pass its contents on through the connection. The local
 * commit and rollback refuse to run while a buffer is current. The session also serves as the
 * map's comparator, so Xid objects with equal contents find the same buffer.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueueConnection;
import com.dorbevel.transaction.MarshallingXAException;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashMap;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaQueueSession
    extends QueueSessionImpl
    implements XAQueueSession, XAResource, ExternalComparator {

  /**
   * Passes this session as the map's ExternalComparator, so Xid keys match by content through
   * hashCode/equals(Object, Object), not Xid.equals.
   */
  protected Map transactionMap
    = new ExternalHashMap( this );

  /**
   * This is the branch between start and end; null means the session runs in its ordinary mode,
   * which the overridden add, commit and rollback methods check first.
   */
  protected XidMessageBuffer currentTransaction;

  /**
   * This value is only stored and reported back; nothing in this class enforces it.
   */
  protected int transactionTimeout;

  public XaQueueSession( DorbevelQueueConnection connection )
      throws JMSException {
    // The session is created non-transacted with auto-acknowledge, so transactional behaviour
    // comes only from the XA buffer while one is current.
    super( connection, false, QueueSession.AUTO_ACKNOWLEDGE );
  }

  public javax.jms.Session getSession() {
    return this;
  }
  public QueueSession getQueueSession() {
    return this;
  }

  @Override
  protected void addTransacted( MessageImpl a_message ) {
    if ( JmsServer.debug )
      System.out.println( "addTransactionMessage: " + a_message + ", " + currentTransaction );

    // During a global branch the message is held in the buffer's items list, which is created on
    // first use and later passed to sendAll at commit; without a branch, the inherited handling
    // applies.
    if ( currentTransaction != null ) {

      if ( currentTransaction.items == null )
        currentTransaction.items = new ArrayList();

      currentTransaction.items.add( a_message );
      return;
    }

    super.addTransacted( a_message );
  }

  @Override
  public synchronized void addUnacked( MessageImpl msg, boolean lastMessage )
      throws JMSException {
    // Inside a branch the message is recorded in the buffer, and lastMessage is not used on that
    // path.
    if ( currentTransaction != null )
      currentTransaction.addMessage( msg );
    else
      super.addUnacked( msg, lastMessage );
  }

  public int getTransactionTimeout() {
    return transactionTimeout;
  }

  /**
   * Reports true while a branch is current, even though the session was created non-transacted.
   */
  public boolean getTransacted() throws JMSException {
    if ( currentTransaction != null )
      return true;
    return super.getTransacted();
  }

  /**
   * Answers by type alone: any DorbevelXAQueueConnection counts as the same resource manager, and
   * anything else as different.
   */
  public boolean isSameRM( XAResource resourceManager ) {
    if ( resourceManager instanceof DorbevelXAQueueConnection )
      return true;
    return false;
  }

  /**
   * Always returns an empty array, whatever the flags.
   */
  public synchronized Xid[] recover( int flags ) {
    return new Xid[0];
  }

  /**
   * All work in the current XA transaction is undone and the transaction is
   * drawn to a close.
   */
  public synchronized void rollback( Xid a_XID ) throws XAException {

    // Removing the buffer first means a second rollback, or a commit for the same Xid, fails with
    // XAER_INVAL.
    XidMessageBuffer entry = ( XidMessageBuffer ) transactionMap.remove( a_XID );
    if ( entry == null )
      throw new XAException( XAException.XAER_INVAL );

    // Clears the current pointer if the branch is still active, so later messages take the
    // ordinary path.
    if ( entry == currentTransaction )
      currentTransaction = null;

    // Messages collected through addTransacted are dropped here and never reach sendAll.
    if ( entry.items != null )
      entry.items.clear();

    // The pending array is forwarded first with false, then the message array if it holds any. The
    // inner finally zeros messageCount even when forwarding fails, and the outer finally zeros
    // pendingCount.
    try {
      ( ( BaseConnection ) super.connection ).forwardMessages( entry.pendingMessages, 0, entry.pendingCount, false );
      if ( entry.messageCount > 0 ) {
        try {
          ( ( BaseConnection ) super.connection ).forwardMessages( entry.messages, 0, entry.messageCount, false );
        }
        finally {
          entry.messageCount = 0;
        }
      }
    }
    catch ( JMSException e ) {
      // The JMS failure is rethrown as a MarshallingXAException that carries it as the cause.
      throw new MarshallingXAException( "Error rolling back JMS-Transaction", e );
    }
    finally {
      entry.pendingCount = 0;
    }
  }

  /**
   * Every prepare reports XA_OK without looking up the Xid or doing any work.
   */
  public synchronized int prepare( Xid a_XID ) {
    return XAResource.XA_OK;
  }

  public synchronized void commit( Xid a_XID, boolean onePhase ) throws XAException {
    XidMessageBuffer buffer = null;

    if ( JmsServer.debug )
      System.out.println( "XA commit" );

    // The buffer is removed before any work, so the Xid is gone from the map even if sending below
    // fails.
    buffer = ( XidMessageBuffer ) transactionMap.remove( a_XID );

    if ( JmsServer.debug )
      System.out.println( "XA commit: " + a_XID + " (" + ( buffer == null ? null : buffer.items ) + ")" );

    // An unknown Xid, or one already committed or rolled back, is rejected with XAER_INVAL.
    if ( buffer == null )
      throw new XAException( XAException.XAER_INVAL );

    if ( buffer == currentTransaction )
      currentTransaction = null;

    try {

      // Messages collected through addTransacted are sent now, with true passed to sendAll.
      if ( buffer.items != null )
        sendAll( buffer.items, true );

      // When there are pending messages they are forwarded with true; if the message array also
      // holds entries, those are forwarded with false and the method returns early.
      if ( buffer.pendingCount != 0 ) {
        ( ( BaseConnection ) super.connection ).forwardMessages( buffer.pendingMessages, 0, buffer.pendingCount, true );

        if ( buffer.messageCount > 0 ) {
          try {
            ( ( BaseConnection ) super.connection ).forwardMessages( buffer.messages, 0, buffer.messageCount, false );
          }
          finally {
            ackedCount = 0;
          }
          // The early return skips the forwarding below, but the outer finally still resets
          // pendingCount.
          return;
        }
      }

      // This is reached when there were no pending messages, or pending ones but an empty message
      // array; it forwards messageCount entries, possibly zero, and then resets the count.
      try {
        ( ( BaseConnection ) super.connection ).forwardMessages( buffer.messages, 0, buffer.messageCount, false );
      }
      finally {
        buffer.messageCount = 0;
      }
    }
    catch ( JMSException e ) {
      throw new MarshallingXAException( "Error sending JMS-messages", e );
    }
    finally {
      buffer.pendingCount = 0;
    }
  }

  /**
   * The running total is doubled before each byte of the global id, then of the branch qualifier,
   * is added, and the format id is added last. For global id {1,2}, an empty qualifier and format
   * 3: 1, then 1*2+2=4, plus 3 gives 7. Overflow wraps, and bytes more than 32 steps from the end
   * shift out.
   */
  public int hashCode( Object key )
  {
    int hashCode = 0;
    try
    {
      Xid x = ( Xid ) key;

      byte[] trans = x.getGlobalTransactionId();
      for ( int i = 0; i < trans.length; i++ )
      {
        hashCode *= 2;
        hashCode += trans[ i ];
      }

      trans = x.getBranchQualifier();
      for ( int i = 0; i < trans.length; i++ )
      {
        hashCode *= 2;
        hashCode += trans[ i ];
      }
      return hashCode + x.getFormatId();
    }
    catch ( ClassCastException ex )
    {
      // Keys that are not Xids fall back to their own hashCode, matching the fallback in equals.
      return key.hashCode();
    }
  }

  /**
   * Two keys match when global ids, branch qualifiers and format ids are all equal, whatever their
   * Xid classes; this must stay consistent with hashCode above.
   */
  public boolean equals( Object key1, Object key2 )
  {
    try
    {
      Xid x1 = ( Xid ) key1;
      Xid x2 = ( Xid ) key2;

      byte[] trans1 = x1.getGlobalTransactionId();
      byte[] trans2 = x2.getGlobalTransactionId();

      if ( trans1.length != trans2.length )
        return false;
      for ( int i = 0; i < trans1.length; i++ )
      {
        if ( trans1[ i ] != trans2[ i ] )
          return false;
      }

      trans1 = x1.getBranchQualifier();
      trans2 = x2.getBranchQualifier();

      if ( trans1.length != trans2.length )
        return false;
      for ( int i = 0; i < trans1.length; i++ )
      {
        if ( trans1[ i ] != trans2[ i ] )
          return false;
      }

      if ( x1.getFormatId() == x2.getFormatId() )
        return true;
      return false;
    }
    catch ( ClassCastException ex )
    {
      // If either key is not an Xid, key1's own equals decides.
      return key1.equals( key2 );
    }
  }

  /**
   * Empty: this class keeps no record for forget to clear.
   */
  public synchronized void forget( Xid a_XID ) {
  }

  /**
   * Flags are not examined, and the branch is matched by content through equals(Object, Object).
   * The buffer stays in the map until commit or rollback.
   */
  public synchronized void end( Xid xid, int flags ) {
    // Only the matching branch is detached; ending a different Xid leaves the current branch in
    // place.
    if ( currentTransaction != null && equals( currentTransaction.xid, xid ) )
      currentTransaction = null;
  }

  /**
   * Flags are not examined. An existing buffer for the Xid is reused; otherwise a fresh one is
   * created and put in the map.
   */
  public synchronized void start( Xid xid, int flags ) {

    // Starting a new Xid replaces any current branch without ending it, and that earlier buffer
    // stays in the map.
    currentTransaction = ( XidMessageBuffer ) transactionMap.get( xid );
    if ( currentTransaction == null ) {
      currentTransaction = new XidMessageBuffer( xid );
      transactionMap.put( xid, currentTransaction );
    }
  }

  /**
   * Any value, zero or negative included, is accepted and stored.
   */
  public boolean setTransactionTimeout( int seconds ) {
    transactionTimeout = seconds;
    return true;
  }

  public synchronized void addAcked( MessageImpl message ) {

    // Within a branch, the message is added to the buffer's pending messages until commit or
    // rollback forwards it.
    if ( currentTransaction != null ) {
      currentTransaction.addPendingMessage( message );
      return;
    }

    super.addAcked( message );
  }

  /**
   * Commits this transaction.
   */

  public void commit() throws JMSException {
    // Local commit is refused while a branch is current; after end, the inherited commit runs.
    if ( currentTransaction != null )
      throw new javax.jms.TransactionInProgressException( "Currently in a global XA transaction" );

    super.commit();
  }

  /**
   * Local rollback follows the same rule as commit: it is refused until the branch has ended.
   */
  public void rollback() throws JMSException {
    if ( currentTransaction != null )
      throw new javax.jms.TransactionInProgressException( "Currently in a global XA transaction" );

    super.rollback();
  }

  /**
   * The session is its own XAResource, so a transaction manager's calls arrive at the XA methods
   * above.
   */
  public XAResource getXAResource() {
    return this;
  }
}
