/*
 * Holds a resource adapter deployment descriptor. checkRootElement accepts either of two root
 * names. parseMainNode maps each child of the standard connector element onto the vendor, version,
 * license and adapter fields. handleUnknownTag applies resource-adapter-deployment entries to
 * adapters already read, matched by name, so the standard descriptor must be parsed first for
 * those entries to take effect. Adapters live in a lazily created list where adding replaces any
 * adapter of the same name, and both adding and removing fire property change events.
 * writeStandardXml emits the full standard connector form, while writeXml emits the
 * server-specific form listing each adapter's deployment settings.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class ConnectorDescriptor extends DeploymentConfig
{
  // data

    // data from standard descriptor

    private IconDescriptor icon;
    private String         vendorName;
    /**
     * These "1.0" defaults are what gets written when the parsed descriptor has no spec-version or
     * version element.
     */
    private String         specVersion = "1.0";
    private String         eisType;
    private String         version     = "1.0";
    private boolean        licenseRequired;
    private String         licenseDescription;
    /**
     * Null until the first adapter is added; getResourceAdapters hides this by returning an empty
     * list.
     */
    private List           resourceAdapters;

    /**
     * Only stored by setClassLoader and returned by getAdapterClassLoader.
     */
    private ClassLoader    classLoader;

    // Constructors

    public ConnectorDescriptor(XMLConfig config)
    {
        super(config);
    }

  /**
   * Builds a descriptor with no XML config; the given name goes to setClassName, not setName.
   */
  public ConnectorDescriptor(String descriptorName)
  {
    super(null);

    setClassName(descriptorName);
  }

     /**
      * Name of the server-specific descriptor, read alongside the standard one at META-INF/ra.xml.
      */
     public String getDescriptorName()
     {
       return "orion-ra.xml";
     }

     public String getAssemblyDescriptorName()
     {
       return "META-INF/ra.xml";
     }

     public ClassLoader getAdapterClassLoader()
     {
       return classLoader;
     }

     public String getDeploymentDirName()
     {
       return "META-INF";
     }

     public void checkRootElement(String rootElement) throws
        InstantiationException
        {
        // Both the standard root and the server-specific root pass. Any other root, e.g.
        // "web-app", fails with the descriptor's name in the message.
        if (!rootElement.equals("connector")
                && !rootElement.equals("orion-connector"))
        {
       throw new InstantiationException(
         getName() + " contained a " + rootElement + " file, not a connector file as expected");
     }
   }

   public void parseMainNode(Node child) throws InstantiationException {
       String nodeName = child.getNodeName();

       // Names starting with "#" are DOM text, comment and similar nodes, such as whitespace
       // between elements, and are skipped.
       if(nodeName.startsWith("#")) {
           return;
       }

       if(nodeName.equals("display-name")) {
           setName(XMLUtils.getStringValue(child));
       } else if(nodeName.equals("icon")) {
           this.icon = new IconDescriptor(child);
       } else if(nodeName.equals("vendor-name")) {
           this.vendorName = XMLUtils.getStringValue(child);
       } else if(nodeName.equals("spec-version")) {
           this.setSpecVersion(XMLUtils.getStringValue(child));
       } else if(nodeName.equals("version")) {
           this.setVersion(XMLUtils.getStringValue(child));
       } else if(nodeName.equals("eis-type")) {
           this.setEisType(XMLUtils.getStringValue(child));
       } else if(nodeName.equals("license")) {
           // A license element without a license-required child, or with any value other than
           // "true" in any letter case, leaves licenseRequired false.
           this.licenseDescription = XMLUtils.getChildStringValue(child, "description");
           this.licenseRequired = "true".equalsIgnoreCase(XMLUtils.getChildStringValue(child, "license-required"));
       } else if(nodeName.equals("description")) {
           // The optional description is accepted and not kept.
       } else if(nodeName.equals("resourceadapter")) {
           // Adding goes through addResourceAdapter, so a later adapter with the same name
           // replaces an earlier one.
           addResourceAdapter(new ResourceAdapterConfig(child));
       } else {
           // Unrecognised elements abort parsing rather than being skipped.
           throw new InstantiationException("Unknown connector subtag: " + nodeName);
       }
   }

   public void handleUnknownTag(Node aChild)
        throws InstantiationException
          {
       String nodeName = aChild.getNodeName();

       // Ignore comments.

       if (nodeName.startsWith("#"))
           return;

       // Settings go only to an adapter already parsed under the same name. An entry without a
       // name attribute, or one naming no known adapter, is ignored without error.
       if (nodeName.equals("resource-adapter-deployment"))
       {
           String name = XMLUtils.getAttributeValue(aChild, "name");
           if (name != null)
               {
               ResourceAdapterConfig config = findResourceAdapter(name);
               if (config != null)
               {
         config.readConfigProperties(aChild);
         }
               }
           return;
     }

     throw new InstantiationException(
       "Unknown orion-connector subtag: " + nodeName);
   }

   // Write

   public void writeStandardXml(PrintWriter p) throws IOException
   {
     // No XML declaration is written here, unlike writeXml.
     p.println(
       "<!DOCTYPE connector PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" \"http://java.sun.com/dtd/connector_1_0.dtd\">");
     p.println();

     writeConnector(p, "");
   }

   public void writeOrionConnector(PrintWriter p, String indent)
        throws IOException
        {
     p.println(indent + "<orion-connector>");

     if (resourceAdapters != null)
             {
       for (int i = 0;i < resourceAdapters.size(); i++)
       {
         ResourceAdapterConfig ra = (ResourceAdapterConfig) resourceAdapters.get(i);
         ra.writeDeploymentXml(p, indent + '\t');
       }
     }
     p.println(indent + "</orion-connector>");
   }

   public void writeConnector(PrintWriter p, String indent) throws IOException
   {
     p.println(indent + "<connector>");
     // Every value is XML-encoded, and the vendor, spec version, EIS type and version elements are
     // written whether or not the field was set.
     p.println(indent + '\t' + "<display-name>" + XMLUtils.encode(getDisplayName()) + "</display-name>");

     // The icon and the adapter list get a fixed one-tab indent rather than one derived from the
     // indent argument.
     if (icon != null)
       icon.writeXml(p, '\t' + "");

     p.println(indent + '\t' + "<vendor-name>" + XMLUtils.encode(vendorName) + "</vendor-name>");

     p.println(indent + '\t' + "<spec-version>" + XMLUtils.encode(specVersion) + "</spec-version>");

     p.println(indent + '\t' + "<eis-type>" + XMLUtils.encode(eisType) + "</eis-type>");

     p.println(indent + '\t' + "<version>" + XMLUtils.encode(version) + "</version>");

     // The license block appears when a description exists or a license is required. Its
     // description element is written even when only the flag is set.
     if (licenseDescription != null || licenseRequired)
       {
       p.println(indent + '\t' + "<license>");
       p.println(indent + '\t' + "\t" + "<description>" + XMLUtils.encode(
         licenseDescription) + "</description>");
       p.println(indent + '\t' + "\t" + "<license-required>"
           + licenseRequired + "</license-required>");
       p.println(indent + '\t' + "</license>");
     }

     if (resourceAdapters != null) XMLUtils.writeList(resourceAdapters, p, '\t' + "");

     p.println(indent + "</connector>");

   }

   // Write the ORION version of the descriptor.

   public void writeXml(PrintWriter p) throws IOException
   {
     p.println("<?xml version=\"1.0\"?>");
     p.println(
       "<!DOCTYPE orion-ra PUBLIC \"-//Dorbevel//DTD Connector 1.0 Runtime//EN\" \"http://www.appserver.example/dtds/orion-ra.dtd\">");
     p.println();

     writeOrionConnector(p, "");
   }

    public void setVendorName(String value) {
	this.vendorName = value;
    }
    public String getVendorName() {
	return this.vendorName;
    }
    public void setSpecVersion(String specVersion) {
	this.specVersion = specVersion;
    }
    public String getSpecVersion() {
	return this.specVersion;
    }
    public void setEisType(String value) {
	this.eisType = value;
    }
    public String getEisType() {
	return this.eisType;
    }
    public void setVersion(String value) {
	this.version = value;
    }
    public String getVersion() {
	return this.version;
    }
    public void setLicenseRequired(boolean value) {
	this.licenseRequired = value;
    }
    public boolean isLicenseRequired() {
	return this.licenseRequired;
    }
    public void setLicenseDescription(String value) {
	this.licenseDescription = value;
    }

    public void setClassLoader(ClassLoader classLoader) {
	this.classLoader = classLoader;
    }

    public void addResourceAdapter(ResourceAdapterConfig resourceAdapterConfig) {
	if (resourceAdapterConfig == null)
	    throw new NullPointerException("adapter was null");

	// Removing by name first keeps names unique. Replacing an adapter therefore fires a removal
	// event for the old one before the add event for the new one.
	removeResourceAdapter(resourceAdapterConfig.getName());

	if (this.resourceAdapters == null)
	    this.resourceAdapters = new ArrayList();

	this.resourceAdapters.add(resourceAdapterConfig);
	firePropertyChanged("resourceAdapters", null, resourceAdapterConfig);
    }

    /**
     * Linear scan that stops at the first name match, removes it, fires the event and returns it.
     * Returns null when nothing matches or no list exists yet.
     */
    public ResourceAdapterConfig removeResourceAdapter(String name) {
	if (this.resourceAdapters != null) {
	    for(int i = 0; i < this.resourceAdapters.size(); i++) {
		ResourceAdapterConfig config = (ResourceAdapterConfig)this.resourceAdapters.get(i);
		if (config.getName().equals(name)) {
		    this.resourceAdapters.remove(i);
		    firePropertyChanged("resourceAdapters", config, null);
		    return config;
		}
	    }
	    return null;
	} else {
	    return null;
	}
    }

    public ResourceAdapterConfig findResourceAdapter(String name) {
	if (this.resourceAdapters != null) {
	    for(int i = 0; i < this.resourceAdapters.size(); i++) {
		ResourceAdapterConfig config = (ResourceAdapterConfig)this.resourceAdapters.get(i);

		if (config.getName().equals(name)) {
		    return config;
		}
	    }
	    return null;
	} else {
	    return null;
	}

    }

    public List getResourceAdapters() {
	// With no adapters, the shared immutable empty list comes back, so callers cannot add to it.
	// Otherwise the live list is returned, and changes made to it directly fire no property
	// events.
	return (this.resourceAdapters == null)?(Collections.EMPTY_LIST):(this.resourceAdapters);
    }
}
