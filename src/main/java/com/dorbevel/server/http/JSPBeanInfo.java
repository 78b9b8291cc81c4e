package com.dorbevel.server.http;

import com.dorbevel.WebAppContext;

import java.io.File;
import java.io.Serializable;

public class JSPBeanInfo implements java.io.Serializable
{

  public transient java.lang.Class implClass;
  public transient java.lang.Class beanClass;
       // Class objects are not serialized.

  public transient WebAppContext tagLibraryLoader;
       // the context that registers the tag library; not serialized

  public File    sourceFile;
  public long    sourceLastModified;
  public File    file;
  public long    lastModified;

  public String  tagLibrary;

  public JSPBeanInfo()
  {
  }

  public JSPBeanInfo(Class pageClass)
  {
    // The page class is also used as its own implementation class.
    this(pageClass, pageClass);
  }

  public JSPBeanInfo(Class pageClass, Class pageImplClass)
  {
    this.implClass = pageImplClass;
    this.beanClass     = pageClass;
  }

  /**
   * tagLibraryLoader is transient, so after deserialization it must be set again before this is called
   * with a tagLibrary.
   */
  public void registerTagLibrary()
  {
      if (tagLibrary != null)
          tagLibraryLoader.addTagLibrary(tagLibrary);
  }

}
