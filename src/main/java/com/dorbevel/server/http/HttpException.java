package com.dorbevel.server.http;

import com.dorbevel.WebSiteManager;

public class HttpException extends java.lang.Exception
{
  public int statusCode;

  public HttpException(int code, String message)
  {
    super(message);

    this.statusCode = code;
  }

  /**
   * With no message, statusCode indexes WebSiteManager.statusPhrases; codes at or beyond its length
   * return null.
   */
  public String getMessage()
  {
    if (super.getMessage() != null)
      return super.getMessage();

    else if (statusCode < WebSiteManager.statusPhrases.length)
      return WebSiteManager.statusPhrases[statusCode];

    return null;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

}
