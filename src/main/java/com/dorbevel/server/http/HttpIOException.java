package com.dorbevel.server.http;

import java.io.IOException;

/**
 * An I/O error on an HTTP connection, such as a request body that ends early.
 */
public class HttpIOException extends IOException
{
  public HttpIOException(String message)
  {
    super(message);
  }
}
