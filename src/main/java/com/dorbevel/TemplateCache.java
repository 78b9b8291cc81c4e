/*
 * Caches compiled XSLT Templates with their source file and a pool of Transformers. isUpToDate
 * compares the file's modification time with the recorded one at most once per second, and a cache
 * without a file always counts as current. borrowTransformer takes a pooled Transformer or creates
 * a new one from templates, and returnTransformer puts one back. Both are synchronized on the
 * cache. The pool starts with 4 slots and doubles when full.
 */
package com.dorbevel;

import com.dorbevel.server.http.HttpDateFormat;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

public class TemplateCache
{
  public Source source;
  public File file;
  public Templates templates;
  public String mediaType;
  public String cacheKey;
  public long lastModified;
  public long nextCheckTime;
  public Transformer[] transformerPool;
  public int pooledCount;

  public boolean isUpToDate()
  {
    long l = HttpDateFormat.getCurrentTimeLong();
    if (this.file != null)
      if (l > this.nextCheckTime)
      {
        if (this.file.lastModified() != this.lastModified)
          return false;
        // The next check time moves forward only while the file is unchanged, so a changed file
        // keeps reporting false on every call.
        this.nextCheckTime = (l + 1000L);
      }
    return true;
  }

  public synchronized Transformer borrowTransformer()
    throws TransformerConfigurationException
  {
    if (this.pooledCount > 0)
      return this.transformerPool[(--this.pooledCount)];
    return this.templates.newTransformer();
  }

  public synchronized void returnTransformer(Transformer transformer)
  {
    if (this.pooledCount >= this.transformerPool.length)
    {
      Transformer[] grown = new Transformer[this.transformerPool.length * 2];
      System.arraycopy(this.transformerPool, 0, grown, 0, this.transformerPool.length);
      this.transformerPool = grown;
    }
    this.transformerPool[(this.pooledCount++)] = transformer;
  }

  private final void initPool()
  {
    this.transformerPool = new Transformer[4];
  }

  public TemplateCache()
  {
    initPool();
  }
}
