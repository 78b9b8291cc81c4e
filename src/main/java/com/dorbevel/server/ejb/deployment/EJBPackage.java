/*
 * Models one EJB jar module. It reads the standard ejb-jar descriptor through parseMainNode and
 * its parse helpers, and the server deployment descriptor through parseDeploymentNode. It holds
 * the module's beans, security roles, method permissions, container transactions, dependents and
 * relationships, and can write both descriptors back out. At run time it answers role and
 * transaction lookups by scoring each permission or transaction against a method. It decides
 * whether a redeployment is needed by comparing the stored deployment version and time stamps.
 * After the configuration is loaded, onConfigLoaded checks each relationship, resolves its role
 * sources to entity beans and adds the cmr fields to those beans.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.EjbApplicationModule;
import com.dorbevel.EjbDeployment;
import com.dorbevel.LongStore;
import com.dorbevel.ArchiveContext;
import com.dorbevel.SystemProperties;
import com.dorbevel.StringUtils;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the SAX entity resolver while its descriptor is parsed, so resolveEntity can detect from
 * the DTD identifiers that the descriptor is EJB 2.0.
 */
public class EJBPackage extends ServerComponent implements org.xml.sax.EntityResolver, com.dorbevel.SecurityRoleHolder
{
  /**
   * Read once when the class loads, from the system property "force.redeployment" with a default
   * of false. When it is true, getRedeploymentReason reports a redeployment for every package.
   */
  public final static boolean forceRedeployment = SystemProperties.getBooleanProperty("force.redeployment", false);
  /**
   * Set only by the constructor. It supplies the class loaders, and getRedeploymentReason clears
   * its class loader when the bean classes no longer load.
   */
  private com.dorbevel.EjbDeployment deployment;
  protected EjbApplicationModule container;
  /**
   * Replaced by clearAttributes with a fresh role that implies all roles. Its mapping comes from
   * default-method-access and writeOrionEjbJar always writes it back.
   */
  protected SecurityRole defaultSecurityRole;
  /**
   * The container's enterprise archive, or null when there is no container. Roles it declares take
   * precedence in findSecurityRole and are not rewritten by writeOrionEjbJar.
   */
  protected EnterpriseArchive application;
  protected String smallIcon;
  protected String largeIcon;
  /**
   * Never null once the constructor has run initBeans, so most methods iterate it without a null
   * check.
   */
  protected List beans;

  /**
   * Created on the first addRole, so null means no roles; getLifecycleListeners hides the null
   * from callers.
   */
  protected List securityRoles;
  protected List ejbClientJars;

  private List containerTransactions;
  private List methodPermissions;

  private boolean remote; // whether or not this is the remote deployment

  // if this is true, every start triggers a redeployment
  private boolean alwaysRedeploy;

  /**
   * Text of the description element inside dependents. It is written back by writeDependents even
   * when no dependent exists.
   */
  private String dependentsDescription;
  private List dependents;

  // set when the descriptor references an EJB 2.0 DTD
  protected boolean ejb2_0;

  /**
   * Text of the description element inside relationships, stored by parseRelationships.
   */
  protected String relationshipsDescription;
  protected List ejbEntityReferences;
  protected List ejbRelations;

  /**
   * Any method matched by this list makes getPermittedRoles return an empty role list, whatever
   * the method permissions say.
   */
  protected ExcludeList excludeList;

  /**
   * Resets the role state: the default caller role implies every role until a
   * default-method-access mapping narrows it, and the declared roles are dropped. The constructor
   * calls this after initBeans.
   */
  protected void clearAttributes() {
    defaultSecurityRole = new SecurityRole("<default-ejb-caller-role>");
    defaultSecurityRole.setImpliesAll(true);
    securityRoles = null;
  }

  /**
   * The loader factory of the deployment serves as this package's class loader.
   */
  public java.lang.ClassLoader getClassLoader4() {
    return deployment.getLoaderFactory();
  }

  public boolean isRemote() {
    return remote;
  }

  public EjbDeployment getDeployment() {
    return deployment;
  }

  /**
   * Returns a readable reason to redeploy, or null when the existing deployment can be reused. The
   * checks run in a fixed order and the first one that applies wins: the always-redeploy
   * attribute, the system property, standalone mode, the stored deployment version, loading the
   * first bean's generated wrapper class, the stored descriptor time, the ejb-jar.xml entry time,
   * and finally each bean's own check.
   */
  public String getRedeploymentReason() throws java.io.IOException, InstantiationException
  {
    if (alwaysRedeploy)
      return "Deployment forced by redeployment switch";

    if (forceRedeployment)
      return "Redeployment forced";

    // A standalone package always redeploys, so none of the checks below apply to it.
    if (isStandalone())
    {
      return "EJB-Jar was updated";
    }

    // The stored version must equal the version string that writeOrionEjbJar stamps. A null
    // version means no deployment descriptor has been written or read yet.
    if (getDeploymentVersion() == null || !"2.0.7".equals(getDeploymentVersion()))
    {
      if (getDeploymentVersion() == null)
        return "No previous deployment found";
      else
        return "New server version detected";
    }

    // Any Throwable from the lookups below counts as changed classes. That includes a failure in a
    // static initializer, because Class.forName is asked to initialize the class.
    try
    {
      List list = getBeans();

      if (!list.isEmpty())
      {
        for (int i = 0; i < list.size(); i++)
        {
          BeanDescriptor descriptor = (BeanDescriptor)list.get(i);

          if (descriptor instanceof ExposableBeanDescriptor)
          {
            if (((ExposableBeanDescriptor)descriptor).getHomeWrapperClassName() == null)
              return "No complete previous deployment found";

            // fails when the generated wrapper classes are missing or outdated
            Class.forName(((ExposableBeanDescriptor)descriptor).getHomeWrapperClassName(),
                          true,
                          deployment.getClassLoader());
          }

          // only the first bean is checked
          break;
        }
      }
    }
    catch (Throwable e)
    {
      // The stack trace is printed only when a file of that name exists relative to the working
      // directory. Otherwise the failure is silent.
      if (new java.io.File("../emd-ejb.jar").exists())
        e.printStackTrace();

      // Drops the current loader so the next load picks up the new classes instead of the ones
      // that failed.
      deployment.clearClassLoader();
      return "Classes were updated";
    }

    // Only a deploy context that can report long values takes part. An IOException skips this
    // check rather than forcing a redeployment.
    if (getDeployContext() instanceof LongStore)
    try
    {
      // the orion-ejb-jar.xml may have been saved since the last deployment
      long orionEjbJarLastModified = ((LongStore)getDeployContext()).getLongValue("orion-ejb-jar.xml");
      // deploymentTime is written as the write time plus 2000 ms, so a save shortly after writing
      // does not count as newer. Example: written at 10000 ms, stored as 12000; a file stamp of
      // 11500 is not greater, so there is no redeployment.
      if (orionEjbJarLastModified > getDeploymentTime())
        return "orion-ejb-jar.xml was updated since the previous deployment";
    }
    catch (java.io.IOException e)
    {
      // ignored
    }

    long last = getDeploymentLastModified();

    // getEntryTime returns 0 when the time is unknown, so a missing stamp never triggers this
    // branch while the deployment stamp is positive.
    if (getEntryTime("META-INF/ejb-jar.xml") > last)
      return "ejb-jar.xml was touched since the previous deployment";

    Iterator thisIter = getBeans().iterator();
    String reason;

    while (thisIter.hasNext())
    {
      BeanDescriptor beanDescriptor = (BeanDescriptor)thisIter.next();

      // Each bean compares itself against the same last-modified stamp; the first bean that
      // returns a reason ends the scan.
      if ((reason = beanDescriptor.formatCallTimeout(last)) != null)
        return reason;
    }

    return null;
  }

  /**
   * Reads the stored long for an entry when the context can provide one. Both a context that
   * cannot and an IOException give 0, which compares as older than any deployment stamp.
   */
  public long getEntryTime(String name)
  {
    try
    {
      if (getContext() instanceof LongStore)
        return ((LongStore)getContext()).getLongValue(name);
      else
        return 0L;
    }
    catch (java.io.IOException e)
    {
      return 0L; // nothing to do
    }
  }

  /**
   * Renders the deployment descriptor into memory and binds the bytes under "orion-ejb-jar.xml" in
   * the deploy context. The render runs writeConfig, which also updates deploymentVersion and
   * deploymentTime. In memory deployment nothing is stored, but refreshFileInfo still runs.
   */
  public void saveOrionDescriptor() throws java.io.IOException, InstantiationException
  {
    if (!memoryDeployment)
    {
      java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
      // The writer uses the platform default charset.
      java.io.PrintWriter writer = new java.io.PrintWriter(new java.io.OutputStreamWriter(stream));
      writeConfig(writer);
      // PrintWriter buffers its output, so without this flush the byte array could be empty or cut
      // short.
      writer.flush();

      byte[] buffer = stream.toByteArray();

      try
      {
        getDeployContext().rebind("orion-ejb-jar.xml", buffer);
      }
      catch (javax.naming.NamingException e)
      {
        // The naming failure is rethrown as an InstantiationException that keeps only its message.
        throw new InstantiationException("Error writing orion-descriptor: " + e.getMessage());
      }
    }

    refreshFileInfo();
  }

  /**
   * Only an archive-backed context needs an explicit refresh for changes to reach the archive;
   * other contexts are left as they are.
   */
  public void persistState() throws javax.naming.NamingException
  {
    // make sure the changes get saved to the archive
    if (getContext() instanceof ArchiveContext)
    {
      ((ArchiveContext) getContext()).refreshArchive();
    }
  }

  public EjbApplicationModule getContainer() {
    return container;
  }

   /**
    * Adds to the collection every exposable bean that passes all the non-null filters; a null
    * filter accepts anything. real selects the local names (getLocalHomeName, getLocalRemoteName)
    * instead of the remote ones, and beans without that kind of home are skipped. Example:
    * usedType "session" with real true adds only session beans that have a local home.
    */
   public synchronized void collectMatchingBeans(Collection collection, String usedName, String usedRemote, String usedType, String ejbName, boolean real)
   {
   for (Iterator iterator = getBeans().iterator(); iterator.hasNext();)
   {
   BeanDescriptor descriptor = (BeanDescriptor) iterator.next();

   if (descriptor instanceof ExposableBeanDescriptor)
   {
   ExposableBeanDescriptor exposable = (ExposableBeanDescriptor) descriptor;

    // must match "ejbName" if specified
   if (ejbName != null && !ejbName.equals(exposable.getName6()))
                        continue;

   // Skipping beans without the requested home also guarantees that hname below is non-null.
   if (real ? exposable.getLocalHomeName() == null : exposable.getHomeName() == null)
   continue;

     // must match "usedName" if specified
   if (usedName != null)
                        {
                        String hname = real ? exposable.getLocalHomeName() : exposable.getHomeName();
                        if (!hname.equals(usedName))
                        continue;
                        }

                // must match "usedRemote" if specified
   if (usedRemote != null)
                        {
                        String rname = real ? exposable.getLocalRemoteName() : exposable.getRemoteName();
                        if (!rname.equals(usedRemote))
                        continue;
                        }

                // A descriptor that is neither an entity nor a session bean passes the type filter
                // whatever usedType says.
                if (exposable instanceof EntityBeanDescriptor)
                        {
                        if (usedType != null && !usedType.equalsIgnoreCase("Entity"))
                                continue;
                        }
                else if (descriptor instanceof SessionBeanDescriptor)
                        {
   if (usedType != null && !usedType.equalsIgnoreCase("Session"))
                                continue;
                        }

                collection.add(descriptor);
                        }
                }
        }

  /**
   * Returns the first exposable bean whose location equals filename exactly, or null. Beans that
   * are not exposable are never matched.
   */
  public synchronized BeanDescriptor findBean(String filename)
  {
   for (Iterator iterator = getBeans().iterator(); iterator.hasNext();)
   {
      BeanDescriptor descriptor = (BeanDescriptor) iterator.next();

     if (descriptor instanceof ExposableBeanDescriptor)
      {
        if (((ExposableBeanDescriptor)descriptor).getLocation().equals(filename))
          return descriptor;
      }
    }

    return null;
  }

  public String toString()
  {
    if (getContext() != null)
      return getContext().toString();
    else
      return "EJB-package";
  }

  public List getBeans() {
    return beans;
  }

  /**
   * Dispatches one child of the ejb-jar root element by its name. Single values such as the icons
   * are overwritten by a later element of the same name, while beans, roles and jars accumulate.
   * Names not handled here go to the superclass.
   */
  public void parseMainNode(Node node) throws InstantiationException
  {
    String name = node.getNodeName();

    if (XMLUtils.isCommentName(name))
    {
      //nothing
    }
    else if (name.equals("display-name"))
    {
      // The display-name is stored through setPath, not through a name field.
      setPath(XMLUtils.getStringValue(node));
    }
    else if (name.equals("description"))
    {
      setDescription(XMLUtils.getStringValue(node));
    }
    else if (name.equals("small-icon"))
    {
      smallIcon = XMLUtils.getStringValue(node);
    }
    else if (name.equals("large-icon"))
    {
      largeIcon = XMLUtils.getStringValue(node);
    }
    else if (name.equals("enterprise-beans"))
    {
      parseEnterpriseBeans(node);
    }
    else if (name.equals("assembly-descriptor"))
    {
      parseAssemblyDescriptor(node);
    }
    else if (name.equals("ejb-client-jar"))
    {
      addEjbClientJar(XMLUtils.getStringValue(node));
    }
    else if (name.equals("dependents"))
    {
      parseDependents(node);
    }
    else if (name.equals("relationships"))
    {
      parseRelationships(node);
    }
    else
    {
        super.parseMainNode(node);
    }
  }

  public void applyDeploymentAttribute(String key, String value) throws InstantiationException
  {
    if (key.equals("always-redeploy"))
    {
      // Any value other than "true", compared without case, turns the switch off.
      alwaysRedeploy = "true".equalsIgnoreCase(value);
    }
    else
    {
      super.applyDeploymentAttribute(key, value);
    }
  }


  /**
   * Removing before adding keeps one entry per name and moves a repeated name to the end. Example:
   * [a, b] plus a gives [b, a].
   */
  public void addEjbClientJar(String name) {

    if (ejbClientJars == null)
      ejbClientJars = new ArrayList();

    ejbClientJars.remove(name);
    ejbClientJars.add(name);

    firePropertyChange("clientJars", null, name);
  }

  /**
   * The property change fires even when the name was not in the list.
   */
  public void removeEjbClientJar(String name)
  {
    if (ejbClientJars == null)
      return;

    ejbClientJars.remove(name);

    firePropertyChange("clientJars", name, null);
  }

  /**
   * Dispatches one child of the deployment descriptor's root element; names not handled here go to
   * the superclass.
   */
  public void parseDeploymentNode(Node node) throws InstantiationException
  {
    String name = node.getNodeName();

    if (name.equals("enterprise-beans"))
    {
      parseEntityDeployments(node);
    }
    else if (name.equals("assembly-descriptor"))
    {
      parseAssemblyDeployments(node);
    }
    else if (name.equals("dependents"))
    {
      parseDependentDeployments(node);
    }
    else
    {
      super.parseDeploymentNode(node);
    }
  }

  /**
   * No duplicate check is made, so adding the same descriptor twice lists it twice.
   */
  public void addBean(BeanDescriptor bean)
  {
    beans.add(bean);

    firePropertyChange("beans", null, bean);
  }

  public void removeBean(BeanDescriptor descriptor)
  {
    beans.remove(descriptor);

    firePropertyChange("beans", descriptor, null);
  }

  /**
   * @throws InstantiationException if an unknown enterprise-beans subtag is found
   */
  public void parseEnterpriseBeans(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node thisChild = children.item(i);
      String tag = thisChild.getNodeName();

      if (XMLUtils.isCommentName(tag))
      {
        //nothing
      }
      else if (tag.equals("session"))
      {
        addBean(new SessionBeanDescriptor(this, thisChild));
      }
      else if (tag.equals("entity"))
      {
        addBean(new EntityBeanDescriptor(this, thisChild));
      }
      else if (tag.equals("message-driven"))
      {
        addBean(new MessageDrivenBeanDescriptor(this, thisChild));
      }
      else
      {
        throw new InvalidEJBAssemblyException("Unknown enterprise-beans subtag: " + tag, "22.5");
      }
    }
  }


  /**
   * ejb-entity-ref entries go to the entity reference list, ejb-relation entries go through
   * addRelationship, and a description overwrites any earlier one. Any other tag aborts parsing.
   */
  public void parseRelationships(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node thisChild = children.item(i);
      String tag = thisChild.getNodeName();

      if (XMLUtils.isCommentName(tag))
      {
        //nothing
      }
      else if (tag.equals("ejb-entity-ref"))
      {
        addEntityReference(new EJBEntityReference(thisChild, true));
      }
      else if (tag.equals("description"))
      {
        relationshipsDescription = XMLUtils.getStringValue(thisChild);
      }
      else if (tag.equals("ejb-relation"))
      {
        addRelationship(new EJBRelationship(thisChild));
      }
      else
      {
        throw new InstantiationException("Unknown dependents subtag: " + tag);
      }
    }
  }

  /**
   * dependent entries are registered through addDependent in document order, a description
   * overwrites any earlier one, and any other tag aborts parsing.
   */
  public void parseDependents(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node thisChild = children.item(i);
      String tag = thisChild.getNodeName();

      if (XMLUtils.isCommentName(tag))
      {
        //nothing
      }
      else if (tag.equals("dependent"))
      {
        addDependent(new Dependent(this, thisChild));
      }
      else if (tag.equals("description"))
      {
        dependentsDescription = XMLUtils.getStringValue(thisChild);
      }
      else
      {
        throw new InstantiationException("Unknown dependents subtag: " + tag);
      }
    }
  }


  /**
   * The list is created on first use. No duplicate check is made, and listeners are told of each
   * addition.
   */
  public void addDependent(Dependent dependent)
  {
    if (dependents == null)
      dependents = new ArrayList();

    dependents.add(dependent);
    firePropertyChange("dependents", null, dependent);
  }


  // find all our security-role, method-permission, container-transaction and exclude-list tags
  public void parseAssemblyDescriptor(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node thisChild = children.item(i);
      String tag = thisChild.getNodeName();

      if (XMLUtils.isCommentName(tag))
      {
        //nothing
      }
      else if (tag.equals("security-role"))
      {
        addRole(new SecurityRole(thisChild));
      }
      else if (tag.equals("method-permission"))
      {
        addMethodPermission(new MethodPermission(this, thisChild));
      }
      else if (tag.equals("container-transaction"))
      {
        addContainerTransaction(new ContainerTransaction(this, thisChild));
      }
      else if (tag.equals("exclude-list"))
      {
        setExcludeList(new ExcludeList(thisChild));
      }
      else
      {
        throw new InvalidEJBAssemblyException("Unknown assembly-descriptor subtag: " + tag, "22.5");
      }
    }
  }

  /**
   * Sets the exclude list of this package.
   *
   * @param excludeList The new excludeList value
   */
  public void setExcludeList(ExcludeList excludeList)
  {
    this.excludeList = excludeList;
  }

  /**
   * Returns the first bean whose name equals the argument exactly, or null when there is none.
   */
  public BeanDescriptor findBeanByName(String name)
  {
    if (beans != null)
    {
      for (Iterator iter = beans.iterator(); iter.hasNext();)
      {
        BeanDescriptor bdesc = (BeanDescriptor)iter.next();

        if (bdesc.getName6().equals(name))
          return bdesc;
      }

      return null;
    }
    else
      return null;
  }

  /**
   * For each bean in list order, loads its EJB class from the given container and then finishes
   * its deployment. An exception stops the loop and leaves the later beans untouched.
   */
  public void installBeans(EjbApplicationModule container, ApplicationInstallation installation) throws InstantiationException
  {
    for (Iterator iterator = beans.iterator(); iterator.hasNext();)
    {
      BeanDescriptor descriptor = (BeanDescriptor) iterator.next();
      descriptor.loadEjbClass(container);
      descriptor.finishDeployment();
    }
  }

  /**
   * All four deployment tag names are handled alike, by matching the element to an already parsed
   * bean by name.
   */
  public void parseEntityDeployments(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node thisChild = children.item(i);
      String tag = thisChild.getNodeName();

      if (XMLUtils.isCommentName(tag))
      {
        //nothing
      }
      else if (tag.equals("entity-deployment")
              || (tag.equals("session-deployment"))
              || (tag.equals("message-driven-deployment"))
              || (tag.equals("ejb-deployment")))

      {
        parseBeanDeployment(thisChild);
      }
      else
      {
        throw new InstantiationException("Unknown orion-ejb-jar subtag: '" + tag + '\'');
      }
    }
  }

  /**
   * A security-role-mapping must name a role that findSecurityRole can find, or parsing fails.
   * Because findSecurityRole prefers the application-level role, the mapping may be applied to
   * that role. For default-method-access only a nested security-role-mapping is read; without one
   * the implies-all default stays.
   */
  public void parseAssemblyDeployments(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node thisChild = children.item(i);
      String tag = thisChild.getNodeName();

      if (XMLUtils.isCommentName(tag))
      {
        //nothing
      }
      else if (tag.equals("security-role-mapping"))
      {
        String mappingName = XMLUtils.getAttribute(thisChild, "name");

        if (mappingName == null)
          throw new InstantiationException("security-role-mapping tag with missing 'name' attribute");

        SecurityRole role = findSecurityRole(mappingName);

        if (role != null)
          role.parseRole(thisChild);
        else
          throw new InstantiationException("Unknown security-role in security-role-mapping: " + mappingName);
      }
      else if (tag.equals("default-method-access"))
      {
        Node security = XMLUtils.getChildNode(thisChild, "security-role-mapping");

        if (security != null)
          defaultSecurityRole.parseMapping(security);
      }
      else
      {
        throw new InstantiationException("Unknown assembly-descriptor subtag: " + tag);
      }
    }
  }

  /**
   * Unlike security role mappings, a dependent-deployment for an unknown dependent name is ignored
   * rather than rejected.
   */
  public void parseDependentDeployments(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    for (int i = 0; i < children.getLength(); i++)
    {
      Node thisChild = children.item(i);
      String tag = thisChild.getNodeName();

      if (XMLUtils.isCommentName(tag))
      {
        //nothing
      }
      else if (tag.equals("dependent-deployment"))
      {
        String depName = XMLUtils.getAttribute(thisChild, "name");

        if (depName == null)
          throw new InstantiationException("dependent-deployment tag with missing 'name' attribute");

        Dependent dep = findDependentByName(depName);

        if (dep != null)
          dep.loadMapping(thisChild);
      }
      else
      {
        throw new InstantiationException("Unknown dependents subtag: " + tag);
      }
    }
  }

  /**
   * Matches dependents by name; findDependent matches them by class name instead.
   */
  public Dependent findDependentByName(String name)
  {
    if (dependents != null)
    {
      for (int i = 0; i < dependents.size(); i++)
      {
        Dependent dependent = (Dependent)dependents.get(i);

        if (dependent.getName6().equals(name))
          return dependent;
      }

      return null;
    }
    else
      return null;
  }

  /**
   * The name comes from the "name" attribute, or else from a child ejb-name element. Deployments
   * without a name, or for a bean not parsed from ejb-jar.xml, are skipped without error.
   */
  public void parseBeanDeployment(Node node) throws InstantiationException
  {
    String name = XMLUtils.getAttribute(node, "name");

    if (name == null)
      name = XMLUtils.getChildStringValue(node, "ejb-name");

    if (name == null)
    {
      // deployments without a name are ignored
      return;
    }

    BeanDescriptor descriptor = findBeanByName(name);

    if (descriptor == null)
    {
      // deployments for unknown beans are ignored
      return;
    }

    descriptor.parseDeployment(node);
  }

  /**
   * Writes the XML declaration and the DOCTYPE, then the descriptor body.
   */
  public void writeConfig(java.io.PrintWriter writer) throws java.io.IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println("<!DOCTYPE orion-ejb-jar PUBLIC \"-//Dorbevel//DTD Enterprise JavaBeans 1.1 runtime//EN\" \"http://www.appserver.example/dtds/orion-ejb-jar.dtd\">");
    writer.println();
    writeOrionEjbJar(writer, "");
  }

  /**
   * Stamps deploymentVersion and deploymentTime before writing them, so getRedeploymentReason
   * later compares against exactly these values. The time is written in hex. Example: 12000 ms is
   * written as "2ee0".
   */
  public void writeOrionEjbJar(java.io.PrintWriter writer, String tabs) throws java.io.IOException
  {
    deploymentVersion = "2.0.7";

    // The two extra seconds are the margin that getRedeploymentReason relies on when comparing
    // file stamps.
    deploymentTime = System.currentTimeMillis() + (2* 1000); // Add two seconds

    writer.print(tabs + "<orion-ejb-jar"
                 + " deployment-version=" + '\"' + XMLUtils.escapeXml(deploymentVersion) + '\"'
                 + " deployment-time=" + '\"' + Long.toHexString(deploymentTime) + '\"');

    if (alwaysRedeploy)
      writer.print(" always-redeploy=\"true\"");

    writer.println(">");

    writer.println(tabs + '\t' + "<enterprise-beans>");

    for (Iterator iterator = beans.iterator(); iterator.hasNext();)
    {
      BeanDescriptor descriptor = (BeanDescriptor) iterator.next();
      descriptor.writeXml2(writer, tabs + "\t\t");
    }

    writer.println(tabs + '\t' + "</enterprise-beans>");
    writer.println(tabs + '\t' + "<assembly-descriptor>");

    // getLifecycleListeners returns the declared security roles. Roles the application also
    // declares get their mapping from the application, so only roles local to this package are
    // written here.
    for (Iterator iterator = getLifecycleListeners().iterator(); iterator.hasNext();)
    {
      SecurityRole role = (SecurityRole) iterator.next();

      // don't bother writing a role-mapping if this is part of the application descriptor
      if (application != null && application.findSecurityRole(role.getName6()) != null)
        continue;

      role.writeRoleMapping(writer, tabs + "\t\t");
    }

    // The default method access block is always written, even when the default role has no
    // mapping.
    writer.println(tabs + "\t\t" + "<default-method-access>");
    defaultSecurityRole.writeRoleMapping(writer, tabs + "\t\t\t");
    writer.println(tabs + "\t\t" + "</default-method-access>");
    writer.println(tabs + '\t' + "</assembly-descriptor>");

    // markDependentsInUse() updates the in-use flags of the dependents
    if (dependents != null)
    {
      // The dependents section is written only when at least one dependent is referenced by a
      // single-valued relationship role, and then only the flagged dependents appear. Example:
      // with three dependents and one referenced by a one-side role, the section lists one
      // dependent-deployment.
      if (markDependentsInUse())
      {
        if (dependents != null)
        {
          writer.println(tabs + '\t' + "<dependents>");
          for (Iterator iterator = dependents.iterator(); iterator.hasNext();)
          {
            Dependent dependent = (Dependent) iterator.next();

            if (dependent.isCmpUsed())
            {
              dependent.writeDeployment(writer, tabs + "\t\t");
            }
          }
          writer.println(tabs + '\t' + "</dependents>");
        }
      }
    }
    writer.println(tabs + "</orion-ejb-jar>");
  }

  /**
   * In deployment mode the server descriptor's DTD is used; otherwise the EJB 2.0 DTD is used
   * whatever the ejb2_0 flag says.
   */
  public String getSchemaResource()
  {
    if (this.inDeploymentMode)
    {
      return "META-INF/orion-ejb-jar.dtd";
    }

    return "META-INF/ejb-jar_2_0.dtd";
  }

  /**
   * The DOCTYPE follows ejb2_0, which resolveEntity sets when the parsed descriptor referenced a
   * 2.0 DTD.
   */
  public void writeContent(java.io.PrintWriter writer) throws java.io.IOException
  {
    writer.println("<?xml version=\"1.0\"?>");

    if (ejb2_0) writer.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">");
    else writer.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");

    writer.println();
    writeXml(writer, "");
  }

  /**
   * Writes the elements in this fixed order: description, display-name, icons, enterprise-beans,
   * dependents, relationships, assembly-descriptor. Optional text elements are left out when null,
   * and their values are escaped.
   */
  public void writeXml(PrintWriter writer, String tabs) throws IOException
  {
    writer.println(tabs + "<ejb-jar>");
    if (getDescription() != null)
      writer.println(tabs + '\t' + "<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
    if (getDeploymentName() != null)
      writer.println(tabs + '\t' + "<display-name>" + XMLUtils.escapeXml(getDeploymentName()) + "</display-name>");
    if (smallIcon != null)
      writer.println(tabs + '\t' + "<small-icon>" + XMLUtils.escapeXml(smallIcon) + "</small-icon>");
    if (largeIcon != null)
      writer.println(tabs + '\t' + "<large-icon>" + XMLUtils.escapeXml(largeIcon) + "</large-icon>");

    writeEnterpriseBeans(writer, tabs + '\t');

    // The section appears when either dependents or their description exist, so a lone description
    // still gets written.
    if (dependents != null || dependentsDescription != null)
    {
      writeDependents(writer, tabs + '\t');
    }

    // Any one of relations, entity references or the description is enough to emit the
    // relationships section.
    if (ejbRelations != null || ejbEntityReferences != null || relationshipsDescription != null)
    {
      writeRelationships(writer, tabs + '\t');
    }

    writeAssemblyDescriptor(writer, tabs + '\t');
    writer.println("</ejb-jar>");
  }

  public void writeEnterpriseBeans(PrintWriter writer, String tabs) throws IOException
  {
    writer.println(tabs + "<enterprise-beans>");
    XMLUtils.writeElements(beans, writer, tabs + '\t');
    writer.println(tabs + "</enterprise-beans>");
  }

  public void writeDependents(PrintWriter writer, String tabs) throws IOException
  {
    writer.println(tabs + "<dependents>");

    if (dependentsDescription != null)
    {
      writer.println(tabs + '\t' + "<description>"
        + XMLUtils.escapeXml(dependentsDescription) + "</description>");
    }

    if (dependents != null)
    {
      XMLUtils.writeElements(dependents, writer, tabs + '\t');
    }

    writer.println(tabs + "</dependents>");
  }

  public void writeRelationships(PrintWriter writer, String tabs) throws IOException
  {
    writer.println(tabs + "<relationships>");

    if (relationshipsDescription != null)
    {
      writer.println(tabs + '\t' + "<description>" + XMLUtils.escapeXml(relationshipsDescription) + "</description>");
    }

    if (ejbEntityReferences != null)
    {
      XMLUtils.writeElements(ejbEntityReferences, writer, tabs + '\t');
    }

    if (ejbRelations != null)
    {
      XMLUtils.writeElements(ejbRelations, writer, tabs + '\t');
    }

    writer.println(tabs + "</relationships>");
  }

  /**
   * Writes roles, then method permissions, then container transactions, then the exclude list;
   * sections that were never created are left out.
   */
  public void writeAssemblyDescriptor(PrintWriter writer, String tabs) throws IOException
  {
    writer.println(tabs + "<assembly-descriptor>");

    XMLUtils.writeElements(getLifecycleListeners(), writer, tabs + '\t');

    if (methodPermissions != null)
    {
      XMLUtils.writeElements(methodPermissions, writer, tabs + '\t');
    }

    if (containerTransactions != null)
    {
      XMLUtils.writeElements(containerTransactions, writer, tabs + '\t');
    }

    if (excludeList != null)
    {
      excludeList.writeXml(writer, tabs + '\t');
    }

    writer.println(tabs + "</assembly-descriptor>");
  }

  /**
   * The expected root tag depends on the mode and is compared without case. A mismatch aborts
   * loading.
   */
  public void checkRootTag(String tag) throws InstantiationException
  {
    if (inDeploymentMode)
    {
      if (!tag.equalsIgnoreCase("orion-ejb-jar"))
        throw new InstantiationException("orion-ejb-jar file expected");
    }
    else
    {
      if (!tag.equalsIgnoreCase("ejb-jar"))
        throw new InstantiationException("ejb-jar file expected");
    }
  }

  public String getDeploymentVersion()
  {
    return deploymentVersion;
  }

  /**
   * Falls back to a fixed label when the superclass has no name.
   */
  public String getName6()
  {
    String name = super.getName6();

    if (name != null)
      return name;
    else
      return "Generic EJBJar";
  }

  /**
   * Duplicates are found with List.contains, that is with equals. A duplicate is neither added
   * again nor announced.
   */
  public void addRole(SecurityRole role)
  {
    if (securityRoles == null)
      securityRoles = new ArrayList();

    if (!securityRoles.contains(role))
    {
      securityRoles.add(role);

      firePropertyChange("securityRoles", null, role);
    }
  }

  /**
   * Returns the security roles, or an immutable empty list when there are none, so callers must
   * not add to the result.
   */
  public List getLifecycleListeners()
  {
    if (securityRoles == null)
      return Collections.EMPTY_LIST;
    else
      return securityRoles;
  }

  /**
   * The role must be declared in this package. When the application also declares a role of that
   * name, the application's role is returned in its place. Example: "admin" declared in both gives
   * the application's object; declared only in the application gives null.
   */
  public SecurityRole findSecurityRole(String roleName)
  {
    if (securityRoles == null)
      return null;

    for (int i = 0; i < securityRoles.size(); i++)
    {
      SecurityRole role = (SecurityRole) securityRoles.get(i);

      if (role.getName6().equals(roleName))
      {
        SecurityRole global = application == null ? null :
                              application.findSecurityRole(roleName);

        if (global != null)
          return global;
        else
          return role;
      }
    }

    return null;
  }

  /**
   * Returns an immutable empty list when no client jar was added.
   */
  public List getEjbClientJars()
  {
    if (ejbClientJars == null)
      return Collections.EMPTY_LIST;
    else
      return ejbClientJars;
  }

  /**
   * There are four outcomes: an empty list when an exclude-list entry matches; an empty list when
   * a matching permission is unchecked; null when no permission matches or none exist; otherwise
   * the union of role names from every matching permission, in first-seen order. Any positive
   * score counts as a match, so scores are not compared here.
   */
  public List getPermittedRoles(String className, java.lang.reflect.Method method, boolean local, boolean home)
  {
    List play = null;

    // check to see if we are excluded first so we dont have to loop
    if (excludeList != null)
    {
      for (int i = 0; i < excludeList.getMethods().size(); i++)
      {
        MethodDescriptor desc = (MethodDescriptor) excludeList.getMethods().get(i);
        int score = desc.matchScore(className, method, local, home);

        if (score > 0)
          return new ArrayList(); // we're excluded
      }
    }

    if (methodPermissions != null)
    {
      boolean once = true;

      for (int i = 0; i < methodPermissions.size(); i++)
      {
        MethodPermission permission = (MethodPermission) methodPermissions.get(i);
        int score = permission.matchScore(className, method, local, home);

        if (score > 0)
        {
          if (permission.isUnchecked())
            return Collections.EMPTY_LIST;  // explicitly
          else
          {
            // The first match's own list is used without copying. It is tested against the shared
            // empty list by identity, not for emptiness. The once flag copies it before the first
            // merge, so no permission's list is ever changed. Example: P1 [a, b] then P2 [b, c]
            // gives a new list [a, b, c], and P1 still holds [a, b].
            if (play == null && permission.listNames() != Collections.EMPTY_LIST)
              play = permission.listNames();
            else
            {
              // copy once before merging further role names
              if (once)
              {
                if (play == null)
                  play = new ArrayList();
                else
                  play = new ArrayList(play);

                once = false;
              }

              for (int j = 0; j < permission.listNames().size(); j++)
              {
                String nextName = (String) permission.listNames().get(j);
                if (play == null)
                {
                  play = new ArrayList();
                  play.add(nextName);
                }
                else if (!play.contains(nextName))
                  play.add(nextName);
              }
            }
          }
        }
      }
    }

    return play;
  }

  /**
   * Returns the type of the matching transaction with the highest score. Because the comparison is
   * strict, a tie keeps the earlier entry. Example: scores 1, 3, 3 pick the second transaction's
   * type.
   */
  public int getTransactionAttribute(String className, java.lang.reflect.Method method, boolean local, boolean home)
  {
    int best = 0;
    int matched = 4;  // default when no container-transaction matches

    if (containerTransactions != null)
    {
      for (int i = 0; i < containerTransactions.size(); i++)
      {
        ContainerTransaction trans = (ContainerTransaction) containerTransactions.get(i);

        int score = trans.matchScore(className, method, local, home);

        if (score > best)
        {
          matched = trans.getTransactionType();
          best = score;
        }
      }

      return matched;
    }
    else
      return matched;
  }


  /**
   * Gets the containerTransactions attribute of the EJBPackage object
   *
   * @return The containerTransactions value
   */
  public List getContainerTransactions()
  {
    if (containerTransactions == null)
      return Collections.EMPTY_LIST;
    else
      return containerTransactions;
  }


  /**
   * Gets the methodPermissions attribute of the EJBPackage object
   *
   * @return The methodPermissions value
   */
  public List getMethodPermissions()
  {
    if (methodPermissions == null)
      return Collections.EMPTY_LIST;
    else
      return methodPermissions;
  }


  /**
   * Adds a feature to the ContainerTransaction attribute of the EJBPackage
   * object
   *
   * @param trans The feature to be added to the ContainerTransaction
   * attribute
   */
  public void addContainerTransaction(ContainerTransaction trans)
  {
    if (containerTransactions == null)
      containerTransactions = new ArrayList();

    containerTransactions.add(trans);

    firePropertyChange("containerTransactions", null, trans);
  }


  /**
   * Adds a feature to the MethodPermission attribute of the EJBPackage object
   *
   * @param permission The feature to be added to the MethodPermission
   * attribute
   */
  public void addMethodPermission(MethodPermission permission) {
    if (methodPermissions == null)
      methodPermissions = new ArrayList();

    methodPermissions.add(permission);

    firePropertyChange("methodPermissions", null, permission);
  }

  /**
   * The property change fires even when the permission was not in the list.
   */
  public void removeMethodPermission(MethodPermission permission) {

    if (methodPermissions == null)
      return;

    methodPermissions.remove(permission);

    firePropertyChange("methodPermissions", permission, null);
  }

  /**
   * Holds the value read from the stored descriptor, or the one stamped by the last
   * writeOrionEjbJar.
   */
  public long getDeploymentTime() {
    return deploymentTime;
  }

  public SecurityRole getDefaultSecurityRole() {
    return defaultSecurityRole;
  }

  public String getDeploymentDirectoryName()
  {
    return "META-INF";
  }

  public String getArchiveFileName()
  {
    return "META-INF/ejb-jar.xml";
  }

  public String getDeploymentFileName()
  {
    return "orion-ejb-jar.xml";
  }

  // detects an EJB 2.0 descriptor from the DTD it references
  public org.xml.sax.InputSource resolveEntity(String publicId, String systemId)
  {
    if ((systemId != null && systemId.indexOf("2_0") >= 0)
            || (publicId != null && publicId.indexOf("2_0") >= 0))
    {
      ejb2_0 = true;
    }

    return super.resolveEntity(publicId, systemId);
  }

  public boolean isEjb2_0()
  {
    return ejb2_0;
  }

  public List getDependents()
  {
    if (dependents == null)
      return Collections.EMPTY_LIST;
    else
      return dependents;
  }

  /**
   * The list is created on first use, and no property change event is fired.
   */
  public void addEntityReference(EJBEntityReference reference)
  {
    if (ejbEntityReferences == null)
      ejbEntityReferences = new ArrayList();

    ejbEntityReferences.add(reference);
  }

  public void addRelationship(EJBRelationship relationship)
  {
    if (ejbRelations == null)
      ejbRelations = new ArrayList();

    ejbRelations.add(relationship);

    firePropertyChange("relations", null, relationship);
  }

  /**
   * The event fires only when an element was really removed, and false is returned when no
   * relation was ever added.
   */
  public boolean removeRelationship(EJBRelationship relationship)
  {
    if (ejbRelations != null)
    {
      boolean success = ejbRelations.remove(relationship);

      if (success)
        firePropertyChange("relations", relationship, null);

      return success;
    }
    else
      return false;
  }

  public List getRelationships()
  {
    if (ejbRelations == null)
      return Collections.EMPTY_LIST;
    else
      return ejbRelations;
  }

  /**
   * interfaceName must be non-null, since equals is called on it. Returns the first dependent
   * whose class name matches.
   */
  public Dependent findDependent(String interfaceName)
  {
    if (dependents != null)
    {
      for (int i = 0; i < dependents.size(); i++)
      {
        if (interfaceName.equals(((Dependent)dependents.get(i)).getClassName()))
          return (Dependent)dependents.get(i);
      }

      return null;
    }
    else
      return null;
  }

  public void setEjb2_0(boolean ejb)
  {
    ejb2_0 = ejb;
  }


  /**
   * Removes a security role from this package.
   *
   * @param role the security role to remove
   */
  public void removeRole(SecurityRole role)
  {
    if (securityRoles == null) return;

    securityRoles.remove(role);
    firePropertyChange("securityRoles", role, null);
  }

  /**
   * Clears every dependent's in-use flag, then sets it again for each dependent named by a
   * single-valued role of any relation. Returns true when at least one was set. With no relations
   * every flag ends up false; with no dependents nothing is touched.
   */
  public boolean markDependentsInUse()
  {
    boolean changes = false;
    if (dependents != null && !dependents.isEmpty())
    {
        // Mark all as not in use
        for (Iterator iterator = dependents.iterator(); iterator.hasNext();)
        {
            Dependent dependent = (Dependent) iterator.next();
            dependent.setCmpUsed(false);
        }

        // Now mark the used one depending on role configs
        if (ejbRelations != null && !ejbRelations.isEmpty())
        {
            for (Iterator iterator = ejbRelations.iterator(); iterator.hasNext();)
            {
                EJBRelationship relation = (EJBRelationship) iterator.next();
                changes |= markDependentFromRole(relation.getFirstRole());
                changes |= markDependentFromRole(relation.getSecondRole());
            }
        }
    }
    return changes;
  }

  /**
   * Many-valued roles never mark a dependent. A role whose source names no known dependent also
   * marks nothing.
   */
  protected boolean markDependentFromRole(EJBRelationshipRole role)
  {
    if (role.isMany()) return false;

    if (role.getRoleSource() != null && role.getRoleSource().getDependentName() != null)
    {
        Dependent dependent = findDependentByName(role.getRoleSource().getDependentName());
        if (dependent != null)
        {
            dependent.setCmpUsed(true);
            return true;
        }
    }
    return false;
  }

  /**
   * abstractName must be non-null. Beans that are not entity beans are skipped, and the first
   * match by abstract schema name wins.
   */
  public EntityBeanDescriptor findEntityBean(String abstractName)
  {
    for (Iterator iterator = beans.iterator(); iterator.hasNext();)
    {
      Object bean = iterator.next();

      if (!(bean instanceof EntityBeanDescriptor))
        continue;

      if (abstractName.equals(((EntityBeanDescriptor)bean).getAbstractSchemaName()))
        return (EntityBeanDescriptor)bean;
    }

    return null;
  }

  /**
   * Each relation is fully handled before the next one. Both roles are checked first, then
   * resolved, then given fields, because setupRelationField reads the resolved role source that
   * resolveRoleTarget stores.
   */
  protected void onConfigLoaded() throws InstantiationException
  {
    if (ejbRelations != null)
    {
      for (int i = 0; i < ejbRelations.size(); i++)
      {
        EJBRelationship relation = (EJBRelationship)ejbRelations.get(i);

        validateCascadeDelete(relation.getFirstRole());
        validateCascadeDelete(relation.getSecondRole());

        resolveRoleTarget(relation.getFirstRole());
        resolveRoleTarget(relation.getSecondRole());

        setupRelationField(relation.getFirstRole());
        setupRelationField(relation.getSecondRole());
      }
    }
  }

  /**
   * Cascade delete is allowed only when the other side has a single bean. Example: in Order
   * one-to-many LineItem, cascade delete on the LineItem role is accepted, but on the Order role
   * it throws.
   */
  protected void validateCascadeDelete(EJBRelationshipRole role)
          throws InstantiationException
  {
    if (role.isCascadeDelete() && role.getOtherRole().isMany())
      throw new InvalidEJBAssemblyException("Cannot enable cascade-delete " +
        "for a relationship-role who's peer relationship role has a multiplicity of " +
        "'Many' for relationship '" + (role.getRelationship().getDescription() == null ?
        "unnamed" : role.getRelationship().getDescription()) + '\'', null);
  }

  /**
   * The role source must name an entity bean in this package, or the assembly is rejected. An
   * entity without a local view that is the target of the other role's cmr field only prints a
   * warning to standard error. The result is stored on the role source for setupRelationField.
   */
  protected void resolveRoleTarget(EJBRelationshipRole role) throws InstantiationException
  {
    BeanDescriptor target = findBeanByName(role.getRoleSource().getName6());

    if (target == null)
    {
      // the ejb-name is missing or no bean with that name exists
      throw new InvalidEJBAssemblyException("Unknown relationship-role-source " +
        "target in relationship role '" + role.getName6() + "': '" +
        role.getRoleSource().getName6() + "', no entity corresponding to " + "that ejb-name", "10.3.13");
    }
    else if (!(target instanceof EntityBeanDescriptor))
    {
      throw new InvalidEJBAssemblyException("Illegal relationship-role-source target " +
        "in relationship role '" + role.getName6() + "': '" + role.getRoleSource().getName6() +
        "', it's not an entity", "10.3.13");
    }
    else if (((EntityBeanDescriptor)target).getLocalRemoteName() == null
      && role.getOtherRole().getRelation() != null)
    {
      System.err.println("Warning: cmr-fields can only contain local reference content per the EJB 2.0 " +
        "specification, entity '" + target.getName6() + "' does not have a local view but is the target " +
        "type of a relationship-role's content.");
    }

    role.getRoleSource().setResolvedRoleSource((EntityBeanDescriptor)target);
  }

  /**
   * When the role has no cmr field, one is generated from the target's abstract schema name, or
   * its ejb name, with dots turned into underscores and the result decapitalized. If the target
   * already has that field, the name becomes the other role's source name plus "_" plus the other
   * role's cmr field name. Example: "shop.Order" becomes "shop_Order" before decapitalizing.
   */
  protected void setupRelationField(EJBRelationshipRole role)
          throws InstantiationException
  {
    EntityBeanDescriptor targetAsEntity = (EntityBeanDescriptor)role.
      getRoleSource().getResolvedRoleSource();

    if (role.getRelation() == null)
    {
      // a generated cmr-field needs one defined on the other side
      if (role.getOtherRole().getRelation() == null)
        throw new InstantiationException("At least one side of an ejb-relationship " +
          "must have a defined cmr-field");

      String name = targetAsEntity.getAbstractSchemaName() == null ?
        targetAsEntity.getName6() : targetAsEntity.getAbstractSchemaName();

      if (name.indexOf('.') >= 0) name = name.replace('.', '_');

      name = StringUtils.decapitalize(name);

      // If the field name is taken, use the peer type and field name instead
      if (targetAsEntity.findRelatedField(name, targetAsEntity) != null)
        name = role.getOtherRole().getRoleSource().getName6().replace('.', '_')
          + '_' + role.getOtherRole().getRelation().getName6();

      role.setContainerManagedRelation(new ContainerManagedRelation(name, null, true));
    }

    // Any field already on the target with this cmr name is an error. A field without a peer role
    // is a cmp field clash; one with a peer role means the target already serves another
    // relationship role.
    ContainerManagedField bean = targetAsEntity.findRelatedField(role.getRelation().getName6(), targetAsEntity);

    if (bean != null)
    {
      if (bean.getPeerRole() == null)
        // This is not a relationship field
        throw new InvalidEJBAssemblyException("'" + targetAsEntity.getName6() +
          "' has both a cmp-field and a cmr-field by the name of '" + role.getRelation().getName6() +
          "', nameclash detected", null);
      else
        // a field name clash, or the same relation is used twice
        throw new InvalidEJBAssemblyException("'" + targetAsEntity.getName6() +
          "' is a target in more than one relationship role, can only be the " +
          "target of one relationship role at a time, the relationship roles " + "are '" + (role.getDescription() == null ? "undescribed" :
          role.getDescription()) + "' in the relation '" + (role.getRelationship().getDescription() == null ?
          "unnamed" : role.getRelationship().getDescription()) + "' and '" + (bean.getPeerRole().getOtherRole().getDescription() ==
          null ? "undescribed" : bean.getPeerRole().getOtherRole().getDescription()) +
          "' in " + "relationship '" + (bean.getPeerRole().getOtherRole().getRelationship().getDescription() ==
          null ? "unnamed" : bean.getPeerRole().getOtherRole().getRelationship().getDescription()) + '\'', null);
    }

    bean = targetAsEntity.findRelatedField(role.getRelation().getName6(), targetAsEntity);

    if (bean != null)
      throw new InvalidEJBAssemblyException("'" + targetAsEntity.getName6() +
        "' has both a cmp-field and a cmr-field by the name of '" + role.getRelation().getName6() +
        "', nameclash detected", null);

    // The new field is tied to this role, linked back from the role's cmr field and added to the
    // target. A later role reaching the same target with the same name then fails the check above.
    bean = new ContainerManagedField(null, targetAsEntity, role.getRelation().getName6());
    bean.setRelationshipRole(role);

    role.getRelation().setResolvedField(bean);

    targetAsEntity.addContainerManagedField(bean);

    if (role.getRelation() == null && role.getOtherRole().isMany() && !role.isMany())
      throw new InstantiationException("No cmr-field defined for collection side of " +
        "relationship for ejb-relation '" + role.getRelationship().getDescription() + '\'');
  }

  /**
   * Finishes every bean's deployment without loading its class first, unlike installBeans.
   */
  public void finalizeBeans()
  {
    if (beans != null) {
      for (int i = 0; i < beans.size(); i++) {
	((BeanDescriptor)beans.get(i)).finishDeployment();
      }
    }
  }

  private final void initBeans() {
    beans = new ArrayList();
  }

  /**
   * The beans list and the default role are set up before any context is attached. parent must be
   * non-null, but the InternalError is raised only after the contexts are set. Without a container
   * there is no application, so role lookups stay local.
   */
  public EJBPackage(EjbApplicationModule container, Context context, Context deployContext,
                    ClassLoader parent, EjbDeployment arch, boolean isRemote)
  {
    // The superclass receives the container's application descriptor, or null when there is no
    // container.
    super(container == null ? null : (XMLServerConfig)container.getAppDescriptor());

    initBeans(); // ensure not null
    clearAttributes();

    remote = isRemote;
    deployment = arch;

    setContext(context);

    // The deployment context is optional and is set only when one is given.
    if (deployContext != null)
      setDeploymentContext(deployContext);

    if (parent == null)
      throw new InternalError("Parent was null");

    this.container = container;

    if (container != null)
      application = (EnterpriseArchive)container.getApplication().getArchive();
  }
}
