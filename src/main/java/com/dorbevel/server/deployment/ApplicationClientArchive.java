/*
 * Models an application-client deployment. parseMainNode reads the standard descriptor into four
 * reference lists that are created on first use: environment entries, EJB references, resource
 * references and resource environment references. parseDeploymentNode then reads the
 * server-specific descriptor; its env-entry and ejb-ref mappings only enrich entries already
 * declared by name, so the standard descriptor has to be parsed first for those mappings to take
 * effect. writeContent and writeConfig serialize the same lists as the standard and the
 * server-specific documents. bindDeploymentFiles fills in missing locations through a
 * ResourceFinder, creates jndi.properties if it is absent, and rebinds the regenerated
 * server-specific descriptor into the archive's naming context.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.EnvironmentEntryContainer;
import com.dorbevel.ResourceReferenceContainer;
import com.dorbevel.EjbReferenceContainer;
import com.dorbevel.NodeProperties;
import com.dorbevel.BindingContext;
import com.dorbevel.ContextUtils;
import com.dorbevel.ArchiveContext;
import com.dorbevel.FileBlobContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.util.ByteString;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Node;

/**
 * An application client archive.
 */
public class ApplicationClientArchive
    extends ServerComponent
    implements ResourceReferenceContainer,
               EnvironmentEntryContainer,
               EjbReferenceContainer, NodeProperties
{
    /**
     * Class loader passed to the constructor; the single-argument constructor uses the loader that
     * defined this class instead.
     */
    protected ClassLoader parent;
    private IconDescriptor icon;
    /**
     * The four reference lists stay null until their first add; getters substitute the immutable
     * empty list, and the writers and find methods check for null themselves.
     */
    private List environmentEntries;
    private List ejbReferences;
    private List resourceReferences;
    private List resourceEnvironmentReferences;
    private String callbackHandler;
    protected List rmiServers;

    /**
     * Handles elements of the server-specific descriptor. Mapping elements are matched to an
     * already declared entry through their name attribute; a missing attribute or an unknown name
     * is skipped without error. resource-ref and resource-env-ref elements add new entries here,
     * just as in the standard descriptor, and any other element goes to the superclass.
     */
    public void parseDeploymentNode(org.w3c.dom.Node node)
        throws InstantiationException
    {
        String name = node.getNodeName();

        if (name.equals ("env-entry-mapping"))
        {
            String envName = XMLUtils.getAttribute (node, "name");

            if (envName != null)
            {
                EnvironmentEntry entry = findEnvironmentEntry (envName);

                if (entry != null)
                {
                    entry.parseBody (node);
                }
            }
        }
        else if (name.equals ("ejb-ref-mapping"))
        {
            String refName = XMLUtils.getAttribute (node, "name");

            if (refName != null)
            {
                EJBReference ref = findEjbReference (refName);

                if (ref != null)
                {
                    ref.loadLocation (node);
                }
            }
        }
        else if (name.equals ("resource-ref"))
        {
            addResourceReference (new ResourceReference (node));
        }
        else if (name.equals ("resource-env-ref"))
        {
            addResourceEnvironmentReference (new ResourceEnvironmentReference (node));
        }
        else if (name.equals ("resource-ref-mapping"))
        {
            String refName = XMLUtils.getAttribute (node, "name");

            if (refName != null)
            {
                // Resource references are tried first, then resource environment references. A
                // ResourceReference can be stored in this variable because it is a
                // ResourceEnvironmentReference, so the same parseNode call serves both kinds.
                ResourceEnvironmentReference ref = findResourceReference (refName);

                if (ref == null)
                {
                    ref = findResourceEnvironmentReference (refName);
                }

                if (ref != null)
                {
                    ref.parseNode (node);
                }
            }
        }
        else
        {
            super.parseDeploymentNode (node);
        }
    }

    /**
     * Handles elements of the standard descriptor; ejb-ref and ejb-local-ref build the same
     * EJBReference type, told apart only by the boolean local flag.
     */
    public void parseMainNode(org.w3c.dom.Node node)
        throws InstantiationException
    {
        String name = node.getNodeName();

        if (name.equals ("icon"))
        {
            icon = new IconDescriptor (node);
        }
        else if (name.equals ("display-name"))
        {
            // The display-name text is stored through setPath.
            setPath (XMLUtils.getStringValue (node));
        }
        else if (name.equals ("description"))
        {
            setDescription (XMLUtils.getStringValue (node));
        }
        else if (name.equals ("env-entry"))
        {
            addEnvironmentEntry (new EnvironmentEntry (node));
        }
        else if (name.equals ("ejb-ref"))
        {
            addEjbReference (new EJBReference (node, false));
        }
        else if (name.equals ("ejb-local-ref"))
        {
            addEjbReference (new EJBReference (node, true));
        }
        else if (name.equals ("resource-ref"))
        {
            addResourceReference (new ResourceReference (node));
        }
        else if (name.equals ("resource-env-ref"))
        {
            addResourceEnvironmentReference (new ResourceEnvironmentReference (node));
        }
        else if (name.equals ("callback-handler"))
        {
            setCallbackHandler (XMLUtils.getStringValue (node));
        }
        else
        {
            super.parseMainNode (node);
        }
    }

    /**
     * Accepts either the standard or the server-specific root element, compared
     * case-insensitively, so one check serves both descriptors.
     */
    public void checkRootTag(String rootTag)
        throws InstantiationException
    {
        if (!rootTag.equalsIgnoreCase ("application-client") && !rootTag.equalsIgnoreCase ("orion-application-client"))
        {
            throw new InstantiationException ("Document-type of application-client expected");
        }
    }

    public void addEnvironmentEntry (EnvironmentEntry entry)
    {
        if (environmentEntries == null)
        {
            environmentEntries = new ArrayList();
        }

        environmentEntries.add (entry);

        // Listeners receive null as the old value and the added entry as the new value; the remove
        // methods send the reverse pair.
        firePropertyChange ("environmentEntries", null, entry);
    }

    public void removeEnvironmentEntry (int idx)
    {
        // Removes by position, so idx indexes the list returned by getTagLibs.
        Object oldValue = environmentEntries.remove(idx);
        firePropertyChange ("environmentEntries", oldValue, null);
    }

    public void addEjbReference (EJBReference ref)
    {
        if (ejbReferences == null)
        {
            ejbReferences = new ArrayList();
        }

        ejbReferences.add (ref);

        firePropertyChange ("ejbReferences", null, ref);
    }

    public void removeEjbReference (EJBReference ref)
    {
        if (ejbReferences == null)
        {
            return;
        }

        // The change event fires even when the reference was not in the list.
        ejbReferences.remove (ref);

        firePropertyChange ("ejbReferences", ref, null);
    }

    public void addResourceReference (ResourceReference ref)
    {
        if (resourceReferences == null)
        {
            resourceReferences = new ArrayList();
        }

        resourceReferences.add (ref);

        firePropertyChange ("resourceReferences", null, ref);
    }

    public void addResourceEnvironmentReference (ResourceEnvironmentReference ref)
    {
        if (resourceEnvironmentReferences == null)
        {
            resourceEnvironmentReferences = new ArrayList();
        }

        resourceEnvironmentReferences.add (ref);

        firePropertyChange ("resourceEnvironmentReferences", null, ref);
    }

    public void removeResourceReference (ResourceReference ref)
    {
        if (resourceReferences == null)
        {
            return;
        }

        resourceReferences.remove (ref);

        firePropertyChange ("resourceReferences", ref, null);
    }

    /**
     * Returns the resource-reference list; callers in this class cast its elements to
     * ResourceReference.
     */
    public List getEjbRefs ()
    {
        if (resourceReferences == null)
        {
            return Collections.EMPTY_LIST;
        }

        return resourceReferences;
    }

    public List getResourceEnvironmentReferences ()
    {
        if (resourceEnvironmentReferences == null)
        {
            return Collections.EMPTY_LIST;
        }

        return resourceEnvironmentReferences;
    }

    /**
     * Returns the stored EJB-reference list itself when present, so the in-place sort in
     * writeApplicationClientBody is visible through it.
     */
    public List getLocales ()
    {
        if (ejbReferences == null)
        {
            return Collections.EMPTY_LIST;
        }

        return ejbReferences;
    }

    /**
     * Returns the environment-entry list, which the writers and bindDeploymentFiles treat as
     * EnvironmentEntry elements.
     */
    public List getTagLibs ()
    {
        if (environmentEntries == null)
        {
            return Collections.EMPTY_LIST;
        }

        return environmentEntries;
    }

    /**
     * inDeploymentMode is inherited; when it is set, the server-specific DTD is chosen instead of
     * the standard one.
     */
    public String getSchemaResource()
    {
        if (inDeploymentMode)
        {
            return "META-INF/orion-application-client.dtd";
        }
        else
        {
            return "META-INF/application-client_1_3.dtd";
        }
    }

    public void writeContent(PrintWriter out)
        throws IOException
    {
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE application-client PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN\" \"http://java.sun.com/dtd/application-client_1_3.dtd\">");
        out.println();
        writeApplicationClientBody (out,  "");
    }

    /**
     * Writes the elements in a fixed order: display-name (Unnamed when there is no deployment
     * name), description, icon, environment entries, EJB references, resource references, resource
     * environment references, then the callback handler. Each nested level adds one tab to spaces.
     */
    public void writeApplicationClientBody (PrintWriter out, String spaces)
        throws IOException
    {
        out.println(spaces + "<application-client>");

        if (getDeploymentName() != null)
        {
            out.println(spaces + "\t<display-name>"+ XMLUtils.escapeXml(getDeploymentName()) +"</display-name>");
        }
        else
        {
            out.println(spaces + "\t<display-name>Unnamed</display-name>");
        }

        if (getDescription() != null)
        {
            out.println(spaces + "\t<description>"+ XMLUtils.escapeXml(getDescription()) +"</description>");
        }

        if (icon != null)
        {
            icon.writeXml (out, spaces + '\t');
        }

        XMLUtils.writeElements (getTagLibs(), out, spaces + '\t');

        if (ejbReferences != null)
        {
            // Sorts the stored list in place, so EJB references must be mutually comparable, and
            // the later server-specific output follows this sorted order too.
            Collections.sort (ejbReferences);
            XMLUtils.writeElements (getLocales(), out, spaces + '\t');
        }

        XMLUtils.writeElements (getEjbRefs(), out, spaces + '\t');
        XMLUtils.writeElements (getResourceEnvironmentReferences(), out, spaces + '\t');

        if (callbackHandler != null)
        {
            out.println (spaces + '\t' + "<callback-handler>" + XMLUtils.escapeXml (callbackHandler) + "</callback-handler>");
        }

        out.println(spaces + "</application-client>");
    }

    public void writeConfig(PrintWriter out)
        throws IOException
    {
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE orion-application-client PUBLIC \"-//Examplesoft//DTD J2EE Application-client runtime 1.2//EN\" \"http://www.appserver.example/dtds/orion-application-client.dtd\">");
        out.println();
        writeOrionApplicationClientBody (out,  "");
    }

    /**
     * Writes only the mapping side. Environment entries without a runtime value are skipped, while
     * every EJB, resource and resource environment reference writes its mapping.
     */
    public void writeOrionApplicationClientBody (PrintWriter out,  String spaces)
    {
        out.println(spaces + "<orion-application-client>");

        List entries = getTagLibs();

        for (int i = 0; i < entries.size(); i++)
        {
            EnvironmentEntry entry = (EnvironmentEntry) entries.get(i);

            if (entry.hasRuntimeValue())
            {
                entry.writeMapping (out,  spaces + '\t');
            }
        }

        if (ejbReferences != null)
        {
            for (int i = 0; i < ejbReferences.size(); i++)
            {
                EJBReference ref = (EJBReference) ejbReferences.get(i);

                ref.writeMapping (out, spaces + '\t');
            }
        }

        if (resourceReferences != null)
        {
            for (Iterator i = resourceReferences.iterator(); i.hasNext(); )
            {
                ResourceReference ref = (ResourceReference) i.next();

                ref.writeMapping(out, spaces + '\t');
            }
        }

        if (resourceEnvironmentReferences != null)
        {
            for (Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext(); )
            {
                ResourceEnvironmentReference ref = (ResourceEnvironmentReference) i.next();

                ref.writeMapping(out, spaces + '\t');
            }
        }

        out.println(spaces + "</orion-application-client>");
    }

    /**
     * Falls back to a fixed label when the superclass has no name.
     */
    public String getName ()
    {
        String r = super.getName ();

        if (r != null)
        {
            return r;
        }
        else
        {
            return "Generic Client-jar";
        }
    }

    /**
     * Chooses the naming context by the URL's file part: a file ending in .jar is opened as an
     * ArchiveContext, and anything else is wrapped in a FileBlobContext over the same path.
     */
    public static ApplicationClientArchive createFromUrl(String name, URL url,
                                                    ClassLoader classLoader)
    {
        if (url.getFile().endsWith(".jar")) {
            return new ApplicationClientArchive(name,
                                      new ArchiveContext(new File(url.getFile()), true),
                                      classLoader);
        } else {
            return new ApplicationClientArchive(name,
                                      new FileBlobContext(new File(url.getFile()), null),
                                      classLoader);
        }
    }

    /**
     * Locations are resolved before writeConfig runs, so the regenerated descriptor carries them;
     * entries that already have a location are left unchanged. A NamingException while copying the
     * in-memory archive or writing the descriptor becomes an InstantiationException, whereas a
     * failed store of jndi.properties is ignored.
     */
    public void bindDeploymentFiles(ResourceFinder resolver,
                                    String toConsoleName, String host,
                                    int port, Context uparent, String subCtx)
        throws InstantiationException, IOException
    {
        Context context = null;

        // When a parent context is given and the archive is held in memory, a new
        // MemoryArchiveContext is built under uparent at subCtx from the same bytes, using the
        // ByteString's offset and length. Otherwise the archive's own context is written to.
        if (uparent != null && getContext() instanceof MemoryArchiveContext)
        {
            try
            {
                ByteString data = ((MemoryArchiveContext) getContext()).getData();

                context = new MemoryArchiveContext (uparent, subCtx, data.data, data.offset, data.length, false);
            }
            catch (NamingException e)
            {
                throw new InstantiationException ("Error loading application-client archive " + this + ": " + e.getMessage());
            }
        }

        if (context == null)
        {
            context = getContext();
        }

        List refs = getEjbRefs();

        for (int i = 0; i < refs.size(); i++)
        {
            ResourceReference ref = (ResourceReference) refs.get(i);

            if (ref.getLocation() == null)
            {
                ref.setLocation (resolver.getLocation (ref.getName(), ref.getType(), ref.getContainerManagedTransactions()));
            }
        }

        refs = getResourceEnvironmentReferences();

        for (int i = 0; i < refs.size(); i++)
        {
            ResourceEnvironmentReference ref = (ResourceEnvironmentReference) refs.get(i);

            if (ref.getLocation() == null)
            {
                // Resource environment references pass a zero byte where resource references pass
                // their container-managed-transaction value.
                ref.setLocation (resolver.getLocation (ref.getName(), ref.getType(), (byte) 0));
            }
        }

        refs = getLocales();

        for (int i = 0; i < refs.size(); i++)
        {
            EJBReference ref = (EJBReference) refs.get(i);

            if (ref.getLocation() == null)
            {
                // Only a home that is an AbstractEJBHome supplies a binding path; any other
                // result, including null, leaves the location unset.
                EJBHome home = resolver.getEJBHome (ref.getName(), ref.getHome(), ref.getRemote(), ref.getType(), ref.getLinkTarget(), ref.isLocal());

                if (home instanceof AbstractEJBHome)
                {
                    ref.setLocation (((AbstractEJBHome) home).getBindingPath());
                }
            }
        }

        // make sure we have a jndi.properties file

        try
        {
            // A successful lookup keeps the existing jndi.properties unchanged; only a
            // NamingException leads to generating one.
            context.lookup ("jndi.properties");
        }
        catch (NamingException ne)
        {
            Properties p = new Properties();

            p.put (Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.ApplicationClientInitialContextFactory");

            if (host.equals ("0.0.0.0"))
            {
                host = "127.0.0.1";
            }

            p.put (Context.PROVIDER_URL, "ormi://" + host + ':' + port + '/' + toConsoleName);
            ByteArrayOutputStream jndi = new ByteArrayOutputStream();

            p.store (jndi, "Orion JNDI properties");

            try
            {
                context.rebind ("jndi.properties", jndi.toByteArray());
            }
            catch (NamingException e)
            {
                // a failed rebind is ignored
            }
        }

        // now bind the config file into the naming context

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Auto-flush is on and the body is written with println, so every line has reached the
            // byte stream before toByteArray is read.
            writeConfig (new PrintWriter (out, true));
            context.rebind ("META-INF/orion-application-client.xml", out.toByteArray());

            // The flush runs after the rebind so it covers the new descriptor.
            ContextUtils.flushContext (context);
        }
        catch (NamingException e)
        {
            throw new InstantiationException ("Error updating configuration files: " + e.getMessage());
        }
    }

    /**
     * Linear search by exact, case-sensitive name; with duplicates the first added entry wins, and
     * null is returned when the list was never created or nothing matches. The other find methods
     * follow the same rule.
     */
    public EJBReference findEjbReference (String lookupName)
    {
        if (ejbReferences == null)
        {
            return null;
        }

        for (Iterator i = ejbReferences.iterator(); i.hasNext(); )
        {
            EJBReference p = (EJBReference) i.next();

            if (p.getName().equals (lookupName))
            {
                return p;
            }
        }

        return null;
    }

    public ResourceReference findResourceReference (String lookupName)
    {
        if (resourceReferences == null)
        {
            return null;
        }

        for (Iterator i = resourceReferences.iterator(); i.hasNext(); )
        {
            ResourceReference p = (ResourceReference) i.next();

            if (p.getName().equals (lookupName))
            {
                return p;
            }
        }

        return null;
    }

    public ResourceEnvironmentReference findResourceEnvironmentReference(String lookupName)
    {
        if (resourceEnvironmentReferences == null)
        {
            return null;
        }

        for (Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext(); )
        {
            ResourceEnvironmentReference p = (ResourceEnvironmentReference) i.next();

            if (p.getName().equals (lookupName))
            {
                return p;
            }
        }

        return null;
    }

    public String getDeploymentDirectoryName ()
    {
        return "META-INF";
    }

    /**
     * Path of the standard descriptor inside the archive. The server-specific file named by
     * getDeploymentFileName sits in the directory named by getDeploymentDirectoryName, which
     * matches the path that bindDeploymentFiles rebinds.
     */
    public String getArchiveFileName ()
    {
        return "META-INF/application-client.xml";
    }

    public String getDeploymentFileName ()
    {
        return "orion-application-client.xml";
    }

    public EnvironmentEntry findEnvironmentEntry (String envName)
    {
        if (environmentEntries == null)
        {
            return null;
        }

        for (Iterator i = environmentEntries.iterator(); i.hasNext(); )
        {
            EnvironmentEntry e = (EnvironmentEntry) i.next();

            if (e.getName().equals (envName))
            {
                return e;
            }
        }

        return null;
    }

    public String getCallbackHandler ()
    {
        return callbackHandler;
    }

    public void setCallbackHandler (String handler)
    {
        callbackHandler = handler;
    }

    /**
     * Creates an empty archive backed by an in-memory BindingContext over a new HashMap, with this
     * class's own loader as the parent.
     */
    public ApplicationClientArchive (String name)
    {
        super (null);
        setName (name);
        parent = getClass().getClassLoader();
        setContext (new BindingContext ("Application Client Archive", new HashMap(), true));
    }

    /**
     * Wraps an existing naming context with the given parent loader, as createFromUrl does.
     */
    public ApplicationClientArchive (String name, Context ctx, ClassLoader parent)
    {
        super (null);
        setName (name);
        this.parent = parent;
        setContext (ctx);
    }
}
