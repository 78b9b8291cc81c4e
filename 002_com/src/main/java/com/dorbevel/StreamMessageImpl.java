/*
 * Implements a JMS stream message whose body is one growable byte array of tagged values. Each
 * write method appends a one-byte type tag followed by the value's bytes at writePos, doubling the
 * array when it runs short. Each read method checks the tag at readPos, decodes the value and
 * moves past it. Narrower numeric tags and strings are converted as they are read: string decoding
 * and conversion go through readTyped, and byte arrays are handed out piecewise by readChunk. The
 * bodyMode bits decide whether reads or writes are allowed, and reset switches to reading from the
 * start. readProperties and writeProperties carry the body after the superclass properties as an
 * int length followed by the first writePos bytes.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ObjectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

public class StreamMessageImpl extends DorbevelMessage implements StreamMessage {

    // body mode flags
    private static final byte BODY_MODE_READ = 1;
    /**
     * These are bits in the inherited bodyMode: reads test only BODY_MODE_READ and writes test
     * only BODY_MODE_WRITE.
     */
    private static final byte BODY_MODE_WRITE = 2;

    // type tags written in front of each value in the buffer
    private static final byte T_INT = 32;
    /**
     * Layout after each tag: int 4 bytes, byte 1, char 2, float 4, double 8, boolean 1 (1 or 0),
     * short 2, long 8, all big-endian. A string is an IOUtils length followed by modified UTF-8
     * bytes, and a byte array is a 4-byte big-endian length followed by the raw bytes.
     */
    private static final byte T_BYTE = 33;
    private static final byte T_CHAR = 34;
    private static final byte T_FLOAT = 35;
    private static final byte T_DOUBLE = 36;
    private static final byte T_STRING = 37;
    private static final byte T_BOOLEAN = 38;
    private static final byte T_SHORT = 39;
    private static final byte T_LONG = 40;
    private static final byte T_BYTEARRAY = 41;

    /**
     * getTypeCode returns this constant.
     */
    private static final int TC_STREAMMESSAGE = 3;

    /**
     * Tagged values occupy indexes 0 up to writePos. Bytes past writePos are spare capacity kept
     * for later writes.
     */
    protected byte[] buffer;
    /**
     * Index of the tag of the next value to read. It only moves forward past complete values,
     * apart from reset and clearBody.
     */
    protected int readPos;
    /**
     * Bytes of the current byte-array value already copied out by readChunk. readPos stays on that
     * value's tag until it is used up.
     */
    protected int bytesRead;
    /**
     * Next free index for writes, and the end of valid data for reads and for writeProperties.
     */
    protected int writePos;


    public StreamMessageImpl(boolean writeMode) {
        // Write mode starts with a 40-byte array that the write methods double as needed.
        if (writeMode) {
            buffer = new byte[40];
            bodyMode = BODY_MODE_WRITE;
        } else {
            // A read-mode message has no array yet; readProperties or copyInto must assign one
            // before any read.
            bodyMode = BODY_MODE_READ;
        }
    }



    @Override
	public DorbevelMessage copy() {
        // The new message starts in read mode with no buffer, so copyInto can install the shared
        // array.
        return (copyInto(new StreamMessageImpl(false)));
    }





    /**
     * Overrides <code>DorbevelMessage.clearBody()</code>
     */
    @Override
	public void clearBody() {
        // Rewinding both positions empties the body logically; the array itself is kept for reuse.
        readPos = 0;
        writePos = 0;
        super.clearBody();
    }


    /**
     * Overrides <code>StreamMessage.reset()</code>
     */
    @Override
	public void reset() {
        // This sets the read bit and clears the write bit without changing writePos, so reads
        // start at index 0 and stop at the end of what was written.
        bodyMode = (byte) ((bodyMode | BODY_MODE_READ) & ~BODY_MODE_WRITE);
        readPos = 0;
    }




    public StreamMessageImpl copyInto(StreamMessageImpl msg) {
        // Only the array reference is assigned, so both messages use the same bytes. The copy
        // reads them from index 0 to the same writePos.
        msg.buffer = buffer;
        msg.readPos = 0;
        msg.writePos = writePos;
        msg.bodyMode = BODY_MODE_READ;
        return ((StreamMessageImpl) super.copyInto(msg));
    }


    @Override
	public int getTypeCode() {
        return (TC_STREAMMESSAGE);
    }


    @Override
	public void readProperties(InputStream in, DataInputStream dataIn)
            throws IOException {
        // The superclass properties come first on the stream, matching the order used by
        // writeProperties.
        super.readProperties(in, dataIn);
        int length = dataIn.readInt();
        // The announced length is exactly what gets read, so the body array has that size and
        // writePos marks its end.
        buffer = readBody(in, length);
        writePos = length;
    }


    /**
     * Reads <code>length</code> body bytes, growing the array as data
     * actually arrives instead of allocating the announced size up front.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        // A negative length cannot come from writeProperties, which writes writePos.
        if (length < 0)
            throw new IOException("Invalid body length: " + length);
        // The initial allocation is capped at 8192 bytes, so a large announced length costs memory
        // only as bytes arrive. For a length of 20000 the array grows 8192, then 16384, then
        // 20000.
        byte[] data = new byte[Math.min(length, 8192)];
        int count = 0;
        while (count < length) {
            if (count == data.length) {
                // Doubling is done in long arithmetic and capped at length, so the final array is
                // exactly length bytes and never overflows int.
                byte[] grown = new byte[(int) Math.min((long) length, data.length * 2L)];
                System.arraycopy(data, 0, grown, 0, count);
                data = grown;
            }
            // read may return fewer bytes than asked, so the loop keeps going until count reaches
            // length. A -1 before that means the stream ended early.
            int n = in.read(data, count, data.length - count);
            if (n < 0)
                throw new EOFException("Premature end of message body");
            count += n;
        }
        return data;
    }


    @Override
	public void writeProperties(OutputStream out, DataOutputStream dataOut)
            throws IOException {
        super.writeProperties(out, dataOut);
        // Only the used bytes up to writePos are written, preceded by their count, which is what
        // readProperties expects.
        dataOut.writeInt(writePos);
        out.write(buffer, 0, writePos);
    }






    /**
     * Overrides <code>StreamMessage.readBoolean()</code>
     */
    @Override
	public boolean readBoolean() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        // A boolean takes two bytes, the tag and a 1 or 0 value. Any value byte other than 1 reads
        // as false.
        if (buffer[readPos] == T_BOOLEAN) {
            readPos++;
            if (readPos >= writePos)
                throw new MessageEOFException("End of message reached");
            if (buffer[readPos++] == 1) {
                return true;
            } else {
                return false;
            }
        } else if (buffer[readPos] == T_STRING) {
            // A string value is parsed by readTyped with Boolean.valueOf, so only "true" in any
            // case gives true.
            return ((Boolean) readTyped(T_BOOLEAN)).booleanValue();
        } else {
            throw new MessageFormatException("Invalid type");
        }
    }


    /**
     * Overrides <code>StreamMessage.readByte()</code>
     */
    @Override
	public byte readByte() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        // After the tag is consumed, one value byte must lie before writePos, otherwise the read
        // fails with end of message.
        if (buffer[readPos] == T_BYTE) {
            readPos++;
            if (readPos >= writePos)
                throw new MessageEOFException("End of message reached");
            return buffer[readPos++];
        } else if (buffer[readPos] == T_STRING) {
            // A string such as "12" is parsed with Byte.valueOf. A failed parse leaves readPos on
            // the string.
            return ((Byte) readTyped(T_BYTE)).byteValue();
        } else {
            throw new MessageFormatException("Invalid type");
        }
    }


    /**
     * Overrides <code>StreamMessage.readBytes(byte[])</code>
     */
    @Override
	public int readBytes(byte[] value) throws MessageNotReadableException, JMSException {
        // The whole array is filled from offset 0, with the chunking rules of readChunk.
        return (readChunk(value, 0, value.length));
    }


    /**
     * Overrides <code>StreamMessage.readChar()</code>
     */
    @Override
	public char readChar() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        if (buffer[readPos] == T_CHAR) {
            readPos++;
            // Two value bytes are needed at readPos and readPos+1, so readPos+1 must be below
            // writePos.
            if (readPos + 1 >= writePos)
                throw new MessageEOFException("End of message reached");
            return ((char) (((buffer[readPos++] & 0xff) << 8)
                    + (buffer[readPos++] & 0xff)));
        } else if (buffer[readPos] == T_STRING) {
            // readTyped throws for T_CHAR on any string, so a string can never be read as a char.
            // Other tags reach the final throw.
            readTyped(T_CHAR);
        }
        throw new MessageFormatException("Invalid type");
    }


    /**
     * Overrides <code>StreamMessage.readDouble()</code>
     */
    @Override
	public double readDouble() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        switch (buffer[readPos]) {
        case T_FLOAT: {
            // A float widens to double by delegating to readFloat, which consumes the float's tag
            // and bytes itself.
            return (readFloat());
        }
        case T_STRING: {
            return ((Double) readTyped(T_DOUBLE)).doubleValue();
        }
        case T_DOUBLE: {
            readPos++;
            // Eight value bytes are needed at readPos through readPos+7.
            if (readPos + 7 >= writePos)
                throw new MessageEOFException("End of message reached");
            return Double.longBitsToDouble(
                    (((long) buffer[readPos++] & 0xff) << 56)
                    + (((long) buffer[readPos++] & 0xff) << 48)
                    + (((long) buffer[readPos++] & 0xff) << 40)
                    + (((long) buffer[readPos++] & 0xff) << 32)
                    + (((long) buffer[readPos++] & 0xff) << 24)
                    + (((long) buffer[readPos++] & 0xff) << 16)
                    + (((long) buffer[readPos++] & 0xff) << 8)
                    + ((long) buffer[readPos++] & 0xff));
        }
        default:
            throw new MessageFormatException("Invalid type");

        }
    }


    /**
     * Overrides <code>StreamMessage.readFloat()</code>
     */
    @Override
	public float readFloat() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        switch (buffer[readPos]) {
        case T_FLOAT: {
            readPos++;
            // Four value bytes are needed at readPos through readPos+3, and they are rebuilt
            // big-endian into the float bits.
            if (readPos + 3 >= writePos)
                throw new MessageEOFException("End of message reached");
            return Float.intBitsToFloat((
                    ((buffer[readPos++] & 0xff) << 24)
                    + ((buffer[readPos++] & 0xff) << 16)
                    + ((buffer[readPos++] & 0xff) << 8)
                    + (buffer[readPos++] & 0xff)));
        }
        case T_STRING: {
            return ((Float) readTyped(T_FLOAT)).floatValue();
        }
        default:
            throw new MessageFormatException("Invalid type");
        }
    }


    /**
     * Overrides <code>StreamMessage.readInt()</code>
     */
    @Override
	public int readInt() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        switch (buffer[readPos]) {
        case T_INT: {
            readPos++;
            // Four value bytes are needed after the tag. For example, the bytes 00 00 01 02 give
            // 258.
            if (readPos+3 >= writePos)
                throw new MessageEOFException("End of message reached");
            return ((buffer[readPos++] & 0xff) << 24
                    | (buffer[readPos++] & 0xff) << 16
                    | (buffer[readPos++] & 0xff) << 8
                    | (buffer[readPos++] & 0xff));
        }
        // Byte and short values widen to int by delegating. The delegate consumes the tag, so
        // readPos is not touched here.
        case T_BYTE: {
            return ((int) readByte());
        }
        case T_SHORT: {
            return ((int) readShort());
        }
        case T_STRING: {
            return ((Integer) readTyped(T_INT)).intValue();
        }
        default: {
            throw new MessageFormatException("Invalid type");
        }
        }
    }


    /**
     * Overrides <code>StreamMessage.readLong()</code>
     */
    @Override
	public long readLong() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        switch (buffer[readPos]) {
        case T_BYTE: {
            return ((long) readByte());
        }
        case T_SHORT: {
            return ((long) readShort());
        }
        case T_INT: {
            return ((long) readInt());
        }
        case T_LONG: {
            readPos++;
            // Eight value bytes are needed after the tag. They are ORed back together big-endian,
            // each masked to keep the sign from spreading.
            if (readPos + 7 >= writePos)
                throw new MessageEOFException("End of message reached");
            return (((long) buffer[readPos++] & 0xff) << 56
                    | ((long) buffer[readPos++] & 0xff) << 48
                    | ((long) buffer[readPos++] & 0xff) << 40
                    | ((long) buffer[readPos++] & 0xff) << 32
                    | ((long) buffer[readPos++] & 0xff) << 24
                    | ((long) buffer[readPos++] & 0xff) << 16
                    | ((long) buffer[readPos++] & 0xff) << 8
                    | ((long) buffer[readPos++] & 0xff));
        }
        case T_STRING: {
            return ((Long) readTyped(T_LONG)).longValue();
        }
        default: {
            throw new MessageFormatException("Invalid type");
        }
        }
    }


    /**
     * Overrides <code>StreamMessage.readObject()</code>
     */
    @Override
	public Object readObject() throws JMSException, MessageNotReadableException,
            MessageEOFException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        switch (buffer[readPos]) {
        case T_BYTE: {
            return (new Byte(readByte()));
        }
        case T_SHORT: {
            return (new Short(readShort()));
        }
        case T_INT: {
            return (new Integer(readInt()));
        }
        case T_LONG: {
            return (new Long(readLong()));
        }
        case T_BOOLEAN: {
            return (new Boolean(readBoolean()));
        }
        case T_FLOAT: {
            return (new Float(readFloat()));
        }
        case T_DOUBLE: {
            return (new Double(readDouble()));
        }
        case T_CHAR: {
            return (new Character(readChar()));
        }
        case T_STRING: {
            return (readString());
        }
        case T_BYTEARRAY: {
            // The tag plus the four length bytes must lie before writePos. The length is peeked
            // without moving readPos because readChunk parses it again.
            if (readPos + 4 >= writePos)
                throw new MessageEOFException("End of message reached");
            int arrayLength = (((buffer[readPos + 1] & 0xff) << 24)
                             + ((buffer[readPos + 2] & 0xff) << 16)
                             + ((buffer[readPos + 3] & 0xff) << 8)
                             + (buffer[readPos + 4] & 0xff));
            // A negative length or one longer than the bytes left after the 5-byte header is
            // rejected before the array is allocated.
            if (arrayLength < 0 || arrayLength > writePos - readPos - 5)
                throw new MessageEOFException("End of message reached");
            byte[] array = new byte[arrayLength];
            // The first readBytes fills the array and leaves readPos on the tag. The second finds
            // bytesRead equal to the length and moves past the value. A zero-length array needs
            // only the first call, which already moves past it.
            readBytes(array);
            if (arrayLength > 0)
                readBytes(array);
            return (array);
        }
        default: {
            throw new JMSException("Corrupted message");
        }
        }
    }


    /**
     * Overrides <code>StreamMessage.readShort()</code>
     */
    @Override
	public short readShort() throws MessageNotReadableException, JMSException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        switch (buffer[readPos]) {
        case T_BYTE: {
            return ((short) readByte());
        }
        case T_SHORT: {
            readPos++;
            // Two value bytes are needed after the tag. They are combined big-endian and cast to
            // short, so 0xFF 0xFE gives -2.
            if (readPos + 1 >= writePos)
                throw new MessageEOFException("End of message reached");
            return ((short) (((buffer[readPos++] & 0xff) << 8)
                    + (buffer[readPos++] & 0xff)));
        }
        case T_STRING: {
            return ((Short) readTyped(T_SHORT)).shortValue();
        }
        default: {
            throw new MessageFormatException("Invalid type");
        }
        }
    }


    /**
     * Overrides <code>StreamMessage.readString()</code>
     */
    @Override
	public String readString() throws JMSException, MessageNotReadableException,
            MessageEOFException {
        // readTyped returns null here for a null string written by writeString(null).
        return ((String) readTyped(T_STRING));
    }






    /**
     * Overrides <code>StreamMessage.writeBoolean(boolean)</code>
     */
    @Override
	public void writeBoolean(boolean value) throws MessageNotWriteableException,
            JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The array grows when fewer than 2 bytes remain after writePos, so the tag and the value
        // byte always fit.
        if (writePos + 1 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_BOOLEAN;
        buffer[writePos++] = ((value) ? (byte)1 : (byte)0);
    }


    /**
     * Overrides <code>StreamMessage.writeByte(byte)</code>
     */
    @Override
	public void writeByte(byte value) throws MessageNotWriteableException, JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        if (writePos + 1 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_BYTE;
        buffer[writePos++] = value;
    }


    /**
     * Overrides <code>StreamMessage.writeBytes(byte[])</code>
     */
    @Override
	public void writeBytes(byte[] value) throws MessageNotWriteableException,
            JMSException {
        writeBytes(value, 0, value.length);
    }


    /**
     * Overrides <code>StreamMessage.writeBytes(byte[], int, int)</code>
     */
    @Override
	public void writeBytes(byte[] value, int offset, int length)
            throws MessageNotWriteableException, JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The tag, the 4-byte length and the data need length+5 free bytes. The size doubles until
        // that fits: from 40 bytes with writePos 30 and length 100, 80 leaves 50 and 160 leaves
        // 130, so 160 is used.
        if (buffer.length - writePos < length + 5) {
            int newLength = buffer.length * 2;
            while (newLength - writePos < length + 5)
                newLength *= 2;
            byte[] newbuf = new byte[newLength];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_BYTEARRAY;
        // The length is stored big-endian and is read back by readChunk and readObject.
        buffer[writePos++] = (byte) (length >>> 24);
        buffer[writePos++] = (byte) (length >>> 16);
        buffer[writePos++] = (byte) (length >>> 8);
        buffer[writePos++] = (byte) length;
        System.arraycopy(value, offset, buffer, writePos, length);
        writePos += length;
    }


    /**
     * Overrides <code>StreamMessage.writeChar(char)</code>
     */
    @Override
	public void writeChar(char value) throws MessageNotWriteableException, JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The array grows when fewer than 3 bytes remain, which is room for the tag and two value
        // bytes.
        if (writePos + 2 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_CHAR;
        buffer[writePos++] = (byte) (value >>> 8);
        buffer[writePos++] = (byte) value;
    }


    /**
     * Overrides <code>StreamMessage.writeDouble(double)</code>
     */
    @Override
	public void writeDouble(double value) throws MessageNotWriteableException,
            JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The array grows when fewer than 9 bytes remain, which is room for the tag and eight
        // value bytes.
        if (writePos + 8 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        // The raw bits are stored, so NaN payloads are kept as they are, and readDouble rebuilds
        // them with longBitsToDouble.
        long tmp = Double.doubleToRawLongBits(value);
        buffer[writePos++] = T_DOUBLE;
        buffer[writePos++] = (byte) (tmp >>> 56);
        buffer[writePos++] = (byte) (tmp >>> 48);
        buffer[writePos++] = (byte) (tmp >>> 40);
        buffer[writePos++] = (byte) (tmp >>> 32);
        buffer[writePos++] = (byte) (tmp >>> 24);
        buffer[writePos++] = (byte) (tmp >>> 16);
        buffer[writePos++] = (byte) (tmp >>> 8);
        buffer[writePos++] = (byte) tmp;
    }


    /**
     * Overrides <code>StreamMessage.writeFloat(float)</code>
     */
    @Override
	public void writeFloat(float value) throws MessageNotWriteableException, JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The array grows when fewer than 5 bytes remain, which is room for the tag and four value
        // bytes.
        if (writePos + 4 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        // floatToIntBits folds every NaN to one canonical bit pattern before the four big-endian
        // bytes are written.
        int tmp = Float.floatToIntBits(value);
        buffer[writePos++] = T_FLOAT;
        buffer[writePos++] = (byte) (tmp >>> 24);
        buffer[writePos++] = (byte) (tmp >>> 16);
        buffer[writePos++] = (byte) (tmp >>> 8);
        buffer[writePos++] = (byte) tmp;
    }


    /**
     * Overrides <code>StreamMessage.writeInt(int)</code>
     */
    @Override
	public void writeInt(int value) throws MessageNotWriteableException, JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The array grows when fewer than 5 bytes remain; the int is then written big-endian after
        // its tag.
        if (writePos + 4 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_INT;
        buffer[writePos++] = (byte) (value >>> 24);
        buffer[writePos++] = (byte) (value >>> 16);
        buffer[writePos++] = (byte) (value >>> 8);
        buffer[writePos++] = (byte) value;
    }


    /**
     * Overrides <code>StreamMessage.writeLong(long)</code>
     */
    @Override
	public void writeLong(long value) throws MessageNotWriteableException, JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The array grows when fewer than 9 bytes remain; the long is then written big-endian
        // after its tag.
        if (writePos + 8 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_LONG;
        buffer[writePos++] = (byte) (value >>> 56);
        buffer[writePos++] = (byte) (value >>> 48);
        buffer[writePos++] = (byte) (value >>> 40);
        buffer[writePos++] = (byte) (value >>> 32);
        buffer[writePos++] = (byte) (value >>> 24);
        buffer[writePos++] = (byte) (value >>> 16);
        buffer[writePos++] = (byte) (value >>> 8);
        buffer[writePos++] = (byte) value;
    }


    /**
     * Overrides <code>StreamMessage.writeObject(Object)</code>
     */
    @Override
	public void writeObject(Object value) throws MessageNotWriteableException,
            JMSException {
        // Each boxed primitive, String and byte[] goes to its typed writer, so the stored tag
        // matches the runtime type.
        if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Character) {
            writeChar(((Character) value).charValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            writeString((String) value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else if (value != null) {
            throw new MessageFormatException("Invalid type: "
                    + value.getClass());
        } else {
            // A null object is stored as a null string, which readObject later returns as null.
            writeString(null);
        }
    }


    /**
     * Overrides <code>StreamMessage.writeShort(short)</code>
     */
    @Override
	public void writeShort(short value) throws MessageNotWriteableException,
            JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        // The array grows when fewer than 3 bytes remain, which is room for the tag and two value
        // bytes.
        if (writePos + 2 >= buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_SHORT;
        buffer[writePos++] = (byte) (value >>> 8);
        buffer[writePos++] = (byte) value;
    }


    /**
     * Overrides <code>StreamMessage.writeString(String)</code>
     */
    @Override
	public void writeString(String value) throws MessageNotWriteableException,
            JMSException {
        if ((bodyMode & BODY_MODE_WRITE) == 0)
            throw new MessageNotWriteableException("Not in write mode");
        if (value == null) {
            // A null string is stored as the tag followed by length -1, which readTyped recognises
            // as null.
            while (writePos + 6 > buffer.length) {
                byte[] newbuf = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
                buffer = newbuf;
            }
            buffer[writePos++] = T_STRING;
            writePos = IOUtils.writeLength(buffer, writePos, -1);
            return;
        }
        final int len = value.length();
        int tmpLen = 0;
        char ch;
        // The first pass counts encoded bytes: 1 for chars 0x01 to 0x7F, 3 above 0x7FF and 2
        // otherwise, including char 0. For example "Aé€" counts 1+2+3 = 6.
        for (int i=0; i<len; i++) {
            ch = value.charAt(i);
            if (ch >= 0x01 && ch <= 0x7F) {
                tmpLen++;
            } else if (ch > 0x07FF) {
                tmpLen += 3;
            } else {
                tmpLen += 2;
            }
        }
        // A very long string can overflow the int count into a negative number, and that string is
        // rejected.
        if (tmpLen < 0) {
            throw new MessageFormatException("Too long String");
        }
        // Six bytes are kept ahead of the content for the tag and the length that
        // IOUtils.writeLength stores, and the array doubles until everything fits.
        while (writePos + 6 + tmpLen > buffer.length) {
            byte[] newbuf = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
            buffer = newbuf;
        }
        buffer[writePos++] = T_STRING;
        // writeLength returns the index just past the length field, and the content bytes continue
        // from there.
        writePos = IOUtils.writeLength(buffer, writePos, tmpLen);
        for (int i=0; i<len; i++) {
            ch = value.charAt(i);
            if (ch >= 0x01 && ch <= 0x007F) {
                buffer[writePos++] = (byte) ch;
            } else if (ch > 0x07FF) {
                // A three-byte form carries 4+6+6 bits of the char, and the two-byte form below
                // carries 5+6 bits. For example 'é' (0xE9) becomes 0xC3 0xA9.
                buffer[writePos++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                buffer[writePos++] = (byte) (0x80 | ((ch >>  6) & 0x3F));
                buffer[writePos++] = (byte) (0x80 | ((ch) & 0x3F));
            } else {
                buffer[writePos++] = (byte) (0xC0 | ((ch >>  6) & 0x1F));
                buffer[writePos++] = (byte) (0x80 | ((ch) & 0x3F));
            }
        }
    }







    /**
     * Reads the next value as the given type; a stored string is decoded
     * and converted, any other non-array value is read and turned into a string.
     */
    public Object readTyped(int type)
            throws JMSException, MessageNotReadableException,
            MessageEOFException {
        // Work uses the local p and readTo. readPos is assigned only once a value has been
        // produced, so a failed decode or parse leaves the read position on the same value.
        int p = readPos;
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (p >= writePos)
            throw new MessageEOFException("End of message reached");

        // A string is decoded from its bytes. A byte array is refused, and any other tag is read
        // through readObject, which advances readPos, and then converted to text.
        if (buffer[p] == T_STRING) {
            p++;
            long stuff;
            try {
                stuff = IOUtils.readLength(buffer, p);
            } catch (IOException e) {
                throw new JMSException("Message format error, "
                        + "premature end of content");
            }
            // low word: encoded length, high word: position after the length field
            int utflen = (int) stuff;
            int readTo = (int) (stuff >>> 32);
            // Length -1 marks a null string. It is consumed only for a string read; any other
            // target type gets a NullPointerException with readPos unchanged.
            if (utflen == -1) {
                if (type == T_STRING) {
                    readPos = readTo;
                    return (null);
                } else {
                    throw new NullPointerException(
                            "String was null, convertion invalid");
                }
            }
            // The encoded bytes must fit between readTo and writePos, which keeps the decoding
            // loop inside the written data.
            if (utflen < 0 || utflen > writePos - readTo) {
                throw new JMSException("Message format error, "
                        + "premature end of content");
            }
            // Each char takes at least one encoded byte, so utflen chars is always enough room.
            char[] str = new char[utflen];
            int i = 0;
            int strlen = 0;
            int c;
            char char2;
            char char3;

            while (true) {
                if (i >= utflen)
                    break;
                // The high nibble of the lead byte picks the form: 0 to 7 is one byte, 12 and 13
                // start two bytes, 14 starts three, and anything else is invalid.
                c = (buffer[readTo++] & 0xff);
                switch (c >> 4) {
                    case 0 : case 1 : case 2 : case 3 : case 4 : case 5 :
                    case 6 : case 7 :
                        // 0xxxxxxx
                        i++;
                        str[strlen++] = (char) c;
                        continue;
                    case 12 : case 13 :
                        // 110x xxxx   10xx xxxx
                        i+=2;
                        // i is advanced before the extra bytes are read, so a multi-byte char that
                        // would run past utflen is rejected first.
                        if (i>utflen)
                            throw new JMSException("UTFDataFormatException");
                        char2 = (char) (buffer[readTo++] & 0xff);
                        if ((char2 & 0xC0) != 0x80)
                            throw new JMSException("UTFDataFormatException");
                        str[strlen++] = (char) (((c & 0x1F) << 6)
                                      | (char2 & 0x3F));
                        continue;
                    case 14 :
                        // 1110 xxxx 10xx xxxx 10xx xxxx
                        i+=3;
                        if (i>utflen)
                            throw new JMSException("UTFDataFormatException");
                        char2 = (char) (buffer[readTo++] & 0xff);
                        char3 = (char) (buffer[readTo++] & 0xff);
                        if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                            throw new JMSException("UTFDataFormatException");
                        str[strlen++] = (char) (((c     & 0x0F) << 12)
                                      | ((char2 & 0x3F) << 6)
                                      | ((char3 & 0x3F) << 0));
                        continue;
                    default :
                        // 10xx xxxx, 1111 xxxx
                        throw new JMSException("UTFDataFormatException");
                }
            }
                // The conversion below uses the JDK valueOf or parse methods. A malformed number
                // throws NumberFormatException before readPos is moved.
                String output = new String(str, 0, strlen);
                switch (type) {
                case T_STRING: {
                    readPos = readTo;
                    return (output);
                }
                case T_INT: {
                    Integer result = ObjectUtils.toInteger(Integer.parseInt(output));
                    readPos = readTo;
                    return (result);
                }
                case T_SHORT: {
                    Short result = Short.valueOf(output);
                    readPos = readTo;
                    return (result);
                }
                case T_LONG: {
                    Long result = Long.valueOf(output);
                    readPos = readTo;
                    return (result);
                }
                case T_DOUBLE: {
                    Double result = Double.valueOf(output);
                    readPos = readTo;
                    return (result);
                }
                case T_FLOAT: {
                    Float result = Float.valueOf(output);
                    readPos = readTo;
                    return (result);
                }
                case T_BOOLEAN: {
                    Boolean result = Boolean.valueOf(output);
                    readPos = readTo;
                    return (result);
                }
                case T_BYTE: {
                    Byte result = Byte.valueOf(output);
                    readPos = readTo;
                    return (result);
                }
                // A string never converts to a char: output is never null at this point, so the
                // MessageFormatException is the one thrown.
                case T_CHAR: {
                    if (output == null) {
                        throw new NullPointerException(
                                "Attempted to read a null string "
                                + "as a char");
                    } else {
                        throw new MessageFormatException("Attempted to read "
                                + "a string as a char");
                    }
                }
                default: {
                    throw new InternalError(
                            "Unsupported convertion: "
                            + type);
                }
                }
        } else if (buffer[p] == T_BYTEARRAY) {
            throw new MessageFormatException("Invalid type");
        } else {
            // readObject consumes the value and boxes it, so a stored int 7 read as a string
            // returns "7".
            return (readObject().toString());
        }
    }


    /**
     * Copies up to <code>length</code> bytes of the current byte array value
     * into <code>buffer</code>; returns -1 once the value is used up.
     */
    public int readChunk(byte[] buffer, int offset, int length)
            throws JMSException, MessageNotReadableException {
        if ((bodyMode & BODY_MODE_READ) == 0)
            throw new MessageNotReadableException("Not in read mode");
        if (readPos >= writePos)
            throw new MessageEOFException("End of message reached");

        // Only a byte-array tag is accepted. Its 5-byte header of tag and length is re-parsed on
        // every call, while bytesRead tracks progress inside the data.
        if (this.buffer[readPos] == T_BYTEARRAY) {
            // The tag and the four length bytes must all lie below writePos.
            if (readPos > writePos - 5)
                throw new MessageEOFException("End of message reached");
            int total = ((this.buffer[readPos + 1] & 0xff) << 24)
                      + ((this.buffer[readPos + 2] & 0xff) << 16)
                      + ((this.buffer[readPos + 3] & 0xff) << 8)
                      + (this.buffer[readPos + 4] & 0xff);
            // Once every byte has been handed out, this call moves past the value, clears
            // bytesRead and returns -1.
            if (bytesRead == total) {
                readPos += 5 + total;
                bytesRead = 0;
                return (-1);
            }
            // When at least length bytes remain, a full chunk is copied and readPos stays on the
            // tag. For total 8 and length 4, the calls return 4, 4 and then -1.
            if (total - bytesRead >= length) {
                System.arraycopy(this.buffer,
                                 readPos + 5 + bytesRead,
                                 buffer,
                                 offset,
                                 length);
                bytesRead += length;
                return (length);
            } else {
                // A short final chunk is copied and the value is finished in the same call. For
                // total 10 and length 4 the calls return 4, 4 and then 2, and the next call reads
                // the following value.
                int remaining = total - bytesRead;
                // readPos is moved past the header first, so the copy starts at the header end
                // plus bytesRead and the next step can jump over the data.
                readPos += 5;
                System.arraycopy(this.buffer,
                                 readPos + bytesRead,
                                 buffer,
                                 offset,
                                 remaining);
                readPos += total;
                bytesRead = 0;
                return (remaining);
            }
        } else {
            throw new MessageFormatException("Invalid type");
        }
    }




}
