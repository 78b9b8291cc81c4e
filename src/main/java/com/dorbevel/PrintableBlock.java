/*
 * Config node that records a line and column but writes no XML.
 */
package com.dorbevel;

import java.io.PrintWriter;

public class PrintableBlock extends ConfigNode
{
  public void writeXml (PrintWriter out, String indent)
  {
  }

  public PrintableBlock (int line, int column)
  {
    this.setLocation (line, column, -1);
  }
}
