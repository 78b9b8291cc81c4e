package com.dorbevel.client.httpbench;

import com.dorbevel.HttpBenchmarkWorker;

import java.io.PrintStream;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>HttpBenchmark</code> is an HTTP load-testing tool. It starts a number
 * of worker threads against a target address and reports throughput and
 * latency averages.
 */
public class HttpBenchmark implements Runnable
{
  /**
   * Both streams are public and static, so all benchmark output goes wherever they currently
   * point.
   */
  public static PrintStream out = System.out;
  public static PrintStream log = System.out;
  private int intervalCount;
  private long startTime;
  private int requestCount;
  private long totalLatency;
  private DecimalFormat decimalFormat;
  public List threads;
  private int threadCount;
  private InetAddress address;
  private int port;
  private String path;
  private long cumulativeLatency = 0;
  private double cumulativePagesPerSec = 0;

  /**
   * Runs the benchmark: <code>HttpBenchmark host port path threads</code>.
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length < 4)
    {
      System.err.println("Usage: com.dorbevel.client.httpbench.HttpBenchmark host port path threads");
      return;
    }
    new HttpBenchmark(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), args[2],
                      Integer.parseInt(args[3])).run();
  }

  /**
   * Starts one worker per configured thread and returns at once; results arrive later through
   * recordLatency.
   */
  public void run()
  {
    out.println("Press <enter> to start benchmark");

    log.println("Starting...");
    // Set before any worker starts, so the first window's elapsed time counts from here.
    startTime = System.currentTimeMillis();

    for (int i = 0; i < threadCount; i++)
    {
      HttpBenchmarkWorker t = new HttpBenchmarkWorker(this);
      // Each worker is kept in threads so it can be reached after run returns.
      threads.add(t);

      new Thread(t).start();
    }
  }

  /**
   * <code>getAddress</code> returns the target address that's getting tested.
   *
   * @return an <code>InetAddress</code> value
   */
  public InetAddress getAddress()
  {
    return address;
  }

  /**
   * <code>getPort</code> returns the port on which we're talking.
   *
   * @return an <code>int</code> value
   */
  public int getPort()
  {
    return port;
  }

  /**
   * <code>recordLatency</code> receives notification from a thread that it
   * successfully responded to a single request.
   *
   * @param l a <code>long</code> value
   */
  public synchronized void recordLatency(long l)
  {
    totalLatency += l;
    requestCount++;

    // Figures are printed every 100 requests and cover only the current window. For example, 100
    // requests in 2500 ms gives 40 pages/sec.
    if (requestCount % 100 == 0)
    {
      long now = System.currentTimeMillis();
      double pagesPerSec = ((double)requestCount / (double)(now - startTime)) * 1000;
      double latency = (double)totalLatency / (double)requestCount;

      log.println("Pages/sec: " + decimalFormat.format(pagesPerSec) +
                    " Latency: " + decimalFormat.format(latency));

      // Every 2000 requests the window's figures are added to the running sums and the window
      // restarts. The reported average is therefore the mean of per-window values.
      if (requestCount % 2000 == 0)
      {
      cumulativeLatency += latency;
      cumulativePagesPerSec += pagesPerSec;

      intervalCount++;

        log.println("*** RESETTING AVERAGE "+ intervalCount 
                                         + " ***: Pages/sec: " + 
                      decimalFormat.format(cumulativePagesPerSec/intervalCount) +
                    " Latency: " + decimalFormat.format((double)cumulativeLatency/(double)intervalCount));

        // All three are reset together so the next window starts from zero.
        requestCount = 0;
        startTime = System.currentTimeMillis();
        totalLatency = 0;
      }
    }    
  }

  /**
   * <code>getPath</code> returns the path under test.
   *
   * @return a <code>String</code> value
   */
  public String getPath()
  {
    return path;
  }

  private final void initialize()
  {
    decimalFormat = new DecimalFormat("####.##");
    threads = new ArrayList();
  }

  /**
   * Creates a new <code>HttpBenchmark</code> instance.
   *
   * @param ia an <code>InetAddress</code> value
   * @param port an <code>int</code> value
   * @param path a <code>String</code> value
   * @param threadCount an <code>int</code> value
   */
  public HttpBenchmark(InetAddress ia, int port, String path, int threadCount)
  {
    initialize();

    this.address = ia;
    this.port = port;
    this.path = path;
    this.threadCount = threadCount;
  }
}
