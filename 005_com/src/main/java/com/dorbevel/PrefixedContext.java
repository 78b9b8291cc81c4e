/*
 * Naming context that sends lookups under a fixed prefix to a delegate context and all other names
 * to the wrapped parent context, for both Name and String lookups.
 */
package com.dorbevel;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * The <code>PrefixedContext</code> forwards names under a prefix to a delegate context.
 */

public class PrefixedContext extends DelegatingContext
{
    protected Context delegate;
    protected Name prefixName;
    protected String prefix;

    public PrefixedContext(Context context, Context delegate, Name prefixName)
    {
        super(context);
        this.delegate = delegate;
        this.prefixName = prefixName;
        prefix = prefixName.toString();
    }

    public Object lookup(Name name)
            throws NamingException
    {
        // Names are compared component by component. A name shorter than the prefix, or with
        // different leading components, goes to the parent.
        if (name.size() < prefixName.size() ||
                !name.getPrefix(prefixName.size()).equals(prefixName))
            return getContext().lookup(name);

        if (name.size() == prefixName.size())
            return delegate;
        return delegate.lookup(name.getSuffix(prefixName.size()));
    }

    public Object lookup(String name)
            throws NamingException
    {
        if (!name.startsWith(prefix))
            return getContext().lookup(name);

        if (name.length() == prefix.length())
            return delegate;
        // The character after the prefix must be '/'. E.g. with prefix "java:comp/env", the name
        // "java:comp/env/jdbc/x" becomes "jdbc/x" on the delegate, while "java:comp/envX" goes to
        // the parent.
        if (name.charAt(prefix.length()) != '/')
            return getContext().lookup(name);
        return delegate.lookup(name.substring(prefix.length() + 1));
    }

    public void close()
            throws NamingException
    {
        // The parent is closed first; if that throws, the delegate stays open.
        getContext().close();
        delegate.close();
    }
}
