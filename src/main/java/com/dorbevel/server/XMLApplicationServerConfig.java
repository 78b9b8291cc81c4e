/*
 * Holds the application-server settings read from an XML document and turns them into loaded
 * sub-configurations. The superclass drives parsing: applyDeploymentAttribute takes the root
 * element's attributes and parseDeploymentNode takes each child element, filling the path and flag
 * fields. onDeploymentLoaded then loads, in this order, the global site config, the global
 * application, the other applications (parents first) and the web-site configs. The JMS, RMI and
 * global web-app configs are built only when asked for, and the RMI and web-app ones are then
 * cached. writeXml turns the fields back into an application-server document and leaves out values
 * that equal their defaults, while update clears the loaded state before the superclass reloads.
 */
package com.dorbevel.server;

import com.dorbevel.ApplicationDescriptor;
import com.dorbevel.ApplicationInfo2;
import com.dorbevel.ClusterNodeInfo;
import com.dorbevel.JmsDestinationStore;
import com.dorbevel.Pool;
import com.dorbevel.ServerSite;
import com.dorbevel.WebAppDeployment;
import com.dorbevel.WebModule;
import com.dorbevel.ContextUtils;
import com.dorbevel.FileSystemContext;
import com.dorbevel.Endpoint;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.io.IOUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.corba.deployment.ORBConfig;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.jms.XMLJMSServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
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

public class XMLApplicationServerConfig extends XMLServerConfig
    implements ApplicationDescriptor, ServerSite
{
    /**
     * Taken from the path attribute of global-web-app-config. getResourceDescriptor turns it into
     * globalWebAppSettingsConfig on first use.
     */
    protected String globalWebAppSettingsPath;
    /**
     * Built lazily by getResourceDescriptor and cached. update and reload set it back to null so
     * the next call rebuilds it from globalWebAppSettingsPath.
     */
    protected Pool globalWebAppSettingsConfig;
    protected String defaultApplicationsDirectoryPath;
    /**
     * Milliseconds. initDefaults sets 30 * 1000, a transaction-config timeout replaces it,
     * writeXml always writes it and getLastModified returns it.
     */
    protected long transactionTimeout;
    protected List dataSources;
    protected String dataSourcesPath;
    /**
     * Cache of parsed schemas keyed by the name passed to getDatabaseSchema. It is created on
     * first lookup, and a failed parse leaves no entry behind.
     */
    protected Map databaseSchemas;
    /**
     * Holds 1, 2 or 3, the codes produced by parseRecoveryProcedure for automatic, prompt and
     * ignore. initDefaults sets 1, and writeXml leaves the attribute out while it is still 1.
     */
    protected int recoveryProcedure;

    protected String autoDeploymentDirectoryPath;
    protected String applicationUnpackDirectoryPath;

    protected int verbosityLevel;
    protected boolean autoStartApplications;

    /**
     * Base for per-application deployment URLs. loadEnterpriseArchive resolves this value plus "/"
     * plus the application name when an application names no deployment URL of its own.
     */
    protected String deploymentContextPath;

    /**
     * Zero means no id has been set. getTimestamp then makes one up and stores it, and writeXml
     * writes a cluster element only when the value is non-zero.
     */
    protected long clusterID;

    protected String applicationDirectory;
    protected XMLHttpSiteConfig defaultSiteConfig;
    protected String defaultSiteConfigPath;
    protected EnterpriseArchive defaultApplicationConfig;
    /**
     * Built from the global-application element and required by onDeploymentLoaded. A later
     * global-application element replaces an earlier one.
     */
    protected ApplicationInfo2 defaultApplicationConfigReference;
    /**
     * One entry per application name, kept unique by addListener. onDeploymentLoaded reorders it
     * so that every entry with a parent name comes after the entry with that name.
     */
    protected List applicationConfigReferences;

    /**
     * Keys are executable, classpath, nowarn and debug, set from the compiler element.
     * onDeploymentLoaded reads executable to decide whether archives must be unpacked.
     */
    protected Map compilerSettings;

    /**
     * Kept index-aligned with siteConfigs once onDeploymentLoaded has run: a path whose load fails
     * is removed here, and addSiteConfig and register always change both lists at the same index.
     */
    protected List siteConfigPaths;
    /**
     * Stays null until onDeploymentLoaded loads each path. addSiteConfig and register replace it
     * with a new copy instead of changing it in place, so a list already returned by
     * getFilterDescriptors does not change under its holder.
     */
    protected List siteConfigs;
    protected boolean secure;

    /**
     * Class-path entries, one per token of each library element's path attribute. getClassPath
     * expands them against getBaseUrl.
     */
    protected List libraryPaths;

    /**
     * Taken from the text content of the max-http-connections element. writeXml writes it back as
     * that element's body.
     */
    protected String maxHttpConnectionsRedirectURL;
    protected int httpSocketBacklog; // default 30
    protected int maxHttpConnections; // default = 1000000
    protected int maxHttpConnectionQueueTimeout; // default = 10

    protected String jmsServerPath;
    protected boolean jmsServerActive;
    protected XMLJMSServerConfig jmsServerConfig;

    protected String transactionLogFile;


    protected String rmiServerPath;
    protected boolean rmiServerActive;
    protected XMLRMIServerConfig rmiServerConfig;

    protected ORBConfig orbConfig;

    /**
     * Whatever the auto-unpack-applications attribute says, onDeploymentLoaded sets this to true
     * unless the compiler executable is "jcomp".
     */
    protected boolean autoUnpackEnterpriseArchives;

    protected TransactionManagerConnectorDescriptor transactionManagerConnector;

    /**
     * Puts the settings that parsing fills back to null, false or their defaults before a new
     * parse. transactionTimeout, recoveryProcedure, autoStartApplications, clusterID and
     * compilerSettings are not touched here and keep their current values.
     */
    protected void clearAttributes()
    {
        super.clearAttributes();

        globalWebAppSettingsPath = null;
        globalWebAppSettingsConfig = null;

        autoDeploymentDirectoryPath = null;
        applicationUnpackDirectoryPath = null;

        secure = false;

        dataSources = null;
        dataSourcesPath = null;

        defaultSiteConfig = null;
        defaultSiteConfigPath = null;

        defaultApplicationConfigReference = null;

        siteConfigPaths = null;
        siteConfigs = null;

        libraryPaths = null;

        maxHttpConnectionsRedirectURL = null;
        maxHttpConnections = 1000000;
        maxHttpConnectionQueueTimeout = 10;
        httpSocketBacklog = 30;

        jmsServerPath = null;
        jmsServerActive = false;
        jmsServerConfig = null;

        autoUnpackEnterpriseArchives = false;

        rmiServerPath = null;
        rmiServerActive = false;
        rmiServerConfig = null;
    }

    public String getTransactionLogFilePath() throws IOException
    {
        // A relative transactionLogFile, such as the default "../persistence/transaction.state",
        // is resolved against getRootUrl() and returned as the URL's file part.
        return ClassPathUtils.resolveUrl(getRootUrl(),this.transactionLogFile).getFile();
    }

    public void applyDeploymentAttribute(String key, String value)
        throws InstantiationException
    {
        // Maps each root-element attribute to a field, and unknown keys fall through to the
        // superclass. secure and auto-unpack-applications become true only for "true", while
        // auto-start-applications stays true for any value except "false", in any letter case. An
        // unknown recovery-procedure name throws and so fails the load.
        if (key.equals("deployment-directory"))
            deploymentContextPath = value;
        else if (key.equals("secure"))
            secure = "true".equalsIgnoreCase(value);
        else if (key.equals("application-directory"))
            applicationDirectory = value;
        else if (key.equals("application-auto-deploy-directory"))
            autoDeploymentDirectoryPath = value;
        else if (key.equals("application-unpack-directory"))
            applicationUnpackDirectoryPath = value;
        else if (key.equals("auto-start-applications"))
            autoStartApplications = !"false".equalsIgnoreCase(value);
        else if (key.equals("recovery-procedure"))
            recoveryProcedure = parseRecoveryProcedure(value);
        else if (key.equals("auto-unpack-applications"))
            autoUnpackEnterpriseArchives = "true".equalsIgnoreCase(value);
        else if (key.equals("transaction-log"))
            this.transactionLogFile = value;
        else if (key.equals("default-host"))
        {
            try
            {
                // "[ALL]" binds to the wildcard address, and anything else goes through a hostname
                // lookup. When the lookup fails the exception is swallowed and the address keeps
                // its earlier value.
                if (value.equalsIgnoreCase("[ALL]"))
                    setAddress(Endpoint.wildcardAddress);
                else
                    setAddress(InetAddress.getByName(value));
            }
            catch (UnknownHostException uhe)
            {
            }
        }
        else
            super.applyDeploymentAttribute(key, value);
    }

    protected void onDeploymentLoaded()
        throws InstantiationException
    {
        // The superclass finishes its own loading first, so getUserManager and getRootUrl are
        // ready for the steps below.
        super.onDeploymentLoaded();

        // The global site config is loaded before the web-site configs because each of those uses
        // it, when it exists, as its parent and source of users.
        if (defaultSiteConfigPath != null)
                defaultSiteConfig = loadSiteConfig(defaultSiteConfigPath,
                    this,
                    (XMLUserManager)getUserManager());

        if (compilerSettings != null &&
            "jcomp".equals(compilerSettings.get("executable")))
        {
            // we do not have to autounpack the archives as we are using jcomp
        }
        else
        {
            // Every compiler except jcomp needs the archives unpacked, so later
            // loadEnterpriseArchive calls all resolve an unpack directory.
            autoUnpackEnterpriseArchives = true;
        }

        // A global-application element is mandatory, and without one the whole server
        // configuration fails to load.
        if (defaultApplicationConfigReference == null)
        {
                throw new InstantiationException
                ("No global-application specified in " + this);
        }

        // An already loaded default application is reused unless any of these holds: none is
        // loaded yet, its effective archive URL differs from the reference's path, it reports
        // itself updated, or its name changed.
        if ((  defaultApplicationConfig == null
            || !defaultApplicationConfigReference.getPathUrl()
                   .equals(defaultApplicationConfig
                               .getEffectiveArchiveURL())
            ||  defaultApplicationConfig.isUpdated())
            || !defaultApplicationConfig.getName().equals(
                        defaultApplicationConfigReference.getName())
            )
        {
            try
            {
                // The global application takes this server config as parent and is deployable, and
                // it in turn becomes the parent of every other application below.
                defaultApplicationConfig = loadEnterpriseArchive(defaultApplicationConfigReference,
                                                                 this,
                                                                 true);
            }
            catch (InstantiationException ie)
            {
                    throw new InstantiationException
                    ("Error instantiating default application at "
                     + defaultApplicationConfigReference.getPathUrl()
                     + ": " + ie.getMessage());
            }
        }

        // Repeats passes over the list, each time moving an entry whose parent is not found among
        // the earlier entries one place later. A moved entry sits at i+1 and is checked again in
        // the same pass, so it can travel far in one pass. The loop stops after a pass with no
        // swaps. Example: [B(parent A), A]. At i=0, A is not found before B, so the list becomes
        // [A, B]. At i=1, A is found at index 0, and the next pass makes no swaps.
        if (applicationConfigReferences != null)
        {
            int swaps = 0;
            boolean swapped = true;
            while (swapped)
            {
                swapped = false;
                for (int i=0; i < applicationConfigReferences.size(); i++)
                {
                    ApplicationInfo2 appInfo =
                        (ApplicationInfo2) applicationConfigReferences.get(i);
                    String parentName = appInfo.getParentName();

                    if (parentName == null)
                        continue;

                    // search for the parent in the preceding applications ...
                    boolean found = false;
                    for (int k=0; k < i; k++)
                    {
                        ApplicationInfo2 earlierAppInfo =
                           (ApplicationInfo2) applicationConfigReferences.get(k);
                        String earlierName = earlierAppInfo.getName();

                        if (earlierName.equals(parentName))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        // An entry that reaches the last position without finding its parent has
                        // no parent anywhere in the list. It cannot move further, so the load
                        // fails here.
                        if (i == (applicationConfigReferences.size()) - 1)
                        {
                            throw new InstantiationException
                            ("application '" + appInfo.getName()
                             + "'s parent '"+ parentName
                             + "' not found");
                        }

                        ApplicationInfo2 nextAppInfo =
                            (ApplicationInfo2) applicationConfigReferences.get(i+1);

                        applicationConfigReferences.set(i, nextAppInfo);
                        applicationConfigReferences.set(i+1, appInfo);

                        swaps++;
                        // Bounds cycles. With [X(parent Y), Y(parent X)], every pass swaps the
                        // pair back and forth, and after more than 2 * 10 = 20 swaps the load
                        // fails as circular.
                        if (swaps > applicationConfigReferences.size() * 10)
                            throw new InstantiationException
                                ("Circular reference between application and parent for " + appInfo.getName() +
                                 " and " + appInfo.getParentName());

                        swapped = true;
                    }
                }
            }

            for (int i = 0; i < applicationConfigReferences.size(); i++)
            {
                ApplicationInfo2 appInfo = (ApplicationInfo2) applicationConfigReferences.get(i);

                try
                {
                    // Archives load in the sorted order, each with the default application as
                    // parent whenever it exists and this config otherwise.
                    appInfo.setArchive(
                        loadEnterpriseArchive(appInfo,
                                              defaultApplicationConfig == null
                                                 ? (XMLServerConfig) this
                                                 : (XMLServerConfig) defaultApplicationConfig,
                                              true));
                }
                catch(InstantiationException ie)
                {
                    System.err.println("Error instantiating application at "
                                       + appInfo.getPathUrl() + ": " + ie.getMessage());

                    // A failing application is reported and dropped rather than failing the
                    // server. The i-- makes the loop look at the entry that moves into the freed
                    // index.
                    applicationConfigReferences.remove(i--);
                }
            }
        }

        if (siteConfigPaths != null)
        {
            // Always a fresh list, so site configs from an earlier load are not carried over.
            siteConfigs = new ArrayList();
            Iterator it = siteConfigPaths.iterator();
            while (it.hasNext())
            {
                String sitePath = (String) it.next();

                try
                {
                    siteConfigs.add(loadSiteConfig(sitePath,
                                               defaultSiteConfig == null
                                                   ? (XMLServerConfig) this
                                                   : (XMLServerConfig) defaultSiteConfig,
                                               defaultSiteConfig == null
                                                   ? (XMLUserManager) getUserManager()
                                                   : (XMLUserManager) defaultSiteConfig.getUserManager()));
                }
                catch (InstantiationException ie)
                {
                    // Removing the failed path through the iterator keeps siteConfigPaths the same
                    // length as siteConfigs, so the two stay index-aligned.
                    it.remove();
                    System.err.println(ie.getMessage());
                }
            }
        }
    }

    /**
     * Copies each list before adding to it, so a list handed out earlier keeps its old contents.
     * The path and the module are appended at the same index.
     */
    public synchronized void addSiteConfig(String path, WebModule wm)
    {
        if (this.siteConfigPaths == null)
            siteConfigPaths = new ArrayList();
        else
            siteConfigPaths = new ArrayList(siteConfigPaths);

        if (this.siteConfigs == null)
            siteConfigs = new ArrayList();
        else
            siteConfigs = new ArrayList(siteConfigs);

        siteConfigPaths.add(path);
        siteConfigs.add(wm);
    }

    public ServerSite getEjbModule()
    {
        // This config serves as its own ServerSite.
        return this;
    }

    /**
     * Returns the live dataSources list itself, or the shared immutable empty list when there is
     * none.
     */
    public synchronized List getEjbRefs()
    {
        if (dataSources == null)
            return Collections.EMPTY_LIST;

        return dataSources;
    }

    public ORBConfig getOrbConfig()
        throws InstantiationException
    {
        return orbConfig;
    }

    /**
     * Parses the JMS config file again on every call and replaces jmsServerConfig. Returns null
     * when no jms-config path is set or the element has active="false".
     */
    public synchronized JmsDestinationStore getConnectorModule()
        throws InstantiationException
    {
        if (jmsServerPath != null && jmsServerActive)
        {
            try
            {
                XMLJMSServerConfig tmpJmsConfig = new XMLJMSServerConfig(this);
                URL absoluteJmsServerConfigURL
                    = ClassPathUtils.resolveUrl(getRootUrl(),jmsServerPath);

                // if there was an error in parsing the jms config file,
                // an InstantiationException is thrown.
                try
                {
                    tmpJmsConfig.load(absoluteJmsServerConfigURL);
                }
                catch (InstantiationException ie)
                {
                    // The message is rewrapped with the resolved absolute URL, so the error shows
                    // which file failed to parse.
                    throw new InstantiationException(
                        "Error parsing jms-server config at "
                            + absoluteJmsServerConfigURL + ": " + ie.getMessage());
                }

                jmsServerConfig = tmpJmsConfig;

                return jmsServerConfig;
            }
            catch (MalformedURLException e)
            {
                throw new InstantiationException("Invalid URL: "+jmsServerPath);
            }
            catch (IOException e)
            {
                throw new InstantiationException(
                    "Could not read JMS config file: " + jmsServerPath +
                    ((e.getMessage() == null) ? "" : (": "+ e.getMessage()))
                );
            }
        }
        else
            return null;
    }

    /**
     * Each library path can expand to several URLs, and they are concatenated in the order of
     * libraryPaths. With no library elements the result is an empty array, not null.
     */
    public synchronized URL[] getClassPath()
    {
        if (this.libraryPaths == null)
            return new URL[0];

        List urlList = new ArrayList();

        for (int i = 0; i < libraryPaths.size(); i++)
        {
            URL[] urls = ClassPathUtils.expandClassPath(
                                 (String)libraryPaths.get(i),
                                 getBaseUrl());

            urlList.addAll(Arrays.asList(urls));
        }

        return (URL[])urlList.toArray(new URL[urlList.size()]);
    }

    protected void parseDeploymentNode(org.w3c.dom.Node current)
        throws InstantiationException
    {
        // Dispatches on the child element's name. Names handled here return early, and the rest go
        // to the superclass.
        String name = current.getNodeName();

        if (XMLUtils.isCommentName(name))
            return; // Ignore comments

        // Each registered extension gets the node first, and the first one that reports it handled
        // stops all further processing of that node.
        if (ApplicationServer.extensions != null)
        {
            for (int i = 0; i < ApplicationServer.extensions.length; i++)
            {
                if (ApplicationServer.extensions[i].handleDeploymentNode(this, current))
                    return;
            }
        }

        if (name.equals("data-sources"))
        {
            // data-sources and principals (below) are rejected outright, so an older server file
            // fails to load with a message that says where the setting now belongs.
            throw new InstantiationException("<data-sources> tag not allowed in server.xml, move your <data-sources> tag to config/application.xml - the global application config for equivelent behaviour");
        }
        else if (name.equals("compiler"))
        {
            parseCompilerNode(current);
        }
        else if (name.equals("web-site"))
        {
            if (siteConfigPaths == null)
                siteConfigPaths = new ArrayList();

            // Paths are only collected here, in document order. onDeploymentLoaded loads them
            // later.
            siteConfigPaths.add(XMLUtils.getAttribute(current, "path"));
        }
        else if (name.equals("transaction-config"))
        {
            try
            {
                // Long.parseLong throws NumberFormatException for a missing or non-numeric
                // timeout, and that is caught, so transactionTimeout keeps its previous value.
                transactionTimeout = Long.parseLong(
                    XMLUtils.getAttribute(current, "timeout"));
            }
            catch (NumberFormatException e)
            {
            }
        }
        else if (name.equals("global-site-config"))
        {
            this.defaultSiteConfigPath = XMLUtils.getAttribute(current, "path");
        }
        else if (name.equals("global-web-app-config"))
        {
            this.globalWebAppSettingsPath = XMLUtils.getAttribute(current, "path");
        }
        else if (name.equals("global-application"))
        {
            defaultApplicationConfigReference
                = new ApplicationInfo2(current,
                                           getRootUrl(), true,
                                           true, false);
        }
        else if (name.equals("application"))
        {
            // Goes through addListener, so an application element repeating an earlier name
            // replaces that entry. A deployment-directory of "[MEMORY]", in any letter case, sets
            // the last constructor flag.
            addListener(new ApplicationInfo2(current,
                                                 getRootUrl(),
                                                 false,
                                                 autoStartApplications,
                                                 "[MEMORY]".equalsIgnoreCase(XMLUtils.getAttribute(current,"deployment-directory"))
                        ));
        }
        else if (name.equals("jms-config"))
        {
            parseJmsConfigNode(current);
        }
        else if (name.equals("rmi-config"))
        {
            parseRmiConfigNode(current);
        }
        else if (name.equals("orb"))
        {
            orbConfig = new ORBConfig(this);
            orbConfig.loadNode(current, true);
        }
        else if (name.equals("cluster"))
        {
            parseClusterNode(current);
        }
        else if (name.equals("max-http-connections"))
        {
            // Each of the three numeric attributes is parsed on its own, and a missing or bad
            // value leaves its field unchanged without affecting the others.
            try
            {
                maxHttpConnections = Integer.parseInt(
                    XMLUtils.getAttribute(current, "value"));
            }
            catch (Exception e)
            {
            }

            maxHttpConnectionsRedirectURL = XMLUtils.getStringValue(current);

            try
            {
                httpSocketBacklog = Integer.parseInt(XMLUtils.getAttribute(current, "socket-backlog"));
            }
            catch (Exception e)
            {
            }

            try
            {
                maxHttpConnectionQueueTimeout = Integer.parseInt(XMLUtils.getAttribute(current, "max-connections-queue-timeout"));
            }
            catch (Exception e)
            {
            }

        }
        else if (name.equals("library"))
        {
            if (this.libraryPaths == null)
                libraryPaths = new ArrayList();

            // Entries may be separated by semicolons, tabs or line breaks. StringTokenizer skips
            // empty tokens, so "a.jar;;b.jar" adds two entries.
            StringTokenizer tokenizer = new StringTokenizer(
                XMLUtils.getAttribute(current, "path"),
                ";\n\r\t");

            while (tokenizer.hasMoreElements())
                libraryPaths.add(tokenizer.nextElement());
        }
        else if (name.equals("principals"))
        {
            throw new InstantiationException("Illegal tag, 'principals': The principals link tag has moved from config/server.xml to config/application.xml, please update your configuration manually or reinstall.");
        }
        else if (name.equals("transaction-manager-connector"))
        {
          transactionManagerConnector = new TransactionManagerConnectorDescriptor(current);
        }
        else
            super.parseDeploymentNode(current);
    }

    /**
     * The path is resolved against getRootUrl(). The new site config takes the given parent and
     * user manager plus this server config. Parse, URL and read errors all become
     * InstantiationExceptions that name the path.
     */
    protected XMLHttpSiteConfig loadSiteConfig(String path,
                                               XMLServerConfig parent,
                                               XMLUserManager userManager)
        throws  InstantiationException
    {
        try
        {
            URL absoluteSiteConfigURL
                = ClassPathUtils.resolveUrl(getRootUrl(),path);

            XMLHttpSiteConfig tmp
                = new XMLHttpSiteConfig(parent, this, userManager);

            try
            {
                tmp.load(absoluteSiteConfigURL);
            }
            catch (InstantiationException ie)
            {
                throw new InstantiationException(
                          "Error initializing web-site at "
                              + path + ": " + ie.getMessage());
            }
            return tmp;
        }
        catch (MalformedURLException e)
        {
            throw new InstantiationException("Invalid URL: " + path);
        }
        catch (IOException e)
        {
            throw new InstantiationException(
                "Could not read web-site config file: " + path);
        }
    }

    /**
     * Only attributes present on the element are stored, so a second compiler element changes just
     * the keys it sets.
     */
    protected void parseCompilerNode(org.w3c.dom.Node current)
        throws InstantiationException
    {
        String exec = XMLUtils.getAttribute(current,"executable");
        String classpath = XMLUtils.getAttribute(current,"classpath");
        String nowarn = XMLUtils.getAttribute(current,"nowarn");
        String debug = XMLUtils.getAttribute(current,"debug");

        if (exec != null)
            setCompilerSetting("executable", exec);

        if (classpath != null)
            setCompilerSetting("classpath", classpath);

        if (nowarn != null)
            setCompilerSetting("nowarn", nowarn);

        if (debug != null)
            setCompilerSetting("debug", debug);
    }

    protected void parseClusterNode(org.w3c.dom.Node current)
        throws InstantiationException
    {
        // A missing id leaves clusterID unchanged. A non-numeric one fails the load, unlike the
        // timeout and connection values, which are ignored when bad.
        String clusterIDStr = XMLUtils.getAttribute(current, "id");
        if (clusterIDStr != null)
        {
            try
            {
                this.clusterID = Long.parseLong(clusterIDStr);
            }
            catch (NumberFormatException e)
            {
                throw new InstantiationException("Invalid cluster id: " + e.getMessage());
            }
        }
    }

    public synchronized void setCompilerSetting(String key, String value)
    {
        if (compilerSettings == null)
            compilerSettings = new HashMap();

        compilerSettings.put(key, value);
    }

    protected void parseJmsConfigNode(org.w3c.dom.Node current)
        throws InstantiationException
    {
        jmsServerPath = XMLUtils.getAttribute(current, "path");
        // active counts as true unless it is "false" in any letter case, so leaving the attribute
        // out keeps the server active.
        jmsServerActive =  !"false".equalsIgnoreCase(XMLUtils.getAttribute(current, "active"));
    }

    protected void parseRmiConfigNode(org.w3c.dom.Node current)
        throws  InstantiationException
    {
        rmiServerPath = XMLUtils.getAttribute(current, "path");
        rmiServerActive =  ! "false".equalsIgnoreCase(XMLUtils.getAttribute(current, "active"));
    }

    protected String getSchemaResource() {
		// Classpath location of the DTD for application-server documents.
		return "META-INF/application-server.dtd";
	}

	/**
	 * Returns the configured maximum number of HTTP connections, 1000000 unless
	 * max-http-connections sets a value.
	 */
	public synchronized int getRequestCount()
    {
        return maxHttpConnections;
    }

    /**
     * Returns the HTTP socket backlog, 30 by default.
     */
    public int getErrorCount()
    {
        return httpSocketBacklog;
    }

    /**
     * Returns max-connections-queue-timeout, 10 by default.
     */
    public int getSessionCount()
    {
        return this.maxHttpConnectionQueueTimeout;
    }

    /**
     * Returns the text of the max-http-connections element, or null when it had none.
     */
    public synchronized String getSiteName()
    {
        return this.maxHttpConnectionsRedirectURL;
    }

    /**
     * Returns the live siteConfigs list, or the shared immutable empty list before any site config
     * is loaded.
     */
    public synchronized List getFilterDescriptors()
    {
        if (siteConfigs == null)
            return Collections.EMPTY_LIST;

        return siteConfigs;
    }

    /**
     * Drops the loaded sub-configs and the application list before the superclass reloads.
     * siteConfigPaths becomes an empty list rather than null, so web-site elements parsed again
     * append to a clean list.
     */
    public synchronized void update()
        throws InstantiationException
    {
        globalWebAppSettingsConfig = null;

        siteConfigPaths = new ArrayList();
        siteConfigs = new ArrayList();

        applicationConfigReferences  = null;

        jmsServerConfig = null;

        defaultSiteConfig = null;

        super.update();
    }

    public void checkRootTag(String rootTag) throws InstantiationException
    {
        // The match is exact and case-sensitive, so any other root element rejects the file.
        if (!rootTag.equals("application-server"))
            throw new InstantiationException(
                      this + " contained a " + rootTag
                      + " file, not an application-server file as expected");
    }

    public void writeContent(PrintWriter writer) throws IOException
    {
        writer.println("<?xml version=\"1.0\"?>");
        writer.println("<!DOCTYPE application-server PUBLIC \"-//Dorbevel//DTD Orion Application-server//EN\" \"http://www.appserver.example/dtds/application-server.dtd\">");
        writer.println();

        // The body is written with an empty prefix, so the root element starts at column zero.
        writeXml(writer, "");
    }

    public void writeXml(PrintWriter writer, String prefix) throws IOException {
        // Each optional attribute below is printed on a line of its own, and the opening tag is
        // closed by the ">" printed after them.
        writer.print(prefix + "<application-server");

        if (this.secure)
            writer.println(" secure=\"true\"");

        if (this.applicationDirectory != null)
            writer.println(" application-directory=\"" + XMLUtils.escapeXml(applicationDirectory) + '"');

        if (this.autoDeploymentDirectoryPath != null)
            writer.println(" application-auto-deploy-directory=\"" + XMLUtils.escapeXml(autoDeploymentDirectoryPath) + '"');

        if (this.applicationUnpackDirectoryPath != null)
            writer.println(" application-unpack-directory=\"" + XMLUtils.escapeXml(applicationUnpackDirectoryPath) + '"');

        if (this.deploymentContextPath != null)
            writer.println(" deployment-directory=\"" + XMLUtils.escapeXml(deploymentContextPath) + '"');

        // default-host is left out while the address is still the wildcard, which is what "[ALL]"
        // maps to when parsed.
        if (!getAddress().equals(Endpoint.wildcardAddress))
            writer.println(" default-host=\"" + getAddress().getHostName() + '"');

        if (!autoStartApplications)
            writer.println(" auto-start-applications=\"false\"");

        if (autoUnpackEnterpriseArchives)
            writer.println(" auto-unpack-applications=\"true\"");

        // The log path is written only when it differs from the initDefaults value.
        if (transactionLogFile != null && !"../persistence/transaction.state".equals(transactionLogFile))
            writer.println(" transaction-log=\"" + XMLUtils.escapeXml(transactionLogFile) + '"');

        // getRecoveryProcedureName throws IllegalArgumentException for any code outside 1 to 3.
        if (recoveryProcedure != 1)
            writer.println(" recovery-procedure=\"" +
                getRecoveryProcedureName(recoveryProcedure) + '"');

        writer.println(">");

        if (this.libraryPaths != null)
        {
            for (int i = 0; i < libraryPaths.size(); i++)
            {
                writer.println(prefix + "\t<library path=\"" + XMLUtils.escapeXml((String) libraryPaths.get(i)) + "\" />");
            }
        }

        if (rmiServerPath != null)
        {
            writer.print(prefix + "\t<rmi-config");
            if (!rmiServerActive)
              writer.print(" active=\"false\"");

            writer.println(" path=\"" + XMLUtils.escapeXml(rmiServerPath) + "\" />");
        }

        if (jmsServerPath != null)
        {
            writer.print(prefix + "\t<jms-config");
            if (!jmsServerActive)
              writer.print(" active=\"false\"");

            writer.println(" path=\"" + XMLUtils.escapeXml(jmsServerPath) + "\" />");
        }

        if (orbConfig != null)
        {
            orbConfig.writeIndented(writer, prefix +'\t');
        }

        if (dataSourcesPath != null)
            writer.println(prefix + "\t<data-sources path=\""
                           + XMLUtils.escapeXml(this.dataSourcesPath)
                           + "\" />");

        // The superclass settings are written nested one tab deeper, between the data-source and
        // transaction elements.
        super.writeServerSettings(writer, prefix + '\t');

        // Always written, even when the timeout still has its 30000 ms default.
        writer.println(prefix + "\t<transaction-config timeout=\""
                       + transactionTimeout
                       + "\" />");

        if (defaultApplicationConfigReference != null)
            defaultApplicationConfigReference.writeXml(writer, prefix + '\t');

        if (applicationConfigReferences != null)
                XMLUtils.writeElements(applicationConfigReferences, writer, prefix + '\t');

        if (globalWebAppSettingsPath != null)
            writer.println(prefix + "\t<global-web-app-config path=\""
                           + XMLUtils.escapeXml(globalWebAppSettingsPath)
                           + "\" />");

        // The element appears only when at least one of its four values differs from its default.
        if (maxHttpConnections != 1000000 || maxHttpConnectionsRedirectURL != null || httpSocketBacklog != 30 || maxHttpConnectionQueueTimeout != 10)
        {
            writer.print(prefix + "\t<max-http-connections ");

            if (maxHttpConnections != 1000000)
                writer.print(" value=\""+maxHttpConnections+'"');

            if (maxHttpConnectionQueueTimeout != 10)
                writer.print(" max-connections-queue-timeout=\""+maxHttpConnectionQueueTimeout+'"');

            // A negative backlog is never written, so after a reload it falls back to the default
            // of 30.
            if (httpSocketBacklog >= 0 && httpSocketBacklog != 30)
                writer.print(" socket-backlog=\""+httpSocketBacklog+'"');

            if (maxHttpConnectionsRedirectURL != null)
                writer.println(">" + XMLUtils.escapeXml(maxHttpConnectionsRedirectURL) + "</max-http-connections>");
            else
                writer.println(" />");
        }

        if (defaultSiteConfigPath != null)
            writer.println(prefix + "\t<global-site-config path=\""
                           + XMLUtils.escapeXml(defaultSiteConfigPath)
                           + "\" />");

        if (siteConfigPaths != null)
        {
            for (int i = 0; i < siteConfigPaths.size(); i++)
            {
                writer.println(prefix + "\t<web-site path=\"" + XMLUtils.escapeXml((String) siteConfigPaths.get(i)) + "\" />");
            }
        }
        
        // Compiler attributes come out in a fixed order (executable, classpath, debug, nowarn)
        // whatever order they were set in.
        if (compilerSettings != null)
        {
            writer.print(prefix + "\t<compiler");
            if (compilerSettings.get("executable") != null)
              writer.print(" executable=\"" + XMLUtils.escapeXml(compilerSettings.get("executable").toString()) + '"');
            if (compilerSettings.get("classpath") != null)
              writer.print(" classpath=\"" + XMLUtils.escapeXml(compilerSettings.get("classpath").toString()) + '"');
            if (compilerSettings.get("debug") != null)
              writer.print(" debug=\"" + XMLUtils.escapeXml(compilerSettings.get("debug").toString()) + '"');
            if (compilerSettings.get("nowarn") != null)
              writer.print(" nowarn=\"" + XMLUtils.escapeXml(compilerSettings.get("nowarn").toString()) + '"');

            writer.println(" />");
        }

        // An id that getTimestamp generated is non-zero too, so it gets written here and read back
        // on the next load.
        if (clusterID != 0)
        {
            writer.println(prefix + "\t<cluster id=\"" + clusterID +"\" />");
        }

        if (ApplicationServer.extensions != null)
        {

            for (int i = 0; i < ApplicationServer.extensions.length; i++)
            {
                // Each extension appends its own child elements just before the closing tag, one
                // tab deeper than the root.
                ApplicationServer.extensions[i].writeDeploymentConfig(this, writer, prefix + '\t');
            }
        }

        writer.println(prefix + "</application-server>");
    }

    /**
     * When file polling is off this always reports false. Otherwise a change to the global site
     * config counts as an update before the superclass checks its own files.
     */
    public boolean isUpdated()
    {
        if (!pollFiles)
            return false;

        if (defaultSiteConfig != null
            && defaultSiteConfig.isUpdated())
            return true;

        return super.isUpdated();
    }

    /**
     * Loads the RMI config on the first call and returns the cached instance afterwards. Returns
     * null when no rmi-config path is set or it is inactive.
     */
    public synchronized ClusterNodeInfo getSecurityConfig()
        throws InstantiationException
    {
        if (rmiServerConfig != null)
        {
            return rmiServerConfig;
        }
        else
        {
            if (rmiServerPath != null && rmiServerActive)
            {
                try
                {
                    URL absolutePath
                        = ClassPathUtils.resolveUrl(getRootUrl(),rmiServerPath);
                    XMLRMIServerConfig config
                        = new XMLRMIServerConfig(this);
                    try
                    {
                        config.load(absolutePath);
                    }
                    catch (InstantiationException ie)
                    {
                        throw new InstantiationException(
                                 "Error parsing rmi-server config at "
                                     + absolutePath + ": " + ie.getMessage());
                    }
                    // The config is cached only after a successful load, so a failure is retried
                    // on the next call.
                    rmiServerConfig = config;
                }
                catch (MalformedURLException e)
                {
                    throw new InstantiationException("Invalid URL: "+rmiServerPath);
                }
                catch (IOException e)
                {
                    throw new InstantiationException(
                        "Could not read RMI config file: " + rmiServerPath +
                        ((e.getMessage() == null) ? "" : (": "+ e.getMessage()))
                    );
                }
            }
            return rmiServerConfig;
        }
    }

    public synchronized Map getCompilerSettings()
    {
        // Returns the live map, or null when no compiler setting has been made.
        return compilerSettings;
    }

    /**
     * The boolean secure is passed through in the position after reloadable.
     */
    public synchronized WebAppDeployment createWebAppConfig(EnterpriseArchive pc,
                                                                      String name,
                                                                      boolean secure,
                                                                      URL baseUrl, String path,
                                                                      WebAppDeployment parent, String contextPath,
                                                                      UserManager um,
                                                                      long timestamp,
                                                                      boolean reloadable)
        throws InstantiationException
    {
        return new WebAppDeployment(pc, name,
                                    baseUrl, path,
                                    parent, contextPath,
                                    um,
                                    timestamp,
                                    reloadable,
                                    secure,
                                    null,
                                    null
            );
    }

    public synchronized boolean isEnabled()
    {
        // Returns the value of the secure attribute.
        return secure;
    }

    public synchronized long getLastModified()
    {
        // Returns transactionTimeout, in milliseconds.
        return transactionTimeout;
    }

    public synchronized EnterpriseArchive getWebApplication()
        throws InstantiationException
    {
        // Null until onDeploymentLoaded has loaded the global application.
        return defaultApplicationConfig;
    }

    public synchronized List getListeners()
        throws InstantiationException
    {
        // Returns the live application list, or the shared immutable empty list when no
        // application has been added.
        if (applicationConfigReferences == null)
            return Collections.EMPTY_LIST;

        return applicationConfigReferences;
    }

    public EnterpriseArchive loadEnterpriseArchive(ApplicationInfo2 ailr,
                                                  XMLServerConfig parent,
                                                  boolean deployable)
         throws InstantiationException
    {
        // Every archive needs a parent config, and onDeploymentLoaded always passes either this
        // config or the default application.
        if (parent == null)
            throw new InternalError("Parent was null");

        String deploymentPath = null;
        try
        {
            // An unpack directory is looked up only when auto-unpacking is on, and otherwise
            // deploymentPath stays null.
            if (autoUnpackEnterpriseArchives)
                deploymentPath = getDeploymentPath();
        }
        catch (IOException ioe)
        {
            throw new InstantiationException(
                "Invalid application unpackaging directory specified in the server configuration: " +
                this.applicationUnpackDirectoryPath);
        }

        URL archiveUrl = ailr.getPathUrl();
        // May return a different URL for the unpacked copy of the archive. The identity comparison
        // in the finally block detects that case.
        URL dozipPath = ApplicationServer.resolveUnpackedUrl(archiveUrl,
                                                           autoUnpackEnterpriseArchives,
                                                           deploymentPath,
                                                           logger);
        EnterpriseArchive ea = null;
        try
        {
            ea = EnterpriseArchive.open(ailr.getName(),
                                  dozipPath,
                                  parent,
                                  autoUnpackEnterpriseArchives);

            URL deploymentUrl = ailr.getDeploymentUrl();
            // Example: with deploymentContextPath "deploy" and the name "shop", the URL is
            // "deploy/shop" resolved against getRootUrl(). An application whose
            // deploymentDirectory is "[none]", in any letter case, gets no such URL.
            if (deploymentUrl == null && deploymentContextPath != null &&
                !"[none]".equalsIgnoreCase(ailr.deploymentDirectory))
            {
                deploymentUrl = ClassPathUtils.resolveUrl(getRootUrl(),
                                                             deploymentContextPath + "/" +
                                                             ailr.getName());
            }

            // A bare ".xml" descriptor gets no archive context. Any other path is opened as a
            // context so the archive's entries can be read.
            if (!dozipPath.getFile().endsWith(".xml"))
                ea.setContext(ContextUtils.openContext(dozipPath, true));
            if (deploymentUrl != null)
                ea.setDeploymentURL(deploymentUrl);
            ea.loadConfig();
            // Configuration is always loaded, but auto-deployment runs only when deployable is
            // true.
            if (deployable)
                ea.autoDeploy();
        }
        catch (IOException ioe)
        {
            throw new InstantiationException("Error reading archive at "
                + dozipPath + ": " + ioe.getMessage());
        }
        finally
        {
            // Whenever the archive was opened from another URL, it is given back the original
            // archive URL. This runs even after a failure, as long as the archive object exists.
            if (archiveUrl != dozipPath && ea != null) {
                ea.setArchiveURL(archiveUrl);
            }
        }

        return ea;
    }

    public synchronized Pool getResourceDescriptor()
        throws InstantiationException
    {
        // created lazily from the global web-app config path
        if (this.globalWebAppSettingsConfig == null)
        {
            // Returns null when no global-web-app-config element was given, and then nothing is
            // cached, so later calls check again.
            if (this.globalWebAppSettingsPath == null)
                return null;
                    
            // Built with timestamp -1, reloadable true and secure false, matching the argument
            // order used in createWebAppConfig, with the default application as its archive.
            this.globalWebAppSettingsConfig
                = new WebAppDeployment(defaultApplicationConfig,
                                 "global web-app",
                                 getRootUrl(),
                                 globalWebAppSettingsPath,
                                 null, null,
                                 getUserManager(),
                                 -1, 
                                 true,
                                 false,
                                 null,
                                 null);
        }
        return this.globalWebAppSettingsConfig;
    }

    public synchronized void addListener(ApplicationInfo2 appInfo)
    {
        // Any entry with the same name is removed and the new one is appended, so the most
        // recently added definition of a name is the one kept, at the end of the list.
        if (applicationConfigReferences != null)
        {
            for (int i = 0; i < applicationConfigReferences.size(); i++)
            {
                ApplicationInfo2 cur
                    = (ApplicationInfo2) applicationConfigReferences.get(i);

                if (cur.getName().equals(appInfo.getName()))
                        applicationConfigReferences.remove(i);
            }
        }
        else
            applicationConfigReferences = new ArrayList();

        applicationConfigReferences.add(appInfo);
    }

    public synchronized long getTimestamp()
    {
        if (clusterID == 0)
        {
            // a random value combined with the local address bytes
            clusterID = new Random().nextInt();
            try
            {
                clusterID += (
                        ((long) InetAddress.getLocalHost().getAddress()[3] << 32) +
                        ((long) InetAddress.getLocalHost().getAddress()[2] << 40) +
                        ((long) InetAddress.getLocalHost().getAddress()[1] << 48) +
                        ((long) InetAddress.getLocalHost().getAddress()[0] << 56));
            }
            catch (UnknownHostException uhe)
            {
            }

        }
        return clusterID;
    }

    public synchronized void setClusterID(long cid)
    {
        this.clusterID = cid;
    }

    public synchronized void removeApplication(String name)
    {
        // Removes the entry whose name equals name. Names are unique through addListener, so at
        // most one matches.
        if (applicationConfigReferences != null)
        {
            for (int i = 0; i < applicationConfigReferences.size(); i++)
            {
                ApplicationInfo2 cur
                    = (ApplicationInfo2) applicationConfigReferences.get(i);

                if (cur.getName().equals(name))
                        applicationConfigReferences.remove(i);
            }
        }
    }

    /**
     * Linear search through the data sources, comparing name against getLocation(). The first
     * match wins, and the result is null when nothing matches or there are no data sources.
     */
    public synchronized DataSourceConfig getDataSourceConfig(String name)
    {
        if (dataSources == null)
            return null;

        for (int i = 0; i < dataSources.size(); i++)
        {
            DataSourceConfig dsc = (DataSourceConfig) dataSources.get(i);

            if (name.equals(dsc.getLocation()))
                return dsc;
        }

        return null;
    }

    public synchronized DatabaseSchema getDatabaseSchema(
                String name) throws InstantiationException
    {
        // Reuses a cached schema when there is one. Otherwise name is resolved relative to the
        // data-sources path, which is itself resolved against getRootUrl(), and the result is
        // parsed and cached under name.
        if (databaseSchemas == null)
        databaseSchemas = new HashMap();
        DatabaseSchema schema =
                (DatabaseSchema) databaseSchemas.get(name);
        if (schema != null)
            return schema;

        try
        {
            if (dataSourcesPath == null)
            {
                // Without a data-sources path there is no base for the schema file, so the lookup
                // fails instead of resolving against the root.
                throw new InstantiationException(
                    "Error finding database-schema at: " + name);
            }
            URL schemaUrl =
                ClassPathUtils.resolveUrl(getRootUrl(),
                                                this.dataSourcesPath);
            schemaUrl = ClassPathUtils.resolveUrl(schemaUrl, name);

            schema  = new DatabaseSchema(XMLUtils.parseElement(
                                 IOUtils.readUrlBytes(schemaUrl),
                                 this, name), name);

            databaseSchemas.put(name, schema);
        }
        catch (IOException e)
        {
            throw new InstantiationException(
                "Error reading database-schema at " + name + ": " +
                e.getMessage());
        }

        return schema;
    }

    public synchronized void reload()
    {
        // Only the global web-app config is dropped, and getResourceDescriptor rebuilds it on its
        // next call.
        this.globalWebAppSettingsConfig = null;
    }

    public Context getApplicationsContext()
        throws IOException
    {
        // Opens a file-system naming context on the absolute applications directory.
        return new FileSystemContext(
            new File(getApplicationDirectoryPath()), null);
    }

    public synchronized void register(WebModule webModule)
    {
        // Removes the module equal to webModule from both lists at the same index. Each list is
        // copied first, so lists returned earlier keep their contents.
        for (int i = 0; i < siteConfigs.size(); i++)
        {
            if (siteConfigs.get(i).equals(webModule))
            {
                siteConfigPaths
                    = new ArrayList(siteConfigPaths);
                siteConfigs
                    = new ArrayList(siteConfigs);

                siteConfigPaths.remove(i);
                siteConfigs.remove(i);
            }
        }
    }

    public String getApplicationDirectoryPath() throws IOException
    {
        // Without an application-directory attribute this falls back to "../applications",
        // resolved against getRootUrl() and returned as an absolute file path.
        return new File(ClassPathUtils.resolveUrl(
            getRootUrl(),
            (applicationDirectory == null) ?
                "../applications" : applicationDirectory).getFile()).getAbsolutePath();
    }

    public String getAutoDeploymentDirectoryPath() throws IOException
    {
        // Returns null unless application-auto-deploy-directory was set.
        if (
            this.autoDeploymentDirectoryPath != null)
            return new File(ClassPathUtils.resolveUrl(
                getRootUrl(),
                autoDeploymentDirectoryPath).getFile()).getAbsolutePath();
        else
            return null;
    }

    public String getDeploymentPath() throws IOException
    {
        // Returns null unless application-unpack-directory was set, and loadEnterpriseArchive
        // passes that null on as the unpack location.
        if (this.applicationUnpackDirectoryPath != null)
            return new File(ClassPathUtils.resolveUrl(
                getRootUrl(),
                applicationUnpackDirectoryPath).getFile()).getAbsolutePath();
        else
            return null;
    }

    public synchronized boolean isSecure()
    {
        // Returns the auto-start-applications flag, true unless that attribute was "false".
        return this.autoStartApplications;
    }

    public int getPriority()
    {
        // Returns the recovery-procedure code, 1, 2 or 3.
        return recoveryProcedure;
    }

    public static int parseRecoveryProcedure(String time)
        throws InstantiationException
    {
        // Names match in any letter case, and anything other than the three names throws, so
        // getRecoveryProcedureName can map each result back.
        if (time.equalsIgnoreCase("automatic"))
            return 1;

        if (time.equalsIgnoreCase("prompt"))
            return 2;

        if (time.equalsIgnoreCase("ignore"))
            return 3;

        throw new InstantiationException ("Unknown recovery-procedure: " + time);
    }

    public static String getRecoveryProcedureName(int procedure)
    {
        // The reverse of parseRecoveryProcedure. It writes names in lower case, whatever case was
        // read.
        switch (procedure)
        {
        case 1:
            return "automatic";

        case 2:
            return "prompt";

        case 3:
            return "ignore";

        default:
            throw new IllegalArgumentException("Illegal recovery-procedure: "+procedure);
        }
    }

    public TransactionManagerConnectorDescriptor getTransactionManager()
    {
      return transactionManagerConnector;
    }

    /**
     * Runs only from the constructor, after the superclass constructor. It sets the defaults that
     * clearAttributes does not reset, such as the timeout, recovery procedure, auto-start flag and
     * transaction log.
     */
    private final void initDefaults()
    {
        defaultApplicationsDirectoryPath = "../applications/";
        transactionTimeout = 30 * 1000;

        recoveryProcedure = 1;

        autoStartApplications = true;
        httpSocketBacklog = 30;
        maxHttpConnections = 1000000;
        maxHttpConnectionQueueTimeout = 10;

        transactionLogFile = "../persistence/transaction.state";
    }

	public XMLApplicationServerConfig()
		throws IOException, SAXException, InstantiationException
	{
		// No parent config and no URL are given here, so nothing is loaded until the superclass
		// load is called with a document URL.
		super(null, null);
        initDefaults();
	}

}
