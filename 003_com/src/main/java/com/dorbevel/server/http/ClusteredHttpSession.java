/*
 * Runs the server's HTTP session across a cluster by pushing local changes to other nodes through
 * a ClusterService. Timeout and user changes are broadcast only when the value actually changes.
 * Attribute writes and removals are broadcast as they happen, and invalidation is broadcast when
 * the caller asks for it. Values that arrive from other nodes are stored as byte arrays that start
 * with ClusterService.marker, and getAttribute turns them back into objects on first read and
 * keeps the result. Java serialization carries only the warned flag, and readObject recovers the
 * manager from the EnvironmentInputStream it reads from.
 */
package com.dorbevel.server.http;

import com.dorbevel.EnvironmentInputStream;
import com.dorbevel.WebAppContext;
import com.dorbevel.ClusterService;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.Remote;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

public class ClusteredHttpSession extends DorbevelHttpSession {
	// ~ Static fields/initializers
	// ---------------------------------------------

	public static final long serialVersionUID = 5676799332747648089L;

	// ~ Instance fields
	// --------------------------------------------------------

	/**
	 * Our cluster plugin
	 */
	protected transient ClusterService manager;

	/**
	 * The user has been warned
	 */
	public boolean warned;

	// ~ Methods
	// ----------------------------------------------------------------

	/**
	 * Set the new timeout value
	 */
	@Override
  public void setMaxInactiveInterval(int timeout) {
		// Compared before super.setMaxInactiveInterval updates maxInactiveInterval, so 1800 to
		// 1800 sends nothing while 1800 to 600 broadcasts 600.
		if (timeout != maxInactiveInterval) {
			manager.broadcastTimeout(id, timeout);
		}

		super.setMaxInactiveInterval(timeout);
	}

	/**
	 * Set an attribute value
	 */
	@Override
  public synchronized void setAttribute(String key, Object obj) {
		// In a distributable application a non-null value must be Serializable, an EJBObject, an
		// EJBHome or a byte array, and the check runs before super.setAttribute so a rejected
		// value is never stored; null passes and is stored without any broadcast.
		if (appContext.distributable && obj != null && !(obj instanceof EJBObject)
				&& !(obj instanceof Serializable) && !(obj instanceof EJBHome)
				&& !(obj instanceof byte[])) {
			throw new IllegalArgumentException(
					"Only java.io.Serializable, javax.ejb.EJBObject and javax.ejb.EJBHome instances can be bound to a session in a distributable web-application");
		}

		super.setAttribute(key, obj);

		// Serializable values and byte arrays travel with their content; a Remote value that is
		// not Serializable is announced by key only, and any other value stays local.
		if (obj instanceof Serializable || obj instanceof byte[]) {
			manager.broadcastSessionValue(id, key, obj);
		} else if (obj instanceof Remote) {
			manager.broadcastRmiSessionValue(id, key);
		}
	}

	/**
	 * Remove an attribute
	 */
	@Override
  public void removeAttribute(String key) {
		// Holding the values lock keeps the local removal and the broadcast of a null value for
		// the key together against other code that locks values.
		synchronized (values) {
			extractValue(key);
			super.removeAttribute(key);

			manager.broadcastSessionValue(id, key, null);
		}
	}

	/**
	 * Get an attribute
	 */
	@Override
  public Object getAttribute(String key) {
		Object v = findValue(key);

		if (v == null) {
			return null;
		} else if (v instanceof byte[]) {
			debugTrace("It was a byte[]");

			// Only a byte array whose first bytes equal ClusterService.marker is treated as a
			// serialized value; a shorter one or one with other leading bytes is returned as it
			// is.
			byte[] bv = (byte[]) v;

			// A serialized value starts with the cluster marker
			if (bv.length >= ClusterService.marker.length) {
				boolean flag = true;

				for (int i = 0; i < ClusterService.marker.length; i++) {
					if (bv[i] != ClusterService.marker[i]) {
						flag = false;
						break;
					}
				}

				debugTrace("Correct signature: " + flag);

				if (flag) {
					try {
						// Reads from just after the marker, with the manager's sessionHost as the
						// environment of the stream.
						v = ApplicationServer
								.readObjectFrom(new EnvironmentInputStream(
										new ByteArrayInputStream(
												bv,
												ClusterService.marker.length,
												bv.length),
										manager.sessionHost));

						// Replacing the stored bytes means later calls find the object and skip
						// deserialization, so the activation listener fires only on this first
						// read.
						putValueInternal(key, v);

						if (v instanceof HttpSessionActivationListener) {
							((HttpSessionActivationListener) v)
									.sessionDidActivate(new HttpSessionEvent(
											this));
						}
					} catch (Exception e) {
						// On failure the error is logged and the raw byte array is returned.
						appContext.log("Error deserializing session value", e);
					}
				}
			}
		}

		return v;
	}

	/**
	 * Debug trace hook for the cluster support; does nothing.
	 * 
	 * @param s
	 *            a message
	 */
	public static final void debugTrace(String s) {
	}

	/**
	 * An IOException is rethrown, while any other Throwable is logged through the manager's
	 * sessionHost and swallowed.
	 */
	private final void writeObject(ObjectOutputStream out) throws IOException {
		try {
			out.writeBoolean(this.warned);
		} catch (IOException ex) {
			throw ex;
		} catch (Throwable ex) {
			this.manager.sessionHost.log("Error writing object", ex);
		}
	}

	private final void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// When manager is null the stream must be an EnvironmentInputStream, whose transaction
		// config supplies the cluster manager; another stream type fails the cast.
		if (manager == null) {
			manager = ((EnvironmentInputStream) in).getTransactionConfig().clusterManager;
		}

		this.warned = in.readBoolean();
	}

	@Override
  protected void readState(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		super.readState(in);
	}

	/**
	 * Override the user set method
	 * 
	 * @param newUser
	 *            the new user
	 */
	@Override
  public void setUser(User newUser) {
		// Compares by reference, and sends the new user's name, or null when the user is cleared.
		if (user != newUser) {
			manager.broadcastSessionUser(id, newUser == null ? null : newUser.getName());
		}

		super.setUser(newUser);
	}

	/**
	 * Sets the user as setUser does but sends nothing to the cluster.
	 */
	public void setUserLocally(User newUser) {
		super.setUser(newUser);
	}

	@Override
  public void markInvalidated(boolean global, boolean tellTheCluster) {
		// An already invalidated session skips an invalidation that would not be broadcast, so it
		// is not run twice; when tellTheCluster is true the local step and the broadcast always
		// run.
		if (!tellTheCluster && invalidated) {
			return;
		}

		super.markInvalidated(global, tellTheCluster);

		// Tell the cluster about the invalidation
		if (tellTheCluster) {
			manager.broadcastSessionInvalidation(id);
		}
	}

	/**
	 * The protected constructor gives the session only the manager and its sessionHost as
	 * application context, and readState fills in the rest from the stream.
	 */
	public static ClusteredHttpSession readSession(ObjectInputStream in,
			ClusterService man) throws IOException, ClassNotFoundException {
		ClusteredHttpSession retVal = new ClusteredHttpSession(man);
		retVal.readState(in);
		return retVal;
	}

	protected ClusteredHttpSession(ClusterService man) {
		manager = man;
		appContext = man.sessionHost;
	}

	public ClusteredHttpSession(ClusterService man, WebAppContext wac,
			ByteString sessName, byte[] sessionId, int graceperiod) {
		super(wac, sessName, sessionId, graceperiod);
		manager = man;
	}
}
