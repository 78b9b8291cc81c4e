package com.dorbevel.client.applicationlauncher;

import com.dorbevel.ApplicationClientClassLoader;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * This class is responsible to bootstrap a ApplicationClient.
 * It fetches the AppClient-Jar from the server and invokes its Main-Class.
 */
public class ApplicationLauncher
{
	/**
	 * Usage message.
	 */
	public static final void printUsage()
	{
		System.out.println("Usage:\njava -jar applicationlauncher.jar ormi://rmi.server.example/application/clientApplicationName(.jar) username password");
	}

	/**
	 * Entry point for the ApplicationLauncher class.
	 */
	public static void main(String args[])
	throws Throwable
	{
		// Naming, security and instantiation failures are reported on stderr instead of leaving
		// main; any other exception still propagates.
		try
		{
			// check for needed arguments
			if (args.length < 3)
			{
				// The first three arguments are the URL, the username and the password. Any
				// further arguments go to the client's main.
				printUsage();
				return;
			}

			// create a proper request /authentication object
			Hashtable h = new Hashtable();

			h.put(Context.PROVIDER_URL,
				  "com.dorbevel.server.rmi.RMIInitialContextFactory");
			h.put(Context.SECURITY_PRINCIPAL,
				  args[1]);
			h.put(Context.SECURITY_CREDENTIALS,
				  args[2]);

			String url = args[0];

			if (url.length() == 0)
			{
				System.err.println("Invalid (empty) URL");
				return;
			}

			StringTokenizer st = new StringTokenizer(url, ",");
			StringBuffer urlBuffer = new StringBuffer();

			String appPath;	// Application path (i.e. RMI Namespace part)
			String jarName; // Jar (maybe fq)Jar(-Filename)
			String app; 	// Application name (i.e. simple object name)

			jarName = null;
			app = null;
			String cacheDirectory = null;

			while (st.hasMoreElements())
			{
				String token = (String)st.nextToken();

				if (urlBuffer.length() > 0)
					urlBuffer.append(",");

				int idx = token.lastIndexOf('/');
				jarName = token.substring(idx+1);

				// A token without a '/' cannot be split into a path and a jar name.
				if (idx < 0)
				{
					System.err.println("Error: Invalid URL");
					printUsage();
					return;
				}

				appPath = token.substring(0, idx);

				if (cacheDirectory == null)
				{
					cacheDirectory =
						System.getProperty("user.home")+File.separatorChar+
						".application-client-cache" + File.separatorChar+
						appPath.replace(':','_').replace('/','_');
				}


				// jarName and app are overwritten for each token, so the values from the last
				// server are the ones used.
				app = appPath.substring(appPath.lastIndexOf('/')+1);

				urlBuffer.append(appPath);
			}

			h.put(Context.PROVIDER_URL,
				  urlBuffer.toString());


			// create the connection and lookup the connctor
			Context ctx = null;

			try
			{
				ctx = new RMIInitialContextFactory().getInitialContext(h);
			}
			catch (NamingException e)
			{
				System.err.println("Communication error: "+e.getMessage());
				return;
			}

			ApplicationClientConnector c = (ApplicationClientConnector)ctx.lookup("java:comp/ApplicationClientConnector");

			// sys.prop's needed by the internal appcli, urls and factory
			System.setProperty("java.naming.provider.url",
				  urlBuffer.toString());
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
				  "com.dorbevel.server.ApplicationClientInitialContextFactory");
			System.setProperty(Context.SECURITY_PRINCIPAL,
				  args[1]);
			System.setProperty(Context.SECURITY_CREDENTIALS,
				  args[2]);

			// fetch the command parameters
			String fArgs[] = new String[args.length-3];
			// Holds the arguments after the first three; it is empty when exactly three are given.
			System.arraycopy(args,3,fArgs,0,fArgs.length);


			launchClient(c,app,jarName,fArgs,
				cacheDirectory);
		}
		catch(NamingException e)
		{
			System.err.println("Error: "+ e.getMessage());

			if (e.getRootCause() != null)
				e.getRootCause().printStackTrace(System.err);

			printUsage();
		}
		catch (SecurityException se)
		{
			System.err.println("Security error: "+ se.getMessage());
		}
		catch (InstantiationException e)
		{
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The String[] class, resolved once on first use, for looking up main(String[]).
	 */
	static Class stringArrayClass;

	/**
	 * Simply launches an AppClient-Application.
	 * @param cli - An instance of the ApplicationClientConnector.
	 * @param app - Application name
	 * @param jarName - Name of the main jar-part of the iapp
	 * @param fArgs - commandline arguments for the invocation of the AppClient
	 * @param cacheDirectory - Cache directory onto the client-data gets save
	 * @exception NamingException - Error while lookup
	 * @exception IOException - Error while reading cached data
	 * @exception InstantiationException - Error while instantiating the AppClient
	 * @exception InvocationTargetException - Error while trying to invoke the AppClient
	 */
	public static void launchClient(ApplicationClientConnector cli,
		String app, String jarName,
		String[] fArgs, String cacheDirectory)
	throws NamingException, IOException, InstantiationException, InvocationTargetException
	{
		ClassLoader cc = null;
		ApplicationClientClassLoader baseCl =
			new ApplicationClientClassLoader( Thread.currentThread().getContextClassLoader(),
				new Context[0],
				cli,
				app,
				cacheDirectory);
		cc = baseCl;
		// load the application jar

		RemoteData root = cli.getJar(jarName, baseCl.getCachedJarTimestamp(jarName));

		// A result with null data means the cached copy is used. Its bytes are read from the cache
		// and the server's last-modified time is kept.
		if (root != null)
		{
			if (root.getData() == null)
			{
				// replace dummy rootjar with byte[]
				root = new RemoteData(baseCl.readCachedJar(jarName),
					root.getLastModified());
			}
		}

		if (root == null)
		{
			throw new InstantiationException("Could not find application-client '"+jarName+"'");
		}

		// Registers the whole jar (offset 0, full length) with the loader before the main class is
		// read from it.
		baseCl.addContext(new MemoryArchiveContext(null,null,root.getData(),0,root.getData().length,false), null, null);

		String mainClassName = baseCl.getMainClass();

		if (mainClassName == null)
		{
			throw new InstantiationException("No Main-Class specified in '"+jarName+"'");
		}

		Method main;

		try
		{
			// Passing true initializes the class, so its static initializers run here under
			// baseCl.
			Class mainClass = Class.forName(mainClassName, true, baseCl);

			if (mainClass == null)
			{
				throw new InstantiationException("Main-Class '"+mainClassName+"' not found");
			}

			try
			{
				// The client's loader stays the thread context loader after main returns or
				// throws.
				Thread.currentThread().setContextClassLoader(cc);
				Class[] mainParams = new Class[1];
				if (stringArrayClass == null) try { stringArrayClass = Class.forName("[Ljava.lang.String;"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());};
				mainParams[0] = stringArrayClass;
				main = mainClass.getMethod("main", mainParams);
			}
			catch (NoSuchMethodException e)
			{
				throw new InstantiationException("main-class '" + mainClass +
					"' does not have a public static void main(String[] args) method");
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new InstantiationException("Main-Class '"+mainClassName+"' not found");
		}

		try
		{
			// main is static, so the target is null. fArgs is wrapped so it arrives as the single
			// String[] parameter rather than being taken as the argument list.
			main.invoke(null,new Object[] { fArgs } );
		}
		catch (IllegalAccessException e)
		{
			// Exceptions thrown inside main reach the caller as InvocationTargetException.
			throw new InstantiationException("Could not access main method");
		}
	}
}
