/*
 * Holds the interface part of an EJB bean's deployment description: the remote, home, local and
 * local-home type names, the classes loaded for them, a location, a home wrapper and a list of
 * context bindings. Names arrive through parseElement from the XML or through the setters, which
 * fire property-change events. loadBeanClass then loads and checks the classes, and validate
 * confirms the result. writeExtraXml, writeReferencesXml and getDeploymentAttributes write the
 * same data back out, and describeTimeout reports why a stored configuration is out of date.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class EjbDescriptor extends BeanDeployment {
  /**
   * Fully qualified type names as read from the home, remote, local-home and local elements; the
   * matching Class fields below stay null until loadBeanClass loads them.
   */
  protected String homeName;
  protected String remoteName;
  protected String localHomeName;
  protected String localName;

  protected Class homeInterface;
  protected Class remoteInterface;

  protected Class localHomeInterface;
  protected Class localInterface;
  protected String wrapper;
  protected String location;

  /**
   * Each entry is a map produced by ContextUtils.parseContextBinding; the list is created on the
   * first add, so a descriptor without bindings keeps it null.
   */
  protected List contextBindings;

  public void setLocation(String s) {
    String old = this.location;
    this.location = s;
    firePropertyChanged("location", old, s);
  }

  public String getLocation() {
    return getLocationOrDefault(true);
  }

  /**
   * Location is always written, falling back to the bean name from getName3 when unset; wrapper is
   * written only when set. Both values are XML-encoded so that quotes in them cannot end the
   * attribute early.
   */
  public StringBuffer getDeploymentAttributes() {
    StringBuffer sb = super.getDeploymentAttributes();
    sb.append(" location=\"" + XMLUtils.encode(getLocationOrDefault(true)) + "\"");
    if (getWrapper() != null)
      sb.append(" wrapper=\"" + XMLUtils.encode(wrapper) + "\"");
    return sb;
  }

  /**
   * The remote/home pair and the local/local-home pair are each all-or-nothing: naming only one
   * side of a pair throws, and a pair with neither name is skipped.
   */
  public void loadBeanClass(DeploymentLookup lookup) throws InstantiationException {
    super.loadBeanClass(lookup);
    if (remoteName != null || homeName != null) {
      if (remoteName == null)
        throw new InstantiationException("remote type not specified for bean");
      if (homeName == null)
        throw new InstantiationException("home type not specified for bean");
      try {
        // The javax.ejb marker interfaces are resolved once with Class.forName and cached in the
        // static fields, while the bean's own types are loaded through the deployment's class
        // loader.
        remoteInterface = loadImplementingClass(remoteName, (ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadBootClass("javax.ejb.EJBObject"))));
        homeInterface = loadImplementingClass(homeName, (ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadBootClass("javax.ejb.EJBHome"))));
      }
      finally {
        // If either load threw, the finally block resets both remote and home, so the descriptor
        // never keeps half a pair; the exception still propagates.
        if (remoteInterface == null || homeInterface == null)
          homeInterface = remoteInterface = null;
      }
    }
    if (localHomeName != null || localName != null) {
      if (localName == null)
        throw new InstantiationException("local type not specified for bean");
      if (localHomeName == null)
        throw new InstantiationException("local-home type not specified for bean");
      try {
        localInterface = loadImplementingClass(localName, (ejbLocalObjectClass != null ? ejbLocalObjectClass : (ejbLocalObjectClass = loadBootClass("javax.ejb.EJBLocalObject"))));
        localHomeInterface = loadImplementingClass(localHomeName, (ejbLocalHomeClass != null ? ejbLocalHomeClass : (ejbLocalHomeClass = loadBootClass("javax.ejb.EJBLocalHome"))));
      }
      finally {
        // A failed local load clears the remote and home interfaces as well as the local pair.
        if (localInterface == null || localHomeInterface == null)
          homeInterface = remoteInterface = localInterface = localHomeInterface = null;
      }
    }
  }

  public void addContextBinding(Map stringStringMap) {
    if (contextBindings == null)
      contextBindings = new ArrayList();
    contextBindings.add(stringStringMap);
  }

  public List getContextBindings() {
    if (contextBindings == null)
      return Collections.EMPTY_LIST;
    return contextBindings;
  }

  public void setWrapper(String s) {
    this.wrapper = s;
  }

  public String getWrapper() {
    return wrapper;
  }

  /**
   * Meant to run after loading. A remote or local name without its matching home name or loaded
   * class throws NullPointerException, and a bean with neither a remote nor a local name throws
   * IllegalStateException.
   */
  public void validate() {
    if (remoteName != null) {
      if (homeName == null)
        throw new NullPointerException("homeName was null");

      if (homeInterface == null)
        throw new NullPointerException("home was unset for " + getName3());
      if (remoteInterface == null)
        throw new NullPointerException("remote was unset");
    }
    if (localName != null) {
      if (localHomeName == null)
        throw new NullPointerException("localHomeName was null");

      if (localHomeInterface == null)
        throw new NullPointerException("localHome was unset");
      if (localInterface == null)
        throw new NullPointerException("localRemote was unset");
    }
    if (remoteName == null && localName == null)
      throw new IllegalStateException("Both remote and local were unset");
  }

  public void setHomeName(String s) {
    String old = this.homeName;
    this.homeName = s;
    firePropertyChanged("homeName", old, s);
  }

  public void setLocalName(String s) {
    String old = this.localName;
    this.localName = s;
    // The event is fired under the property name localRemoteName, not localName.
    firePropertyChanged("localRemoteName", old, s);
  }

  public void setLocalHomeName(String s) {
    String old = this.localHomeName;
    this.localHomeName = s;
    firePropertyChanged("localHomeName", old, s);
  }

  public String getHomeName() {
    return homeName;
  }

  public String getLocalName() {
    return localName;
  }

  public String getLocalHomeName() {
    return localHomeName;
  }

  public Class getRemoteClass() {
    return remoteInterface;
  }

  public void writeExtraXml(PrintWriter p, String indent) {
    if (homeName != null)
      p.println(indent + "\t<home>" + XMLUtils.encode(homeName) + "</home>");
    if (remoteName != null)
      p.println(indent + "\t<remote>" + XMLUtils.encode(remoteName) + "</remote>");
    if (localHomeName != null)
      p.println(indent + "\t<local-home>" + XMLUtils.encode(localHomeName) + "</local-home>");
    if (localName != null)
      p.println(indent + "\t<local>" + XMLUtils.encode(localName) + "</local>");
  }

  public String getHomeNameFor(boolean local) {
    return local ? localHomeName : homeName;
  }

  /**
   * Context bindings are written after the superclass references, one tab deeper, in the order
   * they were added.
   */
  public void writeReferencesXml(PrintWriter p, String indent) throws IOException {
    super.writeReferencesXml(p, indent);
    if (contextBindings != null) {
      for (int i = 0; i < contextBindings.size(); i++)
        ContextUtils.writeContextBinding(p, indent + "\t", (Map) contextBindings.get(i));
    }
  }

  /**
   * A context-binding child is consumed here; any other node goes to the superclass, whose result
   * is returned unchanged.
   */
  public boolean parseMapping(Node n) throws InstantiationException {
    if (n.getNodeName().equals("context-binding")) {
      addContextBinding(ContextUtils.parseContextBinding(n));
      return true;
    }
    else
      return super.parseMapping(n);
  }

  /**
   * Returns true for the four interface-name elements it handles; for any other element the
   * superclass decides.
   */
  public boolean parseElement(Node n) throws InstantiationException {
    String name = n.getNodeName();
    if (name.equals("home")) {
      setHomeName(XMLUtils.getStringValue(n));
    }
    else if (name.equals("remote")) {
      setRemoteName(XMLUtils.getStringValue(n));
    }
    else if (name.equals("local-home")) {
      setLocalHomeName(XMLUtils.getStringValue(n));
    }
    else if (name.equals("local")) {
      setLocalName(XMLUtils.getStringValue(n));
    }
    else
      return super.parseElement(n);
    return true;
  }

  public EjbDescriptor(EjbJarDescriptor deployment) {
    super(deployment);
  }

  public void setRemoteName(String s) {
    String old = remoteName;
    remoteName = s;
    firePropertyChanged("remoteName", old, s);
  }

  public String getRemoteName() {
    return remoteName;
  }

  public Class getHomeInterface() {
    return homeInterface;
  }

  public Class getLocalHomeInterface() {
    return localHomeInterface;
  }

  public String getLocalOrHomeName(boolean local) {
    return local ? localHomeName : homeName;
  }

  public Class getLocalInterface() {
    return localInterface;
  }

  public Class getRemoteOrLocalInterface(boolean local) {
    return local ? localInterface : remoteInterface;
  }

  private static Class ejbObjectClass;
  private static Class ejbHomeClass;
  private static Class ejbLocalObjectClass;
  private static Class ejbLocalHomeClass;

  /**
   * The error is raised while building the argument to loadImplementingClass, so it escapes
   * loadBeanClass unwrapped, though the finally block there still runs.
   */
  private static Class loadBootClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The location and wrapper attributes are stored directly, without firing property-change
   * events; other attribute names go to the superclass.
   */
  protected void parseDeploymentAttribute(String name, String value) throws InstantiationException {
    if (name.equals("location")) {
      location = value;
    }
    else if (name.equals("wrapper")) {
      wrapper = value;
    }
    else
      super.parseDeploymentAttribute(name, value);
  }

  /**
   * Loads and initializes the class through the deployment's class loader and checks that it is
   * assignable to targetInterface. For example, a class a.B that only implements
   * java.io.Serializable fails with "a.B does not implement javax.ejb.EJBObject (it implements
   * java.io.Serializable)". Any other failure, such as a linkage error, is wrapped in an
   * InstantiationException, while one already of that type passes through unchanged.
   */
  public Class loadImplementingClass(String name, Class targetInterface) throws InstantiationException {
    try {
      Class k = Class.forName(name, true, descriptor.getClassLoader());
      if (!targetInterface.isAssignableFrom(k)) {
        String e = name + " does not implement " + targetInterface.getName();
        Class[] ifs = k.getInterfaces();
        if (ifs != null && ifs.length > 0) {
          e += " (it implements ";
          for (int i = 0; i < ifs.length; i++) {
            if (i > 0)
              e += ", ";
            e += ifs[i].getName();
          }
          e += ")";
        }
        throw new InstantiationException(e);
      }
      return k;
    }
    catch (ClassNotFoundException e) {
      throw new InstantiationException("Class '" + name + "' not found");
    }
    catch (Throwable e) {
      if (e instanceof InstantiationException)
        throw (InstantiationException) e;
      throw new InstantiationException("Error loading class '" + name + "': " + e);
    }
  }

  public String describeTimeout(long confTimestamp) {
    // reports a missing home wrapper or an interface class newer than the timestamp
    if (getWrapper() == null)
      return "No home wrapper specified for bean '" + getName3() + "'";

    // Dotted class names are mapped to archive entry paths, so a.b.Remote is checked as
    // a/b/Remote.class. The first type newer than confTimestamp, checked in the order remote,
    // local, home, local home, gives the message.
    if (getRemoteName() != null && descriptor.getEntryTime(getRemoteName().replace('.', '/').concat(".class")) > confTimestamp)
      return "Class '" + getRemoteName() + "' had been updated";
    if (getLocalName() != null && descriptor.getEntryTime(getLocalName().replace('.', '/').concat(".class")) > confTimestamp)
      return "Class '" + getLocalName() + "' had been updated";
    if (getHomeName() != null && descriptor.getEntryTime(getHomeName().replace('.', '/').concat(".class")) > confTimestamp)
      return "Class '" + getHomeName() + "' had been updated";
    if (getLocalHomeName() != null && descriptor.getEntryTime(getLocalHomeName().replace('.', '/').concat(".class")) > confTimestamp)
      return "Class '" + getLocalHomeName() + "' had been updated";
    return super.describeTimeout(confTimestamp);
  }

  /**
   * With allowDefault set, an unset location falls back to the bean name; otherwise the raw field,
   * possibly null, is returned.
   */
  public String getLocationOrDefault(boolean allowDefault) {
    if (this.location == null && allowDefault)
      return getName3();
    return this.location;
  }
}
