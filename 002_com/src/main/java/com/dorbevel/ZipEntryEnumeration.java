/*
 * Enumerates zip entries as name and class pairs, reading one pair ahead so hasMore only checks
 * whether a pair is waiting.
 */
package com.dorbevel;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class ZipEntryEnumeration implements NamingEnumeration
{
  protected List entries;
  protected ZipArchiveContext store;
  /**
   * Position of the next entry to read; readNext advances it.
   */
  protected int index;
  protected NameClassPair nextPair;
  protected NamingException failure;
  
  public void close(){}
  
  public Object nextElement(){
    if(nextPair == null) throw new NoSuchElementException(String.valueOf(index - 1));
    NameClassPair returnValue = nextPair;
    nextPair = readNext();
    return returnValue;
  }
  
  public ZipEntryEnumeration(List entries, ZipArchiveContext store){
    this.entries = entries;
    this.store = store;
    nextPair = readNext();
  }

  public NameClassPair readNext(){
    if(entries == null){
      return null;
    }else if(index >= entries.size()){
      return null;
    }else{
      ZipEntry entry = (ZipEntry)entries.get(index++);
      if(entry.isDirectory()){
        // Directory names end in '/', so the search starts before that slash: "a/b/" gives "b" and
        // "b/" gives "b".
        String nextName = 
          entry.getName().substring(entry.getName().lastIndexOf('/', entry.getName().length() - 2) + 1, entry.getName().length() - 1);
        return new NameClassPair(nextName, "com.dorbevel.naming.SubContext");
      }else{
        String nextClassName = "java.util.zip.ZipEntry";
        // Files keep only the part after the last slash, e.g. "a/b/c.txt" gives "c.txt".
        String nextName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
        // The reported class depends on the store type: byte arrays for ZipBindingContext, Object
        // for FileStore, ZipEntry otherwise.
        if(store instanceof ZipBindingContext){
          nextClassName = "[B";
        }else if(store instanceof FileStore){
          nextClassName = "java.lang.Object";
        }
        return new NameClassPair(nextName, nextClassName);
      }
    }
  }
  
  public boolean hasMoreElements(){
    if(nextPair == null){
      return false;
    }else{
      return true;
    }
  }
  
  public boolean hasMore(){
    return hasMoreElements();
  }
  
  public Object next() throws NamingException{
    // Once exhausted with no recorded failure, next returns null rather than throwing, unlike
    // nextElement.
    if(nextPair == null && failure != null){
      throw failure;
    }else{
      NameClassPair returnValue = nextPair;
      nextPair = readNext();
      return returnValue;
    }
  }
}
