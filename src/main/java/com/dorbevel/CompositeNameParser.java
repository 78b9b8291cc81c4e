/*
 * Shared, stateless NameParser that turns each string into a javax.naming CompositeName;
 * getInstance returns the single instance created when the class loads.
 */
package com.dorbevel;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class CompositeNameParser
  implements NameParser
{
  private static final NameParser instance = new CompositeNameParser();

  public Name parse(String name)
    throws NamingException
  {
    return new CompositeName(name);
  }

  public static NameParser getInstance()
  {
    return instance;
  }
}
