/*
 * Models one session bean as read from deployment descriptors: the constructor walks the children
 * of a session element, while applyAttribute and parseDeployment take the session-deployment
 * settings. The same fields are written back out by writeXml and writeDeployment, and createHome
 * turns them into a configured home object loaded through the given class loader. The stateful
 * flag chooses the meaning of the timeout settings, so it should be set before applyAttribute
 * receives timeout or cache-timeout. validate checks that the bean class is a
 * javax.ejb.SessionBean.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._an;
import com.dorbevel._anb;
import com.dorbevel._mm;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SessionBeanDescriptor extends ExposableBeanDescriptor
{
  /**
   * <code>true</code>, if stateful session bean.
   **/
  protected boolean stateful = true;

  /**
   * Replication type:
   *
   * <ul>
   *  <li><code>0</code>, none (default)</li>
   *  <li><code>1</code>, file</li>
   *  <li><code>2</code>, cluster</li>
   * </ul>
   **/
  protected int replicationType = 0;

  /**
   * Timeout in Seconds.
   **/
  protected int timeout = 30 * 60;

  /**
   * Timeout in seconds for caching stateless session beans.
   **/
  protected int cacheTimeout = 60; // sec

  /**
   * Filename to use for persistence of this bean, as read from the
   * session-deployment-descriptor. By default it is null which
   * means "use the ejb-name"; "[NONE]" means no persistence file.
   **/
  protected String persistenceFilename;

  public SessionBeanDescriptor(EJBPackage jar)
  {
    super(jar);
  }

  /**
   * Throws on the first child that is not session-type or transaction-type and is also rejected by
   * super._rdc.
   */
  public SessionBeanDescriptor(EJBPackage jar, Node base)
    throws InstantiationException
  {
    super(jar);

    NodeList others = base.getChildNodes();
    for (int i=0;i<others.getLength();i++)
    {
      Node other = others.item(i);
      String elem = other.getNodeName();

      if(XMLUtils._dob(elem))
        continue;

      String v = XMLUtils.getStringValue(other);

      // Only "Stateless", in any case, yields false; "Stateful" or a misspelled value both yield a
      // stateful bean.
      if (elem.equals("session-type"))
        setStateful(! v.equalsIgnoreCase("Stateless"));
      else if (elem.equals("transaction-type"))
        _bb(v);
      else if(!super._rdc(other))
        throw new InvalidEJBAssemblyException(
          "Unknown session subtag: " + elem,
          "22.5"
        );
    }

    // Checked after the loop because the ejb-name child may appear anywhere among the children.
    if (_av() == null)
      throw new InvalidEJBAssemblyException(
        "session tag with missing ejb-name subtag",
        "22.5"
      );
  }

  public void setStateful(boolean b)
  {
    stateful = b;
  }

  public boolean isStateful()
  {
    return stateful;
  }

  public AbstractEJBHome createHome(_an container, ClassLoader cl)
    throws InstantiationException
  {
    try
    {
      // This NullPointerException is caught below and rethrown as an InstantiationException naming
      // its class and message.
      if (_jfd() == null)
        throw new NullPointerException("home-wrapper classname was null");

      AbstractEJBHome result =
        (AbstractEJBHome)
        Class.forName(_jfd(), true, cl).
          newInstance();
      result._lu(container, jar._mv(), _qgd());

      // 1 = bean-managed transactions
      result._qmd(_jp() != 1);
      result.setTransactionManager(container._bj()._bk()._hhc());
      result.setMetaData(new DorbevelEJBMetaData(
        result,
        _ow(),
        _ov(),
        null,
        true,
        isStateful(),
        0,
        0));

      result._evc(_iz());

      // The security-identity role must exist in the jar. The run-as identity is then the user
      // named by _qed() if that is set, otherwise an _anb built from the role.
      if (_ond() != null
        && _ond()._jsc() != null)
      {
        SecurityRole role = jar._dqc(_ond()._jsc());
        if (role == null)
          throw new InvalidEJBAssemblyException(
            "No role named '" + _ond()._jsc() + "'" +
            " as specified in security-identity"+
            " found in " +
            jar,
            "22.5"
          );

        if (_qed() != null)
        {
          result._qfd(
            container._bj()._drb().getUser(_qed()));
        }
        else
          result._qfd(new _anb(role));
      }

      // The casts assume the loaded home class matches the stateful flag; a mismatch raises
      // ClassCastException, which the generic catch converts. Seconds are widened to long before
      // multiplying, e.g. 1800 becomes 1800000 ms, so large values cannot overflow int.
      if (stateful)
      {
        // stateful timeout
        ((StatefulSessionEJBHome)result)._ve =
          (long)timeout * 1000;
      }
      else
      {
        // stateless timeout
        ((StatelessSessionEJBHome)result)._vg(
          (long)cacheTimeout * 1000);
      }
      return result;
    }
    catch(InstantiationException e)
    {
      // InstantiationException passes through as is; every other exception is logged through
      // jar._ap()._bj()._im and replaced below.
      throw e;
    }
    catch(Exception e)
    {
      jar._ap()._bj()._im(
        "Error creating home instance for " + _av(), e);
      throw new InstantiationException(
        "Error creating home instance: " +
        e.getClass().getName() +
        " (" +e.getMessage()+ ")"
      );
    }
  }

  public void writeXml(PrintWriter p, String ind)
    throws IOException
  {
    p.println(ind + "<session>");
    super._fy(p, ind);
    p.println(ind + "\t<session-type>" +
      (stateful ? "Stateful" : "Stateless") +
      "</session-type>");
    // Only transactionType 1 is written as Bean; every other value is written as Container.
    p.println(ind + "\t<transaction-type>" +
      (transactionType == 1 ? "Bean" : "Container") +
      "</transaction-type>");

    if (transactionScope != null
      && transactionScope.equalsIgnoreCase("Local"))
    {
      p.println(ind + "\t<transaction-scope>Local</transaction-scope>");
    }

    XMLUtils._lo(_pg(), p, ind + "\t");

    if (ejbReferences != null)
    {
      // Sorts the list in place, so the stored order of ejbReferences changes as a side effect of
      // writing.
      Collections.sort(ejbReferences);
      XMLUtils._lo(_nh(), p, ind + "\t");
    }

    XMLUtils._lo(_bwb(), p, ind + "\t");

    if (securityIdentity != null)
      securityIdentity._fy(p, ind+"\t");

    XMLUtils._lo(_mh(), p, ind + "\t");
    XMLUtils._lo(_kzc(), p, ind + "\t");
    p.println(ind + "</session>");
  }

  public void writeDeployment(PrintWriter p, String ind)
    throws IOException
  {
    // Timeouts are written only when they differ from their defaults, and only the one that fits
    // the stateful flag. Negative values are written as "never", which applyAttribute parses back
    // to -1.
    p.print(ind + "<session-deployment" + super._qhd().toString());

    if (stateful)
    {
      if (timeout != 30 * 60)
        p.print(" timeout=\"" +
                (timeout < 0 ? "never" : String.valueOf(timeout))+"\"");
    }
    else
    {
      if (cacheTimeout != 60)
        p.print(
          " cache-timeout=\"" +
          (cacheTimeout < 0 ? "never" : String.valueOf(cacheTimeout)) +
          "\""
        );
    }

    // When the field is null the getter returns _iz(), so an explicit filename is still written; a
    // getter result of null is written as [NONE] so it survives a reread.
    if (getPersistenceFilename() != null)
    {
      p.print(" persistence-filename=\"" +
              XMLUtils._fz(getPersistenceFilename()) +
              "\"");
    }
    else
    {
      p.print(" persistence-filename=\"[NONE]\"");
    }

    if (replicationType != 0)
    {
      p.print(" replication=\"" + replicationTypeName(replicationType) + "\"");
    }

    // Self-closing only when both _nh() and _mh() are empty; otherwise super._ytb writes the
    // nested content.
    if (_nh().isEmpty()
      && _mh().isEmpty())
    {
      p.println(" />");
    }
    else
    {
      p.println(">");
      super._ytb(p, ind);
      p.println(ind + "</session-deployment>");
    }
  }

  /**
   * A timeout attribute on a stateless bean is ignored silently, while cache-timeout on a stateful
   * bean throws.
   */
  public void applyAttribute(String name, String value)
    throws InstantiationException
  {
    if (name.equals("replication"))
    {
      replicationType = parseReplicationType(value);
    }
    else if (name.equals("persistence-filename"))
    {
      persistenceFilename = value;
    }
    else if (name.equals("timeout"))
    {
      if (stateful)
      {
        if (value.equalsIgnoreCase("never"))
        {
          timeout = -1;
        }
        else
        {
          try
          {
            timeout = Integer.parseInt(value);
          }
          catch(NumberFormatException e)
          {
            throw new InstantiationException(
              "Illegal timeout value: '" + value + "', must be numeric or 'never'"
            );
          }
        }
      }
    }
    else if (name.equals("cache-timeout"))
    {
      if (stateful)
        throw new InstantiationException(
          "Attribute 'cache-timeout' only applies to stateless session beans (not stateful)"
        );

      if (value.equalsIgnoreCase("never"))
      {
        cacheTimeout = -1;
      }
      else
      {
        try
        {
          cacheTimeout = Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
          throw new InstantiationException(
            "Illegal cache-timeout value: '" +
            value +
            "', must be numeric or 'never'"
          );
        }
      }
    }
    else
    {
      // Any name not handled here goes to the superclass.
      super._qwc(name, value);
    }
  }

  public void parseDeployment(Node nd)
    throws InstantiationException
  {
    // Runs super._yub first; then every child not skipped by _dob must be accepted by super._rec,
    // or parsing fails.
    super._yub(nd);

    // See if we have nested data
    NodeList data = nd.getChildNodes();
    if (data == null)
      return;

    for (int i=0;i<data.getLength();i++)
    {
      Node n = data.item(i);

      String name = n.getNodeName();

      if (XMLUtils._dob(name))
      {
        continue;
      }
      else
        if (!super._rec(n))
        {
          throw new InstantiationException("Unknown session-deployment tag: "+name);
        }
    }
  }

  /**
   * Three cases: a null field returns _iz(); "[NONE]" in any case returns null; anything else
   * returns the field unchanged.
   */
  public String getPersistenceFilename()
  {
    if (persistenceFilename == null)
    {
      return _iz();
    }
    else
    {
      if (persistenceFilename.equalsIgnoreCase("[NONE]"))
        return null;
      else
        return persistenceFilename;
    }
  }

  /**
   * Filled lazily by validate. Without synchronization two callers may both load the class, but
   * both store the same Class.
   */
  static Class sessionBeanClass;

  public void validate(_mm xc)
    throws InstantiationException
  {
    super._kj(xc);

    Class c = sessionBeanClass;
    if (c == null)
    {
      try
      {
        c = Class.forName("javax.ejb.SessionBean");
      }
      catch(ClassNotFoundException e)
      {
        // Rethrown as an Error, so it needs no throws clause and is not wrapped as an assembly
        // error.
        throw new NoClassDefFoundError(e.getMessage());
      }

      sessionBeanClass = c;
    }

    // Passes when ejbClass is SessionBean itself or any subtype of it.
    if (!c.isAssignableFrom(ejbClass))
    {
      throw new InvalidEJBAssemblyException(
        ejbClassName +
        " does not implement javax.ejb.SessionBean",
        "7.10.2"
      );
    }
  }

  /**
   * Case-insensitive, e.g. "FILE" gives 1; any other text, including an empty string, throws.
   */
  public int parseReplicationType(String name)
    throws InstantiationException
  {
    if (name.equalsIgnoreCase("none"))
      return 0;
    else
    if (name.equalsIgnoreCase("file"))
      return 1;
    else
    if (name.equalsIgnoreCase("cluster"))
      return 2;

    throw new InstantiationException("Unknown replication type: '" + name + "'");
  }

  /**
   * Any code other than 1 or 2 maps to "none", so an out-of-range value reads back as 0.
   */
  public String replicationTypeName(int type)
  {
    switch(type)
    {
      case 1:
        return "file";

      case 2:
        return "cluster";

      default:
        return "none";
    }
  }

  public int getTimeout()
  {
    return timeout;
  }

  public int getCacheTimeout()
  {
    return cacheTimeout;
  }

  public void setCacheTimeout(int newCacheTimeout)
  {
    cacheTimeout = newCacheTimeout;
  }

  public void setTimeout(int newTimeout)
  {
    timeout = newTimeout;
  }

  public void setPersistenceFilename(String newPersistenceFilename)
  {
    // A null argument stores "[NONE]", so the getter then returns null instead of falling back to
    // _iz().
    if (newPersistenceFilename == null)
      persistenceFilename = "[NONE]";
    else
      persistenceFilename = newPersistenceFilename;
  }

  /**
   * Copies only the three timing and replication fields; stateful and persistenceFilename keep
   * their current values.
   */
  public void copyFrom(SessionBeanDescriptor originalBean)
  {
    timeout = originalBean.timeout;
    cacheTimeout = originalBean.cacheTimeout;
    replicationType = originalBean.replicationType;
  }
}
