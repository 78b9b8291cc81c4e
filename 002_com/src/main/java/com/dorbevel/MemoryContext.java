/*
 * Naming context that keeps bindings in a map keyed by full slash-separated names, so "a/b" is one
 * key and "a" exists only as a prefix. Subcontexts are views over such prefixes, built on demand
 * by lookup and listBindings rather than stored. The map is created lazily through initBindings,
 * every change clears a one-entry lookup cache, and bind and rebind end by calling the flush hook.
 */
package com.dorbevel;

import com.dorbevel.naming.MapNamingEnumeration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class MemoryContext extends AbstractContext
{
  /**
   * Null until initBindings runs; the public lookup, list and change methods initialize it first
   * when null.
   */
  protected Map bindings;
  protected String name;
  protected boolean readOnly;

  public void destroySubcontext(String name) {
    throw new UnsupportedOperationException();
  }
  
  public NamingEnumeration listBindings(String searchName) throws NamingException {
    // A non-empty search name becomes a prefix: for "a" with keys "a/x" and "a/b/c", "x" maps to
    // its value and "b" to a subcontext for "a/b/"; an empty name lists the top level.
    if(searchName.length() > 0){
      searchName = searchName + "/";
    }
    synchronized(this){
      try{
        if(bindings == null) initBindings();
      }catch(IOException io){
        throw new NamingException("IO error: " + io.getMessage());
      }
      Map m = new HashMap();
      Set keys = keySet();
      for(Iterator j = keys.iterator(); j.hasNext(); ) {
        String name = (String)j.next();
        if(name.startsWith(searchName)){
          String rest = name.substring(searchName.length());
          int slash = rest.indexOf('/');
          // No further slash means a direct child; otherwise only the first segment is kept, so
          // several deep keys collapse into one subcontext entry.
          if(slash < 0){
            m.put(rest, getBinding(name));
          }else{
            m.put(rest.substring(0, slash), createSubcontext(searchName + rest.substring(0, slash + 1)));
          }
        }
      }
      return new MapNamingEnumeration(m, true);
    }
  }
  
  public void close(){
  }
  
  public java.lang.Object removeFromEnvironment(java.lang.String name){
    return null;
  }
  
  public void unbind(java.lang.String name) throws NamingException {
    synchronized(this){
      try{
        if(bindings == null) initBindings();
      }catch(IOException io){
        throw new NamingException("IO error: " + io.getMessage());
      }
      // A name that is missing, or mapped to null, throws; otherwise the cache is cleared so
      // lookup cannot return the removed value.
      Object old = removeBinding(name);
      if(old == null){
        throw new NameNotFoundException(name);
      }else{
        clearLookupCache();
      }    
    }
  }
  
  public java.util.Hashtable getEnvironment(){
    // Environment is not kept: each call returns a new empty table, and the add and remove methods
    // ignore their arguments.
    return new Hashtable();
  }
  
  protected Context newSubContext(String childName){
    // Only when a subclass implements both Sized and Timestamped does the child become a
    // PrefixedContext, which forwards size and time queries with the prefix added.
    if(this instanceof Sized && this instanceof Timestamped){
      return new PrefixedContext(this, childName);
    }else{
      return new SubContext(this, childName);
    }
  }
  
  public MemoryContext(){
  }
  
  public MemoryContext(Map bindings) {
    this.bindings = bindings;
  }
  
  public MemoryContext(String name, Map bindings, boolean readOnly){
    this.bindings = bindings;
    this.name = name;
    this.readOnly = readOnly;
  }
  
  public void bind(java.lang.String name, java.lang.Object object) throws NamingException {
    bindEntry(name, object, true);
    flush();
  }
  
  protected void bindEntry(java.lang.String name, java.lang.Object object, boolean test) throws NamingException {
    synchronized(this){
      try{
        if(bindings == null) initBindings();
      }catch(IOException io){
        throw new NamingException("IO error: " + io.getMessage());
      }
      
      if(test == true && bindings.get(name) != null){
        throw new NameAlreadyBoundException(name.toString());
      }
    }
    // Check and store happen inside one lock, so no other thread can bind the name in between.
    synchronized(this){
      try{
        if(bindings == null) initBindings();
      }catch(IOException io){
        throw new NamingException("IO error: " + io.getMessage());
      }

      if(test == true && bindings.get(name) != null){
        throw new NameAlreadyBoundException(name.toString());
      }

      // onBind sees the object before it is stored; clearing the cache afterwards keeps lookup
      // from returning the replaced value.
      onBind(object);        
      storeBinding(name, object);
      clearLookupCache();
    }
  }
  
  public void rebind(java.lang.String name, java.lang.Object object) throws NamingException {
    // An empty name names this context itself, as lookup returns this for it, so it cannot be
    // rebound.
    if(name.length() == 0) throw new NameAlreadyBoundException(toString());
    
    synchronized(this){
      if(bindings == null){
        try{
          initBindings();
        }catch(IOException io){
          throw new NamingException("IO Error: " + io.getMessage());
        }
      }
      // Passing false lets the new object replace an existing binding; the lock held here is
      // reentrant, so bindEntry can take it again.
      bindEntry(name, object, false);
    }
    flush();
  }
  
  protected Set keySet(){
    return bindings.keySet();
  }

  /**
   * Cache of the last lookup; names are compared by reference, so only the same String instance
   * hits, and a null value never does.
   */
  private transient String lastLookupName;
  private transient Object lastLookupValue;
  protected void clearLookupCache(){
    lastLookupName = null;
    lastLookupValue = null;
  }
  
  public NamingEnumeration list(String searchName) throws NamingException {
    if(searchName.length() > 0){
      searchName = searchName + "/";
    }
    synchronized(this){
      try{
        if(bindings == null) initBindings();
      }catch(IOException io){
        throw new NamingException("IO error: " + io.getMessage());
      }
      Map m = new HashMap();
      Set keys = keySet();
      for(Iterator j = keys.iterator(); j.hasNext(); ) {
        String name = (String)j.next();
        if(name.startsWith(searchName)){
          String rest = name.substring(searchName.length());
          int slash = rest.indexOf('/');
          if(slash < 0){
            // Listed class names come from the bound values, while deeper keys are listed as
            // contexts.
            m.put(rest, getBinding(name).getClass().getName());
          }else{
            m.put(rest.substring(0, slash), "javax.naming.Context");
          }
        }
      }
      return new MapNamingEnumeration(m, false);
    }
  }
  
  public String getNameInNamespace() {
    if(name == null){
      return "";
    }else{
      return name;
    }
  }
  
  protected void onBind(java.lang.Object obj){
  }
  
  public java.lang.Object addToEnvironment(java.lang.String name, java.lang.Object obj){
    return null;
  }
  
  /**
   * Default store is an empty HashMap; callers turn an IOException from an override into a
   * NamingException carrying its message.
   */
  public void initBindings() throws NamingException, IOException {
    bindings = new HashMap();
  }
  
  protected java.lang.Object getBinding(java.lang.String name){
    return bindings.get(name);
  }
  
  protected void storeBinding(java.lang.String name, java.lang.Object obj){
    bindings.put(name, obj);
  }
  
  public Context createSubcontext(String name) throws NamingException {
    if(readOnly){
      throw new NamingException("This context is read-only");
    }
    return newSubContext(name);
  }
  
  public void flush() throws NamingException {
  }
  
  public Object lookup(java.lang.String name) throws NamingException {
    if(name.length() == 0) return this;
    Object obj;
    synchronized(this){
      if(name == lastLookupName && lastLookupValue != null) return lastLookupValue;
      
      try{
        if(bindings == null) initBindings();
      }catch(IOException io){
        throw new NamingException("IO error: " + io.getMessage());
      }

      obj = getBinding(name);
      lastLookupName = name;
      lastLookupValue = obj;
    }
    // With no binding, a key under name + "/" means the name is a subcontext: "a" with key "a/b"
    // returns a context for "a/"; otherwise the name is unknown.
    if(obj == null){
      String prefix;
      synchronized(this){
        prefix = name + '/';
        for(Iterator j = bindings.keySet().iterator(); j.hasNext(); ) {
          String next = j.next().toString();
          if(next.startsWith(prefix)){
            return createSubcontext(prefix);
          }
        }
      }
      throw new NameNotFoundException(name);
    }      
    return obj;
  }
  
  protected Object removeBinding(java.lang.String name){
    return bindings.remove(name);
  }
  
  public Object lookupLink(java.lang.String name){
    throw new UnsupportedOperationException();
  }

  public void rename(java.lang.String oldName, java.lang.String newName) throws NamingException {
    // Lookup fails first if the old name is unknown, and binding fails if the new one is taken;
    // the two steps take the lock separately.
    bindEntry(newName, lookup(oldName), true);
    unbind(oldName);
  }
}
