/*
 * Records open result sets and debug connections in two static maps, each object mapped to an
 * Exception made when it was tracked, so that exception's stack trace shows where tracking
 * happened. start2 launches one background thread that loops over lines read from standard input:
 * an empty line prints both maps and the listed dirty connections, "commit N" commits the
 * connection with id N, and any other number prints that connection's dirty and creation traces.
 * Each map is guarded by synchronizing on the map itself, and run locks openResultSets before
 * openConnections.
 */
package com.dorbevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConnectionLeakTracker implements Runnable {

	/**
	 * Set by start2; once non-null, later start2 calls start no further thread.
	 */
	private static ConnectionLeakTracker instance;
	/**
	 * Each value is an Exception whose message is the result set's toString and whose stack trace
	 * records the caller of trackResultSet.
	 */
	private static Map openResultSets = new HashMap(); // Map<ResultSet, Exception>
	private static Map openConnections = new HashMap();// Map<DebugConnection, Exception>

	/**
	 * Status lines go here, but every stack trace in this class is printed to System.err.
	 */
	public static PrintStream out = System.out;
	
	
	public static void start2() {
		if (instance == null) {
			instance = new ConnectionLeakTracker();
			new Thread(instance).start();
		}
	}
	
	public static void trackResultSet(ResultSet resultSet) {
		// A wrapper whose delegate is another wrapper of the same type gets no entry; only the
		// innermost one of such a chain, or a plain result set, is recorded.
		if (resultSet instanceof DebugResultSetWrapper && ((DebugResultSetWrapper) resultSet).delegate instanceof DebugResultSetWrapper)
			return;
		if (resultSet instanceof DebugResultSet && ((DebugResultSet) resultSet).delegate instanceof DebugResultSet)
			return;

		synchronized(openResultSets) {
			// Tracking the same set again replaces its entry, so the stored trace is the latest
			// one.
			openResultSets.put(resultSet, new Exception(resultSet.toString()));
		}
	}

	public static void untrackResultSet(ResultSet resultSet) {
		synchronized(openResultSets) {
			openResultSets.remove(resultSet);
		}
	}
	
	public static void trackConnection(DebugConnection con) {
		synchronized(openConnections) {
			openConnections.put(con, new Exception(con.toString()));
		}
	}
	
	public static void untrackConnection(DebugConnection con) {
		synchronized(openConnections) {
			openConnections.remove(con);
		}
	}
	
	public void run() {
		while (true) {
			String cmd = readCommand();
			// readCommand returns null at end of input or on an IOException, which ends the
			// thread.
			if (cmd == null)
				return;

			if (cmd.equals("")) {

				synchronized(openResultSets) {
				synchronized(openConnections) {
				out.println("Open sets: " + openResultSets);
				out.println("Open connections: "+openConnections);
				out.println("Dirty connections:");
				
				// Connections that wrap a pooled handle, another debug connection, a proxy or an
				// XA pooled connection are skipped, as are those without a dirty trace; only the
				// rest are printed.
				for (Iterator i = (openConnections.entrySet()).iterator(); i.hasNext(); ) {
					Map.Entry e = (Map.Entry) i.next();
					DebugConnection dc = (DebugConnection) e.getKey();
					
					if (dc.connection instanceof PooledConnectionHandle2)
						continue;
					if (dc.connection instanceof DebugConnection)
						continue;
					if (dc.connection instanceof ConnectionProxy)
						continue;
					if (dc.connection instanceof XaPooledConnection)
						continue;
					
					if (dc.dirtyTrace == null)
						continue;
					
					out.println(dc.toString());
				}
				}
				
				}
				
			} else if (cmd.startsWith("commit ")) {
				// The id starts after the first space: "commit 7" parses "7", while "commit  7"
				// parses " 7", fails and prints "No such connection".
				int index = cmd.indexOf(' ');
				int con;
				try {
					con = Integer.parseInt(cmd.substring(index+1));
				} catch (NumberFormatException e) {
					out.println("No such connection");
					continue;
				}
				DebugConnection o = findConnectionById(con);
				if (o != null) {
					try {
						// A commit failure is printed and the loop keeps reading commands.
						o.commit();
					} catch (SQLException e) {
						e.printStackTrace(System.err);
					}
					continue;
				}

				out.println("No such connection");
			} else {
				int con;
				try {
					// Any other line must be a bare id such as "12"; text that is not a number is
					// reported as an unknown connection.
					con = Integer.parseInt(cmd);
				} catch (NumberFormatException e) {
					out.println("No such connection");
					continue;
				}
				DebugConnection o = findConnectionById(con);
				if (o != null) {
					if(o.dirtyTrace != null) {
						out.println("####### DIRTY "+o.connection.getClass().toString() +": "+o.connection+" ##########");
						o.dirtyTrace.printStackTrace(System.err);
					}
					out.println("############# CREATED #########################");
					o.creationTrace.printStackTrace(System.err);
					continue;
				}

				out.println("No such connection");
			}
		}
	}

	/**
	 * Linear scan under the connections lock; returns the first connection with that id, or null
	 * when none matches.
	 */
	public static DebugConnection findConnectionById(int id) {
		synchronized(openConnections) {
			for (Iterator i = openConnections.keySet().iterator(); i.hasNext();) {
				DebugConnection c = (DebugConnection) i.next();
				if (c.connectionId == id)
					return c;
			}
		}
		
		return null;
	}

	/**
	 * The argument only decides whether to skip a nested wrapper; the result is true when any
	 * result set at all is tracked, not just this one.
	 */
	public static boolean hasOpenResultSets(ResultSet resultSet) {
		
		if (resultSet instanceof DebugResultSetWrapper && ((DebugResultSetWrapper) resultSet).delegate instanceof DebugResultSetWrapper)
			return false;
		if (resultSet instanceof DebugResultSet && ((DebugResultSet) resultSet).delegate instanceof DebugResultSet)
			return false;

		synchronized(openResultSets) {
			return !openResultSets.isEmpty();
		}
	}
	
	/**
	 * Prints every tracked result set's trace, then blocks the caller until a line is read from
	 * standard input.
	 */
	public static void dumpOpenResources() {

		synchronized(openResultSets) {
		out.println("*********** OPEN SETS: ************");
		for (Iterator i = openResultSets.values().iterator(); i.hasNext();)
			((Throwable) i.next()).printStackTrace(System.err);
			
		}
		readCommand();
	}

	public static String readCommand() {
		try {
			// A new reader is built on System.in for each call, and the prompt is printed before
			// each read.
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			out.println("Press enter to continue");
			return r.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
