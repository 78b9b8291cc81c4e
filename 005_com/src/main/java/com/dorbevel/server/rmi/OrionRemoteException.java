/*
 * A remote exception that can hold, as text, its own stack trace and its nested exception's trace
 * as printed on the far side, so a local print shows those server frames ahead of the local ones.
 * captureServerTrace records the text, receive marks the connection hop and refreshes the local
 * frames, and the printStackTrace overrides join the captured text and the local trace.
 */
package com.dorbevel.server.rmi;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.rmi.RemoteException;

public class OrionRemoteException extends RemoteException {
	public static final long serialVersionUID = 5676799332747648091L;
	private String serverStackTrace;
	private String serverDetailStackTrace;
	private Throwable orionDetail;

	public OrionRemoteException() {
	}

	public OrionRemoteException(String name) {
		super(name);
	}

	public OrionRemoteException(String name, Throwable cause) {
		super(name);
		detail = cause;
	}

	public void printStackTrace(PrintStream s) {
		this.printStackTrace(new PrintWriter(new OutputStreamWriter(s), true));
	}

	public void printStackTrace(PrintWriter w) {
		// RemoteException folds detail into its message and reports it as the cause, so detail is
		// parked in orionDetail while printing to keep the nested exception from appearing twice.
		// The finally block restores it even if printing throws.
		this.orionDetail = this.detail;
		this.detail = null;

		try {
			this.printServerTrace(w, this.serverStackTrace, this);
			if (this.orionDetail != null) {
				w.println("\n\tNested exception is:");
				this.printServerTrace(w, this.serverDetailStackTrace,
						this.orionDetail);
			}
		} finally {
			this.detail = this.orionDetail;
			this.orionDetail = null;
		}
	}

	/**
	 * With no captured text, this prints the ordinary local trace, using super's version for this
	 * object so the override is not re-entered. Otherwise the captured text replaces the header
	 * line and is followed by the local frames.
	 */
	public void printServerTrace(PrintWriter w, String stackTrace, Throwable t) {
		if (stackTrace == null)

		{
			if (t == this) {
				super.printStackTrace(w);
			} else {
				t.printStackTrace(w);
			}
		} else {
			// - print the exception string and server side stack trace
			// (printTraceBody will strip that out of the local stack trace)
			w.print(stackTrace);
			// - print rest of this exceptions stack trace
			printTraceBody(w, t);
		}
	}

	/*
	 * Call this method to capture any server-side stack-trace (local or nested)
	 * into strings for later printing.
	 */
	public void captureServerTrace() {
		// detail is parked the same way as in printStackTrace, so the captured text for this
		// exception leaves out the nested one.
		this.orionDetail = this.detail;
		this.detail = null;

		try {
			{
				CharArrayWriter caw = new CharArrayWriter();
				super.printStackTrace(new PrintWriter(caw, true));
				String trace = new String(caw.toCharArray());
				if (serverStackTrace != null) {
					// Repeated captures append, so text gathered on earlier hops is kept ahead of
					// the new frames.
					serverStackTrace += trace;
				} else {
					serverStackTrace = trace;
				}
			}

			if (this.orionDetail != null) {
				CharArrayWriter caw = new CharArrayWriter();
				orionDetail.printStackTrace(new PrintWriter(caw, true));
				String trace = new String(caw.toCharArray());
				if (serverDetailStackTrace != null) {
					serverDetailStackTrace += trace;
				} else {
					serverDetailStackTrace = trace;
				}
			}
		} finally {
			this.detail = this.orionDetail;
			this.orionDetail = null;
		}
	}

	public void receive(InetAddress source, String identity) {
		// fillInStackTrace replaces the frames with the current local call stack. The hop line
		// appended below separates the captured server frames from these local ones when they are
		// printed.
		fillInStackTrace();

		if (serverStackTrace != null) {
			serverStackTrace += "at connection to " + source + " as "
					+ identity + "\n";
		}

		if (serverDetailStackTrace != null) {
			serverDetailStackTrace += "at connection to " + source + "\n";
		}

		if (detail != null) {
			detail.fillInStackTrace();
		}
	}

	/**
	 * Prints t's local trace without its first line, the toString header, because the captured
	 * text already supplies it. removeExtra is true only while the first line is read.
	 */
	public void printTraceBody(PrintWriter w, Throwable t) {
		try {
			CharArrayWriter caw = new CharArrayWriter();
			if (t == this) {
				super.printStackTrace(new PrintWriter(caw, true));
			} else {
				t.printStackTrace(new PrintWriter(caw, true));
			}

			BufferedReader r = new BufferedReader(new CharArrayReader(caw
					.toCharArray()));
			String s;
			boolean removeExtra = true;
			while ((s = r.readLine()) != null) {
				if (removeExtra == false) {
					w.println(s);
				} else {
					removeExtra = false;
				}
			}
		} catch (IOException ioe) // Should never happen
		{
			ioe.printStackTrace(w);
		}
	}
}
