/*
 * File chooser filter that accepts directories and any file whose lowercased extension was added.
 * It builds a description listing those extensions, caching it until an extension or the base
 * description changes.
 */
package com.dorbevel;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter3 extends FileFilter
{
  private static String typeUnknownText = "Type Unknown";
  private static String hiddenFileText = "Hidden File";

  private Map extensions = null;
  private String baseDescription = null;
  private String cachedDescription = null;
  private boolean useBaseDescription = true;

  public void addExtension(String ext)
  {
    if (extensions == null)
      extensions = new HashMap(5);
    // Pass the extension without its dot, for example rar, since getExtension strips the dot. Keys
    // are lowercased, and duplicates collapse because the map serves only as a set.
    extensions.put(ext.toLowerCase(), this);
    cachedDescription = null;
  }

  public String getDescription()
  {
    if (cachedDescription == null)
    {
      if (baseDescription == null || isUseBaseDescription())
      {
        // With base Archives and extensions jar and rar this gives Archives (.jar, .rar), in
        // HashMap order. With no base and no extensions it gives ().
        cachedDescription = (baseDescription != null) ? baseDescription + " (" : "(";

        Iterator iterator = extensions.keySet().iterator();
        if (iterator.hasNext())
        {
          cachedDescription += "." + (String)iterator.next();
          while (iterator.hasNext())
          {
            cachedDescription += ", ." + (String)iterator.next();
          }
        }
        cachedDescription += ")";
      }
      else
      {
        cachedDescription = baseDescription;
      }
    }
    return cachedDescription;
  }

  public void setBaseDescription(String description)
  {
    baseDescription = description;
    cachedDescription = null;
  }

  public boolean isUseBaseDescription()
  {
    return useBaseDescription;
  }

  public ExtensionFileFilter3()
  {
    extensions = new HashMap();
  }

  public boolean accept(File f)
  {
    if (f != null)
    {
      // Directories always pass, so the chooser can navigate into them.
      if (f.isDirectory())
      {
        return true;
      }
      String extension = getExtension(f);
      if (((extension != null) && (extensions.get(getExtension(f)) != null)))
      {
        return true;
      }
    }
    return false;
  }

  /*
   * Get the extension of a file.
   */
  public String getExtension(File f)
  {
    if (f != null)
    {
      String filename = f.getName();
      int i = filename.lastIndexOf('.');
      // A dot at index 0, as in .profile, or at the end gives no extension. Otherwise the text
      // after the last dot is lowercased, so Data.RAR gives rar.
      if ((i > 0) && (i < filename.length() - 1))
      {
        return filename.substring(i + 1).toLowerCase();
      }
    }
    return null;
  }
}
