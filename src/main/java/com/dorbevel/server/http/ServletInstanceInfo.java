/*
 * A pool of instances of one servlet class, together with its config, file timestamps and state
 * flags. acquire hands out the last released pooled instance, then the single servlet field, and
 * only then creates and initializes a new instance. release pushes instances onto an array that
 * starts at four slots and doubles. destroyPool destroys the servlet field at most once, then
 * every pooled instance, and finalize calls it; acquire, release and destroyPool synchronize on
 * this object.
 */
package com.dorbevel.server.http;

import com.dorbevel.WebAppContext;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * This class represents a single instance of a servlet and stores its set up.
 *
 * Note: This actually represents an instance pool for the underlying class.
 *
 */
public class ServletInstanceInfo implements Serializable
{
	/**
	 * Initial pool capacity.
	 */
	private final static int GRANULARITY = 4;

	public Servlet servlet;
	public Servlet[] pool;
	public Class type;
	public int availableCount;
	public ServletConfig config;
	public File file;
	public long binaryLastModified;
	public File sourceFile;
	public long sourceLastModified;
	public long lastModifiedCheck;
	public boolean invalidated;
	public boolean autoReload;
	public WebAppContext application;
	public ByteString name;
	public boolean shared;
	public boolean singleThreaded;
	public boolean sandboxed;
	public boolean destroyed;
	public boolean active;
	public boolean unavailable;
	public long unavailableTime;
	public String unavailableReason;
	public Map roleNameMappings;
	public JSPPage page;

public synchronized Servlet acquire () throws ServletException, ClassNotFoundException
{
	// first check the pool...
	if (availableCount > 0)
		return pool[--availableCount];

	// now check the servlet (pool 0)
	if (servlet != null)
	{
		// The field is cleared, so this instance goes to one caller only; released instances go
		// into the pool, not back into the field.
		Servlet servlet = this.servlet;
		this.servlet = null;
		return servlet;
	}

	// create a new servlet
	try
	{
		// The class needs an accessible no-argument constructor; any failure, including one from
		// init, is thrown as ClassNotFoundException.
		Servlet servlet = (Servlet) type.newInstance ();
		servlet.init (config);
		return servlet;
	}
	catch (ClassCastException e)
	{
		throw new ClassNotFoundException (type.toString ()+" does not implement Servlet", e);
	}
	catch (Exception e)
	{
		throw new ClassNotFoundException (type.toString (), e);
	}
}

public synchronized void release (Servlet servlet)
{
	if (pool == null || availableCount >= pool.length)
	{
		// For example, a full pool of 4 grows to 8, copying the 4 existing entries.
		Servlet[] np = new Servlet[pool == null ? GRANULARITY : pool.length * 2];
		if (pool != null)
			System.arraycopy (pool, 0, np, 0, availableCount);
		pool = np;
	}

	pool[availableCount++] = servlet;
}

public void finalize ()
{
	destroyPool ();
}

public synchronized void destroyPool ()
{
	if (servlet != null)
	{
		// The destroyed flag stops the field instance from being destroyed twice.
		if (! destroyed)
			servlet.destroy ();
		destroyed = true;
	}
	if (pool != null)
	{
		try
		{
			// If one destroy throws, later entries are skipped, but the finally still empties the
			// pool.
			for (int i = 0; i < availableCount; i++)
				pool[i].destroy ();
		}
		finally
		{
			pool = null;
			availableCount = 0;
		}
	}
}
}
