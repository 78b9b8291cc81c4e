/*
 * Parses every string as a JNDI CompositeName and shares one stateless instance through
 * getDefaultParser.
 */
package com.dorbevel;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class CompositeNameParser implements NameParser {

  public Name parse(String string) throws NamingException {
    return new CompositeName(string);
  }

  private static final NameParser instance = new CompositeNameParser();
  
  public static NameParser getDefaultParser() {
    return instance;
  }
}
