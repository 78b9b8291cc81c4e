/*
 * Holds the compiled bytecode, static content and dependency timestamps of one JSP page, and
 * builds the servlet instance that runs it. compile hands the work to JspPageCompiler, while
 * isUpToDate and reloadChangedBeans compare the stored bean and file timestamps with the files on
 * disk. getServlet calls createServlet directly, or through a privileged action when a security
 * manager is installed. createServlet caches its result in the transient servlet field, so the
 * page class is loaded once per JSPPage until that field is lost through serialization.
 * translateLine maps a generated line back to a JSP line through the jspLines triplets, and
 * finalize destroys the cached servlet.
 */
package com.dorbevel.server.http;

import com.dorbevel.ArchiveClassLoader;
import com.dorbevel.BindingContext;
import com.dorbevel.ByteArrayClassLoader;
import com.dorbevel.JspPageCompiler;
import com.dorbevel.PrivilegedPageAction;
import com.dorbevel.ProtectedClassLoader;
import com.dorbevel.SystemProperties;
import com.dorbevel.ContextUtils;
import com.dorbevel.WebAppContext;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.jsp.HttpJspPage;

/**
 * Holds a compiled JSP page and creates the servlet instance that serves it.
 */
public class JSPPage implements Serializable
{

	public JSPBeanInfo[] beans;
	/**
	 * Transient, so it is null after deserialization and createServlet builds a new instance on
	 * the next call.
	 */
	public transient Servlet servlet; 
	/**
	 * Extra file dependencies; a timestamp mismatch in any of them makes isUpToDate fail.
	 */
	private FileDependency[] files;
	public String pageClassName;
	public transient WebAppContext application;
	public File file;
	public long lastModified;
	public long lastModifiedCheck;
	public ServletDescriptor descriptor;
	/**
	 * Static page text, set into the instance's pageContent$ or __staticContent field by
	 * createServlet.
	 */
	public byte[] pageContent;
	public byte[] classData;
        /**
         * Maps resource names such as a/b/Page.class to bytecode; createServlet fills it with the
         * single page class when it is null and the optimized loader path is not taken.
         */
        public Map innerClassData;
	public List tagLibraryNames;
	public String requestURI;
	public long lastUsed;
	/**
	 * Flat triplets (genStart, genEnd, jspStart) read by translateLine.
	 */
	public int[] jspLines;


   /**
    * @return true if one or more beans were reloaded
    */
	public boolean reloadChangedBeans ()
	{
		boolean reloaded = false;
		if (beans != null)
		{
			for (int i = 0; i < beans.length; i++)
			{
				// A bean counts as changed when its binary timestamp differs, or when a source
				// timestamp was recorded (positive) and differs from the source file.
				if ( (beans[i].lastModified != beans[i].file.lastModified ())
					|| ( (beans[i].sourceLastModified > 0)
					&& (beans[i].sourceLastModified != beans[i].sourceFile.lastModified ())))
				{
					// Every changed bean is re-registered; the loop does not stop at the first
					// change.
					beans[i].registerTagLibrary ();
					reloaded = true;
				}
			}
		}
		return reloaded;
	}

	/**
	 * 
 	 * @return whether all dependencies are unchanged since 
	 * the creation of this JSPPage instance
	 */
	public boolean isUpToDate ()
	{
		if (beans != null)
		{
			for (int i = 0; i < beans.length; i++)
			{
				if ( (beans[i].lastModified != beans[i].file.lastModified ())
				// The sourceLastModified may not have been retrieved
				|| ( (beans[i].sourceLastModified > 0)
					&& (beans[i].sourceLastModified != beans[i].sourceFile.lastModified ())))
				{
					return false;
				}
			}
		}
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].lastModified != files[i].file.lastModified ())
				{
					// A changed plain file also drops the bean list, so later calls skip the bean
					// checks entirely.
					beans = null;
					return false;
				}
			}
		}
		return true;
	}

	public static JSPPage compile (WebAppContext application, String requestURI, ServletDescriptor descriptor)
	throws java.io.IOException, JSPCompilationException
	{
		// The compiler's own JSPCompilationException is rethrown as this package's type, with no
		// source and line -1.
		JspPageCompiler compiler =
		new JspPageCompiler (application, requestURI, descriptor);
		try
		{
			return compiler.compile ();
		}
		catch (com.dorbevel.server.http.jsp.JSPCompilationException e)
		{
			throw new JSPCompilationException (e.getMessage (), null, -1);
		}
	}

	public Servlet getServlet (WebAppContext application) throws JSPCompilationException
	{
		// With no security manager the servlet is created directly, with no privileged block.
		if (System.getSecurityManager () == null)
			return createServlet (application);

		try
		{
			return (Servlet) AccessController.doPrivileged (new PrivilegedPageAction (this, application));
		}
		catch (PrivilegedActionException e)
		{
			// The privileged action's cause is unwrapped: compilation errors and runtime
			// exceptions are rethrown as they are, and any other cause is cast to Error.
			if (e.getCause () instanceof JSPCompilationException)
				throw (JSPCompilationException) e.getCause ();
			else if (e.getCause () instanceof RuntimeException)
				throw (RuntimeException) e.getCause ();
			else
				throw (Error) e.getCause ();
		}
	}

	public Servlet createServlet (WebAppContext application) throws JSPCompilationException
	{
		// Returns the cached instance, so all later calls share one servlet.
		if (this.servlet != null)
			return this.servlet;

		ProtectionDomain domain = null;
		try
		{
			// The protection domain is built from the application context's URL; an IOException
			// here becomes a compilation error.
			domain = application.getTransactionConfig ().createProtectionDomain (ContextUtils.toUrl (application.appDescriptor.getContext (), false));
		}
		catch (IOException e)
		{
			throw new JSPCompilationException ("IO Error: " + e.getMessage (), null, -1);
		}

		ClassLoader loader;
		// When there is no inner-class map and the server's isEnabled returns false, a loader
		// holding just the page class is enough; otherwise the bytecode is served from a naming
		// context, and ApplicationServer.permissions is passed only when isEnabled is true.
		if (this.innerClassData == null && ! application.hostContext.appManager.getServer ().isEnabled ()) {
		    // Single-class class data, optimized case
		    loader = new ByteArrayClassLoader (pageClassName, classData, application.getApplicationClassLoader (), domain);
		} else {
		    // Regular case with fallback to inner classes
		    if (this.innerClassData == null) {
			// Need to create a map for a single class
			this.innerClassData = new HashMap();
			// For example, pageClassName a.b.Page is stored under a/b/Page.class.
			this.innerClassData.put (this.pageClassName.replace('.','/')+".class",classData);
		    }
		    loader = new ProtectedClassLoader
		        (application.getApplicationClassLoader (), new Context[] { new BindingContext ("JSP classes", innerClassData, false) }, null, domain, application.hostContext.appManager.getServer ().isEnabled () ? ApplicationServer.permissions : null);
		}

		if (tagLibraryNames != null)
		{
			for (Iterator i = tagLibraryNames.iterator (); i.hasNext ();)
			{
				String tagLibraryName = (String) i.next ();
				try
				{
					ClassLoader tagLibClassLoader = application.getTagLibrary (requestURI, tagLibraryName).getClassLoader();
					try
					{
						// Caching is turned off on archive-backed tag library loaders, and a
						// NamingException from that call is ignored.
						if (tagLibClassLoader instanceof ArchiveClassLoader)
							((ArchiveClassLoader) tagLibClassLoader).setCachingEnabled (false);
					}
					catch (NamingException e){};
					
					// addParentLoader exists only on ByteArrayClassLoader, so any other loader is
					// wrapped once in an empty one; later tag libraries reuse that wrapper.
					if (!(loader instanceof ByteArrayClassLoader))
						loader = new ByteArrayClassLoader ("", null, loader, domain);
					((ByteArrayClassLoader) loader).addParentLoader (tagLibClassLoader);
				}
				catch (InstantiationException e)
				{
					throw new JSPCompilationException ("Error loading taglib at "
					+ tagLibraryName + ": "
					+ e.getMessage ()
					+ " (3)", null, -1);
				}
			}
		}

		try
		{
			// The page class is loaded and initialized through the assembled loader, then
			// instantiated and cast to HttpJspPage.
			HttpJspPage page = (HttpJspPage) Class.forName (pageClassName, true, loader).newInstance ();
			try
			{
			    // Static content goes into the public field pageContent$, then __staticContent as
			    // a fallback; if neither field exists, the page is kept without it.
			    page.getClass().getField ("pageContent$").set
				(page, pageContent);
			}
			catch (Throwable ex)
			{
			    try
			    {
				page.getClass().getField
				    ("__staticContent").set
				    (page, pageContent);
			    }
			    catch (Throwable exx) { }
			}

			this.servlet = page;
		}
		catch (Throwable e)
		{
			// With the debug.corruptbinary property set, bytecode that fails verification is
			// dumped to class.bin; errors writing that file are ignored.
			if (e instanceof VerifyError
			&& SystemProperties.getBooleanProperty ("debug.corruptbinary", false))
			{
				try
				{
					IOUtils.writePathBytes ("class.bin", classData);
				}
				catch (IOException io)
				{}
			}
			// Any failure leaves servlet null, so the next call tries again from the start.
			throw new JSPCompilationException ("Error creating jsp-page instance: " + e, null, -1);
		}

		return this.servlet;
	}


	protected void finalize()
	{
		if (servlet != null)
		{
			try
			{
				servlet.destroy ();
			}
			catch (Throwable e)
			{
				if (application != null)
					application.log ("Error in jsp-page's jspDestroy()", e);
			}
		}
	}

	public int translateLine (int genline)
	{
	    // With lineNumsOnly true, a line with no mapping yields -1.
	    return translateLine (jspLines, genline, true);
	}

        /**
         * Layout of the jspLines information - triplets (genStart, genEnd, jspStart). A generated
         * line in the 0-based range genStart...genEnd (inclusive) translates to
         * jspline = jspStart + (genline - genStart).
         *
         * If jspStart has the high bit set, every line of the range translates to
         * jspStart with that bit cleared.
         */
        public static final int LINESET_CHAR_MODE  = 1<<31;
        /**
         * Number of ints in each jspLines entry.
         */
        public static final int LINESET_CHUNKSIZE  = 3;

        public static int translateLine (int[] jspLines, int genline, boolean lineNumsOnly)
	{
	        // generated lines start at 1 but we use 0-based indexes...
	        genline -= 1;

	        if (jspLines == null)
		        return lineNumsOnly ? -1 : 1;

	        for (int i = 0; i < jspLines.length; i += LINESET_CHUNKSIZE)
	                if (genline >= jspLines[i] && genline <= jspLines[i+1])
			{
			        if ((jspLines[i+2] & LINESET_CHAR_MODE) != 0)
				        return jspLines[i+2] & ~LINESET_CHAR_MODE;
			        else
				        return jspLines[i+2] + (genline - jspLines[i]);
			}
	        
	        return lineNumsOnly ? -1 : 1;
	}

	/**
	 * The given arrays, list and map are stored as references, without copying.
	 */
	public JSPPage (WebAppContext application,
	String pageClassName,
	JSPBeanInfo[] beans, FileDependency[] files,
	ServletDescriptor descriptor,
	byte[] pageContent, byte[] classData,
	List tagLibraryNames,
	String requestURI,
	int[] jspLines,
	Map innerClassData)
	{
		this.application = application;
		this.pageClassName = pageClassName;
		this.beans = beans;
		this.servlet = servlet;
		this.files = files;
		this.descriptor = descriptor;
		this.pageContent = pageContent;
		this.classData = classData;
		this.tagLibraryNames = tagLibraryNames;
		this.requestURI = requestURI;
		this.jspLines = jspLines;
		this.innerClassData = innerClassData;
	}

	private static int nextId = 0;
}
