/*
 * Holds the contents of an application-client deployment descriptor: environment entries, EJB
 * references, resource and resource-environment references, an icon and a callback-handler class
 * name, with each list created on its first add. parseMainNode fills the lists from the standard
 * descriptor, and handleUnknownTag reads the runtime mapping descriptor. A mapping attaches a
 * location only to an entry that already exists by name, so mappings read before their entries are
 * dropped. Every add or remove fires a property change that names the list. bindAndWriteConfig
 * resolves locations that are still missing through a ResourceFinder, makes sure the archive's
 * naming context holds a jndi.properties file, and rebinds a freshly written runtime descriptor
 * into that context.
 */
package com.dorbevel;

import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.ejb.AbstractEJBHome;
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

public class ApplicationClientArchive
    extends DeploymentConfig
    implements ObservableContainer,
    ObservableModel,
    ChildContainer,
    NamedDescribable
{
  /**
   * The four reference lists stay null until their first add. The getters substitute an immutable
   * empty list, so callers never receive null, while the writers test these fields directly.
   */
  private List ejbReferences;
  private List resourceReferences;
  private List resourceEnvReferences;
  /**
   * Either the loader passed by the caller, or the loader of this class when the archive is built
   * from a name only.
   */
  protected ClassLoader  classLoader;
  private IconDescriptor icon;
  private List environmentEntries;

  private String callbackHandler;

  /**
   * Linear search by exact, case-sensitive name. The first match wins when names repeat, and null
   * is returned when the list was never created or no entry matches.
   */
  public ResourceRef findResourceReference(String name)
  {
    if (resourceReferences == null)
      return null;

    for (Iterator i = resourceReferences.iterator(); i.hasNext();)
    {
      ResourceRef ref = (ResourceRef) i.next();
      if (ref.getName().equals(name))
        return ref;
    }

    return null;
  }

  /**
   * Same first-match search as findResourceReference, run over the resource-environment list.
   */
  public ResourceEnvRef findResourceEnvReference(String name)
  {
    if (resourceEnvReferences == null)
      return null;

    for (Iterator i = resourceEnvReferences.iterator(); i.hasNext();)
    {
      ResourceEnvRef ref = (ResourceEnvRef) i.next();
      if (ref.getName().equals(name))
        return ref;
    }

    return null;
  }

  /**
   * Directory inside the archive that holds its descriptors, matching the prefix used by
   * getAssemblyDescriptorName.
   */
  public String getDeploymentDirName()
  {
    return "META-INF";
  }

  /**
   * Returns the live environment-entry list, or the shared immutable empty list before any entry
   * exists, so callers must not add to the result.
   */
  public List getVirtualHosts()
  {
    if (environmentEntries == null)
      return Collections.EMPTY_LIST;
    else
      return environmentEntries;
  }

  /**
   * Appends an EJB reference, creating the list on first use, and fires a change with null as the
   * old value. Duplicates are not checked: parsing the same ejb-ref twice yields two entries, and
   * findEjbReference returns the first.
   */
  public void removeChild(EjbRef ref)
  {
    if (ejbReferences == null)
      ejbReferences = new ArrayList();
    ejbReferences.add(ref);
    firePropertyChanged("ejbReferences", null, ref);
  }

  /**
   * Handles tags that the base parser does not know, mostly from the runtime mapping descriptor.
   * Mapping tags are matched to an existing entry by the value XMLUtils._mj gives for "name". When
   * that value is null or no entry has the name, the tag is ignored and nothing is reported.
   * Anything unmatched goes to the superclass.
   */
  public void handleUnknownTag(org.w3c.dom.Node node)
      throws InstantiationException
  {
    String nodeName = node.getNodeName();

    if (nodeName.equals("env-entry-mapping"))
    {
      String mappedName = XMLUtils._mj(node, "name");

      if (mappedName != null)
      {
        EnvEntry env = findEnvironmentEntry(mappedName);

        if (env != null)
          env.readMappingXml(node);

      }
    }
    else if (nodeName.equals("ejb-ref-mapping"))
    {
      String mappedName = XMLUtils._mj(node, "name");

      if (mappedName != null)
      {
        EjbRef ref = findEjbReference(mappedName);

        if (ref != null)
          ref.parseLocation(node);

      }
    }
    else if (nodeName.equals("resource-ref"))
    {
      removeChild(new ResourceRef(node));
    }
    else if (nodeName.equals("resource-env-ref"))
    {
      addResourceEnvReference(new ResourceEnvRef(node));
    }
    else if (nodeName.equals("resource-ref-mapping"))
    {
      // One mapping tag serves both reference lists. The resource-reference list is searched
      // first, so when a name appears in both lists, only the resource reference receives the
      // location.
      String name = XMLUtils._mj(node, "name");

      if (name != null)
      {
        ResourceEnvRef ref = findResourceReference(name);
        if (ref == null)
          ref = findResourceEnvReference(name);
        if (ref != null)
          ref.parseLocation(node);

      }
    }
    else
      super.handleUnknownTag(node);
  }

  /**
   * First-match search by exact name over the environment entries; returns null when the list is
   * absent or nothing matches.
   */
  public EnvEntry findEnvironmentEntry(String mappedName)
  {
    if (environmentEntries == null)
      return null;

    for (Iterator i = environmentEntries.iterator(); i.hasNext();)
    {
      EnvEntry env = (EnvEntry) i.next();
      if (env.getName().equals(mappedName))
        return env;
    }
    return null;
  }

  /**
   * Returns the live EJB-reference list or the immutable empty list. writeApplicationClient sorts
   * the stored list in place, so the order returned here can change after a write.
   */
  public List getExtensions()
  {
    if (ejbReferences == null)
      return Collections.EMPTY_LIST;
    else
      return ejbReferences;
  }

  /**
   * Counterpart of the EJB-reference adder for resource references; the event uses the property
   * name "resourceReferences".
   */
  public void removeChild(ResourceRef ref)
  {
    if (resourceReferences == null)
      resourceReferences = new ArrayList();
    resourceReferences.add(ref);
    firePropertyChanged("resourceReferences", null, ref);
  }

  /**
   * Accepts either the standard or the runtime document type, compared without regard to case, so
   * one parser path serves both descriptors. Any other type aborts with InstantiationException.
   */
  public void checkDocumentType(String dtdName)
      throws InstantiationException
  {
    if (!dtdName.equalsIgnoreCase("application-client")
        && !dtdName.equalsIgnoreCase("orion-application-client"))
      throw new InstantiationException(
          "Document-type of application-client expected");

  }

  /**
   * The event property name "resourceEnvironmentReferences" differs from the field name, so
   * listeners must match on this string.
   */
  public void addResourceEnvReference(ResourceEnvRef ref)
  {
    if (resourceEnvReferences == null)
      resourceEnvReferences = new ArrayList();
    resourceEnvReferences.add(ref);
    firePropertyChanged("resourceEnvironmentReferences", null, ref);
  }

  public EjbRef findEjbReference(String mappedName)
  {
    if (ejbReferences == null)
      return null;

    for (Iterator i = ejbReferences.iterator(); i.hasNext();)
    {
      EjbRef ref = (EjbRef) i.next();
      if (ref.getName().equals(mappedName))
        return ref;
    }

    return null;
  }

  /**
   * Runtime descriptor file name; bindAndWriteConfig rebinds a file of this name under META-INF.
   */
  public String getDescriptorName()
  {
    return "orion-application-client.xml";
  }

  public String getCallbackHandler()
  {
    return callbackHandler;
  }

  public void setCallbackHandler(String x)
  {
    callbackHandler = x;
  }

  /**
   * Falls back to a fixed label when the superclass has no value, so this method never returns
   * null.
   */
  public String getName3()
  {
    String name3 = super.getName3();
    if (name3 != null)
      return name3;
    else
      return "Generic Client-jar";
  }

  public List getRealms()
  {
    if (resourceReferences == null)
      return Collections.EMPTY_LIST;
    else
      return resourceReferences;
  }

  public List getResourceEnvReferences()
  {
    if (resourceEnvReferences == null)
      return Collections.EMPTY_LIST;
    else
      return resourceEnvReferences;
  }

  /**
   * Writes the XML declaration, the application-client 1.3 document type and a blank line, then
   * the body at zero indent.
   */
  public void writeDescriptor(PrintWriter writer) throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer
        .println("<!DOCTYPE application-client PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN\" \"http://java.sun.com/dtd/application-client_1_3.dtd\">");
    writer.println();
    writeApplicationClient(writer, "");
  }

  /**
   * Writes elements in this order: display-name, description, icon, environment entries, EJB
   * references, resource references, resource-env references and callback-handler. Each nested
   * element gets one more tab than indent. display-name is always written, using the placeholder
   * "Unnamed" when unset.
   */
  public void writeApplicationClient(PrintWriter writer, String indent)
      throws IOException
  {
    writer.println(indent + "<application-client>");

    if (getDisplayName2() != null)
      writer.println(indent + "\t<display-name>"
          + XMLUtils._bb(getDisplayName2()) + "</display-name>");
    else
      writer.println(indent + "\t<display-name>Unnamed</display-name>");

    if (getDescription() != null)
      writer.println(indent + "\t<description>"
          + XMLUtils._bb(getDescription()) + "</description>");

    if (icon != null)
      icon.writeXml(writer, indent + "\t");

    XMLUtils._bd(getVirtualHosts(), writer, indent + "\t");

    if (ejbReferences != null)
    {
      // Sorts the stored list itself, not a copy, so later reads and the runtime writer also see
      // the sorted order. The elements must be mutually comparable.
      Collections.sort(ejbReferences);
      XMLUtils._bd(getExtensions(), writer, indent + "\t");
    }
    XMLUtils._bd(getRealms(), writer, indent + "\t");
    XMLUtils._bd(getResourceEnvReferences(), writer, indent + "\t");

    if (callbackHandler != null)
      writer.println(indent + "\t<callback-handler>"
          + XMLUtils._bb(callbackHandler) + "</callback-handler>");

    writer.println(indent + "</application-client>");
  }

  /**
   * Writes the runtime descriptor; bindAndWriteConfig captures this output as the bytes it stores
   * in the context.
   */
  public void writeXml(PrintWriter writer) throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer
        .println("<!DOCTYPE orion-application-client PUBLIC \"-//Example Vendor//DTD J2EE Application-client runtime 1.2//EN\" \"http://www.appserver.example/dtds/orion-application-client.dtd\">");
    writer.println();
    writeOrionClient(writer, "");
  }

  /**
   * Writes only mapping information. Environment entries without a mapped value are skipped, and
   * each EJB, resource and resource-env reference is asked to write its own mapping one tab deeper
   * than indent.
   */
  public void writeOrionClient(PrintWriter writer, String indent)
  {
    writer.println(indent + "<orion-application-client>");

    List entries = getVirtualHosts();

    for (int c = 0; c < entries.size(); c++)
    {
      EnvEntry env = (EnvEntry) entries.get(c);
      if (env.hasMappedValue())
        env.writeMappingXml(writer, indent + "\t");

    }

    if (ejbReferences != null)
    {
      for (int c = 0; c < ejbReferences.size(); c++)
        ((EjbRef) ejbReferences.get(c)).printMapping(writer, indent + "\t");

    }

    if (resourceReferences != null)
    {
      for (Iterator i = resourceReferences.iterator(); i.hasNext();)
        ((ResourceRef) i.next()).writeResourceRefMapping(writer, indent + "\t");

    }

    if (resourceEnvReferences != null)
    {
      for (Iterator i = resourceEnvReferences.iterator(); i.hasNext();)
        ((ResourceEnvRef) i.next()).writeResourceRefMapping(writer, indent
            + "\t");

    }

    writer.println(indent + "</orion-application-client>");
  }

  /**
   * Removes the resource reference found by equals and fires a change with it as the old value.
   * The event fires even when the reference was not in the list; nothing fires when the list was
   * never created.
   */
  public void addChild(ResourceRef reference)
  {
    if (resourceReferences == null)
      return;
    resourceReferences.remove(reference);
    firePropertyChanged("resourceReferences", reference, null);
  }

  public String getAssemblyDescriptorName()
  {
    return "META-INF/application-client.xml";
  }

  /**
   * Builds a standalone archive backed by a new in-memory MapContext2 over a fresh HashMap, using
   * the loader of this class.
   */
  public ApplicationClientArchive(String name)
  {
    super(null);
    setClassName(name);
    classLoader = getClass().getClassLoader();
    setContext(new MapContext2("Application Client Archive", new HashMap(),
        true));
  }

  /**
   * Uses the supplied naming context and class loader as given.
   */
  public ApplicationClientArchive(String name, Context context,
      ClassLoader loader)
  {
    super(null);
    setClassName(name);
    this.classLoader = loader;
    setContext(context);
  }

  /**
   * Chooses the context by file suffix. A file part ending in ".jar" is read through
   * ZipBindingContext, and any other path through ContentFileContext. Only the URL's file part is
   * used, as a local path, and the suffix test is case-sensitive, so "app.JAR" takes the second
   * branch.
   */
  public static ApplicationClientArchive fromUrl(String name, URL url,
      ClassLoader loader)
  {
    if (url.getFile().endsWith(".jar"))
      return new ApplicationClientArchive(name, new ZipBindingContext(new File(
          url.getFile()), true), loader);
    else
      return new ApplicationClientArchive(name, new ContentFileContext(new File(
          url.getFile()), null), loader);
  }

  /**
   * Chooses the bundled DTD path according to the inherited useOrionDtd flag.
   */
  public String getDtdPath()
  {
    return useOrionDtd ? "META-INF/orion-application-client.dtd"
        : "META-INF/application-client_1_3.dtd";
  }

  /**
   * Removes the environment entry at index idx and fires the removal with it as the old value. The
   * list must exist and idx must be in range; otherwise a NullPointerException or
   * IndexOutOfBoundsException results.
   */
  public void setDepth(int idx)
  {
    Object removeObj = environmentEntries.remove(idx);
    firePropertyChanged("environmentEntries", removeObj, null);
  }

  /**
   * Dispatches each child of the standard descriptor root. ejb-ref and ejb-local-ref both go into
   * the single EJB list, told apart only by the boolean passed to EjbRef. Tags not handled here go
   * to the superclass.
   */
  public void parseMainNode(Node node) throws InstantiationException
  {
    String nodeName = node.getNodeName();

    if (nodeName.equals("icon"))
      icon = new IconDescriptor(node);
    else if (nodeName.equals("display-name"))
      setName(XMLUtils.getStringValue(node));
    else if (nodeName.equals("description"))
      setDescription(XMLUtils.getStringValue(node));
    else if (nodeName.equals("env-entry"))
      attachOwner(new EnvEntry(node));
    else if (nodeName.equals("ejb-ref"))
      removeChild(new EjbRef(node, false));
    else if (nodeName.equals("ejb-local-ref"))
      removeChild(new EjbRef(node, true));
    else if (nodeName.equals("resource-ref"))
      removeChild(new ResourceRef(node));
    else if (nodeName.equals("resource-env-ref"))
      addResourceEnvReference(new ResourceEnvRef(node));
    else if (nodeName.equals("callback-handler"))
      setCallbackHandler(XMLUtils.getStringValue(node));
    else
      super.parseMainNode(node);
  }

  /**
   * Removes the EJB reference found by equals and fires a change even when it was absent. Nothing
   * happens before the list exists.
   */
  public void addChild(EjbRef ref)
  {
    if (ejbReferences == null)
      return;
    ejbReferences.remove(ref);
    firePropertyChanged("ejbReferences", ref, null);
  }

  /**
   * Appends an environment entry, creating the list on first use, and fires a change with null as
   * the old value.
   */
  public void attachOwner(EnvEntry e)
  {
    if (environmentEntries == null)
      environmentEntries = new ArrayList();
    environmentEntries.add(e);
    firePropertyChanged("environmentEntries", null, e);
  }

  /**
   * Prepares the archive for clients. When an install context is given and the current context is
   * a FileBackedContext, that context's raw bytes are copied into a new FileBackedContext named
   * webAppName under installContext, and all later writes go there. Otherwise the archive's own
   * context is modified.
   */
  public void bindAndWriteConfig(ResourceFinder finder, String applicationPath,
      String host, int port, Context installContext, String webAppName)
      throws InstantiationException, IOException
  {
    Context context = null;
    if (installContext != null && getContext() instanceof FileBackedContext)
    {
      try
      {
        ByteString data = ((FileBackedContext) getContext()).getData();
        context = new FileBackedContext(installContext, webAppName, data.data,
            data.offset, data.length, false);
      }
      catch (NamingException e)
      {
        throw new InstantiationException(
            "Error loading application-client archive " + this + ": "
                + e.getMessage());
      }

    }

    if (context == null)
      context = getContext();

    // Only references without a location are resolved, so locations already read from the mapping
    // descriptor are kept. Resource references pass their transaction mode to the finder, and
    // resource-env references pass zero.
    List realms = getRealms();

    for (int c = 0; c < realms.size(); c++)
    {
      ResourceRef ref = (ResourceRef) realms.get(c);
      if (ref.getLocation() == null)
      {
        String location = finder.getLocation(ref.getName(), ref.getType(), ref
            .getTransactionMode());
        ref.setLocation(location);
      }
    }

    List resourceEnvRefs = getResourceEnvReferences();

    for (int c = 0; c < resourceEnvRefs.size(); c++)
    {
      ResourceEnvRef ref = (ResourceEnvRef) resourceEnvRefs.get(c);
      if (ref.getLocation() == null)
      {
        String location = finder.getLocation(ref.getName(), ref.getType(),
            (byte) 0);
        ref.setLocation(location);
      }
    }

    // An EJB reference gets a location only when the finder returns an AbstractEJBHome, in which
    // case the location is that home's binding path. Any other home, including null, leaves the
    // location unset.
    List refs = getExtensions();
    for (int c = 0; c < refs.size(); c++)
    {
      EjbRef ref = (EjbRef) refs.get(c);

      if (ref.getLocation() == null)
      {
        EJBHome home = finder.getEJBHome(
            ref.getName(), ref.getHomeName(), ref.getRemoteName(),
            ref.getType(), ref.getLink(), ref.isLocal());

        if (home instanceof AbstractEJBHome)
          ref.setLocation(((AbstractEJBHome) home).getBindingPath());
      }
    }

    // This lookup only tests whether jndi.properties already exists. An existing file is left
    // untouched, and a new one is written only when the lookup throws.
    try
    {
      context.lookup("jndi.properties");
    }
    catch (NamingException e)
    {
      Properties properties = new Properties();

      properties.put("java.naming.factory.initial",
          "com.dorbevel.server.ApplicationClientInitialContextFactory");

      if (host.equals("0.0.0.0"))
        host = "127.0.0.1";

      properties.put("java.naming.provider.url", "ormi://" + host + ":" + port
          + "/" + applicationPath);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      properties.store(stream, "Orion JNDI properties");

      try
      {
        // A failed rebind is swallowed, so the archive can end up without jndi.properties and
        // without any error being reported.
        context.rebind("jndi.properties", stream.toByteArray());
      }
      catch (NamingException e2)
      {
      }
    }

    ByteArrayOutputStream bas = null;
    PrintWriter writer = null;

    try
    {
      bas = new ByteArrayOutputStream();
      // Auto-flush flushes the writer on each println, and writeXml ends with println, so the
      // whole descriptor is in the buffer when toByteArray runs.
      writer = new PrintWriter(bas, true);
      writeXml(writer);
      byte[] bytes = bas.toByteArray();
      // Replaces any earlier runtime descriptor at this path; the context is then passed to
      // ContextUtils.flushContext.
      context.rebind("META-INF/orion-application-client.xml", bytes);
      ContextUtils.flushContext(context);
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Error updating configuration files: "
          + e.getMessage());
    }
  }
}
