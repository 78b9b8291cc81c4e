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

  public String getString(String paramString)
  {
    return lookupString(paramString);
  }

  public String lookupString(String paramString)
  {
    if ( this.primaryBundle == this.fallbackBundle )
      try
      {
        return this.primaryBundle.getString(paramString);
      }
      catch (MissingResourceException localMissingResourceException)
      {
        if ( !this.useKeyAsDefault )
        {
          throw localMissingResourceException;
        }

        return paramString;
      }

    if ( this.primaryKeys == null )
    {
      HashSet localHashSet = new HashSet();
      Enumeration localEnumeration = this.primaryBundle.getKeys();

      while ( localEnumeration.hasMoreElements() )
        localHashSet.add(localEnumeration.nextElement());

      this.primaryKeys = localHashSet;
    }

    if ( this.primaryKeys.contains(paramString) ) {
      return this.primaryBundle.getString(paramString);
    }
    try
    {
      return this.fallbackBundle.getString(paramString);
    }
    catch (MissingResourceException localMissingResourceException)
    {
      if ( this.useKeyAsDefault )
      {
        return paramString;
      }

      throw localMissingResourceException;
    }
  }

  public static LocalizedResources getInstance(String paramString)
  {
    return getInstance(paramString, false);
  }

  public static LocalizedResources getInstance(String paramString, boolean paramBoolean)
  {
    ResourceBundle localResourceBundle1 = ResourceBundle.getBundle(paramString);
    // the "zz_ZZ" locale selects the bundle's fallback variant
    ResourceBundle localResourceBundle2 = ResourceBundle.getBundle(paramString, new Locale("zz", "ZZ"));

    return new LocalizedResources(localResourceBundle1, localResourceBundle2, paramBoolean);
  }

  public LocalizedResources(ResourceBundle paramResourceBundle1, ResourceBundle paramResourceBundle2, boolean paramBoolean)
  {
    this.primaryBundle = paramResourceBundle1;
    this.fallbackBundle = paramResourceBundle2;
    this.useKeyAsDefault = paramBoolean;
  }
}
