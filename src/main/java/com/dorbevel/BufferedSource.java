package com.dorbevel;

import com.dorbevel.util.ByteString;

/**
 * A named source of buffered content.
 */
public interface BufferedSource {
  /**
   * Name returned from this source
   *
   */
  public String getName5();

  /**
   * The content of this source
   *
   */
  public ByteString getBuffer();
}
