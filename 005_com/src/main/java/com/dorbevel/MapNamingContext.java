/*
 * Serves JNDI lookups and updates from a flat Map of names to objects. Every Name overload
 * converts its argument with toString and calls the String version, so the whole name text is the
 * key. lookup keeps a one-entry cache of the last name and value and resolves Lookupable
 * placeholders on first access, swapping in the result by copying the map. When a name is missing,
 * it builds a message listing every bound key. bind, rebind, unbind and rename honour the mutable
 * flag, with rebindChecked taking that flag from its caller. rebind, unbind and rename also clear
 * the cache under the instance lock. Subcontexts are refused and environment changes are ignored.
 */
package com.dorbevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;

/**
 * A naming context backed by a Map.
 */
public class MapNamingContext implements Context{

  /**
   * Used only in messages and by getNameInNamespace; may be null.
   */
  private String contextName;

  /**
   * Starts as the caller's map but is replaced by a private HashMap copy the first time a
   * Lookupable binding is resolved. From then on, changes here no longer reach the caller's map
   * and changes there no longer show here.
   */
  private Map bindings;

  private boolean mutable;

  /**
   * Together with lastLookupValue, holds the last successful lookup; both are read and written
   * only while holding the instance lock.
   */
  private String lastLookupName;

  private Object lastLookupValue;

  /**
   * @param contextName The non-qualified name of this context.
   * @param bindings The bindings of this context. The keys in this
   *      map are the relative names in this context, the values
   *      are the objects that should be returned by lookups.
   * @param mutable Whether or not this context is mutable.
   */
  public MapNamingContext (String contextName,Map bindings,boolean mutable){
    this.contextName = contextName;
    this.bindings = bindings;
    this.mutable = mutable;
    // Checked right after assignment, so a null map fails at construction rather than at the first
    // lookup.
    if (this.bindings == null){
      throw new NullPointerException ("bindings were null");
    }
  }


  public java.lang.Object lookup (java.lang.String name) throws javax.naming.NamingException{
    // Single-entry name/object cache.
    synchronized (this){
      // Identity comparison on purpose
      if (name == lastLookupName){
        return lastLookupValue;
      }
    }

    if (name.equals ("")){
      // Empty name returns this context
      return this;
    }

    // A name bound to null is treated as not found.
    Object result = bindings.get (name);

    if (result == null){
      if (ContainerBase.debugEnabled){
        System.out.println (contextName+".lookup: "+name+", current context is: "+ContextHolder.getCurrent ().getNamingContextHolder ());
      }

      // Example: looking up "db" in context "comp" bound to "a" and "b" gives "db not found in
      // comp, bound values are: a, b"; with no bindings the message ends with ", there are no
      // bound values". Key order follows the map's iteration order.
      StringBuffer buffer = new StringBuffer ();
      buffer.append (name);
      buffer.append (" not found");
      if (contextName != null){
        buffer.append (" in ");
        buffer.append (contextName);
      }

      // Stays true only if the loop never runs, which selects the "no bound values" ending.
      boolean firstAdded = true;
      for (Iterator i = bindings.keySet ().iterator (); i.hasNext ();){
        if (!firstAdded){
          buffer.append (", ");
        } else {
          buffer.append (", bound values are: ");
        }
        firstAdded = false;

        buffer.append (i.next ());
      }

      if (firstAdded){
        buffer.append (", there are no bound values");
      }

      throw new NameNotFoundException (buffer.toString ());
    } else {
      if (result instanceof Lookupable){
        // Resolve the lazily bound value and keep it in place of the placeholder.
        Object placeholder = result;
        // lookupObject runs outside the lock, so two threads may both resolve the same
        // placeholder; only one replacement is stored.
        result = ((Lookupable)result).lookupObject ();

        // Copy the bindings before replacing the reference, so other
        // threads never see a partly updated map.
        synchronized (this){
          // Replaces only if the placeholder is still bound; if another thread rebound or already
          // replaced the name meanwhile, this result is returned but not stored.
          if (bindings.get (name) == placeholder){
            HashMap bindings2 = new HashMap (bindings);
            bindings2.put (name,result);
            bindings = bindings2;
          }
        }
      }
    }

    synchronized (this){
      // Caches only a value that is still the current binding, so a rebind between the map read
      // and this point leaves the cache unset.
      if (bindings.get (name) == result){
        this.lastLookupName = name;
        this.lastLookupValue = result;
      }
    }
    return result;
  }

  
  public java.lang.Object lookup (javax.naming.Name name) throws javax.naming.NamingException{
   return lookup (name.toString ());
  }


  public void bind (java.lang.String name,java.lang.Object object) throws javax.naming.NamingException{
    if (!mutable){
      throw new javax.naming.OperationNotSupportedException ("Context is immutable");
    }
    // containsKey is used, so a name bound to null is still refused as a duplicate.
    if (bindings.containsKey (name)){
      throw new javax.naming.NameAlreadyBoundException (name);
    }
    bindings.put (name,object);
  }


  public void bind (javax.naming.Name name,java.lang.Object object) throws javax.naming.NamingException{
    bind (name.toString (),object);
  }


  public void rebind (java.lang.String name,java.lang.Object object) throws javax.naming.NamingException{
    rebindChecked (name,object,mutable);
  }


  /**
   * The caller supplies the mutability decision: rebind passes the mutable flag, while a caller
   * passing true can rebind even in an immutable context. The cache is cleared before the
   * empty-name check, so even a rejected call empties it.
   */
  public synchronized void rebindChecked (java.lang.String name
        ,java.lang.Object object,boolean checkMutable) throws javax.naming.NamingException{
    if (!checkMutable){
      throw new javax.naming.OperationNotSupportedException ("Context is immutable");
    }

    lastLookupName = null;
    lastLookupValue = null;

    if (name.equals ("")){
      throw new javax.naming.InvalidNameException ("Cannot bind empty name");
    }
    bindings.put (name,object);
  }


  public void rebind (javax.naming.Name name,java.lang.Object object) throws javax.naming.NamingException{
    rebind (name.toString (),object);
  }


  public synchronized void unbind (java.lang.String name) throws javax.naming.NamingException{
    if (!mutable){
      throw new javax.naming.OperationNotSupportedException ("Context is immutable");
    }

    lastLookupName = null;
    lastLookupValue = null;

    if (name.equals ("")){
      throw new javax.naming.InvalidNameException ("Cannot unbind empty name");
    }
    bindings.remove (name);
  }


  public void unbind (javax.naming.Name name) throws javax.naming.NamingException{
    unbind (name.toString ());
  }


  public synchronized void rename (java.lang.String oldName,java.lang.String newName)
        throws javax.naming.NamingException{
    if (!mutable){
      throw new javax.naming.OperationNotSupportedException ("Context is immutable");
    }

    lastLookupName = null;
    lastLookupValue = null;

    if (oldName.equals ("") || newName.equals ("")){
      throw new javax.naming.InvalidNameException ("Cannot rename empty name");
    }

    // The new name counts as taken only when bound to a non-null value. It is checked before the
    // old binding is removed, so a refused rename leaves the map unchanged.
    if (bindings.get (newName) != null){
      throw new javax.naming.NameAlreadyBoundException (newName+ " is already bound");
    }

    // If oldName is absent, nothing is moved and NameNotFoundException is thrown.
    Object previous = bindings.remove (oldName);
    if (previous != null){
      bindings.put (newName,previous);
    } else {
      throw new javax.naming.NameNotFoundException (oldName + " not bound");
    }
  }


  public void rename (javax.naming.Name oldName,javax.naming.Name newName) throws javax.naming.NamingException{
    rename (oldName.toString (),newName.toString ());
  }


  public javax.naming.NamingEnumeration list (java.lang.String name) throws javax.naming.NamingException{
    if (name.equals ("")){
      // The empty name lists this context's own keys, read live from the current bindings map. Any
      // other name must resolve to a Context, which is asked to list itself with an empty name.
      return new BindingKeyEnumeration (this,Collections.enumeration (bindings.keySet ()));
    } else {
      Object object = lookup (name);

      if (object instanceof javax.naming.Context){
        return ((Context)object).list (new CompositeName ());
      } else {
        throw new javax.naming.NotContextException (name+ " cannot be listed");
      }
    }
  }


  public javax.naming.NamingEnumeration list (javax.naming.Name name) throws javax.naming.NamingException{
    return list (name.toString ());
  }


  public javax.naming.NamingEnumeration listBindings (java.lang.String name)
        throws javax.naming.NamingException{
    if (name.equals ("")){
      return new BindingEnumeration2 (this,Collections.enumeration (bindings.keySet ()));
    } else {
      Object object = lookup (name);

      if (object instanceof javax.naming.Context){
        return ((Context)object).listBindings (new CompositeName ());
      } else {
        throw new javax.naming.NotContextException (name+ " cannot be listed");
      }
    }
  }


  public javax.naming.NamingEnumeration listBindings (javax.naming.Name name)
        throws javax.naming.NamingException{
    return listBindings (name.toString ());
  }


  public void destroySubcontext (java.lang.String name)
        throws javax.naming.NamingException{
    throw new javax.naming.OperationNotSupportedException ("This context does not support subcontexts");
  }


  public void destroySubcontext (javax.naming.Name name)
        throws javax.naming.NamingException{
    destroySubcontext (name.toString ());
  }

  public javax.naming.Context createSubcontext (java.lang.String name)
        throws javax.naming.NamingException{
    throw new javax.naming.OperationNotSupportedException ("This Context does not support subcontexts");
  }


  public javax.naming.Context createSubcontext (javax.naming.Name name)
        throws javax.naming.NamingException{
    return createSubcontext (name.toString ());
  }


  public java.lang.Object lookupLink (java.lang.String name)
        throws javax.naming.NamingException{
    return lookup (name);
  }


  public java.lang.Object lookupLink (javax.naming.Name name)
        throws javax.naming.NamingException{
    return lookupLink (name.toString ());
  }


  public javax.naming.NameParser getNameParser (java.lang.String name)
        throws javax.naming.NamingException{
    // The same flat parser is returned whatever name is given.
    return FlatNameParser.getInstance ();
  }


  public javax.naming.NameParser getNameParser (javax.naming.Name name)
        throws javax.naming.NamingException{
    return getNameParser (name.toString ());
  }


  public java.lang.String composeName (java.lang.String name
        ,java.lang.String prefix) throws javax.naming.NamingException{
    return composeName (new CompositeName (name),new CompositeName (prefix)).toString ();
  }


  public javax.naming.Name composeName (javax.naming.Name name
        ,javax.naming.Name prefix) throws javax.naming.NamingException{

    // The prefix is cloned so addAll does not change the caller's Name; for example prefix "a/b"
    // with name "c" composes "a/b/c". The String version parses both arguments as CompositeName
    // strings.
    Name composed = (Name)prefix.clone ();
    composed.addAll (name);

    return composed;
  }


  public java.lang.Object addToEnvironment (java.lang.String propName
        ,java.lang.Object propVal) throws javax.naming.NamingException{
    // Ignore request
    return null;
  }



  public java.lang.Object removeFromEnvironment (java.lang.String propName) throws javax.naming.NamingException{
    // Ignore request
    return null;
  }


  public java.util.Hashtable getEnvironment () throws javax.naming.NamingException{
    // Returns a new empty table on every call, since addToEnvironment stores nothing.
    return new Hashtable ();
  }


  public void close () throws javax.naming.NamingException{
    // Ignore request
  }


  public java.lang.String toString (){
    return "[Context "+contextName+": "+bindings+"]";
  }


  public java.lang.String getNameInNamespace (){
    if (contextName == null){
      return "";
    } else {
      return contextName;
    }
  }

  /**
   * Gives package access to the current map, which after a Lookupable resolution is the internal
   * copy rather than the constructor argument.
   */
  static Map getBindings (MapNamingContext context){
    return context.bindings;
  }
  
}
