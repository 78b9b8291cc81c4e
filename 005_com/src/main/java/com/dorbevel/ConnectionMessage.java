/*
 * Holds the id of the connection a message belongs to and the message's own id; the constructor
 * rejects a connection id of 0 with InternalError, so construction never yields a zero
 * connectionId.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;

public abstract class ConnectionMessage extends DorbevelDestination {
    public long connectionId;
    public int messageId;

    public ConnectionMessage(long connectionId, int messageId) {
        if (connectionId == 0) {
            throw new InternalError("connectionID was 0");
        }

        this.connectionId = connectionId;
        this.messageId = messageId;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public int getMessageId() {
        return messageId;
    }
}
