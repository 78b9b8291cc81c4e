/*
 * Base for message consumers that keeps the selector, the listener and a closed flag, with the
 * session's state supplied by subclasses through isSessionClosed. When a listener is set while the
 * application server runs, the caller's context container and user are captured. deliverMessage
 * later installs them on the delivering thread for the length of one onMessage call and then puts
 * back what was there.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.naming.NamingException;

public abstract class MessageConsumerBase {
   protected String messageSelector;
   protected MessageListener messageListener;
   protected Object contextContainer;
   protected Object user;
   protected boolean closed;

   public void close()
               throws JMSException {
      // Closing only sets the flag, so calling it again is harmless; from then on the getters and
      // setMessageListener throw IllegalStateException.
      closed = true;
   }

   public String getMessageSelector()
                             throws JMSException {
      if (closed) {
         throw new javax.jms.IllegalStateException("consumer is closed");
      }

      if (isSessionClosed()) {
         throw new javax.jms.IllegalStateException("session is closed");
      }

      return messageSelector;
   }

   public MessageListener getMessageListener()
                                      throws JMSException {
      if (closed) {
         throw new javax.jms.IllegalStateException("consumer is closed");
      }

      if (isSessionClosed()) {
         throw new javax.jms.IllegalStateException("session is closed");
      }

      return messageListener;
   }

   public void setMessageListener(MessageListener messageListener)
                           throws JMSException {
      if (closed) {
         throw new javax.jms.IllegalStateException("consumer is closed");
      }

      if (isSessionClosed()) {
         throw new javax.jms.IllegalStateException("session is closed");
      }

      // Outside a running server nothing is captured, and any container or user from an earlier
      // call is kept.
      if (ApplicationServer.isRunning()) {
         ThreadState ts = ThreadState.getCurrentState();
         if (ts != null) {
            contextContainer = ts.contextContainer;
            user = ts.getUser();
         } else {
            contextContainer = null;
            user = null;
         }
         // With no container on the thread, the current ClientApplication is used if there is one.
         // Because deliverMessage casts the field to ContextContainer, it must hold one or null.
         if (contextContainer == null) {
            ClientApplication application = ClientApplication.current();
            if (application != null) {
               contextContainer = application;
            }
         }
      }

      this.messageListener = messageListener;
   }


   /**
    * Returns true only if onMessage returns normally; any Throwable, Errors included, is caught,
    * logged and reported as false.
    */
   public boolean deliverMessage(com.dorbevel.MessageImpl message, ThreadState state, MessageListener listener)
                          throws JMSException {
      ContextContainer oldContextContainer = null;
      ApplicationServerTransaction oldTransaction = null;
      User oldUser = null;

      boolean delivered = false;

      if (state != null) {
         oldContextContainer = state.contextContainer;
         oldTransaction = state.transaction;
         oldUser = state.user;
         // The transaction is cleared so the listener never runs inside the delivering thread's
         // transaction.
         state.transaction = null;
         state.contextContainer = (ContextContainer) contextContainer;
         state.user = (User) user;
      }

      try {
         listener.onMessage(message);
         delivered = true;
      } catch (Throwable err) {
         delivered = false;
         try {
            // The logged class name comes from the stored messageListener, not from the listener
            // argument, and is empty when none is stored.
            if ((contextContainer != null) && (((ContextContainer) contextContainer).getTransactionConfig() != null)) {
               ((ContextContainer) contextContainer).getTransactionConfig().log(new StringBuffer("Error in ").append(this.messageListener == null ? "" : this.messageListener.getClass().getName()).append(".onMessage(...)").toString(), err);
            } else {
               com.dorbevel.AbstractWireConnection.logError("Error in onMessage", err);
            }
         } catch (NamingException e) {
            com.dorbevel.AbstractWireConnection.logError("Error in onMessage", err);
         }
      } finally {
         // Runs whether or not onMessage fails, so the thread always gets back its earlier
         // container, transaction and user.
         if (state != null) {
            state.contextContainer = oldContextContainer;
            state.transaction = oldTransaction;
            state.user = oldUser;
         }
      }

      return delivered;
   }

   protected abstract boolean isSessionClosed();

   protected MessageConsumerBase(String messageSelector) {
      this.messageSelector = messageSelector;
   }
}
