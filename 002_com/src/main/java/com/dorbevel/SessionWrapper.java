/*
 * Pass-through JMS session: each method shown forwards its call unchanged to the wrapped session
 * and returns that session's result. The wrapper adds no checks and holds no state beyond the
 * wrapped session. That makes it a base for subclasses that want to change only some session
 * operations. Creating messages, committing, rolling back, recovering, closing, the message
 * listener and run all reach the same underlying session in the order the caller makes them.
 */
package com.dorbevel;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class SessionWrapper implements Session {

    /**
     * Protected so subclasses can reach the underlying session directly; it is set once by the
     * constructor and never replaced here.
     */
    protected Session session;

    public ObjectMessage createObjectMessage()
            throws JMSException {
        return session.createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable serializable)
            throws JMSException {
        return session.createObjectMessage(serializable);
    }

    public void close() throws JMSException {
        session.close();
    }

    /**
     * The wrapped session is stored as given; no call here checks it for null, so a null fails
     * only when a method is first used.
     */
    public SessionWrapper(Session session) {
        this.session = session;
    }

    public void recover() throws JMSException {
        session.recover();
    }

    public MapMessage createMapMessage()
            throws JMSException {
        return session.createMapMessage();
    }

    /**
     * Transaction control is delegated as-is, so commit and rollback affect exactly the underlying
     * session's transaction.
     */
    public void rollback() throws JMSException {
        session.rollback();
    }

    public Message createMessage() throws JMSException {
        return session.createMessage();
    }

    public StreamMessage createStreamMessage()
            throws JMSException {
        return session.createStreamMessage();
    }

    public boolean getTransacted() throws JMSException {
        return session.getTransacted();
    }

    public MessageListener getMessageListener()
            throws JMSException {
        return session.getMessageListener();
    }

    public void setMessageListener(MessageListener messagelistener)
            throws JMSException {
        session.setMessageListener(messagelistener);
    }

    public BytesMessage createBytesMessage()
            throws JMSException {
        return session.createBytesMessage();
    }

    public TextMessage createTextMessage()
            throws JMSException {
        return session.createTextMessage();
    }

    public TextMessage createTextMessage(String s)
            throws JMSException {
        return session.createTextMessage(s);
    }

    public void commit() throws JMSException {
        session.commit();
    }

    /**
     * Runs the underlying session's own run method on the caller's thread.
     */
    public void run() {
        session.run();
    }
}
