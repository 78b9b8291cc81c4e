/*
 * A ZipArchiveContext under its own type, which ZipEntryEnumeration checks to report entries as
 * java.lang.Object.
 */
package com.dorbevel;

import java.io.File;

public class FileStore extends ZipArchiveContext
{
  public FileStore(File archive, boolean turbo){
    super(archive, turbo);
  }
}
