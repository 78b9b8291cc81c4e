/*
 * A ByteString that counts its instances. When the debug system property is set, it also records
 * the stack trace of each construction and how many times each distinct trace has occurred.
 * substring returns this object for the full range, and otherwise a new JavaByteString over the
 * same data array with an adjusted offset and length.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.SystemProperties;
import com.dorbevel.util.ByteString;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class JavaByteString
    extends ByteString
{
    public static final boolean DEBUG =
        SystemProperties.getBooleanProperty("hoho", false);

    /**
     * Maps each distinct stack-trace text to an Integer count. It exists only in debug mode, and
     * the constructors call recordTrace only in that mode.
     */
    public static Map traces = DEBUG ? new HashMap() : null;

    public static int instances = 0;

    public JavaByteString(byte[] data, int offset, int length)
    {
        super(data, offset, length);

        instances ++;

        if (DEBUG)
        {
            trace = recordTrace();
        }
    }

    public JavaByteString()
    {
        instances ++;

        if (DEBUG)
        {
            trace = recordTrace();
        }
    }

    public ByteString substring(int offset)
    {
        if (offset == 0)
        {
            return this;
        }
        else if (offset > this.length)
        {
            throw new StringIndexOutOfBoundsException();
        }
        else
        {
            return new JavaByteString(data, this.offset + offset,
                                      this.length - offset);
        }
    }

    public ByteString substring(int offset, int end)
    {
        if (offset == 0 && end == length)
        {
            return this;
        }
        else if (offset <= length && end <= length && offset <= end)
        {
            return new JavaByteString(data, this.offset + offset,
                                      end - offset);
        }
        else
        {
            throw new StringIndexOutOfBoundsException();
        }
    }

    public static String recordTrace()
    {
        String trace = captureStackTrace();

        Integer i = (Integer)traces.get(trace);

        traces.put(trace, new Integer((i == null) ? 1 : (i.intValue() + 1)));

        return trace;
    }

    public static String captureStackTrace()
    {
        CharArrayWriter         caw = new CharArrayWriter();
        PrintWriter             pw  = new PrintWriter(caw, true);

        (new Throwable()).printStackTrace(pw);

        return new String(caw.toCharArray());
    }

    public boolean released;
    /**
     * The stack trace recorded at construction in debug mode, and null otherwise.
     */
    public String trace;
}
