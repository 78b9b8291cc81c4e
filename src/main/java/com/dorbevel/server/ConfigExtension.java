package com.dorbevel.server;

import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Reads and writes the elements that an extension adds to the server's, an application's or a
 * web application's deployment config. The arrays of them stand in ApplicationServer.
 */
public interface ConfigExtension
{
  /**
   * True if the extension took the node; the config then skips its own handling.
   */
  public boolean handleDeploymentNode(XMLConfig config, Node node) throws InstantiationException;

  public void writeDeploymentConfig(XMLConfig config, PrintWriter writer, String indent) throws IOException;
}
