/*
 * Pairs a byte array with a last-modified time as one serializable value. The array is kept and
 * returned as passed, without copying.
 */
package com.dorbevel.server.administration;

import java.io.Serializable;

public class RemoteData implements Serializable {
  public static final long serialVersionUID = 54434534643L;
  private byte data[];
  private long lastModified;

  public byte[] getData() {
    return data;
  }

  public long getLastModified() {
    return lastModified;
  }

  public RemoteData(byte data[], long lastModified) {
    this.data = data;
    this.lastModified = lastModified;
  }
}
