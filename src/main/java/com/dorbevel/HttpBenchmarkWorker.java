/*
 * Generates load for an HTTP benchmark. The constructor builds one fixed HTTP/1.0 GET request for
 * the benchmark's path and host, with a fixed Cookie header. run opens a new socket for each
 * request, sends it, and reports each round-trip time to the benchmark. The loop has no exit of
 * its own and ends only when an exception escapes it.
 */
package com.dorbevel;

import com.dorbevel.client.httpbench.HttpBenchmark;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HttpBenchmarkWorker implements Runnable {
  private HttpBenchmark benchmark;
  private byte[] request;

  public void run() {
    byte[] buffer = new byte[64000];

    try {
      while(true) {
        Socket socket = new Socket(benchmark.getAddress(), benchmark.getPort());

        try {
          OutputStream output = socket.getOutputStream();
          long remember = System.currentTimeMillis();
          output.write(request);
          InputStream input = socket.getInputStream();
          // A single read waits only for the first chunk of the reply, up to 64000 bytes. The
          // latency therefore measures time until the first response data, not the whole body.
          input.read(buffer);
          output.close();
          input.close();
          socket.close();
          // For example, a request sent at 1000 ms whose first data arrives at 1012 ms records 12.
          remember = System.currentTimeMillis() - remember;
          benchmark.recordLatency(remember);
        }
        finally {
          // Closing in finally releases the socket when the write or read throws.
          socket.close();
        }
      }
    }
    catch(IOException e) {
      // Any IOException, such as a refused connection, ends this worker's loop permanently.
      System.err.println("IO Error: " + e.getMessage());
    }
    catch(Throwable t) {
      t.printStackTrace();
    }
  }

  public HttpBenchmarkWorker(HttpBenchmark benchmark) {
    this.benchmark = benchmark;
    StringBuffer buffer = new StringBuffer("GET ");

    buffer.append(benchmark.getPath());
    buffer.append(" HTTP/1.0");
    buffer.append("\r\n");
    buffer.append("Cookie: JSESSIONID=ABCDEFGHIJKLMNOPQRST");
    buffer.append("\r\n");
    buffer.append("Host: ");
    buffer.append(benchmark.getAddress().getHostName());
    buffer.append("\r\n");
    buffer.append("\r\n");
    request = buffer.toString().getBytes();
  }
}
