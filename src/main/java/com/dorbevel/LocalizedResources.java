/*
 * Looks up strings in a primary resource bundle and falls back to a second bundle for keys the
 * primary does not define, optionally returning the key itself when neither has it. getInstance
 * loads both bundles for a base name; getString and lookupString share one lookup path.
 */
package com.dorbevel;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class LocalizedResources
{
  private ResourceBundle primaryBundle;
  private ResourceBundle fallbackBundle;
  private Set            primaryKeys;
  private boolean        useKeyAsDefault;

  public String getString(String key)
  {
    return lookupString(key);
  }

  public String lookupString(String key)
  {
    // When both references name the same bundle object there is nothing to fall back to, so one
    // direct lookup decides.
    if ( this.primaryBundle == this.fallbackBundle )
      try
      {
        return this.primaryBundle.getString(key);
      }
      catch (MissingResourceException e)
      {
        if ( !this.useKeyAsDefault )
        {
          throw e;
        }

        return key;
      }

    // The primary key set is built once on first use and cached; ResourceBundle.getKeys includes
    // keys inherited from parent bundles.
    if ( this.primaryKeys == null )
    {
      HashSet keys = new HashSet();
      Enumeration keyEnumeration = this.primaryBundle.getKeys();

      while ( keyEnumeration.hasMoreElements() )
        keys.add(keyEnumeration.nextElement());

      this.primaryKeys = keys;
    }

    // Checking the set first means the primary bundle is only asked for keys it is known to have.
    if ( this.primaryKeys.contains(key) ) {
      return this.primaryBundle.getString(key);
    }
    try
    {
      return this.fallbackBundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      // A missing key yields the key itself when useKeyAsDefault is set, else the exception
      // propagates.
      if ( this.useKeyAsDefault )
      {
        return key;
      }

      throw e;
    }
  }

  public static LocalizedResources getInstance(String baseName)
  {
    return getInstance(baseName, false);
  }

  public static LocalizedResources getInstance(String baseName, boolean useKeyAsDefault)
  {
    ResourceBundle primaryBundle = ResourceBundle.getBundle(baseName);
    // the "zz_ZZ" locale selects the bundle's fallback variant
    ResourceBundle fallbackBundle = ResourceBundle.getBundle(baseName, new Locale("zz", "ZZ"));

    return new LocalizedResources(primaryBundle, fallbackBundle, useKeyAsDefault);
  }

  public LocalizedResources(ResourceBundle primaryBundle, ResourceBundle fallbackBundle, boolean useKeyAsDefault)
  {
    this.primaryBundle = primaryBundle;
    this.fallbackBundle = fallbackBundle;
    this.useKeyAsDefault = useKeyAsDefault;
  }
}
