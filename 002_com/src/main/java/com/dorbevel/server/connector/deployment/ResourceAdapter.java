/*
 * Models one resourceadapter element of a connector descriptor together with its runtime
 * deployment settings. The parsing constructor reads class names, transaction support, the
 * reauthentication flag, config properties and security permissions, then requires
 * managedconnectionfactory-class and passes it to _ba. _yub later applies a runtime
 * resource-adapter-deployment element, taking its location attribute and setting per-property
 * runtime values that are looked up by name through _rbd. _fy writes the descriptor form and _ytb
 * the runtime form. _iz resolves the location, falling back first to the owning archive's default
 * location and then to _av().
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel._dub;
import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceAdapter extends AbstractDescribable implements _na, Serializable
{
  /**
   * Being transient, this owner reference is null after deserialization, and _iz then skips the
   * archive fallback.
   */
  private transient ConnectorArchive archive;
  private String managedConnectionFactoryClass;
  private String connectionFactoryInterface;
  private String connectionFactoryImplementationClass;
  private String connectionInterface;
  private String connectionImplementationClass;
  /**
   * Holds 1, 2 or 3 as set by _bgb; the default of 1 (NoTransaction) applies when the descriptor
   * has no transaction-support element.
   */
  private int transactionSupport = 1;
  private boolean reauthenticationSupport;
  private List configurationProperties;
  private List securityPermissions;
  private Subject caller;
  private String location;
  
  public ResourceAdapter(ConnectorArchive archive, Node node)
    throws InstantiationException
  {
    this.archive = archive;
    NodeList children = node.getChildNodes();
    
    if ( children != null )
    {
      for (int i = 0; i < children.getLength (); ++i)
      {
        Node child = children.item(i);
        String nodeName = child.getNodeName();
        
        if (XMLUtils._dob(nodeName))
          continue;
        
        String text  = XMLUtils.getStringValue(child);
        
        if (nodeName.equals("managedconnectionfactory-class"))
        {
          this.managedConnectionFactoryClass = text;
        }
        else if (nodeName.equals("connectionfactory-interface"))
        {
          this.connectionFactoryInterface = text;
        }
        else if (nodeName.equals("connectionfactory-impl-class"))
        {
          this.connectionFactoryImplementationClass = text;
        }
        else if (nodeName.equals("connection-interface"))
        {
          this.connectionInterface = text;
        }
        else if (nodeName.equals("connection-impl-class"))
        {
          this.connectionImplementationClass = text;
        }
        else if (nodeName.equals("transaction-support"))
        {
          _bgb(text);
        }
        else if (nodeName.equals("config-property"))
        {
          _dnb(new ConfigurationProperty(child));
        }
        else if (nodeName.equals("reauthentication-support"))
        {
          // Matched exactly and case-sensitively, so "TRUE" gives false, unlike license-required
          // in ConnectorArchive.
          _qzd("true".equals(text));
        }
        else if (nodeName.equals("security-permission"))
        {
          // Child names not listed above fall through without error, unlike ConfigurationProperty,
          // which throws on them.
          _rad(new _dub(child));
        }
      }
    }
    
    // Checked after the loop, so the class element may appear at any position among the children.
    if (managedConnectionFactoryClass == null)
    {
      throw new InstantiationException ("resourceadapter tag with missing managedconnectionfactory-class subtag");
    }
    
    _ba( managedConnectionFactoryClass );
  }
  
  public void _yub(Node node) throws InstantiationException
  {
    // Null when the attribute is absent, in which case _iz supplies a fallback location.
    this.location = XMLUtils._gc(node, "location");
    NodeList children = node.getChildNodes();
    
    if (children != null)
    {
      for (int i = 0; i < children.getLength (); ++i)
      {
        final Node child = children.item(i);
        final String nodeName = child.getNodeName();
        
        if (XMLUtils._dob(nodeName))
          continue;
        
        if (nodeName.equals("config-property"))
        {
          String name = XMLUtils._gc(child, "name");
          
          // A config-property without a name attribute is skipped, but a name with no matching
          // property aborts with InstantiationException.
          if (name != null)
          {
            ConfigurationProperty prop = _rbd(name);
            
            if (prop != null)
            {
              prop._yub(child);
            }
            else throw new InstantiationException("No such config-property in resourceadapter '" + _av() + "': '" + name + "'");
          }
        }
      }
    }
  }
    
  /**
   * Leaves every field unset except the default transaction support of 1, and has no owning
   * archive.
   */
  public ResourceAdapter(String name)
  {
    _ba( name );
  }
  
  public void _dnb(ConfigurationProperty property)
  {
    if (configurationProperties == null)
      configurationProperties = new ArrayList();
    
    configurationProperties.add (property);
    
    _do( "configurationProperties", null, property );
  }
  
  public void _bgb(String transactionSupport) throws InstantiationException
  {
    // Only this first comparison ignores case: "notransaction" gives 1, while "localtransaction"
    // falls through to the exception.
    if (transactionSupport.equalsIgnoreCase("NoTransaction"))
    {
      this.transactionSupport = 1;
    }
    else if (transactionSupport.equals("LocalTransaction"))
    {
      this.transactionSupport = 2;
    }
    else if (transactionSupport.equals("XATransaction"))
    {
      this.transactionSupport = 3;
    }
    else
    {
      throw new InstantiationException("Invalid transaction-support value: '" + transactionSupport + "'");
    }
  }
  
  public void _fy(PrintWriter pw, String indent) throws IOException
  {
    pw.println (indent + "<resourceadapter>");
    
    pw.println (indent + "\t<managedconnectionfactory-class>" + XMLUtils._fz(managedConnectionFactoryClass) + "</managedconnectionfactory-class>");
    pw.println (indent + "\t<connectionfactory-interface>" + XMLUtils._fz(this.connectionFactoryInterface) + "</connectionfactory-interface>");
    pw.println (indent + "\t<connectionfactory-impl-class>" + XMLUtils._fz(this.connectionFactoryImplementationClass) + "</connectionfactory-impl-class>");
    pw.println (indent + "\t<connection-interface>" + XMLUtils._fz(this.connectionInterface) + "</connection-interface>");
    pw.println (indent + "\t<connection-impl-class>" + XMLUtils._fz(this.connectionImplementationClass) + "</connection-impl-class>");
    pw.println (indent + "\t<transaction-support>" + _beb(transactionSupport) + "</transaction-support>");
    // Every element above is written unconditionally, so values never set are still passed to
    // XMLUtils._fz.
    pw.println (indent + "<reauthentication-support>" + reauthenticationSupport + "</reauthentication-support>");
    
    if (securityPermissions != null)
    {
      XMLUtils._lo(securityPermissions, pw, indent + "\t");
    }
    
    if (configurationProperties != null)
    {
      XMLUtils._lo(configurationProperties, pw, indent + "\t");
    }
        
    pw.println (indent + "</resourceadapter>");
  }
  
  // 1 = NoTransaction, 2 = LocalTransaction, 3 = XATransaction
  public static String _beb(int type)
  {
    // Any code other than 2 or 3, including 0 or 1, maps to "NoTransaction", reversing the mapping
    // in _bgb.
    if (type == 2)
      return "LocalTransaction";
    else if (type == 3)
      return "XATransaction";
    else
      return "NoTransaction";
  }
  
  public Subject _qxd()
  {
    return caller;
  }
  
  public String _bcb()
  {
    return managedConnectionFactoryClass;
  }
  
  public String _bab()
  {
    return connectionFactoryImplementationClass;
  }
  
  public String _bbb()
  {
    return connectionFactoryInterface;
  }

  public String _qyd()
  {
    return connectionInterface;
  }
  
  public String _azb()
  {
    return connectionImplementationClass;
  }

  /**
   * Two adapters are equal when their _av() values are equal; all other fields are ignored.
   */
  public boolean equals(Object o)
  {
    if (o instanceof ResourceAdapter)
      return ((ResourceAdapter)o)._av().equals(this._av());
    
    return false;
  }
  
  public void _blb(String managedConnectionFactoryClass)
  {
    this.managedConnectionFactoryClass = managedConnectionFactoryClass;
  }
  
  public void _bjb(String connectionFactoryImplementationClass)
  {
    this.connectionFactoryImplementationClass = connectionFactoryImplementationClass;
  }
  
  public void _bkb(String connectionFactoryInterface)
  {
    this.connectionFactoryInterface = connectionFactoryInterface;
  }
  
  public void _bib(String connectionInterface)
  {
    this.connectionInterface = connectionInterface;
  }
  
  public void _bhb(String connectionImplementationClass)
  {
    this.connectionImplementationClass = connectionImplementationClass;
  }
  
  public int _bdb()
  {
    return transactionSupport;
  }
  
  /**
   * Returns the live list, or the shared immutable empty list when no property has been added.
   */
  public List _dlb()
  {
    if (configurationProperties == null)
      return Collections.EMPTY_LIST;
    else
      return configurationProperties;
  }
  
  /**
   * Needs at least one earlier _dnb call, since the list is null until then; unlike the add
   * methods, it does not call _do.
   */
  public void _dmb(int index)
  {
    configurationProperties.remove(index);
  }

  public void _qzd (boolean reAuth )
  {
    this.reauthenticationSupport = reAuth;
  }
  
  public void _rad(_dub permission)
  {
    if (securityPermissions == null)
      securityPermissions = new ArrayList();
    
    securityPermissions.add (permission);
    
    _do( "securityPermissions", null, permission );
  }
  
  public void _ytb(PrintWriter pw, String indent)
  {
    // The location attribute comes from _iz, so it is written even when the runtime descriptor
    // never set one.
    pw.println(indent + "<resource-adapter-deployment name=\"" + XMLUtils._fz(_av()) + "\" location=\"" + XMLUtils._fz(_iz()) +"\">");
    
    if (configurationProperties != null)
    {
      for (int i = 0; i < configurationProperties.size(); i++)
      {
        ConfigurationProperty prop = (ConfigurationProperty) configurationProperties.get(i);
        
        // Each property decides for itself whether to write anything, so unchanged properties
        // produce no lines.
        prop._ytb(pw, indent + "\t");
      }
    }
    
    pw.println(indent + "</resource-adapter-deployment>");
  }
  
  /**
   * Returns the first property whose _av() equals the name, or null when there is none or no list
   * exists yet.
   */
  public ConfigurationProperty _rbd(String name)
  {
    if (configurationProperties != null)
    {
      for (int i = 0; i < configurationProperties.size(); i++)
      {
        ConfigurationProperty curr = (ConfigurationProperty) configurationProperties.get(i);
        
        if (curr._av().equals(name))
          return curr;
      }
    }
    else return null;
    
    return null;
  }
  
  /**
   * Example: with no location, an archive whose _hnc() is "lib/ra" yields "lib/ra"; with no
   * archive or no default location, the value of _av() is returned.
   */
  public String _iz()
  {
    if (this.location == null)
    {
      if (archive != null && archive._hnc() != null)
        return archive._hnc(); // Default to the archive's location
      
      return _av();
    }
    
    return location;
  }
}
