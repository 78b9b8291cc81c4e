/*
 * A temporary queue owned by another connection, identified by connection and message ids. Its
 * name joins both ids in hex, so 255 and 16 give "ff:10", and delete always throws.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ConnectionMessage;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class DorbevelRemoteTemporaryQueue extends ConnectionMessage implements TemporaryQueue {
    public DorbevelRemoteTemporaryQueue(long connectionId, int messageId) {
        super(connectionId, messageId);
    }

    public String getQueueName() {
        return Long.toHexString(this.connectionId) + ':' + Integer.toHexString(this.messageId);
    }

    public void delete() throws JMSException {
        throw new JMSException("Cannot delete remote TemporaryQueues");
    }

    public int getDestinationType() {
        return 3;
    }
}
