/*
 * Holds the object model of a connector archive: parseMainNode consumes each top-level child of
 * the connector descriptor, and _la consumes each child of the runtime descriptor. _ld and _avb
 * write those two documents back out through _fy and _ytb. Resource adapters live in a lazily
 * created list keyed by the value each returns from _av(). Adding an adapter first removes any
 * entry with the same key, and every add or remove is reported through _do. The runtime descriptor
 * refers to adapters by name, so adapters must be parsed from the main descriptor before _la can
 * attach runtime settings to them.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Our object model for a connector.
 */
public class ConnectorArchive extends ServerComponent
{
  private IconDescriptor icon;
  private String vendor;
  /**
   * Defaults to "1.0" and keeps that value unless a spec-version element or _ot replaces it;
   * version below behaves the same way.
   */
  private String specificationVersion = "1.0";
  private String eisType;
  private String version = "1.0";
  private String licenseDescription;
  private boolean licenseRequired;
  private List resourceAdapters; // Resource adapters under management, kept unique by name
  /**
   * Stored by _aa and returned by _tv; nothing else in this class reads it.
   */
  private ClassLoader loader;
  /**
   * Returned by _hnc; ResourceAdapter._iz uses it as a fallback when an adapter has no location of
   * its own.
   */
  private String defaultLocation;

  public ConnectorArchive(XMLConfig config, String defaultLocation)
  {
    super(config);
    this.defaultLocation = defaultLocation;
  }
  
  /**
   * Passes a null config to the superclass, for archives assembled in code rather than parsed.
   */
  public ConnectorArchive(String name)
  {
    super(null);
    
    _ba( name );
  }
  
  public String _hnc()
  {
    return defaultLocation;
  }
  
  public void parseMainNode( Node node )
    throws InstantiationException
  {
    String nodeName = node.getNodeName();
    
    // DOM pseudo-node names such as #text and #comment start with "#", so whitespace and comments
    // between elements are skipped instead of failing the unknown-subtag check.
    if (nodeName.startsWith("#"))
      return; // ignore nodes starting with "#"
    
    if (nodeName.equals("display-name"))
    {
      _bp( XMLUtils.getStringValue(node ) );
    }
    else if (nodeName.equals("icon"))
    {
      this.icon = new IconDescriptor(node);
    }
    else if (nodeName.equals("vendor-name"))
    {
      this.vendor = XMLUtils.getStringValue(node);
    }
    else if (nodeName.equals("spec-version"))
    {
      _ot(XMLUtils.getStringValue(node));
    }
    else if (nodeName.equals("version"))
    {
      _or(XMLUtils.getStringValue(node));
    }
    else if (nodeName.equals("eis-type"))
    {
      _op(XMLUtils.getStringValue(node));
    }
    else if (nodeName.equals("license"))
    {
      this.licenseDescription = XMLUtils._jhb(node, "description"); 
      // Compared ignoring case, so "TRUE" counts as true, while a missing element or any other
      // text leaves the flag false.
      this.licenseRequired = "true".equalsIgnoreCase(XMLUtils._jhb(node, "license-required")); 
    }
    else if (nodeName.equals("resourceadapter"))
    {
      // The new adapter receives this archive as its owner, and _qsd replaces any adapter already
      // held under the same key.
      _qsd(new ResourceAdapter(this, node));
    }
    else throw new InstantiationException("Unknown connector subtag: " + nodeName);
  }
  
  /**
   * Handles one top-level child of the runtime descriptor; only resource-adapter-deployment
   * elements are accepted.
   */
  public void _la( Node node ) throws InstantiationException
  {
    String nodeName = node.getNodeName();
    
    if (nodeName.startsWith("#"))
      return; // ignore nodes starting with "#"
    
    if (nodeName.equals("resource-adapter-deployment"))
    {
      String name = XMLUtils._gc(node, "name");
      
      // An element without a name attribute is silently ignored.
      if (name != null)
      {
        ResourceAdapter ra = _qvd(name);
        
        // A name that matches no parsed adapter is also ignored, unlike an unknown subtag, which
        // throws.
        if (ra != null)
          ra._yub(node);
      }
    }
    else throw new InstantiationException("Unknown orion-connector subtag: " + nodeName);
  }
  
  /**
   * Writes the document type line and then the connector element at zero indentation.
   */
  public void _ld(PrintWriter pw) throws IOException
  {
    pw.println("<!DOCTYPE connector PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" \"http://java.sun.com/dtd/connector_1_0.dtd\">");
    pw.println();
        
    _fy(pw, "");
  }
  
  /**
   * The deployment-version attribute is a fixed string, and each adapter writes its own element
   * one tab deeper.
   */
  public void _ytb(PrintWriter pw, String indent) throws IOException
  {
    pw.println(indent + "<orion-connector deployment-version=\"" + "2.0.2" + "\">");
            
    if (resourceAdapters != null)
    {
      for (int i = 0; i < resourceAdapters.size(); i++)
      {
        ResourceAdapter ra = (ResourceAdapter) resourceAdapters.get(i);
        
        ra._ytb(pw, indent + "\t");
      }
    }
    
    pw.println(indent + "</orion-connector>");
  }
  
  public void _fy(PrintWriter pw, String indent) throws IOException
  {
    pw.println (indent + "<connector>");
    
    pw.println (indent + "\t<display-name>" + XMLUtils._fz(_bf()) + "</display-name>");
    
    if (icon != null)
      icon._fy(pw, "\t");
    
    pw.println (indent + "\t<vendor-name>" + XMLUtils._fz(vendor) + "</vendor-name>");
    pw.println (indent + "\t<spec-version>" + XMLUtils._fz(specificationVersion) + "</spec-version>");
    pw.println (indent + "\t<eis-type>" + XMLUtils._fz(eisType) + "</eis-type>");
    pw.println (indent + "\t<version>" + XMLUtils._fz(version) + "</version>");
    
    // The license block is omitted only when there is no description and the required flag is
    // false.
    if (licenseDescription != null || licenseRequired)
    {
      pw.println (indent + "\t<license>");
      pw.println (indent + "\t\t<description>" + XMLUtils._fz(licenseDescription) + "</description>");
      pw.println (indent + "\t\t<license-required>" + licenseRequired + "</license-required>");
      pw.println (indent + "\t</license>");
    }
    
    if (resourceAdapters != null)
    {
      // The whole adapter list is handed to XMLUtils._lo at one tab of indentation.
      XMLUtils._lo(resourceAdapters, pw, "\t");  
    }
    
    pw.println (indent + "</connector>");
  }
  
  public void _avb(PrintWriter pw) throws IOException
  {
    pw.println("<?xml version=\"1.0\"?>");
    pw.println("<!DOCTYPE orion-connector PUBLIC \"-//Dorbevel//DTD Connector 1.0 Runtime//EN\" \"http://www.norradex.com/dtds/orion-ra.dtd\">");
    pw.println();
        
    _ytb(pw, "");
  }
  
  /**
   * Accepts only the two expected root element names; for anything else the exception message
   * includes _av() and the name that was found.
   */
  public void _lc(String name) throws InstantiationException
  {
    if (name.equals("connector") || name.equals("orion-connector"))
      return;
    else
      throw new InstantiationException (_av() + " contained a " + name + " file, not a connector file as expected");
  }

  public void _ot(String specificationVersion)
  {
    this.specificationVersion = specificationVersion;
  }
  
  public void _or(String version)
  {
    this.version = version;
  }
  
  public void _op(String eisType)
  {
    this.eisType = eisType;
  }
  
  public void _qsd(ResourceAdapter adapter)
  {
    if (adapter == null)
      throw new NullPointerException ("adapter was null");
    
    // Replace any adapter already managed under the same name.
    _qtd(adapter._av());
    
    if (resourceAdapters == null)
      resourceAdapters = new ArrayList();
    
    resourceAdapters.add(adapter);
    
    // Reported with a null old value and the added adapter as the new value; _qtd reports the
    // opposite pair.
    _do( "resourceAdapters", null, adapter );
  }
  
  /**
   * Removes one resource adapter from the resource adapter list
   * @param name name of the resource adapter
   * @return The Resource Adapter removed from the list. If the ResourceAdapter
   * was not found null is returned.
   */
  public ResourceAdapter _qtd(String name)
  {
    // Stops at the first match, which is the only one because _qsd removes duplicates before
    // adding.
    if (resourceAdapters != null)
    {
      for (int i = 0; i < resourceAdapters.size(); i++)
      {
        ResourceAdapter currRa = (ResourceAdapter)resourceAdapters.get(i);
        
        if (currRa._av().equals(name))
        {
          resourceAdapters.remove(i);
          
          _do( "resourceAdapters", currRa, null );
          
          return currRa ; // Found and removed the resource adapter
        }
      }
    }
    
    return null; // resource adapter was not found
  }
  
  public String _awb()
  {
    // Path of the main descriptor inside the archive; _axb and _ayb below give the runtime
    // descriptor name and the directory.
    return "META-INF/ra.xml";
  }
  
  public String _axb()
  {
    return "orion-ra.xml";
  }
  
  /**
   * Returns the live list, so changes made by the caller bypass the _do notifications; when no
   * adapter exists, the shared immutable empty list is returned instead.
   */
  public List _qud()
  {
    if (this.resourceAdapters == null)
      return Collections.EMPTY_LIST;
    
    return resourceAdapters;
  }
  
  public void _aa (ClassLoader loader)
  {
    this.loader = loader;
  }
  
  public ClassLoader _tv ()
  {
    return loader;
  }
  
  public String _on()
  {
    return specificationVersion;
  }
  
  public boolean _om()
  {
    return licenseRequired;
  }
  
  public void _oq(String vendor)
  {
    this.vendor = vendor;
  }
  
  public String _ol()
  {
    return vendor;
  }
  
  public String _oo()
  {
    return version;
  }
  
  public void _os(String licenseDescription)
  {
    this.licenseDescription = licenseDescription;
  }
  
  public void _ou(boolean licenseRequired)
  {
    this.licenseRequired = licenseRequired;
  }
  
  public String _ok()
  {
    return eisType;
  }
  
  public String _ayb()
  {
    return "META-INF";
  }
  
  // Returns a resource adapter from the managed list that has the argument name
  public ResourceAdapter _qvd(String name)
  {
    if (this.resourceAdapters != null)
    {
      for (int i = 0; i < resourceAdapters.size(); i++)
      {
        ResourceAdapter currRa = (ResourceAdapter)resourceAdapters.get(i);
        
        if (currRa._av().equals(name))
        {
          return currRa;
        }
      }
      
      return null;
    }
    else
      return null;
  }
}
