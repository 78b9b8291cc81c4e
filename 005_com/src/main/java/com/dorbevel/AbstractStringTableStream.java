/*
 * Wraps a raw input and output stream pair in data streams and keeps two string tables, names and
 * types, each mapping a string to the index at which it was first registered. Interning writes a
 * one-byte command and then the string in modified UTF-8, but only the first time that string is
 * seen, so the peer can build matching tables in the same order. Both intern methods lock on the
 * raw output stream, which keeps table updates and their announcements in step across threads. A
 * static helper sends message errors to a naming-context log when one is reachable and otherwise
 * prints the stack trace.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public abstract class AbstractStringTableStream
    implements CommandNames
{

    public AbstractStringTableStream(InputStream inputstream, OutputStream outputstream)
        throws IOException
    {
        open = true;
        names = new ArrayList();
        types = new ArrayList();
        rawInput = inputstream;
        rawOutput = outputstream;
        input = new DataInputStream(inputstream);
        output = new DataOutputStream(outputstream);
    }

    // Returns the table index of the name, announcing it to the peer (command 24) on first use.
    public int internName(String s)
        throws IOException
    {
        synchronized(rawOutput)
        {
            // indexOf is a linear scan using equals, so lookup cost grows with the table size.
            int i = names.indexOf(s);
            if(i < 0)
            {
                // The new index is the size before adding, so indices run 0, 1, 2 in registration
                // order; for example, the third distinct name gets index 2.
                i = names.size();
                names.add(s);
                // The command byte goes straight to the raw stream and the string goes through the
                // data stream wrapping that same stream, so they reach the peer in this order;
                // writeUTF adds a two-byte length prefix.
                rawOutput.write(24);
                output.writeUTF(s);
            }
            return i;
        }
    }

    // Returns the table index of the type, announcing it to the peer (command 25) on first use.
    public int internType(String s)
        throws IOException
    {
        synchronized(rawOutput)
        {
            int i = types.indexOf(s);
            if(i < 0)
            {
                i = types.size();
                types.add(s);
                rawOutput.write(25);
                output.writeUTF(s);
            }
            return i;
        }
    }

    public static void logOnMessageError(String s, Throwable throwable)
    {
        try
        {
            // A NamingException from the lookup falls through to printing the stack trace, the
            // same as when any link in this chain is null.
            if(ContextHolder.getCurrent() != null && ContextHolder.getCurrent().namingContext != null && ContextHolder.getCurrent().namingContext.lookupContext() != null)
            {
                ContextHolder.getCurrent().namingContext.lookupContext().log(s, throwable);
                return;
            }
        }
        catch(NamingException namingexception) { }
        throwable.printStackTrace();
    }

    /**
     * input and output wrap rawInput and rawOutput; rawOutput also serves as the lock for both
     * string tables.
     */
    protected InputStream rawInput;
    protected DataInputStream input;
    protected OutputStream rawOutput;
    protected DataOutputStream output;
    protected boolean open;
    protected List names;
    protected List types;
}
