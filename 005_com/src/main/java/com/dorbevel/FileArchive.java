/*
 * A ZipArchiveContext over the given file, passing the temporary flag through unchanged.
 */
package com.dorbevel;

import java.io.File;

public class FileArchive  extends ZipArchiveContext {
  public FileArchive(File fileName, boolean temporary)
  {
    super(fileName, temporary);
  }
}
