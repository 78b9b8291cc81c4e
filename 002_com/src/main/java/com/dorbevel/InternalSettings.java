/*
 * Parses an internal-settings XML document. The class attribute of each server-extension-provider
 * element is collected into a list, and other elements go to the XMLConfig base parser. The list
 * can also be filled through addExtensionProvider, read back through getExtensionProviderClasses,
 * and written out again as an internal-settings document.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Reads the internal settings; only <server-extension-provider /> elements
 * are handled.
 * */
public class InternalSettings extends XMLConfig {
    /**
     * Stays null until the first provider is added, so readers must go through
     * getExtensionProviderClasses.
     */
    private java.util.List serverExtensionProviders;
    public void addExtensionProvider(String className) {
      if (this.serverExtensionProviders==null)
        this.serverExtensionProviders=new java.util.ArrayList();
      this.serverExtensionProviders.add(className); 
    }
    
    public InternalSettings() {
        super(null);
    }
    
    
    public void parseNode (Node node)
        throws InstantiationException
    {
      String name = node.getNodeName();

      if (XMLUtils.isIgnorable (name))
        return;

      // A provider element without a class attribute aborts parsing instead of being skipped.
      if (name.equals ("server-extension-provider")) {
        String clazz = XMLUtils.getAttribute(node,"class");
        if(clazz==null) {
            throw new InstantiationException ("'server-extension-provider' tag with missing 'class' attribute");
        }
        this.addExtensionProvider(clazz);
      }
      else {
        super.parseNode(node);
      }
    }    

		        public void verifyRootTag (String name)
		        throws InstantiationException
		        {
		            if (!name.equals ("internal-settings"))
		        throw new InstantiationException ("Expected 'internal-settings' document, no '" + name + "'");
		        }

    
	/**
	 * Returns the shared immutable empty list when nothing was added. Otherwise it returns the
	 * live backing list, so callers see later additions.
	 */
	public java.util.List getExtensionProviderClasses() {
	  if(this.serverExtensionProviders==null) {
	      return Collections.EMPTY_LIST;
	  }
	  return this.serverExtensionProviders;	
	}
	 
        public void writeDocument (PrintWriter out)
        throws IOException
        {
            writeXml(out,"");
        }
        
        public void writeXml (PrintWriter out,String indent) throws IOException {
            out.println(indent+"<internal-settings>");
            // With no providers, only the empty root element pair is written.
            if (this.serverExtensionProviders != null) {
                XMLUtils.writeElementList(this.serverExtensionProviders, "server-extension-provider", "class", out, indent+"\t");
            }
        
            out.println(indent+"</internal-settings>");
        }
	
        
}
