/*
 * Read-only naming context rooted at a base URL: lookup turns a name into a URL resolved against
 * the base without opening it, and the bind, unbind, rename, list, link and subcontext methods
 * throw OperationNotSupportedException. Environment calls are ignored, with getEnvironment
 * returning null, and names are parsed by the flat default parser.
 */
package com.dorbevel;

import java.net.URL;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class UrlContextBase extends AbstractContext
{
  /**
   * Base every looked-up name is resolved against; its external form is also the context's name in
   * the namespace.
   */
  protected URL baseUrl;
  
  public void destroySubcontext(String name) throws NamingException {
    throw new OperationNotSupportedException();
  }
  
  public NameParser getNameParser(String name){
    return FlatNameParser.getDefaultParser();
  }
  
  public NamingEnumeration listBindings(String name) throws NamingException {
    throw new OperationNotSupportedException();
  }
  
  public void close() {}
  
  public java.lang.Object removeFromEnvironment(java.lang.String name) throws NamingException {
    return null;
  }
  
  public void unbind(java.lang.String name) throws NamingException {
    throw new OperationNotSupportedException();
  }
  
  public java.util.Hashtable getEnvironment() throws NamingException {
    return null;
  }
  
  public UrlContextBase(URL baseUrl){
    this.baseUrl = baseUrl;
  }

  public void bind(java.lang.String name, java.lang.Object object) throws NamingException {
    throw new OperationNotSupportedException();
  }

  public void rebind(java.lang.String name, java.lang.Object object) throws NamingException {
    throw new OperationNotSupportedException();
  }

  public java.lang.String getNameInNamespace() throws NamingException {
    return baseUrl.toExternalForm();
  }

  public NamingEnumeration list(java.lang.String name) throws NamingException {
    throw new OperationNotSupportedException();
  }

  public java.lang.Object addToEnvironment(java.lang.String name, java.lang.Object object) throws NamingException {
    return null;
  }

  public Context createSubcontext(java.lang.String name) throws NamingException {
    throw new OperationNotSupportedException();
  }

  public URL getBaseUrl(){
    return baseUrl;
  }
  
  public String composeName(String name, String prefix) throws NamingException {
    // String names are parsed as composite names, split at slashes, before composing.
    return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
  }
  
  public Name composeName(Name name, Name prefix) throws NamingException {
    // Clones the prefix so the caller's Name is not changed, then appends the name: prefix "a/b"
    // and name "c" give "a/b/c".
    Name result = (Name)prefix.clone();
    result.addAll(name);
    return result;
  }
  
  public java.lang.Object lookup(java.lang.String name) throws NamingException {
    try{
      // Resolution follows relative URL rules, so a base ending in "dir/" plus "x.txt" gives
      // "dir/x.txt" on the same host; a malformed result becomes NameNotFoundException.
      return new URL(baseUrl, name);
    }catch(java.io.IOException e){
      throw new NameNotFoundException(name);
    }
  }

  public java.lang.Object lookupLink(java.lang.String name) throws NamingException {
    throw new OperationNotSupportedException();
  }

  public void rename(java.lang.String oldName, java.lang.String newName) throws NamingException {
    throw new OperationNotSupportedException();
  }
}
