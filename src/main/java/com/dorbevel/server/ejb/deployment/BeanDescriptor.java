/*
 * Holds one bean's deployment settings. parseDescriptorElement fills in the identity, the class
 * name and the reference lists, which are created on first use. parseMappingElement then finds
 * those entries by name and adds runtime data to them, and parseDeployment applies the tuning
 * attributes. Writing mirrors reading: writeXml emits the descriptor tags with writeSubclassXml in
 * the middle, writeXml2 emits mappings from the same lists, and buildAttributesXml emits only the
 * tuning values that differ from the constructor defaults. Transaction attributes and permitted
 * roles are not stored here; they are fetched from the owning EJBPackage by bean name.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.BeanRegistry;
import com.dorbevel.EjbApplicationModule;
import com.dorbevel.EjbReferenceContainer;
import com.dorbevel.EnvironmentEntryContainer;
import com.dorbevel.ResourceReferenceContainer;
import com.dorbevel.SecurityIdentity;
import com.dorbevel.SecurityRoleRegistry;
import com.dorbevel.XmlWritable;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.deployment.SecurityRoleReference;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Deployment settings for one bean, read from the descriptor and mapping elements and written back
 * as XML. Subclasses add their own tags through parseDescriptorElement, writeSubclassXml and
 * createHome.
 */
public class BeanDescriptor extends com.dorbevel.util.AbstractDescribable implements EnvironmentEntryContainer, ResourceReferenceContainer, SecurityRoleRegistry, EjbReferenceContainer, XmlWritable {
  protected String smallIcon;
  protected String largeIcon;
  protected String ejbClassName;

  /**
   * Each list stays null until its first add. Getters then return Collections.EMPTY_LIST instead
   * of null, and otherwise the live list itself, so changes made through a returned list reach
   * this descriptor.
   */
  protected List resourceReferences;
  protected List resourceEnvironmentReferences;
  protected List environmentEntries;
  protected List ejbReferences;
  protected List securityRoleReferences;

  /**
   * Null until loadEjbClass succeeds.
   */
  protected Class ejbClass;

  /**
   * Owning package: it supplies the class loader for loadEjbClass and answers the transaction and
   * permission lookups.
   */
  protected EJBPackage jar;

  /**
   * The defaults set in initDefaults (3 retries, call timeout 90000, copy by value) are exactly
   * the values buildAttributesXml leaves out, so changing a default means changing the comparison
   * there as well.
   */
  protected int maxTXRetries;
  /**
   * Kept in an encoded form: a wait of 10000 or more is stored as 10000 plus the wait divided by
   * 1000. Read it through getTxRetryWait.
   */
  protected int txRetryWait;
  protected long callTimeout;
  protected boolean copyByValue;
  /**
   * 1 means bean-managed and 0 container-managed; 0 is also the field default, so an unset type
   * means Container.
   */
  protected int transactionType;

  protected SecurityIdentity securityIdentity;
  protected String transactionScope;
  /**
   * 0 counts as unset, and buildAttributesXml writes max-instances only when it is positive.
   */
  protected int maxInstances;

  protected boolean remoteOnly;
  protected String runAsUser;

  public String formatCallTimeout(long l) {
    return null;
  }

  /**
   * Scans the list and returns the first entry whose name equals the argument, or null when
   * nothing matches or no entry was ever added. parseMappingElement uses it to attach
   * env-entry-mapping data.
   */
  public EnvironmentEntry findEnvironmentEntry(String name) {
    if (environmentEntries == null)
      return null;
    for (Iterator iterator = environmentEntries.iterator(); iterator.hasNext();) {
      EnvironmentEntry environmententry = (EnvironmentEntry) iterator.next();
      String entryName = environmententry.getName();
      if (entryName.equals(name))
        return environmententry;
    }

    return null;
  }

  /**
   * Creates the list on first use and reports the addition as a property change whose old value is
   * null; the other add methods follow the same pattern.
   */
  public void addEnvironmentEntry(EnvironmentEntry entry) {
    if (environmentEntries == null)
      environmentEntries = new ArrayList();
    environmentEntries.add(entry);
    firePropertyChange("environmentEntries", null, entry);
  }

  /**
   * Removes by position, not by object, and reports the removed entry as the old value.
   */
  public void removeEnvironmentEntry(int entry) {
    Object old = environmentEntries.remove(entry);
    firePropertyChange("environmentEntries", old, null);
  }

  public void addEjbReference(EJBReference ejbreference) {
    if (ejbReferences == null)
      ejbReferences = new ArrayList();
    ejbReferences.add(ejbreference);
    firePropertyChange("ejbReferences", null, ejbreference);
  }

  /**
   * The change event fires even when the reference was not in the list, because the result of
   * remove is not checked.
   */
  public void removeEjbReference(EJBReference ejbreference) {
    if (ejbReferences == null)
      return;
    ejbReferences.remove(ejbreference);
    firePropertyChange("ejbReferences", ejbreference, null);
  }

  public void addSecurityRoleReference(SecurityRoleReference securityrolereference) {
    if (securityRoleReferences == null)
      securityRoleReferences = new ArrayList();
    securityRoleReferences.add(securityrolereference);
    firePropertyChange("securityRoleReferences", null, securityrolereference);
  }

  public List getTagLibs() {
    if (environmentEntries == null)
      return Collections.EMPTY_LIST;
    else
      return environmentEntries;
  }

  public void setEjbClassName(String className) {
    String old = ejbClassName;
    ejbClassName = className;
    firePropertyChange("ejbClassName", old, className);
  }

  public void addResourceReference(ResourceReference resourcereference) {
    if (resourceReferences == null)
      resourceReferences = new ArrayList();
    resourceReferences.add(resourcereference);
    firePropertyChange("resourceReferences", null, resourcereference);
  }

  public void addResourceEnvironmentReference(ResourceEnvironmentReference resourceenvironmentref) {
    if (resourceEnvironmentReferences == null)
      resourceEnvironmentReferences = new ArrayList();
    resourceEnvironmentReferences.add(resourceenvironmentref);
    firePropertyChange("resourceEnvironmentReferences", null, resourceenvironmentref);
  }

  public void removeResourceReference(ResourceReference resourcereference) {
    if (resourceReferences == null)
      return;
    resourceReferences.remove(resourcereference);
    firePropertyChange("resourceReferences", resourcereference, null);
  }

  public String getEjbClassName() {
    return ejbClassName;
  }

  /**
   * Returns the resource references, never null.
   */
  public List getEjbRefs() {
    if (resourceReferences == null)
      return Collections.EMPTY_LIST;
    else
      return resourceReferences;
  }

  public List getResourceEnvironmentReferences() {
    if (resourceEnvironmentReferences == null)
      return Collections.EMPTY_LIST;
    else
      return resourceEnvironmentReferences;
  }

  /**
   * Returns the EJB references, never null; findEjbReference searches the same list.
   */
  public List getLocales() {
    if (ejbReferences == null)
      return Collections.EMPTY_LIST;
    else
      return ejbReferences;
  }

  public Class getEjbClass() {
    return ejbClass;
  }

  /**
   * Needs ejbClassName and jar to be set. Class.forName is called with initialize true, so the
   * bean class's static initializers run here. A missing class becomes
   * InvalidEJBAssemblyException, and any other failure, such as an error thrown by a static
   * initializer, is wrapped in an InstantiationException that carries its text.
   */
  public void loadEjbClass(BeanRegistry beanregistry) throws InstantiationException {
    if (ejbClassName == null)
      throw new InvalidEJBAssemblyException("EJB-Class not specified for bean", "22.2");
    try {
      ClassLoader classloader = jar.getClassLoader4();
      ejbClass = Class.forName(ejbClassName, true, classloader);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new InvalidEJBAssemblyException("Class '" + ejbClassName + "' not found", "22.2");
    } catch (Throwable throwable) {
      throw new InstantiationException("Error loading class '" + ejbClassName + "': " + throwable);
    }
  }

  /**
   * Builds the attribute text for a deployment element. The name is always present; each tuning
   * value appears only when it differs from its default. Example: maxTXRetries 5 and a stored wait
   * of 10025 give name="b" max-tx-retries="5" tx-retry-wait="25000", and a descriptor with all
   * defaults gives just the name.
   */
  public StringBuffer buildAttributesXml() {
    StringBuffer buf = new StringBuffer();
    buf.append(" name=\"" + XMLUtils.escapeXml(getName()) + '\"');
    if (maxTXRetries != 3)
      buf.append(" max-tx-retries=\""
          + maxTXRetries + '\"');
    // The test uses the stored form, but the decoded value is written, which is the form
    // setDeploymentAttribute passes to setTxRetryWait when parsing.
    if (txRetryWait > 0)
      buf.append(" tx-retry-wait=\""
          + getTxRetryWait() + '\"');
    if (!copyByValue)
      buf.append(" copy-by-value=\"false\"");
    if (runAsUser != null)
      buf.append(" run-as-user=\""
          + XMLUtils.escapeXml(runAsUser) + '\"');
    if (maxInstances > 0)
      buf.append(" max-instances=\""
          + maxInstances + '\"');
    if (callTimeout != 90000L)
      buf.append(" call-timeout=\""
          + callTimeout + '\"');
    return buf;
  }

  /**
   * Writes the mapping entries one tab deeper than indent, in this order: environment entries, EJB
   * references, resource references, then resource environment references. Environment entries
   * without a runtime value are skipped.
   */
  public void writeXml2(PrintWriter writ, String indent) throws IOException {
    List l = getTagLibs();
    for (int i = 0; i < l.size(); i++)
      if (((EnvironmentEntry) l.get(i)).hasRuntimeValue())
        ((EnvironmentEntry) l.get(i)).writeMapping(writ, indent + '\t');

    l = getLocales();
    for (int i = 0; i < l.size(); i++)
      ((EJBReference) l.get(i)).writeMapping(writ, indent + '\t');

    l = getEjbRefs();
    for (Iterator iterator = l.iterator(); iterator.hasNext();) {
      ResourceReference ref = (ResourceReference) iterator.next();
      ref.writeMapping(writ, indent + '\t');
    }

    for (int i = 0; i < getResourceEnvironmentReferences().size(); i++)
      ((ResourceEnvironmentReference) getResourceEnvironmentReferences().get(i))
          .writeMapping(writ, indent + '\t');
  }

  /**
   * The base class cannot build a home; calling this on it throws InternalError, so subclasses
   * override it.
   */
  public AbstractEJBHome createHome(EjbApplicationModule eaj, ClassLoader cl)
      throws InstantiationException {
    throw new InternalError("Called on baseclass");
  }

  /**
   * Element order is fixed: description, display-name, the icons, ejb-name, the subclass tags,
   * then ejb-class, each written only when set. The enclosing start and end tags are left to the
   * caller.
   */
  public void writeXml(PrintWriter w, String indent) throws IOException {
    if (getDescription() != null)
      w
          .println(indent + "\t<description>" + XMLUtils.escapeXml(getDescription())
              + "</description>");
    if (getDeploymentName() != null)
      w.println(indent
          + "\t<display-name>" + XMLUtils.escapeXml(getDeploymentName()) + "</display-name>");

    if (smallIcon != null)
      w.println(indent + "\t<small-icon>" + XMLUtils.escapeXml(smallIcon) + "</small-icon>");

    if (largeIcon != null)
      w.println(indent + "\t<large-icon>" + XMLUtils.escapeXml(largeIcon) + "</large-icon>");

    if (getName() != null)
      w.println(indent + "\t<ejb-name>" + XMLUtils.escapeXml(getName()) + "</ejb-name>");

    writeSubclassXml(w, indent);

    if (ejbClassName != null)
      w.println(indent + "\t<ejb-class>" + XMLUtils.escapeXml(ejbClassName) + "</ejb-class>");

  }

  /**
   * Hook for subclass tags, called between ejb-name and ejb-class; it does nothing here.
   */
  protected void writeSubclassXml(PrintWriter printwriter, String indent) {
  }

  /**
   * The name attribute is ignored here; the bean's name comes from the ejb-name tag. A negative
   * max-tx-retries is clamped to 0, and tx-retry-wait goes through setTxRetryWait so it is stored
   * encoded. Any unknown attribute fails the parse.
   */
  protected void setDeploymentAttribute(String name, String value) throws InstantiationException {
    if (name.equals("name"))
      return;
    if (name.equals("max-tx-retries")) {
      maxTXRetries = XMLUtils.parseIntValue("max-tx-retries", value);
      if (maxTXRetries < 0)
        maxTXRetries = 0;
    } else if (name.equals("tx-retry-wait"))
      setTxRetryWait(XMLUtils.parseIntValue("tx-retry-wait", value));
    else if (name.equals("max-instances"))
      maxInstances = XMLUtils.parseIntValue("max-instances", value);
    else if (name.equals("copy-by-value"))
      copyByValue = XMLUtils.parseBooleanValue("copy-by-value", value);
    else if (name.equals("call-timeout"))
      callTimeout = XMLUtils.parseLongValue("call-timeout", value);
    else if (name.equals("run-as-user"))
      runAsUser = value;
    else
      throw new InstantiationException("Unknown deployment attribute: '" + name + '\'');
  }

  /**
   * Applies each attribute through setDeploymentAttribute in the order the DOM map lists them, and
   * a node without attributes changes nothing. An unknown attribute aborts the loop, but the
   * attributes before it stay applied.
   */
  public void parseDeployment(Node n) throws InstantiationException {
    NamedNodeMap map = n.getAttributes();
    if (map != null) {
      for (int i = 0; i < map.getLength(); i++) {
        Node t = map.item(i);
        setDeploymentAttribute(t.getNodeName(), t.getNodeValue());
      }
      return;
    }
  }

  public List getSecurityRoleReferences() {
    if (securityRoleReferences == null)
      return Collections.EMPTY_LIST;
    else
      return securityRoleReferences;
  }

  public int getTransactionAttribute(Method method, boolean local, boolean remote) {
    return jar.getTransactionAttribute(getName(), method, local, remote);
  }

  public List getMethodPermissionRoles(Method method, boolean local, boolean remote) {
    return jar.getPermittedRoles(getName(), method, local, remote);
  }

  /**
   * Maps each role name to its role link. It returns null, not an empty map, when there are no
   * references, and a later reference with the same name replaces an earlier one.
   */
  public Map getSecurityRoleMap() throws InstantiationException {
    List l = getSecurityRoleReferences();
    if (l.isEmpty())
      return null;
    Map h = new HashMap();
    for (int i = 0; i < l.size(); i++) {
      SecurityRoleReference ref = (SecurityRoleReference) l.get(i);
      h.put(ref.getName(), ref.getLink());
    }

    return h;
  }

  public EJBPackage getJar() {
    return jar;
  }

  /**
   * Equality is by name alone, so descriptors with the same bean name compare equal even when they
   * belong to different packages.
   */
  public boolean equals(Object o) {
    if (!(o instanceof BeanDescriptor))
      return false;
    return ((BeanDescriptor) o).getName().equals(getName());
  }

  public String toString() {
    return "bean " + getDeploymentName();
  }

  public EJBReference findEjbReference(String name) {
    if (ejbReferences == null)
      return null;
    for (Iterator iterator = ejbReferences.iterator(); iterator.hasNext();) {
      EJBReference ejbreference = (EJBReference) iterator.next();
      if (ejbreference.getName().equals(name))
        return ejbreference;
    }

    return null;
  }

  public ResourceReference findResourceReference(String name) {
    if (resourceReferences == null)
      return null;
    for (Iterator iterator = resourceReferences.iterator(); iterator.hasNext();) {
      ResourceReference ref = (ResourceReference) iterator.next();
      if (ref.getName().equals(name))
        return ref;
    }

    return null;
  }

  public ResourceEnvironmentReference findResourceEnvironmentReference(String name) {
    if (resourceEnvironmentReferences == null)
      return null;
    for (Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext();) {
      ResourceEnvironmentReference ref = (ResourceEnvironmentReference) i.next();
      if (ref.getName().equals(name))
        return ref;
    }

    return null;
  }

  public long getCallTimeout() {
    return callTimeout;
  }

  public int getMaxTXRetries() {
    return maxTXRetries;
  }

  /**
   * Returns true when the tag was consumed and false otherwise, leaving unknown tags to the
   * caller. The text value is read for every tag, but only the scalar tags use it; the list tags
   * build their entries from the whole node. ejb-ref and ejb-local-ref differ only in the flag
   * passed to EJBReference.
   */
  public boolean parseDescriptorElement(Node node) throws InstantiationException {
    String tag = node.getNodeName();
    String value = XMLUtils.getStringValue(node);
    if (tag.equals("resource-ref")) {
      addResourceReference(new ResourceReference(node));
      return true;
    }
    if (tag.equals("display-name")) {
      setPath(value);
      return true;
    }
    if (tag.equals("description")) {
      setDescription(value);
      return true;
    }
    if (tag.equals("small-icon")) {
      smallIcon = value;
      return true;
    }
    if (tag.equals("large-icon")) {
      largeIcon = value;
      return true;
    }
    if (tag.equals("ejb-name")) {
      setName(value);
      return true;
    }
    if (tag.equals("ejb-class")) {
      setEjbClassName(value);
      return true;
    }
    if (tag.equals("security-role-ref")) {
      addSecurityRoleReference(new SecurityRoleReference(node));
      return true;
    }
    if (tag.equals("ejb-ref")) {
      addEjbReference(new EJBReference(node, false));
      return true;
    }
    if (tag.equals("ejb-local-ref")) {
      addEjbReference(new EJBReference(node, true));
      return true;
    }
    if (tag.equals("env-entry")) {
      addEnvironmentEntry(new EnvironmentEntry(node));
      return true;
    }
    if (tag.equals("resource-env-ref")) {
      addResourceEnvironmentReference(new ResourceEnvironmentReference(node));
      return true;
    }
    if (tag.equals("transaction-scope")) {
      setTransactionScope(value);
      return true;
    }
    if (tag.equals("security-identity")) {
      setSecurityIdentity(new SecurityIdentity(node));
      return true;
    }
    return false;
  }

  /**
   * Must run after the descriptor elements are parsed, because each mapping is attached to an
   * entry found by name; a mapping whose name matches nothing is ignored. Only
   * resource-ref-mapping demands a name attribute, and the other two skip a node without one.
   * Resource references are searched before resource environment references.
   */
  public boolean parseMappingElement(Node node) throws InstantiationException {
    String tag = node.getNodeName();
    if (tag.equals("ejb-ref-mapping")) {
      String name = XMLUtils.getAttribute(node, "name");
      if (name != null) {
        EJBReference ref = findEjbReference(name);
        if (ref != null)
          ref.loadLocation(node);
      }
      return true;
    }
    if (tag.equals("resource-ref-mapping")) {
      String name = XMLUtils.getAttribute(node, "name");
      if (name == null)
        throw new InstantiationException("resource-ref-mapping with missing name attribute");
      ResourceEnvironmentReference ref = findResourceReference(name);
      if (ref == null)
        ref = findResourceEnvironmentReference(name);
      if (ref != null)
        ref.parseNode(node);
      return true;
    }
    if (tag.equals("env-entry-mapping")) {
      String name = XMLUtils.getAttribute(node, "name");
      if (name != null) {
        EnvironmentEntry environmententry = findEnvironmentEntry(name);
        if (environmententry != null)
          environmententry.parseBody(node);
      }
      return true;
    }
    return false;
  }

  public void setTransactionScope(String scope) {
    transactionScope = scope;
  }

  public void setSecurityIdentity(SecurityIdentity ident) {
    securityIdentity = ident;
  }

  /**
   * Case-insensitive: "bean" gives 1, "CONTAINER" gives 0, and anything else fails with an
   * assembly error that names the section.
   */
  public void setTransactionType(String transtype) throws InstantiationException {
    if (transtype.equalsIgnoreCase("Bean"))
      transactionType = 1;
    else if (transtype.equalsIgnoreCase("Container"))
      transactionType = 0;
    else
      throw new InvalidEJBAssemblyException(
          "Unknown transaction-type: " + transtype + " (must be either Bean or Container)",
          "17.3.6");
  }

  public void removeSecurityRoleReference(SecurityRoleReference securityrolereference) {
    if (securityRoleReferences == null)
      return;
    securityRoleReferences.remove(securityrolereference);
    firePropertyChange("securityRoleReferences", securityrolereference, null);
  }

  public int getTransactionType() {
    return transactionType;
  }

  public SecurityIdentity getSecurityIdentity() {
    return securityIdentity;
  }

  public boolean isCopyByValue() {
    return copyByValue;
  }

  public int getMaxInstances() {
    return maxInstances;
  }

  public void setMaxInstances(int i) {
    maxInstances = i;
  }

  /**
   * Decodes the stored wait: below 10000 it is the value itself, and otherwise the excess over
   * 10000 counted in thousands. Example: stored 10025 reads as 25000.
   */
  public long getTxRetryWait() {
    return txRetryWait < 10000 ? txRetryWait : (txRetryWait - 10000) * 1000L;
  }

  /**
   * Values of 10000 or more keep only whole thousands: 25000 and 25999 both store 10025 and both
   * read back as 25000. Smaller values are kept exactly.
   */
  public void setTxRetryWait(long retryWait) {
    if (retryWait >= 10000)
      retryWait = 10000 + retryWait / 1000;
    txRetryWait = (int) retryWait;
  }

  public void setCopyByValue(boolean b) {
    copyByValue = b;
  }

  public void setCallTimeout(long l) {
    callTimeout = l;
  }

  public void setMaxTXRetries(int i) {
    maxTXRetries = i;
  }

  /**
   * Copies the stored wait without decoding, which matches because both sides use the same
   * encoding. maxInstances, the run-as user and the transaction settings are not copied.
   */
  public void copyRetrySettingsFrom(BeanDescriptor bd) {
    maxTXRetries = bd.maxTXRetries;
    txRetryWait = bd.txRetryWait;
    callTimeout = bd.callTimeout;
    copyByValue = bd.copyByValue;
  }

  public void finishDeployment() {
  }

  public String getRunAsUser() {
    return runAsUser;
  }

  private final void initDefaults() {
    maxTXRetries = 3;
    callTimeout = 0x15f90L;
    copyByValue = true;
    transactionScope = "Distributed";
  }

  /**
   * Defaults are set before jar is assigned. Nothing else is initialised, so the lists stay null
   * and ejbClass waits for loadEjbClass.
   */
  public BeanDescriptor(EJBPackage jar) {
    initDefaults();
    this.jar = jar;
  }
}
