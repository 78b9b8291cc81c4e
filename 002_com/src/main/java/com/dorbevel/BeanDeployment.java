/*
 * Holds one bean's deployment settings, which are read from XML descriptor nodes and written back
 * as XML. parseElement sends each child element to a setter or an add method, and parseAttributes
 * sends each attribute to parseDeploymentAttribute. parseMapping then finds references that were
 * already added and hands the mapping node to the matching one, so the reference elements must be
 * parsed before their mappings. writeXml, getDeploymentAttributes and writeReferencesXml emit the
 * state again. Class loading, transaction attributes and allowed roles come from the owning
 * EjbJarDescriptor.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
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

public class BeanDeployment extends AbstractDescribable implements ObservableModel, ObservableContainer, SecurityRoleRefContainer, ChildContainer, XmlWritable {
    protected String smallIcon;
    protected String largeIcon;

    protected String ejbClassName;

    /**
     * The reference and entry lists stay null until their first add. Their getters return the
     * immutable Collections.EMPTY_LIST in that case, and otherwise return the field itself, so a
     * caller that changes the returned list changes this bean.
     */
    protected List resourceReferences;
    protected List resourceEnvReferences;

    protected List envEntries;
    protected List ejbReferences;

    protected List securityRoleReferences;
    /**
     * Defaults to 3, and getDeploymentAttributes omits the attribute while it is 3. Parsed values
     * below zero are clamped to 0.
     */
    protected int maxTxRetries = 3;
    protected Class beanClass;
    /**
     * Stored in encoded form: see setTxRetryWait and getTxRetryWait.
     */
    protected int txRetryWait;
    /**
     * Defaults to 90000, and the attribute is written only when it differs from that value.
     */
    protected long callTimeout = 90000;
    protected EjbJarDescriptor descriptor;
    protected boolean copyByValue = true;
    /**
     * Set by setTransactionType to 1 for bean-managed or 0 for container-managed. It starts at 0.
     */
    protected int transactionType;


    protected SecurityIdentity securityIdentity;

    protected String transactionScope = "Distributed";

    /**
     * Does a linear scan and returns the first reference whose getName3 equals the argument.
     * Returns null when no reference was ever added or none matches.
     */
    public ResourceRef findResourceReference(String p1) {
        if (resourceReferences == null) return null;

        Iterator i = resourceReferences.iterator();
        while (i.hasNext()) {
            ResourceRef r = (ResourceRef) i.next();
            if (r.getName3().equals(p1)) return r;
        }
        return null;
    }

    public ResourceEnvRef findResourceEnvReference(String p1) {
        if (resourceEnvReferences == null) return null;

        Iterator i = resourceEnvReferences.iterator();
        while (i.hasNext()) {
            ResourceEnvRef r = (ResourceEnvRef) i.next();
            if (r.getName3().equals(p1)) return r;
        }
        return null;
    }

    /**
     * Zero is the default, and only a positive value is written out by getDeploymentAttributes.
     */
    protected int maxInstances;

    public void setTransactionScope(String transactionScope) {
        this.transactionScope = transactionScope;
    }

    /**
     * Returns the environment entries list, or the empty list when no entry has been attached.
     */
    public List getVirtualHosts() {
        if (envEntries == null) return Collections.EMPTY_LIST;
        return envEntries;
    }

    /**
     * Requires ejbClassName to be set first, for example by an ejb-class element. The class is
     * loaded and initialized through the descriptor's class loader. A missing class becomes an
     * InvalidEJBAssemblyException, and any other throwable, such as a static-initializer failure,
     * becomes an InstantiationException carrying its text.
     */
    public void loadBeanClass(DeploymentLookup deplo) throws InstantiationException {
        if (ejbClassName == null) 
            throw new InvalidEJBAssemblyException("EJB-Class not specified for bean", "22.2");

        try {
            beanClass = Class.forName(ejbClassName, true, descriptor.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InvalidEJBAssemblyException("Class '" + ejbClassName + "' not found", "22.2");
        } catch (Throwable t) {
            throw new InstantiationException("Error loading class '" + ejbClassName + "': " + t);
        }
    }


    /**
     * Builds an attribute string in which each attribute has a leading space. The name is always
     * written, XML-encoded, and the others only when they differ from their defaults. For example,
     * all defaults with maxInstances 5 give ` name="X" max-instances="5"`. tx-retry-wait is
     * written in decoded form, so feeding it back through parseDeploymentAttribute restores the
     * same stored value.
     */
    public StringBuffer getDeploymentAttributes() {
        StringBuffer h = new StringBuffer();
        h.append(" name=\"" + XMLUtils.encode(getName3()) + "\"");
        if (maxTxRetries != 3)
            h.append(" max-tx-retries=\"" + maxTxRetries + "\"");
        if (txRetryWait > 0)
            h.append(" tx-retry-wait=\"" + getTxRetryWait() + "\"");
        if (!copyByValue)
            h.append(" copy-by-value=\"false\"");
        if (maxInstances > 0)
            h.append(" max-instances=\"" + maxInstances + "\"");
        if (callTimeout != 90000)
            h.append(" call-timeout=\"" + callTimeout + '"');
        return h;
    }

    /**
     * Allowed roles are looked up in the descriptor under this bean's name.
     */
    public List findMethods(Method m, boolean isLocal, boolean isHome) {
        List result = descriptor.getAllowedRoles(getName3(), m, isLocal, isHome);
        return result;
    }

    public EjbJarDescriptor getDescriptor() {
        return descriptor;
    }

    public boolean isCopyByValue() {
        return copyByValue;
    }

    public void setCopyByValue(boolean copyByValue) {
        this.copyByValue = copyByValue;
    }

    public String describeTimeout(long to) {
        return null;
    }

    public long getCallTimeout() {
        return callTimeout;
    }

    public void setCallTimeout(long callTimeout) {
        this.callTimeout = callTimeout;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    /**
     * Each add method creates its list on first use and appends without checking for duplicates.
     * It then fires a property change whose old value is null and whose new value is the added
     * item.
     */
    public void addResourceReference(ResourceRef resourceRef) {
        if (resourceReferences == null)
            resourceReferences = new ArrayList();

        resourceReferences.add(resourceRef);
        firePropertyChanged("resourceReferences", null, resourceRef);
    }

    public void addSecurityRoleRef(SecurityRoleRef ref) {
        if (securityRoleReferences == null)
            securityRoleReferences = new ArrayList();

        securityRoleReferences.add(ref);
        firePropertyChanged("securityRoleReferences", null, ref);
    }

    public void addResourceEnvReference(ResourceEnvRef resourceEnvRef) {
        if (resourceEnvReferences == null)
            resourceEnvReferences = new ArrayList();

        resourceEnvReferences.add(resourceEnvRef);
        // The event name differs from the field name, so listeners must match
        // "resourceEnvironmentReferences".
        firePropertyChanged("resourceEnvironmentReferences", null, resourceEnvRef);
    }

    public void addChild(EjbRef ref) {
        if (ejbReferences == null)
            ejbReferences = new ArrayList();

        ejbReferences.add(ref);
        firePropertyChanged("ejbReferences", null, ref);
    }

    public void setEjbClassName(String ejbClassName) {
        String oldEjbClassName = this.ejbClassName;
        this.ejbClassName = ejbClassName;

        firePropertyChanged("ejbClassName", oldEjbClassName, ejbClassName);
    }

    public String getEjbClassName() {
        return ejbClassName;
    }

    public List getExtensions() {
        if (ejbReferences == null) return Collections.EMPTY_LIST;
        return ejbReferences;
    }

    /**
     * Does nothing if the list was never created. Otherwise the event fires even when the
     * reference was not in the list.
     */
    public void removeChild(ResourceRef r) {
        if (resourceReferences == null) return;

        resourceReferences.remove(r);

        firePropertyChanged("resourceReferences", r, null);
    }

    public void removeSecurityRoleRef(SecurityRoleRef r) {
        if (securityRoleReferences == null) return;

        securityRoleReferences.remove(r);

        firePropertyChanged("securityRoleReferences", r, null);
    }

    /**
     * The transaction attribute is resolved by the descriptor under this bean's name.
     */
    public int getMethodTxAttribute(Method m, boolean isLocal, boolean isHome) {
        return descriptor.getTransactionAttribute(getName3(), m, isLocal, isHome);
    }

    public EnvEntry findEnvEntry(String p1) {
        if (envEntries == null) return null;

        Iterator i = envEntries.iterator();
        while (i.hasNext()) {
            EnvEntry r = (EnvEntry) i.next();
            if (r.getName3().equals(p1)) return r;
        }
        return null;
    }

    public EjbRef findEjbReference(String p1) {
        if (ejbReferences == null) return null;
        Iterator i = ejbReferences.iterator();
        while (i.hasNext()) {
            EjbRef r = (EjbRef) i.next();
            if (r.getName3().equals(p1)) return r;
        }
        return null;
    }

    public void removeChild(EjbRef r) {
        if (ejbReferences == null) return;
        ejbReferences.remove(r);

        firePropertyChanged("ejbReferences", r, null);
    }

    /**
     * Expects entries to have been attached through attachOwner, and the index must lie within the
     * list. The removed entry is reported as the event's old value.
     */
    public void removeEnvEntry(int index) {
        firePropertyChanged("environmentEntries", envEntries.remove(index), null);
    }

    public void validate() {
    }

    /**
     * Appends an environment entry and fires "environmentEntries", the same name that
     * removeEnvEntry uses.
     */
    public void attachOwner(EnvEntry m) {
        if (envEntries == null)
            envEntries = new ArrayList();

        envEntries.add(m);

        firePropertyChanged("environmentEntries", null, m);
    }

    public List getRealms() {
        if (resourceReferences == null) return Collections.EMPTY_LIST;
        return resourceReferences;
    }

    public List getSecurityRoleRefs() {
        if (securityRoleReferences == null) return Collections.EMPTY_LIST;
        return securityRoleReferences;
    }

    public List getResourceEnvReferences() {
        if (resourceEnvReferences == null) return Collections.EMPTY_LIST;
        return resourceEnvReferences;
    }

    /**
     * Decodes the stored wait. Values from 10000 up hold seconds offset by 10000, so a stored
     * 10025 returns 25000. Smaller values are returned unchanged.
     */
    public long getTxRetryWait() {
        if (txRetryWait >= 10000)
            return (txRetryWait - 10000) * 1000L;
        else
            return txRetryWait;
    }

    protected void writeExtraXml(PrintWriter out, String indent) {
    }

    /**
     * Values of 10000 or more are stored as 10000 plus whole thousands, which lets large waits fit
     * in an int. For example, 25500 is stored as 10025 and reads back as 25000, dropping the
     * remainder below 1000. 9999 is stored as 9999.
     */
    public void setTxRetryWait(long txRetryWait) {
        if (txRetryWait >= 10000)
            txRetryWait = 10000 + txRetryWait / 1000;
        this.txRetryWait = (int) txRetryWait;
    }

    /**
     * Returns null, not an empty map, when there are no role refs. Each ref name maps to its role
     * link, and a later ref with the same name overwrites an earlier one.
     */
    public Map getSecurityRoleMap() throws InstantiationException {
        List roles = getSecurityRoleRefs();
        if (roles.isEmpty())
            return null;
        Map result = new HashMap();
        for (int i = 0; i < roles.size(); i++) {
            SecurityRoleRef ref = (SecurityRoleRef) roles.get(i);
            result.put(ref.getName3(), ref.getRoleLink());
        }
        return result;
    }

    /**
     * Matching is case-insensitive. Any value other than Bean or Container is rejected as an
     * assembly error.
     */
    public void setTransactionType(String type) throws InstantiationException {
        // 1 = bean-managed, 0 = container-managed
        if (type.equalsIgnoreCase("Bean"))
            transactionType = 1;
        else if (type.equalsIgnoreCase("Container"))
            transactionType = 0;
        else
            throw new InvalidEJBAssemblyException("Unknown transaction-type: " + type + " (must be either Bean or Container)", "17.3.6");
    }

    public int getTransactionType() {
        return transactionType;
    }

    /**
     * A plain BeanDeployment cannot create a home, and calling this on one throws InternalError.
     */
    public AbstractEJBHome createEjbHome(EjbModule module, ClassLoader loader) throws InstantiationException {
        throw new InternalError("Called on baseclass");
    }

    /**
     * Copies only the retry, retry-wait, timeout and copy-by-value settings. The wait is copied in
     * its encoded form, so it is not re-encoded. Names, lists and maxInstances are not copied.
     */
    public void copyFrom(BeanDeployment from) {
        maxTxRetries = from.maxTxRetries;
        txRetryWait = from.txRetryWait;
        callTimeout = from.callTimeout;
        copyByValue = from.copyByValue;
    }

    public int getMaxTxRetries() {
        return maxTxRetries;
    }

    public void setSecurityIdentity(SecurityIdentity securityIdentity) {
        this.securityIdentity = securityIdentity;
    }

    public void setMaxTxRetries(int maxTxRetries) {
        this.maxTxRetries = maxTxRetries;
    }

    /**
     * Elements are written one tab deeper than indent, each only when its value is non-null. The
     * writeExtraXml hook runs between ejb-name and ejb-class, so the hook's output lands between
     * those two elements.
     */
    public void writeXml(PrintWriter out, String indent) throws IOException {
        if (getDescription() != null)
            out.println(indent + "\t<description>" + XMLUtils.encode(getDescription()) + "</description>");
        if (getDisplayName2() != null)
            out.println(indent + "\t<display-name>" + XMLUtils.encode(getDisplayName2()) + "</display-name>");
        if (smallIcon != null)
            out.println(indent + "\t<small-icon>" + XMLUtils.encode(smallIcon) + "</small-icon>");
        if (largeIcon != null)
            out.println(indent + "\t<large-icon>" + XMLUtils.encode(largeIcon) + "</large-icon>");
        if (getName3() != null)
            out.println(indent + "\t<ejb-name>" + XMLUtils.encode(getName3()) + "</ejb-name>");

        writeExtraXml(out, indent);

        if (ejbClassName != null)
            out.println(indent + "\t<ejb-class>" + XMLUtils.encode(ejbClassName) + "</ejb-class>");
    }


    /**
     * Writes mapping XML in a fixed order: environment entries that have a mapped value, then EJB
     * references, then resource references, then resource environment references.
     */
    public void writeReferencesXml(PrintWriter out, String indent) throws IOException {
        {
            List mappings = getVirtualHosts();

            for (int i = 0; i < mappings.size(); i++) {
                EnvEntry mapping = (EnvEntry) mappings.get(i);
                if (mapping.hasMappedValue())
                    mapping.writeMappingXml(out, indent + "\t");
            }
        }

        List mappings = getExtensions();
        for (int i = 0; i < mappings.size(); i++)
            ((EjbRef) mappings.get(i)).printMapping(out, indent + "\t");

        {
            Iterator realm = getRealms().iterator();

            while (realm.hasNext()) {
                ResourceRef ref = (ResourceRef) realm.next();

                ref.writeResourceRefMapping(out, indent + "\t");
            }
        }

        {
            for (int i = 0; i < getResourceEnvReferences().size(); i++) {
                ResourceEnvRef ref = (ResourceEnvRef) getResourceEnvReferences().get(i);
                ref.writeResourceRefMapping(out, indent + "\t");
            }
        }
    }

    /**
     * Returns true when the element name is recognised and false otherwise, leaving unknown
     * elements to the caller. The string value is read before dispatch for every node, even for
     * elements that use the node itself.
     */
    public boolean parseElement(Node node) throws InstantiationException {
        String nodeName = node.getNodeName();
        String value = XMLUtils.getStringValue(node);

        if (nodeName.equals("resource-ref")) {
            addResourceReference(new ResourceRef(node));
        } else if (nodeName.equals("display-name"))
            setName(value);
        else if (nodeName.equals("description"))
            setDescription(value);
        else if (nodeName.equals("small-icon"))
            this.smallIcon = value;
        else if (nodeName.equals("large-icon"))
            this.largeIcon = value;
        else if (nodeName.equals("ejb-name"))
            setClassName(value);
        else if (nodeName.equals("ejb-class"))
            setEjbClassName(value);
        else if (nodeName.equals("security-role-ref"))
            addSecurityRoleRef(new SecurityRoleRef(node));
        else if (nodeName.equals("ejb-ref"))
            addChild(new EjbRef(node, false));
        else if (nodeName.equals("ejb-local-ref"))
            addChild(new EjbRef(node, true));
        else if (nodeName.equals("env-entry")) {
            attachOwner(new EnvEntry(node));
        } else if (nodeName.equals("resource-env-ref"))
            addResourceEnvReference(new ResourceEnvRef(node));
        else if (nodeName.equals("transaction-scope"))
            setTransactionScope(value);
        else if (nodeName.equals("security-identity"))
            setSecurityIdentity(new SecurityIdentity(node));
        else
            return false;
        return true;
    }

    /**
     * Mappings only update references that already exist, and a name with no match is silently
     * ignored. A missing name attribute is an error only for resource-ref-mapping, while the other
     * kinds skip it.
     */
    public boolean parseMapping(Node node) throws InstantiationException {
        String nodeName = node.getNodeName();

        if (nodeName.equals("ejb-ref-mapping")) {
            String name = XMLUtils.getAttribute(node, "name");
            if (name != null) {
                EjbRef eb = findEjbReference(name);

                if (eb != null) {
                    eb.parseLocation(node);
                }
            }
        } else if (nodeName.equals("resource-ref-mapping")) {
            String name = XMLUtils.getAttribute(node, "name");
            if (name == null) {
                throw new InstantiationException("resource-ref-mapping with missing name attribute");
            } else {
                // Resource references are searched before resource environment references, so a
                // name present in both goes to the resource reference. The assignment compiles
                // because a ResourceRef is usable as a ResourceEnvRef.
                ResourceEnvRef eb = findResourceReference(name);
                if (eb == null)
                    eb = findResourceEnvReference(name);

                if (eb != null) {
                    eb.parseLocation(node);
                }
            }
        } else if (nodeName.equals("env-entry-mapping")) {
            String name = XMLUtils.getAttribute(node, "name");
            if (name != null) {
                EnvEntry eb = findEnvEntry(name);

                if (eb != null) {
                    eb.readMappingXml(node);
                }
            }

        } else
            return false;
        return true;
    }

    /**
     * Two deployments are equal when their getName3 values are equal. All other settings are
     * ignored.
     */
    public boolean equals(Object o) {
        if (!(o instanceof BeanDeployment))
            return false;
        return ((BeanDeployment) o).getName3().equals(getName3());
    }

    public String toString() {
        return "bean " + getDisplayName2();
    }

    public SecurityIdentity getSecurityIdentity() {
        return securityIdentity;
    }

    public BeanDeployment(EjbJarDescriptor parent) {
        this.descriptor = parent;
    }

    /**
     * getAttributes returns null for non-element nodes, in which case nothing is parsed. An
     * unknown attribute key throws and stops processing of the remaining attributes.
     */
    public void parseAttributes(Node node) throws InstantiationException {
        NamedNodeMap nmap = node.getAttributes();
        if (nmap != null) {
            for (int i = 0; i < nmap.getLength(); i++) {
                Node c = nmap.item(i);
                String value = c.getNodeValue();
                String key = c.getNodeName();
                parseDeploymentAttribute(key, value);
            }
        }
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }

    /**
     * The name attribute is accepted without effect. tx-retry-wait goes through setTxRetryWait so
     * that it is stored encoded, while the other values are assigned exactly as parsed.
     */
    protected void parseDeploymentAttribute(String key, String value) throws InstantiationException {
        if (key.equals("name")) {
            // the name attribute is accepted and ignored here
        } else if (key.equals("max-tx-retries")) {
            maxTxRetries = XMLUtils.parseInt(key, value);

            // A negative retry count is treated as no retries.
            if (maxTxRetries < 0)
                maxTxRetries = 0;
        } else if (key.equals("tx-retry-wait")) {
            setTxRetryWait(XMLUtils.parseInt(key, value));
        } else if (key.equals("max-instances"))
            maxInstances = XMLUtils.parseInt(key, value);
        else if (key.equals("copy-by-value"))
            copyByValue = XMLUtils.parseBoolean(key, value);
        else if (key.equals("call-timeout")) {
            callTimeout = XMLUtils.parseLong(key, value);
        } else
            throw new InstantiationException("Unknown deployment attribute: '" + key + "'");
    }
}
