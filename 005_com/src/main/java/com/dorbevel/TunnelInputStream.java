/*
 * Reads the body of an HTTP response that carries a tunnel. The constructor consumes the response
 * headers and checks that one of them mentions tunnel-mode; the read methods then return the bytes
 * after the blank line. All bytes pass through a 4096-byte buffer, where pos is the next unread
 * byte and limit the end of valid data. fillBuffer appends data from the source and sets eof when
 * the source ends.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

public class TunnelInputStream extends InputStream {
   private InputStream source;
   private byte[] buffer = new byte[4096];
   private int pos;
   private int limit;
   private boolean eof;
   private HttpTunnelConnection connection;

   public TunnelInputStream(InputStream source, HttpTunnelConnection connection) throws IOException {
      this.source = source;
      this.connection = connection;
      this.readHeaders();
   }

   // Skips the HTTP response headers and requires a tunnel-mode header among them
   protected void readHeaders() throws IOException {
      // lineBreakCount counts consecutive line-break bytes in strict CR, LF, CR, LF order, so even
      // counts expect 13 and odd counts expect 10. The fourth match marks the blank line that ends
      // the headers and leaves pos on the first body byte.
      int lineBreakCount = 0;
      boolean tunnelMode = false;

      do {
         if (this.pos < this.limit) {
            while(true) {
               // Example: after HTTP/1.0 200 OK, CR and LF raise the count to 2, the next header's
               // first letter resets it to 0, and the final CR LF CR LF reaches 4. A byte out of
               // that order starts a new header line instead.
               if ((lineBreakCount & 1) == 0 ? this.buffer[this.pos] == 13 : this.buffer[this.pos] == 10) {
                  ++lineBreakCount;
                  ++this.pos;
                  if (lineBreakCount == 4) {
                     if (!tunnelMode) {
                        throw new IOException("The specified URL, " + this.connection.getUrl() + " does not seem to be a Tunnelling URL, make sure you have installed the proper http-tunnelling servlet on the server");
                     }

                     return;
                  }

                  if (this.pos >= this.limit) {
                     break;
                  }

                  continue;
               }

               lineBreakCount = 0;
               int lineStart = this.pos;
               // A line may span buffer refills, so partial holds its earlier part. The line is
               // tested case-insensitively for tunnel-mode once a CR, LF or NUL ends it, and a NUL
               // starts a new segment that is tested on its own.
               String partial = "";

               while(true) {
                  if (this.pos < this.limit) {
                     if (this.buffer[this.pos] != 13 && this.buffer[this.pos] != 10 && this.buffer[this.pos] != 0) {
                        ++this.pos;
                        continue;
                     }

                     if ((partial + new String(this.buffer, lineStart, this.pos - lineStart)).toLowerCase().indexOf("tunnel-mode") >= 0) {
                        tunnelMode = true;
                     }
                     if (this.buffer[this.pos] == 0) {
                        lineStart = ++this.pos;
                        partial = "";
                        continue;
                     }
                     break;
                  }

                  partial += new String(this.buffer, lineStart, this.pos - lineStart);
                  this.fillBuffer();
                  lineStart = this.pos;
                  // End of stream in the middle of a line, or anywhere before the fourth break,
                  // means the headers were incomplete.
                  if (this.eof) {
                     throw new IOException("Did not receive valid HTTP headers");
                  }
               }
            }
         }

         this.fillBuffer();
      } while(!this.eof);

      throw new IOException("Did not receive valid HTTP headers");
   }

   /**
    * Once eof is set nothing more is returned. No data is lost this way, because fillBuffer only
    * runs after the buffer has been emptied.
    */
   public int read() throws IOException {
      if (this.eof) {
         return -1;
      } else {
         do {
            if (this.pos < this.limit) {
               return this.buffer[this.pos++] & 255;
            }

            this.fillBuffer();
         } while(!this.eof);

         return -1;
      }
   }

   /**
    * Returns only what is already buffered, refilling only when the buffer is empty. For example,
    * with 300 bytes buffered and length 1000, it copies and returns 300 and leaves the rest to the
    * next call.
    */
   public int read(byte[] dest, int offset, int length) throws IOException {
      if (this.eof) {
         return -1;
      } else {
         do {
            if (this.pos < this.limit) {
               int available;
               if (length > this.limit - this.pos) {
                  available = this.limit - this.pos;
                  System.arraycopy(this.buffer, this.pos, dest, offset, available);
                  this.pos += available;
                  return available;
               }

               System.arraycopy(this.buffer, this.pos, dest, offset, length);
               this.pos += length;
               return length;
            }

            this.fillBuffer();
         } while(!this.eof);

         return -1;
      }
   }

   // Compacts the buffer once more than half of it is consumed, then reads more data
   protected void fillBuffer() throws IOException {
      // Callers refill only once pos has reached limit, so reading at pos appends right after the
      // valid data and the compaction copies nothing. The threshold always leaves at least 2048
      // free bytes: with pos at 1000, up to 3096 bytes are requested; with pos at 3000, the buffer
      // restarts at 0 and up to 4096 are requested.
      if (this.pos > this.limit) {
         throw new IOException("Pos was more than bufferSize");
      } else {
         if (this.pos > 2048) {
            System.arraycopy(this.buffer, this.pos, this.buffer, 0, this.limit - this.pos);
            this.limit -= this.pos;
            this.pos = 0;
         }

         int count = this.source.read(this.buffer, this.pos, this.buffer.length - this.pos);
         if (count < 0) {
            this.eof = true;
         } else {
            this.limit += count;
         }

      }
   }
}
