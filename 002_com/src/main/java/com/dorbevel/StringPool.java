/*
 * Interns byte strings into one shared, growing byte array, reusing an equal byte run already
 * there, and maps each content to its pooled instance. intern mutates the passed ByteString so it
 * points into the pool.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.HashedByteString;

import java.util.HashMap;
import java.util.Map;

public class StringPool
{
   /**
    * Content-to-instance map; null until the first intern and again after reset.
    */
   private Map index;
   /**
    * Backing store grows in steps of 100 bytes.
    */
   private byte[] buffer = new byte[100];
   private int size;


   /**
    * Drops only the index; buffer and size stay, so later strings can still reuse old bytes.
    */
   public synchronized void reset() {
      this.index = null;
   }

   public ByteString intern(String s) {
      return this.intern(new HashedByteString(s));
   }

   public ByteString intern(byte[] b) {
      return this.intern(new HashedByteString(b, 0, b.length));
   }

   public int getSize() {
      return this.size;
   }

   public ByteString intern(byte[] b, int offset, int length) {
      return this.intern(new HashedByteString(b, offset, length));
   }

   public ByteString intern(ByteString s) {
      // A hit in the index returns the earlier instance and leaves s unchanged.
      ByteString result = this.index == null?null:(ByteString)this.index.get(s);
      if(result != null) {
         return result;
      } else {
         byte[] nbuffer = this.buffer;
         boolean found = false;
         if(s.length != 0) {
            // Scans start positions below size minus length, first comparing one byte and then the
            // whole region.
            for(int k = 0; k < this.size - s.length; ++k) {
               if(nbuffer[k] == s.data[s.offset] && ByteCharUtil.regionEquals(nbuffer, k, s.length, s.data, s.offset, s.length)) {
                  s.data = nbuffer;
                  s.offset = k;
                  found = true;
                  break;
               }
            }
         } else {
            // An empty string needs no bytes in the pool.
            found = true;
         }

         if(!found) {
            // For example, with a length of 100, size 95 and a 30-byte string, the loop grows the
            // array once, to 200.
            while(this.size + s.length > nbuffer.length) {
               byte[] grown = new byte[nbuffer.length + 100];
               System.arraycopy(nbuffer, 0, grown, 0, nbuffer.length);
               nbuffer = grown;
               // Strings already pointing at the old array keep it, and its bytes are unchanged.
               this.buffer = grown;
            }

            System.arraycopy(s.data, s.offset, nbuffer, this.size, s.length);
            s.offset = this.size;
            s.data = nbuffer;
            this.size += s.length;
         }

         if(this.index == null) {
            this.index = new HashMap();
         }

         // s itself, now repointed, becomes the pooled instance.
         this.index.put(s, s);
         return s;
      }
   }
}
