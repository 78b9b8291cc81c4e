package com.dorbevel;

import java.io.File;
import java.util.List;

/**
 * Accepts either only files or only directories (per the flag) whose name after
 * the first dot is in the extension list; a null list accepts any name.
 **/

public class ExtensionFileFilter2 implements ObjectFilter
{
  private List extensions;
  private boolean directories;
   
  public ExtensionFileFilter2(List extensions, boolean directories)
  {
    this.extensions = extensions;
    this.directories = directories;
  }
    
  public boolean accepts(Object o)
  {
    File f = (File)o;
    // Files of the wrong kind are rejected before the name is looked at.
    if(f.isDirectory() != this.directories)
      return false;
    
    String name = f.getName();

    // The extension is everything after the first dot, e.g. "a.tar.gz" gives "tar.gz"; a name
    // without a dot is compared whole.
    if(this.extensions != null && !this.extensions.contains(
      name.substring(name.indexOf('.')+1)))
      return false;

    return true;
  }
}
