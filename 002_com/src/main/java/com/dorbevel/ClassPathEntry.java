/*
 * Describes one class path location as a naming context with its code source and protection
 * domain, and reads main attributes from that location's manifest: readManifestAttribute parses
 * whatever stream openManifestStream returns.
 */
package com.dorbevel;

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

public class ClassPathEntry {
  public Context context;
  public Context fallbackContext;
  public CodeSource codeSource;
  public ProtectionDomain protectionDomain;

  public String toString() {
    return "["+context+"]";
  }

  public InputStream openManifestStream() throws IOException, NamingException {
    // A file-backed store hands back a slice of a larger buffer, so the stream spans only offset
    // to offset+length, and a missing entry yields null. Any other context must return the
    // manifest from lookup as a byte array, or the cast fails.
    if(context instanceof FileBackedContext) {
      ByteString data = ((FileBackedContext)context).getStore().getEntry("META-INF/MANIFEST.MF");
      if(data != null)
        return new ByteArrayInputStream(data.data,data.offset,data.length);
      else
        return null;
    } else
      return new ByteArrayInputStream((byte[])context.lookup("META-INF/MANIFEST.MF"));
  }

  public String readManifestAttribute(Attributes.Name name) throws IOException, NamingException {
    InputStream stream = openManifestStream();
    if(stream != null) {
      Manifest manifest = new Manifest(stream);
      return manifest.getMainAttributes().getValue(name);
    } else
      return null;
  }
}
