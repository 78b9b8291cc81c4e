/*
 * Holds one naming context with its root context, code source and protection domain for
 * ArchiveClassLoader, and reads the context's jar manifest. codeSourceResolved records that a lazy
 * code source lookup was already tried.
 */
package com.dorbevel;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.NamingException;

public class ContextEntry
{
  public Context context;
  public Context rootContext;
  public CodeSource codeSource;
  public boolean codeSourceResolved;
  public ProtectionDomain protectionDomain;

  public ContextEntry()
  {
  }

  public String toString()
  {
    return (new StringBuffer("[")).append(context).append(']').toString();
  }

  /**
   * Memory archives return null when the manifest entry is absent. Other contexts cast the lookup
   * result to byte[], so a missing manifest raises NamingException instead of returning null.
   */
  public InputStream openManifest()
    throws IOException, NamingException
  {
    if (context instanceof MemoryArchiveContext)
    {
      ByteString bs = ((MemoryArchiveContext)context).getArchive().readEntry("META-INF/MANIFEST.MF");
      if (bs != null)
        return new ByteArrayInputStream(bs.data, bs.offset, bs.length);
      else
        return null;
    } else
    {
      return new ByteArrayInputStream((byte[])context.lookup("META-INF/MANIFEST.MF"));
    }
  }

  /**
   * Returns null when no manifest stream exists; only main attributes are read.
   */
  public String getManifestAttribute(Attributes.Name attr)
    throws IOException, NamingException
  {
    InputStream is = openManifest();
    if (is != null)
    {
      Manifest man = new Manifest(is);
      return man.getMainAttributes().getValue(attr);
    } else
    {
      return null;
    }
  }
}
