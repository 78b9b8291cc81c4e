/*
 * Splits a name into a CosNaming provider URL and a remaining name, stores both naming settings in
 * the caller's Properties, and looks the remaining name up through a new InitialContext.
 */
package com.dorbevel;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class CorbaNamingLookup {
  public static Object lookupCorbaObject (final String name,
					  final Properties idiSettings) throws NamingException {
    // The search starts at index 7, so earlier slashes do not split: "abcdefg/x/y" gives context
    // "abcdefg" and name "x/y". With no later slash the whole string is the context and the name
    // is empty.
    final int pos = name.indexOf ('/', 7);
    final String namingContext;
    final String actualName;
    if (pos < 0) {
      namingContext = name;
      actualName = "";
    }
    else {
      namingContext = name.substring (0, pos);
      actualName = name.substring (pos + 1);
    }
    System.out.println ("Lookup: '" + namingContext + "' + '" + actualName + '\'');
    // These puts modify the caller's Properties, replacing any earlier factory or provider URL.
    idiSettings.put ("java.naming.factory.initial", "com.sun.jndi.cosnaming.CNCtxFactory");
    idiSettings.put ("java.naming.provider.url", namingContext);

    final InitialContext context = new InitialContext (idiSettings);
    return context.lookup (actualName);
  }
}
