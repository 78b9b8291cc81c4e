/*
 * Holds one bean's deployment settings. Standard descriptor child elements are fed one at a time
 * to _rdc. The server-specific attributes go through _yub, which calls _qwc for each attribute.
 * Mapping elements go to _rec, which finds references already added by name, so _rec only takes
 * effect after the matching _rdc calls. The reference and entry lists are created on their first
 * add, and each add or remove reports the change through _do with the field name plus old and new
 * values. _kj loads the bean class once its name is known. _fy and _ytb write the descriptor
 * elements back out, and _qhd builds the attribute string.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._an;
import com.dorbevel._ec;
import com.dorbevel._fz;
import com.dorbevel._ga;
import com.dorbevel._gb;
import com.dorbevel._jv;
import com.dorbevel._mm;
import com.dorbevel._na;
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

public class BeanDescriptor
    extends AbstractDescribable
    implements _fz, _ga, _jv, _gb, _na

{

  /**
   * Stays 0 until _bb parses a transaction-type value; read back through _jp().
   */
  protected int transactionType;
  protected _ec securityIdentity;
  /**
   * Replaced as a whole by the transaction-scope element through _wcd.
   */
  protected String transactionScope = "Distributed";

  protected String smallIcon;
  protected String largeIcon;
  protected String ejbClassName;

  protected List environmentEntries;

  protected List resourceReferences;
  protected List resourceEnvironmentReferences;

  protected List securityRoleReferences;
  protected List ejbReferences;

  protected EJBPackage jar;

  protected Class ejbClass;

  /**
   * A value of 0 or less is left out by _qhd; only a positive limit is written.
   */
  protected int maxInstances;

  /**
   * Default of 3 is also the value _qhd treats as unset. Parsing raises negatives to 0, but _whd
   * stores whatever it is given.
   */
  protected int maxTXRetries = 3;

  /**
   * Stored encoded. Below 10000 it is milliseconds; from 10000 up it is 10000 plus whole seconds.
   * _wed encodes and _opd decodes.
   */
  protected int txRetryWait;
  /**
   * Milliseconds; _qhd writes the attribute only when it differs from 90000.
   */
  protected long callTimeout = 90000;

  /**
   * Only the non-default false is written back by _qhd.
   */
  protected boolean copyByValue = true;

  protected boolean remoteOnly;

  protected String runAsUser;

  public BeanDescriptor(EJBPackage jar)
  {
    this.jar=jar;
  }

  /**
   * Returns null for every id.
   */
  public String _pwb(long id)
  {
    return null;
  }

  public void _vq(EnvironmentEntry entry)
  {
    if (environmentEntries == null)
    {
      environmentEntries = new ArrayList();
    }
    environmentEntries.add(entry);
    // A new entry is reported with a null old value.
    _do("environmentEntries", null, entry);
  }

  public void _ph(int index)
  {
    // Reports the removed entry as the old value. Throws if no entry was ever added (the list is
    // still null) or the index is out of range.
    _do("environmentEntries",environmentEntries.remove(index),null);
  }

  public void _nj(EJBReference r)
  {
    if (ejbReferences == null)
    {
      ejbReferences = new ArrayList();
    }
    ejbReferences.add(r);
    _do("ejbReferences", null, r);
  }

  /**
   * Removes by equals; the change is reported even when r was not in the list.
   */
  public void _ni(EJBReference r)
  {
    if (ejbReferences == null)
    {
      return;
    }

    ejbReferences.remove(r);
    _do("ejbReferences", r, null);
  }

  public void _pkc(SecurityRoleReference role)
  {
    if (securityRoleReferences == null)
    {
      securityRoleReferences = new ArrayList();
    }
    securityRoleReferences.add(role);
    _do("securityRoleReferences", null, role);
  }

  /**
   * Once an entry exists this is the field's own list, so additions made through it bypass _do.
   * Before that it is the immutable empty list, and adding to it throws.
   */
  public List _pg()
  {
    if (environmentEntries == null)
    {
      return Collections.EMPTY_LIST;
    }
    else
    {
      return environmentEntries;
    }
  }

  public void _ko(String className)
  {
    String old = ejbClassName;
    this.ejbClassName = className;
    _do("ejbClasName", old, className);
  }

  public void _vs(ResourceReference r)
  {
    if (resourceReferences == null)
    {
      resourceReferences = new ArrayList();
    }
    resourceReferences.add(r);
    _do("resourceReferences", null, r);
  }

  public void _amd(ResourceEnvironmentReference r)
  {
    if (resourceEnvironmentReferences == null)
    {
      resourceEnvironmentReferences = new ArrayList();
    }
    resourceEnvironmentReferences.add(r);
    _do("resourceEnvironmentReferences", null, r);
  }

  public void _vr(ResourceReference r)
  {
    if (resourceReferences == null)
    {
      return;
    }

    resourceReferences.remove(r);
    _do("resourceReferences", r, null);
  }

  public String _ppc()
  {
    return ejbClassName;
  }

  public List _mh()
  {
    if (resourceReferences == null)
    {
      return Collections.EMPTY_LIST;
    }
    else
    {
      return resourceReferences;
    }
  }

  public List _kzc()
  {
    if (resourceEnvironmentReferences == null)
    {
      return Collections.EMPTY_LIST;
    }
    else
    {
      return resourceEnvironmentReferences;
    }
  }

  public List _nh()
  {
    if (ejbReferences == null)
    {
      return Collections.EMPTY_LIST;
    }
    else
    {
      return ejbReferences;
    }
  }

  public Class _ji()
  {
    return ejbClass;
  }

  /**
   * Needs ejbClassName, set by _ko or an ejb-class element. The class is loaded and initialised
   * through the loader from jar._qcb(), so static initialisers run here. A missing class becomes
   * an assembly error; any other throwable becomes an InstantiationException carrying its text.
   */
  public void _kj(_mm classPath)
    throws InstantiationException
  {
    if (ejbClassName == null)
    {
      throw new InvalidEJBAssemblyException(
        "EJB-Class not specified for bean", "22.2");
    }

    try
    {
      ejbClass = Class.forName(ejbClassName, true, jar._qcb());
    }
    catch (ClassNotFoundException e)
    {
      throw new InvalidEJBAssemblyException("Class '" + ejbClassName
        + "' not found", "22.2");
    }
    catch (Throwable t)
    {
      throw new InstantiationException("Error loading class '" + ejbClassName
        + "': " + t);
    }
  }

  /**
   * Starts with a leading space and always includes name. Other attributes appear only when they
   * differ from their defaults. For example, maxTXRetries 5 with everything else unchanged gives
   * name="x" max-tx-retries="5".
   */
  public StringBuffer _qhd()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(" name=\"" + XMLUtils._fz(_av()) + "\"");

    if (maxTXRetries != 3)
    {
      sb.append(" max-tx-retries=\"").append(maxTXRetries).append("\"");
    }

    if (txRetryWait > 0)
    {
      // Writes the decoded milliseconds, so a stored 10002 is written as 2000 and reads back the
      // same through _qwc.
      sb.append(" tx-retry-wait=\"").append(_opd()).append("\"");
    }

    if (copyByValue == false)
    {
      sb.append(" copy-by-value=\"false\"");
    }

    if (runAsUser != null)
    {
      sb.append(" run-as-user=\"").append(XMLUtils._fz(runAsUser)).
        append("\"");
    }

    if (maxInstances > 0)
    {
      sb.append(" max-instances=\"").append(maxInstances).append("\"");
    }

    if (callTimeout != 90000)
    {
      sb.append(" call-timeout=\"").append(callTimeout).append('"');
    }

    return sb;
  }

  /**
   * Writes environment entries (only those whose _yvb() is true), then EJB refs, resource refs and
   * resource-env refs. The order is fixed and each item is indented one tab deeper than pfx.
   */
  public void _ytb(PrintWriter pw, String pfx)
    throws IOException
  {
    // Environment
    List envEntries = _pg();
    for (int k = 0; k < envEntries.size(); k++)
    {
      EnvironmentEntry e = (EnvironmentEntry) envEntries.get(k);
      if (e._yvb())
      {
        e._ytb(pw, pfx + '\t');
      }
    }

    List ejbRefs = _nh();
    for (int k = 0; k < ejbRefs.size(); k++)
    {
      EJBReference r = (EJBReference) ejbRefs.get(k);
      r._ytb(pw, pfx + '\t');
    }

    List resRefs = _mh();
    for (Iterator i = resRefs.iterator(); i.hasNext();)
    {
      ResourceReference ref2 = (ResourceReference) i.next();
      ref2._ytb(pw, pfx + '\t');
    }

    for (int k = 0; k < _kzc().size(); k++)
    {
      ResourceEnvironmentReference ref2 = (ResourceEnvironmentReference) _kzc().
        get(k);
      ref2._ytb(pw,pfx+'\t');
    }
  }

  // Overriden !!!
  public AbstractEJBHome _qsc(_an context,
    ClassLoader transientClassLoader)
    throws InstantiationException
  {
    // Subclasses must override this to build their home; reaching the base version is an error.
    throw new InternalError("Called on baseclass");
  }

  /**
   * Writes description, display-name, icons and ejb-name, then whatever _ttd adds, then ejb-class.
   * Any null value is skipped.
   */
  public void _fy(PrintWriter pw, String pfx)
    throws IOException
  {
    if (_bu() != null)
    {
      pw.println(pfx + '\t' +
                 "<description>" + XMLUtils._fz(_bu()) + "</description>");
    }

    if (_bf() != null)
    {
      pw.println(pfx + '\t' +
                 "<display-name>" + XMLUtils._fz(_bf()) + "</display-name>");
    }

    if (smallIcon != null)
    {
      pw.println(pfx + '\t' +
                 "<small-icon>" + XMLUtils._fz(smallIcon) + "</small-icon>");
    }

    if (largeIcon != null)
    {
      pw.println(pfx + '\t' +
                 "<large-icon>" + XMLUtils._fz(largeIcon) + "</large-icon>");
    }

    if (_av() != null)
    {
      pw.println(pfx + '\t' +
                 "<ejb-name>" + XMLUtils._fz(_av()) + "</ejb-name>");
    }

    _ttd(pw,pfx);

    // Class
    if (ejbClassName != null)
    {
      pw.println(pfx + '\t' +
                 "<ejb-class>" + XMLUtils._fz(ejbClassName) + "</ejb-class>");
    }
  }

  /**
   * Hook for subclasses to place their elements between ejb-name and ejb-class; writes nothing
   * here.
   */
  protected void _ttd(PrintWriter pw,String pfx)
  {
    // Home etc.
  }

  /**
   * Handles one attribute read by _yub. "name" is accepted but not stored, since the bean name
   * comes from ejb-name. Any other unlisted name throws, which aborts the rest of _yub.
   */
  protected void _qwc(String name,String value)
    throws InstantiationException
  {
    if (name.equals("name"))
    {
      // Noop
    }
    else if (name.equals("max-tx-retries"))
    {
      maxTXRetries = XMLUtils._job("max-tx-retries",
        value);

      // A negative retry count from the descriptor is treated as no retries.
      if (maxTXRetries < 0)
      {
        maxTXRetries = 0;
      }
    }
    else if (name.equals("tx-retry-wait"))
    {
      // Goes through _wed so large waits are encoded; "30000" is stored as 10030.
      _wed(XMLUtils._job("tx-retry-wait",
        value));
    }
    else if (name.equals("max-instances"))
    {
      maxInstances = XMLUtils._job("max-instances",
        value);
    }
    else if (name.equals("copy-by-value"))
    {
      copyByValue = XMLUtils._jnb("copy-by-value",
        value);
    }
    else if (name.equals("call-timeout"))
    {
      callTimeout = XMLUtils._jpb("call-timeout", value);
    }
    else if (name.equals("run-as-user"))
    {
      runAsUser = value;
    }
    else
    {
      throw new InstantiationException(
        "Unknown deployment attribute: '" + name + "'");
    }
  }

  public void _yub(Node node)
    throws InstantiationException
  {
    NamedNodeMap attributes = node.getAttributes();
    // getAttributes() is null for nodes that are not elements; such nodes are skipped.
    if(attributes!=null)
    {
      for(int i=0;i<attributes.getLength();i++)
      {
        Node currentNode=attributes.item(i);
        String name=currentNode.getNodeName();
        String value=currentNode.getNodeValue();
        _qwc(name,value);
      }
    }
  }

  public List _bwb()
  {
    if (securityRoleReferences == null)
    {
      return Collections.EMPTY_LIST;
    }
    else
    {
      return securityRoleReferences;
    }
  }

  /**
   * Asks the package for this method's transaction type, keyed by this bean's name.
   */
  public int _jp(Method method, boolean home, boolean remote)
  {
    return jar._jp(_av(), method, home, remote);
  }

  public List _jr(Method method, boolean home, boolean securityChecks)
  {
    return jar._jr(_av(), method, home, securityChecks);
  }

  /**
   * Maps each role reference's name to _qqb(). A later reference with the same name overwrites an
   * earlier one. With no references it returns null rather than an empty map.
   */
  public Map _qgd()
    throws InstantiationException
  {
    List ret = _bwb();
    if (ret.isEmpty())
    {
      return null;
    }

    Map doit = new HashMap();
    for (int i = 0; i < ret.size(); i++)
    {
      SecurityRoleReference ref = (SecurityRoleReference) ret.get(i);
      doit.put(ref._av(), ref._qqb());
    }

    return doit;
  }

  public EJBPackage _lq()
  {
    return jar;
  }

  /**
   * Equality depends on the bean name alone; the other descriptor's name must be non-null.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof BeanDescriptor))
    {
      return false;
    }
    return ((BeanDescriptor) o)._av().equals(this._av());
  }

  public String toString()
  {
    return "bean " + this._bf();
  }

  /**
   * Linear search returning the first match. Returns null when nothing was added or no name
   * matches.
   */
  public EJBReference _pgc(String name)
  {
    if (ejbReferences == null)
    {
      return null;
    }
    Iterator it = ejbReferences.iterator();
    while (it.hasNext())
    {
      EJBReference r = (EJBReference) it.next();
      if (r._av().equals(name))
      {
        return r;
      }
    }
    return null;
  }

  public ResourceReference _xh(String name)
  {
    if (resourceReferences == null)
    {
      return null;
    }

    Iterator it = resourceReferences.iterator();
    while (it.hasNext())
    {
      ResourceReference r = (ResourceReference) it.next();
      if (r._av().equals(name))
      {
        return r;
      }
    }

    return null;
  }

   public ResourceEnvironmentReference _rfc(String name)
  {
    if (resourceEnvironmentReferences == null)
    {
      return null;
    }

    Iterator it = resourceEnvironmentReferences.iterator();
    while (it.hasNext())
    {
      ResourceEnvironmentReference r = (ResourceEnvironmentReference) it.next();
      if (r._av().equals(name))
      {
        return r;
      }
    }

    return null;
  }

  public long _ydc()
  {
    return callTimeout;
  }

  public int _ood()
  {
    return maxTXRetries;
  }

  public EnvironmentEntry _hpb(String name)
  {
    if (environmentEntries == null)
    {
      return null;
    }

    Iterator it = environmentEntries.iterator();
    while (it.hasNext())
    {
      EnvironmentEntry r = (EnvironmentEntry) it.next();
      if (r._av().equals(name))
      {
        return r;
      }
    }

    return null;
  }

  /**
   * Handles one standard child element. Unknown names return false, so the caller decides what to
   * do with them. ejb-ref and ejb-local-ref build the same reference type and differ only by the
   * flag passed.
   */
  public boolean _rdc(Node node)
    throws InstantiationException
  {
    String nodeName = node.getNodeName();
    String value = XMLUtils.getStringValue(node);

    if (nodeName.equals("resource-ref"))
    {
      _vs(new ResourceReference(node));
    }
    else if (nodeName.equals("display-name"))
    {
      _bp(value);
    }
    else if (nodeName.equals("description"))
    {
      _by(value);
    }
    else if (nodeName.equals("small-icon"))
    {
      smallIcon = value;
    }
    else if (nodeName.equals("large-icon"))
    {
      largeIcon = value;
    }
    else if (nodeName.equals("ejb-name"))
    {
      _ba(value);
    }
    else if (nodeName.equals("ejb-class"))
    {
      _ko(value);
    }
    else if (nodeName.equals("security-role-ref"))
    {
      _pkc(new SecurityRoleReference(node));
    }
    else if (nodeName.equals("ejb-ref"))
    {
      _nj(new EJBReference(node, false));
    }
    else if (nodeName.equals("ejb-local-ref"))
    {
      _nj(new EJBReference(node, true));
    }
    else if (nodeName.equals("env-entry"))
    {
      _vq(new EnvironmentEntry(node));
    }
    else if (nodeName.equals("resource-env-ref"))
    {
      _amd(new ResourceEnvironmentReference(node));
    }
    else if (nodeName.equals("transaction-scope"))
    {
      _wcd(value);
    }
    else if (nodeName.equals("security-identity"))
    {
      _wdd(new _ec(node));
    }
    else return false;

    return true;
  }

  /**
   * Must run after _rdc has added the references. ejb-ref-mapping and env-entry-mapping are
   * ignored when the name is missing or unmatched. resource-ref-mapping requires the name and
   * looks in resource refs first, then resource-env refs.
   */
  public boolean _rec(Node node)
    throws InstantiationException
  {
    String nodeName = node.getNodeName();

    if(nodeName.equals("ejb-ref-mapping"))
    {
      String ref = XMLUtils._gc(node, "name");
      if (ref != null)
      {
        EJBReference r = _pgc(ref);
        if (r != null)
        {
          r._yub(node);
        }
      }
    }
    else if (nodeName.equals("resource-ref-mapping"))
    {
      String ref = XMLUtils._gc(node, "name");
      if (ref == null)
      {
        throw new InstantiationException(
          "resource-ref-mapping with missing name attribute");
      }

      ResourceEnvironmentReference r = _xh(ref);
      if (r == null)
      {
        r = _rfc(ref);
      }

      if (r != null)
      {
        r._yub(node);
      }
    }
    else if (nodeName.equals("env-entry-mapping"))
    {
      String ref = XMLUtils._gc(node, "name");
      if (ref != null)
      {
        EnvironmentEntry e = _hpb(ref);
        if (e != null)
        {
          e._yub(node);
        }
      }
    }
    else
    {
      return false;
    }

    return true;
  }

  public void _wcd(String scope)
  {
    transactionScope = scope;
  }

  public void _wdd(_ec securityIdentity)
  {
    this.securityIdentity = securityIdentity;
  }

  /*
   * <!ELEMENT transaction-type (#PCDATA)>
   */
  public void _bb(String type)
    throws InstantiationException
  {
    // 1 = bean-managed, 0 = container-managed
    if (type.equalsIgnoreCase("Bean"))
    {
      transactionType = 1;
    }
    else if (type.equalsIgnoreCase("Container"))
    {
      transactionType = 0;
    }
    else
    {
      throw new InvalidEJBAssemblyException(
        "Unknown transaction-type: " + type +
        " (must be either Bean or Container)", "17.3.6");
    }
  }

  public int _jp()
  {
    return transactionType;
  }

  public void _yn(SecurityRoleReference ref)
  {
    if (securityRoleReferences == null)
    {
      return;
    }
    securityRoleReferences.remove(ref);
    _do("securityRoleReferences", ref, null);
  }

  public _ec _ond()
  {
    return securityIdentity;
  }

  public boolean _omd()
  {
    return copyByValue;
  }

  public int _vi()
  {
    return maxInstances;
  }

  public void _ve(int maxInstances)
  {
    this.maxInstances = maxInstances;
  }

  /**
   * Decodes the stored wait: 10005 returns 5000 ms, 2500 returns 2500 ms.
   */
  public long _opd()
  {
    if (txRetryWait >= 10000)
    {
      return (txRetryWait - 10000) * 1000L;
    }

    return txRetryWait;
  }

  /**
   * Waits of 10 s or more keep only whole seconds: 25500 is stored as 10025 and comes back as
   * 25000. This lets long waits fit the int field.
   */
  public void _wed(long waitMillis)
  {
    if (waitMillis >= 10000)
    {
      waitMillis = 10000 + (waitMillis / 1000);
    }

    txRetryWait = (int) (waitMillis);
  }

  public void _wfd(boolean pass)
  {
    this.copyByValue = pass;
  }

  public void _wgd(long callTimeout)
  {
    this.callTimeout = callTimeout;
  }

  public void _whd(int maxTXRetries)
  {
    this.maxTXRetries = maxTXRetries;
  }

  /**
   * Copies only retry count, retry wait, call timeout and copy-by-value. References, maxInstances
   * and runAsUser are left unchanged.
   */
  public void _mi(BeanDescriptor baseClass)
  {
    this.maxTXRetries = baseClass.maxTXRetries;
    this.txRetryWait = baseClass.txRetryWait;
    this.callTimeout = baseClass.callTimeout;
    this.copyByValue = baseClass.copyByValue;
  }

  public void _qfb()
  {
  }

  public String _qed()
  {
    return runAsUser;
  }
}
