/*
 * Parse error for EJB queries that keeps the query text fragment at fault and reports its offset,
 * or -1 without one.
 */
package com.dorbevel.server.ejb.query;

import com.dorbevel.util.CharString;

import java.text.ParseException;

public class EJBQueryParseException extends ParseException {
  public CharString source;

  public EJBQueryParseException(String string, CharString source) {
    super(string, source == null ? -1 : source.offset);
    this.source = source;
  }

  public CharString getSource() {
    return source;
  }
}
