/*
 * Models one EJB jar's deployment and connects its standard descriptor with the server's runtime
 * descriptor. parseMainNode reads the standard sections into the lists of beans, dependents,
 * relationships, security roles, method permissions and container transactions. handleUnknownTag
 * then lays runtime mappings onto those objects by name, so the standard sections must be parsed
 * first. validateRelations links each relationship role to its target entity and adds cmr fields
 * to it. The model answers per-method security and transaction queries by scoring, writes both
 * descriptors back as XML and decides whether a redeployment is needed. Most list changes fire
 * property-change events, and list getters return an empty immutable list while a list is still
 * unset.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Acts as the SAX entity resolver, so DTD identifiers seen while parsing set the EJB 2.0 flag, and
 * as the property-change source for its own lists.
 */
public class EjbJarDescriptor extends DeploymentConfig implements EntityResolver, EntryListenable
{
  // This forces the deployer to redeploy Beans
  // systemproperty is "force.redeployment"
  public static final boolean forceRedeployment = SystemProperties.getBooleanProperty("force.redeployment", false);

  /** Reference to the main context containing the abstraction for the deployment-manager */
  private EjbDeploymentManager context;

  /** Reference to the configuration of the application */
  protected EjbModule application;

  /** Reference to the role all unspecified methods access */
  protected SecurityRole defaultCallerRole;

  /** Descriptor of the enclosing application */
  protected ApplicationConfig parentDescriptor;

  /** Name of the small icon of this EJB-Jar */
  protected String smallIcon;

  /** Name of the large icon of this EJB-Jar */
  protected String largeIcon;

  /** List of all the beans that are described here */
  protected List beans = new ArrayList();

  /** List of all the security roles declared by this EJB-Jar */
  protected List securityRoles;

  /** List of all the clientjars that need to be deployed together */
  protected List clientJars;

  /** List of all the containerTransactions declared by this EJB-Jar */
  private List containerTransactions;

  /** List of all the methodPermissions declared by this EJB-Jar */
  private List methodPermissions;

  /** This EJB-Jar has never been deployed inside this server */
  private boolean newDeployment;

  /** This EJB-Jar should be redeployed every time, even if nothing changed */
  private boolean alwaysRedeploy;

  /** Documentation of the dependents (only used in writing out this beans-document) */
  private String dependentsDescription;

  /** Reference to all dependent descriptors, presented by this container */
  private List dependents;

  /** Has this EJB-Jar been written following the EJB 2.0 specification */
  protected boolean ejb20;

  /** Documentation of the relationships (only used in writing out this beans-document) */
  protected String relationshipsDescription;

  /** The collection of all ejb-entity-refs of foreign entity beans that can be referenced by
    * the relationships */
  protected List entityRefs;

  /** Reference to all ejb relations, described by this container */
  protected List relations;

  /** The exclude list */
  protected ExcludeList excludeList;

  public String getDeploymentDirName()
  {
    return "META-INF";
  }
  /**
   * Holds the module passed to the constructor; it may be null, in which case parentDescriptor
   * also stays null.
   */
  public EjbModule getApplication()
  {
    return application;
  }

  /**
   * The list is created on first use, so entityRefs stays null until a reference is added, and
   * writeEjbJarBody uses that null to decide whether a relationships section is needed.
   */
  public void addEntityRef(RemoteEjbNameRef ref)
  {
    if (entityRefs == null)
      entityRefs = new ArrayList();
    entityRefs.add(ref);
  }

  /**
   * Each child of the enterprise-beans element becomes a session, entity or message-driven
   * descriptor, in document order; names accepted by XMLUtils._tsb are skipped, and any other tag
   * aborts parsing with an assembly exception.
   */
  public void parseEnterpriseBeans(Node child) throws InstantiationException
  {
    Node node = child.getFirstChild();
    while (node != null)
    {
      String name = node.getNodeName();

      if (XMLUtils._tsb(name))
      {
      }
      else if (name.equals("session"))
      {
        addBean(new SessionDescriptor(this, node));
      }
      else if (name.equals("entity"))
      {
        addBean(new EntityDescriptor2(this, node));
      }
      else if (name.equals("message-driven"))
      {
        addBean(new MessageDrivenDescriptor(this, node));
      }
      else
        throw new InvalidEJBAssemblyException("Unknown enterprise-beans subtag: " + name, "22.5");

      node = node.getNextSibling();
    }
  }

  /**
   * Reads the dependents section: each dependent element becomes a DependentDescriptor, a
   * description element is kept for writing back, and an unknown tag aborts parsing.
   */
  public void parseDependents(Node child) throws InstantiationException
  {
    Node node = child.getFirstChild();
    while (node != null)
    {
      String name = node.getNodeName();

      if (XMLUtils._tsb(name))
      {
      }
      else if (name.equals("dependent"))
      {
        addDependent(new DependentDescriptor(this, node));
      }
      else if (name.equals("description"))
      {
        dependentsDescription = XMLUtils.getStringValue(node);
      }
      else
        throw new InstantiationException("Unknown dependents subtag: " + name);

      node = node.getNextSibling();
    }
  }

  /**
   * Reads the enterprise-beans section of the runtime descriptor, where all four deployment tag
   * kinds go to the same handler, which finds the bean by name and lets it read its own
   * attributes.
   */
  public void parseDeployments(Node child) throws InstantiationException
  {
    Node node = child.getFirstChild();
    while (node != null)
    {
      String name = node.getNodeName();

      if (XMLUtils._tsb(name))
      {
        ;
      }
      else if (name.equals("entity-deployment") || name.equals("session-deployment")
        || name.equals("message-driven-deployment") || name.equals("ejb-deployment"))
      {
        parseDependentDeployment(node);
      }
      else
        throw new InstantiationException("Unknown orion-ejb-jar subtag: '" + name + "'");
      node = node.getNextSibling();
    }
  }

  /**
   * A dependent-deployment must carry a name attribute, but a name that matches no parsed
   * dependent is ignored without error.
   */
  public void parseDependentDeployments(Node child) throws InstantiationException
  {
    Node node = child.getFirstChild();
    while (node != null)
    {
      String name = node.getNodeName();

      if (XMLUtils._tsb(name))
      {
      }
      else if (name.equals("dependent-deployment"))
      {
        name = XMLUtils._mj(node, "name");
        if (name == null)
          throw new InstantiationException("dependent-deployment tag" + " with missing 'name' attribute");

        DependentDescriptor dep = findDependentByName(name);
        if (dep != null)
          dep.readDeploymentMapping(node);
      }
      else
        throw new InstantiationException("Unknown dependents subtag: " + name);

      node = node.getNextSibling();
    }
  }

  /**
   * The event carries the removed bean as the old value; it fires even when the bean was not in
   * the list.
   */
  public void removeBean(BeanDeployment object)
  {
    beans.remove(object);
    firePropertyChanged("beans", object, null);
  }

  public void setEjb20(boolean ejb20)
  {
    this.ejb20 = ejb20;
  }

  public ClassLoader getClassLoader()
  {
    return context.getEnvLoader();
  }

  /** Removes a method-permission from the collection of all method-permissions of this bean */
  public void removeMethodPermission(MethodPermission permission)
  {
    // With no permissions ever added there is nothing to remove, and no event fires.
    if (methodPermissions == null)
      return;

    methodPermissions.remove(permission);
    firePropertyChanged("methodPermissions", permission, null);
  }

  public EjbDeploymentManager getContext()
  {
    return context;
  }

  public void addDependent(DependentDescriptor object)
  {
    if (dependents == null)
      dependents = new ArrayList();
    dependents.add(object);
    firePropertyChanged("dependents", null, object);
  }

  /**
   * For each relation, cascade-delete is checked on both roles, then both targets are resolved,
   * then both fields; the targets must be set before resolveRelationshipField runs, because it
   * reads the target entity from the role source.
   */
  protected void validateRelations() throws InstantiationException
  {
    if (relations == null)
      return;

    for (int i = 0; i < relations.size(); ++i)
    {
      EjbRelation relation = (EjbRelation) relations.get(i);
      checkCascadeDelete(relation.getFirstRole());
      checkCascadeDelete(relation.getSecondRole());

      resolveRelationshipTarget(relation.getFirstRole());
      resolveRelationshipTarget(relation.getSecondRole());

      resolveRelationshipField(relation.getFirstRole());
      resolveRelationshipField(relation.getSecondRole());
    }
  }

  /**
   * Adds the role to securityRoles, creating the list if needed; a role already present by equals
   * is not added again and fires no event.
   */
  public void removeEntryListener(SecurityRole object)
  {
    if (securityRoles == null)
      securityRoles = new ArrayList();
    if (securityRoles.contains(object))
      return;
    securityRoles.add(object);
    firePropertyChanged("securityRoles", null, object);
  }

  public List getContainerTransactions()
  {
    return containerTransactions == null ? Collections.EMPTY_LIST : containerTransactions;
  }
  public List getMethodPermissions()
  {
    return methodPermissions == null ? Collections.EMPTY_LIST : methodPermissions;
  }

  /**
   * Falls back to a fixed label when no naming context is set.
   */
  public String toString()
  {
    return getNamingContext() != null ? getNamingContext().toString() : "EJB-package";
  }

  /** Removes an ejb-client-jar entry */
  public void removeClientJar(String jar)
  {
    // Removing a jar that was never added leaves the list unchanged but still fires an event.
    if (clientJars == null)
      return;

    clientJars.remove(jar);
    firePropertyChanged("clientJars", jar, null);
  }

  public String getAssemblyDescriptorName()
  { return "META-INF/ejb-jar.xml"; }

  /**
   * Reads the relationships section: ejb-entity-ref elements become remote name references,
   * ejb-relation elements become relations, a description is kept, and any other tag aborts
   * parsing.
   */
  public void parseRelationships(Node child) throws InstantiationException
  {
    Node node = child.getFirstChild();
    while (node != null)
    {
      String name = node.getNodeName();

      if (XMLUtils._tsb(name))
      {
      }
      else if (name.equals("ejb-entity-ref"))
      {
        addEntityRef(new RemoteEjbNameRef(node, true));
      }
      else if (name.equals("description"))
      {
        relationshipsDescription = XMLUtils.getStringValue(node);
      }
      else if (name.equals("ejb-relation"))
      {
        addRelation(new EjbRelation(node));
      }
      else
        throw new InstantiationException("Unknown dependents subtag: " + name);

      node = node.getNextSibling();
    }
  }

  /** Getter for property beans.
    * @return Value of property beans.
    */
  public List getBeans()
  {
    return beans;
  }

  /** Getter for property dependents.
    * @return Value of property dependents.
    */
  public List getDependents()
  {
    return dependents == null ? Collections.EMPTY_LIST : dependents;
  }

  /** Add a bean description to the this deployment
    * unit */
  public void addBean(BeanDeployment bean)
  {
    beans.add(bean);
    firePropertyChanged("beans", null, bean);
  }

  /**
   * In memory deployments nothing is written, but file times are still refreshed in both cases.
   */
  public void saveOrionDescriptor() throws IOException, InstantiationException
  {
    if (!memoryDeployment)
    {
      // The runtime descriptor is built in memory and stored as a byte array under its file name
      // in the deployment context; the writer has no explicit charset, so the platform default
      // encoding is used.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(buffer));
      writeXml(writer);

      writer.flush();
      byte[] data = buffer.toByteArray();
      try
      {
        getDeploymentContext().rebind("orion-ejb-jar.xml", data);
      }
      catch (NamingException e)
      {
        // Only the message of the naming failure is kept in the new exception.
        throw new InstantiationException("Error writing orion-descriptor: " + e.getMessage());
      }
    }
    refreshFileTimes();
  }

  /** Adds an ejb-client-jar entry */
  public void addClientJar(String jar)
  {
    // Removing the jar before adding it keeps each jar name once and moves a re-added jar to the
    // end of the list.
    if (clientJars == null)
      clientJars = new ArrayList();
    clientJars.remove(jar);
    clientJars.add(jar);
    firePropertyChanged("clientJars", null, jar);
  }

  public String getDtdPath()
  {
    return orionMode ? "META-INF/orion-ejb-jar.dtd" : "META-INF/ejb-jar_2_0.dtd";
  }

  /**
   * Writes, in this order, the security roles, method permissions, container transactions and the
   * exclude list, each indented one tab deeper than the enclosing element.
   */
  public void writeAssemblyDescriptor(PrintWriter writer, String indent) throws IOException
  {
    writer.println(indent + "<assembly-descriptor>");

    XMLUtils._bd(getItems(), writer, indent + "\t");

    if (methodPermissions != null)
      XMLUtils._bd(methodPermissions, writer, indent + "\t");

    if (containerTransactions != null)
      XMLUtils._bd(containerTransactions, writer, indent + "\t");

    if (excludeList != null)
    {
      this.excludeList.writeXml(writer, indent + "\t");
    }

    writer.println(indent + "</assembly-descriptor>");
  }

  public boolean isEjb20()
  {
    return ejb20;
  }

  /** Marks the dependent that is the single-valued source of the given role */
  protected boolean markDependent(EjbRelationshipRole role)
  {
    // Only a single-valued role can mark its source dependent; a many-valued role, a role without
    // a dependent source name, or a name that matches no dependent returns false and changes
    // nothing.
    if(role.isMany()) return false;

    if (role.getRoleSource() == null || role.getRoleSource().getDependentName() == null)
      return false;

    DependentDescriptor dep = findDependentByName(role.getRoleSource().getDependentName());
    if (dep == null)
      return false;
    dep.setReadOnly(true);
    return true;
  }

  /** Adds a new container transaction description to this object. */
  public void addContainerTransaction(ContainerTransaction transcation)
  {
    if (containerTransactions == null)
      containerTransactions = new ArrayList();
    containerTransactions.add(transcation);
    firePropertyChanged("containerTransactions", null, transcation);
  }

  /** Adds a new method permission description to this object. */
  public void addMethodPermission(MethodPermission transcation)
  {
    if (methodPermissions == null)
      methodPermissions = new ArrayList();

    methodPermissions.add(transcation);
    firePropertyChanged("methodPermissions", null, transcation);
  }

  /**
   * The event fires only when an element was actually removed, and the return value says whether
   * it was.
   */
  public boolean removeRelation(EjbRelation relation)
  {
    if (relations != null)
    {
      boolean result = relations.remove(relation);
      if (result)
        firePropertyChanged("relations", relation, null);
      return result;
    }

    return false;
  }

  protected void resolveRelationshipTarget(EjbRelationshipRole role) throws InstantiationException
  {
    // Resolves the role source by ejb-name among the parsed beans; the target must exist and must
    // be an entity, otherwise an assembly exception is thrown.
    AbstractDescribable bean = findBean(role.getRoleSource().getName());

    if (bean == null)
      throw new InvalidEJBAssemblyException("Unknown relationship-role-source target in relationship role '" + role.getName() + "': '" + role.getRoleSource().getName() + "', no entity corresponding to that ejb-name", "10.3.13");

    if (!(bean instanceof EntityDescriptor2))
      throw new InvalidEJBAssemblyException("Illegal relationship-role-source target in relationship role '" + role.getName() + "': '" + role.getRoleSource().getName() + "', it's not an entity", "10.3.13");

    // An entity without a local view that is the target of a field on the other side only produces
    // a warning on standard error; the link is still made.
    if (((EntityDescriptor2) bean).getLocalName() == null && role.getOtherRole().getCmrField() != null)
      System.err.println("Warning: cmr-fields can only contain local reference content per the EJB 2.0 specification, entity '" + bean.getName() + "' does not have a local view but is the target type of a relationship-role's content.");

    EntityDescriptor2 entity = (EntityDescriptor2) bean;

    role.getRoleSource().setTargetEntity(entity);
  }

  /**
   * Returns 0 when the naming context is not timestamped or the lookup fails, so an unknown time
   * compares as older than any deployment time.
   */
  public long getEntryTime(String path)
  {
    try
    {
      if (getNamingContext() instanceof Timestamped)
        return ((Timestamped) getNamingContext()).getModified(path);
    }
    catch (IOException ioe)
    {}

    return 0L;
  }

  public String getDeploymentVersion()
  {
    return this.deploymentVersion;
  }

  /**
   * Matches on the deployed name rather than the ejb-name, and only among beans that are
   * EjbDescriptor instances; returns null if none matches.
   */
  public synchronized BeanDeployment findDeployedBean(String name)
  {
    for (Iterator i = getBeans().iterator(); i.hasNext();)
    {
      BeanDeployment bean = (BeanDeployment) i.next();
      if (bean instanceof EjbDescriptor && ((EjbDescriptor) bean).getDeployedName().equals(name))
      {
        return bean;
      }
    }
    return null;
  }

  public void addRelation(EjbRelation relation)
  {
    if (relations == null)
      relations = new ArrayList();
    relations.add(relation);
    firePropertyChanged("relations", null, relation);
  }

  /**
   * Must run after resolveRelationshipTarget, because the target entity is read from the role
   * source.
   */
  protected void resolveRelationshipField(EjbRelationshipRole role) throws InstantiationException
  {
    EntityDescriptor2 targetEntity = (EntityDescriptor2) role.getRoleSource().getTargetEntity();

    // A role without a cmr-field gets a generated one, but only if the other side has a field; a
    // relation with no field on either side is rejected.
    if(role.getCmrField() == null)
    {
       if(role.getOtherRole().getCmrField() == null)
          throw new InstantiationException("At least one side of an ejb-relationship must have a defined cmr-field");

       // The generated name comes from the abstract schema name, or from the ejb-name when no
       // schema name is set, with dots turned into underscores; for example, "shop.Order" becomes
       // "shop_Order" before it is passed to StringUtils.decapitalize.
       String name = targetEntity.getAbstractSchemaName() == null ? targetEntity.getName() : targetEntity.getAbstractSchemaName();
       if (name.indexOf('.') >= 0)
         name = name.replace('.', '_');
       String currentGenName = StringUtils.decapitalize(name);
       // the generated name is already taken by a field of the entity
       if(targetEntity.findCmpField(currentGenName, targetEntity) != null)
       {
           // On a clash the name is built from the other role's source name and field name
           // instead, for example source "Customer" with field "orders" gives "Customer_orders".
           currentGenName = role.getOtherRole().getRoleSource().getName().replace('.', '_') +
                          '_' + role.getOtherRole().getCmrField().getName();
       }
       role.setCmrField(new CmrField(currentGenName, null, true));
    }

    // A field of the same name already on the target is either a plain cmp-field with no peer
    // role, which is a name clash, or a field added by an earlier role, which means the entity is
    // already the target of another role; both cases throw.
    CmpField peerField = targetEntity.findCmpField(role.getCmrField().getName(), targetEntity);
    if (peerField != null)
    {
      if (peerField.getPeerRole() == null)
        throw new InvalidEJBAssemblyException("'" + targetEntity.getName() + "' has both a cmp-field and a cmr-field by the name of '" + role.getCmrField().getName() + "', nameclash detected", null);

      throw new InvalidEJBAssemblyException("'" + targetEntity.getName() + "' is a target in more than one relationship role, can only be the target of one relationship role at a time, the relationship roles are '" + (role.getDescription() == null ? "undescribed" : role.getDescription()) + "' in the relation '" + (role.getRelationship().getDescription() == null ? "unnamed" : role.getRelationship().getDescription()) + "' and '" + (peerField.getPeerRole().getOtherRole().getDescription() == null ? "undescribed" : peerField.getPeerRole().getOtherRole().getDescription()) + "' in relationship '" + (peerField.getPeerRole().getOtherRole().getRelationship().getDescription() == null ? "unnamed" : peerField.getPeerRole().getOtherRole().getRelationship().getDescription()) + "'", null);
    }

    if (targetEntity.findCmpField(role.getCmrField().getName(), targetEntity) != null)
      throw new InvalidEJBAssemblyException("'" + targetEntity.getName() + "' has both a cmp-field and a cmr-field by the name of '" + role.getCmrField().getName() + "', nameclash detected", null);

    // The cmr-field is added to the target entity as a CmpField linked both ways to the role, so a
    // later role using the same name on the same entity hits the check above.
    peerField = new CmpField(null, targetEntity, role.getCmrField().getName());
    peerField.setRelationshipRole(role);
    role.getCmrField().setEntity(peerField);
    targetEntity.addCmpField(peerField);

    if (role.getCmrField() == null && role.getOtherRole().isMany() && !role.isMany())
      throw new InstantiationException("No cmr-field defined for collection side of relationship for ejb-relation '" + role.getRelationship().getDescription() + "'");
  }

  /**
   * Returns the declared security roles, which both descriptor writers iterate over.
   */
  public List getItems()
  {
    return securityRoles == null ? Collections.EMPTY_LIST : securityRoles;
  }

  /** Binds every bean to the application module and validates it */
  public void bindApplication(EjbModule application, ApplicationInstallation appInstall) throws InstantiationException
  {
    // Each bean is bound to the module before it is validated, and the first failure stops the
    // loop, leaving later beans unbound.
    for (Iterator i = beans.iterator(); i.hasNext();)
    {
      BeanDeployment bean = (BeanDeployment) i.next();
      bean.bindModule(application);
      bean.validate();
    }
  }

  /** Gets a list of role names that are OK to call this method */
  public List getAllowedRoles(String packageName, Method method, boolean isRemote, boolean isHome)
  {
    // The result is null until a matching permission adds roles, so null means no
    // method-permission covers the method, unlike the empty lists returned for excluded or
    // unchecked methods.
    boolean cloned = true;

    List result = null;

    // check for exclude list first
    if (excludeList != null)
    {
      // Any exclude whose score for this method is above zero denies the call outright, before any
      // permission is looked at.
      for (int i = 0; i < excludeList.getExcludes().size(); ++i)
      {

        MethodDescriptor exclude = (MethodDescriptor) excludeList.getExcludes().get(i);
        if (exclude.scoreForOrigin(packageName, method, isRemote, isHome) > 0)
          return new ArrayList();
      }
    }

    if (methodPermissions != null)
    {
      for (int i = 0; i < methodPermissions.size(); ++i)
      {
        MethodPermission permission = (MethodPermission) methodPermissions.get(i);

        // Every permission with a positive score contributes, not only the best one, so roles from
        // all matching permissions are merged.
        if (permission.scoreForOrigin(packageName, method, isRemote, isHome) > 0)
        {
          // An unchecked permission ends the search at once, even if other permissions already
          // contributed roles.
          if (permission.isUnchecked())
            return Collections.EMPTY_LIST;

          // The first matching list is used as is; cloned stays true until a second matching
          // permission arrives, so the list held by the first permission is copied before anything
          // is added to it.
          if (result == null && permission.getRoleNames() != Collections.EMPTY_LIST)
            result = permission.getRoleNames();
          else
          {
            // For example, with a first match holding [admin] and a second holding [admin, user],
            // the result is copied to a new list, admin is skipped as a duplicate and user is
            // appended, giving [admin, user].
            if (cloned && result != null)
              result = new ArrayList(result);
            cloned = false;
            for (int j = 0; j < permission.getRoleNames().size(); ++j)
            {
              String roleName = (String) permission.getRoleNames().get(j);
              if (result == null)
                result = new ArrayList();
              else if (result.contains(roleName))
                continue;
              result.add(roleName);
            }
          }
        }
      }
    }

    return result;
  }

  /** True if this EJB-Jar has not been deployed in this server before */
  public boolean isNewDeployment()
  {
    return newDeployment;
  }

  /**
   * Compares the given class name with each dependent's class; a null dependentClass would fail
   * here, so callers must pass a value.
   */
  public DependentDescriptor findDependent(String dependentClass)
  {
    if (dependents == null)
      return null;
    for (int i = 0; i < dependents.size(); ++i)
      if (dependentClass.equals(((DependentDescriptor) dependents.get(i)).getDependentClass()))
        return (DependentDescriptor) dependents.get(i);
    return null;
  }

  /** Getter for property clientJars.
    * @return Value of property clientJars.
    */
  public List getClientJars()
  {
    return clientJars == null ? Collections.EMPTY_LIST : clientJars;
  }

  /**
   * In the runtime descriptor, enterprise-beans carries deployment settings for beans that are
   * already parsed, and assembly-descriptor carries role mappings, so these tags go to different
   * parsers than the ones parseMainNode uses for the same tag names.
   */
  public void handleUnknownTag(Node topNode) throws InstantiationException
  {
    String name = topNode.getNodeName();
    if (name.equals("enterprise-beans"))
      parseDeployments(topNode);
    else if (name.equals("assembly-descriptor"))
      parseRoleMappings(topNode);
    else if (name.equals("dependents"))
      parseDependentDeployments(topNode);
    else
      super.handleUnknownTag(topNode);
  }

  /** Finds a security role in this collection
    * @param roleName name of the role (see security-role -> role-name) */
  public SecurityRole findSecurityRole(String roleName)
  {
    // A role must be declared here to be found; when the enclosing application also declares that
    // name, the application's role object is returned instead of the local one.
    if (securityRoles == null)
      return null;
    for (int i = 0; i < securityRoles.size(); ++i)
    {
      SecurityRole role = (SecurityRole) securityRoles.get(i);
      if (role.getName().equals(roleName))
      {
        SecurityRole parent = parentDescriptor == null ? null : parentDescriptor.findSecurityRole(roleName);
        if (parent != null)
          return parent;
        return role;
      }
    }
    return null;
  }

  public SecurityRole getDefaultCallerRole()
  {
    return defaultCallerRole;
  }

  protected void checkCascadeDelete(EjbRelationshipRole role) throws InstantiationException
  {
    // Cascade-delete is refused on a role whose other role has multiplicity Many.
    if (role.isCascadeDelete() && role.getOtherRole().isMany())
      throw new InvalidEJBAssemblyException("Cannot enable cascade-delete for a relationship-role who's peer relationship role has a multiplicity of 'Many' for relationship '" + (role.getRelationship().getDescription() == null ? "unnamed" : role.getRelationship().getDescription()) + "'", null);
  }

  public void checkRootElement(String name) throws InstantiationException
  {
    // The expected root element depends on orionMode, and the name is compared without regard to
    // case.
    if (orionMode)
    {
      if (!name.equalsIgnoreCase("orion-ejb-jar"))
        throw new InstantiationException("orion-ejb-jar file expected");
    }
    else
    {
      if (!name.equalsIgnoreCase("ejb-jar"))
        throw new InstantiationException("ejb-jar file expected");
    }
  }

  /**
   * The transaction whose score is strictly highest wins, so on a tie the earlier entry is kept;
   * for example, scores 1, 3, 3 take the type of the second entry.
   */
  public int getTransactionAttribute(String packageName, Method method, boolean isRemote, boolean isHome)
  {
    // This default is returned when no container transaction is declared or none scores above
    // zero.
    int result = 4;
    int findScore = 0;
    if (containerTransactions != null)
    {
      for (int i = 0; i < containerTransactions.size(); ++i)
      {
        ContainerTransaction tx = (ContainerTransaction) containerTransactions.get(i);

        int current = tx.scoreForOrigin(packageName, method, isRemote, isHome);
        if (current > findScore)
        {
          findScore = current;
          result = tx.getTransactionType();
        }
      }
      return result;
    }
    else
      return result;
  }

  public void setDeploymentAttribute(String name, String value) throws InstantiationException
  {
    // Any value other than "true", in any case, including null, turns always-redeploy off.
    if (name.equals("always-redeploy"))
    {
      this.alwaysRedeploy = "true".equalsIgnoreCase(value);
    }
    else
      super.setDeploymentAttribute(name, value);
  }

  // After the beans have been parsed etc etc, we check the
  // deployment descriptors of every bean bean
  // to see if all is.. ok
  public void initBeans()
  {
    // Validates every bean in list order, and the first exception thrown stops the loop.
    if (beans == null)
      return;

    for (int i = 0; i < beans.size(); ++i)
    {
      ((BeanDeployment) beans.get(i)).validate();
    }
  }

  /** Finds an entity bean by its abstract schema name */
  public EntityDescriptor2 findEntityByName(String entityName)
  {
    // Compares against the abstract schema name, not the ejb-name, and skips beans that are not
    // EntityDescriptor2 instances.
    for (Iterator i = beans.iterator(); i.hasNext();)
    {
      Object obj = i.next();
      if (obj instanceof EntityDescriptor2)
        if (entityName.equals(((EntityDescriptor2) obj).getAbstractSchemaName()))
          return (EntityDescriptor2) obj;
    }
    return null;
  }

  public DependentDescriptor findDependentByName(String dependentName)
  {
    if (dependents == null)
      return null;
    for (int i = 0; i < dependents.size(); ++i)
    {
      DependentDescriptor candidate = (DependentDescriptor) dependents.get(i);
      if (candidate.getName().equals(dependentName))
        return candidate;
    }
    return null;
  }

  /** Setter for property excludeList.
    * @param excludeList New value of property excludeList.
    */
  public void setExcludeList(ExcludeList excludeList)
  {
    this.excludeList = excludeList;
  }

  /**
   * The runtime descriptor file name, the same name under which saveOrionDescriptor stores its
   * bytes.
   */
  public String getDescriptorName()
  {
    return "orion-ejb-jar.xml";
  }

  public void parseAssemblyDescriptor(Node child) throws InstantiationException
  {
    // Security roles here are added through removeEntryListener, which keeps the first copy of a
    // role that is declared twice.
    Node node = child.getFirstChild();
    while (node != null)
    {
      String name = node.getNodeName();

      if (XMLUtils._tsb(name))
      {
      }
      else if (name.equals("security-role"))
        removeEntryListener(new SecurityRole(node));
      else if (name.equals("method-permission"))
        addMethodPermission(new MethodPermission(this, node));
      else if (name.equals("container-transaction"))
        addContainerTransaction(new ContainerTransaction(this, node));
      else if (name.equals("exclude-list"))
        setExcludeList(new ExcludeList(node));
      else
        throw new InvalidEJBAssemblyException("Unknown assembly-descriptor subtag: " + name, "22.5");

      node = node.getNextSibling();
    }
  }

  public void parseRoleMappings(Node child) throws InstantiationException
  {
    Node node = child.getFirstChild();
    while (node != null)
    {
      String name = node.getNodeName();

      if (XMLUtils._tsb(name))
      {
      }
      else if (name.equals("security-role-mapping"))
      {
        // The mapping is parsed into the role returned by findSecurityRole, which may belong to
        // the enclosing application.
        name = XMLUtils._mj(node, "name");
        if (name == null)
          throw new InstantiationException("security-role-mapping tag" + " with missing 'name' attribute");

        SecurityRole role = findSecurityRole(name);
        if (role == null)
          throw new InstantiationException("Unknown security-role in security-role-mapping: " + name);

        role.parseNode(node);
      }
      else if (name.equals("default-method-access"))
      {
        // Only the first security-role-mapping child is read, and it is parsed into the default
        // caller role created by initDefaults.
        Node mapping = XMLUtils._fpc(node, "security-role-mapping");
        if (mapping != null)
          defaultCallerRole.parseChildren(mapping);
      }
      else
        throw new InstantiationException("Unknown assembly-descriptor subtag: " + name);

      node = node.getNextSibling();
    }
  }

  public String getName()
  {
    String name = super.getName();
    return name != null ? name : "Generic EJBJar";
  }

  public long getDeploymentTimestamp()
  {
    return this.deploymentTime;
  }

  public void writeEnterpriseBeans(PrintWriter writer, String indent) throws IOException
  {
    writer.println(indent + "<enterprise-beans>");
    // Each bean writes its own XML through XMLUtils._bd, one tab deeper than the section.
    XMLUtils._bd(beans, writer, indent + "\t");
    writer.println(indent + "</enterprise-beans>");
  }

  public void writeDependentsSection(PrintWriter writer, String indent) throws IOException
  {
    writer.println(indent + "<dependents>");
    if (dependentsDescription != null)
      writer.println(indent + "\t<description>" + XMLUtils._bb(dependentsDescription) + "</description>");
    if (dependents != null)
      XMLUtils._bd(dependents, writer, indent + "\t");
    writer.println(indent + "</dependents>");
  }

  /**
   * The bean is named by a name attribute or, if that is missing, by an ejb-name child; with
   * neither, or with a name that matches no parsed bean, the node is ignored without error.
   */
  public void parseDependentDeployment(Node node) throws InstantiationException
  {
    String name = XMLUtils._mj(node, "name");
    if (name == null)
      name = XMLUtils._fqc(node, "ejb-name");

    if (name == null)
      return;

    BeanDeployment bean = findBean(name);
    if (bean == null)
      return;

    bean.parseAttributes(node);
  }

  /**
   * Every dependent is first cleared to not read-only, then flagged again through the relations,
   * so the flags show only the relations present now.
   */
  public boolean updateDependentFlags()
  {
    boolean dirty = false;
    if (dependents == null || dependents.isEmpty())
      return dirty;

    for (Iterator i = dependents.iterator(); i.hasNext();)
    {
      DependentDescriptor dependent = (DependentDescriptor) i.next();
      dependent.setReadOnly(false);
    }

    if (relations == null || relations.isEmpty())
      return dirty;

    for (Iterator r = relations.iterator(); r.hasNext();)
    {
      EjbRelation relation = (EjbRelation) r.next();
      // The non-short-circuit | makes sure both roles are marked even when the first one already
      // returned true.
      dirty |= markDependent(relation.getFirstRole()) | markDependent(relation.getSecondRole());
    }
    return dirty;
  }

  public void writeXml(java.io.PrintWriter writer) throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println("<!DOCTYPE orion-ejb-jar PUBLIC \"-//Acme Deploy//DTD Enterprise JavaBeans 1.1 runtime//EN\" \"http://www.appserver.example/dtds/orion-ejb-jar.dtd\">");
    writer.println();

    writeOrionEjbJar(writer, "");
  }

  public void writeOrionEjbJar(java.io.PrintWriter writer, String indent) throws IOException
  {
    // Writing stamps a new deployment version and time into this object, which getRedeployReason
    // compares on the next run.
    deploymentVersion = "1.6.0";
    // written two seconds ahead of the current time
    deploymentTime = System.currentTimeMillis() + 2000L;

    // The time is written in hexadecimal, so 4096 milliseconds would appear as "1000".
    writer.print(indent + "<orion-ejb-jar " + "deployment-version=\"" + XMLUtils._bb(deploymentVersion) + "\"" + " deployment-time=\"" + Long.toHexString(deploymentTime) + '\"');
    if (alwaysRedeploy)
      writer.print(" always-redeploy=\"true\"");

    writer.println(">");

    writer.println(indent + "\t<enterprise-beans>");
    for (Iterator i = beans.iterator(); i.hasNext();)
      ((BeanDeployment) i.next()).writeReferencesXml(writer, indent + "\t\t");
    writer.println(indent + "\t</enterprise-beans>");

    writer.println(indent + "\t<assembly-descriptor>");
    // Roles that the enclosing application also declares are skipped here, so their mappings come
    // from the application.
    for (Iterator i = getItems().iterator(); i.hasNext();)
    {
      SecurityRole role = (SecurityRole) i.next();
      if (parentDescriptor != null && parentDescriptor.findSecurityRole(role.getName()) != null)
        continue;
      role.writeMapping(writer, indent + "\t\t");
    }

    writer.println(indent + "\t\t<default-method-access>");
    defaultCallerRole.writeMapping(writer, indent + "\t\t\t");
    writer.println(indent + "\t\t</default-method-access>");
    writer.println(indent + "\t</assembly-descriptor>");

    // The dependents section appears only when updateDependentFlags marked at least one dependent,
    // and only marked dependents are written into it.
    if (dependents != null && this.updateDependentFlags())
    {
      if (dependents != null)
      {
        writer.println(indent + "\t<dependents>");
        for (Iterator i = dependents.iterator(); i.hasNext();)
        {
          DependentDescriptor dependent = (DependentDescriptor) i.next();
          if (dependent.isReadOnly())
            dependent.writeDeploymentXml(writer, indent + "\t\t");
        }
        writer.println(indent + "\t</dependents>");
      }
    }
    writer.println(indent + "</orion-ejb-jar>");
  }

  public void writeEjbJarDescriptor(PrintWriter writer) throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    // The DOCTYPE follows the ejb20 flag, which parsing sets from the DTD identifiers in
    // resolveEntity.
    if (ejb20)
      writer.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">");
    else
      writer.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");
    writer.println();
    writeEjbJarBody(writer, "");
  }

  public void writeEjbJarBody(java.io.PrintWriter writer, String indent) throws IOException
  {
    // Sections are written in the order the ejb-jar DTD expects: descriptive elements, beans,
    // dependents, relationships, then the assembly descriptor.
    writer.println(indent + "<ejb-jar>");

    if (getDescription() != null)
      writer.println(indent + "\t<description>" + XMLUtils._bb(getDescription()) + "</description>");
    if (getDisplayName() != null)
      writer.println(indent + "\t<display-name>" + XMLUtils._bb(getDisplayName()) + "</display-name>");
    if (smallIcon != null)
      writer.println(indent + "\t<small-icon>" + XMLUtils._bb(smallIcon) + "</small-icon>");
    if (largeIcon != null)
      writer.println(indent + "\t<large-icon>" + XMLUtils._bb(largeIcon) + "</large-icon>");

    writeEnterpriseBeans(writer, indent + "\t");

    // The dependents and relationships sections are written only when at least one of their parts
    // was parsed or added.
    if (dependents != null || dependentsDescription != null)
      writeDependentsSection(writer, indent + "\t");

    if (relations != null || entityRefs != null || relationshipsDescription != null)
      writeRelationships(writer, indent + "\t");

    writeAssemblyDescriptor(writer, indent + "\t");

    writer.println("</ejb-jar>");
  }

  /** Getter for property relations.
    * @return Value of property relations.
    */
  public List getRelations()
  {
    return relations == null ? Collections.EMPTY_LIST : relations;
  }

  public void initDefaults()
  {
    // Every descriptor starts with a default caller role that implies all, so
    // default-method-access always has an object to parse into and to write.
    defaultCallerRole = new SecurityRole("<default-ejb-caller-role>");
    defaultCallerRole.setImpliesAll(true);
    // Resetting to null makes getItems empty and lets removeEntryListener create the list on its
    // first addition.
    securityRoles = null;
  }

  /**
   * Matches by ejb-name in list order, so if two beans share a name the first one wins; returns
   * null when none matches.
   */
  public BeanDeployment findBean(String name)
  {
    if (beans != null)
      for (Iterator i = beans.iterator(); i.hasNext();)
      {
        BeanDeployment bean = (BeanDeployment) i.next();
        if (bean.getName().equals(name))
          return bean;
      }

    return null;
  }

  public EjbJarDescriptor(EjbModule application, Context root, Context deployment,
    ClassLoader parent, EjbDeploymentManager manager, boolean newDeployment)
  {
    // The parent configuration is the module's deployment, or none when no module is given.
    super(application == null ? null : (AbstractServerConfig) application.getDeployment());
    // Defaults are set before anything else, so the default caller role exists before any mapping
    // is parsed.
    initDefaults();
    this.newDeployment = newDeployment;

    this.context = manager;
    setNamingContext(root);
    if (deployment != null)
      setDeploymentContext(deployment);

    // The parent loader must not be null; this check runs after the naming contexts are set.
    if (parent == null)
      throw new InternalError("Parent was null");

    this.application = application;
    // The enclosing application's descriptor is looked up so that its security roles can take
    // precedence over roles declared here.
    if (application != null)
      parentDescriptor = (ApplicationConfig) application.getApplication().getDeployment();
  }

  /** Detects EJB 2.0 descriptors from the DTD identifiers */
  public InputSource resolveEntity(String publicId, String systemStr)
  {
    // "2_0" in either identifier sets the flag; && binds tighter than ||, so each identifier is
    // null-checked on its own, and the flag is never cleared once set.
    if (systemStr != null && systemStr.indexOf("2_0") >= 0 || publicId != null && publicId.indexOf("2_0") >= 0)
      ejb20 = true;

    return super.resolveEntity(publicId, systemStr);
  }

  /**
   * Returns a text explaining why the jar must be redeployed, or null when the previous deployment
   * can be reused; the checks run in a fixed order and the first one that matches wins.
   */
  public String getRedeployReason() throws IOException, InstantiationException
  {
    if (alwaysRedeploy)
      return "Deployment forced by redeployment switch";

    if (forceRedeployment)
      return "Redeployment forced";

    if (isConfigFileModified())
      return "EJB-Jar was updated";

    // Only a previous deployment stamped with the same version as writeOrionEjbJar writes is
    // checked in detail; any other or missing version always forces redeployment.
    if (getDeploymentVersion() != null && "1.6.0".equals(getDeploymentVersion()))
    {
      // First, we check if it's not entirely clean
      try
      {
        // Only the first bean is tested, by loading its wrapper class through the home loader.
        List l = getBeans();
        int i = 0;
        if (!l.isEmpty())
        {
          BeanDeployment b = (BeanDeployment) l.get(i);
          if (b instanceof EjbDescriptor)
          {
            // no wrapper means the previous deployment did not complete
            if (((EjbDescriptor) b).getWrapper() == null)
              return "No complete previous deployment found";

            // A wrapper class that can no longer be loaded or initialized is treated as changed
            // classes.
            Class.forName(((EjbDescriptor) b).getWrapper(), true, context.getHomeLoader());
          }
        }
      }
      catch (Throwable e)
      {
        // The stack trace is printed only when this file exists relative to the working directory;
        // either way the failure is treated as changed classes.
        File file = new File("../emd-ejb.jar");
        if (file.exists())
          e.printStackTrace();

        // The home loader is cleared so that the classes are loaded again on the next deployment.
        context.clearHomeLoader();
        return "Classes were updated";
      }

      // now we check the orion-ejb-jar.xml's touchtimes..
      if (getDeploymentContext() instanceof Timestamped)
        try
        {
          // A runtime descriptor changed after the time stamped by writeOrionEjbJar triggers
          // redeployment; a failed lookup skips this check.
          long newDepTime = ((Timestamped) getDeploymentContext()).getModified("orion-ejb-jar.xml");
          if (newDepTime > getDeploymentTimestamp())
            return "orion-ejb-jar.xml had been updated since the previous deployment";
        }
        catch (IOException ioe)
        {
          ;
        }

      // Timing..
      long deployTime = getDeploymentTime();
      // With an unknown entry time of 0, this check never triggers.
      if (getEntryTime("META-INF/ejb-jar.xml") > deployTime)
        return "ejb-jar.xml had been touched since the previous deployment";

      // Each bean may report its own reason; the first non-null reason is returned.
      for (Iterator i = getBeans().iterator(); i.hasNext();)
      {
        String desc = ((BeanDeployment) i.next()).describeTimeout(deployTime);
        if (desc != null)
          return desc;
      }

      // Null here means nothing has changed since the last deployment.
      return null;
    }
    else
    {
      if (getDeploymentVersion() == null)
        return "No previous deployment found";
      else
        return "New server version detected";
    }
  }

  public void flushStore() throws NamingException
  {
    // Only a zip-backed naming context is reopened; any other context is left alone.
    if (getNamingContext() instanceof ZipArchiveContext)
      ((ZipArchiveContext) getNamingContext()).openZip();
  }

  public void parseMainNode(Node topNode) throws InstantiationException
  {
    String name = topNode.getNodeName();
    // Handles the top-level tags of the standard descriptor; display-name sets the name, and
    // unknown tags go to the superclass.
    if (XMLUtils._tsb(name))
    {
    }
    else if (name.equals("display-name"))
      setName(XMLUtils.getStringValue(topNode));
    else if (name.equals("description"))
      setDescription(XMLUtils.getStringValue(topNode));
    else if (name.equals("small-icon"))
      smallIcon = XMLUtils.getStringValue(topNode);
    else if (name.equals("large-icon"))
      largeIcon = XMLUtils.getStringValue(topNode);
    else if (name.equals("enterprise-beans"))
      parseEnterpriseBeans(topNode);
    else if (name.equals("assembly-descriptor"))
      parseAssemblyDescriptor(topNode);
    else if (name.equals("ejb-client-jar"))
      addClientJar(XMLUtils.getStringValue(topNode));
    else if (name.equals("dependents"))
      parseDependents(topNode);
    else if (name.equals("relationships"))
      parseRelationships(topNode);
    else
      super.parseMainNode(topNode);
  }

  /** reverse procedure of removeEntryListener */
  public void addEntryListener(SecurityRole object)
  {
    // Does nothing when no roles were ever added; otherwise the event fires even if the role was
    // not in the list.
    if (securityRoles == null)
      return;
    securityRoles.remove(object);
    firePropertyChanged("securityRoles", object, null);
  }

  /**
   * Entity references are written before relations, and each group only when its list exists.
   */
  public void writeRelationships(PrintWriter writer, String indent) throws IOException
  {
    writer.println(indent + "<relationships>");
    if (relationshipsDescription != null)
      writer.println(indent + "\t<description>" + XMLUtils._bb(relationshipsDescription) + "</description>");
    if (entityRefs != null)
      XMLUtils._bd(entityRefs, writer, indent + "\t");
    if (relations != null)
      XMLUtils._bd(relations, writer, indent + "\t");

    writer.println(indent + "</relationships>");
  }

  /** Returns collection of ejb deployments (BeanDeployment instances)
    * @param list collection to be populated with matching ejb deployments
    * @param homeName Fully qualified name of the home the bean must have (NULL to match any home)
    * @param remoteName Fully qualified name of the remote-view the bean must have (NULL to match any
    * remote)
    * @param type Type of bean (Entity,Session). NULL matches both
    * @param ejbName the ejb name, or NULL if not used */
  public synchronized void collectMatchingBeans(Collection list, String homeName, String remoteName,
    String type, String ejbName, boolean local)
  {
    // Only EjbDescriptor beans are considered, and each match is appended to the caller's
    // collection without clearing it first.
    for (Iterator i = getBeans().iterator(); i.hasNext();)
    {
      BeanDeployment bean = (BeanDeployment) i.next();
      if (bean instanceof EjbDescriptor)
      {
        EjbDescriptor ejb = (EjbDescriptor) bean;

        // A bean without the requested home view, local or remote, is skipped even when homeName
        // is null.
        if (ejbName != null && !ejbName.equals(ejb.getName()))
          continue;

        if (local ? ejb.getLocalHomeName() == null : ejb.getHomeName() == null)
          continue;

        // local/remote home
        if (homeName != null && !(local ? ejb.getLocalHomeName() : ejb.getHomeName()).equals(homeName))
          continue;

        // local/remote-view
        if (remoteName != null && !(local ? ejb.getLocalName() : ejb.getRemoteName()).equals(remoteName))
          continue;

        // EJB-type
        if (ejb instanceof EntityDescriptor2 ? type != null && !type.equalsIgnoreCase("Entity") : bean instanceof SessionDescriptor && type != null && !type.equalsIgnoreCase("Session"))
          continue;

        // The type filter is applied only to entity and session beans, so any other EjbDescriptor
        // passes it whatever type is given.
        list.add(bean);
      }
    }
  }
}
