/*
 * Walks the tree under root depth-first, returning each directory before its contents and never
 * the root itself. A lookahead keeps the next accepted file in nextFile; fileStack and indexStack
 * save the parent listing and its resume position whenever the walk descends, and are popped when
 * a listing runs out. A root that cannot be listed yields an empty iteration.
 */
package com.dorbevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over all files and directories below a root directory.
 * <p>
 * Use a ObjectFilter to reject/accept some files.
 * </p>
 **/
public class FileIterator implements Iterator
{
  protected File root;
  protected File[] currentFiles;
  protected int index;
  protected List fileStack = new ArrayList();
  protected List indexStack = new ArrayList();
  protected File nextFile;
  protected ObjectFilter filter;
  
  public FileIterator(File root, ObjectFilter filter)
  {
    this.root = root;
    this.filter = filter;
    this.currentFiles = root.listFiles();
    this.advanceToAccepted();
  }

  protected void advanceToAccepted()
  {
    // The filter is checked only after findNextFile has already descended, so children of a
    // rejected directory are still visited.
    do {findNextFile();}
    while(this.nextFile != null && this.filter != null && !this.filter.accepts(this.nextFile));
  }
  
  protected void findNextFile()
  {
    if(this.currentFiles == null)
    {
      this.nextFile = null;
      return;
    }

    while(this.index >= this.currentFiles.length)
    {
      if(this.fileStack.isEmpty())
      {
        this.nextFile = null;
        return;
      }
      this.index = ((Integer)this.indexStack.remove(this.indexStack.size()-1)).intValue();
      this.currentFiles = (File[])this.fileStack.remove(this.fileStack.size()-1);
    }
    this.nextFile = this.currentFiles[this.index++];
    if(this.nextFile.isDirectory())
    {
      this.indexStack.add(new Integer(this.index));
      this.fileStack.add(this.currentFiles);
      File[] children = this.nextFile.listFiles();
      // An unlistable directory is treated as empty, so the walk pops back on the next call.
      this.currentFiles = (children == null) ? new File[0] : children;
      this.index = 0;
    }
  }

  public boolean hasNext()
  {
    return (this.nextFile == null) ? false : true;
  }

  public Object next()
  {
    if(this.nextFile == null)
      throw new NoSuchElementException();
    File lastFile = this.nextFile;
    this.advanceToAccepted();
    return lastFile;
  }

  public void remove()
  {
    if(this.nextFile == null)
      throw new NoSuchElementException();
    // Deletes the file held in nextFile, the one next() would return, then moves past it.
    this.nextFile.delete();
    this.advanceToAccepted();
  }
}
