/*
 * File-system naming context whose entries are serialized Java objects: a lookup deserializes the
 * file using a class loader taken from the environment or from this class. Binding creates only an
 * empty file and ignores the value. Subcontexts get a copy of the environment and the same
 * resolved class loader.
 */
package com.dorbevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class FileClassContext
  extends FileSystemContext
{
  private ClassLoader classLoader;
  
  protected Object resolveFile(File file)
    throws IOException, NamingException
  {
    try
    {
      FileInputStream fin = new FileInputStream(file);
      try
      {
        return ValueUtils.deserialize(fin, resolveClassLoader());
      }
      finally
      {
        try
        {
          fin.close();
        }
        catch (IOException e) {}
      }
    }
    catch (ClassNotFoundException e)
    {
      // ClassNotFoundException is reported as a NamingException carrying its message.
      throw new NamingException("ClassNotFoundException: " + e.getMessage());
    }
  }
  
  protected void createEntry(File file, Object value)
    throws IOException
  {
    // createNewFile leaves an existing file as it is.
    file.createNewFile();
  }
  
  protected ClassLoader resolveClassLoader()
  {
    // The loader is resolved once and cached, so later environment changes do not alter it; a
    // "classLoader" entry that is not a ClassLoader is ignored and this class's own loader is
    // used.
    if (this.classLoader == null)
    {
      if (this.environment != null) {
        try
        {
          this.classLoader = ((ClassLoader)this.environment.get("classLoader"));
        }
        catch (ClassCastException e) {}
      }
      if (this.classLoader == null) {
        this.classLoader = getClass().getClassLoader();
      }
    }
    return this.classLoader;
  }
  
  protected Context createSubContext(File handle)
  {
    return new FileClassContext(handle, this.environment == null ? null : new Hashtable(this.environment), resolveClassLoader());
  }
  
  public FileClassContext(File dir, Map environment)
  {
    super(dir, environment);
  }
  
  public FileClassContext(File dir, Map environment, ClassLoader classLoader)
  {
    super(dir, environment);
    this.classLoader = classLoader;
  }
}
