/*
 * Caches the hash computed by ByteString in a public field.
 */
package com.dorbevel.util;

public class HashedByteString extends ByteString {
    public int hashCode;

    public int hashCode() {
        // Zero means not yet computed, so a string whose hash really is 0 recomputes it on each
        // call.
        int h = hashCode;

        if (h != 0)
            return h;

        hashCode = super.hashCode();

        return hashCode;
    }

    public HashedByteString(byte[] array) {
        super(array);
    }

    public HashedByteString(byte[] arr, int o, int l) {
        super(arr, o, l);
    }

    public HashedByteString(String string) {
        super(string);
    }
}
