/*
 * Contract for objects that write themselves as indented XML to a PrintWriter.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.PrintWriter;

public interface XmlWritable {
  public abstract void writeXml(PrintWriter writer, String indent) throws
      IOException;
}
