package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Internal settings document listing the server extension providers.
 */

public class InternalSettingsDescriptor extends XMLConfig {


  public InternalSettingsDescriptor() {
    super(null);
  }


  /**
   * Any root tag other than exactly "internal-settings" rejects the whole document.
   */
  public void checkRootTag(String root)
  throws InstantiationException {
    if (!root.equals("internal-settings"))
      throw new InstantiationException("Expected 'internal-settings' document, no '" + root + '\'');
  }


  /**
   * Parse additional sub nodes of the root node in a descendant class.
   */
  public void parseDeploymentNode(org.w3c.dom.Node node)
  throws InstantiationException {
    String subtag = node.getNodeName();

    // Ignorable nodes are skipped before matching. Unrecognised tags go to the superclass parser.
    if (XMLUtils.isCommentName(subtag))
      return;
    
    else if (subtag.equals("server-extension-provider"))
    {
      // The class attribute is required. Providers are appended in document order with no
      // duplicate check.
      String className = XMLUtils.getAttribute(node, "class");
      if(className == null)
        throw new InstantiationException("'server-extension-provider' tag with missing 'class' attribute");
      addServerExtensionProvider(className);
    } 

    else super.parseDeploymentNode(node);
  }


  /**
   * Write the content of this configuration. Just write the
   * configuration without a XMLHeader.
   */
  public void writeContent(PrintWriter out) throws IOException {
    writeWithIndent(out, "");
  }
    
  /**
   * Write the content of this configuration with the given indentation,
   * without a XMLHeader.
   */
  public void writeWithIndent(PrintWriter out, String i) throws IOException {
    out.println(i + "<internal-settings>");
    // With no providers added, only the empty internal-settings element is written.
    if (serverExtensionsProviders != null)
      XMLUtils.writeAttributeList(serverExtensionsProviders, "server-extension-provider", "class", out, i + '\t');
      
    out.println(i + "</internal-settings>");
  }

  // ######################################################################
  // serverExtensionProviders
  // ######################################################################
  
  public void addServerExtensionProvider(final String providerClassName)
  {
    // The list is created on first add, so null means no provider was ever added.
    if (serverExtensionsProviders == null)
    {
      serverExtensionsProviders = new ArrayList();
    }
    serverExtensionsProviders.add(providerClassName);
  }
  
  public List getServerExtensionProviders()
  {
    // When empty, this returns the shared immutable Collections.EMPTY_LIST, so callers must not
    // add to the result. Otherwise it returns the live internal list.
    return (serverExtensionsProviders == null) ? Collections.EMPTY_LIST : serverExtensionsProviders;
  }

  private List serverExtensionsProviders; 
}
