/*
 * Plain holder pairing a byte-string name and path with a ServletInstanceInfo; it has no logic.
 */
package com.dorbevel;

import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.util.ByteString;

public class ServletEntry
{
  public ByteString nameBytes;
  public ByteString pathBytes;

  public ServletInstanceInfo servletInfo;
}
