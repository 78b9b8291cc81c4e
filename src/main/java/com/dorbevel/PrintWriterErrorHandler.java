package com.dorbevel;

import com.dorbevel.util.ErrorHandler;

import java.io.PrintWriter;

public class PrintWriterErrorHandler
  implements ErrorHandler
{
  private PrintWriter writer;

  public boolean handleEvent(String paramString, int paramInt)
  {
    this.writer.println(paramString);

    if ((paramInt == 2) || (paramInt == 3))
    {
      return false;
    }

    return true;
  }

  public PrintWriterErrorHandler(PrintWriter paramPrintWriter)
  {
    this.writer = paramPrintWriter;
  }
}
