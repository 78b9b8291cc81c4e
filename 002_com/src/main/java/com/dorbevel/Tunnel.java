/*
 * Contract for a two-way byte-stream link: separate input and output streams, a text description,
 * a timeout setting, the port in use, and close.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Tunnel extends AddressContainer
{
  void close() throws IOException;
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  String getDescription();
  void setTimeout(int timeout) throws IOException;
  int getPort();
}
