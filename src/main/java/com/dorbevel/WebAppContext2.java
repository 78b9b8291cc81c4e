/*
 * Declares no behaviour itself; an implementation answers lookups for the context name, maps paths
 * to real files and URLs, and supplies the class loader, fresh ClassCompiler instances, bean
 * introspection data, resource checks and tag library archives. The page factory and the tag
 * library lookup may throw InstantiationException.
 */
package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPPage;
import com.dorbevel.server.http.TagLibraryArchive;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Web application services used when compiling and running JSP pages.
 */
public interface WebAppContext2 {

  public String getContextName();
  public String getRealPath(String path);
  public File getRealDirectory();
  public ClassLoader getClassLoader();
  public ClassCompiler newPageInstance() throws InstantiationException;
  public JSPBeanInfo getBeanInfo(String beanName, String packageName, List attributeNames);
  public String resolvePagePath(String uri, JSPPage page);

  public URL getRootUrl();

  public String getServerInfo2();

  public URL getResource(String path);

  public boolean isResourceAvailable(String path);

  // Tag library support
  public TagLibraryArchive getTagLibrary(String uri, String tldUri) throws InstantiationException;
}
