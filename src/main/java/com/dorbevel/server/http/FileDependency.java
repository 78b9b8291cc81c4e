package com.dorbevel.server.http;

import java.io.File;

/**
 * A file a compiled page depends on, with its modification time when the page was compiled.
 */
public class FileDependency
{
  public File file;
  public long lastModified;

  public FileDependency(File file)
  {
    this.file = file;
    this.lastModified = file.lastModified();
  }
}
