/*
 * Builds one Link for each "link1" to "linkN" entry in the view properties, where N is read from
 * the "links" property.
 */
package ants.move.core.views.link;

import ants.move.core.MOVECoreApplet;

import java.util.Properties;

import vrml.external.Browser;

public class LinkManager {
    public LinkManager(Browser b,String viewFilePrefix, Properties viewProps, MOVECoreApplet mb) {
	Properties p = viewProps;
	// The count is 1-based and inclusive: links=3 builds link1, link2 and link3, and a missing or
	// non-numeric count makes parseInt throw.
	for (int i=1;i<=Integer.parseInt(p.getProperty("links"));i++)
	    new Link(viewFilePrefix,b,p.getProperty("link"+i), mb);
    } 
}
