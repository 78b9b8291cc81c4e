package com.dorbevel.server.http;

import com.dorbevel.HttpServer;

public class HttpException extends java.lang.Exception
{
  public int statusCode;

  public HttpException(int code, String message)
  {
    super(message);

    this.statusCode = code;
  }

  /**
   * With no message, statusCode indexes HttpServer.statusMessages; codes at or beyond its length
   * return null.
   */
  public String getMessage()
  {
    if (super.getMessage() != null)
      return super.getMessage();

    else if (statusCode < HttpServer.statusMessages.length)
      return HttpServer.statusMessages[statusCode];

    return null;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

}
