/*
 * Takes a snapshot of a queue's messages, drops those the selector rejects, and writes them to a
 * stream in batches. position counts the messages written so far, so repeated writeBatch calls
 * page through the list ten at a time. writeMessages prefixes the total count before one batch.
 */
package com.dorbevel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class MessagePager
{

    protected MessageSelector filter;
    protected List messages;
    protected int position;

    protected void filterMessages()
    {
        // A null selector keeps every message in the snapshot.
        if (filter == null)
            return;
        for (Iterator iterator = messages.iterator(); iterator.hasNext();)
        {
            MessageImpl evermindmessage = (MessageImpl)iterator.next();
            if (!filter.matches(evermindmessage))
                iterator.remove();
        }

    }

    public MessagePager(QueueDestination queueHandler, MessageSelector messageSelector)
    {
        messages = queueHandler.snapshotMessages();
        filter = messageSelector;
        filterMessages();
    }

    // Writes up to 10 messages starting at the current position, preceded by their count.
    public void writeBatch(OutputStream outputstream, DataOutputStream dataoutputstream)
        throws IOException
    {
        int i = 10;
        // With 23 messages and position 20 the batch holds 3, and position ends at 23.
        if (position + 10 > messages.size())
            i = messages.size() - position;
        dataoutputstream.writeInt(i);
        for (int k = 0; k < i; k++)
        {
            MessageImpl evermindmessage = (MessageImpl)messages.get(position++);
            // Each message goes out as its type followed by its properties, written through both
            // streams.
            outputstream.write(evermindmessage.getMessageType());
            evermindmessage.writeProperties(outputstream, dataoutputstream);
        }

    }

    public void writeMessages(OutputStream outputstream, DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(messages.size());
        writeBatch(outputstream, dataoutputstream);
    }
}
