/*
 * Parses JNDI names into CompoundName objects with flat syntax, so the whole string stays one
 * component and its case is kept; one shared instance and one shared property set serve all
 * callers.
 */
package com.dorbevel;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class FlatNameParser implements NameParser
{
  private static Properties properties = new Properties();
  static
  {
    properties.put("jndi.syntax.direction", "flat");
    properties.put("jndi.syntax.ignorecase", "false");
  }

  private static final NameParser INSTANCE = new FlatNameParser();

  public Name parse(String name)
    throws NamingException
  {
    return new CompoundName(name, properties);
  }

  public static NameParser getInstance()
  {
    return INSTANCE;
  }
}
