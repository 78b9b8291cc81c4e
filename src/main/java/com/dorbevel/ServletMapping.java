/*
 * Describes one servlet mapping as an optional prefix and suffix, and orders mappings for
 * matching. A null prefix stands for "*suffix" and a null suffix for "prefix*"; when both are set,
 * toString shows the prefix alone.
 */
package com.dorbevel;

import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.util.ByteString;

class ServletMapping
  implements Comparable
{
  /**
   * compareTo compares against this by reference, so only this very object marks the case it
   * tests.
   */
  static final ByteString emptyPattern = new ByteString("");
  
  public ByteString prefix;
  public ByteString suffix;
  public ByteString name;
  public ServletInstanceInfo servletInstance;
  public boolean isDefault;

  public String toString ()
  {
    if (prefix == null)
      return new StringBuffer("*").append(suffix).toString();
    else
      if (suffix == null)
	return new StringBuffer().append(prefix).append('*').toString();
    else
      return prefix.toString();
  }
  
  /**
   * Mappings with a prefix sort before suffix-only ones. Among prefixed mappings, one whose suffix
   * is the shared emptyPattern object sorts first; otherwise the prefixes decide. Among
   * suffix-only mappings, a null suffix sorts last.
   */
  public int compareTo (Object o)
  {
    ServletMapping other = (ServletMapping)o;
    
    if (prefix == null)
      if (other.prefix != null)
	return 1;
    else if (suffix == null)
      return (other.suffix == null) ? 0 : 1;
    else
      if (other.suffix == null)
	return -1;
    else
      return compareStrings(suffix, other.suffix);
    else
      if (other.prefix == null)
	return -1;
    else
      if (suffix == emptyPattern)
	if (other.suffix == emptyPattern)
	  return compareStrings(prefix, other.prefix);
      else
	return -1;
      else if (other.suffix == emptyPattern)
	return 1;
    else
      return compareStrings(prefix, other.prefix);
  }
  
  /**
   * Longer strings sort first: sizes 5 and 3 give -2. Equal sizes fall back to compareBytes. A
   * null first argument sorts after a non-null second and ties with a null one.
   */
  public static int compareStrings (ByteString first, ByteString second)
  {
    if (first == null)
      return 1 - ((second == null) ? 1 : 0);
    else
      if (first.size() == second.size())
	return first.compareBytes(second);
      else
	return second.size() - first.size();
  }
}
