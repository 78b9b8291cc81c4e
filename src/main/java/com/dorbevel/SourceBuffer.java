/*
 * Holds raw source bytes together with a growable list of CachedStylesheet entries; additions and
 * removals synchronize on the instance.
 */
package com.dorbevel;

import javax.xml.transform.Source;

public class SourceBuffer
{
  public byte[] data;
  public Source source;
  public CachedStylesheet[] entries;
  public int count;

  public synchronized void addEntry(CachedStylesheet stylesheet)
  {
    // The array doubles when full, e.g. from 2 to 4 slots on the third addition.
    if ( this.count >= this.entries.length )
    {
      CachedStylesheet[] grown = new CachedStylesheet[this.entries.length * 2];

      System.arraycopy(this.entries, 0, grown, 0, this.entries.length);

      this.entries = grown;
    }

    this.entries[(this.count++)] = stylesheet;
  }

  /**
   * Removal takes constant time but does not keep entry order.
   */
  public synchronized void removeAt(int index)
  {
    // move the last entry into the freed slot
    this.entries[index] = this.entries[(--this.count)];
  }

  private final void initEntries()
  {
    this.entries = new CachedStylesheet[2];
  }

  public SourceBuffer(byte[] data)
  {
    initEntries();
    this.data = data;
  }
}
