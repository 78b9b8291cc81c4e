/*
 * Copies the CharString's text into a String once, at construction, and returns it for any
 * context.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class TextConstant
    implements StringValueProvider
{
  private String text;

  public TextConstant(CharString charString)
  {
    this.text = charString.toString();
  }

  public String getStringValue(PropertyAccessor context)
  {
    return text;
  }
}
