package com.dorbevel.server.http;

import java.io.FileNotFoundException;

/**
 * The source of a JSP page is not there.
 */
public class JSPFileNotFoundException extends FileNotFoundException
{
  public JSPFileNotFoundException(String path)
  {
    super(path);
  }
}
