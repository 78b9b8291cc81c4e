/*
 * Debugging aid that records open result sets and connections in static maps. Each entry's value
 * is an Exception made at registration, which captures the creator's stack. ensureStarted launches
 * a console thread that reads lines: an empty line prints both maps and the dirty connections,
 * "commit N" commits connection N, and a bare number prints that connection's stack traces. Each
 * map is guarded by its own monitor.
 */
package com.dorbevel;

public class ResourceLeakMonitor
  implements Runnable
{
  /**
   * Non-null once ensureStarted has created and started the console thread.
   */
  private static ResourceLeakMonitor instance;
  /**
   * Result set mapped to an Exception whose stack trace shows where it was registered.
   */
  private static java.util.Map openSets = new java.util.HashMap();
  private static java.util.Map openConnections = new java.util.HashMap();
  private static java.io.BufferedReader consoleReader;
  /**
   * Text reports go to this stream, while the stack traces are printed to System.err.
   */
  public static java.io.PrintStream out = System.out;

  public static void ensureStarted() {
    if (instance == null) {
      instance = new ResourceLeakMonitor();
      new Thread(instance).start();
    }
  }

  public static void registerResultSet(java.sql.ResultSet set)
  {
    // A debug wrapper around another wrapper of the same class is skipped, so a result set wrapped
    // twice is recorded only once, through its inner wrapper.
    if (((set instanceof DebugResultSet)) && (((DebugResultSet)set).resultSet instanceof DebugResultSet))
    {
      return;
    }
    if (((set instanceof DebugResultSet2)) && (((DebugResultSet2)set).resultSet instanceof DebugResultSet2))
    {
      return;
    }
    synchronized (openSets) {
      openSets.put(set, new Exception(set.toString()));
    }

  }

  public static void unregisterResultSet(java.sql.ResultSet set)
  {
    synchronized (openSets) {
      openSets.remove(set);
    }
  }

  public static void registerConnection(DebugConnection connection) {
    synchronized (openConnections) {
      openConnections.put(connection, new Exception(connection.toString()));
    }
  }

  public static void unregisterConnection(DebugConnection connection) {
    synchronized (openConnections) {
      openConnections.remove(connection);
    }
  }

  public void run()
  {
    while (true)
    {
      // readCommand returns null at end of input or on an IOException, which ends this thread.
      String s = readCommand();

      if (s == null) {
        return;
      }
      if (s.equals("")) {
        // Both locks are held so that the two maps print as one consistent snapshot.
        synchronized (openSets) {
          synchronized (openConnections) {
          out.println("Open sets: " + openSets);

          out.println("Open connections: " + openConnections);

          out.println("Dirty connections:");
          for (java.util.Iterator i = openConnections.entrySet().iterator(); i.hasNext(); )
          {
            java.util.Map.Entry entry = (java.util.Map.Entry)i.next();

            DebugConnection debugConnection = (DebugConnection)entry.getKey();

            // Connections whose delegate is one of these wrapper or managed types are left out; of
            // the rest, only those with a dirtyTrace are listed.
            if (((debugConnection.delegate instanceof LogicalConnection)) || ((debugConnection.delegate instanceof DebugConnection)) || ((debugConnection.delegate instanceof ContainerManagedConnection)) || ((debugConnection.delegate instanceof XaConnection)))
            {
              continue;
            }if (debugConnection.dirtyTrace != null) {
              out.println(debugConnection.toString());
            }
          }

        }
        }

      }
      else if (s.startsWith("commit ")) {
        // For "commit 12", spacePos is 6 and the id parsed is 12; non-numeric text leads to "No
        // such connection".
        int spacePos = s.indexOf(' ');

        DebugConnection c;
        try {
          c = findConnectionById(Integer.parseInt(s.substring(spacePos + 1)));
        } catch (NumberFormatException e) {
          c = null;
        }

        if (c != null) {
          try {
            c.commit();
          }
          catch (java.sql.SQLException ignore) {
            ignore.printStackTrace(System.err);
          }
        }
        else {
          out.println("No such connection");
        }
      } else {
        DebugConnection c;
        try {
          // Any other line is parsed whole as an id, so "7" selects connection 7, and text that is
          // not a number reports no such connection.
          c = findConnectionById(Integer.parseInt(s));
        } catch (NumberFormatException e) {
          c = null;
        }

        if (c == null) {
          out.println("No such connection");
        }
        else {
          if (c.dirtyTrace != null) {
            out.println("####### DIRTY " + c.delegate.getClass().toString() + ": " + c.delegate + " ##########");

            c.dirtyTrace.printStackTrace(System.err);
          }
          out.println("############# CREATED #########################");

          // creationTrace is printed without a null check, unlike dirtyTrace.
          c.creationTrace.printStackTrace(System.err);
        }
      }
    }
  }

  /**
   * Scans the registered connections linearly under the map lock and returns the first whose
   * connectionId matches, or null.
   */
  public static DebugConnection findConnectionById(int id) {
    DebugConnection c = null;

    synchronized (openConnections) {
    java.util.Iterator i = openConnections.keySet().iterator();
    while (i.hasNext()) {
      c = (DebugConnection)i.next();

      if (c.connectionId == id) {
        return c;
      }
    }
    }
    return null;
  }

  /**
   * Apart from the wrapper check, the argument is not used: the result is true if any result set
   * at all is registered.
   */
  public static boolean hasOpenResultSets(java.sql.ResultSet set) {
    if (((set instanceof DebugResultSet)) && (((DebugResultSet)set).resultSet instanceof DebugResultSet))
    {
      return false;
    }if (((set instanceof DebugResultSet2)) && (((DebugResultSet2)set).resultSet instanceof DebugResultSet2))
    {
      return false;
    }synchronized (openSets) {
      return !openSets.isEmpty();
    }
  }

  public static void dumpOpenSets() {
    synchronized (openSets) {
      out.println("*********** OPEN SETS: ************");

      java.util.Iterator i = openSets.values().iterator();

      while (i.hasNext()) {
        Throwable thr = (Throwable)i.next();

        thr.printStackTrace(System.err);
      } }
    // After dumping, the caller blocks until one console line is read.
    readCommand();
  }

  public static String readCommand() {
    try {
      java.io.BufferedReader reader;
      // The class lock makes all callers share one reader on System.in.
      synchronized (ResourceLeakMonitor.class) {
        if (consoleReader == null) {
          consoleReader = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        }
        reader = consoleReader;
      }

      out.println("Press enter to continue");

      return reader.readLine();
    } catch (java.io.IOException e) {
    }
    return null;
  }
}
