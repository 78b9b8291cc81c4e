/*
 * Generates load against one HTTP endpoint: each pass opens a new socket, sends a fixed HTTP/1.0
 * GET with a session cookie and Host header, does one read into a 64000-byte buffer and reports
 * the elapsed milliseconds to the HttpBenchmark. The loop ends only when an exception escapes it.
 */
package com.dorbevel;

import com.dorbevel.client.httpbench.HttpBenchmark;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HttpBenchmarkWorker implements Runnable
{
  private HttpBenchmark benchmark;
  private byte[] request;
  
  public HttpBenchmarkWorker(HttpBenchmark benchmark)
  {
    this.benchmark = benchmark;
    this.request = 
      (("GET " + benchmark.getPath() + " HTTP/1.0\r\n")  +
       ("Cookie: JSESSIONID=ABCDEFGHIJKLMNOPQRST\r\n")  +
       ("Host: " + benchmark.getAddress().getHostName() + "\r\n")  +
       ("\r\n")).getBytes();
  }
  
  public void run()
  {
    byte[] buffer = new byte[64000];
    try
    {
      while(true)
      {
        Socket s = new Socket(benchmark.getAddress(), benchmark.getPort());
        try
        {
        OutputStream os = s.getOutputStream();
        // Timing starts after the connection is made, so connect time is not counted.
        long t1 = System.currentTimeMillis();
        os.write(request);
        InputStream is = s.getInputStream();
        is.read(buffer);
        os.close();
        is.close();
        s.close();
        long t2 = System.currentTimeMillis();
        benchmark.recordTime(t2-t1);
        }
        finally { s.close(); }
      }
    }
    catch(IOException ioe) { System.err.println("IO Error: " + ioe.getMessage());}
    catch(Throwable t) { t.printStackTrace();}
  }
}
