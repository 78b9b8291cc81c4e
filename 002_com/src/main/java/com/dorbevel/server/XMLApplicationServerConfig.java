/*
 * Holds the application server's settings read from an XML document whose root must be
 * application-server, and writes them back as XML. Root attributes arrive through _kz and child
 * elements through _la, which store paths, flags and references in fields. After parsing, _frb
 * loads the global site config, the required default application, every listed application
 * (reordered so each follows its parent) and each web site, in that order because later steps pass
 * earlier results in as parents. The JMS, RMI and global web-app configs and database schemas are
 * loaded on demand by their accessors and cached in fields, update() clears derived state before
 * handing over to the superclass, and _ld with _ytb write most settings only when they differ from
 * their defaults.
 */
package com.dorbevel.server;

import com.dorbevel._ao;
import com.dorbevel._bh;
import com.dorbevel._bw;
import com.dorbevel._ed;
import com.dorbevel._fa;
import com.dorbevel._gu;
import com.dorbevel._hc;
import com.dorbevel._jl;
import com.dorbevel._lv;
import com.dorbevel._mp;
import com.dorbevel._ok;
import com.dorbevel._qf;
import com.dorbevel._we;
import com.dorbevel.io.IOUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.corba.deployment.ORBConfig;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.TransactionManagerConnectorDescriptor;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.jms.XMLJMSServerConfig;
import com.dorbevel.server.rmi.XMLRMIServerConfig;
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
 * Implements _bh and _hc on top of XMLServerConfig; _cac hands out this same instance as its _hc
 * view.
 */
public class XMLApplicationServerConfig extends XMLServerConfig implements _bh, _hc
{

    protected String          globalWebAppSettingsPath;
    protected _gu             globalWebAppSettingsConfig;
    protected String          defaultApplicationsDirectoryPath;
    /**
     * Set to 30000 by the constructor and replaced by the timeout attribute of transaction-config
     * only when that parses as a long.
     */
    protected long            transactionTimeout;
    protected List            dataSources;
    protected String          dataSourcesPath;
    protected Map             databaseSchemas;
    /**
     * Holds one of the codes 1, 2 or 3 produced by the static _cuc(String); 1 is the constructor
     * default and is left out when writing.
     */
    protected int             recoveryProcedure;
    protected String          autoDeploymentDirectoryPath;
    protected String          applicationUnpackDirectoryPath;
    protected int             verbosityLevel;
    protected boolean         autoStartApplications;
    protected String          deploymentContextPath;
    /**
     * Zero means unset: _prb then generates a value, and _ytb writes no cluster element.
     */
    protected long            clusterID;
    protected String          applicationDirectory;
    protected XMLHttpSiteConfig defaultSiteConfig;
    protected String          defaultSiteConfigPath;
    /**
     * Not cleared by update(), so _frb can keep it when its reference URL, _av() and update state
     * still match.
     */
    protected EnterpriseArchive defaultApplicationConfig;
    protected _jl          defaultApplicationConfigReference;
    /**
     * After _frb, every entry with a non-null _tfb() sits after the entry whose _av() equals it,
     * and entries that failed to instantiate are gone.
     */
    protected List            applicationConfigReferences;
    /**
     * Keys used are "executable" and "classpath"; _frb reads "executable" to decide on archive
     * unpacking.
     */
    protected Map             compilerSettings;
    /**
     * siteConfigPaths and siteConfigs are kept index-aligned: _frb drops the path of a site that
     * fails to load, and _bzc and _bl add or remove the same index in both, each time replacing
     * the lists with copies so a list already returned by _sab does not change.
     */
    protected List            siteConfigPaths;
    protected List            siteConfigs;
    protected boolean         secure;
    protected List            libraryPaths;
    protected String          maxHttpConnectionsRedirectURL;
    /**
     * The defaults 30, 1000000 and 10 are set in both _sp and the constructor, and _ytb treats
     * exactly these values as unchanged.
     */
    protected int             httpSocketBacklog;
    protected int             maxHttpConnections;
    protected int             maxHttpConnectionQueueTimeout;
    protected String          jmsServerPath;
    protected boolean         jmsServerActive;
    protected XMLJMSServerConfig jmsServerConfig;
    protected String          transactionLogFile;
    protected String          rmiServerPath;
    protected boolean         rmiServerActive;
    protected XMLRMIServerConfig rmiServerConfig;
    protected ORBConfig     orbConfig;
    /**
     * Forced to true by _frb unless the compiler executable is "jcomp"; also decides whether _evb
     * computes an unpack directory at all.
     */
    protected boolean         autoUnpackEnterpriseArchives;
    protected TransactionManagerConnectorDescriptor transactionManagerConnector;

    /**
     * Calls super._sp() first, then clears paths, loaded sub-configs and HTTP limits;
     * transactionTimeout, recoveryProcedure, autoStartApplications, clusterID, compilerSettings
     * and the application references keep their values.
     */
    protected void _sp()
    {
        super._sp();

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

    /**
     * Passes nulls to the superclass and then sets the defaults that _sp does not reset; relative
     * paths such as the transaction log are resolved later against _kq().
     */
    public XMLApplicationServerConfig()
        throws IOException, SAXException, InstantiationException
    {
        super(null, null);

        defaultApplicationsDirectoryPath = "../applications/";
        transactionTimeout = 30000L;
        recoveryProcedure = 1;
        autoStartApplications = true;
        httpSocketBacklog = 30;
        maxHttpConnections = 1000000;
        maxHttpConnectionQueueTimeout = 10;
        transactionLogFile = "../persistence/transaction.state";
    }

    /**
     * Resolves the transaction log file path against the config location.
     */
    public String _byc()
        throws IOException
    {
        // Resolution happens on each call, so the default "../persistence/transaction.state" is
        // combined with the current _kq() and only the file part of the resulting URL is returned.
        return _mp._kq(_kq(), transactionLogFile).getFile();
    }

    /**
     * Maps root attributes to fields and passes unknown names to the superclass. secure and
     * auto-unpack-applications become true only for "true" in any case, while
     * auto-start-applications becomes false only for "false", so a value such as "no" leaves it
     * true; recovery-procedure goes through _cuc and fails on an unknown word.
     */
    public void _kz(String name, String value)
        throws InstantiationException
    {
        if(name.equals("deployment-directory"))
            deploymentContextPath = value;
        else
        if(name.equals("secure"))
            secure = "true".equalsIgnoreCase(value);
        else
        if(name.equals("application-directory"))
            applicationDirectory = value;
        else
        if(name.equals("application-auto-deploy-directory"))
            autoDeploymentDirectoryPath = value;
        else
        if(name.equals("application-unpack-directory"))
            applicationUnpackDirectoryPath = value;
        else
        if(name.equals("auto-start-applications"))
            autoStartApplications = !"false".equalsIgnoreCase(value);
        else
        if(name.equals("recovery-procedure"))
            recoveryProcedure = _cuc(value);
        else
        if(name.equals("auto-unpack-applications"))
            autoUnpackEnterpriseArchives = "true".equalsIgnoreCase(value);
        else
        if(name.equals("transaction-log"))
            transactionLogFile = value;
        else
        if(name.equals("default-host"))
        {
            try
            {
                // "[ALL]" in any case selects _qf._hk; any other value goes through a DNS lookup,
                // and an unknown host is ignored, keeping the host set before.
                if(value.equalsIgnoreCase("[ALL]"))
                    _bz(_qf._hk);
                else
                    _bz(InetAddress.getByName(value));
            }
            catch(UnknownHostException e) { }
        } else
        {
            super._kz(name, value);
        }
    }

    /**
     * Runs after parsing; the steps below must stay in order because the global site, the default
     * application and the applications are each used as parents by what follows.
     */
    protected void _frb()
        throws InstantiationException
    {
        super._frb();

        // load the default globalSiteConfig
        if(defaultSiteConfigPath != null)
            defaultSiteConfig = loadSiteConfig(defaultSiteConfigPath, this, (XMLUserManager) _drb());

        // No compiler element at all, or any executable other than exactly "jcomp", forces
        // archives to be unpacked.
        if (compilerSettings == null || !"jcomp".equals(compilerSettings.get("executable")))
        {
            autoUnpackEnterpriseArchives = true;
        }

        // A global-application element is mandatory; without it the whole configuration fails
        // here.
        if(defaultApplicationConfigReference == null)
        {
            throw new InstantiationException("No global-application specified in " + this);
        }
        
        // reload the default application if it is missing, outdated or refers to another archive
        if(defaultApplicationConfig == null || 
            !defaultApplicationConfigReference._kq().equals(defaultApplicationConfig._osb()) ||
            defaultApplicationConfig.isUpdated() || 
            !defaultApplicationConfig._av().equals(defaultApplicationConfigReference._av()))
        {
            try
            {
                defaultApplicationConfig = _evb(defaultApplicationConfigReference, this, true);
            }
            catch(InstantiationException e)
            {
                // Only the cause's message is carried into the new exception; the original
                // exception is not chained.
                throw new InstantiationException("Error instantiating default application at " + 
                    defaultApplicationConfigReference._kq() + 
                    ": " + e.getMessage());
            }
        }

        String applicationName;
        int i = 0;
        if(applicationConfigReferences != null)
        {
            // reorder so that every application comes after its parent
            boolean loop = true;
            // Each pass moves an entry whose parent is not yet found before it one slot forward by
            // swapping it with the next entry. Example: [c(parent p), p] swaps once to [p, c], and
            // the next pass makes no swaps and ends the loop. An entry whose parent is absent is
            // pushed to the end and then raises the not-found error.
            while(loop)
            {
                loop = false;
                for(int idx = 0; idx < applicationConfigReferences.size(); idx++)
                {
                    _jl aref = 
                        (_jl)applicationConfigReferences.get(idx);
                    
                    if(aref._tfb() != null)
                    {
                        boolean needsParent = false;
                        for(int k = 0; k < idx; k++)
                        {
                            applicationName = 
                                ((_jl)applicationConfigReferences.get(k))
                                ._av();
                            if(applicationName.equals(aref._tfb()))
                            {
                                needsParent = true;
                                break;
                            }
                        }
                        if(!needsParent)
                        {
                            if(idx == applicationConfigReferences.size() - 1)
                                throw new InstantiationException("application '" + aref._av() + "'s parent '" + aref._tfb() + "' not found");
                            _jl aref2 = (_jl) applicationConfigReferences.get(idx + 1);
                            applicationConfigReferences.set(idx, aref2);
                            applicationConfigReferences.set(1 + idx, aref);
                            loop = true;
                            i++;
                            // i counts swaps across all passes. For a(parent b) and b(parent a)
                            // the pair swaps once on every pass, so with two entries the 21st swap
                            // exceeds 2 * 10 and the circular-reference error is thrown.
                            if(i > applicationConfigReferences.size() * 10)
                                throw new InstantiationException("Circular reference between application and parent for " + aref._av() + " and " + aref._tfb());
                        }
                    }
                }
            }

            // Instantiates each application with the default application as parent. A failure is
            // printed to standard error and the entry is removed; idx-- offsets the idx++ below so
            // the entry that moved into this index is not skipped.
            int idx = 0;

            while (idx < applicationConfigReferences.size())
            {
                _jl aref = (_jl) applicationConfigReferences.get(idx);

                try
                {
                    aref._bi(_evb(aref, defaultApplicationConfig == null ? this : defaultApplicationConfig, true));
                }
                catch(InstantiationException e)
                {
                    System.err.println ("Error instantiating application at " + aref._kq() + ": " +
                                        e.getMessage());
                    applicationConfigReferences.remove(idx--);
                }

                idx++;
            }
        }

        // Sites load in declaration order, using the global site and its user manager as parent
        // when present; iterator.remove on failure keeps siteConfigPaths aligned with siteConfigs.
        if(siteConfigPaths != null)
        {
            siteConfigs = new ArrayList();
            
            Iterator iterator = siteConfigPaths.iterator();
            while (iterator.hasNext())
            {
                String sitePath = (String) iterator.next();
                try
                {
                    XMLHttpSiteConfig xmlhttpsiteconfig = loadSiteConfig(sitePath, defaultSiteConfig == null ? this : defaultSiteConfig, defaultSiteConfig == null ? (XMLUserManager) _drb() : (XMLUserManager) defaultSiteConfig._drb());
                    
                    siteConfigs.add(xmlhttpsiteconfig);
                }
                catch(InstantiationException ie)
                {
                    iterator.remove();
                    System.err.println(ie.getMessage());
                }
            }
        }
    }

    /**
     * Registers an already built site at runtime. Both lists are replaced by copies before adding,
     * so a list a caller obtained from _sab earlier keeps its old contents.
     */
    public synchronized void _bzc(String path, _fa siteconfig)
    {
        if(siteConfigPaths == null)
            siteConfigPaths = new ArrayList();
        else
            siteConfigPaths = new ArrayList(siteConfigPaths);
        if(siteConfigs == null)
            siteConfigs = new ArrayList();
        else
            siteConfigs = new ArrayList(siteConfigs);
        siteConfigPaths.add(path);
        siteConfigs.add(siteconfig);
    }

    public _hc _cac()
    {
        return this;
    }

    /**
     * Returns the live list, or the immutable Collections.EMPTY_LIST when none is held, so callers
     * must not add to the result.
     */
    public synchronized List _gbb()
    {
        if (dataSources == null)
            return Collections.EMPTY_LIST;

        return dataSources;
    }

    /**
     * Null unless an orb element was parsed.
     */
    public ORBConfig _cbc()
        throws InstantiationException
    {
        return orbConfig;
    }

    /**
     * Returns null unless a jms-config path is set and active. Otherwise a new XMLJMSServerConfig
     * is built and parsed on each call and stored in the field; URL and read errors become
     * InstantiationException, with the IOException message appended only when it is not null.
     */
    public synchronized _ed _ccc() throws InstantiationException
    {
        if (jmsServerPath == null || (jmsServerActive == false) )
            return null;

        try
        {
            XMLJMSServerConfig jmsServerConfig = new XMLJMSServerConfig(this);
            URL url = _mp._kq(_kq(), jmsServerPath);

            try
            {
                jmsServerConfig._aa(url);
            }
            catch (InstantiationException inj)
            {
                throw new InstantiationException("Error parsing jms-server config at " + url + ": " + inj.getMessage());
            }

            this.jmsServerConfig = jmsServerConfig;
        }
        catch (MalformedURLException exc)
        {
            throw new InstantiationException("Invalid URL: " + jmsServerPath);
        }
        catch(IOException ioex)
        {
            throw new InstantiationException("Could not read JMS config file: " + jmsServerPath
                + ((ioex.getMessage() == null)? "" : (": " + ioex.getMessage())));
        }

        // The local variable's scope ended with the try block, so this returns the field that was
        // just assigned.
        return jmsServerConfig;
    }

    /**
     * Each configured path is expanded by _mp._cxc against _ibb() into zero or more URLs, appended
     * in library order; with no library element the result is an empty array, never null.
     */
    public synchronized URL[] _gib()
    {
        if(libraryPaths == null)
            return new URL[0];

        List urls = new ArrayList();
        for(int i = 0; i < libraryPaths.size(); i++)
        {
            String path = (String)libraryPaths.get(i);
            URL libraryUrls[] = _mp._cxc(path, _ibb());
            urls.addAll(Arrays.asList(libraryUrls));
        }

        return (URL[])urls.toArray(new URL[urls.size()]);
    }

    /**
     * Dispatches one child element of the root by name and hands unmatched names to super._la. The
     * names data-sources and principals are rejected with an error instead of being parsed.
     */
    protected void _la(Node node)
        throws InstantiationException
    {
        String nodeName = node.getNodeName();
        
        // Nodes for which XMLUtils._dob returns true are skipped before any handler sees them.
        if( XMLUtils._dob(nodeName) ) return;

        // Each entry of ApplicationServer._te is offered the node through _cyc in array order; the
        // first one to return true takes it, and the handling below is skipped.
        if(ApplicationServer._te != null)
        {
            for(int i = 0; i < ApplicationServer._te.length; i++)
            {
                if(ApplicationServer._te[i]._cyc(this, node))
                    return;
            }

        }

        if(nodeName.equals("data-sources"))
        {
            throw new InstantiationException("<data-sources> tag not allowed in server.xml, move your <data-sources> tag to config/application.xml - the global application config for equivelent behaviour");
        }
        else
        if(nodeName.equals("compiler"))
            parseCompilerNode(node);
        else
        if(nodeName.equals("web-site"))
        {
            if(siteConfigPaths == null)
                siteConfigPaths = new ArrayList();
            siteConfigPaths.add(XMLUtils._gc(node, "path"));
        }
        else
        if(nodeName.equals("transaction-config"))
        {
            try
            {
                // A timeout that does not parse as a long is ignored, so the earlier value, 30000
                // by default, stays.
                transactionTimeout = Long.parseLong(XMLUtils._gc(node, "timeout"));
            }
            catch(NumberFormatException e) { }
        }
        else
        if(nodeName.equals("global-site-config"))
            defaultSiteConfigPath = XMLUtils._gc(node, "path");
        else
        if(nodeName.equals("global-web-app-config"))
            globalWebAppSettingsPath = XMLUtils._gc(node, "path");
        else
        if(nodeName.equals("global-application"))
        {
            // A later global-application element replaces an earlier one.
            defaultApplicationConfigReference = new _jl(node, 
                _kq(), true, true, false);
        }
        else
        if(nodeName.equals("application"))
        {
            // _ftb replaces an earlier reference with equal _av(). The fourth argument is
            // autoStartApplications as it stands when this node is read, and the fifth is true
            // only when deployment-directory is "[MEMORY]" in any case.
            _ftb(new _jl(node, _kq(), false, autoStartApplications, "[MEMORY]".equalsIgnoreCase(XMLUtils._gc(node, "deployment-directory"))));
        }
        else
        if (nodeName.equals("jms-config"))
        {
            this.parseJmsConfigNode(node);
        }
        else
        if(nodeName.equals("rmi-config"))
            this.parseRmiConfigNode(node);
        else
        if (nodeName.equals("orb"))
        {
            // A second orb element replaces the first with a freshly built ORBConfig.
            orbConfig = new ORBConfig(this);
            orbConfig._aa(node, true);
        }
        else
        if(nodeName.equals("cluster"))
            parseClusterNode(node);
        else
        if(nodeName.equals("max-http-connections"))
        {
            // Each attribute is parsed on its own, so a bad value such as value="many" keeps only
            // that field at its earlier value while the others still apply; the element's text
            // becomes the redirect URL.
            try
            {
                maxHttpConnections = Integer.parseInt(XMLUtils._gc(node, "value"));
            }
            catch(Exception exception) { }

            maxHttpConnectionsRedirectURL = XMLUtils.getStringValue(node);
            try
            {
                httpSocketBacklog = Integer.parseInt(XMLUtils._gc(
                    node, "socket-backlog"));
            }
            catch(Exception exception2) { }

            try
            {
                maxHttpConnectionQueueTimeout = Integer.parseInt(XMLUtils._gc(
                    node, "max-connections-queue-timeout"));
            }
            catch(Exception exception2) { }
        }
        else
        if(nodeName.equals("library"))
        {
            if(libraryPaths == null)
                libraryPaths = new ArrayList();
            
            // Paths split on semicolons, newlines, carriage returns and tabs, and empty pieces are
            // dropped: "a.jar;;lib\tb.jar" adds "a.jar", "lib" and "b.jar". Spaces do not split,
            // and several library elements add up.
            StringTokenizer st = new StringTokenizer(XMLUtils._gc(node, "path"), ";\n\r\t");
            while(st.hasMoreElements())
            {
                libraryPaths.add(st.nextElement());
            }
            
        } 
        else if (nodeName.equals("principals"))
        {
            throw new InstantiationException("Illegal tag, 'principals': The principals link " +
                "tag has moved from config/server.xml to config/application.xml, please update " +
                "your configuration manually or reinstall.");
        }
        else if (nodeName.equals("transaction-manager-connector"))
        {
            // A later transaction-manager-connector element replaces an earlier one.
            transactionManagerConnector = new TransactionManagerConnectorDescriptor(node);
        }
        else
        {
            super._la(node);
        }
    }

    /**
     * Resolves url_in against _kq(), creates the site with server as its parent config and um as
     * its user manager, then parses it; every failure surfaces as an InstantiationException naming
     * url_in.
     */
    protected XMLHttpSiteConfig loadSiteConfig(String url_in, XMLServerConfig server, XMLUserManager um)
        throws InstantiationException
    {
        try
        {
            URL url = _mp._kq(_kq(), url_in);
            XMLHttpSiteConfig httpconfig = new XMLHttpSiteConfig(server, this, um);

            try
            {
                httpconfig._aa(url);
            }
            catch(InstantiationException ie)
            {
                throw new InstantiationException("Error initializing web-site at " + url_in + ": " + ie.getMessage());
            }

            return httpconfig;
        }
        catch (MalformedURLException exc)
        {
            throw new InstantiationException("Invalid URL: " + url_in);
        }
        catch(IOException ioex)
        {
            throw new InstantiationException("Could not read web-site config file: " + url_in);
        }
    }

    /**
     * Only attributes for which _gc returns non-null are stored, so an executable from an earlier
     * compiler element survives one that gives only a classpath.
     */
    protected void parseCompilerNode(Node node)
        throws InstantiationException
    {
        String executable = XMLUtils._gc(node, "executable");
        String classpath = XMLUtils._gc(node, "classpath");

        if (executable != null)
            _cgc("executable", executable);

        if (classpath != null)
            _cgc("classpath", classpath);
    }

    /**
     * A missing id leaves clusterID as it was, and a non-numeric id such as "abc" fails the
     * configuration. An id of 0 is accepted but counts as unset for _prb and _ytb.
     */
    protected void parseClusterNode(Node node)
        throws InstantiationException
    {
        String id = XMLUtils._gc(node, "id");
        
        if(id != null)
            try
            {
                clusterID = Long.parseLong(id);
            }
        catch(NumberFormatException e)
        {
            throw new InstantiationException("Invalid cluster id: " + 
                e.getMessage());
        }
    }

    /**
     * Creates the map on first use; storing an existing key overwrites its value.
     */
    public synchronized void _cgc(String key, String value)
    {
        if(compilerSettings == null)
            compilerSettings = new HashMap();
        
        compilerSettings.put(key, value);
    }

    /**
     * active is false only for "false" in any case; a missing attribute or any other value counts
     * as active.
     */
    protected void parseJmsConfigNode(Node node)
        throws InstantiationException
    {
        jmsServerPath = XMLUtils._gc(node, "path");
        jmsServerActive = !"false".equalsIgnoreCase (XMLUtils._gc(node, "active"));
    }

    /**
     * Same rule as parseJmsConfigNode; _clc reads these two fields.
     */
    protected void parseRmiConfigNode(Node node)
        throws InstantiationException
    {
        rmiServerPath = XMLUtils._gc(node, "path");
        rmiServerActive = !"false".equalsIgnoreCase(XMLUtils._gc(node, "active"));
    }

    protected String _sz()
    {
        return "META-INF/application-server.dtd";
    }

    public synchronized int _ryb()
    {
        return maxHttpConnections;
    }

    public int _cjc()
    {
        return httpSocketBacklog;
    }

    public int _ckc()
    {
        return maxHttpConnectionQueueTimeout;
    }

    public synchronized String _rzb()
    {
        return maxHttpConnectionsRedirectURL;
    }

    /**
     * Returns the live list or the immutable empty list; _bzc and _bl swap in copies rather than
     * editing the list handed out here.
     */
    public synchronized List _sab()
    {
        if(siteConfigs == null)
            return Collections.EMPTY_LIST;
        else
            return siteConfigs;
    }

    /**
     * Clears state derived from the last parse, then delegates to super.update(). The site lists
     * become empty lists rather than null, and applicationConfigReferences becomes null so _ftb
     * starts a new list. defaultApplicationConfig, rmiServerConfig and compilerSettings are not
     * cleared, which lets _frb reuse an unchanged default application.
     */
    public synchronized void update()
        throws InstantiationException
    {
        globalWebAppSettingsConfig = null;

        siteConfigPaths = new ArrayList();
        siteConfigs = new ArrayList();

        applicationConfigReferences = null;
        jmsServerConfig = null;
        defaultSiteConfig = null;

        super.update();
    }

    /**
     * Rejects any document whose root element name is not exactly application-server; the message
     * names the config through _av().
     */
    public void _lc(String rootName) throws InstantiationException
    {
        if(!rootName.equals("application-server")) throw new InstantiationException(_av() + " contained a " + rootName + " file, not an application-server file as expected");
    }

    /**
     * Writes the XML declaration and DOCTYPE, then the whole element tree through _ytb with an
     * empty indent.
     */
    public void _ld(PrintWriter printwriter)
        throws IOException
    {
        printwriter.println("<?xml version=\"1.0\"?>");
        printwriter.println("<!DOCTYPE application-server PUBLIC \"-//Example Vendor//DTD Application-server//EN\" \"http://dtd.appserver.example/dtds/application-server.dtd\">");
        printwriter.println();
        _ytb(printwriter, "");
    }

    /**
     * Child elements are written in a fixed order, indented by indent plus one tab, no matter in
     * which order they were read.
     */
    public void _ytb(PrintWriter pw, String indent)
        throws IOException
    {
        pw.print(indent + "<application-server");
        // Each root attribute is written with println, so each one lands on its own line inside
        // the start tag.
        if(secure)
            pw.println(" secure=\"true\"");
        if(applicationDirectory != null)
            pw.println(" application-directory=\"" + XMLUtils._fz(applicationDirectory) + "\"");
        if(autoDeploymentDirectoryPath != null)
            pw.println(" application-auto-deploy-directory=\"" + XMLUtils._fz(autoDeploymentDirectoryPath) + "\"");
        if(applicationUnpackDirectoryPath != null)
            pw.println(" application-unpack-directory=\"" + XMLUtils._fz(applicationUnpackDirectoryPath) + "\"");
        if(deploymentContextPath != null)
            pw.println(" deployment-directory=\"" + XMLUtils._fz(deploymentContextPath) + "\"");
        // Mirrors the "[ALL]" case in _kz: when _bs() equals _qf._hk the attribute is left out;
        // otherwise the host name of _bs() is written.
        if(!_bs().equals(_qf._hk))
            pw.println(" default-host=\"" + _bs().getHostName() + "\"");
        if(!autoStartApplications)
            pw.println(" auto-start-applications=\"false\"");
        // _cvc turns the code back into its word, e.g. 2 into "prompt"; the default 1 is not
        // written.
        if(recoveryProcedure != 1)
            pw.println(" recovery-procedure=\"" + _cvc(recoveryProcedure) + "\"");
        pw.println(">");
        if(libraryPaths != null)
        {
            for(int idx = 0; idx < libraryPaths.size(); idx++)
                pw.println(indent + "\t<library path=\"" + XMLUtils._fz((String)libraryPaths.get(idx)) + "\" />");
            
        }

        if (rmiServerPath != null)
        {
            pw.print(indent + "\t<rmi-config");
            if (!rmiServerActive)
                pw.print(" active=\"false\"");

            pw.println(" path=\"" + XMLUtils._fz(rmiServerPath) + "\" />");
        }

        if (jmsServerPath != null)
        {
            pw.print(indent + "\t<jms-config");
            if (!jmsServerActive)
                pw.print(" active=\"false\"");
            
            pw.println(" path=\"" + XMLUtils._fz(jmsServerPath) + "\" />");
        }

        if (orbConfig != null)
            orbConfig._ytb(pw, indent + "\t");

        if(dataSourcesPath != null)
            pw.println(indent + "\t<data-sources path=\"" + XMLUtils._fz(dataSourcesPath) + "\" />");
        
        super._ogb(pw, indent + "\t");
        // The transaction timeout is always written, even at its default of 30000.
        pw.println(indent + "\t<transaction-config timeout=\"" + transactionTimeout + "\" />");
        if(defaultApplicationConfigReference != null)
            defaultApplicationConfigReference._fy(pw, indent + "\t");
        if(applicationConfigReferences != null)
            XMLUtils._lo(applicationConfigReferences, pw, indent + "\t");
        if(globalWebAppSettingsPath != null)
            pw.println(indent + "\t<global-web-app-config path=\"" + XMLUtils._fz(globalWebAppSettingsPath) + "\" />");
        // Example: with only maxHttpConnections at 500 this prints <max-http-connections
        // value="500" />. A redirect URL instead turns the element into start and end tags around
        // the escaped URL text.
        if(maxHttpConnections != 1000000 || maxHttpConnectionsRedirectURL != null || (httpSocketBacklog != 30) || maxHttpConnectionQueueTimeout != 10)
        {
            pw.print(indent + "\t<max-http-connections ");
            if(maxHttpConnections != 1000000)
                pw.print(" value=\"" + maxHttpConnections + "\"");
            if(maxHttpConnectionQueueTimeout != 10)
                pw.print(" max-connections-queue-timeout=\"" + maxHttpConnectionQueueTimeout + "\"");
            // A negative backlog is not written, so reading the output back keeps the default of
            // 30.
            if(httpSocketBacklog >= 0 && httpSocketBacklog != 30)
                pw.print(" socket-backlog=\"" + httpSocketBacklog + "\"");
            if(maxHttpConnectionsRedirectURL != null)
            {
                pw.println(">" + XMLUtils._fz(maxHttpConnectionsRedirectURL) + "</max-http-connections>");
            }
            else
            {
                pw.println(" />");
            }
        }
        if(defaultSiteConfigPath != null)
            pw.println(indent + "\t<global-site-config path=\"" + XMLUtils._fz(defaultSiteConfigPath) + "\" />");
        if(siteConfigPaths != null)
        {
            for(int idx = 0; idx < siteConfigPaths.size(); idx++)
                pw.println(indent + "\t<web-site path=\"" + XMLUtils._fz((String)siteConfigPaths.get(idx)) + "\" />");
            
        }

        if (compilerSettings != null)
        {
            pw.print(indent + "\t<compiler");
            if (compilerSettings.get("executable") != null)
                pw.print(" executable=\"" + XMLUtils._fz(compilerSettings.get("executable").toString()) + "\"");

            if (compilerSettings.get("classpath") != null)
                pw.print(" classpath=\"" + XMLUtils._fz(compilerSettings.get("classpath").toString()) + "\"");

            pw.println(" />");
        }

        // Zero counts as no cluster id; an id generated by _prb is written once it has been
        // assigned.
        if (clusterID != 0)
        {
            pw.println(indent + "\t<cluster id=\"" + clusterID + "\" />");
        }

        // Each ApplicationServer._te entry appends its own elements through _czc, in the same
        // array order used when parsing.
        if(ApplicationServer._te != null)
        {
            for(int idx = 0; idx < ApplicationServer._te.length; idx++)
            {
                ApplicationServer._te[idx]._czc(this, pw, indent + "\t");
            }
        }
        pw.println(indent + "</application-server>");
    }

    /**
     * Returns false whenever XMLConfig._hr is false; otherwise a change in the global site config
     * counts as an update before the superclass check runs.
     */
    public boolean isUpdated()
    {
        if(!XMLConfig._hr)
            return false;
        if(defaultSiteConfig != null && defaultSiteConfig.isUpdated())
            return true;
        else
            return super.isUpdated();
    }

    /**
     * Unlike _ccc, a successful load is cached and that instance is returned from then on. With no
     * path, or with an inactive rmi-config, the still-null field is returned.
     */
    public synchronized _bw _clc() throws InstantiationException
    {
        if(rmiServerConfig != null)
            return rmiServerConfig;

        if (rmiServerPath == null || rmiServerActive == false)
            return rmiServerConfig;

        try
        {
            URL url = _mp._kq(_kq(), rmiServerPath);
            XMLRMIServerConfig xss = new XMLRMIServerConfig(this);

            try
            {
                xss._aa(url);
            }
            catch (InstantiationException inj)
            {
                throw new InstantiationException("Error parsing rmi-server config at " + url + ": " + inj.getMessage());
            }

            this.rmiServerConfig = xss;
        }
        catch (MalformedURLException exc)
        {
            throw new InstantiationException("Invalid URL: " + rmiServerPath);
        }
        catch(IOException ioex)
        {
            throw new InstantiationException("Could not read RMI config file: " + rmiServerPath
                + ((ioex.getMessage() == null)? "" : (": " + ioex.getMessage())));
        }

        return rmiServerConfig;
    }

    public synchronized Map _cmc()
    {
        return compilerSettings;
    }

    /**
     * Builds a _we from the arguments: isDeployed moves from third place here to after enabled in
     * the constructor call, and the last two constructor arguments are null.
     */
    public synchronized _we _cnc(EnterpriseArchive enterprisearchive, String name, boolean isDeployed, URL url, String path, _we parentConfig, String option, UserManager userManager, long value, boolean enabled)
        throws InstantiationException
    {
        return new _we(enterprisearchive, name, url, path, parentConfig, option, userManager, value, enabled, isDeployed, null, null );
    }

    public synchronized boolean _bv()
    {
        return secure;
    }

    public synchronized long _coc()
    {
        return transactionTimeout;
    }

    /**
     * Null until _frb has loaded the default application.
     */
    public synchronized _ao _eub()
        throws InstantiationException
    {
        return defaultApplicationConfig;
    }

    /**
     * Same contract as _gbb: the live list, or the immutable empty list.
     */
    public synchronized List _cpc()
        throws InstantiationException
    {
        if(applicationConfigReferences == null)
            return Collections.EMPTY_LIST;
        else
            return applicationConfigReferences;
    }

    /**
     * Loads one enterprise archive for a reference. The unpack directory is computed only when
     * auto-unpack is on, ApplicationServer._owb may hand back a different URL to read from, and
     * the archive is parsed through _aa, followed by _omb when adaptToUpdate is true.
     */
    public EnterpriseArchive _evb(_jl applicationref, XMLServerConfig server, boolean adaptToUpdate)
        throws InstantiationException
    {
        // A null parent raises InternalError rather than InstantiationException, so callers do not
        // see it as a configuration error.
        if(server == null)
            throw new InternalError("Parent was null");

        String unpackDirectory = null;
        try
        {
            if(autoUnpackEnterpriseArchives)
                unpackDirectory = _ctc();
        }
        catch(IOException e)
        {
            throw new InstantiationException("Invalid application unpackaging directory specified in the server configuration: " + applicationUnpackDirectoryPath);
        }

        URL url = applicationref._kq();
        URL archiveURL = ApplicationServer._owb(url, autoUnpackEnterpriseArchives, unpackDirectory, logger);
        
        EnterpriseArchive enterprisearchive = null;
        try
        {
            URL dcpurl;
            enterprisearchive = EnterpriseArchive._ij(
                applicationref._av(), archiveURL, server, autoUnpackEnterpriseArchives);
            
            // When the reference gives no _dac() URL, deploymentContextPath is set and _tf is not
            // "[none]", the deployment path becomes deploymentContextPath/name; e.g. "deploy" and
            // _av() "shop" give "deploy/shop", resolved against _kq().
            if((dcpurl = applicationref._dac()) == null && deploymentContextPath != null && !"[none]".equalsIgnoreCase(applicationref._tf))
                dcpurl = _mp._kq(_kq(), new StringBuffer().append(deploymentContextPath).append("/").append(applicationref._av()).toString());
            // Archives whose file part does not end in .xml get _et called with the result of
            // _lv._gm; a plain .xml descriptor skips this step.
            if(!archiveURL.getFile().endsWith(".xml"))
                enterprisearchive._et(_lv._gm(archiveURL, true));
            if(dcpurl != null)
                enterprisearchive._olb(dcpurl);
            enterprisearchive._aa();
            if(adaptToUpdate)
                enterprisearchive._omb();
        }
        catch(IOException e)
        {
            throw new InstantiationException("Error reading archive at " + archiveURL + ": " + e.getMessage());
        }
        finally
        {
            // Runs even when parsing threw, as long as the archive object exists. When _owb
            // returned a different URL object, the original URL is passed to _oqb; the test is
            // reference identity, not equals.
            if(url != archiveURL)
                if(enterprisearchive != null)
                    enterprisearchive._oqb(url);
        }

        return enterprisearchive;
    }

    /**
     * Built on first call and cached until update() or _crc clears it; returns null when no
     * global-web-app-config path was given. Before _frb has loaded the default application, null
     * is passed as the archive.
     */
    public synchronized _gu _grb()
        throws InstantiationException
    {
        if(globalWebAppSettingsConfig == null)
        {
            if(globalWebAppSettingsPath == null)
                return null;
            globalWebAppSettingsConfig = new _we(
                defaultApplicationConfig,
                "global web-app", 
                _kq(), 
                globalWebAppSettingsPath, 
                null,
                null,
                _drb(),
                -1L,
                true,
                false,
                null,
                null );

        }
        
        return globalWebAppSettingsConfig;
    }

    /**
     * Adds an application reference, replacing one with the same name.
     */
    public synchronized void _ftb(_jl applicationref)
    {
        if(applicationConfigReferences != null)
        {
            for(int idx = 0; idx < applicationConfigReferences.size(); idx++)
            {
                _jl existing = 
                    (_jl)applicationConfigReferences.get(idx);
                
                if(existing._av().equals(applicationref._av()))
                    applicationConfigReferences.remove(idx);
            }
        }
        else
        {
            applicationConfigReferences = new ArrayList();
        }

        // The new reference is appended at the end, so replacing an application also moves it to
        // the end of the list.
        applicationConfigReferences.add(applicationref);
    }

    /**
     * Returns the cluster id, generating one from a random value and the
     * local host address when none is set.
     */
    public synchronized long _prb()
    {
        // Zero marks an unset id. The random int fills the low bits, and the four local address
        // bytes are added at bits 56, 48, 40 and 32: bytes {1,2,3,4} with a random 7 give
        // 0x0102030400000007. If the local host cannot be resolved, only the random part is kept.
        if( clusterID == 0 )
        {
            clusterID = new Random().nextInt();
            try{clusterID += (long)(((InetAddress.getLocalHost().getAddress()[3] & 0xffL)<<32) 
                                  + ((InetAddress.getLocalHost().getAddress()[2] & 0xffL)<<40) 
                                  + ((InetAddress.getLocalHost().getAddress()[1] & 0xffL)<<48) 
                                  + ((InetAddress.getLocalHost().getAddress()[0] & 0xffL)<<56) ); }
            catch(UnknownHostException uhe){}
        }
        
        return clusterID;
    }

    /**
     * Passing 0 makes the next _prb call generate a new id.
     */
    public synchronized void _cqc(long clusterID)
    {
        this.clusterID = clusterID;
    }

    /**
     * Removes the application reference with the given name.
     */
    public synchronized void _bq(String name)
    {
        if(applicationConfigReferences != null)
        {
            for(int i = 0; i < applicationConfigReferences.size(); i++)
            {
                _jl applicationref = (_jl)
                    applicationConfigReferences.get(i);

                if(applicationref._av().equals(name))
                {
                    applicationConfigReferences.remove(i);
                }
            }
        }
    }

    /**
     * Linear search by _iz(); the first match wins, and null means there are no data sources or no
     * match. name must not be null.
     */
    public synchronized DataSourceConfig _gwb(String name)
    {
        if(dataSources == null)
            return null;
        
        for (int idx = 0; idx < dataSources.size(); idx++)
        {
            DataSourceConfig config = (DataSourceConfig)dataSources.get(idx);
            if (name.equals(config._iz()))
                return config;
        }
        
        return null;
    }
    
    /**
     * Schemas are cached by the exact schemaPath string. The path is resolved against
     * dataSourcesPath, which is itself resolved against _kq(); without dataSourcesPath the call
     * throws. A failed load is not cached, so the next call tries again.
     */
    public synchronized DatabaseSchema _gob(String schemaPath)
        throws InstantiationException
    {
        if(databaseSchemas == null)
            databaseSchemas = new HashMap();
        DatabaseSchema ds = (DatabaseSchema)databaseSchemas.get(schemaPath);
        if(ds != null)
        {
            return ds;
        }
        try
        {
            URL url = null;
            if(dataSourcesPath == null)
                throw new InstantiationException("Error finding database-schema at: " + schemaPath);
            url = _mp._kq(_mp._kq(_kq(), 
                dataSourcesPath), schemaPath);
            
            byte content[] = IOUtils._eu(url);
            ds = new DatabaseSchema(XMLUtils._tc(content, this, schemaPath), schemaPath);
            databaseSchemas.put(schemaPath, ds);
        }
        catch(IOException e)
        {
            throw new InstantiationException("Error reading database-schema at " + 
                                             schemaPath + ": " + e.getMessage());
        }
        return ds;
    }

    /**
     * Drops the cached global web-app settings so that the next _grb call builds them again.
     */
    public synchronized void _crc()
    {
        globalWebAppSettingsConfig = null;
    }
    
    /**
     * Creates a new _ok on each call for the directory returned by _hcb().
     */
    public Context _epb()
        throws IOException
    {
        return new _ok(new File(_hcb()), null);
    }

    /**
     * Matches by equals and removes the same index from both lists, which relies on them being
     * aligned. Both lists are copied before removal so that lists already returned by _sab stay
     * untouched.
     */
    public synchronized void _bl(_fa siteconfig)
    {
        for(int idx = 0; idx < siteConfigs.size(); idx++)
        {
            if(siteConfigs.get(idx).equals(siteconfig))
            {
                siteConfigPaths = new ArrayList(siteConfigPaths);
                siteConfigs = new ArrayList(siteConfigs);
                siteConfigPaths.remove(idx);
                siteConfigs.remove(idx);
            }
        }
    }

    /**
     * Falls back to "../applications" when no application-directory attribute was read, resolves
     * it against _kq() and returns the absolute file-system path of the URL's file part.
     */
    public String _hcb()
        throws IOException
    {
        File f = new File (_mp._kq(_kq(), applicationDirectory == null ? "../applications" : applicationDirectory).getFile ());

        return f.getAbsolutePath();
    }

    /**
     * Returns null when no auto-deploy directory is configured; otherwise the path is resolved the
     * same way as in _hcb.
     */
    public String _csc()
        throws IOException
    {
        if(autoDeploymentDirectoryPath != null)
        {
            File f = new File (_mp._kq(_kq(), 
                autoDeploymentDirectoryPath).getFile ());

            return f.getAbsolutePath();
        }
        else
        {
            return null;
        }
    }

    /**
     * Same as _csc, but for the unpack directory; _evb calls it only when auto-unpack is on.
     */
    public String _ctc()
        throws IOException
    {
        if(applicationUnpackDirectoryPath != null)
        {
            File f = new File (_mp._kq(_kq(), 
                applicationUnpackDirectoryPath).getFile ());

            return f.getAbsolutePath();
        }
        else
        {
            return null;
        }
    }

    public synchronized boolean _enb()
    {
        return autoStartApplications;
    }

    public int _cuc()
    {
        return recoveryProcedure;
    }

    /**
     * Matches without regard to case, so "Prompt" gives 2. _cvc is its inverse:
     * _cvc(_cuc("IGNORE")) yields "ignore".
     */
    public static int _cuc(String name)
        throws InstantiationException
    {
        if(name.equalsIgnoreCase("automatic"))
            return 1;
        if(name.equalsIgnoreCase("prompt"))
            return 2;
        if(name.equalsIgnoreCase("ignore"))
            return 3;
        else
            throw new InstantiationException("Unknown recovery-procedure: " + name);
    }

    /**
     * Any code outside 1 to 3 throws IllegalArgumentException, which would propagate out of _ytb
     * while writing.
     */
    public static String _cvc(int procedure)
    {
        switch(procedure)
        {
        case 1:
            return "automatic";
        case 2:
            return "prompt";
        case 3:
            return "ignore";
        default:
            throw new IllegalArgumentException("Illegal recovery-procedure: " + procedure);
        }
    }

    /**
     * Null until a transaction-manager-connector element has been parsed.
     */
    public TransactionManagerConnectorDescriptor _cwc()
    {
        return transactionManagerConnector;
    }
}
