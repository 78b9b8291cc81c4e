/*
 * Describes one web-app or default-web-app entry: application and web-app names, root path, and
 * startup, sharing and session inactivity options. The Node constructor reads these from XML
 * attributes, rejecting entries without application or name, and a web-app without root. writeXml
 * writes them back, leaving out attributes that hold their defaults. matches treats a null
 * application or name in its argument as a wildcard, so a pattern built with the two-string
 * constructor can select many entries.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class WebAppReference implements XmlWritable
{
  private String application;
  private String name;
  private String root;
  /**
   * Its default depends on the kind: a default-web-app loads at startup unless the attribute is
   * "false", a web-app only when it is "true".
   */
  private boolean loadOnStartup;
  /**
   * Milliseconds; 0 when the attribute is missing or not a number.
   */
  private long maxInactivityTime;
  private boolean shared;

  private boolean defaultApp;
  
  public boolean isLoadOnStartup()
  {
    return(loadOnStartup);
  }
  
  public String toString()
  {
    return("Web-app reference "+(application==null?"<all>":application)+":"+
           (name==null?"<all>":name));
  }

  public WebAppReference(String application,String name)
  {
    this.application=application;
    this.name=name;
  }
 
  public WebAppReference(Node entry,boolean defaultApp)
    throws InstantiationException
  {
    this.defaultApp=defaultApp;

    application=XMLUtils.getAttributeValue(entry,"application");
    name=XMLUtils.getAttributeValue(entry,"name");

    if(application==null)
      throw new InstantiationException("Missing 'application' attribute in "+(defaultApp?"default-web-app":"web-app")+" tag");
    if(name==null)
      throw new InstantiationException("Missing 'name' attribute in "+(defaultApp?"default-web-app":"web-app")+" tag");

    if(defaultApp)
    {
      loadOnStartup=!"false".equalsIgnoreCase(XMLUtils.getAttributeValue(entry,"load-on-startup"));
    }
    else
    {
      String root=XMLUtils.getAttributeValue(entry,"root");
      if(root==null)
        throw new InstantiationException("No root attribute specified in <web-app> tag");
      setRoot(root);
      loadOnStartup="true".equalsIgnoreCase(XMLUtils.getAttributeValue(entry,"load-on-startup"));
    }
    long unsetInactivityTime=-1l;
    shared="true".equalsIgnoreCase(XMLUtils.getAttributeValue(entry,"shared"));
    String maxInactivityTimeString=XMLUtils.getAttributeValue(entry,"max-inactivity-time");
    if(maxInactivityTimeString != null)
    {
      try
      {
        // The attribute is in minutes: "30" gives 30*60*1000 = 1,800,000 ms. A value that does not
        // parse leaves 0.
        maxInactivityTime=Long.parseLong(maxInactivityTimeString)*60l*1000l;
      }
      catch(NumberFormatException ignore)
      {}
    }
  }

  public String getName()
  {
    return(name);
  }

  public long getMaxInactivityTime()
  {
    return(maxInactivityTime);
  }

  /**
   * ref is the pattern; its null fields match anything, and set fields must be equal.
   */
  public boolean matches(WebAppReference ref)
  {
    if(ref.application!=null)
    {
      if(!ref.application.equals(application))
        return(false);
    }
    if(ref.name!=null)
    {
      if(!ref.name.equals(name))
        return(false);
    }
    return(true);
  }
  
  public void setRoot(String root)
  {
    if(root==null)
    {
      this.root=null;
      return;
    }

    // Removes one trailing slash, so "/shop/" becomes "/shop" and "/" becomes "".
    if(root.endsWith("/"))
      root=root.substring(0,root.length()-1);
    this.root=root;
  }

  public String getRoot()
  {
    return(root);
  }
  
  public void setDefaultApp(boolean defaultApp)
  {
    this.defaultApp=defaultApp;
  }

  public String getApplication()
  {
    return(application);
  }

  public boolean isShared()
  {
    return(shared);
  }
  
  public void writeXml(PrintWriter out, String prefix) throws IOException
  {
    // Only a default app may lack a root.
    if(!defaultApp && root==null)
      throw new IllegalArgumentException("root attribute for web-app tag was not set");
    
    if(defaultApp)
      out.write(prefix+"<default-web-app");
    else
      out.write(prefix+"<web-app");
    if(application!=null)
      out.write(" application=\""+XMLUtils.encode(application)+"\"");
    if(name!=null)
      out.write(" name=\""+XMLUtils.encode(name)+"\"");
    // The XOR writes load-on-startup only when it differs from the kind's default: a default app
    // with false writes "false", a web-app with true writes "true".
    if(loadOnStartup^defaultApp)
      out.write(" load-on-startup=\""+(loadOnStartup?"true":"false")+"\"");
    if(root!=null && !defaultApp)
      out.write(" root=\""+XMLUtils.encode(root)+"\"");
    // Integer division turns milliseconds back into whole minutes.
    if(maxInactivityTime>0)
      out.write(" max-inactivity-time=\""+(maxInactivityTime/(60l*1000l))+"\"");
    if(shared)
      out.write(" shared=\"true\"");
    out.println(" />");
  }
}
