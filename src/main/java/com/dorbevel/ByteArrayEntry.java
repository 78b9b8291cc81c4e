/*
 * Writes a named byte block: the name's constant-pool index as a two-byte value, then the byte
 * count as a four-byte int, then the raw bytes.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ByteArrayEntry implements Emittable {
    private ByteString name;
    private byte[] bytes;

    public void write(ClassFileCodec codec, ByteWriter out) throws IOException, CompilationException {
        // addUtf8 supplies the index that stands in for the name in the output.
        out.writeShort( codec.addUtf8( name ) );
        out.writeInt( bytes.length );
        out.write( bytes );
    }

    public ByteArrayEntry(ByteString name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }
}
