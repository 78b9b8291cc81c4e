/*
 * Holds a major and a minor id that are compared field by field; the hash adds them, so 3:1 and
 * 2:2 share hash 4 yet stay unequal, and toString prints major:minor.
 */
package com.dorbevel;

/**
 * VersionedId is a value object holding two numbers.
 */
public class VersionedId
{
  public long majorId;
  public int minorId;

  public int hashCode() 
  {
    return (int) (majorId + minorId);
  }

  public boolean equals(Object obj)
    {
      if( obj instanceof VersionedId)
	{
	  VersionedId other = (VersionedId)obj;
	  boolean retVal = false;
	  if( (majorId == other.majorId)
		&&(minorId == other.minorId))
	    {
	      retVal = true;
	    }
	  return retVal;
	}
      return false;
    }

  public String toString()
  {return new StringBuffer().append(majorId).append(':').append(minorId).toString();}

  public VersionedId(long majorId, int minorId)
  {
    this.majorId = majorId;
    this.minorId = minorId;
  }
}
