package com.dorbevel;

import javax.xml.transform.Source;

public class SourceBuffer
{
  public byte[] data;
  public Source source;
  public CachedStylesheet[] entries;
  public int count;

  public synchronized void addEntry(CachedStylesheet paramCachedStylesheet)
  {
    if ( this.count >= this.entries.length )
    {
      CachedStylesheet[] arrayOfCachedStylesheet = new CachedStylesheet[this.entries.length * 2];

      System.arraycopy(this.entries, 0, arrayOfCachedStylesheet, 0, this.entries.length);

      this.entries = arrayOfCachedStylesheet;
    }

    this.entries[(this.count++)] = paramCachedStylesheet;
  }

  public synchronized void removeAt(int paramInt)
  {
    // move the last entry into the freed slot
    this.entries[paramInt] = this.entries[(--this.count)];
  }

  private final void initEntries()
  {
    this.entries = new CachedStylesheet[2];
  }

  public SourceBuffer(byte[] paramArrayOfByte)
  {
    initEntries();
    this.data = paramArrayOfByte;
  }
}
