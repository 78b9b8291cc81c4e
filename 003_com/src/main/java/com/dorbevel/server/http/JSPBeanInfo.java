package com.dorbevel.server.http;

import com.dorbevel.ApplicationContext;

import java.io.File;
import java.io.Serializable;

public class JSPBeanInfo implements java.io.Serializable
{

  public transient java.lang.Class pageImplClass;
  public transient java.lang.Class pageClass;
       // Class objects are not serialized.

  public transient ApplicationContext tagLibraries;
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
    this.pageImplClass = pageImplClass;
    this.pageClass     = pageClass;
  }

  /**
   * tagLibraries is transient, so after deserialization it must be set again before this is called
   * with a tagLibrary.
   */
  public void registerTagLibrary()
  {
      if (tagLibrary != null)
          tagLibraries.addTagLibrary(tagLibrary);
  }

}
