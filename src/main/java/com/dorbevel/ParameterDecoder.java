/*
 * Decodes URL-encoded name=value bytes into a map from each name to a String, or to a String[]
 * once the name repeats. Bytes are unescaped into a reusable buffer, with '+' becoming a space and
 * %XX becoming one byte. Each finished name or value is looked up in a per-charset cache keyed by
 * those bytes before a new String is built. Cache keys are interned copies made by a
 * ByteStringInterner, and cachedChars totals the bytes of newly cached strings, with clearCaches
 * running past 100000. Methods are synchronized because the buffer, lookup key and caches are
 * shared instance state.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ParameterDecoder
{
  private byte [] decodeBuffer;
  private Map isoCache;
  private Map charsetCaches;
  private ByteString lookupKey;
  private int cachedChars;
  private ByteStringInterner stringCache;

  /**
   * Empties both cache levels and resets the count; the interner is replaced only once it has used
   * 200 or more.
   */
  public synchronized void clearCaches ()
  {
    if (this.stringCache.getUsedLength () >=  200)
    {
      this.stringCache = new ByteStringInterner ();
    }
    this.isoCache.clear ();
    this.charsetCaches.clear ();
    cachedChars = 0;
  }

  public synchronized Map decodeParams (byte [] data, int offset, int end, String charset)
    throws UnsupportedEncodingException
  {
    // Without a charset, ISO-8859-1 is used.
    if (charset == null) charset = "ISO-8859-1";
    Map map = new HashMap ();

    int total = 0;
    String name = null;
    byte [] buf = this.decodeBuffer;
    int buflen = buf.length;
    int bufpos = 0;
    int mmax = end;
    String value = null;
    byte c;

    // Compared by reference, so the default set above selects isoCache; any other charset gets its
    // own map, created on first use.
    Map cache = (charset == "ISO-8859-1") ? this.isoCache : (Map) this.charsetCaches.get (charset);
    if (cache == null)
    {
      cache = new HashMap ();
      this.charsetCaches.put (charset, cache);
    }

    for (; offset < mmax; offset++)
    {
      /* make sure buffer is not too small */
      if (bufpos >= buflen)
      {
	byte [] tbuf = new byte [buf.length * 2];
	System.arraycopy (buf, 0, tbuf, 0, bufpos);
	buf = tbuf;
	buflen = buf.length;
      }
      switch (c = data [offset])
      {
        case '=' :
        {
          // After a name has been read, '=' is kept as part of the value.
          if (name != null)
          {
            buf [bufpos++] = c;
            break;
          }
          this.lookupKey.data = buf;
          this.lookupKey.length = bufpos;
	  if ( (name = (String) cache.get (this.lookupKey)) == null)
	  {
            name = (charset == "ISO-8859-1") ? new String (buf, 0, bufpos) :  new String (buf, 0, bufpos, charset);
	    // Only names shorter than 100 chars are interned.
	    if (name.length () < 100)
	    {
	      name = name.intern ();
	    }
	    cache.put (this.stringCache.intern (this.lookupKey.data, this.lookupKey.offset, this.lookupKey.length), name);

	    // The interner is swapped for a fresh one once it has used 400 or more.
	    if (this.stringCache.getUsedLength () >= 400)
	    {
	      this.stringCache = new ByteStringInterner ();
	    }
	    this.cachedChars += bufpos;
	  }

          bufpos = 0;
          break;
        }
        case '&' :
	{
	  // Bytes with no '=' before the '&' are dropped.
	  if (name == null)
	  {
	    bufpos = 0;
	    break;
	  }
	  this.lookupKey.data = buf;
	  this.lookupKey.length = bufpos;
	  if ( (value = (String) cache.get (this.lookupKey)) == null)
	  {
	    value = (charset == "ISO-8859-1") ? new String (buf, 0, bufpos) :  new String (buf, 0, bufpos, charset);
	    cache.put (this.stringCache.intern (this.lookupKey.data, this.lookupKey.offset, this.lookupKey.length), value);

	    if (this.stringCache.getUsedLength () >= 400)
	    {
	      this.stringCache = new ByteStringInterner ();
	    }
	    this.cachedChars += bufpos;
	  }

	  // A repeated name turns its String into a two-element array, which then grows by one per
	  // repeat; for example, a=1&a=2&a=3 gives {"1","2","3"}.
	  if (total != 0 && map.containsKey (name))
	  {
	    Object orig = map.get (name);
	    if (orig instanceof String)
	    {
	      map.put (name, new String [] { (String) orig, value });
	    }
	    else
	    {
	      String [] strings = (String []) orig; 
	      String [] n_strings = new String [strings.length + 1];
	      System.arraycopy (strings, 0, n_strings, 0, strings.length);
	      n_strings [strings.length] = value;
	      map.put (name, n_strings);
	    }
	  }
	  else
	  {
            map.put (name, value);
            total++;
	  }
	  name = null;
	  value = null;
	  bufpos = 0;
	  break;
        }
        case '+' : 
        {
	  buf [bufpos++] = 0x20;
	  break;
        }
        case '%' :
        {
          /* an escape needs two more bytes, otherwise it is dropped */
          if (offset >= mmax - 2)
          {
            break;
          }
	  byte nc = data [++offset];
	  // For "%u" the '%' is copied and the loop resumes at 'u', so the sequence passes through
	  // unchanged.
	  if (nc == 'u')
	  {
	    buf [bufpos++] = c;
	    offset -= 1;
	    break;
	  }
          c = data [++offset];
          int hx = 0;
          // A digit outside 0-9, a-f and A-F adds zero.
          if (nc >= '0' && nc <= '9')
          {
            hx = (nc -'0')*16;
          }
          else if (nc >= 'a' && nc <= 'f')
          {
            hx = (nc -'a'+10)*16;
          }
          else if (nc >= 'A' && nc <= 'F')
          {
            hx = (nc -'A'+10)*16;
          }
          if (c >= '0' && c <= '9')
          {
            hx += c -'0';
          }
          else if (c >= 'a' && c <= 'f')
          {
            hx += c -'a'+10;
          }
          else if (c >= 'A' && c <= 'F')
          {
            hx += c -'A'+10;
          }
          buf [bufpos++] = (byte) hx;

          break;
        }
        default :
        {
          buf [bufpos++] = c;
          break;
        }
      }
    }

    // The last pair has no trailing '&', so its value is stored here; a trailing name without '='
    // is discarded.
    if (name != null)
    {
      this.lookupKey.data = buf;
      this.lookupKey.length = bufpos;
      if ( (value = (String) cache.get (this.lookupKey)) == null)
      {
        value =  (charset == "ISO-8859-1") ? new String (buf, 0, bufpos) :
	  new String (buf, 0, bufpos, charset);
	cache.put (this.stringCache.intern (this.lookupKey.data, this.lookupKey.offset, this.lookupKey.length), value);

	if (this.stringCache.getUsedLength () >= 400)
	{
	  this.stringCache = new ByteStringInterner ();
	}
	this.cachedChars += bufpos;
      }
      if (total != 0 && map.containsKey (name))
      {
	    Object orig = map.get (name);
	    if (orig instanceof String)
	    {
	      map.put (name, new String [] { (String) orig, value });
	    }
	    else
	    {
	      String [] strings = (String []) orig; 
	      String [] n_strings = new String [strings.length + 1];
	      System.arraycopy (strings, 0, n_strings, 0, strings.length);
	      n_strings [strings.length] = value;
	      map.put (name, n_strings);
	    }
      }
      else
      {
        map.put (name, value);
        total++;
      }
      name = null;
      value = null;
    }

    if (this.cachedChars > 100000)
    {
      clearCaches ();
    }

    return map;
  }

  private final void initBuffers ()
  {
    this.decodeBuffer = new byte [4096];
    this.isoCache = new HashMap ();
    this.charsetCaches = new HashMap ();
    this.lookupKey = new ByteString ();
    this.stringCache = new ByteStringInterner ();
  }

  public ParameterDecoder ()
  {
    initBuffers ();
  }
}
