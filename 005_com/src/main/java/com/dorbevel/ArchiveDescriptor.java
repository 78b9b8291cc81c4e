/*
 * Holds an archive's naming contexts, code source and protection domain, and reads main attributes
 * from its META-INF/MANIFEST.MF. getManifestAttribute gets the manifest through
 * openManifestStream. For an in-memory archive, that method reads the entry's bytes directly.
 * Otherwise it looks the manifest up as a byte array in archiveContext.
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

/**
 * Describes an archive and gives access to its manifest.
 */
public class ArchiveDescriptor
{
  public Context archiveContext;
  public Context loaderContext;
  public CodeSource codeSource;
  public boolean loaded;
  public ProtectionDomain protectionDomain;

  @Override
  public String toString()
  {
    return "[" + this.archiveContext + "]";
  }

  public InputStream openManifestStream()
    throws IOException, NamingException
  {
    // An in-memory archive without a manifest entry gives null, and getManifestAttribute then
    // returns null instead of parsing.
    if (archiveContext instanceof MemoryArchiveContext)
    {
      ByteString b =
        ((MemoryArchiveContext) archiveContext).getArchive()
          .getEntry("META-INF/MANIFEST.MF");
      if (b != null) return new ByteArrayInputStream(b.data,
                                                     b.offset,
                                                     b.length);
      else return null;
    }
    else
    {
      // Assumes the lookup returns a byte[]; any other type fails the cast.
      return new ByteArrayInputStream((byte[]) archiveContext.lookup("META-INF/MANIFEST.MF"));
    }
  }

  public String getManifestAttribute(Attributes.Name name)
    throws IOException, NamingException
  {
    InputStream is = openManifestStream();

    if (is != null)
    {
      Manifest mf = new Manifest(is);
      Attributes atts = mf.getMainAttributes();
      return atts.getValue(name);
    }
    else
    {
      return null;
    }
  }
}
