/*
 * Runs one message-driven bean delivery on the current thread, then keeps the same bean instance
 * for any further invocations the container hands back. For each message it sets the thread's user
 * and context container, optionally starts a container transaction, and calls onMessage. It then
 * commits and acknowledges delivery or rolls both back, and restores the thread state. The loop
 * ends when releaseBean returns null, marking the run as recycled, or when a call fails. In the
 * failure case drainNextMessage is called at the end.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import javax.ejb.MessageDrivenBean;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.Status;

public class MessageDrivenInvocation implements java.lang.Runnable
{
    private MessageDrivenBeanContainer container;
    /**
     * Message and user are replaced as the loop takes over queued invocations.
     */
    private Message message;
    private User user;

    public void run()
    {
        // Set only when releaseBean reports no further work; every other exit leads to
        // drainNextMessage.
        boolean  recycle = false;
        ThreadState state = ThreadState.getCurrentState();
        // Saved so the thread's previous context container is restored after each delivery and
        // again on exit.
        ContextContainer saveCC = state.contextContainer;
        
        state.user = user;
        state.contextContainer = container;
        try
        {
            // Failures while acquiring the bean go to the catches below, and no message is
            // delivered.
            MessageDrivenBean bean = container.acquireBean();
            do
            {
                // Set again on each pass, because the finally block below clears them after every
                // delivery.
                state.user = user;
                state.contextContainer = container;
                
                // Container-managed transactions are started here
                if( container.managedTransaction )
                {
                    if( container.debug )
                        System.out.println( "EJB: MDB: Starting container transaction" );
                    
                    // Stored in ThreadState so that code running inside onMessage on this thread
                    // sees the transaction.
                    state.transaction = container.application.application.getServer()
                            .getTransactionManager().createTransaction( state );
                }
                try
                {
                    if( container.debug )
                        System.out.println( "EJB: MDB: Invoking message driven bean instance" );
                    
                    ((MessageListener)bean).onMessage( message );
                    
                    if( container.debug )
                        System.out.println( "EJB: MDB: Invoking message driven bean instance returned" );
                    
                    // Acknowledge directly when no container transaction is active
                    if( message instanceof MessageImpl && state.transaction==null )
                        ((MessageImpl)message).acknowledgeDelivery();

                    // A non-null result is the next pending invocation; its message and user are
                    // taken over and the loop runs again on the same bean after the finally block.
                    MessageDrivenInvocation next = container.releaseBean( bean );
                    if( next==null )
                    {
                        recycle = true;
                        break;
                    }
                    message = next.message;
                    user = next.user;
                }
                catch( Throwable t )
                {
                    // CMT: Enable rollback
                    if( state.transaction != null )
                        state.transaction.setRollbackOnly( "Error in MessageDrivenBean.onMessage: "+t, t );
                    
                    container.getApplication( ).getApplication( ).log(
                        "Error in MessageDrivenBean "+container.descriptor.getName()+": "+t, t );

                    // Leaves the loop with recycle false, so drainNextMessage runs at the end.
                    break;
                }
                finally
                {
                    // Completes the transaction before the next pass: a rollback-marked one rolls
                    // delivery back and then the XA transaction, otherwise delivery is
                    // acknowledged and the XA transaction committed. Any failure is logged and
                    // delivery rolled back, and the transaction field is always cleared.
                    if( state.transaction != null )
                    {
                        if( container.debug )
                            System.out.println( "EJB: MDB: Ending container transaction" );
                        try
                        {
                            // Rollback Transactions
                            // CMT: any exception thrown from the onMessage method.
                            if( state.transaction.getStatus()==Status.STATUS_MARKED_ROLLBACK )
                            {
                                try {
                                    if( container.debug )
                                        System.out.println( "EJB: MDB: Ending container transaction: Rolling back" );
                                    
                                    if( message instanceof MessageImpl )
                                        ((MessageImpl)message).rollbackDelivery();
                                }
                                finally {
                                    if( container.debug )
                                        System.out.println( "EJB: MDB: Ending container transaction: Rolling back XA" );
                                    
                                    // This sits in a finally block so the XA rollback happens even
                                    // if rolling back delivery throws.
                                    state.transaction.rollback();
                                }
                            }
                            else
                            {                        
                                if( container.debug )
                                    System.out.println( "EJB: MDB: Ending container transaction: Committing" );
                                
                                if( message instanceof MessageImpl )
                                    ((MessageImpl)message).acknowledgeDelivery();
                                
                                if( container.debug )
                                    System.out.println( "EJB: MDB: Ending container transaction: Committing XA" );

                                state.transaction.commit();
                            }
                        }
                        catch( Throwable t )
                        {
                            if( container.debug )
                                t.printStackTrace();
                            
                            container.application.application.log( "Error in transaction", t );
                            
                            if( message instanceof MessageImpl )
                                ((MessageImpl)message).rollbackDelivery();
                        }
                        finally {
                            state.transaction = null;
                        }
                    }
                    state.user = null;
                    state.contextContainer = saveCC;
                    state.reset( container.application.application );
                }
            }
            while( true );
        }
        catch( java.lang.reflect.InvocationTargetException e )
        {
            // For reflection failures the logged cause is the bean's own exception rather than the
            // wrapper.
            container.getApplication( ).getApplication( ).log(
                "Error creating MessageDrivenBean "+container.descriptor.getName()+
                " instance: "+e, e.getTargetException() );
        }
        catch( java.lang.InstantiationException e )
        {
            container.getApplication( ).getApplication( ).log(
                "Error creating MessageDrivenBean "+container.descriptor.getName()+
                " instance: "+e, e );
        }
        catch( java.lang.IllegalAccessException e )
        {
            container.getApplication( ).getApplication( ).log(
                "Error creating MessageDrivenBean "+container.descriptor.getName()+
                " instance: "+e, e );
        }
        catch( java.lang.Throwable e )
        {   
            // Catches anything else from acquiring the bean or from the loop, logged with the same
            // message.
            container.getApplication( ).getApplication( ).log(
                "Error creating MessageDrivenBean "+container.descriptor.getName()+
                " instance: "+e, e );
        }
        finally
        {
            state.user = null;
            state.contextContainer = saveCC;
        }
        // Lets the container continue with waiting messages whenever this run did not end through
        // releaseBean.
        if( !recycle )
            container.drainNextMessage( );
    }
    
    public String toString()
    {
        return "MessageDrivenBean invocation: '"+message+"', "+container;
    }

    public MessageDrivenInvocation( MessageDrivenBeanContainer container, Message message, User user )
    {
        this.container = container;
        this.message = message;
        this.user = user;
    }
}
