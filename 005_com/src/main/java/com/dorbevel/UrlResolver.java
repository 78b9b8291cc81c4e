/*
 * Turns a spec into a URL. A spec containing ":/" is taken as a full URL, and an absolute file
 * path becomes its canonical file URL. A relative spec is resolved against the base URL's
 * directory, or against the working directory when there is no base.
 */
package com.dorbevel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *
 * File based url handling, relative url resolution
 */
public class UrlResolver
{
  public static URL resolve(URL baseURL, String spec)
    throws MalformedURLException,
           IOException
  {
    URL result = null;

    if (spec.indexOf(":/") >= 0)
    {
      result = new URL(spec);
    }
    else
    {
      File f = new File(spec);
      if (f.isAbsolute())
        result = f.getCanonicalFile().toURL();
      else
      {
        String base = null;


        if (baseURL != null)
        {
          if (baseURL.getProtocol().equals("file"))
          {
            try
            {
              base = baseURL.getFile();
              // Cuts the base back to its directory. For example, "/a/b/c.xml" becomes "/a/b/".
              if (!base.endsWith("/"))
                base = base.substring(0, base.lastIndexOf('/') + 1);

              f = new File(base + spec);

              // Canonicalizing can throw IOException. That moves resolution to the external-form
              // path below.
              result = f.getCanonicalFile().toURL();
            }
            catch (IOException wrong)
            {
              // fall back to resolving against the external form
              base = null;
            }
          }

          // Reached for non-file bases, or when file resolution failed.
          if (base == null)
          {
            base = baseURL.toExternalForm();
            if (!base.endsWith("/"))
              base = base.substring(0, base.lastIndexOf('/') + 1);
            result = new URL(base + spec);
          }
        }
        else
        {
          // With no base, the spec is appended to the working directory's file URL.
          f = new File(System.getProperty("user.dir"));
          base = f.toURL().toExternalForm();
          result = new URL(base + spec);
        }
      }
    }
    return result;
  }
}
