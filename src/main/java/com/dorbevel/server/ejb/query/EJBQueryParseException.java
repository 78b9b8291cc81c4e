/*
 * Parse error that keeps the offending query text and reports its offset as the error position, or
 * -1 when there is no text.
 */
package com.dorbevel.server.ejb.query;

import com.dorbevel.util.CharString;

import java.text.ParseException;

public class EJBQueryParseException extends ParseException
{
  private CharString source;
  
  public CharString getSource()
  {
    return source;
  }

  public EJBQueryParseException(String message, CharString source)
  {
    super(message, source == null ? -1 : source.offset);
    this.source = source;
  }
}
