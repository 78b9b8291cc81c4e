/*
 * Holds one enterprise application's deployment configuration and turns it into XML and back.
 * parseMainNode reads the standard application descriptor (icon, names, modules, security roles),
 * and _la reads the runtime descriptor (data sources, modules, libraries, persistence, role
 * mappings, resource providers). Modules go into one list per kind through _kg, which also
 * replaces equal modules. _ld and _avb/_ytb write both descriptors back out. Table and data-source
 * flags are copied from a parent EnterpriseArchive by _dkc. Data-source, schema and
 * namespace-access lookups fall back to the parent, and _ewb fills in defaults once parsing is
 * done.
 */
package com.dorbevel.server.deployment;

import com.dorbevel._ao;
import com.dorbevel._ap;
import com.dorbevel._aq;
import com.dorbevel._bx;
import com.dorbevel._eq;
import com.dorbevel._fv;
import com.dorbevel._ge;
import com.dorbevel._ig;
import com.dorbevel._lv;
import com.dorbevel._mf;
import com.dorbevel._mg;
import com.dorbevel._mh;
import com.dorbevel._mp;
import com.dorbevel._nn;
import com.dorbevel._ok;
import com.dorbevel._or;
import com.dorbevel._qh;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLDataSourcesConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class EnterpriseArchive extends XMLServerConfig
    implements _ao, _ge, _aq, _fv
{

    private IconDescriptor icon;
    /**
     * Holds _ap modules; the lists beside it hold _mf, _eq and _mh modules. All are kept through
     * _kg, so equal modules are replaced rather than duplicated.
     */
    private List ejbPackages;
    private List webApplications;
    private List clients;
    private List connectors;
    private List securityRoles;
    /**
     * Gates reading of external files in _dwc and _frb and the defaults applied in _ewb; switched
     * by _xj.
     */
    private boolean parseExternalFiles;
    /**
     * Set from a namespace-access element, otherwise created lazily by _tab.
     */
    private _bx controller;
    /**
     * Null until a persistence element, _ewb ("persistence") or _msb ("./persistence/") sets it.
     */
    private String persistencePath;
    private boolean autoCreateTables;
    private boolean autoDeleteTables;
    private boolean autoAlterTables;
    protected List dataSources;
    protected String dataSourcesPath;
    /**
     * One entry per token of every library element's path attribute, in document order.
     */
    protected List libraryPaths;
    /**
     * Cache of loaded schemas keyed by the schema path string; created on the first successful
     * load in _gob.
     */
    protected Map databaseSchemas;
    protected boolean prependDeploymentName;
    protected String defaultDataSource;
    protected boolean treatZeroAsNull;
    protected List resourceProviders;
    protected boolean seeParentDataSources;

    /**
     * Builds an archive with no parent configuration, backed by a new _or context. The flag
     * defaults here match the ones _sp restores.
     */
    public EnterpriseArchive(String name, boolean unpack)
    {
        super(null);
        parseExternalFiles = true;
        autoCreateTables = true;
        autoDeleteTables = false;
        autoAlterTables = false;
        treatZeroAsNull = false;
        seeParentDataSources = true;
        _ba(name);
        _et(new _or());
        // autoUnpack decides whether _kg unpacks packaged .war web modules.
        autoUnpack = unpack;
    }

    /**
     * Passes the parent's _drb() value to the superclass only when a parent exists. Callers
     * normally come through _ij, which picks the context from the URL's file suffix.
     */
    public EnterpriseArchive(String name, URL url, Context context, XMLServerConfig parentConfig, boolean unpack)
        throws InstantiationException
    {
        super(parentConfig, parentConfig != null ? parentConfig._drb() : null);
        parseExternalFiles = true;
        autoCreateTables = true;
        autoDeleteTables = false;
        autoAlterTables = false;
        treatZeroAsNull = false;
        seeParentDataSources = true;
        _ba(name);
        // A null url is allowed; the archive then has no location set here.
        if(url != null)
            _hvb(url);
        // Runs after the defaults above, so a parent archive's flags override them.
        if(parent instanceof EnterpriseArchive)
            _dkc();
        _et(context);
        autoUnpack = unpack;
    }

    /**
     * Restores the defaults. The ejb, web and client lists become empty lists, while connectors,
     * roles, resource providers and data sources go back to null and are created on first add. _kg
     * relies on webApplications being non-null after this.
     */
    public void _sp()
    {
        super._sp();
        libraryPaths = null;
        seeParentDataSources = true;
        icon = null;
        ejbPackages = new ArrayList();
        webApplications = new ArrayList();
        clients = new ArrayList();
        resourceProviders = null;
        connectors = null;
        securityRoles = null;
        persistencePath = null;
        autoCreateTables = true;
        autoDeleteTables = false;
        autoAlterTables = false;
        dataSources = null;
        dataSourcesPath = null;
        // Re-inherits the parent's flags after the reset, so a reset child still matches its
        // parent.
        if(parent instanceof EnterpriseArchive)
            _dkc();
    }

    // Inherits the table and data-source settings of the parent application
    protected void _dkc()
    {
        // Only called when parent is an EnterpriseArchive, so this cast holds.
        // seeParentDataSources is not copied and keeps its own value.
        EnterpriseArchive enterprisearchive = (EnterpriseArchive)parent;
        autoCreateTables = enterprisearchive.autoCreateTables;
        autoDeleteTables = enterprisearchive.autoDeleteTables;
        autoAlterTables = enterprisearchive.autoAlterTables;
        prependDeploymentName = enterprisearchive.prependDeploymentName;
        defaultDataSource = enterprisearchive.defaultDataSource;
        treatZeroAsNull = enterprisearchive.treatZeroAsNull;
    }

    /**
     * Applies one attribute of the runtime descriptor's root element. Each table flag accepts a
     * spelling with and without the hyphen. auto-create is true unless the value is "false" in any
     * case, so null or "yes" keeps it true. Every other flag is true only for "true". Unknown
     * attributes are ignored.
     */
    public void _kz(String attribute, String value)
    {
        if(attribute.equals("autocreate-tables") || attribute.equals("auto-create-tables"))
            autoCreateTables = !"false".equalsIgnoreCase(value);
        else
        if(attribute.equals("autodelete-tables") || attribute.equals("auto-delete-tables"))
            autoDeleteTables = "true".equalsIgnoreCase(value);
        else
        if(attribute.equals("autoalter-tables") || attribute.equals("auto-alter-tables"))
            autoAlterTables = "true".equalsIgnoreCase(value);
        else
        if(attribute.equals("deployment-version"))
            deploymentVersion = value;
        else
        if(attribute.equals("default-data-source"))
            defaultDataSource = value;
        else
        if(attribute.equals("treat-zero-as-null"))
            treatZeroAsNull = "true".equalsIgnoreCase(value);
        else
        if(attribute.equals("prepend-deployment-name"))
            prependDeploymentName = "true".equalsIgnoreCase(value);
        else
        if(attribute.equals("see-parent-data-sources"))
            seeParentDataSources = "true".equalsIgnoreCase(value);
    }

    public boolean _dlc()
    {
        return prependDeploymentName;
    }

    /**
     * Handles the child elements of the standard descriptor and passes anything else to the
     * superclass. Modules from here always pass false to _kg, so a packaged archive never skips
     * them.
     */
    public void parseMainNode(Node node)
        throws InstantiationException
    {
        String nodeName = node.getNodeName();
        if(nodeName.equals("icon"))
            icon = new IconDescriptor(node);
        else
        if(nodeName.equals("display-name"))
            _bp(XMLUtils.getStringValue(node));
        else
        if(nodeName.equals("description"))
            _by(XMLUtils.getStringValue(node));
        else
        if(nodeName.equals("module"))
            _kg(_pj(node), false);
        else
        if(nodeName.equals("security-role"))
            _pi(new SecurityRole(node));
        else
            super.parseMainNode(node);
    }

    /**
     * Handles the child elements of the runtime descriptor. Names for which XMLUtils._dob returns
     * true are skipped before anything else.
     */
    public void _la(Node node) throws InstantiationException
    {
        String nodeName = node.getNodeName();
        if(XMLUtils._dob(nodeName))
            return;
        // Each registered handler in ApplicationServer._te gets the node first; the first one that
        // returns true consumes it and stops further handling.
        if(ApplicationServer._te != null)
        {
            for(int i = 0; i < ApplicationServer._te.length; i++)
                if(ApplicationServer._te[i]._eec(this, node))
                    return;

        }
        // Passing true allows one retry from inside the archive if the data-sources file cannot be
        // parsed.
        if(nodeName.equals("data-sources"))
            _dwc(XMLUtils._gc(node, "path"), true);
        else
        if(nodeName.equals("web-module"))
            _kg(new _mf(node), true);
        else
        if(nodeName.equals("ejb-module"))
            _kg(new _ap(node), true);
        else
        if(nodeName.equals("client-module"))
            _kg(new _eq(node), true);
        else
        if(nodeName.equals("connector-module"))
            _kg(new _mh(node), true);
        else
        if(nodeName.equals("persistence"))
            persistencePath = XMLUtils._gc(node, "path");
        else
        if(nodeName.equals("namespace-access"))
            controller = new _bx(node);
        else
        if(nodeName.equals("security-role-mapping"))
        {
            String roleName = XMLUtils._gc(node, "name");
            // A mapping without a name attribute is ignored. A mapping for an unknown role creates
            // that role, and a known role gets the mapping added to it.
            if(roleName != null)
            {
                SecurityRole securityrole = _dqc(roleName);
                if(securityrole == null)
                {
                    SecurityRole newRole = new SecurityRole(roleName);
                    newRole._yub(node);
                    _pi(newRole);
                } else
                {
                    securityrole._yub(node);
                }
            }
        } else
        if(nodeName.equals("library"))
        {
            // Created on first use, so several library elements add to the same list.
            if(libraryPaths == null)
                libraryPaths = new ArrayList();
            // Splits on semicolons, newlines, carriage returns and tabs; for example
            // "lib/a.jar;lib/b" adds the two entries "lib/a.jar" and "lib/b".
            StringTokenizer stringtokenizer = new StringTokenizer(XMLUtils._gc(node, "path"), ";\n\r\t");
            while(stringtokenizer.hasMoreElements()) 
                libraryPaths.add(stringtokenizer.nextElement());
        } else
        if(nodeName.equals("resource-provider"))
            _ebc(new ResourceProviderDescriptor(node));
        else
            super._la(node);
    }

    /**
     * Accepts only the two listed document types, in any letter case, and throws for anything
     * else.
     */
    public void _lc(String docType)
        throws InstantiationException
    {
        if(!docType.equalsIgnoreCase("application") && !docType.equalsIgnoreCase("orion-application"))
            throw new InstantiationException((new StringBuffer("Document-type of application expected (not ")).append(docType).append(")").toString());
        else
            return;
    }

    /**
     * The DTD resource depends on inDeploymentMode: the runtime descriptor's DTD in deployment
     * mode, the standard one otherwise.
     */
    public String _sz()
    {
        if(inDeploymentMode)
            return "META-INF/orion-application.dtd";
        else
            return "META-INF/application_1_3.dtd";
    }

    /**
     * Writes the standard descriptor. Module lists go out in the order ejb, web, client,
     * connector, then security roles, and each null list is skipped.
     */
    public void _ld(PrintWriter printwriter)
        throws IOException
    {
        printwriter.println("<?xml version=\"1.0\"?>");
        printwriter.println("<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">");
        printwriter.println();
        printwriter.println("<application>");
        if(_bf() == null)
            _bp(_av());
        // _bf() falls back to a fixed label, so display-name is always written.
        printwriter.println((new StringBuffer("\t<display-name>")).append(XMLUtils._fz(_bf())).append("</display-name>").toString());
        if(_bu() != null)
            printwriter.println((new StringBuffer("\t<description>")).append(XMLUtils._fz(_bu())).append("</description>").toString());
        if(icon != null)
            icon._fy(printwriter, "\t");
        if(ejbPackages != null)
            XMLUtils._lo(ejbPackages, printwriter, "\t");
        if(webApplications != null)
            XMLUtils._lo(webApplications, printwriter, "\t");
        if(clients != null)
            XMLUtils._lo(clients, printwriter, "\t");
        if(connectors != null)
            XMLUtils._lo(connectors, printwriter, "\t");
        if(securityRoles != null)
            XMLUtils._lo(securityRoles, printwriter, "\t");
        printwriter.println("</application>");
    }

    /**
     * Writes the XML header and DOCTYPE line, then the root element with no leading indent.
     */
    public void _avb(PrintWriter printwriter)
        throws IOException
    {
        printwriter.println("<?xml version=\"1.0\"?>");
        printwriter.println("<!DOCTYPE orion-application PUBLIC \"-//Dorbevel//DTD J2EE Application runtime 1.2//EN\" \"http://www.norradex.com/dtds/orion-application.dtd\">");
        printwriter.println();
        _ytb(printwriter, "");
    }

    // Attributes are only written when they differ from the parent's (or the default) value
    public void _ytb(PrintWriter printwriter, String indent)
        throws IOException
    {
        // The deployment-version attribute is always the literal "2.0.2", not the
        // deploymentVersion value read by _kz.
        printwriter.print((new StringBuffer(String.valueOf(indent))).append("<orion-application deployment-version=\"").append(XMLUtils._fz("2.0.2")).append("\"").toString());
        EnterpriseArchive enterprisearchive = parent instanceof EnterpriseArchive ? (EnterpriseArchive)parent : null;
        // With no parent archive, each flag is compared with its default: auto-create and
        // see-parent default to true, the others to false. For example, autoCreateTables false
        // with no parent writes auto-create-tables="false".
        if(enterprisearchive == null ? !autoCreateTables : autoCreateTables != enterprisearchive.autoCreateTables)
            printwriter.print((new StringBuffer(" auto-create-tables=\"")).append(autoCreateTables).append("\"").toString());
        if(enterprisearchive == null ? autoDeleteTables : autoDeleteTables != enterprisearchive.autoDeleteTables)
            printwriter.print((new StringBuffer(" auto-delete-tables=\"")).append(autoDeleteTables).append("\"").toString());
        if(enterprisearchive == null ? autoAlterTables : autoAlterTables != enterprisearchive.autoAlterTables)
            printwriter.print((new StringBuffer(" auto-alter-tables=\"")).append(autoAlterTables).append("\"").toString());
        // Written whenever set, even when the value came from the parent through _dkc.
        if(defaultDataSource != null)
            printwriter.print((new StringBuffer(" default-data-source=\"")).append(XMLUtils._fz(defaultDataSource)).append("\"").toString());
        if(enterprisearchive == null ? treatZeroAsNull : treatZeroAsNull != enterprisearchive.treatZeroAsNull)
            printwriter.print((new StringBuffer(" treat-zero-as-null=\"")).append(treatZeroAsNull).append("\"").toString());
        if(enterprisearchive == null ? !seeParentDataSources : seeParentDataSources != enterprisearchive.seeParentDataSources)
            printwriter.print((new StringBuffer(" see-parent-data-sources=\"")).append(seeParentDataSources).append("\"").toString());
        if(enterprisearchive == null ? prependDeploymentName : prependDeploymentName != enterprisearchive.prependDeploymentName)
            printwriter.print((new StringBuffer(" prepend-deployment-name=\"")).append(prependDeploymentName).append("\"").toString());
        printwriter.println(">");
        // Each module writes itself through _doc, in the same kind order as _ld; a null list
        // writes nothing.
        _doc(printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString(), ejbPackages);
        _doc(printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString(), webApplications);
        _doc(printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString(), clients);
        _doc(printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString(), connectors);
        if(securityRoles != null)
        {
            for(int i = 0; i < securityRoles.size(); i++)
                ((SecurityRole)securityRoles.get(i))._ytb(printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString());

        }
        if(persistencePath != null)
            printwriter.println((new StringBuffer(String.valueOf(indent))).append("\t<persistence path=\"").append(XMLUtils._fz(persistencePath)).append("\" />").toString());
        if(libraryPaths != null)
        {
            for(int j = 0; j < libraryPaths.size(); j++)
                printwriter.println((new StringBuffer(String.valueOf(indent))).append("\t<library path=\"").append(XMLUtils._fz((String)libraryPaths.get(j))).append("\" />").toString());

        }
        // Lets the superclass write its own settings at this point of the element.
        super._ogb(printwriter, "\t");
        if(dataSourcesPath != null)
            printwriter.println((new StringBuffer(String.valueOf(indent))).append("\t<data-sources path=\"").append(XMLUtils._fz(dataSourcesPath)).append("\" />").toString());
        if(resourceProviders != null)
            XMLUtils._lo(resourceProviders, printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString());
        // _tab() creates the controller if needed, so a namespace-access section is always
        // written.
        _tab()._fy(printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString());
        // Every registered handler may add its own section, mirroring the hook in _la.
        if(ApplicationServer._te != null)
        {
            for(int k = 0; k < ApplicationServer._te.length; k++)
                ApplicationServer._te[k]._efc(this, printwriter, (new StringBuffer(String.valueOf(indent))).append("\t").toString());

        }
        printwriter.println((new StringBuffer(String.valueOf(indent))).append("</orion-application>").toString());
    }

    /**
     * Falls back to a fixed label when the superclass has no display name, so this never returns
     * null.
     */
    public String _bf()
    {
        String displayName = super._bf();
        if(displayName != null)
            return displayName;
        else
            return "Generic Enterprise Archive";
    }

    /**
     * Chooses the backing context from the URL's file suffix. A ".xml" file gets no context,
     * because it is a bare descriptor. A ".ear" file gets a context from _lv._gm. Anything else is
     * treated as a directory and wrapped in an _ok.
     */
    public static EnterpriseArchive _ij(String name, URL url, XMLServerConfig parentConfig, boolean unpack)
        throws IOException, InstantiationException
    {
        if(url.getFile().endsWith(".xml"))
            return new EnterpriseArchive(name, url, null, parentConfig, unpack);
        if(url.getFile().endsWith(".ear"))
            return new EnterpriseArchive(name, url, _lv._gm(url, true), parentConfig, unpack);
        else
            return new EnterpriseArchive(name, url, new _ok(new File(url.getFile()), null), parentConfig, unpack);
    }

    /**
     * Appends without checking for an existing role of the same name; _la looks the name up first
     * through _dqc.
     */
    public void _pi(SecurityRole securityrole)
    {
        if(securityRoles == null)
            securityRoles = new ArrayList();
        securityRoles.add(securityrole);
    }

    // Adds or replaces a module; modules only named in the deployment config are skipped
    // for packaged archives unless they are already declared
    public void _kg(_mg module, boolean fromDeploymentConfig)
    {
        // Lets modules be added before any reset has created the lists.
        if(webApplications == null)
            _sp();
        if(module instanceof _mf)
        {
            _mf webModule = (_mf)module;
            // A web module named only in the deployment config is ignored when the archive has a
            // context (_gm() non-null) and no equal module is declared yet.
            if(fromDeploymentConfig)
                if(!webApplications.contains(webModule) && _gm() != null)
                    return;
            // A packaged web module is unpacked only when the archive has a location (_kq()) and
            // autoUnpack is set. Afterwards the module is pointed at the name without its
            // extension, so "shop.war" becomes "shop".
            if(_kq() != null && webModule._nb().endsWith(".war") && autoUnpack)
                try
                {
                    ApplicationServer._owb(_mp._kq(_kq(), webModule._nb()), true, null, logger);
                    webModule._egc(webModule._nb().substring(0, webModule._nb().lastIndexOf('.')));
                }
                catch(IOException ioexception)
                {
                    // An unpack failure is only printed, and the module is still added with its
                    // original name.
                    System.err.println((new StringBuffer("Error unpacking web-app: ")).append(ioexception.getMessage()).toString());
                }
            // An equal module already in the list is replaced. If the new module has no _tq, it
            // keeps the old module's _tq.
            _mg existing = (_mf)_pj(module, webApplications);
            if(existing != null)
                webApplications.remove(existing);
            if(existing != null && existing._tq != null && module._tq == null)
                module._tq = existing._tq;
            webApplications.add(module);
        } else
        if(module instanceof _ap)
        {
            if(fromDeploymentConfig)
                if(_gm() != null && !ejbPackages.contains(module))
                    return;
            _mg existing = (_ap)_pj(module, ejbPackages);
            if(existing != null)
                ejbPackages.remove(existing);
            if(existing != null && existing._tq != null && module._tq == null)
                module._tq = existing._tq;
            ejbPackages.add(module);
        } else
        if(module instanceof _eq)
        {
            if(fromDeploymentConfig)
                if(_gm() != null && !clients.contains(module))
                    return;
            _mg existing = (_eq)_pj(module, clients);
            if(existing != null)
                clients.remove(existing);
            if(existing != null && existing._tq != null && module._tq == null)
                module._tq = existing._tq;
            clients.add(module);
        } else
        if(module instanceof _mh)
        {
            // Only the connector list can still be null here, because _sp leaves it null.
            if(connectors == null)
                connectors = new ArrayList();
            if(fromDeploymentConfig)
                if(_gm() != null && !connectors.contains(module))
                    return;
            _mg existing = (_mh)_pj(module, connectors);
            if(existing != null)
                connectors.remove(existing);
            if(existing != null && existing._tq != null && module._tq == null)
                module._tq = existing._tq;
            connectors.add(module);
        }
        // Passes the newly added module to _do under the "modules" key; this runs for every kind,
        // including unknown ones.
        _do("modules", null, module);
    }

    /**
     * Returns the live list, so callers that change it change this archive. The same holds for
     * _fzb and _ra.
     */
    public List _ffb()
    {
        return webApplications;
    }

    public List _fzb()
    {
        return ejbPackages;
    }

    public List _ra()
    {
        return clients;
    }

    /**
     * Unlike the other getters, this returns a copy taken under this object's lock, or an
     * immutable empty list when no connector was ever added.
     */
    public synchronized List _dmc()
    {
        return connectors == null ? Collections.EMPTY_LIST : ((List) (new ArrayList(connectors)));
    }

    /**
     * Picks the module kind from the first child XMLUtils._jib finds, checking web, then ejb, then
     * connector; any other module element becomes a client module.
     */
    public static _mg _pj(Node node)
        throws InstantiationException
    {
        if(XMLUtils._jib(node, "web") != null)
            return new _mf(node);
        if(XMLUtils._jib(node, "ejb") != null)
            return new _ap(node);
        if(XMLUtils._jib(node, "connector") != null)
            return new _mh(node);
        else
            return new _eq(node);
    }

    public String toString()
    {
        return _av();
    }

    /**
     * Linear search on _av(); returns the first web module with that name, or null.
     */
    public _mf _dnc(String name)
    {
        _mf webModule;
        for(Iterator iterator = webApplications.iterator(); iterator.hasNext();)
        {
            webModule = (_mf)iterator.next();
            if(webModule._av().equals(name))
                return webModule;
        }

        return null;
    }

    /**
     * Writes each module through its own _ytb. The loop's update clause runs after the element has
     * been fetched, and a null collection writes nothing.
     */
    public static void _doc(PrintWriter printwriter, String indent, Collection collection)
    {
        if(collection == null)
            return;
        _mg module;
        for(Iterator iterator = collection.iterator(); iterator.hasNext(); module._ytb(printwriter, indent))
            module = (_mg)iterator.next();

    }

    public _aq _dpc()
    {
        return this;
    }

    public URL _msb()
    {
        try
        {
            // The default is stored in the field, so later calls and _ytb see it.
            if(persistencePath == null)
                persistencePath = "./persistence/";
            // A path without a trailing separator gets "/persistence" appended. So "data" resolves
            // as "data/persistence", while "./persistence/" resolves as is; both are relative to
            // _gkb().
            if(!persistencePath.endsWith("/") && !persistencePath.endsWith(File.separator))
                return _mp._kq(_gkb(), (new StringBuffer(String.valueOf(persistencePath))).append("/persistence").toString());
            else
                return _mp._kq(_gkb(), persistencePath);
        }
        catch(IOException ioexception)
        {
            // Resolution errors come back as null rather than an exception.
            return null;
        }
    }

    /**
     * Two archives are equal only with the same _av() name and when the superclass also finds them
     * equal.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof EnterpriseArchive))
            return false;
        if(!((EnterpriseArchive)obj)._av().equals(_av()))
            return false;
        else
            return super.equals(obj);
    }

    /**
     * Returns the live list, or an immutable empty list when no role exists.
     */
    public List _jr()
    {
        if(securityRoles == null)
            return Collections.EMPTY_LIST;
        else
            return securityRoles;
    }

    /**
     * Returns the first role whose _av() equals the name, or null.
     */
    public SecurityRole _dqc(String roleName)
    {
        if(securityRoles == null)
            return null;
        for(int i = 0; i < securityRoles.size(); i++)
            if(((SecurityRole)securityRoles.get(i))._av().equals(roleName))
                return (SecurityRole)securityRoles.get(i);

        return null;
    }

    /**
     * Finds the context for a client module inside this archive. If the archive context is an _ig,
     * the path is resolved against the archive's own URL and a new context is opened. Otherwise a
     * subcontext lookup is tried, and a naming failure is ignored.
     */
    public ApplicationClientArchive _fpb(String path, ClassLoader classloader)
        throws InstantiationException, IOException
    {
        Context context = null;
        Context archiveContext = _gm();
        if(archiveContext != null)
        {
            if(archiveContext instanceof _ig)
                context = _lv._gm(_mp._kq(_lv._kq(archiveContext, false), path), false);
            else
            try
            {
                context = _lv._gm(archiveContext, path, false);
            }
            catch(NamingException ignored) { }
        }
        // Without a context from the archive, the module is opened next to the archive location: a
        // ".jar" path as an _nn over the file, anything else as an _ok directory.
        if(context == null)
            if(path.endsWith(".jar"))
                context = new _nn(new File(_mp._kq(_kq(), path).getFile()), false);
            else
                context = new _ok(new File(_mp._kq(_kq(), path).getFile()), null);
        return new ApplicationClientArchive(path, context, classloader);
    }

    /**
     * Resets first, so modules and roles from the previous configuration do not carry over; then
     * sets the location and context before store() and _hwb().
     */
    public void _drc(URL url, Context context)
        throws IOException, InstantiationException
    {
        _sp();
        _hvb(url);
        _et(context);
        store();
        _hwb();
    }

    /**
     * Completes the configuration after parsing. None of these defaults are applied when
     * parseExternalFiles is off.
     */
    public void _ewb()
        throws InstantiationException
    {
        super._ewb();
        if(!parseExternalFiles)
            return;
        // This value has no trailing slash, so _msb resolves it as "persistence/persistence".
        if(persistencePath == null)
            persistencePath = "persistence";
        // Adds "application.log" only when no log path was configured and ServerComponent._li is
        // false. The file is created under _gkb() and attached only when a logger exists.
        if((logPaths == null || logPaths.isEmpty()) && !ServerComponent._li)
        {
            logPaths = new ArrayList();
            logPaths.add("application.log");
            if(logger != null)
                try
                {
                    URL url = _mp._kq(_gkb(), "application.log");
                    IOUtils._ew(new File(url.getFile()));
                    logger._jdb(new _qh(url));
                }
                catch(IOException ioexception)
                {
                    // A failure to create the log file aborts with an InstantiationException
                    // instead of continuing without a log.
                    throw new InstantiationException((new StringBuffer("Error creating the application log at application.log: ")).append(ioexception.getMessage()).toString());
                }
        }
        // When _fhb() is true, a principals.xml file is created next to the configuration if no
        // path is set. Any Throwable is ignored and leaves principalsPath null.
        if(_fhb())
        {
            if(principalsPath == null && !ServerComponent._li)
                try
                {
                    URL principalsUrl = _mp._kq(_gkb(), "principals.xml");
                    _drb().create(principalsUrl);
                    principalsPath = "principals.xml";
                }
                catch(Throwable ignored) { }
        } else
        if(principalsPath == null && _gm() != null && !ServerComponent._li)
            try
            {
                // This branch does the same as the one above, but only for an archive that has a
                // context.
                String file = _eqb() != null ? _eqb().getFile() : _kq().getFile();
                file.substring(file.lastIndexOf("/") + 1);
                URL principalsUrl = _mp._kq(_gkb(), "principals.xml");
                _drb().create(principalsUrl);
                principalsPath = "principals.xml";
            }
            catch(Throwable ignored) { }
        if(securityRoles != null)
        {
            // Unmapped roles are mapped to the group of the same name, if one exists
            for(Iterator iterator = securityRoles.iterator(); iterator.hasNext();)
            {
                SecurityRole securityrole = (SecurityRole)iterator.next();
                // Applies only to a role with nothing in either _si() or _ehc(), and only when
                // _drb() knows a group with the role's own name.
                if(securityrole._si().isEmpty() && securityrole._ehc().isEmpty() && _drb() != null && _drb().getGroup(securityrole._av()) != null)
                    securityrole._sd(securityrole._av());
            }

        }
    }

    /**
     * Superclass processing of external files is skipped entirely while parseExternalFiles is off.
     */
    protected void _frb()
        throws InstantiationException
    {
        if(parseExternalFiles)
            super._frb();
    }

    /**
     * Created on first call when no namespace-access element was read. A child archive starts from
     * the _eic and _ekc values of its parent's controller, taken at that moment.
     */
    public _bx _tab()
    {
        if(controller == null)
        {
            controller = new _bx();
            if(parent instanceof EnterpriseArchive)
            {
                controller._ejc(((EnterpriseArchive)parent)._tab()._eic());
                controller._elc(((EnterpriseArchive)parent)._tab()._ekc());
            }
        }
        return controller;
    }

    public boolean _dsc()
    {
        return autoCreateTables;
    }

    public void _xk(boolean value)
    {
        autoCreateTables = value;
    }

    public void _dtc(boolean value)
    {
        autoDeleteTables = value;
    }

    public boolean _duc()
    {
        return autoDeleteTables;
    }

    public boolean _dvc()
    {
        return autoAlterTables;
    }

    /**
     * Returns a constant false in this class.
     */
    public boolean _hp()
    {
        return false;
    }

    public String _ayb()
    {
        return "META-INF";
    }

    /**
     * The standard descriptor sits inside the META-INF directory named by _ayb, while the runtime
     * descriptor name has no directory.
     */
    public String _awb()
    {
        return "META-INF/application.xml";
    }

    public String _axb()
    {
        return "orion-application.xml";
    }

    /**
     * Returns the live list, or an immutable empty list before any data source is loaded or added.
     */
    public List _gbb()
    {
        if(dataSources == null)
            return Collections.EMPTY_LIST;
        else
            return dataSources;
    }

    // On a parse failure the file may be extracted from the archive once and parsed again
    public void _dwc(String path, boolean extractFromArchive)
        throws InstantiationException
    {
        // A data-sources element without a path attribute is a hard error.
        if(path == null)
            throw new InstantiationException("Missing path attribute in <data-sources> tag");
        URL url = null;
        try
        {
            // The path is recorded before the parseExternalFiles check, so _ytb and _dxc still use
            // it when reading is switched off.
            dataSourcesPath = path;
            if(!parseExternalFiles)
                return;
            url = _mp._kq(_gkb(), path);
            try
            {
                dataSources = (new XMLDataSourcesConfig(url))._sg();
            }
            catch(InstantiationException instantiationexception)
            {
                // A retry needs extraction allowed, an archive context, and that context being
                // different from _fib(). The raw bytes are looked up under the META-INF directory,
                // so path "data-sources.xml" is read as "META-INF/data-sources.xml".
                if(extractFromArchive && _fib() != _gm() && _gm() != null)
                    try
                    {
                        byte bytes[] = (byte[])_gm().lookup((new StringBuffer(String.valueOf(_ayb()))).append("/").append(path).toString());
                        // The extracted bytes are written only to a file URL. The recursive call
                        // passes false, so there is at most one retry. For other protocols the
                        // original parse error is thrown below.
                        if(url.getProtocol().equals("file"))
                        {
                            IOUtils._ev(url.getFile(), bytes);
                            _dwc(path, false);
                            return;
                        }
                    }
                    catch(NamingException namingexception)
                    {
                        throw new InstantiationException((new StringBuffer("Bad data-source path, '")).append(path).append(": ").append(namingexception.getMessage()).toString());
                    }
                throw new InstantiationException((new StringBuffer("Error parsing data-sources config at ")).append(url).append(": ").append(instantiationexception.getMessage()).toString());
            }
        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new InstantiationException((new StringBuffer("Invalid URL: ")).append(path).toString());
        }
        catch(SAXException saxexception)
        {
            throw new InstantiationException((new StringBuffer("Error parsing ")).append(path).append(": ").append(saxexception.getMessage()).toString());
        }
        catch(IOException ioexception)
        {
            // Reports the resolved URL when resolution got that far, otherwise only the path.
            throw new InstantiationException((new StringBuffer("Could not read datasource file")).append(url == null ? "" : (new StringBuffer(" at ")).append(url).toString()).append(": ").append(path).toString());
        }
    }

    public void _gmb(DataSourceConfig datasourceconfig)
        throws IOException
    {
        // A new list needs no duplicate check; otherwise every entry with the same non-null _av()
        // name is removed first, so an entry with a null name is always just appended.
        if(dataSources == null)
            dataSources = new ArrayList();
        else
        if(datasourceconfig._av() != null)
        {
            for(int i = 0; i < dataSources.size(); i++)
            {
                DataSourceConfig existing = (DataSourceConfig)dataSources.get(i);
                if(datasourceconfig._av().equals(existing._av()))
                {
                    // The index is stepped back because remove shifts the next entry into position
                    // i.
                    dataSources.remove(i);
                    i--;
                }
            }

        }
        dataSources.add(datasourceconfig);
        // Every change is written to disk at once, so an IOException here means the change is kept
        // in memory but not saved.
        _dxc();
    }

    public void _dxc()
        throws IOException
    {
        // Falls back to "./data-sources.xml" relative to _gkb() when no path was ever set.
        if(dataSourcesPath == null)
            dataSourcesPath = "./data-sources.xml";
        XMLConfig xmldatasourcesconfig = new XMLDataSourcesConfig(dataSources);
        try
        {
            // A failure setting the target URL is swallowed, and store() is still called.
            xmldatasourcesconfig._hvb(_mp._kq(_gkb(), dataSourcesPath));
        }
        catch(InstantiationException ignored) { }
        xmldatasourcesconfig.store();
    }

    public void _sm(String name)
        throws IOException
    {
        if(dataSources != null)
        {
            for(int i = 0; i < dataSources.size(); i++)
            {
                DataSourceConfig datasourceconfig = (DataSourceConfig)dataSources.get(i);
                // && binds tighter than ||, so a match on _iz, _gyb or _gxb always removes the
                // entry, while a match on _hab or _hbb removes it only when _gfb() is true.
                if(name.equals(datasourceconfig._iz()) || name.equals(datasourceconfig._gyb()) || name.equals(datasourceconfig._gxb()) || name.equals(datasourceconfig._hab()) && datasourceconfig._gfb() || name.equals(datasourceconfig._hbb()) && datasourceconfig._gfb())
                    dataSources.remove(i--);
            }

        }
        // Saves even when nothing matched.
        _dxc();
    }

    public URL[] _gib()
    {
        // Each library path is expanded by _mp._cxc relative to _ibb() into zero or more URLs, and
        // all results are flattened into one array in list order.
        if(libraryPaths == null)
            return new URL[0];
        List list = new ArrayList();
        if(libraryPaths != null)
        {
            for(int i = 0; i < libraryPaths.size(); i++)
                list.addAll(Arrays.asList(_mp._cxc((String)libraryPaths.get(i), _ibb())));

        }
        return (URL[])list.toArray(new URL[list.size()]);
    }

    public List _gjb()
    {
        if(libraryPaths == null)
            return Collections.EMPTY_LIST;
        else
            return libraryPaths;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void _glb(List list)
    {
        libraryPaths = list;
    }

    public void _xj(boolean value)
    {
        parseExternalFiles = value;
    }

    /**
     * Searches this archive's data sources by _iz() first, then walks up to a parent archive or
     * the server configuration; returns null when no level has a match.
     */
    public DataSourceConfig _gwb(String name)
    {
        if(dataSources != null)
        {
            for(int i = 0; i < dataSources.size(); i++)
            {
                DataSourceConfig datasourceconfig = (DataSourceConfig)dataSources.get(i);
                if(name.equals(datasourceconfig._iz()))
                    return datasourceconfig;
            }

        }
        if(parent instanceof EnterpriseArchive)
            return ((EnterpriseArchive)parent)._gwb(name);
        if(parent instanceof XMLApplicationServerConfig)
            return ((XMLApplicationServerConfig)parent)._gwb(name);
        else
            return null;
    }

    // Schemas are cached; paths are resolved relative to the data-sources file, else the parent's
    public DatabaseSchema _gob(String schemaPath)
        throws InstantiationException
    {
        DatabaseSchema databaseschema = databaseSchemas == null ? null : (DatabaseSchema)databaseSchemas.get(schemaPath);
        if(databaseschema != null)
            return databaseschema;
        try
        {
            // Without a data-sources file there is nothing to resolve against, so the parent
            // answers, or an error is thrown at the top level.
            if(dataSourcesPath == null)
            {
                if(parent instanceof EnterpriseArchive)
                    return ((EnterpriseArchive)parent)._gob(schemaPath);
                if(parent instanceof XMLApplicationServerConfig)
                    return ((XMLApplicationServerConfig)parent)._gob(schemaPath);
                else
                    throw new InstantiationException((new StringBuffer("Error finding database-schema at: ")).append(schemaPath).toString());
            }
            // The schema path is resolved against the data-sources file's URL, which is itself
            // resolved against _gkb().
            URL url = _mp._kq(_mp._kq(_gkb(), dataSourcesPath), schemaPath);
            DatabaseSchema loadedSchema = new DatabaseSchema(XMLUtils._tc(IOUtils._eu(url), this, schemaPath), schemaPath);
            if(databaseSchemas == null)
                databaseSchemas = new HashMap();
            // Only schemas loaded here are cached; results returned by a parent are not stored in
            // this map.
            databaseSchemas.put(schemaPath, loadedSchema);
            return loadedSchema;
        }
        catch(IOException ioexception)
        {
            // A read failure also falls back to the parent, so a schema missing here can still
            // come from a higher level.
            if(parent instanceof EnterpriseArchive)
                return ((EnterpriseArchive)parent)._gob(schemaPath);
            if(parent instanceof XMLApplicationServerConfig)
                return ((XMLApplicationServerConfig)parent)._gob(schemaPath);
            else
                throw new InstantiationException((new StringBuffer("Error reading database-schema at ")).append(schemaPath).append(": ").append(ioexception.getMessage()).toString());
        }
    }

    public String _dyc()
    {
        return defaultDataSource;
    }

    public boolean _dzc()
    {
        return treatZeroAsNull;
    }

    /**
     * Converts an IOException from _omb into the InstantiationException that callers of this hook
     * expect.
     */
    protected void _orb()
        throws InstantiationException
    {
        try
        {
            _omb();
        }
        catch(IOException ioexception)
        {
            throw new InstantiationException((new StringBuffer("IO Error: ")).append(ioexception.getMessage()).toString());
        }
    }

    public void update()
        throws InstantiationException
    {
        super.update();
    }

    /**
     * Removes matching modules from all four lists; one name can remove several modules.
     */
    public void _dy(String moduleName)
    {
        _dy(webApplications, moduleName);
        _dy(ejbPackages, moduleName);
        _dy(clients, moduleName);
        _dy(connectors, moduleName);
    }

    private static void _dy(List list, String moduleName)
    {
        if(list == null)
            return;
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            _mg module = (_mg)iterator.next();
            // A module matches on its _nb() path, and a web module also matches on its _av() name.
            if(module._nb().equals(moduleName) || (module instanceof _mf) && ((_mf)module)._av().equals(moduleName))
                iterator.remove();
        }

    }

    public void _eac(SecurityRole securityrole)
    {
        // Nothing happens and no change is reported when no role list exists.
        if(securityRoles == null)
        {
            return;
        } else
        {
            securityRoles.remove(securityrole);
            // Reports the removed role as the old value, the mirror of _kg reporting a new module.
            _do("securityRoles", securityrole, null);
            return;
        }
    }

    protected boolean _oob()
    {
        return true;
    }

    public void _ebc(ResourceProviderDescriptor resourceproviderdescriptor)
    {
        if(resourceProviders == null)
            resourceProviders = new ArrayList();
        resourceProviders.add(resourceproviderdescriptor);
    }

    /**
     * Returns the live list, or an immutable empty list when no provider was added.
     */
    public List _ecc()
    {
        return resourceProviders != null ? resourceProviders : Collections.EMPTY_LIST;
    }

    public boolean _edc()
    {
        return seeParentDataSources;
    }

    /**
     * Returns the first list element that the given module considers equal, or null when there is
     * none or the list is null; _kg uses this to find the module it replaces.
     */
    public static _mg _pj(_mg module, List list)
    {
        if(list == null)
            return null;
        _mg candidate = null;
        int i = 0;
        do
        {
            if(i >= list.size())
                break;
            candidate = (_mg)list.get(i);
            if(module.equals(candidate))
                break;
            // Cleared on each mismatch, so running off the end of the list returns null rather
            // than the last element checked.
            candidate = null;
            i++;
        } while(true);
        return candidate;
    }
}
