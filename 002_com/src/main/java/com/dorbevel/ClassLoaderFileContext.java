/*
 * File-backed naming context that deserializes stored objects with one class loader and hands that
 * same loader to each child directory context it creates.
 */
package com.dorbevel;

import com.dorbevel.naming.file.FileContext;
import com.dorbevel.util.ObjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class ClassLoaderFileContext extends FileContext
{
  private ClassLoader classLoader;
  
  /**
   * Resolves once and caches the result: a ClassLoader found under "class.loader" in the
   * environment wins, a value of another type is ignored, and otherwise this class's own loader is
   * used.
   */
  public ClassLoader resolveClassLoader(){
    if(this.classLoader == null){
      if(environment != null){
        try{
          this.classLoader = (ClassLoader)environment.get("class.loader");
        }catch(ClassCastException e){
        }
      }    
      if(this.classLoader == null){
        this.classLoader = this.getClass().getClassLoader();
      }
    }
    return this.classLoader;
  }
  
  public ClassLoaderFileContext(File rootDirectory, Map environment){
    super(rootDirectory, environment);
  }
  
  public ClassLoaderFileContext(File rootDirectory, Map environment, ClassLoader classLoader){
    super(rootDirectory, environment);
    this.classLoader = classLoader;
  }

  protected Context newChildContext(File directory) {
    // The child gets a copy of the environment, so its changes do not reach this context, plus the
    // already resolved loader.
    return new ClassLoaderFileContext(directory, environment == null? null:new Hashtable(environment), resolveClassLoader());
  }

  protected void createEmptyFile(File file, Object object) throws IOException {
    // The object argument is not written; only an empty file is created.
    file.createNewFile();
  }

  protected Object readObject(File file) throws IOException,
      NamingException {
    try{
      FileInputStream stream = new FileInputStream(file);
      try{ 
        // Deserializes with the resolved loader; the stream is closed in finally with close errors
        // ignored, and a missing class becomes a NamingException carrying its message.
        return ObjectUtils.readObject(stream, resolveClassLoader());
      }finally{
        try{
          stream.close();
        }catch(IOException ignore){}
      }
    }catch(ClassNotFoundException x){
      throw new NamingException("ClassNotFoundException: " + x.getMessage());
    }
  }
}
