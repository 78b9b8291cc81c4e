/*
 * Looks up localized strings in a primary bundle and uses a second bundle for keys the primary
 * does not list. When neither bundle has the key, it can return the key itself. load pairs the
 * default-locale bundle with the bundle for locale zz_ZZ of the same base name.
 */
package com.dorbevel;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class LocalizedMessages
{
  private ResourceBundle primaryBundle;
  private ResourceBundle fallbackBundle;
  private Set primaryKeys;
  private boolean returnKeyOnMissing;

  public LocalizedMessages(ResourceBundle primary, ResourceBundle fallback, boolean returnKeyOnMissing)
  {
    primaryBundle = primary;
    fallbackBundle = fallback;
    this.returnKeyOnMissing = returnKeyOnMissing;
  }

  public String getString(String key)
  {
    return lookup(key);
  }

  public String lookup(String key)
  {
    // When both fields hold the same bundle object, no key set is needed and the bundle is asked
    // directly.
    if (primaryBundle == fallbackBundle)
    {
      try
      {
        return primaryBundle.getString(key);
      }
      catch (MissingResourceException e)
      {
        if (returnKeyOnMissing)
        {
          return key;
        }
        else
        {
          throw e;
        }
      }
    }

    // The primary's keys are collected once, on the first lookup that needs them, and reused
    // afterwards. This way the primary's getString only runs for keys known to be listed, and its
    // MissingResourceException need not be caught.
    if (primaryKeys == null)
    {
      Set keys = new HashSet();
      for (Enumeration e = primaryBundle.getKeys(); e.hasMoreElements(); )
      {
        keys.add(e.nextElement());
      }
      primaryKeys = keys;
    }

    if (primaryKeys.contains(key))
    {
      return primaryBundle.getString(key);
    }
    else
    {
      try
      {
        return fallbackBundle.getString(key);
      }
      catch (MissingResourceException e)
      {
        if (returnKeyOnMissing)
        {
          return key;
        }
        else
        {
          throw e;
        }
      }
    }
  }

  public static LocalizedMessages load(String baseName)
  {
    return load(baseName, false);
  }

  public static LocalizedMessages load(String baseName, boolean returnKeyOnMissing)
  {
    ResourceBundle l1Bundle = ResourceBundle.getBundle(baseName);
    ResourceBundle l2Bundle = ResourceBundle.getBundle(baseName, new Locale("zz", "ZZ"));

    return new LocalizedMessages(l1Bundle, l2Bundle, returnKeyOnMissing);
  }
}
