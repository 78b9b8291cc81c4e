/*
 * Records code positions whose 16-bit operands are filled in later, then writes the distance to
 * one target position into each of them.
 */
package com.dorbevel;

import java.io.IOException;

public class OffsetList {

    public int[] offsets;
    public int offsetCount;

    public OffsetList() {
        offsets = new int[4];
    }

    public void addOffset(int offset) {
        if (offsetCount >= offsets.length) {
            int[] newArray = new int[offsets.length * 2];
            System.arraycopy(offsets, 0, newArray, 0, offsetCount);
            offsets = newArray;
        }
        offsets[offsetCount++] = offset;
    }

    public void writeOffsets(BytecodeEmitter code, int offset) throws IOException {
        writeOffsets(code, offset, 1);
    }

    public void writeOffsets(BytecodeEmitter code, int offset, int one) throws IOException {
        for (int i = 0; i < offsetCount; i++) {
            // The value is the target minus the recorded position plus one. Position 10 with
            // target 30 gives 21 when the default of 1 is used.
            code.patchShort(offsets[i], (short) (offset - offsets[i] + one));
        }
    }
}
