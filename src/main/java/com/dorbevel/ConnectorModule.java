/*
 * Describes a resource-adapter module and converts it between two XML shapes: a <module> element
 * with a <connector> child, and a <connector-module> element carrying name, path and
 * default-location attributes. The Node constructor accepts either shape. Each shape has its own
 * writer: writeXml for the first and writeDescriptorEntry for the second. The name is what the
 * module reports to callers, while equality and hashing come from the path held in ModuleEntry.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ConnectorModule extends ModuleEntry {

    /**
     * get the name of this module.
     */
    public String getName() {
        return this.name;
    }

    /**
     * return the default location of this module.
     */
    public String getDefaultLocation() {
        return this.defaultLocation;
    }

    /**
     * set the default location for this module.
     */
    public void setDefaultLocation(String location) {
        this.defaultLocation = location;
    }

    public void writeDescriptorEntry(PrintWriter out,String prefix) {
        // Writes the attribute form that the Node constructor's fallback branch reads back, so
        // name, path and default location survive a round trip.
        out.println(prefix + "<connector-module name=\"" +
                    XMLUtils.escapeXml(this.name) + "\" path=\"" +
                    XMLUtils.escapeXml(this.path) + "\" default-location=\"" +
                    XMLUtils.escapeXml(this.defaultLocation) + "\" />");
    }

	public void writeXml(PrintWriter out, String prefix) 
	{
		out.println(prefix + "<module>");
		out.println(prefix + "\t<connector>"+XMLUtils.escapeXml(this.path) + "</connector>");
		// The alt-dd line appears only when a value was read, matching an optional element.
		if (this.altDd != null)
			out.println(prefix + "\t<alt-dd>"+XMLUtils.escapeXml(this.altDd) + "</alt-dd>");
		out.println(prefix + "</module>");
	}

    // -------------------------------------------------------------------------

    public ConnectorModule(String path) {
        super(path);

        // Without XML the name is the whole path and the default location stays null until set.
        this.name = path;
    }

    // -------------------------------------------------------------------------

    public ConnectorModule(Node n) throws InstantiationException {

        super(n);
        /*
        <module>
            <connector>datadirect-sqlserver2000.rar</connector>
        </module>


        <connector-module name='SQLServer' path='datadirect-sqlserver2000.rar' default-location='jdbc/SQLServer'/>
        */

        this.path = this.name = XMLUtils.getChildStringValue(n, "connector");
        // The default location is only ever read as an attribute on the given node, in either
        // shape.
        this.defaultLocation = XMLUtils.getAttribute(n, "default-location");

        // No <connector> child means the attribute form, where both path and name are required.
        if(this.path == null) {
            this.path = XMLUtils.getAttribute(n, "path");
            this.name = XMLUtils.getAttribute(n, "name");

            if(this.path == null)
                throw new InstantiationException("connector tag with missing" +
                                                 " path value");

            if(this.name == null)
                throw new InstantiationException("connector tag with missing" +
                                                 " name value");
        }
        else {
            // The name is the file name without directories or suffix:
            // 'lib/datadirect-sqlserver2000.rar' gives 'datadirect-sqlserver2000'. Both '/' and
            // the platform separator are stripped, in that order.
            this.name = this.path.substring(this.path.lastIndexOf('/') + 1);
            this.name = this.name.substring(this.name.lastIndexOf(File.separatorChar) + 1);

            // Only a lowercase '.rar' suffix is removed; 4 is its length.
            if(this.name.endsWith(".rar"))
                this.name = this.name.substring(0, this.name.length() - 4);
        }
    }

    // -------------------------------------------------------------------------

    protected String name;
    protected String defaultLocation;
}
