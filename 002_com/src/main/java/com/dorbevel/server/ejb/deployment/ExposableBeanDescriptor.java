/*
 * Describes a bean exposing remote and/or local client views. It records home and component
 * interface names from deployment tags, then loads and type-checks those classes against the
 * javax.ejb interfaces during _kj. _rdc reads the interface name tags, _rec reads context-binding
 * children and _qwc reads attributes, while _qhd, _ytb and writeJndiNames emit matching output.
 * _pwb reports the first reason a built bean looks stale, and verifyNames checks that each
 * declared view was fully loaded.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._lv;
import com.dorbevel._mm;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class ExposableBeanDescriptor
    extends BeanDescriptor
{
  protected String homeName;
  protected String remoteName;
  protected String localHomeName;
  protected String localRemoteName;
  protected Class home;
  protected Class remote;
  protected Class localHome;
  protected Class localRemote;
  protected String homeWrapperClassName;
  protected String location;
  protected boolean iiopAccessable;

  /**
   * Each entry is a Map built from one context-binding element; the list stays null until the
   * first binding is added.
   */
  protected List contextBindings;

  /**
   * These hold the javax.ejb interface classes, resolved by name on first use in _kj and reused by
   * every later call.
   */
  static Class cachedEjbObjectClass;
  static Class cachedEjbHomeClass;
  static Class cachedEjbLocalObjectClass;
  static Class cachedEjbLocalHomeClass;
  
  public ExposableBeanDescriptor (EJBPackage jar) {
    super (jar);
  }

  // Resolves a class by name, failing like a missing class literal would
  static Class toClass (String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Converting to an Error means callers need no checked-exception handling; if javax.ejb
      // cannot be found, _kj fails with this error rather than an InstantiationException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void setHomeWrapperClassName (String wrapper) {
    homeWrapperClassName = wrapper;
  }

  public String getHomeWrapperClassName () {
    return homeWrapperClassName;
  }


  public void setRemoteName (String remoteName) {
    this.remoteName = remoteName;
    _do("remoteName", this.remoteName, remoteName);
  }

  public void setHomeName (String homeName) {
    this.homeName = homeName;
    _do("homeName", this.homeName, homeName);
  }

  public void setLocalRemoteName (String remoteName) {
    this.localRemoteName = remoteName;
    _do("localRemoteName", this.localRemoteName, remoteName);
  }

  public void setLocalHomeName (String homeName) {
    this.localHomeName = homeName;
    _do("localHomeName", this.localHomeName, homeName);
  }

  public String getHomeName () {
    return homeName;
  }

  public String getRemoteName () {
    return remoteName;
  }

  public String getLocalRemoteName () {
    return localRemoteName;
  }

  public String getLocalHomeName () {
    return localHomeName;
  }

  public Class getHome () {
    return home;
  }

  public Class getRemote () {
    return remote;
  }

  public Class getLocalHome () {
    return localHome;
  }

  public Class getLocalRemote () {
    return localRemote;
  }

  public void _kj (_mm builder) throws InstantiationException {
    super._kj (builder);

    // A remote view is optional, but once either its home or remote name is given, both are
    // required.
    if (remoteName != null || homeName != null) {
      if (remoteName == null)
        throw new InstantiationException ("remote type not specified for bean");

      if (homeName == null)
        throw new InstantiationException ("home type not specified for bean");

      try {
        remote = loadClass(remoteName, cachedEjbObjectClass != null ? cachedEjbObjectClass : (cachedEjbObjectClass = toClass("javax.ejb.EJBObject")));
        home   = loadClass(homeName, cachedEjbHomeClass != null ? cachedEjbHomeClass : (cachedEjbHomeClass = toClass("javax.ejb.EJBHome")));
      } finally {
        // If either load throws, the finally clears both fields, so remote and home are set
        // together or not at all while the exception propagates.
        if (remote == null || home == null)
          remote = home = null;
      }
    }

    if (localHomeName != null || localRemoteName != null) {
      if (localRemoteName == null)
        throw new InstantiationException ("local type not specified for bean");

      if (localHomeName == null)
        throw new InstantiationException ("local-home type not specified for bean");

      try {
        localRemote = loadClass(localRemoteName, cachedEjbLocalObjectClass != null ? cachedEjbLocalObjectClass : (cachedEjbLocalObjectClass = toClass("javax.ejb.EJBLocalObject")));
        localHome   = loadClass(localHomeName, cachedEjbLocalHomeClass != null ? cachedEjbLocalHomeClass : (cachedEjbLocalHomeClass = toClass("javax.ejb.EJBLocalHome")));
      } finally {
        // A failed local load clears the local pair and also remote and home, even when the remote
        // view loaded above.
        if (localRemote == null || localHome == null)
          home = remote = localRemote = localHome = null;
      }
    }
  }

  public Class loadClass (String className, Class expectedType) throws InstantiationException {
    try {
      // The class is initialised and loaded through the class loader jar._qcb() returns, and is
      // accepted only if it is a subtype of expectedType.
      Class c = Class.forName (className, true, jar._qcb());
      if (expectedType.isAssignableFrom(c))
        return c;

      String m = className + " does not implement " + expectedType.getName();
      // For example, a home class com.acme.FooHome implementing only java.io.Serializable gives
      // "com.acme.FooHome does not implement javax.ejb.EJBHome (it implements
      // java.io.Serializable)".
      Class[] ifaces = c.getInterfaces();
      if (ifaces != null && ifaces.length > 0) {
        String t = m + " (it implements ";
        for (int i = 0; i < ifaces.length; i++) {
          if (i > 0)
            t += ", ";
          t += ifaces[i].getName();
        }
        m = t + ")";
      }

      throw new InstantiationException (m);
    } catch (ClassNotFoundException e) {
      throw new InstantiationException ("Class '" + className + "' not found");
    } catch (Throwable e) {
      // The InstantiationException thrown above is also caught here and rethrown unchanged; any
      // other failure, such as an error during class initialisation, is wrapped with the class
      // name.
      if (e instanceof InstantiationException)
        throw (InstantiationException) e;
      throw new InstantiationException ("Error loading class '" + className + "': " + e);
    }
  }

  public StringBuffer _qhd () {
    StringBuffer result = super._qhd();
    // location is always written, falling back to _av() through getLocation(true); the three
    // attribute names written here are the keys _qwc reads.
    result.append(" location=\"" + XMLUtils._fz(getLocation(true)) + "\"");
    if (getHomeWrapperClassName() != null)
      result.append(" wrapper=\"" + XMLUtils._fz(homeWrapperClassName) + "\"");
    if (iiopAccessable)
      result.append(" iiop-accessable=\"true\"");
    return result;
  }

  public void _ytb(PrintWriter writer, String tab )
    throws IOException
  {
    super._ytb(writer,tab);
    // Each stored binding map is passed to _lv._tud with one more tab than the bean's own content.
    if( contextBindings!=null )
      for( int i=0; i<contextBindings.size(); i++ )
        _lv._tud(writer,tab+'\t',(Map)contextBindings.get(i));
  }

  public List getContextBindings() {
    return contextBindings==null ? Collections.EMPTY_LIST : contextBindings;
  }

  public void addContextBinding(Map map) {
    if( contextBindings==null )
      contextBindings = new ArrayList();
    contextBindings.add(map);
  }

  
  public void writeJndiNames (PrintWriter writer, String tab) {
    // Each view name that is present becomes its own child element indented one tab past tab;
    // absent names produce no element.
    if (homeName != null)
      writer.println(tab + "\t<home>" + XMLUtils._fz(homeName) + "</home>");
    if (remoteName != null)
      writer.println(tab + "\t<remote>" + XMLUtils._fz(remoteName) + "</remote>");
    if (localHomeName != null)
      writer.println(tab + "\t<local-home>" + XMLUtils._fz(localHomeName) + "</local-home>");
    if (localRemoteName != null)
      writer.println(tab + "\t<local>" + XMLUtils._fz(localRemoteName) + "</local>");
  }

  public String getLocation () {
    return getLocation(true);
  }

  public String getLocation (boolean defaultToName) {
    // With defaultToName false the raw field, possibly null, is returned; otherwise a missing
    // location falls back to _av().
    return (location == null && defaultToName) ? this._av() : location;
  }

  public void setLocation (String location) {
    this.location = location;
    _do("location", this.location, location);
  }

  protected void _qwc (String key, String value) throws InstantiationException {
    // Any iiop-accessable value other than "true" in any case, including null, leaves the flag
    // false; unknown keys go to the superclass.
    if (key.equals("location"))
      location = value;
    else if (key.equals("wrapper"))
      homeWrapperClassName = value;
    else if (key.equals("iiop-accessable"))
      iiopAccessable = "true".equalsIgnoreCase(value);
    else
      super._qwc(key, value);
  }

  public boolean _rec (Node node) throws InstantiationException {
    // Returns true when this class consumed the node; otherwise the superclass decides.
    if (node.getNodeName().equals("context-binding")) {
      addContextBinding(_lv._tvd(node));
      return true;
    }
    return super._rec(node);
  }

  public boolean _rdc (Node node) throws InstantiationException {
    String tag = node.getNodeName();
    // Only tags that match none of the four names reach the superclass, whose result is returned
    // directly; matched tags return true.
    if (tag.equals("home"))
      setHomeName(XMLUtils.getStringValue(node));
    else if (tag.equals("remote"))
      setRemoteName(XMLUtils.getStringValue(node));
    else if (tag.equals("local-home"))
      setLocalHomeName(XMLUtils.getStringValue(node));
    else if (tag.equals("local"))
      setLocalRemoteName(XMLUtils.getStringValue(node));
    else
      return super._rdc(node);

    return true;
  }

  public String _pwb (long stamp) {
    String msg = null;

    // Checks run in a fixed order and the first hit wins: a missing wrapper, then the remote,
    // local, home and local-home classes. Each class name becomes a resource path, e.g.
    // com.acme.Foo to com/acme/Foo.class, and jar._ifd's value for it is compared with stamp. If
    // none exceeds stamp, the superclass check decides.
    if (getHomeWrapperClassName() == null)
      msg = "No home wrapper specified for bean '" + _av() + "'";
    else if (
      getRemoteName() != null &&
      jar._ifd(getRemoteName().replace('.','/').concat(".class")) > stamp
      )
      msg = "Class '" + getRemoteName() + "' had been updated";
    else if (
      getLocalRemoteName() != null &&
      jar._ifd(getLocalRemoteName().replace('.','/').concat(".class")) > stamp
      )
      msg = "Class '" + getLocalRemoteName() + "' had been updated";
    else if (
      getHomeName() != null &&
      jar._ifd(getHomeName().replace('.','/').concat(".class")) > stamp
      )
      msg = "Class '" + getHomeName() + "' had been updated";
    else if (
      getLocalHomeName() != null &&
      jar._ifd(getLocalHomeName().replace('.','/').concat(".class")) > stamp
      )
      msg = "Class '" + getLocalHomeName() + "' had been updated";
    else
      return super._pwb(stamp);

    return msg;
  }

  public Class getRemoteClass (boolean isLocal) {
    // The result is null for a view that was not declared or whose classes failed to load in _kj.
    return isLocal ? localRemote : remote;
  }

  public String getHomeName (boolean isLocal) {
    return isLocal ? localHomeName : homeName;
  }

  public String getHomeJndiName (boolean isLocal) {
    // Returns the same value as getHomeName(isLocal): the configured home interface name itself.
    return isLocal ? localHomeName : homeName;
  }

  public void verifyNames () {
    // Each declared view needs its home name and both loaded classes, otherwise a
    // NullPointerException names the missing piece; a bean with neither view is rejected at the
    // end.
    if (remoteName != null) {
      if (homeName == null)
        throw new NullPointerException ("homeName was null");
      if (home == null)
        throw new NullPointerException ("home was unset for "+_av());
      if (remote == null)
        throw new NullPointerException ("remote was unset");
    }
    if (localRemoteName != null) {
      if (localHomeName == null)
        throw new NullPointerException ("localHomeName was null");
      if (localHome == null)
        throw new NullPointerException ("localHome was unset");
      if (localRemote == null)
        throw new NullPointerException ("localRemote was unset");
    }
    if (remoteName == null && localRemoteName == null)
      throw new IllegalStateException ("Both remote and local were unset");
  }

  public boolean isIiopAccessable() {
    return iiopAccessable;
  }
  
}
