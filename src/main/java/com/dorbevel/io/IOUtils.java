/*
 * Static helpers for byte and character I/O: reading and writing whole files, URLs or paths (a
 * string containing ':/' is taken as a URL), copying and draining streams, normalizing
 * slash-separated paths, and a small binary format. The format stores ints as 7-bit groups with a
 * continuation bit, strings as a char count followed by UTF-8-style bytes, and longs either as two
 * such ints or as eight big-endian bytes. Values must be read back with the decoder matching their
 * encoder, in the order they were written. No method keeps state between calls.
 */
package com.dorbevel.io;

import com.dorbevel.util.CharString;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * io utilities. this class provides static methods for
 * file i/o.
 */

public class IOUtils
{
    public static final byte[] CRLF_BYTES = "\r\n".getBytes();

    /* converts separators to '/' and resolves '.' and '..' segments */
    public static CharString normalizePath (String s)
    {
        int l = s.length ();
        s = s.replace (File.separatorChar, '/');

        char [] result  = new char [l];
        int [] stack    = new int  [l];
	int stackIndex  = -1;
        int resultIndex = 0;

        for (int i = 0; i < l; i++)
        {
            if (s.charAt (i) == '/')
            {
                if ((i < l-1) && (s.charAt (i+1) == '.'))
                {
                    if ((i < l-3) && (s.charAt (i+2) == '.') && (s.charAt (i+3) == '/'))
                    {
                        try
                        {
                            resultIndex = stack [stackIndex--];
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                            throw new IllegalArgumentException (new StringBuffer ("Cannot resolve '..' to outside of path ").append (s).toString());
                        }
                        // Together with the loop's i++, this lands on the slash after '..', which
                        // is then handled as an ordinary slash and pushed again at the rewound
                        // position.
                        i += 2;
                        // hits i++ again
                        continue;
                    }

                    if ((i < l-2) && (s.charAt (i+2) == '/'))
                    {
                        // Together with the loop's i++, this lands on the second slash of '/./',
                        // so the first slash and the dot are both dropped.
                        i++;
                        // hits i++ again
                        continue;
                    }
                }

                // Every kept slash is pushed before it is written, so a later '..' can rewind to
                // it.
                ++stackIndex;
                stack [stackIndex] = resultIndex;
                result [resultIndex++] = '/';
            }
            else
            {
                result [resultIndex++] = s.charAt (i);
            }
        }

        return new CharString (result, 0, resultIndex);
    }

    /**
     * returns the contents of a specified url in a byte field.
     */

    public static byte[] readUrlBytes (URL u)
        throws IOException
    {
        // 'file' URLs skip the connection and go straight to readFileBytes with the URL's path
        // part.
        if (u.getProtocol().equals ("file"))
            return readFileBytes (new File (u.getFile()));

        // One connection gives both the length and the stream, and the stream is closed however
        // the read ends, which releases the connection.
        URLConnection connection = u.openConnection();
        int contentLength = connection.getContentLength();
        InputStream is = connection.getInputStream ();

        try
        {
            // A known length is read exactly, looping because read may return fewer bytes than
            // asked; end of stream before that length throws. A length of -1 (unknown) falls
            // through to getContent, which grows its buffer until end of stream.
            if (contentLength >= 0)
            {
                byte[] result = new byte [contentLength];

                for (int i = 0; i < contentLength; )
                {
                    int n = is.read (result, i, contentLength-i);
                    if (n < 0)
                        throw new IOException ();

                    i += n;
                }

                return result;
            }

            return IOUtils.getContent (is);
        }
        finally
        {
            is.close ();
        }
    }

    /**
     * read content from a path. The path can be a file or an URL
     */

    public static byte[] readPathBytes (String path)
        throws IOException
    {
        return path.indexOf (":/") != -1
            ? readUrlBytes (new URL (path))
            : readFileBytes (new File (path));
    }

    /**
     * returns the contents of a specified file in a byte field.
     */

    public static byte[] readFileBytes (File path)
        throws IOException
    {
        // The array is sized from File.length() before the file is opened, cast to int. When that
        // length is 0 the path is checked for being a directory and rejected with an IOException;
        // a missing file goes on to FileInputStream, which throws for it.
        byte[] result = new byte [(int)path.length ()];
        if (result.length == 0 && path.isDirectory ())
            throw new IOException ("The file was a directory");

        InputStream fileInputStream = new FileInputStream (path);

        try
        {
            fileInputStream.read (result);
        }
        finally
        {
            // A failure while closing is ignored, so it cannot replace the result or an exception
            // thrown by read.
            try
            {
                fileInputStream.close ();
            }
            catch (IOException e)
            {
            }
        }

        return result;
    }

    /**
     * write a byte field to a specified url.
     */

    public static void writeUrlBytes (URL url, byte content [])
        throws IOException
    {
        if (url.getProtocol().equals ("file"))
        {
            // The URL path has its '/' turned into the platform separator and is made absolute
            // before being handed to writePathBytes.
            File f = new File (url.getFile ().replace ('/', File.separatorChar));
            writePathBytes (f.getAbsolutePath (), content);
        }
        else
        {
            // Other protocols open a connection for output and write the whole array to it in one
            // call.
            URLConnection connection = url.openConnection ();
            connection.setDoOutput (true);
            OutputStream out = connection.getOutputStream ();
            out.write (content);
            out.close ();
        }
    }

    /**
     * write a byte field to a specified path.
     */

    public static void writePathBytes (String path, byte content [])
        throws IOException
    {
        // Same ':/' test as readPathBytes: URL paths are written through a URLConnection, and
        // anything else goes to a local file.
        if (path.indexOf (":/") >= 0)
        {
            URL url = new URL (path);
            URLConnection connection = url.openConnection ();
            connection.setDoOutput (true);
            OutputStream outputStream = connection.getOutputStream ();
            outputStream.write (content);
            outputStream.close ();
        }
        else
            writeFileBytes (new File (path), content);
    }

    /**
     * Collects every missing ancestor of f from nearest to outermost, then creates them in reverse
     * order, outermost first, because each mkdir call creates only one level. For /x/y/z.txt with
     * only / existing, the list is [/x/y, /x], and /x is created before /x/y.
     */
    public static void makeParentDirs (File f)
    {
        File pf = f.getParentFile ();
        if (!pf.exists ())
        {
            ArrayList<File> subDirs = new ArrayList<File> ();
            pf = f.getParentFile();
            while ((pf != null) && !pf.exists ())
            {
                subDirs.add (pf);
                pf = pf.getParentFile ();
            }
            for (int i = subDirs.size() - 1; i >= 0; --i)
                subDirs.get (i).mkdir ();
        }
    }

    /**
     * write a byte field to a specified file.
     */

    public static void writeFileBytes (File path, byte content [])
        throws IOException
    {
        // Creates or truncates the file. Its parent directory must already exist, which
        // makeParentDirs can ensure.
        OutputStream outputStream = new FileOutputStream (path);
        outputStream.write (content);
        outputStream.close ();
    }

    /**
     * writes the serialisation of a specified object to a byte field.
     */

    public static byte[] serializeObject (Object obj)
        throws IOException
    {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream ();
        ObjectOutputStream objectOutputStream =
            new ObjectOutputStream (arrayOutputStream);
        objectOutputStream.writeObject (obj);
        // Flushing and closing before toByteArray pushes the object stream's buffered bytes into
        // the array; read any earlier, the array could be incomplete.
        objectOutputStream.flush ();
        objectOutputStream.close ();
        return arrayOutputStream.toByteArray ();
    }

    /**
     * Copies until is reports end of stream, using a 10 KB buffer; neither stream is closed or
     * flushed here.
     */
    public static void copyStream (InputStream is, OutputStream os)
        throws IOException
    {
        copyStreamWithBuffer (is, os, new byte [10*1024]);
    }

    /**
     * The caller's buffer is reused for every chunk, and each chunk is written out with its count
     * before the next read overwrites it.
     */
    public static void copyStreamWithBuffer (InputStream is, OutputStream os, byte [] buf)
        throws IOException
    {
        int c;

        while ((c = is.read (buf)) >= 0)
            os.write (buf, 0, c);
    }

    /**
     * Reads the stream to its end into a buffer that starts at 1024 bytes and doubles whenever
     * fewer than 256 bytes are free, so every read has room to fill. With 800 bytes read, 800 >=
     * 1024-256, so the buffer becomes 2048 bytes. The result is then trimmed to the exact length;
     * an empty stream gives an empty array. The stream is not closed.
     */
    public static byte[] getContent (InputStream stream)
        throws IOException
    {
        byte[] result = new byte [1024];

        int length = 0;

        int c;

        while ((c = stream.read (result, length, result.length-length)) >= 0)
        {
            length += c;

            if (length >= result.length-256)
            {
                byte[] n = new byte[result.length*2];
                System.arraycopy (result, 0, n, 0, length);
                result = n;
            }
        }

        if (result.length != length)
        {
            byte[] n = new byte[length];
            System.arraycopy (result, 0, n, 0, length);
            result = n;
        }

        return result;
    }

    /**
     * Reads the reader to its end in 10 KB chunks, collecting them in a CharArrayWriter, and
     * returns all the chars; the reader is not closed.
     */
    public static char[] readChars (Reader reader)
        throws IOException
    {
        CharArrayWriter writer = new CharArrayWriter ();
        char[] buf = new char [10*1024];

        int c;

        while ((c = reader.read (buf)) >= 0)
            writer.write (buf, 0, c);

        return writer.toCharArray ();
    }

    public static void readFully (InputStream in, byte[] buffer)
        throws IOException
    {
        readFullyRange (in, buffer, 0, buffer.length);
    }

    /**
     * Fills buffer from offset for length bytes by repeated reads, since one read may return fewer
     * bytes than asked. End of stream before that throws an IOException, and a length of 0 reads
     * nothing.
     */
    public static void readFullyRange (InputStream in, byte[] buffer, int offset, int length)
        throws IOException
    {
        int len = 0;
        while (len < length)
        {
            int c = in.read( buffer, len + offset, length - len );
            if (c < 0)
                throw new IOException ("Unexpected EOS");

            len += c;
        }
    }

    /**
     * Writes value 7 bits at a time, lowest group first, with bit 7 set on every byte but the
     * last. out.write keeps only the low 8 bits of its argument, so value | 128 emits the low
     * group plus the continuation bit. For 300, 300 | 128 writes 0xAC and 300 >>> 7 writes 0x02.
     * Values 0 to 127 take one byte and values up to 2^28-1 take at most four; negative values and
     * larger ones take five.
     */
    public static void writeVarInt (OutputStream out, int value)
        throws IOException
    {
        if (value >= 0 && value < 128)
            out.write (value);
        else if (value >= 0 && value < 16384)
        {
            out.write (value | 128);
            out.write (value >>> 7);
        }
        else if (value >= 0 && value < 2097152)
        {
            out.write (value | 128);
            out.write (value >>> 7 | 128);
            out.write (value >>> 14);
        }
        else if (value >= 0 && value < 268435456)
        {
            out.write (value | 128);
            out.write (value >>> 7 | 128);
            out.write (value >>> 14 | 128);
            out.write (value >>> 21);
        }
        else
        {
            out.write (value | 128);
            out.write (value >>> 7 | 128);
            out.write (value >>> 14 | 128);
            out.write (value >>> 21 | 128);
            out.write (value >>> 28);
        }
    }

    /**
     * Reverses writeVarInt: a byte below 128 ends the number, and the earlier bytes have their
     * continuation bit masked off before being shifted into place, so 0xAC 0x02 gives 0x2C + (2 <<
     * 7) = 300. The fifth byte is used whole and shifted by 28, so its bits above 32 fall away and
     * the five bytes written for -1 read back as -1. End of stream at any byte throws
     * EOFException.
     */
    public static int readVarInt (InputStream in)
        throws IOException
    {
        int b0 = in.read ();
        if (b0 < 0)
            throw new EOFException ();

        if (b0 < 128)
            return b0;
        b0 &= 127;

        int b1 = in.read ();
        if (b1 < 0)
            throw new EOFException ();

        if (b1 < 128)
            return b0 + (b1 << 7);

        int b2 = in.read ();
        if (b2 < 0)
            throw new EOFException ();

        if (b2 < 128)
            return b0 + ((b1 & 127) << 7) + (b2 << 14);

        int b3 = in.read ();
        if (b3 < 0)
            throw new EOFException ();

        if (b3 < 128)
            return b0 + ((b1 & 127) << 7) + ((b2 & 127) << 14) + (b3 << 21);

        int b4 = in.read ();
        if (b4 < 0)
            throw new EOFException ();

        return b0 + ((b1 & 127) << 7) + ((b2 & 127) << 14) + ((b3 & 127) << 21) + (b4 << 28);
    }

    /**
     * Decodes the same varint from data at pos without a stream and packs two results into one
     * long. For a non-negative value the result is value + (newPos << 32), so a caller splits it
     * with (int) and >>> 32: for data {0x05} at pos 0 it returns 5 + (1L << 32). Running past the
     * end of the array throws EOFException.
     */
    public static long readVarLongFromArray (byte [] data, int pos)
        throws IOException
    {
        int b0;

        if (pos >= data.length)
            throw new EOFException ();

        // The char cast followed by & 0xff turns the signed byte into 0..255.
        b0 = (char) data [pos++] & 0xff;
        if (b0 < 128)
            return b0 + (((long)pos) << 32);
        b0 &= 127;

        if (pos >= data.length)
            throw new EOFException ();

        int b1 = (char) data [pos++] & 0xff;
        if (b1 < 128)
            return b0 + (b1 << 7) + (((long)pos) << 32);

        if (pos >= data.length)
            throw new EOFException ();

        int b2 = (char) data [pos++] & 0xff;
        if (b2 < 128)
            return b0 + ((b1 & 127) << 7) + (b2 << 14) + (((long)pos) << 32);

        if (pos >= data.length)
            throw new EOFException ();

        int b3 = (char) data [pos++] & 0xff;
        if (b3 < 128)
            return b0 + ((b1 & 127) << 7) + ((b2 & 127) << 14) + (b3 << 21) + (((long)pos) << 32);

        if (pos >= data.length)
            throw new EOFException ();

        int b4 = (char) data [pos++] & 0xff;
        return b0 + ((b1 & 127) << 7) + ((b2 & 127) << 14) + ((b3 & 127) << 21)
            + (b4 << 28) + (((long)pos) << 32);
    }

    /**
     * Writes s as UTF-8-style bytes, one UTF-16 char at a time and with no length prefix. Chars 1
     * to 127 take one byte; char 0 and chars 128 to 2047 take two, so 0 becomes 0xC0 0x80. All
     * higher chars, including each half of a surrogate pair, take three. For 'é' (0xE9), 0xC0 |
     * 0x03 and 0x80 | 0x29 give 0xC3 0xA9.
     */
    public static void writeUtf8 (OutputStream out, String s)
        throws IOException
    {
        for (int i = 0, l = s.length(); i < l; ++i)
        {
            char c = s.charAt (i);

            if (c >= 1 && c <= 127)
                out.write ((byte) c);
            else if (c > 2047)
            {
                out.write ((byte) (0xe0 | c >> 12 & 0xf));
                out.write ((byte) (0x80 | c >> 6 & 0x3f));
                out.write ((byte) (0x80 | c & 0x3f));
            }
            else
            {
                out.write ((byte) (0xc0 | c >> 6 & 0x1f));
                out.write ((byte) (0x80 | c & 0x3f));
            }
        }
    }

    public static String readString (InputStream in)
        throws IOException
    {
        return readNullableString (in, false);
    }

    /**
     * The varint prefix counts chars, not bytes, and is the number readUtf8Chars must decode. A
     * prefix of -1, as written by writeNullableString for null, yields null only when nullable is
     * true and an IOException otherwise.
     */
    public static String readNullableString (InputStream in, boolean nullable)
        throws IOException
    {
        int length = readVarInt (in);
        if (length < 0)
        {
            if (nullable)
                return null;

            throw new IOException ("Read null string");
        }

        char[] result = new char[length];

        readUtf8Chars (in, result, 0, length);

        return new String (result);
    }

    public static void writeString (OutputStream out, String s)
        throws IOException
    {
        writeNullableString (out, s, false);
    }

    /**
     * When nullable, a null string is written as the varint -1, which takes five bytes; otherwise
     * null is rejected with NullPointerException. readNullableString mirrors both cases.
     */
    public static void writeNullableString (OutputStream out, String s, boolean nullable)
        throws IOException
    {
        if (s == null)
        {
            if (nullable)
                writeVarInt (out, -1);
            else
                throw new NullPointerException ("string was null");
        }
        else
        {
            writeVarInt (out, s.length ());
            writeUtf8 (out, s);
        }
    }

    /**
     * Decodes exactly length chars into result starting at pos, reading one to three bytes per
     * char as chosen by the high nibble of the lead byte: 0 to 7 means one byte, 12 and 13 two, 14
     * three. A continuation byte without the 10 prefix, a lead byte of 10xx or 1111, or end of
     * stream throws UTFDataFormatException. That works because -1 >> 4 is -1 and a missing
     * continuation byte reads as 0xFF.
     */
    public static void readUtf8Chars (InputStream in, char[] result, int pos, int length)
        throws IOException
    {
        int i = 0;

        while (i < length)
        {
            int c = in.read ();
            i++;
            switch (c >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    result [pos++] = (char) c;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx   10xx xxxx*/
                    byte c2 = (byte) in.read ();
                    if ((c2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException ();
                    result[pos++] = (char)(((c & 0x1F) << 6) | (c2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    c2 = (byte) in.read ();
                    byte c3 = (byte) in.read ();
                    if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException ();
                    result[pos++] = (char)(((c & 0x0F) << 12) |
                        ((c2 & 0x3F) << 6)  |
                        ((c3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException ();
            }
        }
    }

    /**
     * Big-endian: high byte first, then low byte; out.write keeps only the low 8 bits of each
     * argument.
     */
    public static void writeShort( OutputStream out, short val )
        throws IOException
    {
        out.write( val >>> 8 );
        out.write( (byte) val );
    }

    /**
     * The cast to short sign-extends, so the bytes 0xFF 0xFF give -1 rather than 65535.
     */
    public static int readShort( InputStream in )
        throws IOException
    {
        int high = in.read();
        if (high < 0)
            throw new EOFException ();

        int low = in.read();
        if (low < 0)
            throw new EOFException ();

        return (short) ((high << 8) + low);
    }

    /**
     * The prefix is the char count as a 16-bit big-endian short, followed by the bytes from
     * writeUtf8. readUtfString rejects a negative prefix, so it reads back only strings of 0 to
     * 32767 chars.
     */
    public static void writeUtfString( OutputStream out, String value )
        throws IOException
    {
        int length = value.length();
        writeShort( out, (short) length );
        writeUtf8( out, value );
    }

    public static String readUtfString( InputStream in )
        throws IOException
    {
        int length = readShort( in );
        if (length < 0)
            throw new IOException ("Invalid UTF length");

        char[] result = new char[length];

        readUtf8Chars( in, result, 0, result.length );

        return new String( result );
    }

    public static void writeBoolean(OutputStream out, boolean value)
        throws IOException
    {
        out.write(value ? 1 : 0);
    }

    /**
     * Any non-zero byte reads as true; end of stream throws EOFException.
     */
    public static boolean readBoolean(InputStream in)
        throws IOException
    {
        int i = in.read();
        if ( i < 0 )
            throw new EOFException();
        return i != 0;
    }

    /**
     * Writes the low 32 bits first, then the high 32 bits, each as a varint. A low half with its
     * top bit set is negative as an int and so takes five bytes.
     */
    public static void writeLong(OutputStream out, long value)
        throws IOException
    {
        writeVarInt(out, (int) value);
        writeVarInt(out, (int) (value >> 32));
    }

    /**
     * The low half is masked to 32 unsigned bits so its sign does not reduce the high half. For
     * 0xFFFFFFFFL the halves read -1 and 0, and the mask turns -1 into 0xFFFFFFFF.
     */
    public static long readLong(InputStream in)
        throws IOException
    {
        long l = readVarInt(in) & 0xFFFFFFFFL;
        long h = (long) readVarInt(in) << 32;
        return h + l;
    }

    /**
     * Uses the same encoding as writeVarInt, writing into out at pos and returning the position
     * after the last byte written. out needs up to five free bytes from pos, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static int writeVarIntToArray (byte[] out, int pos, int value)
    {
        if (value >= 0 && value < 128)
            out [pos++] = (byte) value;
        else if (value >= 0 && value < 16384)
        {
            out [pos++] = (byte) (value | 128);
            out [pos++] = (byte) (value >>> 7);
        }
        else if (value >= 0 && value < 2097152)
        {
            out [pos++] = (byte) (value | 128);
            out [pos++] = (byte) (value >>> 7 | 128);
            out [pos++] = (byte) (value >>> 14);
        }
        else if (value >= 0 && value < 268435456)
        {
            out [pos++] = (byte) (value | 128);
            out [pos++] = (byte) (value >>> 7 | 128);
            out [pos++] = (byte) (value >>> 14 | 128);
            out [pos++] = (byte) (value >>> 21);
        }
        else
        {
            out [pos++] = (byte) (value | 128);
            out [pos++] = (byte) (value >>> 7 | 128);
            out [pos++] = (byte) (value >>> 14 | 128);
            out [pos++] = (byte) (value >>> 21 | 128);
            out [pos++] = (byte) (value >>> 28);
        }
        return pos;
    }

    /**
     * Reads four big-endian bytes from pos to pos+3, each masked to 0..255 before shifting.
     */
    public static int readIntFromArray (byte[] in, int pos)
    {
        return  ((((char) in [pos]) & 0xff) << 24) +
            ((((char) in [pos+1]) & 0xff) << 16) +
            ((((char) in [pos+2]) & 0xff) << 8) +
            (((char) in [pos+3]) & 0xff);
    }

    public static short readShortFromArray (byte[] in, int pos)
    {
        // mask each byte so it is not sign-extended
        return (short) ((((char) in[pos] & 0xff) << 8) +
                (((char)in[pos+1]) & 0xff));
    }

    /**
     * Reads the high int, then the low int masked to unsigned so that a negative low half does not
     * subtract from the high half. This is the layout writeLongToArray produces.
     */
    public static long readLongFromArray (byte[] in, int pos)
    {
        return ((long) readIntFromArray (in, pos) << 32)
            + (((long) readIntFromArray (in, pos+4)) & 0xFFFFFFFFl);
    }

    /**
     * Writes eight big-endian bytes at pos, a fixed width unlike writeLong's varints; each (byte)
     * cast keeps the low 8 bits of its shift.
     */
    public static void writeLongToArray (byte[] out, int pos, long val)
    {
        out [pos++] = (byte) (val >> 56);
        out [pos++] = (byte) (val >> 48);
        out [pos++] = (byte) (val >> 40);
        out [pos++] = (byte) (val >> 32);
        out [pos++] = (byte) (val >> 24);
        out [pos++] = (byte) (val >> 16);
        out [pos++] = (byte) (val >> 8);
        out [pos++] = (byte) val;
    }
}
