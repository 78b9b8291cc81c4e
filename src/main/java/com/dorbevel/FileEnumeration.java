/*
 * NamingEnumeration over a directory listing that keeps one NameClassPair fetched ahead of the
 * caller. Directories are reported as javax.naming.Context; other files as "[B" in a blob context,
 * as the class of the deserialized object in a class context, and as java.io.File otherwise. An IO
 * or class-loading error ends the enumeration and is saved, and next rethrows it once the pending
 * pair has been handed out.
 */
package com.dorbevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FileEnumeration
  implements NamingEnumeration
{
  protected File[] files;
  protected FileSystemContext context;
  /**
   * Position of the next file to read; a file that fails still advances it.
   */
  protected int index;
  protected NameClassPair nextPair;
  protected NamingException failure;
  
  public boolean hasMore()
  {
    return hasMoreElements();
  }
  
  public boolean hasMoreElements()
  {
    // True while a prefetched pair is waiting.
    return this.nextPair != null;
  }
  
  public void close() {}
  
  public Object nextElement()
  {
    if (this.nextPair != null)
    {
      NameClassPair result = this.nextPair;
      
      this.nextPair = fetchNext();
      return result;
    }
    // The message holds the index of the last file consumed.
    throw new NoSuchElementException(String.valueOf(this.index - 1));
  }
  
  public NameClassPair fetchNext()
  {
    if ((this.files != null) && (this.index < this.files.length)) {
      try
      {
        File entry = this.files[(this.index++)];
        
        if (entry.isDirectory()) {
          return new NameClassPair(entry.getName(), "javax.naming.Context");
        }
        if ((this.context instanceof FileBlobContext)) {
          return new NameClassPair(entry.getName(), "[B");
        }
        if ((this.context instanceof FileClassContext))
        {
          // Deserializes the whole file just to learn its class name; the stream is closed even
          // when deserialization fails.
          FileInputStream in = new FileInputStream(entry);
          String className;
          try
          {
            className = ValueUtils.deserialize(in, ((FileClassContext)this.context).resolveClassLoader()).getClass().getName();
          }
          finally
          {
            in.close();
          }
          return new NameClassPair(entry.getName(), className);
        }
        return new NameClassPair(entry.getName(), "java.io.File");
      }
      catch (ClassNotFoundException e)
      {
        // Storing the failure and returning null ends the enumeration, so the remaining files are
        // not visited.
        this.failure = new NamingException("ClassNotFoundException: " + e.getMessage());
      }
      catch (IOException e)
      {
        this.failure = new NamingException("IO Error: " + e.getMessage());
      }
    }
    return null;
  }
  
  public Object next()
    throws NamingException
  {
    // Only next can throw the saved NamingException; nextElement reports the same end as
    // NoSuchElementException.
    if ((this.nextPair == null) && (this.failure != null)) {
      throw this.failure;
    }
    if (this.nextPair == null) {
      throw new NoSuchElementException(String.valueOf(this.index - 1));
    }
    NameClassPair result = this.nextPair;
    
    this.nextPair = fetchNext();
    return result;
  }
  
  public FileEnumeration(File[] files, FileSystemContext context)
  {
    this.files = files;
    // Null entries are rejected up front, before the first pair is fetched.
    for (int i = 0; i < files.length; i++) {
      if (files[i] == null) {
        throw new NullPointerException("File array entry was null");
      }
    }
    this.context = context;
    // Prefetches so hasMore can answer right after construction.
    this.nextPair = fetchNext();
  }
}
