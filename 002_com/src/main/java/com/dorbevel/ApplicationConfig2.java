/*
 * Holds one application entry of a server configuration. It is built either from a name and path
 * or from an XML element, and in both cases the path is resolved to a URL against a context
 * directory. The deployment directory is resolved the same way unless it is absent or "[none]".
 * toString renders the entry back as a single self-closing element, and writeXml prints that text
 * behind an indentation prefix, so the attributes read in the constructor and the ones written out
 * must stay in step.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Node;

public class ApplicationConfig2
  implements XmlWritable
{
  /**
   * These are public and mutable, so toString and writeXml reflect whatever callers last assigned.
   */
  public String name;
  public String parent;

/* delegation types:
   1 - default
   2 - parent
*/
  public int userDelegation;


  public String  path;
  public URL url;
  public String deploymentDirectoryName;
  public URL deploymentDirectory;
  public boolean global;
  public boolean noAutoStart;

  /**
   * Set by setOwner and returned by getOwner; nothing else here reads it.
   */
  protected ApplicationConfig container;

  /**
   * Example: a non-global entry with name "a", path "a.ear" and auto-start on gives <application
   * name="a" path="a.ear" auto-start="true" />. Global entries use the global-application tag and
   * omit auto-start. A userDelegation of 1, or any value other than 2 such as the 0 left by the
   * first constructor, writes no delegation attribute.
   */
  public String toString()
  {
    StringBuffer res = new StringBuffer();
    res.append("<"+(global?"global-":"")+"application name=\""+XMLUtils.escape(name)+"\" path=\""+XMLUtils.escape(path)+"\"");
    if (deploymentDirectoryName != null)
      res.append(" deployment-directory=\""+XMLUtils.escape(deploymentDirectoryName)+"\"");
    if (parent != null)
      res.append(" parent=\""+XMLUtils.escape(parent)+"\"");
    if (!global)
      res.append(" auto-start=\""+(!noAutoStart)+"\"");
    if (userDelegation == 1)
      ;
    else if (userDelegation == 2)
      res.append(" user-delegation=\"parent\"");

    res.append(" />");
    
    return res.toString();
  }


  /**
   * Leaves global false, userDelegation 0 and both deployment-directory fields null.
   */
  public ApplicationConfig2(URL contextDirectory, String name, String path, boolean autoStart)
    throws IOException
  {
    this.name = name;
    this.noAutoStart = !autoStart;
    this.path = path;
    this.url = UrlUtil.resolveUrl(contextDirectory, path);
  }

  /**
   * Every failure, whether a missing attribute, a bad URL or I/O, surfaces as
   * InstantiationException carrying the original message.
   */
  public ApplicationConfig2(Node tag, URL contextDirectory, boolean global, boolean autoStart)
    throws InstantiationException
  {
    this.global = global;
    this.noAutoStart = !autoStart;
    
    try
    {
      name = XMLUtils.getAttribute(tag, "name");
      path = XMLUtils.getAttribute(tag, "path");

      parent = XMLUtils.getAttribute(tag, "parent");
      String autoStartAttr = XMLUtils.getAttribute(tag, "auto-start");
      // The attribute overrides the autoStart argument; only "false", in any case, disables
      // auto-start, and any other value enables it.
      if (autoStartAttr != null) noAutoStart = "false".equalsIgnoreCase(autoStartAttr);

      String deleg = XMLUtils.getAttribute(tag, "user-delegation");
      // Anything other than exactly "parent", including an absent attribute, selects the default
      // delegation 1.
      if (deleg != null && deleg.equals("parent")) userDelegation = 2;
      else
      {
        userDelegation = 1;
      }
  
      // These checks run only after the optional attributes have been read, so a rejected tag
      // still leaves those fields set on the abandoned object.
      if (name == null) throw new InstantiationException("<application> tag with missing name attribute");
      if (path == null) throw new InstantiationException("<application> tag with missing path attribute");
  
      this.url = UrlUtil.resolveUrl(contextDirectory, path);
      setDeploymentDirectory(contextDirectory, XMLUtils.getAttribute(tag, "deployment-directory"));
    }
    catch (MalformedURLException ex)
    {
      throw new InstantiationException("Malformed URL: "+ex.getMessage());
    }
    catch (IOException ex)
    {
      throw new InstantiationException("IO Error: "+ex.getMessage());
    }    
  }

  public void setParent(String parent)
  {
    this.parent = parent;
  }

  public void setOwner(ApplicationConfig container)
  {
    this.container = container;
  }

  /**
   * Returns the container set by setOwner; the declared type is ServerSettings2, so this compiles
   * only because ApplicationConfig is assignable to it.
   */
  public ServerSettings2 getOwner()
  {
    return this.container;
  }

  public URL getUrl()
  {
    return this.url;
  }

  public String getName()
  {
    return this.name;
  }

  public URL getDeploymentDirectory()
  {
    return this.deploymentDirectory;
  }


  /**
   * The name is stored as given, even when it is "[none]", so toString writes it back unchanged,
   * while the resolved URL stays null for null or "[none]" in any letter case.
   */
  public void setDeploymentDirectory(URL contextDirectory, String deploymentDirectoryName)
      throws MalformedURLException, IOException
  {
    this.deploymentDirectoryName = deploymentDirectoryName;
    if (deploymentDirectoryName == null || "[none]".equalsIgnoreCase(deploymentDirectoryName))
      this.deploymentDirectory = null;
    else
      this.deploymentDirectory = UrlUtil.resolveUrl(contextDirectory, deploymentDirectoryName);
  }

  public void writeXml(PrintWriter out, String prefix)
  {
    out.println(prefix+this);
  }

  public String getParent()
  {
    return this.parent;
  }

}
