/*
 * Adapts the Name-based JNDI Context methods to String-based abstract methods that concrete
 * subclasses implement. Each Name is converted with toString, and the matching String overload is
 * called. The empty Name is treated as this context itself: lookup returns this, bind and
 * createSubcontext report it as already bound, and rebind, unbind and rename refuse it. Name
 * parsing always comes from FlatNameParser.getInstance, and composed names are built by appending
 * components to a cloned prefix.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class AbstractContext
implements Context
{
    public AbstractContext()
    {
    }
    
    // partial Context implementation
    
    public void bind(Name name, Object obj)
    throws NamingException
    {
        // An empty Name means this context itself, which is always present. Binding to it is
        // therefore reported as NameAlreadyBoundException rather than as a general failure.
        if (name.size() == 0)
            throw new NameAlreadyBoundException("");
                
        // Only the Name's string form reaches the subclass. For a CompositeName with components a
        // and b, that string is "a/b", so the String overload must split it itself.
        bind( name.toString(), obj );
    }
    
    public void rebind(Name name, Object obj)
    throws NamingException
    {
        if (name.size() == 0)
            throw new NamingException ("Cannot rebind the root");
        rebind( name.toString(), obj );
    }
    
    public void unbind(Name name)
    throws NamingException
    {
        if (name.size() == 0)
            throw new NamingException ("Cannot unbind the root");
        unbind( name.toString() );
    }
    
    public void rename(Name oldName, Name newName)
    throws NamingException
    {
        if (oldName.size() == 0)
            throw new NamingException ("Cannot rename the root");
        
        if (newName.size() == 0)
            throw new NamingException ("Cannot rename to the root");
        
        
        rename( oldName.toString(), newName.toString() );
    }
    
    public Context createSubcontext(Name name)
    throws NamingException
    {
        if (name.size() == 0)
            throw new NameAlreadyBoundException( name.toString() );
        
        return createSubcontext( name.toString() );
    }
    
    public Object lookup(Name name)
    throws NamingException
    {
        // The empty name never reaches the String overload. It resolves to this same object rather
        // than to a fresh context.
        if (name.size() == 0)
            return this;
        else
            return lookup( name.toString() );
    }
    
    /**
     * The Name argument is ignored. Every name, whatever subcontext it points into, gets the
     * parser returned by FlatNameParser.getInstance.
     */
    public NameParser getNameParser(Name name)
    {
        return FlatNameParser.getInstance();
    }
    
    public NameParser getNameParser(String name)
    {
        return FlatNameParser.getInstance();
    }
    
    public String composeName(String name, String prefix)
    throws NamingException
    {             
        // Both strings are parsed as composite names and combined by the Name overload below. The
        // result is turned back into a string.
        return composeName
            ( new CompositeName(name), new CompositeName(prefix)).toString();
    }
    
    public Name composeName(Name name, Name prefix)
    throws NamingException
    {
        // Cloning keeps the caller's prefix unchanged. The name's components are appended after
        // it, so prefix "a" and name "b/c" give "a/b/c".
        Name result = (Name) prefix.clone();
        result.addAll( name );        
        return result;
    }
    
    public String getNameInNamespace()
    throws NamingException
    {
        return "";
    }
    
    
    // extended Context
    
    public void destroySubcontext(Name name)
    throws NamingException
    {
        // Unlike bind, rebind, unbind and lookup, these four forward an empty Name as its string
        // form without a special case.
        destroySubcontext( name.toString() );
    }
    
    public NamingEnumeration list(Name name)
        throws NamingException
    {
        return list( name.toString() );
    }

    public NamingEnumeration listBindings(Name name)
        throws NamingException
    {
        return listBindings( name.toString() );
    }

    public Object lookupLink(Name name)
        throws NamingException
    {
        return lookupLink( name.toString() );
    }
    
    /**
     * These String-based operations are what a subclass must supply. Every Name-based method above
     * funnels into one of them.
     */
    public abstract void close ()
        throws NamingException;
    
    public abstract void destroySubcontext(String name)
        throws NamingException;
        
    public abstract void unbind(String name)
        throws NamingException;
        
    public abstract Hashtable getEnvironment()
        throws NamingException;
        
    public abstract Object lookup(String name)
        throws NamingException;
        
    public abstract Object lookupLink(String name)
        throws NamingException;
        
    public abstract Object removeFromEnvironment(String propName)
        throws NamingException;
        
    public abstract void bind(String name, Object obj)
        throws NamingException;
        
    public abstract void rebind(String name, Object obj)
        throws NamingException;
        
    public abstract void rename(String oldName, String newName)
        throws NamingException;
        
    public abstract Context createSubcontext(String name)
        throws NamingException;
        
    public abstract NamingEnumeration list(String name)
        throws NamingException;
        
    public abstract NamingEnumeration listBindings(String name)
        throws NamingException;
        
    public abstract Object addToEnvironment(String propName, Object propVal)
        throws NamingException;
}
