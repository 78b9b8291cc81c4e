/*
 * Models one EJB jar module and keeps its standard descriptor and its server-specific deployment
 * descriptor in step. parseMainNode and its section parsers turn the standard descriptor into bean
 * descriptors, security roles, method permissions, container transactions, dependents and
 * relationships. _la then reads the deployment descriptor and applies each entry to a bean, role
 * or dependent it looks up by name, so the standard descriptor has to be parsed first. Both
 * descriptors are written back as XML: _ld and _fy write the standard one, and _avb and _ytb write
 * the deployment one, stamping a version and a time that _pwb later compares to decide whether
 * redeployment is needed. At call time, _jr(beanName, method, ...) and _jp resolve the allowed
 * roles and the transaction attribute for a method, while _hxb links relationship roles to entity
 * beans and adds their cmr fields.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._an;
import com.dorbevel._ar;
import com.dorbevel._fv;
import com.dorbevel._gv;
import com.dorbevel._if;
import com.dorbevel._kv;
import com.dorbevel._pl;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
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
 * Implements EntityResolver so that resolveEntity sees every DTD reference during parsing and can
 * switch the package to EJB 2.0 output.
 */
public class EJBPackage extends ServerComponent
  implements EntityResolver, _fv
{
  /**
   * Read once, when the class loads, from the "force.redeployment" switch with a default of false;
   * when true, _pwb reports a redeployment for every package unless alwaysRedeploy already gave a
   * reason.
   */
  public static final boolean _neb = _kv._dib("force.redeployment", false);
  /**
   * Supplies the class loaders used here, and _pwb calls its _iic() when the previously generated
   * classes can no longer be loaded.
   */
  private _ar deployment;
  protected _an container;
  /**
   * Created by initDefaults, configured from a default-method-access mapping in _imd, and written
   * inside default-method-access by _ytb.
   */
  protected SecurityRole defaultSecurityRole;
  /**
   * Only set when a container is passed in; when null, _dqc and _ytb treat every role as belonging
   * to this package alone.
   */
  protected EnterpriseArchive application;
  protected String smallIcon;
  protected String largeIcon;
  /**
   * The only collection created eagerly; descriptor order is kept, which matters because _pwb
   * tests only the first bean's generated class.
   */
  protected List beans = new ArrayList();

  /**
   * Stays null until _pi adds a role; _jr() and _dqc handle the null case so callers never see it.
   */
  protected List securityRoles;

  protected List ejbClientJars;

  private List containerTransactions;

  private List methodPermissions;

  private boolean remote;

  /**
   * Set from the always-redeploy attribute through _kz and written back by _ytb, so the setting
   * survives each rewrite of the deployment descriptor.
   */
  private boolean alwaysRedeploy;

  private String dependentsDescription;

  private List dependents;

  /**
   * Becomes true when resolveEntity meets a DTD id containing "2_0" or when _pjc sets it; _ld uses
   * it to pick the DOCTYPE line.
   */
  protected boolean ejb2_0;

  protected String relationshipsDescription;

  protected List ejbEntityReferences;

  protected List ejbRelations;

  /**
   * Holds at most one exclude list; a second exclude-list element replaces the first.
   */
  protected ExcludeList excludeList;

  /**
   * Calls initDefaults before copying anything else, so the default role exists before any
   * parsing. A null loader is rejected with an InternalError, but the contexts are already applied
   * by then. A null container is allowed; application then stays null.
   */
  public EJBPackage(_an container, Context context, Context secondContext, ClassLoader loader, _ar deployment, boolean remote)
  {
    super(container == null ? null : (XMLServerConfig)container._be());

    initDefaults();
    this.remote = remote;
    this.deployment = deployment;
    _et(context);
    if (secondContext != null) {
      _fjb(secondContext);
    }
    if (loader == null) {
      throw new InternalError("Parent was null");
    }
    this.container = container;
    if (container != null)
      this.application = ((EnterpriseArchive)container._bj()._be());
  }

  /**
   * Resets securityRoles to null, so the only roles a fresh package has are those later added
   * through _pi; defaultSecurityRole uses a bracketed name that a descriptor role name is unlikely
   * to match.
   */
  protected void initDefaults()
  {
    this.defaultSecurityRole = new SecurityRole("<default-ejb-caller-role>");
    this.defaultSecurityRole._gv(true);
    this.securityRoles = null;
  }

  /**
   * Delegates to the deployment, so the package has no class loader of its own.
   */
  public ClassLoader _qcb()
  {
    return this.deployment._qcb();
  }

  public boolean _qbb()
  {
    return this.remote;
  }

  public _ar _mv()
  {
    return this.deployment;
  }

  /**
   * Returns a readable reason why the package must be redeployed, or null when the previous
   * deployment can be reused. Checks run in order and the first hit wins: forced switches, _otb(),
   * a stored deployment version other than "2.0.2" (for example "2.0.1" gives "New server version
   * detected"), a generated class that fails to load, a deployment descriptor newer than the
   * stored deployment time, an ejb-jar.xml newer than _ovb(), and finally each bean's own check
   * against that same time.
   */
  public String _pwb()
    throws IOException, InstantiationException
  {
    if (this.alwaysRedeploy) {
      return "Deployment forced by redeployment switch";
    }
    if (_neb) {
      return "Redeployment forced";
    }
    if (_otb()) {
      return "EJB-Jar was updated";
    }
    if ((_opb() == null) || (!"2.0.2".equals(_opb())))
    {
      return _opb() == null ? "No previous deployment found" : "New server version detected";
    }

    try {
      List beanList = _iy();
      // Loading the first bean's generated class shows whether the previous deployment is still usable
      if (!beanList.isEmpty()) {
        // Only the first bean is tested, so a stale class behind any later bean is not caught by
        // this step.
        BeanDescriptor firstBean = (BeanDescriptor)beanList.get(0);
        if ((firstBean instanceof ExposableBeanDescriptor)) {
          if (((ExposableBeanDescriptor)firstBean)._jfd() == null) {
            return "No complete previous deployment found";
          }
          // Initialising the class with the deployment's _jgd() loader makes any linkage failure
          // of the generated class surface here as a Throwable.
          Class.forName(((ExposableBeanDescriptor)firstBean)._jfd(), true, this.deployment._jgd());
        }

      }

    }
    catch (Throwable throwable)
    {
      // The stack trace is printed only when a file ../emd-ejb.jar exists relative to the working
      // directory; otherwise the failure is silent apart from the returned reason.
      if (new File("../emd-ejb.jar").exists()) {
        throwable.printStackTrace();
      }
      // Tells the deployment that its generated classes are out of date before the reason is
      // returned.
      this.deployment._iic();
      return "Classes were updated";
    }

    long modified;
    // An IOException while reading the timestamp is swallowed, so an unreadable timestamp never
    // forces a redeployment by itself and the later checks still run.
    if ((_fib() instanceof _gv)) {
    	try {
    		modified = ((_gv)_fib())._tr("orion-ejb-jar.xml");

    		if (modified > _iud()) {
    			return "orion-ejb-jar.xml had been updated since the previous deployment";
    		}
    	} catch (IOException e) {
    	}
    }
    // The ejb-jar.xml check and every bean's check share this baseline from _ovb(), while the
    // deployment descriptor check above compares against _iud().
    long deployedAt = _ovb();
    modified = _ifd("META-INF/ejb-jar.xml");
    if (modified > deployedAt) {
      return "ejb-jar.xml had been touched since the previous deployment";
    }
    Iterator iterator = _iy().iterator();
    while (iterator.hasNext()) {
      BeanDescriptor bean = (BeanDescriptor)iterator.next();

      String reason = bean._pwb(deployedAt);

      if (reason != null) {
        return reason;
      }
    }

    return null;
  }

  /**
   * Returns the modification time of a path inside _gm(), or 0 when _gm() is not a _gv or the read
   * fails; a 0 is never greater than a non-negative deployment time, so _pwb treats an unknown
   * time as unchanged.
   */
  public long _ifd(String path) {
    try {
      if ((_gm() instanceof _gv)) {
        return ((_gv)_gm())._tr(path);
      }
      return 0L;
    }
    catch (IOException e) {
    }
    return 0L;
  }

  /**
   * Unless _li is set, renders the deployment descriptor into memory and rebinds it under its file
   * name in _fib(), turning a NamingException into an InstantiationException that carries the
   * message; _hwb() runs in both cases. Rendering through _avb also resets deploymentVersion and
   * deploymentTime.
   */
  public void _ijc()
    throws IOException, InstantiationException
  {
    if (!_li) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(byteStream));
      _avb(writer);

      // The OutputStreamWriter buffers characters, so without this flush the byte array taken next
      // could be empty or cut short.
      writer.flush();

      byte[] bytes = byteStream.toByteArray();
      try {
        _fib().rebind("orion-ejb-jar.xml", bytes);
      }
      catch (NamingException e) {
        throw new InstantiationException(new StringBuffer().append("Error writing orion-descriptor: ").append(e.getMessage()).toString());
      }
    }

    _hwb();
  }

  /**
   * Does nothing when _gm() is not an _if.
   */
  public void _qgb() throws NamingException {
    if ((_gm() instanceof _if))
      ((_if)_gm())._qgb();
  }

  public _an _ap()
  {
    return this.container;
  }

  /**
   * Adds to result every exposable bean that passes all non-null filters; a null filter accepts
   * anything. local selects the local home and component names (_qpb, _xv) instead of the remote
   * ones (_gy, _gx), and a bean with no home for that view is skipped. For example, beanType
   * "session" with local true keeps session beans that have a local home and drops entity beans.
   * Exposable beans that are neither entity nor session beans pass any beanType.
   */
  public synchronized void _pgb(Collection result, String homeClass, String componentClass, String beanType, String beanName, boolean local)
  {
    Iterator iterator = _iy().iterator();
    while (iterator.hasNext())
    {
      BeanDescriptor bean = (BeanDescriptor)iterator.next();

      if ((bean instanceof ExposableBeanDescriptor)) {
        ExposableBeanDescriptor exposable = (ExposableBeanDescriptor)bean;

        if ((beanName == null) || (beanName.equals(exposable._av())))
        {
          if (local ? exposable._qpb() == null : exposable._gy() == null)
            continue;
          if (homeClass != null) {
            String home = local ? exposable._qpb() : exposable._gy();

            if (!home.equals(homeClass))
              continue;
          }
          if (componentClass != null) {
            String component = local ? exposable._xv() : exposable._gx();

            if (!component.equals(componentClass)) {
              continue;
            }
          }
          if ((exposable instanceof EntityBeanDescriptor)) {
            if ((beanType != null) && (!beanType.equalsIgnoreCase("Entity")))
              continue;
          }
          else if (((bean instanceof SessionBeanDescriptor)) && 
            (beanType != null) && (!beanType.equalsIgnoreCase("Session"))) {
            continue;
          }

          result.add(bean);
        }

      }

    }

  }

  /**
   * Matches on _iz(), not on _av() as _at does, and returns the first match in list order; beans
   * that are not exposable never match.
   */
  public synchronized BeanDescriptor _phb(String name)
  {
    Iterator iterator = _iy().iterator();
    while (iterator.hasNext()) {
      BeanDescriptor bean = (BeanDescriptor)iterator.next();

      if (((bean instanceof ExposableBeanDescriptor)) && 
        (((ExposableBeanDescriptor)bean)._iz().equals(name)))
      {
        return bean;
      }
    }

    return null;
  }

  public String toString()
  {
    // Falls back to a fixed label when _gm() is null.
    if (_gm() != null) {
      return _gm().toString();
    }
    return "EJB-package";
  }

  /**
   * Returns the live list, so a caller that changes it bypasses the _do calls made by _jb and _ja.
   */
  public List _iy()
  {
    return this.beans;
  }

  /**
   * Names for which XMLUtils._dob is true are skipped; known standard descriptor elements are
   * dispatched to their section parsers and everything else goes to the superclass.
   */
  public void parseMainNode(Node node) throws InstantiationException
  {
    String nodeName = node.getNodeName();
    if (!XMLUtils._dob(nodeName))
    {
      if (nodeName.equals("display-name")) {
        _bp(XMLUtils.getStringValue(node));
      }
      else if (nodeName.equals("description")) {
        _by(XMLUtils.getStringValue(node));
      }
      else if (nodeName.equals("small-icon")) {
        this.smallIcon = XMLUtils.getStringValue(node);
      }
      else if (nodeName.equals("large-icon")) {
        this.largeIcon = XMLUtils.getStringValue(node);
      }
      else if (nodeName.equals("enterprise-beans")) {
        _igd(node);
      }
      else if (nodeName.equals("assembly-descriptor")) {
        _ijd(node);
      }
      else if (nodeName.equals("ejb-client-jar")) {
        _od(XMLUtils.getStringValue(node));
      }
      else if (nodeName.equals("dependents")) {
        _iid(node);
      }
      else if (nodeName.equals("relationships"))
      {
        _ihd(node);
      }
      else
        super.parseMainNode(node);
    }
  }

  /**
   * Only always-redeploy is handled here; any value other than "true" in any letter case, null
   * included, turns it off.
   */
  public void _kz(String name, String value)
    throws InstantiationException
  {
    if (name.equals("always-redeploy"))
      this.alwaysRedeploy = "true".equalsIgnoreCase(value);
    else
      super._kz(name, value);
  }

  /**
   * Removing before adding keeps each jar once and moves a repeated one to the end: with [a, b],
   * adding a gives [b, a].
   */
  public void _od(String jar)
  {
    if (this.ejbClientJars == null) {
      this.ejbClientJars = new ArrayList();
    }
    this.ejbClientJars.remove(jar);
    this.ejbClientJars.add(jar);
    _do("clientJars", null, jar);
  }

  /**
   * _do is called even when the jar was not in the list.
   */
  public void _oc(String jar) {
    if (this.ejbClientJars == null) {
      return;
    }
    this.ejbClientJars.remove(jar);
    _do("clientJars", jar, null);
  }

  /**
   * Handles the sections of the deployment descriptor; these only adjust objects the standard
   * descriptor already created.
   */
  public void _la(Node node) throws InstantiationException
  {
    String nodeName = node.getNodeName();
    if (nodeName.equals("enterprise-beans"))
      _ild(node);
    else if (nodeName.equals("assembly-descriptor"))
      _imd(node);
    else if (nodeName.equals("dependents"))
      _ind(node);
    else
      super._la(node);
  }

  /**
   * Does not check for duplicates, so the same descriptor added twice appears twice.
   */
  public void _jb(BeanDescriptor bean) {
    this.beans.add(bean);
    _do("beans", null, bean);
  }

  public void _ja(BeanDescriptor bean) {
    this.beans.remove(bean);
    _do("beans", bean, null);
  }

  /**
   * Creates one descriptor per session, entity or message-driven child, in document order; any
   * other element aborts parsing with an InvalidEJBAssemblyException that carries "22.5".
   */
  public void _igd(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      if (!XMLUtils._dob(nodeName))
      {
        if (nodeName.equals("session"))
          _jb(new SessionBeanDescriptor(this, child));
        else if (nodeName.equals("entity"))
          _jb(new EntityBeanDescriptor(this, child));
        else if (nodeName.equals("message-driven"))
          _jb(new MessageDrivenBeanDescriptor(this, child));
        else
          throw new InvalidEJBAssemblyException(new StringBuffer().append("Unknown enterprise-beans subtag: ").append(nodeName).toString(), "22.5");
      }
    }
  }

  /**
   * Entity references are stored through _iwd, which calls no _do, while relations go through
   * _ixd; a description element replaces any earlier one.
   */
  public void _ihd(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      if (!XMLUtils._dob(nodeName))
      {
        if (nodeName.equals("ejb-entity-ref")) {
          _iwd(new EJBEntityReference(child, true));
        }
        else if (nodeName.equals("description")) {
          this.relationshipsDescription = XMLUtils.getStringValue(child);
        }
        else if (nodeName.equals("ejb-relation")) {
          _ixd(new EJBRelationship(child));
        }
        else
          throw new InstantiationException(new StringBuffer().append("Unknown dependents subtag: ").append(nodeName).toString());
      }
    }
  }

  /**
   * Each dependent element becomes a Dependent bound to this package; a later description replaces
   * an earlier one.
   */
  public void _iid(Node node) throws InstantiationException {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      if (!XMLUtils._dob(nodeName))
      {
        if (nodeName.equals("dependent"))
          _og(new Dependent(this, child));
        else if (nodeName.equals("description"))
          this.dependentsDescription = XMLUtils.getStringValue(child);
        else
          throw new InstantiationException(new StringBuffer().append("Unknown dependents subtag: ").append(nodeName).toString());
      }
    }
  }

  /**
   * Does not check for duplicates; _iod returns the first dependent with a given name.
   */
  public void _og(Dependent dependent) {
    if (this.dependents == null) {
      this.dependents = new ArrayList();
    }
    this.dependents.add(dependent);
    _do("dependents", null, dependent);
  }

  /**
   * Security roles pass through _pi, which drops duplicates, while permissions and transactions
   * are kept even if repeated.
   */
  public void _ijd(Node node) throws InstantiationException {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      if (!XMLUtils._dob(nodeName))
      {
        if (nodeName.equals("security-role"))
          _pi(new SecurityRole(child));
        else if (nodeName.equals("method-permission"))
          _bob(new MethodPermission(this, child));
        else if (nodeName.equals("container-transaction"))
          _bc(new ContainerTransaction(this, child));
        else if (nodeName.equals("exclude-list"))
          _ikd(new ExcludeList(child));
        else
          throw new InvalidEJBAssemblyException(new StringBuffer().append("Unknown assembly-descriptor subtag: ").append(nodeName).toString(), "22.5");
      }
    }
  }

  public void _ikd(ExcludeList excludeList)
  {
    this.excludeList = excludeList;
  }

  /**
   * Linear search by _av(), returning the first match or null.
   */
  public BeanDescriptor _at(String name) {
    if (this.beans != null) {
      Iterator iterator = this.beans.iterator();
      while (iterator.hasNext()) {
        BeanDescriptor bean = (BeanDescriptor)iterator.next();
        if (bean._av().equals(name))
          return bean;
      }
      return null;
    }
    return null;
  }

  /**
   * Each bean is moved to the target container and then gets _qfb(), one bean at a time and in
   * list order.
   */
  public void _kj(_an targetContainer, ApplicationInstallation installation) throws InstantiationException
  {
    Iterator iterator = this.beans.iterator();
    while (iterator.hasNext()) {
      BeanDescriptor bean = (BeanDescriptor)iterator.next();

      bean._kj(targetContainer);
      bean._qfb();
    }
  }

  /**
   * All four deployment tag names go to _ipd, which looks beans up by name only, so the tag kind
   * is not compared with the bean kind.
   */
  public void _ild(Node node) throws InstantiationException {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      if (!XMLUtils._dob(nodeName))
      {
        if ((nodeName.equals("entity-deployment")) || 
          (nodeName.equals("session-deployment")) || 
          (nodeName.equals("message-driven-deployment")) || 
          (nodeName.equals("ejb-deployment")))
        {
          _ipd(child);
        }
        else
          throw new InstantiationException(new StringBuffer().append("Unknown orion-ejb-jar subtag: '").append(nodeName).append("'").toString());
      }
    }
  }

  /**
   * A security-role-mapping needs a name attribute and a role already known to _dqc, otherwise
   * parsing fails. Because _dqc prefers the application's role of the same name, the mapping can
   * land on the application's role instead of this package's.
   */
  public void _imd(Node node) throws InstantiationException {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      if (!XMLUtils._dob(nodeName))
      {
        if (nodeName.equals("security-role-mapping")) {
          String roleName = XMLUtils._gc(child, "name");

          if (roleName == null) {
            throw new InstantiationException("security-role-mapping tag with missing 'name' attribute");
          }

          SecurityRole role = _dqc(roleName);

          if (role == null) {
            throw new InstantiationException(new StringBuffer().append("Unknown security-role in security-role-mapping: ").append(roleName).toString());
          }

          role._jhd(child);
        }
        else if (nodeName.equals("default-method-access")) {
          // If _jib finds no mapping node, the default role keeps its current settings.
          Node mappingNode = XMLUtils._jib(child, "security-role-mapping");

          if (mappingNode != null)
            this.defaultSecurityRole._yub(mappingNode);
        }
        else {
          throw new InstantiationException(new StringBuffer().append("Unknown assembly-descriptor subtag: ").append(nodeName).toString());
        }
      }
    }
  }

  /**
   * Unlike a security-role-mapping, a dependent-deployment naming an unknown dependent is silently
   * ignored; only a missing name attribute is an error.
   */
  public void _ind(Node node) throws InstantiationException {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String nodeName = child.getNodeName();
      if (!XMLUtils._dob(nodeName))
      {
        if (nodeName.equals("dependent-deployment")) {
          String dependentName = XMLUtils._gc(child, "name");

          if (dependentName == null) {
            throw new InstantiationException("dependent-deployment tag with missing 'name' attribute");
          }

          Dependent dependent = _iod(dependentName);

          if (dependent != null)
            dependent._yub(child);
        }
        else {
          throw new InstantiationException(new StringBuffer().append("Unknown dependents subtag: ").append(nodeName).toString());
        }
      }
    }
  }

  /**
   * Linear search by _av(), returning the first match or null.
   */
  public Dependent _iod(String name) {
    if (this.dependents != null) {
      for (int i = 0; i < this.dependents.size(); i++) {
        Dependent dependent = (Dependent)this.dependents.get(i);
        if (dependent._av().equals(name))
          return dependent;
      }
      return null;
    }
    return null;
  }

  /**
   * Takes the bean name from the name attribute, falling back to the ejb-name child; a missing
   * name or an unknown bean makes the entry a no-op instead of an error.
   */
  public void _ipd(Node node) throws InstantiationException {
    String name = XMLUtils._gc(node, "name");
    if (name == null) {
      name = XMLUtils._jhb(node, "ejb-name");
    }
    if (name == null)
      return;
    BeanDescriptor bean = _at(name);
    if (bean == null) {
      return;
    }
    bean._yub(node);
  }

  /**
   * Writes the XML header and DOCTYPE, then the whole document through _ytb with no indent.
   */
  public void _avb(PrintWriter writer) throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println("<!DOCTYPE orion-ejb-jar PUBLIC \"-//Dorbevel//DTD Enterprise JavaBeans 1.1 runtime//EN\" \"http://www.appserver.example/dtds/orion-ejb-jar.dtd\">");

    writer.println();
    _ytb(writer, "");
  }

  public void _ytb(PrintWriter writer, String indent) throws IOException
  {
    // The version written here is the same constant _pwb compares against, so a freshly written
    // descriptor passes that check.
    this.deploymentVersion = "2.0.2";
    // The stored time is two seconds ahead of now and written in hex; a clock of 1000 ms stores
    // 3000, written "bb8", so files touched within those two seconds do not count as newer in
    // _pwb's _iud() comparison.
    this.deploymentTime = (System.currentTimeMillis() + 2000L);
    writer.print(new StringBuffer().append(indent).append("<orion-ejb-jar deployment-version=\"").append(XMLUtils._fz(this.deploymentVersion)).append("\" deployment-time=\"").append(Long.toHexString(this.deploymentTime)).append('"').toString());
    if (this.alwaysRedeploy) {
      writer.print(" always-redeploy=\"true\"");
    }

    writer.println(">");
    writer.println(new StringBuffer().append(indent).append("\t<enterprise-beans>").toString());
    Iterator iterator = this.beans.iterator();
    while (iterator.hasNext())
    {
      BeanDescriptor bean = (BeanDescriptor)iterator.next();

      bean._ytb(writer, new StringBuffer().append(indent).append("\t\t").toString());
    }
    writer.println(new StringBuffer().append(indent).append("\t</enterprise-beans>").toString());

    writer.println(new StringBuffer().append(indent).append("\t<assembly-descriptor>").toString());
    // Goes through _jr(), so a package with no roles yields an empty assembly-descriptor apart
    // from the default access entry.
    iterator = _jr().iterator();
    while (iterator.hasNext()) {
      SecurityRole role = (SecurityRole)iterator.next();

      // Roles defined by the enclosing application are written there instead
      if ((this.application == null) || (this.application._dqc(role._av()) == null))
      {
        role._ytb(writer, new StringBuffer().append(indent).append("\t\t").toString());
      }
    }
    writer.println(new StringBuffer().append(indent).append("\t\t<default-method-access>").toString());
    this.defaultSecurityRole._ytb(writer, new StringBuffer().append(indent).append("\t\t\t").toString());
    writer.println(new StringBuffer().append(indent).append("\t\t</default-method-access>").toString());
    writer.println(new StringBuffer().append(indent).append("\t</assembly-descriptor>").toString());

    // _jad both decides whether the section is written and marks which dependents are referenced
    // by a relationship; only those marked ones are written.
    if ((this.dependents != null) && 
      (_jad()))
    {
      writer.println(new StringBuffer().append(indent).append("\t<dependents>").toString());
      iterator = this.dependents.iterator();
      while (iterator.hasNext()) {
        Dependent dependent = (Dependent)iterator.next();
        if (dependent._jid())
          dependent._ytb(writer, new StringBuffer().append(indent).append("\t\t").toString());
      }
      writer.println(new StringBuffer().append(indent).append("\t</dependents>").toString());
    }
    writer.println(new StringBuffer().append(indent).append("</orion-ejb-jar>").toString());
  }

  /**
   * Picks the deployment DTD when inDeploymentMode is set and the EJB 2.0 DTD otherwise.
   */
  public String _sz() {
    if (this.inDeploymentMode) {
      return "META-INF/orion-ejb-jar.dtd";
    }
    return "META-INF/ejb-jar_2_0.dtd";
  }

  /**
   * The DOCTYPE follows ejb2_0, so it should be set, either by parsing or through _pjc, before
   * writing.
   */
  public void _ld(PrintWriter writer) throws IOException {
    writer.println("<?xml version=\"1.0\"?>");
    if (this.ejb2_0)
      writer.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">");
    else {
      writer.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");
    }

    writer.println();
    _fy(writer, "");
  }

  /**
   * Writes the optional text elements first, then beans, then dependents and relationships only
   * when they have content, and the assembly descriptor last.
   */
  public void _fy(PrintWriter writer, String indent) throws IOException
  {
    writer.println(new StringBuffer().append(indent).append("<ejb-jar>").toString());
    if (_bu() != null)
      writer.println(new StringBuffer().append(indent).append("\t<description>").append(XMLUtils._fz(_bu())).append("</description>").toString());
    if (_bf() != null)
      writer.println(new StringBuffer().append(indent).append("\t<display-name>").append(XMLUtils._fz(_bf())).append("</display-name>").toString());
    if (this.smallIcon != null)
      writer.println(new StringBuffer().append(indent).append("\t<small-icon>").append(XMLUtils._fz(this.smallIcon)).append("</small-icon>").toString());
    if (this.largeIcon != null) {
      writer.println(new StringBuffer().append(indent).append("\t<large-icon>").append(XMLUtils._fz(this.largeIcon)).append("</large-icon>").toString());
    }

    _iqd(writer, new StringBuffer().append(indent).append("\t").toString());
    // A dependents description with no dependents still produces the section.
    if ((this.dependents != null) || (this.dependentsDescription != null)) {
      _ird(writer, new StringBuffer().append(indent).append("\t").toString());
    }
    if ((this.ejbRelations != null) || (this.ejbEntityReferences != null) || (this.relationshipsDescription != null))
    {
      _isd(writer, new StringBuffer().append(indent).append("\t").toString());
    }

    _itd(writer, new StringBuffer().append(indent).append("\t").toString());

    writer.println("</ejb-jar>");
  }

  /**
   * Always written, even when the package has no beans.
   */
  public void _iqd(PrintWriter writer, String indent) throws IOException {
    writer.println(new StringBuffer().append(indent).append("<enterprise-beans>").toString());
    XMLUtils._lo(this.beans, writer, new StringBuffer().append(indent).append("\t").toString());
    writer.println(new StringBuffer().append(indent).append("</enterprise-beans>").toString());
  }

  public void _ird(PrintWriter writer, String indent) throws IOException {
    writer.println(new StringBuffer().append(indent).append("<dependents>").toString());
    if (this.dependentsDescription != null)
      writer.println(new StringBuffer().append(indent).append("\t<description>").append(XMLUtils._fz(this.dependentsDescription)).append("</description>").toString());
    if (this.dependents != null)
      XMLUtils._lo(this.dependents, writer, new StringBuffer().append(indent).append("\t").toString());
    writer.println(new StringBuffer().append(indent).append("</dependents>").toString());
  }

  public void _isd(PrintWriter writer, String indent) throws IOException {
    writer.println(new StringBuffer().append(indent).append("<relationships>").toString());
    if (this.relationshipsDescription != null)
      writer.println(new StringBuffer().append(indent).append("\t<description>").append(XMLUtils._fz(this.relationshipsDescription)).append("</description>").toString());
    if (this.ejbEntityReferences != null)
    {
      XMLUtils._lo(this.ejbEntityReferences, writer, new StringBuffer().append(indent).append("\t").toString());
    }
    if (this.ejbRelations != null)
      XMLUtils._lo(this.ejbRelations, writer, new StringBuffer().append(indent).append("\t").toString());
    writer.println(new StringBuffer().append(indent).append("</relationships>").toString());
  }

  /**
   * Roles come first, then permissions, transactions and the exclude list, each only when present.
   */
  public void _itd(PrintWriter writer, String indent) throws IOException
  {
    writer.println(new StringBuffer().append(indent).append("<assembly-descriptor>").toString());
    XMLUtils._lo(_jr(), writer, new StringBuffer().append(indent).append("\t").toString());
    if (this.methodPermissions != null) {
      XMLUtils._lo(this.methodPermissions, writer, new StringBuffer().append(indent).append("\t").toString());
    }
    if (this.containerTransactions != null) {
      XMLUtils._lo(this.containerTransactions, writer, new StringBuffer().append(indent).append("\t").toString());
    }
    if (this.excludeList != null) {
      this.excludeList._fy(writer, new StringBuffer().append(indent).append("\t").toString());
    }
    writer.println(new StringBuffer().append(indent).append("</assembly-descriptor>").toString());
  }

  /**
   * The root must be orion-ejb-jar in deployment mode and ejb-jar otherwise, compared without
   * regard to case.
   */
  public void _lc(String rootName) throws InstantiationException
  {
    if (this.inDeploymentMode) {
      if (!rootName.equalsIgnoreCase("orion-ejb-jar"))
        throw new InstantiationException("orion-ejb-jar file expected");
    }
    else if (!rootName.equalsIgnoreCase("ejb-jar"))
      throw new InstantiationException("ejb-jar file expected");
  }

  public String _opb()
  {
    return this.deploymentVersion;
  }

  /**
   * Falls back to a fixed name when no name was set.
   */
  public String _av() {
    String name = super._av();
    if (name != null) {
      return name;
    }
    return "Generic EJBJar";
  }

  /**
   * Duplicates are judged by SecurityRole equality through List.contains, and a rejected duplicate
   * produces no _do call.
   */
  public void _pi(SecurityRole role) {
    if (this.securityRoles == null) {
      this.securityRoles = new ArrayList();
    }
    if (this.securityRoles.contains(role))
    {
      return;
    }this.securityRoles.add(role);
    _do("securityRoles", null, role);
  }

  public List _jr() {
    if (this.securityRoles == null) {
      return Collections.EMPTY_LIST;
    }
    return this.securityRoles;
  }

  /**
   * The application is only asked once this package has a role of that name, and its role then
   * wins. With "admin" in both, the application's role is returned; a name held only by the
   * application gives null.
   */
  public SecurityRole _dqc(String name) {
    if (this.securityRoles == null) {
      return null;
    }
    for (int i = 0; i < this.securityRoles.size(); i++) {
      SecurityRole role = (SecurityRole)this.securityRoles.get(i);

      if (role._av().equals(name)) {
        // A role of the same name in the enclosing application takes precedence
        SecurityRole applicationRole = this.application == null ? null : this.application._dqc(name);

        if (applicationRole != null) {
          return applicationRole;
        }
        return role;
      }
    }

    return null;
  }

  public List _ob()
  {
    if (this.ejbClientJars == null) {
      return Collections.EMPTY_LIST;
    }
    return this.ejbClientJars;
  }

  /**
   * Returns null when no permission matches the method, the empty list when it is excluded or when
   * a matching permission's _jjd() is true, and otherwise the roles of every matching permission.
   * Any positive _kpb score counts, unlike _jp, which keeps only the best. The result may be a
   * permission's own list, so callers must not modify it.
   */
  public List _jr(String beanName, Method method, boolean homeMethod, boolean localMethod)
  {
    List roles = null;
    boolean shared = true;

    if (this.excludeList != null) {
      for (int i = 0; i < this.excludeList._aq().size(); i++) {
        if (((MethodDescriptor)this.excludeList._aq().get(i))._kpb(beanName, method, homeMethod, localMethod) > 0)
        {
          // An excluded method returns a new empty list, while the _jjd() case returns
          // Collections.EMPTY_LIST.
          return new ArrayList();
        }
      }
    }
    if (this.methodPermissions != null) {
      for (int i = 0; i < this.methodPermissions.size(); i++) {
        MethodPermission permission = (MethodPermission)this.methodPermissions.get(i);

        if (permission._kpb(beanName, method, homeMethod, localMethod) > 0)
        {
          if (permission._jjd())
            return Collections.EMPTY_LIST;
          // The first match whose role list is not EMPTY_LIST is used directly. A later match
          // copies it before appending, so P1 with [a, b] and P2 with [b, c] give a new [a, b, c]
          // and leave P1's list untouched.
          if ((roles != null) || (permission._iu() == Collections.EMPTY_LIST))
          {
            // Copy before merging so that a permission's own role list is never modified
            if (shared) {
              // The copy is made only once; after that, shared is false and later matches append
              // to the same private list.
              roles = roles == null ? new ArrayList() : new ArrayList(roles);

              shared = false;
            }
            for (int j = 0; j < permission._iu().size(); j++) {
              String roleName = (String)permission._iu().get(j);

              if (roles == null)
                roles = new ArrayList();
              else if (roles.contains(roleName)) {
                continue;
              }
              roles.add(roleName);
            }
          }
          else
          {
            roles = permission._iu();
          }
        }
      }return roles;
    }return roles;
  }

  /**
   * Starts from attribute 4 and keeps the attribute of the transaction with the highest positive
   * _kpb score; on a tie the earlier one stays. With scores 1 then 2 the second wins, and with 2
   * then 2 the first does.
   */
  public int _jp(String beanName, Method method, boolean homeMethod, boolean localMethod)
  {
    int attribute = 4;
    int bestMatch = 0;

    if (this.containerTransactions != null) {
      for (int i = 0; i < this.containerTransactions.size(); i++) {
        ContainerTransaction transaction = (ContainerTransaction)this.containerTransactions.get(i);

        int match = transaction._kpb(beanName, method, homeMethod, localMethod);
        if (match > bestMatch) {
          attribute = transaction._jp();
          bestMatch = match;
        }
      }
      return attribute;
    }
    return attribute;
  }

  public List _vsc()
  {
    if (this.containerTransactions == null) {
      return Collections.EMPTY_LIST;
    }
    return this.containerTransactions;
  }

  public List _bmb() {
    if (this.methodPermissions == null) {
      return Collections.EMPTY_LIST;
    }
    return this.methodPermissions;
  }

  /**
   * Unlike _bob, there is no matching remove method here.
   */
  public void _bc(ContainerTransaction transaction)
  {
    if (this.containerTransactions == null) {
      this.containerTransactions = new ArrayList();
    }
    this.containerTransactions.add(transaction);
    _do("containerTransactions", null, transaction);
  }

  public void _bob(MethodPermission permission) {
    if (this.methodPermissions == null) {
      this.methodPermissions = new ArrayList();
    }
    this.methodPermissions.add(permission);
    _do("methodPermissions", null, permission);
  }

  /**
   * _do is called even when the permission was not in the list.
   */
  public void _bnb(MethodPermission permission) {
    if (this.methodPermissions == null) {
      return;
    }
    this.methodPermissions.remove(permission);
    _do("methodPermissions", permission, null);
  }

  /**
   * Returns the time last stored by _ytb; _pwb compares deployment descriptor changes against this
   * value.
   */
  public long _iud() {
    return this.deploymentTime;
  }

  public SecurityRole _ivd() {
    return this.defaultSecurityRole;
  }

  public String _ayb() {
    return "META-INF";
  }

  public String _awb() {
    return "META-INF/ejb-jar.xml";
  }

  public String _axb() {
    return "orion-ejb-jar.xml";
  }

  /**
   * Any "2_0" in either id turns ejb2_0 on; nothing here turns it back off, and actual resolution
   * is left to the superclass.
   */
  public InputSource resolveEntity(String publicId, String systemId)
  {
    if (((systemId != null) && (systemId.indexOf("2_0") >= 0)) || ((publicId != null) && (publicId.indexOf("2_0") >= 0)))
    {
      this.ejb2_0 = true;
    }
    return super.resolveEntity(publicId, systemId);
  }

  public boolean _pic() {
    return this.ejb2_0;
  }

  public List _ju() {
    if (this.dependents == null) {
      return Collections.EMPTY_LIST;
    }
    return this.dependents;
  }

  /**
   * Unlike the other add methods, this one makes no _do call.
   */
  public void _iwd(EJBEntityReference reference) {
    if (this.ejbEntityReferences == null) {
      this.ejbEntityReferences = new ArrayList();
    }
    this.ejbEntityReferences.add(reference);
  }

  public void _ixd(EJBRelationship relationship) {
    if (this.ejbRelations == null) {
      this.ejbRelations = new ArrayList();
    }
    this.ejbRelations.add(relationship);
    _do("relations", null, relationship);
  }

  /**
   * _do is only called when something was actually removed.
   */
  public boolean _iyd(EJBRelationship relationship) {
    if (this.ejbRelations != null) {
      boolean removed = this.ejbRelations.remove(relationship);

      if (removed)
        _do("relations", relationship, null);
      return removed;
    }

    return false;
  }

  public List _izd() {
    if (this.ejbRelations == null) {
      return Collections.EMPTY_LIST;
    }
    return this.ejbRelations;
  }

  /**
   * Matches on _fx(), not on _av() as _iod does.
   */
  public Dependent _hvc(String name)
  {
    if (this.dependents != null) {
      for (int i = 0; i < this.dependents.size(); i++) {
        if (name.equals(((Dependent)this.dependents.get(i))._fx())) {
          return (Dependent)this.dependents.get(i);
        }
      }
      return null;
    }
    return null;
  }

  public void _pjc(boolean ejb2_0)
  {
    this.ejb2_0 = ejb2_0;
  }

  /**
   * _do is called even when the role was not in the list.
   */
  public void _eac(SecurityRole role)
  {
    if (this.securityRoles == null) {
      return;
    }
    this.securityRoles.remove(role);
    _do("securityRoles", role, null);
  }

  /**
   * First clears every dependent's flag with _jkd(false), then marks each dependent named as the
   * source of either role of any relation, and returns whether any was marked. With dependents but
   * no relations, all flags end up cleared and false is returned.
   */
  public boolean _jad()
  {
    boolean used = false;

    if ((this.dependents == null) || (this.dependents.isEmpty())) {
      return used;
    }
    Iterator iterator = this.dependents.iterator();
    while (iterator.hasNext()) {
      Dependent dependent = (Dependent)iterator.next();
      dependent._jkd(false);
    }

    if ((this.ejbRelations == null) || (this.ejbRelations.isEmpty()))
      return used;
    Iterator relationIterator;
    for (relationIterator = this.ejbRelations.iterator(); relationIterator.hasNext(); ) {
      EJBRelationship relationship = (EJBRelationship)relationIterator.next();
      // The non-short-circuit | makes sure both roles of every relation are processed even after a
      // mark has already been found.
      used = (used | markRoleDependents(relationship._ix())) | markRoleDependents(relationship._cyd());
    }

    return used;
  }

  /**
   * Roles whose _wn() is true, and sources without a _jld() name, are skipped; otherwise the named
   * dependent, if found, is flagged as used.
   */
  protected boolean markRoleDependents(EJBRelationshipRole role)
  {
    if (role._wn())
      return false;
    if ((role._xyb() == null) || (role._xyb()._jld() == null))
    {
      return false;
    }Dependent dependent = _iod(role._xyb()._jld());

    if (dependent != null) {
      dependent._jkd(true);
      return true;
    }

    return false;
  }

  /**
   * Matches entity beans on _je(), not on _av(); other bean kinds never match.
   */
  public EntityBeanDescriptor _fqd(String name)
  {
    Iterator iterator = this.beans.iterator();
    while (iterator.hasNext()) {
      Object bean = iterator.next();
      if (((bean instanceof EntityBeanDescriptor)) && 
        (name.equals(((EntityBeanDescriptor)bean)._je())))
      {
        return (EntityBeanDescriptor)bean;
      }
    }
    return null;
  }

  /**
   * For each relation, both roles get the cascade-delete check, then source resolution, then
   * target resolution. Target resolution reads the role source's _xzb() entity, so it runs after
   * both sources are resolved.
   */
  protected void _hxb()
    throws InstantiationException
  {
    if (this.ejbRelations == null) {
      return;
    }
    for (int i = 0; i < this.ejbRelations.size(); i++) {
      EJBRelationship relationship = (EJBRelationship)this.ejbRelations.get(i);

      validateCascadeDelete(relationship._ix());
      validateCascadeDelete(relationship._cyd());

      resolveRelationshipSource(relationship._ix());
      resolveRelationshipSource(relationship._cyd());

      resolveRelationshipTarget(relationship._ix());
      resolveRelationshipTarget(relationship._cyd());
    }
  }

  /**
   * Rejects a role that has _cwd() set while its peer role has _wn() set; the message names the
   * relation or says "unnamed" when it has no description.
   */
  protected void validateCascadeDelete(EJBRelationshipRole role) throws InstantiationException
  {
    if ((role._cwd()) && (role._xvb()._wn()))
    {
      throw new InvalidEJBAssemblyException(new StringBuffer().append("Cannot enable cascade-delete for a relationship-role who's peer relationship role has a multiplicity of 'Many' for relationship '").append(role._cvd()._bu() == null ? "unnamed" : role._cvd()._bu()).append("'").toString(), null);
    }
  }

  /**
   * The source must name a bean known to _at, and that bean must be an entity; otherwise the
   * assembly is rejected with "10.3.13". An entity without a local view whose peer role has a cmr
   * field only produces a warning on standard error.
   */
  protected void resolveRelationshipSource(EJBRelationshipRole role) throws InstantiationException {
    AbstractDescribable source = _at(role._xyb()._av());

    if (source == null) {
      throw new InvalidEJBAssemblyException(new StringBuffer().append("Unknown relationship-role-source target in relationship role '").append(role._av()).append("': '").append(role._xyb()._av()).append("', no entity corresponding to that ejb-name").toString(), "10.3.13");
    }

    if (!(source instanceof EntityBeanDescriptor)) {
      throw new InvalidEJBAssemblyException(new StringBuffer().append("Illegal relationship-role-source target in relationship role '").append(role._av()).append("': '").append(role._xyb()._av()).append("', it's not an entity").toString(), "10.3.13");
    }

    if ((((EntityBeanDescriptor)source)._xv() == null) && (role._xvb()._yab() != null))
    {
      System.err.println(new StringBuffer().append("Warning: cmr-fields can only contain local reference content per the EJB 2.0 specification, entity '").append(source._av()).append("' does not have a local view but is the target type of a relationship-role's content.").toString());
    }

    EntityBeanDescriptor entity = (EntityBeanDescriptor)source;
    role._xyb()._jmd(entity);
  }

  /**
   * Ensures this role has a cmr field and adds a matching ContainerManagedField to its source
   * entity, rejecting name clashes with existing fields.
   */
  protected void resolveRelationshipTarget(EJBRelationshipRole role)
    throws InstantiationException
  {
    EntityBeanDescriptor entity = (EntityBeanDescriptor)role._xyb()._xzb();

    // At least one side must declare a cmr field; when only the peer does, a name is derived for
    // this side.
    if (role._yab() == null) {
      if (role._xvb()._yab() == null) {
        throw new InstantiationException("At least one side of an ejb-relationship must have a defined cmr-field");
      }

      // Derive a cmr-field name for the side that does not declare one
      String baseName = entity._je() == null ? entity._av() : entity._je();

      // Dots are replaced so that a qualified name like a.b.Order becomes a_b_Order before
      // _pl._tyc shapes it.
      if (baseName.indexOf('.') >= 0) {
        baseName = baseName.replace('.', '_');
      }
      String fieldName = _pl._tyc(baseName);

      // If the derived name is already a field of the entity, the peer's source name and cmr field
      // name are joined instead: source "com.x.Order" with cmr "lines" gives "com_x_Order_lines".
      if (entity._oh(fieldName, entity) != null)
      {
        fieldName = new StringBuffer().append(role._xvb()._xyb()._av().replace('.', '_')).append('_').append(role._xvb()._yab()._av()).toString();
      }

      role._cxd(new ContainerManagedRelation(fieldName, null, true));
    }

    ContainerManagedField field = entity._oh(role._yab()._av(), entity);

    // An existing field with no _xvb() is a plain cmp field and gives a name-clash error;
    // otherwise the entity is already the target of another relationship role.
    if (field != null) {
      if (field._xvb() == null) {
        throw new InvalidEJBAssemblyException(new StringBuffer().append("'").append(entity._av()).append("' has both a cmp-field and a cmr-field by the name of '").append(role._yab()._av()).append("', nameclash detected").toString(), null);
      }

      throw new InvalidEJBAssemblyException(new StringBuffer().append("'").append(entity._av()).append("' is a target in more than one relationship role, can only be the target of one relationship role at a time, the relationship roles are '").append(role._bu() == null ? "undescribed" : role._bu()).append("' in the relation '").append(role._cvd()._bu() == null ? "unnamed" : role._cvd()._bu()).append("' and '").append(field._xvb()._xvb()._bu() == null ? "undescribed" : field._xvb()._xvb()._bu()).append("' in relationship '").append(field._xvb()._xvb()._cvd()._bu() == null ? "unnamed" : field._xvb()._xvb()._cvd()._bu()).append("'").toString(), null);
    }

    if (entity._oh(role._yab()._av(), entity) != null) {
      throw new InvalidEJBAssemblyException(new StringBuffer().append("'").append(entity._av()).append("' has both a cmp-field and a cmr-field by the name of '").append(role._yab()._av()).append("', nameclash detected").toString(), null);
    }

    // The new field and the role point at each other before the field is added to the entity.
    field = new ContainerManagedField(null, entity, role._yab()._av());

    field._jnd(role);
    role._yab()._jmd(field);

    entity._oi(field);

    if ((role._yab() == null) && (role._xvb()._wn()) && (!role._wn()))
    {
      throw new InstantiationException(new StringBuffer().append("No cmr-field defined for collection side of relationship for ejb-relation '").append(role._cvd()._bu()).append("'").toString());
    }
  }

  /**
   * Calls _qfb() on every bean in list order.
   */
  public void _qfb()
  {
    if (this.beans != null) {
      for (int i = 0; i < this.beans.size(); i++) {
        ((BeanDescriptor)this.beans.get(i))._qfb();
      }
      return;
    }
  }
}
