/*
 * Wraps an InputStream with a 4096-byte read-ahead buffer, in which bufferPos and bufferLimit mark
 * the unread bytes. fillBuffer replaces the buffer content with a single read from the wrapped
 * stream. Unlike most streams, the array read keeps refilling until the requested length is copied
 * or the source ends.
 */
package com.dorbevel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrefetchInputStream extends FilterInputStream {
   protected byte[] buffer;
   protected int bufferPos;
   protected int bufferLimit;

   public PrefetchInputStream(InputStream stream) {
      super(stream);
      this.buffer = new byte[4096];
   }

   /**
    * Returns the next byte as 0 to 255 and refills as needed. A refill that yields 0 bytes simply
    * retries, while -1 from the source ends the read with -1. Array index errors are rethrown as
    * RuntimeException.
    */
   public int read() throws IOException {
      try {
         do {
            if (this.bufferPos < this.bufferLimit) {
               return this.buffer[this.bufferPos++] & 255;
            }
         } while(this.fillBuffer());

         return -1;
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(4)");
      }
   }

   public int read(byte[] dest) throws IOException {
      return this.read(dest, 0, dest.length);
   }

   /**
    * Example with 100 buffered bytes and length 250: the 100 bytes are copied and copied becomes
    * 100, then the buffer is refilled and the remaining 150 are copied, returning 250. If the
    * source ends after the first 100, the call returns 100; it returns -1 only when nothing was
    * copied. A length of 0 returns 0 at once.
    */
   public int read(byte[] dest, int offset, int length) throws IOException {
      try {
         int copied = 0;

         copyLoop:
         while(true) {
            if (length <= copied) {
               return length;
            }

            do {
               if (this.bufferPos < this.bufferLimit) {
                  if (length - copied > this.bufferLimit - this.bufferPos) {
                     // Drain the whole buffer and continue with a refill
                     try {
                        System.arraycopy(this.buffer, this.bufferPos, dest, offset + copied, this.bufferLimit - this.bufferPos);
                     } catch (ArrayIndexOutOfBoundsException e) {
                        throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(1)");
                     }

                     copied += this.bufferLimit - this.bufferPos;
                     this.bufferPos = this.bufferLimit;
                     continue copyLoop;
                  }

                  try {
                     System.arraycopy(this.buffer, this.bufferPos, dest, offset + copied, length - copied);
                  } catch (ArrayIndexOutOfBoundsException e) {
                     throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(2)");
                  }

                  this.bufferPos += length - copied;
                  return length;
               }
            } while(this.fillBuffer());

            if (copied > 0) {
               return copied;
            }

            return -1;
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(3)");
      }
   }

   /**
    * At end of stream bufferLimit becomes -1, so bufferPos < bufferLimit stays false and every
    * later read asks the source again.
    */
   protected boolean fillBuffer() throws IOException {
      this.bufferPos = 0;
      this.bufferLimit = this.in.read(this.buffer, 0, this.buffer.length);
      return this.bufferLimit >= 0;
   }
}
