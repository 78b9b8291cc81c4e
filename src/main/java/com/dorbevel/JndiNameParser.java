/*
 * NameParser that turns strings into CompoundName objects under flat, case-sensitive syntax, so
 * each whole string becomes a single name component.
 */
package com.dorbevel;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class JndiNameParser
        implements NameParser
{
    private static Properties syntaxProperties;
    private static final NameParser instance;

    public JndiNameParser()
    {
    }

    public Name parse(String s)
            throws NamingException
    {
        return new CompoundName(s, syntaxProperties);
    }

    /**
     * Returns the shared instance built in the static initializer; parse reads only static state,
     * so one parser serves all callers.
     */
    public static NameParser getInstance()
    {
        return instance;
    }

    static 
    {
        syntaxProperties = new Properties();
        // Flat direction means no separator is recognised, so "a/b" parses as one component.
        syntaxProperties.put("jndi.syntax.direction", "flat");
        syntaxProperties.put("jndi.syntax.ignorecase", "false");
        instance = new JndiNameParser();
    }
}
