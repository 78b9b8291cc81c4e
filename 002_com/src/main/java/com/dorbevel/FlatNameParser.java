/*
 * Parses names as JNDI compound names with flat, case-sensitive syntax, so a whole string is one
 * component; getDefaultParser hands out one shared instance.
 */
package com.dorbevel;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class FlatNameParser
implements NameParser
{
	private static Properties syntax=new Properties();
	private static final NameParser instance=new FlatNameParser();
	static
	{
		syntax.put("jndi.syntax.direction","flat");
		syntax.put("jndi.syntax.ignorecase","false");
	}
	public Name parse(String name)
	throws NamingException
	{
		return new CompoundName(name,syntax);
	}
	public static NameParser getDefaultParser()
	{
		return instance;
	}
}
