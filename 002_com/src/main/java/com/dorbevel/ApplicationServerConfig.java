/*
 * Holds the application-server configuration: handleUnknownTag and setDeploymentAttribute copy the
 * root element's child tags and attributes into fields during parsing, and initLogging then turns
 * them into live objects by deploying the global application and every listed application and by
 * loading web sites. initLogging depends on that parse having filled globalApplication,
 * applications and webSitePaths. The RMI config, global web-app and database schemas are built on
 * first request by synchronized getters and cached in fields. The JMS config is rebuilt on each
 * request. update, reload and reset clear some of these caches. writeElement writes the state back
 * as XML and leaves out values that still equal their defaults.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.naming.Context;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implements ObjectPoolSource itself, so getObjectPoolSource hands back this same instance.
 */
public class ApplicationServerConfig extends AbstractServerConfig
	implements ApplicationDescriptor, ObjectPoolSource
{
	/**
	 * Cache built by getConnectorModule from globalWebAppConfigPath; update, reload and reset set
	 * it back to null so it is rebuilt on the next request.
	 */
	protected ResourceProvider2 globalWebApp;
	protected String globalWebAppConfigPath;
	protected String autoDeployDirectory;
	protected boolean autoUnpackApplications;
	protected boolean secure;
	protected String applicationsDirectory = "../applications/";
	/**
	 * Set from the transaction-config timeout attribute, written back by writeElement and returned
	 * by getCreationTime.
	 */
	protected long transactionTimeout = 30000;
	/**
	 * Searched by getDataSourceConfig and returned by getChildren; null is treated as an empty
	 * list.
	 */
	protected List dataSources;
	protected String databaseSchemaPath;
	/**
	 * Cache of parsed schemas keyed by the location string passed to getDatabaseSchema; created on
	 * first use.
	 */
	protected Map databaseSchemas;
	/**
	 * Holds code 1, 2 or 3 as mapped by parseRecoveryProcedure; 1 ("automatic") is the default and
	 * is not written out.
	 */
	protected int recoveryProcedure = 1;

	protected String deploymentDirectory;
	/**
	 * Zero means no id yet; getVersion generates one on first call and writeElement writes the
	 * cluster tag only when this is nonzero.
	 */
	protected long clusterId;
	protected String applicationDirectory;
	protected WebSite globalSiteConfig;
	protected String globalSitePath;
	/**
	 * Deployed form of globalApplication; initLogging uses it as parent for every other
	 * application and keeps it across calls unless it must be redeployed.
	 */
	protected ApplicationConfig defaultApplication;
	protected ApplicationConfig2 globalApplication;
	/**
	 * ApplicationConfig2 entries kept unique by name through setListener; initLogging reorders
	 * them so each parent comes before its children.
	 */
	protected List applications;
	/**
	 * Keys "executable" and "classpath", filled by setCompilerProperty; null until the first
	 * property is set.
	 */
	protected Map compilerConfig;
	/**
	 * Parallel lists: the site at index i of webSites was loaded from the path at index i of
	 * webSitePaths, and every method that changes one changes the other at the same index.
	 */
	protected List webSitePaths, webSites;
	protected List libraryPaths;
	/**
	 * Text content of the max-http-connections element; also what getName returns.
	 */
	protected String maxHttpConnectionsText;
	/**
	 * The values 30, 1000000 and 10 are the defaults that reset restores and that writeElement
	 * compares against before writing the element.
	 */
	protected int socketBacklog = 30;
	protected int maxHttpConnections = 1000000;
	protected int maxConnectionsQueueTimeout = 10;
	protected boolean autoStartApplications = true;
	protected String jmsConfigPath;
	protected boolean jmsActive;
	protected JmsServerConfig jmsServerConfig;
	/**
	 * Resolved against the config URL by getTransactionLogPath.
	 */
	protected String transactionLogPath = "../persistence/transaction.state";


	protected String rmiConfigPath;
	protected boolean rmiActive;
	/**
	 * Cache filled on the first successful load in getServerInfo.
	 */
	protected RmiServerConfig rmiServerConfig;
	protected TransactionManagerConnectorDescriptor transactionManagerConnector;

	/**
	 * Returns true if the server is configured as secure.
	 */
	public synchronized boolean isSecure()
	{
		return secure;
	}

	/**
	 * Returns the socket backlog from max-http-connections, 30 by default.
	 */
	public int getActiveCount()
	{
		return socketBacklog;
	}

	/**
	 * Returns the max-connections-queue-timeout value, 10 by default.
	 */
	public int getIdleCount()
	{
		return maxConnectionsQueueTimeout;
	}

	/**
	 * Runs after parsing. It calls super first, then loads the global site, picks the unpack mode,
	 * deploys the default application, orders and deploys the listed applications, and loads web
	 * sites. The order matters because the global site must exist before web sites inherit from
	 * it, and the default application must exist before it can parent the others.
	 */
	public void initLogging()
		throws InstantiationException
	{
		super.initLogging();

		if (globalSitePath != null)
		{
			globalSiteConfig = loadWebSite(globalSitePath, this, (XMLUserManager) getUserManager());
		}

		// Unpacking is forced on unless the compiler executable is exactly "jcomp". With no
		// compiler tag at all it is on, overriding auto-unpack-applications="false".
		if (compilerConfig == null ||
			!"jcomp".equals(compilerConfig.get("executable")))
		{
			autoUnpackApplications = true;
		}

		if (globalApplication == null)
		{
			throw new InstantiationException("No global-application specified in " + this);
		}
		// Redeploys only when there is no default application, its URL or name no longer matches
		// the global application, or it reports itself updated; otherwise the earlier instance is
		// reused.
		if (defaultApplication==null ||
			!globalApplication.getUrl().equals(defaultApplication.getEffectiveUrl()) ||
			defaultApplication.isUpdated() ||
			!defaultApplication.getName3().equals(globalApplication.getName()))
		{
			try
			{
				defaultApplication = deployApplication(globalApplication, this);
			}
			catch (InstantiationException e)
			{
				throw new InstantiationException("Error instantiating default application at " + globalApplication.getUrl() + ": " + e.getMessage());
			}
		}

		if (applications != null)
		{
			// check for any out of order parents.
			int count = 0;

			boolean rerun = true;

			while (rerun)
			{
				rerun = false;
				for (int i = 0; i < applications.size(); ++i)
				{
					ApplicationConfig2 app = (ApplicationConfig2) applications.get(i);
					if (app.getParent() == null)
					{
						continue;
					}
					boolean found = false;
					for (int j = 0; j < i; j++)
					{
						if (((ApplicationConfig2) applications.get(j)).getName().equals(app.getParent()))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						// An unmatched entry in the last slot cannot move further, so its parent
						// is reported missing.
						if (i == applications.size() - 1)
						{
							throw new InstantiationException("application '" + app.getName() + "'s parent '" + app.getParent() + "' not found");
						}
						ApplicationConfig2 tempApp = (ApplicationConfig2) applications.get(i + 1);
						applications.set(i, tempApp);
						applications.set(i + 1, app);
						count++;
						rerun = true;
						// Caps swaps at ten times the list size. With A and B each naming the
						// other as parent, every pass makes one swap, so a two-entry list aborts
						// after 21 swaps.
						if (count > applications.size() * 10)
						{
							throw new InstantiationException("Circular reference between application and parent for " + app.getName() + " and " + app.getParent());
						}
					}
				}
			}

			// Deploys in the sorted order. A failing application is logged and removed, and i is
			// decremented so the entry that shifts into its slot is not skipped.
			for (int i = 0; i < applications.size(); i++)
			{
				ApplicationConfig2 app = (ApplicationConfig2) applications.get(i);
				try
				{
					app.setOwner(deployApplication(app, defaultApplication == null ?
											  (AbstractServerConfig) this : defaultApplication));
				}
				catch (InstantiationException e)
				{
					System.err.println("Error instantiating application at " + app.getUrl() + ": " + e.getMessage());
					applications.remove(i--);
				}
			}
		}

		// Rebuilds webSites from the paths, using the global site and its user manager as parent
		// when present. A failing path is removed through the iterator, so the two lists stay
		// aligned.
		if (webSitePaths != null)
		{
			webSites = new ArrayList();
			for (Iterator i = webSitePaths.iterator(); i.hasNext(); )
			{
				String path = (String) i.next();
				try
				{
					webSites.add(loadWebSite(path,
										  globalSiteConfig == null ?
										  (AbstractServerConfig) this :
										  globalSiteConfig,
										  globalSiteConfig == null ?
										  (XMLUserManager) getUserManager()	:
										  (XMLUserManager) globalSiteConfig.getUserManager()));
				}
				catch (InstantiationException e)
				{
					i.remove();
					System.err.println(e.getMessage());
				}
			}
		}
	}

	/**
	 * Handles child tags of the application-server element. Registered config extensions see each
	 * tag first, in array order, and the first one returning true consumes it; tags nobody matches
	 * go to the superclass.
	 */
	public void handleUnknownTag(Node node)
		throws InstantiationException
	{
		String n = node.getNodeName();

		if (XMLUtils.isIgnorableName(n))
		{
			return;
		}

		if (ApplicationServer.configExtensions != null)
		{
			for (int i = 0; i < ApplicationServer.configExtensions.length; i++)
			{
				if (ApplicationServer.configExtensions[i].handleConfigTag(this, node))
				{
					return;
				}
			}
		}

		// data-sources and principals are rejected here with a message telling the user to move
		// them to application.xml.
		if (n.equals("data-sources"))
		{
			throw new InstantiationException("<data-sources> tag not allowed in server.xml, move your <data-sources> tag to config/application.xml - the global application config for equivelent behaviour");
		}
		else if (n.equals("compiler"))
		{
			parseCompiler(node);
		}
		else if (n.equals("web-site"))
		{
			if (webSitePaths == null)
			{
				webSitePaths = new ArrayList();
			}
			webSitePaths.add(XMLUtils.getAttribute(node, "path"));
		}
		else if (n.equals("transaction-config"))
		{
			// A timeout that is not a valid long leaves the previous value in place.
			try
			{
				transactionTimeout = Long.parseLong(XMLUtils.getAttribute(node, "timeout"));
			}
			catch (NumberFormatException ignore)
			{
			}
		}
		else if (n.equals("global-site-config"))
		{
			globalSitePath = XMLUtils.getAttribute(node, "path");
		}
		else if (n.equals("global-web-app-config"))
		{
			globalWebAppConfigPath = XMLUtils.getAttribute(node, "path");
		}
		else if (n.equals("global-application"))
		{
			globalApplication = new ApplicationConfig2(node, getUrl(), true, true);
		}
		else if (n.equals("application"))
		{
			// setListener replaces any application with the same name, so the last application tag
			// with a given name wins.
			setListener(new ApplicationConfig2(node, getUrl(), false, autoStartApplications));
		}
		else if (n.equals("jms-config"))
		{
			parseJmsConfig(node);
		}
		else if (n.equals("rmi-config"))
		{
			parseRmiConfig(node);
		}
		else if (n.equals("cluster"))
		{
			parseCluster(node);
		}
		else if (n.equals("max-http-connections"))
		{
			try
			{
				maxHttpConnections = Integer.parseInt(XMLUtils.getAttribute(node, "value"));
			}
			catch (Exception e)
			{
			}
			maxHttpConnectionsText = XMLUtils.getStringValue(node);

			try
			{
				socketBacklog = Integer.parseInt(XMLUtils.getAttribute(node, "socket-backlog"));
			}
			catch (Exception e)
			{
			}
			try
			{
				maxConnectionsQueueTimeout = Integer.parseInt(XMLUtils.getAttribute(node, "max-connections-queue-timeout"));
			}
			catch (Exception e)
			{
			}
		}
		else if (n.equals("library"))
		{
			if (libraryPaths == null)
			{
				libraryPaths = new ArrayList();
			}
			// Splits on semicolons, tabs and line breaks, so "a.jar;b.jar" adds two entries.
			StringTokenizer tk = new StringTokenizer(XMLUtils.getAttribute(node, "path"), ";\n\r\t");
			while (tk.hasMoreElements())
			{
				libraryPaths.add(tk.nextElement());
			}
		}
		else if (n.equals("principals"))
		{
			throw new InstantiationException("Illegal tag, 'principals': The principals link tag has moved from config/server.xml to config/application.xml, please update your configuration manually or reinstall.");
		}
		else if (n.equals("transaction-manager-connector"))
		{
			transactionManagerConnector = new TransactionManagerConnectorDescriptor(node);
		}
		else
		{
			super.handleUnknownTag(node);
		}
	}

	/**
	 * Returns the default application.
	 */
	public synchronized ServerSettings2 getApplicationModule()
		throws
		InstantiationException
	{
		// Null until initLogging has deployed the global application.
		return defaultApplication;
	}

	/**
	 * Returns a ServerInfo
	 */
	public synchronized ServerInfo getServerInfo()
		throws
		InstantiationException
	{
		// Returns the cached config after the first successful load. It returns null when no
		// rmi-config path is set or it is inactive; a failed load caches nothing, so the next call
		// tries again.
		if (rmiServerConfig != null)
		{
			return rmiServerConfig;
		}
		if (rmiConfigPath == null || !rmiActive)
		{
			return rmiServerConfig; // null
		}
		try
		{
			URL url = UrlUtil.resolveUrl(getUrl(), rmiConfigPath);
			RmiServerConfig sc = new RmiServerConfig(this);
			try
			{
				sc.load(url);
			}
			catch (InstantiationException e)
			{
				throw new InstantiationException("Error parsing rmi-server config at " + url + ": " + e.getMessage());
			}
			rmiServerConfig = sc;
			return sc;
		}
		catch (MalformedURLException e)
		{
			throw new InstantiationException("Invalid URL: " + rmiConfigPath);
		}
		catch (IOException e)
		{
			throw new InstantiationException("Could not read RMI config file: " +
									   rmiConfigPath + (e.getMessage() == null ? "" : (": " + e.getMessage())));
		}
	}

	/**
	 * Returns a file context over the applications directory.
	 */
	public Context getContext()
		throws IOException
	{
		// Root of the context is the directory computed by getPath.
		return new ContentFileContext(new File(getPath()), null);
	}

	public void checkRootElement(String rootName)
		throws InstantiationException
	{
		if (!rootName.equals("application-server"))
		{
			throw new InstantiationException(getName3() + " contained a " + rootName + " file, not an application-server file as expected");
		}
	}

	/**
	 * Returns the transaction timeout.
	 */
	public synchronized long getCreationTime()
	{
		return transactionTimeout;
	}

	public synchronized void update()
		throws InstantiationException
	{
		// Clears parsed and cached state so that super.update's re-parse refills it through
		// handleUnknownTag. defaultApplication is kept, so initLogging can reuse it when nothing
		// changed.
		globalWebApp = null;
		webSitePaths = new ArrayList();
		webSites = new ArrayList();
		applications = null;

		jmsServerConfig = null;
		globalSiteConfig = null;
		super.update();
	}

	public synchronized void removeWebSite(SiteConfig sc)
	{
		for (int i = 0; i < webSites.size(); i++)
		{
			if (webSites.get(i).equals(sc))
			{
				// Works on copies so that lists handed out earlier, for example by getSessions,
				// are not changed underneath their holders. The same index is removed from both
				// lists.
				webSitePaths = new ArrayList(webSitePaths);
				webSites = new ArrayList(webSites);
				webSitePaths.remove(i);
				webSites.remove(i);
			}
		}
	}

	/**
	 * Handles attributes of the root element. secure and auto-unpack are true only for "true";
	 * auto-start is true unless the value is "false"; all these comparisons ignore case.
	 */
	public void setDeploymentAttribute(String name, String value)
		throws InstantiationException
	{
		if (name.equals("deployment-directory"))
		{
			deploymentDirectory = value;
		}
		else if (name.equals("secure"))
		{
			secure = "true".equalsIgnoreCase(value);
		}
		else if (name.equals("application-directory"))
		{
			applicationDirectory = value;
		}
		else if (name.equals("application-auto-deploy-directory"))
		{
			autoDeployDirectory = value;
		}
		else if (name.equals("auto-start-applications"))
		{
			autoStartApplications = !"false".equalsIgnoreCase(value);
		}
		else if (name.equals("recovery-procedure"))
		{
			// An unknown name throws, which fails the whole parse.
			recoveryProcedure = parseRecoveryProcedure(value);
		}
		else if (name.equals("auto-unpack-applications"))
		{
			autoUnpackApplications = "true".equalsIgnoreCase(value);
		}
		else if (name.equals("transaction-log"))
		{
			transactionLogPath = value;
		}
		else if (name.equals("default-host"))
		{
			try
			{
				// "[ALL]" in any case selects all addresses; a name that cannot be resolved is
				// ignored and the previous host stays.
				if (value.equalsIgnoreCase("[ALL]"))
				{
					setHost(HostConstants.ALL_ADDRESSES);
				}
				else
				{
					setHost(InetAddress.getByName(value));
				}
			}
			catch (UnknownHostException ignore)
			{
			}
		}
		else
		{
			super.setDeploymentAttribute(name, value);
		}
	}

	public TransactionManagerConnectorDescriptor getTransactionManagerConnector()
	{
		return transactionManagerConnector;
	}

	public synchronized DatabaseSchema getDatabaseSchema(String location)
		throws
		InstantiationException
	{
		if (databaseSchemas == null)
		{
			databaseSchemas = new HashMap();
		}
		// Returns the cached schema when present; only successful parses are cached, so a failed
		// location is tried again on the next call.
		DatabaseSchema ret = (DatabaseSchema) databaseSchemas.get(location);

		if (ret != null)
		{
			return ret;
		}

		try
		{
			if (databaseSchemaPath == null)
			{
				throw new InstantiationException("Error finding database-schema at: " + location);
			}

			// location is resolved relative to databaseSchemaPath, which is itself resolved
			// relative to this config's URL.
			URL newurl = UrlUtil.resolveUrl(UrlUtil.resolveUrl(getUrl(), databaseSchemaPath), location);
			ret = new DatabaseSchema(XMLUtils.parseDocument(IOUtils.openStream(newurl), this, location), location);
			databaseSchemas.put(location, ret);
		}
		catch (IOException e)
		{
			throw new InstantiationException("Error reading database-schema at " + location + ": " + e.getMessage());
		}

		return ret;
	}

	public synchronized long getVersion()
	{
		// Generates the id once and stores it, so later calls and writeElement see the same value.
		// The low bits come from a random int, and the four local address bytes are added at bits
		// 56, 48, 40 and 32, with byte 0 highest. If the local host cannot be looked up, only the
		// random part is used.
		if (clusterId == 0)
		{
			clusterId = new Random().nextInt();
			try
			{
				clusterId += (((long) (InetAddress.getLocalHost().getAddress()[3] & 0xff) << 32) +
							   ((long) (InetAddress.getLocalHost().getAddress()[2] & 0xff) << 40) +
							   ((long) (InetAddress.getLocalHost().getAddress()[1] & 0xff) << 48) +
							   ((long) (InetAddress.getLocalHost().getAddress()[0] & 0xff) << 56));
			}
			catch (UnknownHostException e)
			{
			}
		}
		return clusterId;
	}

	public synchronized void setClusterId(long clusterId)
	{
		this.clusterId = clusterId;
	}

	/**
	 * Stores only the attributes that are present; a missing one keeps any earlier value in
	 * compilerConfig.
	 */
	protected void parseCompiler(Node node)
		throws InstantiationException
	{
		String executable = XMLUtils.getAttribute(node, "executable");
		String classpath = XMLUtils.getAttribute(node, "classpath");
		if (executable != null)
		{
			setCompilerProperty("executable", executable);
		}
		if (classpath != null)
		{
			setCompilerProperty("classpath", classpath);
		}
	}

	public synchronized int getCapacity()
	{
		// Returns the max-http-connections value, 1000000 by default.
		return maxHttpConnections;
	}

	public ObjectPoolSource getObjectPoolSource()
	{
		return this;
	}

	public synchronized JmsServerInfo getEjbModule()
		throws InstantiationException
	{
		// Returns null when no jms-config path is set or it is inactive. Otherwise it builds and
		// loads a new JmsServerConfig on every call and stores the latest one in jmsServerConfig.
		if (jmsConfigPath == null || !jmsActive)
		{
			return null;
		}
		try
		{
			JmsServerConfig sc = new JmsServerConfig(this);

			URL url = UrlUtil.resolveUrl(getUrl(), jmsConfigPath);
			try
			{
				sc.load(url);
			}
			catch (InstantiationException e)
			{
				throw new InstantiationException("Error parsing jms-server config at " + url + ": " + e.getMessage());
			}
			jmsServerConfig = sc;
			return sc;
		}
		catch (MalformedURLException e)
		{
			throw new InstantiationException("Invalid URL: " + jmsConfigPath);
		}
		catch (IOException e)
		{
			throw new InstantiationException("Could not read JMS config file: " + jmsConfigPath + (e.getMessage() == null ? "" : (": " + e.getMessage())));
		}
	}

	public synchronized ResourceProvider2 getConnectorModule()
		throws InstantiationException
	{
		if (globalWebApp == null)
		{
			if (globalWebAppConfigPath == null)
			{
				return null;
			}

			// Built on first call with defaultApplication as its parent, so it needs initLogging
			// to have run first; the -1 argument is passed as given.
			globalWebApp = new WebAppConfig(defaultApplication, "global web-app", getUrl(), globalWebAppConfigPath, null, null, getUserManager(), -1, true, false, null, null);
		}
		return globalWebApp;
	}

	protected WebSite loadWebSite(String path, AbstractServerConfig parent, XMLUserManager xju)
		throws InstantiationException
	{
		try
		{
			// The path is resolved relative to this config's URL, and every failure is rethrown as
			// an InstantiationException naming the path.
			URL url = UrlUtil.resolveUrl(getUrl(), path);

			WebSite ret = new WebSite(parent, this, xju);
			try
			{
				ret.loadFromUrl(url);
			}
			catch (InstantiationException e)
			{
				throw new InstantiationException("Error initializing web-site at "+path+": "+e.getMessage());
			}
			return ret;
		}
		catch(MalformedURLException e)
		{
			throw new InstantiationException("Invalid URL: "+path);
		}
		catch(IOException e)
		{
			throw new InstantiationException("Could not read web-site config file: "+path);
		}
	}

	/**
	 * Writes the XML declaration and doctype, then the element.
	 */
	public void writeXml3(PrintWriter w)
		throws IOException
	{
		// Writes the declaration and doctype first, then the root element with no indent.
		w.println("<?xml version=\"1.0\"?>");
		w.println("<!DOCTYPE application-server PUBLIC \"-//Example Vendor//DTD Example Server Application-server//EN\" \"http://www.appserver.example/dtds/application-server.dtd\">");
		w.println();
		writeElement(w, "");
	}

	public void writeElement(PrintWriter w, String indent)
		throws IOException
	{
		// Each root attribute is printed on its own line, and only when it differs from its
		// default.
		w.print(indent + "<application-server");
		if (secure)
		{
			w.println(" secure=\"true\"");
		}
		if (applicationDirectory != null)
		{
			w.println(" application-directory=\"" + XMLUtils.escape(applicationDirectory) + "\"");
		}
		if (autoDeployDirectory != null)
		{
			w.println(" application-auto-deploy-directory=\"" + XMLUtils.escape(autoDeployDirectory) + "\"");
		}
		if (deploymentDirectory != null)
		{
			w.println(" deployment-directory=\"" + XMLUtils.escape(deploymentDirectory) + "\"");
		}
		// Written as the bound address's host name, and only when the bind address is not all
		// addresses.
		if (!getBindAddress().equals(HostConstants.ALL_ADDRESSES))
		{
			w.println(" default-host=\"" + getBindAddress().getHostName() + "\"");
		}
		if (!autoStartApplications)
		{
			w.println(" auto-start-applications=\"false\"");
		}
		if (recoveryProcedure != 1)
		{
			w.println(" recovery-procedure=\"" + recoveryProcedureName(recoveryProcedure) + "\"");
		}
		w.println(">");

		if (libraryPaths != null)
		{
			for (int i = 0; i < libraryPaths.size(); i++)
			{
				w.println(indent + "\t<library path=\"" + XMLUtils.escape((String) libraryPaths.get(i)) + "\" />");
			}
		}
		if (rmiConfigPath != null)
		{
			w.print(indent + "\t<rmi-config");
			if (!rmiActive)
			{
				w.print(" active=\"false\"");
			}
			w.println(" path=\"" + XMLUtils.escape(rmiConfigPath) + "\" />");
		}
		if (jmsConfigPath != null)
		{
			w.print(indent + "\t<jms-config");
			if (!jmsActive)
			{
				w.print(" active=\"false\"");
			}
			w.println(" path=\"" + XMLUtils.escape(jmsConfigPath) + "\" />");
		}
		if (databaseSchemaPath != null)
		{
			w.println(indent + "\t<data-sources path=\"" + XMLUtils.escape(databaseSchemaPath) + "\" />");
		}

		// The superclass body is written between the server's own path tags and the transaction
		// config, so the order of child elements is fixed.
		super.writeBody(w, indent + "\t");
		w.println(indent + "\t<transaction-config timeout=\"" + transactionTimeout + "\" />");

		if (globalApplication != null)
		{
			globalApplication.writeXml(w, indent + "\t");
		}
		if (applications != null)
		{
			XMLUtils.writeXmlList(applications, w, indent + "\t");
		}

		if (globalWebAppConfigPath != null)
		{
			w.println(indent + "\t<global-web-app-config path=\"" + XMLUtils.escape(globalWebAppConfigPath) + "\" />");
		}

		// The element is written when any of the three numbers differs from its default or text
		// content exists. Text produces an end tag; otherwise the element closes itself.
		if (maxHttpConnections != 1000000 || maxHttpConnectionsText != null || socketBacklog != 30 || maxConnectionsQueueTimeout != 10)
		{
			w.print(indent + "\t<max-http-connections ");
			if (maxHttpConnections != 1000000)
			{
				w.print(" value=\"" + maxHttpConnections + "\"");
			}
			if (maxConnectionsQueueTimeout != 10)
			{
				w.print(" max-connections-queue-timeout=\"" + maxConnectionsQueueTimeout + "\"");
			}
			// A negative backlog is never written.
			if (socketBacklog >= 0 && socketBacklog != 30)
			{
				w.print(" socket-backlog=\"" + socketBacklog + "\"");
			}
			if (maxHttpConnectionsText != null)
			{
				w.println(">" + maxHttpConnectionsText + "</max-http-connections>");
			}
			else
			{
				w.println(" />");
			}
		}
		if (globalSitePath != null)
		{
			w.println(indent + "\t<global-site-config path=\"" + XMLUtils.escape(globalSitePath) + "\" />");
		}
		if (webSitePaths != null)
		{
			for (int i = 0; i < webSitePaths.size(); i++)
			{
				w.println(indent + "\t<web-site path=\"" + XMLUtils.escape((String) webSitePaths.get(i)) + "\" />");
			}
		}

		if (compilerConfig != null)
		{
			w.print(indent + "\t<compiler");
			if (compilerConfig.get("executable") != null)
			{
				w.print(" executable=\"" + XMLUtils.escape(compilerConfig.get("executable").toString()) + "\"");
			}
			if (compilerConfig.get("classpath") != null)
			{
				w.print(" classpath=\"" + XMLUtils.escape(compilerConfig.get("classpath").toString()) + "\"");
			}
			w.println(" />");
		}
		if (clusterId != 0)
		{
			w.println(indent + "\t<cluster id=\"" + clusterId + "\" />");
		}
		// Each registered extension appends its own tags inside the root element.
		if (ApplicationServer.configExtensions != null)
		{
			for (int i = 0; i < ApplicationServer.configExtensions.length; i++)
			{
				ApplicationServer.configExtensions[i].writeConfig(this, w, indent + "\t");
			}
		}

		w.println(indent + "</application-server>");
	}

	public synchronized Map getProperties()
	{
		return compilerConfig;
	}

	public synchronized List getSessions()
	{
		// Returns the live list, or an immutable empty list before any sites exist.
		if (webSites == null)
		{
			return Collections.EMPTY_LIST;
		}
		return webSites;
	}

	public void reset()
	{
		// Clears parsed state before a fresh parse. This method does not touch applications,
		// defaultApplication, compiler settings, the cluster id, the transaction timeout or log
		// path, the deployment and application directories, or the auto-start flag.
		super.reset();
		globalWebAppConfigPath = null;
		globalWebApp = null;
		autoDeployDirectory = null;
		secure = false;
		dataSources = null;
		databaseSchemaPath = null;
		globalSiteConfig = null;
		globalSitePath = null;
		globalApplication = null;
		webSitePaths = null;
		webSites = null;
		libraryPaths = null;
		maxHttpConnectionsText = null;
		maxHttpConnections = 1000000;
		maxConnectionsQueueTimeout = 10;
		socketBacklog = 30;
		jmsConfigPath = null;
		jmsActive = false;
		jmsServerConfig = null;
		autoUnpackApplications = false;

		rmiConfigPath = null;
		rmiActive = false;
		rmiServerConfig = null;
	}

	/**
	 * Linear search by name; returns null when there are no data sources or none matches.
	 */
	public synchronized DataSourceConfig getDataSourceConfig(String name)
	{
		if (dataSources == null)
		{
			return null;
		}
		DataSourceConfig dsc;
		for (int i = 0; i < dataSources.size(); i++)
		{
			dsc = (DataSourceConfig) dataSources.get(i);
			if (name.equals(dsc.getName()))
			{
				return dsc;
			}
		}
		return null;
	}

	/**
	 * Drops only the cached global web app; getConnectorModule rebuilds it on the next call.
	 */
	public synchronized void reload()
	{
		globalWebApp = null;
	}

	/**
	 * Returns true if update checks are enabled and the global site config
	 * or this config has been updated.
	 */
	public boolean isUpdated()
	{
		// When update checks are off globally, this always reports unchanged, even if files have
		// changed.
		if (!XMLConfig.checkUpdates)
		{
			return false;
		}

		if (globalSiteConfig != null && globalSiteConfig.isUpdated())
		{
			return true;
		}

		return super.isUpdated();
	}

	public String getPath()
		throws IOException
	{
		// Resolves application-directory against the config URL, falling back to
		// "../applications", and returns the absolute file path.
		return new File(UrlUtil.resolveUrl(getUrl(), applicationDirectory == null ? "../applications" : applicationDirectory).getFile()).getAbsolutePath();
	}

	/**
	 * default constructor.
	 */
	public ApplicationServerConfig()
		throws IOException, SAXException,
		   InstantiationException
	{
		// Both superclass arguments are null.
		super(null, null);
	}

	/**
	 * Adds a web-site path together with its loaded config.
	 */
	public synchronized void addWebSite(String path, SiteConfig site)
	{
		if (webSitePaths == null)
		{
			webSitePaths = new ArrayList();
		}
		else
		{
			webSitePaths = new ArrayList(webSitePaths);
		}

		if (webSites == null)
		{
			webSites = new ArrayList();
		}
		else
		{
			webSites = new ArrayList(webSites);
		}

		webSitePaths.add(path);
		webSites.add(site);
	}

	public int getTimeout()
	{
		// Returns the recovery-procedure code, 1 to 3.
		return recoveryProcedure;
	}

	public String getTransactionLogPath()
		throws IOException
	{
		// Returns the file part of the log path after resolving it against the config URL.
		return UrlUtil.resolveUrl(getUrl(), transactionLogPath).getFile();
	}

	/**
	 * A missing id leaves clusterId unchanged; an id that is not a valid long throws and fails the
	 * parse.
	 */
	protected void parseCluster(Node node)
		throws
		InstantiationException
	{
		String id = XMLUtils.getAttribute(node, "id");
		if (id != null)
		{
			try
			{
				clusterId = Long.parseLong(id);
			}
			catch (NumberFormatException e)
			{
				throw new InstantiationException("Invalid cluster id: " + e.getMessage());
			}
		}
	}

	public synchronized void setCompilerProperty(String key, String value)
	{
		if (compilerConfig == null)
		{
			compilerConfig = new HashMap();
		}

		compilerConfig.put(key, value);
	}

	protected void parseRmiConfig(Node node)
		throws InstantiationException
	{
		rmiConfigPath = XMLUtils.getAttribute(node, "path");
		// Active unless the attribute is "false" in any case; a missing attribute counts as
		// active.
		rmiActive = !"false".equalsIgnoreCase(XMLUtils.getAttribute(node, "active"));
	}

	/**
	 * prepareArchive may return a different URL than the declared archive, depending on
	 * autoUnpackApplications. The application is opened from that URL, its deployment directory is
	 * set, and then its config is loaded before its previous deployment is checked.
	 */
	public ApplicationConfig deployApplication(ApplicationConfig2 config, AbstractServerConfig rootApplication)
		throws InstantiationException
	{
		if (rootApplication == null)
		{
			throw new InternalError("Parent was null");
		}

		ApplicationConfig context = null;

		URL archive = config.getUrl();


		URL newarchive = ApplicationServer.prepareArchive(archive, autoUnpackApplications, logger);

		try
		{
			ApplicationConfig appconfig;
			context = appconfig = ApplicationConfig.openApplication(config.getName(), newarchive, rootApplication, autoUnpackApplications);

			URL deploymentDirectoryUrl = config.getDeploymentDirectory();
			// The global deployment directory is used only when the application has none of its
			// own and has not named "[none]"; the path becomes deploymentDirectory + "/" + the
			// application name.
			if (deploymentDirectoryUrl == null && deploymentDirectory != null && !"[none]".equalsIgnoreCase(config.deploymentDirectoryName))
			{
				// Use the global deployment directory
				deploymentDirectoryUrl = UrlUtil.resolveUrl(getUrl(),deploymentDirectory+"/"+config.getName());
			}

			// Archives whose file ends in ".xml" get no URL context.
			if (!(newarchive.getFile().endsWith(".xml")))
			{
				appconfig.setUrlContext(ContextUtils.openUrlContext(newarchive, true));
			}
			if (deploymentDirectoryUrl != null)
			{
				appconfig.setDeploymentDirectory(deploymentDirectoryUrl);
			}
			appconfig.loadConfig();
			appconfig.checkPreviousDeployment();
		}
		catch (IOException ioee)
		{
			throw new InstantiationException("Error reading archive at " + newarchive + ": " + ioee.getMessage());
		}
		finally
		{
			// Runs even on error. When prepareArchive substituted a URL, the opened application's
			// config URL is pointed back at the declared archive.
			if (archive != newarchive && context != null)
			{
				context.setConfigUrl(archive);
			}
		}
		return context;
	}

	/**
	 * Matching ignores case, so "Prompt" gives 2; any other text throws.
	 */
	public static int parseRecoveryProcedure(String value)
		throws InstantiationException
	{
		if (value.equalsIgnoreCase("automatic"))
		{
			return 1;
		}
		if (value.equalsIgnoreCase("prompt"))
		{
			return 2;
		}
		if (value.equalsIgnoreCase("ignore"))
		{
			return 3;
		}
		throw new InstantiationException("Unknown recovery-procedure: " + value);
	}

	/**
	 * The inverse of parseRecoveryProcedure; any code outside 1 to 3 throws
	 * IllegalArgumentException.
	 */
	public static String recoveryProcedureName(int value)
	{
		switch (value)
		{
			case 1:
				return "automatic";
			case 2:
				return "prompt";
			case 3:
				return "ignore";
			default:
				throw new IllegalArgumentException("Illegal recovery-procedure: " + value);
		}
	}

	protected  String getDtdResourcePath()
	{
		return "META-INF/application-server.dtd";
	}

	protected void parseJmsConfig(Node node)
		throws InstantiationException
	{
		jmsConfigPath = XMLUtils.getAttribute(node, "path");
		jmsActive = !"false".equalsIgnoreCase(XMLUtils.getAttribute(node, "active"));
	}

	public synchronized List getChildren()
	{
		// Returns the live data source list, or an immutable empty list.
		if (dataSources == null)
		{
			return Collections.EMPTY_LIST;
		}
		return dataSources;
	}

	/**
	 * Builds a new WebAppConfig on every call with nothing cached; the last two constructor
	 * arguments are always null.
	 */
	public synchronized WebAppConfig createWebApplication(ApplicationConfig parent, String path, boolean active, URL configUrl, String warUrl, WebAppConfig copy, String context, UserManager userManager, long creationTime, boolean ownerConfig)
		throws InstantiationException
	{
		WebAppConfig w = new WebAppConfig(parent, path, configUrl, warUrl, copy, context, userManager, creationTime, ownerConfig, active, null, null);

		return w;
	}

	public synchronized boolean isEnabled2()
	{
		// Returns the auto-start-applications flag, true unless set to "false".
		return autoStartApplications;
	}

	public synchronized void setName(String name)
	{
		// Removes any application whose name equals the argument; nothing is renamed.
		if (applications != null)
		{
			for (int i = 0; i < applications.size(); i++)
			{
				if (((ApplicationConfig2) applications.get(i)).getName().equals(name))
				{
					applications.remove(i);
				}
			}
		}
	}

	public synchronized String getName()
	{
		// Returns the text content of max-http-connections, not a configuration name.
		return maxHttpConnectionsText;
	}

	public String getAutoDeployDirectoryPath()
		throws IOException
	{
		// Returns null when no auto-deploy directory is set; otherwise the absolute file path
		// resolved against the config URL.
		if (null != autoDeployDirectory)
		{
			return new File(UrlUtil.resolveUrl(getUrl(), autoDeployDirectory).getFile()).getAbsolutePath();
		}
		else
		{
			return null;
		}
	}

	public synchronized List getModules()
		throws
		InstantiationException
	{
		// Returns the live application list, or an immutable empty list when none is configured.
		if (applications == null)
		{
			return Collections.EMPTY_LIST;
		}

		return applications;
	}

	/**
	 * Expands each library entry in order and concatenates the URLs; with no library tags it
	 * returns an empty array.
	 */
	public synchronized URL[] getClassPath()
	{
		if (libraryPaths == null)
		{
			return new URL[0];
		}

		List v = new ArrayList();
		for (int i = 0; i < libraryPaths.size(); i++)
		{
			v.addAll(Arrays.asList(UrlUtil.expandClassPath((String) libraryPaths.get(i), getClass2())));
		}

		return (URL[]) v.toArray(new URL[v.size()]);
	}

	/**
	 * Drops any same-named entry and appends the new one at the end, so a replaced application
	 * changes position; initLogging's ordering pass later restores parent-before-child order.
	 */
	public synchronized void setListener(ApplicationConfig2 ac)
	{
		if (applications != null)
		{
			for (int i = 0; i < applications.size(); i++)
			{
				if (((ApplicationConfig2) applications.get(i)).getName().equals(ac.getName()))
				{
					applications.remove(i);
				}
			}
		}
		else
		{
			applications = new ArrayList();
		}
		applications.add(ac);
	}
}
