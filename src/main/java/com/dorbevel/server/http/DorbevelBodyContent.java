/*
 * Keeps JSP body content in a growing byte array, encoding text as it is written according to
 * encoding. A null encoding or ISO-8859-1 takes one byte per char, utf-8 goes through the per-char
 * encoder in writeChars and print(String), and any other name goes through String.getBytes.
 * getReader, getString and writeOut turn the bytes back into text, except that writeOut hands raw
 * bytes straight to another DorbevelBodyContent or a DorbevelJSPWriter. ensureCapacity creates the
 * array lazily and doubles it as needed, and the clear methods only reset count, so capacity is
 * kept between uses.
 */
package com.dorbevel.server.http;

import com.dorbevel.ByteArrays;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class DorbevelBodyContent extends BodyContent {
    protected JspWriter enclosingWriter;
    /**
     * Null until the first write or getReader; only the first count bytes are valid.
     */
    protected byte[]    buffer;
    protected int       count;
    /**
     * Applies to later writes and reads; bytes already buffered are not re-encoded when it
     * changes.
     */
    protected String    encoding;

    public DorbevelBodyContent() {
        // Starts with no enclosing writer; setEnclosingWriter supplies it.
        super(null);
    }

    public Reader getReader() {
        if (buffer == null) {
            buffer = new byte[100];
        }

        // With no encoding the reader decodes with the platform default charset; a never-written
        // buffer gives an empty reader because count is 0.
        return encoding == null
                ? new InputStreamReader(new ByteArrayInputStream(buffer, 0, count))
                : new InputStreamReader(new ByteArrayInputStream(buffer, 0, count),
                                        Charset.forName(encoding));
    }

    public void writeOut(Writer writer) throws IOException {
        if (buffer == null) {
            return;
        }

        // Writers from this server receive the bytes unchanged, with no decode and re-encode; any
        // other writer gets text decoded with encoding or the platform default.
        if (writer instanceof DorbevelBodyContent) {
            ((DorbevelBodyContent) writer).write(buffer, 0, count);
        } else if (writer instanceof DorbevelJSPWriter) {
            ((DorbevelJSPWriter) writer).write(buffer, 0, count);
        } else {
            writer.write(encoding == null ? new String(buffer, 0,
                                                       count) : new String(buffer,
                                                                           0,
                                                                           count,
                                                                           encoding));
      }
    }

    public String getString() {
        if (buffer == null)
            return "";

        try {
            // An unsupported encoding name makes the String constructor throw, and the bytes are
            // then decoded with the platform default.
            return encoding == null ? new String(buffer, 0,
                                                 count) : new String(buffer,
                                                                     0, count,
                                                                     encoding);
        } catch (IOException e) {
        }

      return new String(buffer, 0, count);
    }

    public void clearBody() {
        count = 0;
    }

    public void clearBuffer() {
        count = 0;
    }

    public void clear() {
        count = 0;
    }

    public void close() {
    }

    public void flush() {
    }

    public int getBufferSize() {
        // Reports the bytes held, not a capacity, and getRemaining reports 0 because the buffer
        // grows rather than fills.
        return count;
    }

    public int getRemaining() {
        return 0;
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    public void newLine() {
        // Writes CR LF as raw bytes, whatever the encoding.
        writeByte((byte) 0x0d);
        writeByte((byte) 0x0a);
    }

    public void print(boolean b) {
        write(b ? DorbevelJSPWriter.TRUE_BYTES
                : DorbevelJSPWriter.FALSE_BYTES);
    }

    public void print(char[] s) throws IOException {
        writeChars(s, 0, s.length);
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int p, int l) {
        ensureCapacity(l);
        System.arraycopy(b, p, buffer, count, l);
        count += l;
    }

    /** Writes a supplementary code point, one that a surrogate pair encodes, as four UTF-8 bytes. */
    private final void writeFourByteUtf8(int cp) {
        ensureCapacity(4);
        // U+1F600 becomes F0 9F 98 80: the top 3 bits of the 21-bit code point go into the lead
        // byte and three 6-bit groups follow.
        buffer[count++] = (byte) (0xF0 | ((cp >> 18) & 0x07));
        buffer[count++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
        buffer[count++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
        buffer[count++] = (byte) (0x80 | (cp & 0x3F));
    }

    private final void ensureCapacity(int l) {
        if (buffer == null) {
            buffer = new byte[200];
        }

        // Doubles until l more bytes fit, e.g. with a 200-byte buffer and count 190, a 50-byte
        // write grows it to 400 bytes.
        while (l > (buffer.length - count)) {
            byte[] newBuffer = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffer = newBuffer;
        }
    }

    public void writeChars(char[] s, int o, int l) throws IOException {
        if (s == null)
            return;

        // One byte per char is enough for ISO-8859-1; the UTF-8 loop checks room for each char
        // because one char may take up to three bytes.
        ensureCapacity(l);

        if ((encoding == null)
                || encoding.equalsIgnoreCase("ISO-8859-1")) {
            ByteArrays.copyCharsToBytes(s, o, buffer, count, l);
            count += l;
        } else if (encoding.equalsIgnoreCase("utf-8")) {
            int lim = o + l;

            for (int i = o; i < lim; i++) {
                // Keeps at least three free bytes before each char, the most one char needs; a
                // surrogate pair gets its four bytes from writeFourByteUtf8.
                if (((buffer.length - count) < 3)) {
                    ensureCapacity(10);
                }

                char ch = s[i];
                if (Character.isHighSurrogate(ch) && i + 1 < lim && Character.isLowSurrogate(s[i + 1])) {
                    writeFourByteUtf8(Character.toCodePoint(ch, s[++i]));
                    continue;
                }
                // U+0000 falls outside 0x01 to 0x7F and is written as the two bytes C0 80; U+00E9
                // gives C3 A9 and U+20AC gives E2 82 AC, and a surrogate without its partner is
                // written as three bytes like any char above 0x7FF.
                if (((ch >= 0x01) && (ch <= 0x7F))) {
                    buffer[count++] = (byte) ch;
                } else if (ch > 0x07FF) {
                    buffer[count++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                    buffer[count++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                    buffer[count++] = (byte) (0x80 | (ch & 0x3F));
                } else {
                    buffer[count++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                    buffer[count++] = (byte) (0x80 | (ch & 0x3F));
                }
            }
        } else {
            print(new String(s, o, l));
        }
    }

    public void print(String s) throws IOException {
        if (s == null) {
            return;
        }

        int l = s.length();
        ensureCapacity(l);

        if ((encoding == null)
                || encoding.equalsIgnoreCase("ISO-8859-1")) {
            // Casting to byte keeps only the low 8 bits, so a char above 0xFF such as U+20AC is
            // stored as 0xAC.
            for (int i = 0; i < l; i++) {
                buffer[count++] = (byte) s.charAt(i);
            }
        } else if (encoding.equalsIgnoreCase("utf-8")) {
            // Same per-char encoding as writeChars, reading from the string.
            for (int i = 0; i < l; i++) {
                if (((buffer.length - count) < 3)) {
                    ensureCapacity(10);
                }

                char ch = s.charAt(i);
                if (Character.isHighSurrogate(ch) && i + 1 < l && Character.isLowSurrogate(s.charAt(i + 1))) {
                    writeFourByteUtf8(Character.toCodePoint(ch, s.charAt(++i)));
                    continue;
                }
                if (((ch >= 0x01) && (ch <= 0x7F))) {
                    buffer[count++] = (byte) ch;
                } else if (ch > 0x07FF) {
                    buffer[count++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                    buffer[count++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                    buffer[count++] = (byte) (0x80 | (ch & 0x3F));
                } else {
                    buffer[count++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                    buffer[count++] = (byte) (0x80 | (ch & 0x3F));
                }
            }
        } else {
            write(s.getBytes(encoding));
        }
    }

    public void print(double d) throws IOException {
        print(String.valueOf(d));
    }

    public void print(long l) throws IOException {
        print(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        print(String.valueOf(f));
    }

    public void print(int i) {
        // Reserves 20 bytes before ByteArrays.writeInt writes straight into buffer and returns the
        // new count.
        ensureCapacity(20);
        count = ByteArrays.writeInt(buffer, count, i);
    }

    public void print(Object o) throws IOException {
        print(o == null ? "null" : o.toString());
    }

    public void println() {
        newLine();
    }

    public void print(char c) throws IOException {
        print(String.valueOf(c));
    }

    public void writeByte(byte b) {
        ensureCapacity(1);
        buffer[count++] = b;
    }

    public void println(double d) throws IOException {
        print(d);
        newLine();
    }

    public void println(long l) throws IOException {
        print(l);
        newLine();
    }

    public void println(float f) throws IOException {
        print(f);
        newLine();
    }

    public void println(int i) {
        print(i);
        newLine();
    }

    public void println(Object o) throws IOException {
        print(o);
        newLine();
    }

    public void println(String s) throws IOException {
        print(s);
        newLine();
    }

    public void println(char c) throws IOException {
        print(c);
        newLine();
    }

    public void println(char[] c) throws IOException {
        print(c);
        newLine();
    }

    public void println(boolean b) {
        print(b);
        newLine();
    }

    public void write(char[] s) throws IOException {
        print(s);
    }

    public void write(char[] s, int o, int l) throws IOException {
        writeChars(s, o, l);
    }

    public void write(int i) throws IOException {
        // The int is taken as a char and encoded like text, unlike writeRawByte, which stores its
        // low 8 bits unencoded.
        print((char) i);
    }

    public void writeRawByte(int i) {
        ensureCapacity(1);
        buffer[count++] = (byte) i;
    }

    public void write(String s) throws IOException {
        print(s);
    }

    public void write(String s, int i, int l) throws IOException {
        // Encodes the chars from i to i + l - 1 in one call, using ISO-8859-1 when no encoding is
        // set and String.getBytes even for utf-8 instead of the per-char loop.
        write(encoding == null ? s.substring(i, l + i).getBytes("ISO-8859-1")
                : s.substring(i, l + i).getBytes(encoding));
    }

    public void setEnclosingWriter(JspWriter ew) {
        enclosingWriter = ew;
    }

    public JspWriter getEnclosingWriter() {
        return enclosingWriter;
    }

    public void setCharacterEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getCharacterEncoding() {
        return encoding;
    }
}
