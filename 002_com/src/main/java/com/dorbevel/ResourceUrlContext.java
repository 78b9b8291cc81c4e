/*
 * URL context whose lookup reads an object from a URL resolved against the base.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.net.URL;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ResourceUrlContext extends UrlContextBase
{
  public ResourceUrlContext(URL url){
    super(url);
  }
  
  public Object lookup(String name) throws NamingException {
    try{
      // Any I/O failure, including a malformed URL, becomes NameNotFoundException.
      return IOUtils.readObject(new URL(baseUrl, name));
    }catch(java.io.IOException e){
      throw new NameNotFoundException(name);
    }
  }
}
