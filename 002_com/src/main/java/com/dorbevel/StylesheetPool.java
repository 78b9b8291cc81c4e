package com.dorbevel;

import javax.xml.transform.Source;

public class StylesheetPool
{
  public Source      source;
  public byte        data [];
  public Transformer pool [] = new Transformer [2];
  public int         poolSize;

  public StylesheetPool (byte data[])
  {
    this.data = data;
  }

  public synchronized void removeAt (int idx)
  {
    this.pool [idx] = this.pool [--poolSize];
  }

  public synchronized void add (Transformer t)
  {
    if (this.poolSize >= this.pool.length)
    {
      Transformer arr [] = new Transformer [this.pool.length * 2];
      System.arraycopy (this.pool, 0, arr, 0, this.pool.length);
      this.pool = arr;
    }
    this.pool [this.poolSize++] = t;
  }
}
