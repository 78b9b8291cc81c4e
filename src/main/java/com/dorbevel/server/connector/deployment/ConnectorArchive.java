/*
 * Models a connector archive and its two descriptors. parseMainNode reads the top-level elements
 * of the standard descriptor, creating resource adapters. parseDeploymentNode reads the deployment
 * file and matches its entries to those adapters by name, so overrides apply only to adapters
 * already parsed from the main descriptor. writeContent and writeXml rebuild the descriptor, while
 * writeConfig and writeOrionDescriptor emit the deployment file from each adapter's location and
 * overridden properties. Adapters are kept in an ordered list with unique names, and adding or
 * removing one fires property-change events.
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

public class ConnectorArchive
  extends ServerComponent
{
  private IconDescriptor icon;
  private String vendor;
  private String specificationVersion;
  private String eisType;
  private String version;
  private String licenseDescription;
  private boolean licenseRequired;
  private List resourceAdapters;
  private ClassLoader loader;
  /**
   * Fallback that ResourceAdapter.resolveLocation uses when an adapter has no location of its own;
   * only the XMLConfig constructor sets it.
   */
  private String defaultLocation;

  public String getDefaultLocation()
  {
    return defaultLocation;
  }

  public void parseMainNode (Node node)
    throws InstantiationException
  {
    String nodeName = node.getNodeName ();
    // DOM text and comment nodes have names starting with '#', so whitespace between elements is
    // skipped instead of reaching the unknown-subtag error.
    if (nodeName.startsWith ("#"))
      return;

    if (nodeName.equals ("display-name"))
      this.setPath (XMLUtils.getStringValue (node));
    else if (nodeName.equals ("icon"))
      this.icon = new IconDescriptor (node);
    else if (nodeName.equals ("vendor-name"))
      this.vendor = XMLUtils.getStringValue (node);
    else if (nodeName.equals ("spec-version"))
      setSpecificationVersion (XMLUtils.getStringValue (node));
    else if (nodeName.equals ("version"))
      setVersion (XMLUtils.getStringValue (node));

    else if (nodeName.equals ("eis-type"))
      setEisType (XMLUtils.getStringValue (node));
    else if (nodeName.equals ("license"))
    {
      this.licenseDescription = XMLUtils.getChildStringValue (node, "description");
      // Only a case-insensitive "true" sets the flag; any other text, or a null result, leaves it
      // false.
      this.licenseRequired = "true".equalsIgnoreCase (XMLUtils.getChildStringValue (node, "license-required"));
    }

    else if (nodeName.equals ("description"))
    {
      // The optional description is accepted and not kept.
    }

    else if (nodeName.equals ("resourceadapter"))
      addResourceAdapter (new ResourceAdapter (this, node));

    else
      throw new InstantiationException ("Unknown connector subtag: " + nodeName);
  }

  public void parseDeploymentNode(final Node node)
    throws InstantiationException
  {
    final String nodeName = node.getNodeName();

    if(nodeName.startsWith("#"))
    {
      return;
    }
 
    // An entry with no name or with a name that matches no adapter is ignored. An unknown property
    // name inside a matched adapter throws in applyDeploymentNode.
    if(nodeName.equals("resource-adapter-deployment"))
    {
      final String name = XMLUtils.getAttribute(node, "name");
      if(name != null)
      {
	ResourceAdapter adapter = findResourceAdapter(name);
  
	if(adapter != null)
	{
	  adapter.applyDeploymentNode(node);
	}
      }

      return;
    }

    throw new InstantiationException("Unknown orion-connector subtag: " + nodeName);
  }


  public void writeContent (PrintWriter writer)
    throws IOException
  {
    // Unlike writeConfig, no XML declaration line is written before the doctype.
    writer.println ("<!DOCTYPE connector PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" \"http://java.sun.com/dtd/connector_1_0.dtd\">");
    writer.println ();
    writeXml (writer, "");    
  }

  public void writeOrionDescriptor (PrintWriter writer, String tabs) 
    throws IOException
  {
    writer.println (tabs + "<orion-connector deployment-version=\"2.0.7\">");

    // With no adapters the root element is written empty.
    if (resourceAdapters != null)
    {

      for (int i = 0; i < resourceAdapters.size (); i++)
        ((ResourceAdapter)resourceAdapters.get (i)).writeDeployment (writer, tabs + "\t");
    }
    writer.println (tabs + "</orion-connector>");
  }

  public void writeXml (PrintWriter writer, String tabs) 
    throws IOException
  {
    writer.println (tabs + "<connector>");

    writer.println (tabs + "\t<display-name>" + XMLUtils.escapeXml (this.getDeploymentName ()) + "</display-name>");

    if (icon != null)
      icon.writeXml (writer, "\t");

    writer.println (tabs + "\t<vendor-name>" + XMLUtils.escapeXml (vendor) + "</vendor-name>");
    writer.println (tabs + "\t<spec-version>" + XMLUtils.escapeXml (specificationVersion) + "</spec-version>");
    writer.println (tabs + "\t<eis-type>" + XMLUtils.escapeXml (eisType) + "</eis-type>");
    writer.println (tabs + "\t<version>" + XMLUtils.escapeXml (version) + "</version>");

    // The license block appears when either part is set, so a required license with no description
    // still gets the block.
    if (this.licenseDescription != null || this.licenseRequired)
    {
      writer.println (tabs + "\t<license>");
      writer.println (tabs + "\t\t<description>" + XMLUtils.escapeXml (licenseDescription) + "</description>");
      writer.println (tabs + "\t\t<license-required>" + this.licenseRequired + "</license-required>");
      writer.println (tabs + "\t</license>");
    }

    if (resourceAdapters != null)
      XMLUtils.writeElements (resourceAdapters, writer, "\t");

    writer.println (tabs + "</connector>");
  }

  public void writeConfig (PrintWriter writer) 
    throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println ("<!DOCTYPE orion-connector PUBLIC \"-//Dorbevel//DTD Connector 1.0 Runtime//EN\" \"http://www.appdtds.example/dtds/orion-ra.dtd\">");
    writer.println ();    
    writeOrionDescriptor (writer, "");
  }

  public void checkRootTag (final String rootTagName)
    throws InstantiationException
  {
    // Both root names are accepted because the same archive object parses the standard descriptor
    // and the deployment file.
    if (!(rootTagName.equals ("connector") || rootTagName.equals ("orion-connector")))
    {
      throw new InstantiationException 
        (this.getName () + " contained a " + rootTagName + " file, not a connector file as expected");
    }
  }

  public void setSpecificationVersion(String version)
  {
    specificationVersion = version;
  }

  public void setVersion(String newVersion)
  {
    this.version = newVersion;
  }

  public void setEisType(String type)
  {
    this.eisType = type;
  }

  public void addResourceAdapter(ResourceAdapter adapter)
  {
    if(adapter == null)
    {
      throw new NullPointerException ("adapter was null");
    }

    // Removing first keeps names unique. Replacing an adapter fires two events: the removal with
    // the old adapter, then the addition with the new one.
    removeResourceAdapter(adapter.getName ());

    if(resourceAdapters == null)
    {
      resourceAdapters = new ArrayList();
    }

    resourceAdapters.add(adapter);

    firePropertyChange ("resourceAdapters",
			null,
			adapter);
  }

  public ResourceAdapter removeResourceAdapter(String name)
  {
    if(resourceAdapters != null)
    {
      for(int i = 0; i < resourceAdapters.size(); i++)
      {
	ResourceAdapter adapter = (ResourceAdapter)resourceAdapters.get(i);

	// Names are compared exactly and case-sensitively, and only the first match is removed;
	// because add keeps names unique, that is the only one.
	if(adapter.getName ().equals(name))
	{	
	  resourceAdapters.remove(i);

	  this.firePropertyChange ("resourceAdapters",
				   adapter,
				   null);

	  return adapter;
	}

      }
    }

    return null;
  }

  public String getArchiveFileName()
  {
    return "META-INF/ra.xml";
  }

  public String getDeploymentFileName()
  {
    return "orion-ra.xml";
  }

  public List getResourceAdapters()
  {
    if(resourceAdapters == null)
    {
      // The empty list cannot be modified. A non-empty result is the live internal list, so
      // changes made through it fire no property-change events.
      return Collections.EMPTY_LIST;
    }
    else
    {
      return resourceAdapters;
    }
  }

  public void setClassLoader(ClassLoader newClassLoader)
  {
    this.loader = newClassLoader;
  }

  public ClassLoader getLoader()
  {
    return loader;
  }

  public String getSpecificationVersion()
  {
    return specificationVersion;
  }

  public boolean isLicenseRequired()
  {
    return licenseRequired;
  }

  public void setVendor(String vendor)
  {
    this.vendor = vendor;
  }

  public String getVendor()
  {
    return vendor;
  }

  public String getVersion()
  {
    return this.version;
  }

  public void setLicenseDescription(String newLicenseDescription)
  {
    this.licenseDescription = newLicenseDescription;
  }

  public void setLicenseRequired(boolean newLicenseRequired)
  {
    this.licenseRequired = newLicenseRequired;
  }

  public String getEisType()
  {
    return eisType;
  }

  public String getDeploymentDirectoryName()
  {
    return "META-INF";
  }

  public ResourceAdapter findResourceAdapter(String name)
  {
    if(resourceAdapters != null)
    {
      for(int i = 0; i < resourceAdapters.size(); i++)
      {
	ResourceAdapter adapter = (ResourceAdapter)resourceAdapters.get(i);

	if(adapter.getName ().equals(name))
	{
	  return adapter;
	}
      }
    }

    return null;
  }

  private final void initDefaults()
  {
    // These defaults stay until spec-version or version elements are parsed.
    this.specificationVersion = "1.0";
    this.version = "1.0";
  }

  public ConnectorArchive (XMLConfig config, String defaultLocation)
  {
    // Only this constructor records a default location; the name-based one leaves it null.
    super (config);
    initDefaults();
    this.defaultLocation = defaultLocation;
  }

  public ConnectorArchive (final String name)
  {
    // Created without an XMLConfig, so the component gets a null config.
    super (null);
    initDefaults();
    this.setName (name);
  }
}
