/*
 * Exposes a directory tree as a JNDI Context. Names are relative paths whose '/' becomes the
 * platform separator, resolved under rootDir by resolveFile. lookup returns a directory as a new
 * FileSystemContext with a copied environment, and a file through wrapObject, which subclasses can
 * override. Binding creates an empty file or a directory, and rename copies the bytes before
 * deleting the old file. prepareTarget rejects ".." segments and creates missing parent
 * directories first. On platforms whose separator is not '/', lookup also rejects names whose
 * casing differs from the disk.
 */
package com.dorbevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

public class FileSystemContext extends AbstractContext implements UrlResolver2, LastModifiedAware, SubcontextProvider
{
  protected File rootDir;
  protected Map environment;
  protected boolean createMissingParents = true;
  protected boolean checkCasing = true;

  /**
   * Decided once at class load: any separator other than '/', such as '\\', marks the file system
   * as case-insensitive.
   */
  private static final boolean caseInsensitive = hasBackslashSeparator();

  private static boolean hasBackslashSeparator()
  {
    if (File.separatorChar != '/')
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * environment may be null; getEnvironment then returns an empty Hashtable and subcontexts get
   * null too.
   */
  public FileSystemContext(File dir, Map environment)
  {
    this.rootDir = dir;
    this.environment = environment;
  }

  public void close()
  {
  }

  public Object addToEnvironment(String name, Object value)
  {
    return environment.put(name, value);
  }

  public Object removeFromEnvironment(String name)
  {
    return environment.remove(name);
  }

  public Hashtable getEnvironment()
  {
    // Returns a copy, so changing the result does not alter this context.
    return environment == null ? new Hashtable() : new Hashtable(environment);
  }

  public void bind(String name, Object value)
    throws NamingException
  {
    // Parents are created first; value only decides, in createEntry, whether an empty file or a
    // directory appears.
    prepareTarget(name, false);
    bindFile(name, value, resolveFile(name));
  }

  public void bindFile(String name, Object value, File file)
    throws NamingException
  {
    // An existing entry is never overwritten; IO failures become NamingException with the message
    // text only.
    if(file.exists()) throw new NameAlreadyBoundException(file.toString());

    try
    {
      createEntry(file, value);
    }
    catch(IOException e)
    {
      throw new NamingException("IO Error: "+e.getMessage());
    }
  }

  public void rebind(String name, Object value)
    throws NamingException
  {
    prepareTarget(name, false);
    File file = resolveFile(name);
    // The delete result is not checked; if the old entry remains, bindFile throws
    // NameAlreadyBoundException.
    file.delete();
    bindFile(name, value, file);
  }

  public void unbind(String name)
    throws NamingException
  {
    File file = resolveFile(name);
    if(!file.exists()) throw new NameNotFoundException(name);
    file.delete();
  }

  public void rename(String oldName, String newName)
    throws NamingException
  {
    // Renaming to the same name is a no-op, with no check that the entry exists.
    if(oldName.equals(newName)) return;

    try
    {
      prepareTarget(newName, false);

      File oldFile = resolveFile(oldName);
      File newFile = resolveFile(newName);
      if(!oldFile.exists()) throw new NameNotFoundException(oldFile.toString());
      if(newFile.exists()) throw new NameAlreadyBoundException(newFile.toString());

      // Contents are copied through streams instead of renamed on disk; a directory cannot be
      // opened as a stream, so renaming one fails with an IO error.
      InputStream input = new FileInputStream(oldFile);

      try
      {
        OutputStream output = new FileOutputStream(newFile);
        try
        {
          StreamUtils.copy(input, output);
        }
        finally
        {
          // Close failures are ignored so that the other stream is still closed and the copy
          // result stands.
          try {output.close();} catch (IOException ignore) {}
        }
      }
      finally
      {
        try {input.close();} catch (IOException ignore) {}
      }
      // The old file is removed only after the copy finished; if removal fails both files remain.
      if(!oldFile.delete()) throw new NamingException("Unable to remove " + oldFile.toString());
    }
    catch(IOException e)
    {
      throw new NamingException("IO Error: "+e.getMessage());
    }
  }

  public void destroySubcontext(String name) 
    throws NamingException
  {
    File file = resolveFile(name);

    if(!file.exists()) throw new NameNotFoundException(name);
    if(!file.isDirectory()) throw new NotContextException(name);

    String[] children = file.list();
    // File.list gives null for a non-directory or an IO error, so only a non-empty listing raises
    // ContextNotEmptyException.
    if(children != null && children.length > 0) throw new ContextNotEmptyException(name);
    else if(!file.delete()) throw new NamingException("Directory removal failed");
  }

  public Context createSubcontext(String name) 
    throws NamingException
  {
    File file = resolveFile(name);
    if(file.exists()) throw new NameAlreadyBoundException(name);

    // With create set, prepareTarget already makes the directory itself, so the mkdir below
    // returns false and the exists check keeps that from counting as a failure.
    prepareTarget(name, true);

    if(!file.mkdir() && !file.exists()) throw new NamingException("Unable to create directory");

    try
    {
      // The canonical path gives the subcontext a normalized root, which also feeds equals and
      // hashCode.
      return wrapSubcontext(file.getCanonicalFile());
    }
    catch(IOException e)
    {
      throw new NamingException("IO error: "+e.getMessage());
    }
  }

  protected Context wrapSubcontext(File file)
  {
    // The environment is copied so changes in the subcontext do not reach this context.
    return new FileSystemContext(file, environment == null ? (Map)null : new Hashtable(environment));
  }

  public Object lookup(String name) 
    throws NamingException
  {
    File file = resolveFile(name);

    try
    {
      if(!file.exists()) throw new NameNotFoundException(name);

      // The canonical path carries the on-disk casing, so with disk entry "foo.txt" a lookup of
      // "Foo.txt" fails the suffix test and is refused. Setting checkCasing to false skips this.
      if(checkCasing && caseInsensitive && !file.getCanonicalFile().getPath().endsWith(name.replace('/', File.separatorChar)))
      {
        throw new NameNotFoundException(name +" (bad casing)");
      }
    }
    catch(IOException e)
    {
      throw new NamingException("IO error: "+e.getMessage());
    }

    // Directories become subcontexts, and everything else goes through wrapObject.
    if(file.isDirectory())
    {
      try
      {
        return wrapSubcontext(file.getCanonicalFile());
      }
      catch(IOException e)
      {
        throw new NamingException("IO error: "+e.getMessage());
      }
    }

    try
    {
      return wrapObject(file);
    }
    catch (IOException e)
    {
      throw new NamingException("IO Error: "+e.getMessage());
    }
  }

  public NamingEnumeration list(String name) 
    throws NamingException
  {
    File file;

    // An empty name lists the root itself, with no existence check beforehand.
    if(name.equals(""))
    {
      file = rootDir;
    }
    else
    {
      file = resolveFile(name);
      if(!file.exists()) throw new NameNotFoundException(name);
      if(!file.isDirectory()) throw new NamingException("Not a directory");
    }

    File[] files = file.listFiles();

    // listFiles returns null when the path is not a readable directory, so that case is reported
    // as not found.
    if(files == null) 
      throw new NameNotFoundException("No such directory: '"+file.getPath()+"'");

    return new FileNamingEnumeration(files, this);
  }

  public NamingEnumeration listBindings(String name) 
  {
    throw new UnsupportedOperationException("listBindings() is not supported");
  }


  public Object lookupLink(String name) 
  {
    throw new UnsupportedOperationException("lookupLink() is not supported");
  }

  public File resolveFile(String name) 
  {
    // A ".." segment is refused here with IllegalArgumentException, while prepareTarget refuses it
    // with InvalidNameException.
    if(hasParentSegment(name))
      throw new IllegalArgumentException("Invalid name: " + name);
    // Example: root "/data" and name "a/b.txt" give "/data/a/b.txt"; an empty name gives the root
    // path with a trailing separator.
    return new File(rootDir.getPath()+File.separatorChar+name.replace('/', File.separatorChar));
  }

  private static boolean hasParentSegment(String name)
  {
    // Splits on '/', '\\' and the platform separator, and reports a segment that is exactly "..".
    // Example: "a/../b" is true, while "a/..b" and "..." are false. The i == length pass checks
    // the last segment.
    int start = 0;
    int length = name.length();
    for(int i = 0; i <= length; i++)
    {
      if(i == length || name.charAt(i) == '/' || name.charAt(i) == '\\' || name.charAt(i) == File.separatorChar)
      {
        if(i - start == 2 && name.charAt(start) == '.' && name.charAt(start + 1) == '.')
          return true;
        start = i + 1;
      }
    }
    return false;
  }

  protected void prepareTarget(String name, boolean create) 
    throws NamingException
  {
    if(hasParentSegment(name))
      throw new InvalidNameException("Invalid name: " + name);

    // Here the name is joined without converting '/', unlike resolveFile.
    File     file = new File(rootDir.getPath()+File.separator+name);

    if(!(file.getParentFile().exists())) 
    {
      if(!(createMissingParents))
        throw new NameNotFoundException("Parent directory does not exist: " + name);
      List parents = new ArrayList();
      File curFile = file.getParentFile();
      // Walks up, collecting each missing ancestor, then creates them from the top down so that
      // each parent exists before its child. Example: for "x/y/z.txt" with x missing, the list is
      // [x/y, x], and mkdir runs on x and then x/y. The mkdir results are not checked.
      while(!(curFile.exists()))
      {
        parents.add(curFile);
        curFile = curFile.getParentFile();
      }
      for(int i = parents.size() - 1; i >= 0; --i)
      {
        ((File)parents.get(i)).mkdir();
      }
    }

    // With create set, the target itself becomes a directory; an existing target is left as it is.
    if(create && !file.exists())
    {
      if(!file.mkdir())
      {
        if (!(createMissingParents))
          throw new NameNotFoundException("Directory does not exist: " + name);
        else
          throw new NamingException("Unable to create directory");
      }
    }
  }

  public String getNameInNamespace() 
    throws NamingException
  {
    return rootDir.getPath();
  }

  protected Object wrapObject(File file)
    throws IOException, NamingException
  {
    return file;
  }

  protected void createEntry(File file, Object value)
    throws IOException, NamingException
  {
    // Only a File value that is an existing directory produces a directory; any other value
    // produces an empty file, and the value's content is not stored.
    if(value instanceof File && ((File)value).isDirectory())
      file.mkdir();
    else
      file.createNewFile();
  }

  public String toString()
  {
    return rootDir.toString();
  }

  public boolean setLastModified2(String name, long time)
    throws IOException
  {
     return resolveFile(name).setLastModified(time);
  }

  public long getLastModified(String name)
  {
    // File.lastModified returns 0 for a missing file.
    return resolveFile(name).lastModified();
  }

  public File getRootDir() 
  {
    return this.rootDir;
  }

  public URL resolveUrl(String name)
  {
    File file = resolveFile(name);
    // Returns null both for a missing entry and for a path that cannot form a URL.
    if(!file.exists()) return null;
    try
    {
      return file.toURL();
    }
    catch(MalformedURLException e)
    {
      return null;
    }
  }

  public boolean equals(Object o)
  {
    // Contexts are equal when their root directories are equal as File objects; hashCode derives
    // from the same field so it stays consistent with this.
    if(!(o instanceof FileSystemContext)) return false;
    return ((FileSystemContext)o).rootDir.equals(rootDir);
  }

  public int hashCode()
  {
    return rootDir.hashCode() + 8;
  }

  /**
   * Resolves an entry that sits beside this context's root directory. A directory
   * yields a new context of the same kind as this one; a file is opened as an
   * archive context.
   */
  public Context lookupSubcontext(String name) 
    throws NamingException
  {
    // Naming the root's own directory is refused.
    if(rootDir != null && name.equals(rootDir.getName()))
    {
      throw new NamingException("Relative was myself");
    }

    // The path is built from the root's parent path plus the name: root "/apps/web" with name
    // "lib" gives "/apps/lib". If the root path has no separator, the name alone is used, relative
    // to the working directory.
    String path = rootDir.getPath().substring(0,rootDir.getPath().lastIndexOf(File.separator)+1)+name;

    File file = new File(path);
    
    if(!file.exists()) 
      throw new NamingException("Relative "+name+" does not exist ("+path+")");

    // do the canonical
    try
    {
      // If canonicalization fails, the file keeps its uncanonical path.
      file = file.getCanonicalFile();
    }
    catch(IOException ignore)
    {
    }

    if(file.isDirectory())
    {
      // The kind of context returned follows this object's class: FileSystemContext2 is tested
      // first, then FileContext, otherwise a plain FileSystemContext. The environment is not
      // passed on.
      if(this instanceof FileSystemContext2)
        return new FileSystemContext2(file, null);
      else if(this instanceof FileContext)
        return new FileContext(file, null);
      else
        return new FileSystemContext(file, null);
    }
    else
    {
      if(this instanceof FileSystemContext2)
      {
        try
        {
          // The file is opened through ContextUtils from a context on the root's parent directory;
          // an IOException yields null instead of an exception.
          return ContextUtils.openSubcontext(new FileSystemContext2(rootDir.getParentFile(), environment), name, false);
        }
        catch(IOException e) 
        {
          return null;
        }
      }
      else if(this instanceof FileContext)
        return new FileArchive(file, false);
      else
        return new ZipArchiveContext(file, false);
    }
  }
}
