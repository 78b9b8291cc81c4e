package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Base class that forwards messages to a delivery target together with a
 * client id.
 */
public abstract class ClientMessageSender {
    /**
     * The target that messages are delivered to.
     */
    protected ClusterSessionProvider deliveryTarget;

    /**
     * The client id passed along with each delivered message.
     */
    protected String clientId;

    /**
     * Deliver the specified message to the delivery target.
     */
    public void deliver(Message message) throws JMSException {
        // deliveryTarget must be set before the first delivery. The current clientId goes along
        // with each message.
        deliveryTarget.sendMessage(message, clientId);
    }
}
