/*
 * Constant string operand built from a CharString, returning the same text whatever property store
 * is passed.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class StringValue
  implements StringExtractor
{
  private String value;

  public StringValue (CharString s)
  {
    value = s.toString ();
  }

  public String getStringValue (PropertyStore2 store)
  {
    return value;
  }
}
