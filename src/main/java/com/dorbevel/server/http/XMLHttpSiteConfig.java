/*
 * Holds the configuration of one web site: it is read from a web-site XML deployment and can be
 * written back out as XML. parseDeploymentNode handles child elements and applyDeploymentAttribute
 * handles root attributes, and each passes names it does not know to the superclass. load clears
 * the application list, copies the user-directory settings from a parent site, parses, and then
 * insists that a default web-app exists. lookupPage uses the user-web-apps pattern to turn a
 * single name into a per-user web-app, creating its directories when needed. writeElement leaves
 * out values that still equal the defaults set by initDefaults.
 */
package com.dorbevel.server.http;

import com.dorbevel.RequestLogger;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.FormattedAccessLog;
import com.dorbevel.Pool;
import com.dorbevel.RequestHandler;
import com.dorbevel.SslServerConfig;
import com.dorbevel.WebAppDeployment;
import com.dorbevel.WebAppRef;
import com.dorbevel.WebModule;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class XMLHttpSiteConfig
  extends XMLServerConfig
  implements WebModule
{
  /**
   * The enclosing site, set only when the constructor's parent is also a site config; load copies
   * its user-directory settings and equals compares its lastModified.
   */
  protected XMLHttpSiteConfig parent;
  
  protected    SslServerConfig    sslConfig;
  
  /**
   * Lowercased host names from the virtual-hosts attribute; getTagLibraries and getHostNames
   * return this list.
   */
  protected    List               hostNameHeaders;
  
  protected    String             description;
  protected    byte[]             keyStore;

  /**
   * The web-app mounted at the site root; load fails when this is still null after parsing.
   */
  protected    WebAppRef          defaultApplication;  
  protected    boolean            logRequestInfo;
  
  protected    boolean            useKeepAlives;
  
  /**
   * Parsed from max-inactivity-time; getLastModified returns it, and lookupPage passes it to each
   * user deployment it builds.
   */
  protected long               userApplicationMaxInactivityTime;
  protected boolean            secure;
  protected String             userDirPrefix;
  protected String             userDirSuffix;
  protected RequestHandler          requestLogger;
  protected String             requestLogPath;
  protected String             requestLogFormat;
  protected String             requestLogSuffix;
  /**
   * 0 means no split; 1 to 4 mean hour, day, week and month, the same mapping used by
   * parseDeploymentNode and writeElement.
   */
  protected int                requestLogSplitType;
  protected XMLApplicationServerConfig serverConfig;
  protected List               applications;
  
  /**
   * Host and port taken from the frontend element; the port is -1 until set, and writeElement
   * writes the frontend element only when both host and port are set.
   */
  protected String             posingAsHostname;
  protected int                posingAsPort;
  
  /**
   * -1 means unset, and only values of 0 or more are written back as cluster-island.
   */
  protected int                islandID;
  /**
   * 0 means unset (read as 1 by getMinorVersion), 1 is http, 2 is ajp13 and 3 is jni, as mapped by
   * parseProtocol.
   */
  protected byte               protocol;
  
  protected int                requestMaxSize;
  
  public void parseDeploymentNode (Node node)
  throws InstantiationException
  {
    String name = node.getNodeName ();
    
    if (XMLUtils.isCommentName (name))
      return;
    
    if (name.equals ("name"))
      setName (XMLUtils.getStringValue (node));
    else if (name.equals ("default-web-app"))
    {
      try
      {
        // The true flag marks this reference as the default web-app; a failure is rethrown with
        // the site named so the bad file can be found.
        defaultApplication = new WebAppRef (node, true);
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException ("Error initializing web-site at " + this + ", error instantiating default web-app: " + e.getMessage ());
      } 
    }
    else if (name.equals ("description"))
    {
      setDescription (XMLUtils.getStringValue (node));
    }
    else if (name.equals ("web-app"))
    {
      if (applications == null)
      applications = new ArrayList ();
      try
      {
        // setWebAppRef can still route this reference to the default slot when its root path is
        // shorter than two characters.
        setWebAppRef (new WebAppRef (node, false));
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException ("Error initializing web-site at " + this + ": " + e.getMessage ());
      }
    }
    else if (name.equals ("user-web-apps"))
      parseUserWebApps (node);
    else if (name.equals ("log-request-info"))
    {
      logRequestInfo = "true".equalsIgnoreCase (XMLUtils.getStringValue (node));
    }
    else if (name.equals ("access-log"))
    {
      // The log path comes from the path attribute and falls back to the element's text; a blank
      // path leaves logging off.
      requestLogPath = XMLUtils.getAttribute (node, "path");
      
      if (requestLogPath == null)
        requestLogPath = XMLUtils.getStringValue (node);
      
      if (requestLogPath != null && requestLogPath.trim ().length () > 0)
      {
        requestLogFormat = XMLUtils.getAttribute (node, "format");
        // Reset first so that a split value that is missing or not recognised means no split.
        requestLogSplitType = 0;
        requestLogSuffix = XMLUtils.getAttribute (node, "suffix");
        
        String split = XMLUtils.getAttribute (node, "split");
        
        if (split != null)
        {
          if (split.equalsIgnoreCase ("month"))
            requestLogSplitType = 4;
          else if (split.equalsIgnoreCase ("week"))
            requestLogSplitType = 3;
          else if (split.equalsIgnoreCase ("day"))
            requestLogSplitType = 2;
          else if (split.equalsIgnoreCase ("hour"))
            requestLogSplitType = 1;
        }
        
        try
        {
          // The plain RequestLogger is used only when there is no split and the format is absent
          // or exactly the standard one; any other setting needs FormattedAccessLog, which also
          // needs a file URL.
          if (requestLogSplitType == 0 && (requestLogFormat == null || requestLogFormat.equals ("$ip - - [$time] '$request' $status $size")))
          {
            URL base = getDeploymentURL ();
            URL url = ClassPathUtils.resolveUrl (base, requestLogPath);
            
            OutputStream out;
            
            if (url.getProtocol ().equalsIgnoreCase ("file"))
            {
              // Opened in append mode, so the existing log content is kept.
              out = new FileOutputStream (url.getFile (), true);
            }
            else
            {
              // Other URL schemes are written through the connection's output stream.
              java.net.URLConnection connection = url.openConnection ();
              connection.setDoOutput (true);
              out = connection.getOutputStream ();
            }
            
            requestLogger = new RequestLogger (out, false);
          }
          else
          {
            URL base = getDeploymentURL ();
            URL url = ClassPathUtils.resolveUrl (base, requestLogPath);
            
            if (url.getProtocol ().equals ("file"))
              requestLogger = new FormattedAccessLog (url.getFile (), requestLogSplitType, requestLogFormat, false, requestLogSuffix);
            else
              throw new InstantiationException ("File URL needed for access log");
          }
        }
        catch (Exception e)
        {
          // An InstantiationException is rethrown unchanged so the file-URL message survives; any
          // other failure is wrapped with the log path.
          if (e instanceof InstantiationException)
            throw (InstantiationException) e;
          
          throw new InstantiationException ("Could not start access logfile for " + this + '(' + requestLogPath + ')');
        }
        
      }
    }
    else if (name.equals ("ssl-config"))
    {
      sslConfig = new SslServerConfig (node, getDeploymentURL ());
    }
    // possible reverse-proxy info
    else if (name.equals ("frontend"))
    {
      parseFrontend (node);
    }
    else
    {
      super.parseDeploymentNode (node);
    }
  }
  
  public RequestHandler getResourceInfo ()
  {
    return requestLogger;
  }
  
  public boolean isEnabled ()
  {
    // Returns the use-keep-alives flag, which is true unless the attribute is exactly "false",
    // ignoring case.
    return useKeepAlives;
  }
  
  public void load (URL url)
  throws InstantiationException, IOException
  {
    // Cleared so that a reload does not keep web-app references from the previous parse.
    applications = null;
    
    if (parent != null)
    {
      // Copied before parsing, so a user-web-apps element in this site's own file overrides what
      // the parent set.
      userDirPrefix = parent.userDirPrefix;
      userDirSuffix = parent.userDirSuffix;
    }
    
    super.load (url);
    
    if (defaultApplication == null)
      throw new InstantiationException ("default-web-app not specified for " + this);
  }
  
  protected void applyDeploymentAttribute (String name, String value)
  throws InstantiationException
  {
    if (name.equals ("virtual-hosts"))
    {
      setVirtualHosts (value);
    }
    else if (name.equals ("secure"))
    {
      secure = "true".equalsIgnoreCase (value);
    }
    else if (name.equals ("use-keep-alives"))
    {
      // Any value other than "false" (case ignored) turns keep-alives on.
      useKeepAlives = ! "false".equalsIgnoreCase (value);
    }
    else if (name.equals ("cluster-island"))
    {
      try
      {
        islandID = Integer.parseInt (value);
      }
      catch (NumberFormatException e)
      {
        // A non-numeric value gives 0, not the unset -1, so writeElement will write
        // cluster-island="0" back out.
        islandID = 0;
      }
    }
    
    else if (name.equals ("log-request-info"))
    {
      logRequestInfo = "true".equalsIgnoreCase (value);
    }
    
    else if (name.equals ("display-name"))
    {
      setPath (value);
    }
    
    else if (name.equals ("protocol"))
    {
      setProtocol (parseProtocol (value));
    }
    
    else if (name.equals ("max-request-size"))
    {
      requestMaxSize = XMLUtils.parseIntValue ("max-request-size", value);
    }
    
    else
      super.applyDeploymentAttribute (name, value);
  }
  
  public void parseFrontend (Node node)
  {
    String host = XMLUtils.getAttribute (node, "host");
    String port = XMLUtils.getAttribute (node, "port");
    
    // A missing host or a missing or non-numeric port leaves the earlier value in place, for
    // example the port default of -1.
    if (host != null)
      posingAsHostname = host;
    
    if (port != null)
    {
      try
      {
        posingAsPort = Integer.parseInt (port);
      }
      catch (NumberFormatException e)
      {
        // ignored
      }
    }
  }
  
  public String getEncoding ()
  {
    return posingAsHostname;
  }
  
  public int getMajorVersion ()
  {
    return posingAsPort;
  }
  
  public List getTagLibraries ()
  {
    if (hostNameHeaders == null)
      return Collections.EMPTY_LIST;
    else
      return hostNameHeaders;
  }
  
  public String getDescription ()
  {
    return description;
  }
  
  public List getPageList ()
  throws InstantiationException
  {
    if (applications == null)
      return Collections.EMPTY_LIST;
    else
      return applications;
  }
  
  public WebAppRef getWebAppRef ()
  {
    return defaultApplication;
  }
  
  public boolean isCompiled ()
  {
    return secure;
  }
  
  protected int getDefaultPort ()
  {
    // ajp13 sites default to 8080; otherwise the secure flag picks 443 or 80.
    if (protocol == 2)
      return 8080;
    
    return secure ? 443 : 80;
  }
  
  public Pool lookupPage (String path)
  throws InstantiationException
  {
    // Returns null when user-web-apps is not configured, when the name is not a single path
    // segment, when the directory does not exist, or when the descriptor cannot be created.
    if (userDirPrefix == null)
      return null;
    
    if (! isSingleSegment (path))
      return null;
    
    // For prefix "/users/", suffix "/www" and path "alice", the directory is "/users/alice/www"
    // and the web-app root becomes "/~alice".
    StringBuffer appRoot = new StringBuffer ();
    appRoot.append (userDirPrefix);
    appRoot.append (path);
    
    if (userDirSuffix != null)
      appRoot.append (userDirSuffix);
    
    // is this a real directory ?
    if (new File (appRoot.toString ()).exists ())
    {
      // is there a pre-existing web.xml file ?
      File webxml = new File (appRoot.toString () + File.separatorChar + "WEB-INF" + File.separatorChar + "web.xml");
      
      if (webxml.exists ())
      {
        // create a defined config for it
        Pool realentry;
        
        // A user directory that already has a web.xml gets a full web-app config built by the
        // application server config.
        realentry = serverConfig.createWebAppConfig (serverConfig.getWebApplication (), path + " web-app", false,
          getRootUrl (), appRoot.toString (), (WebAppDeployment) serverConfig.getResourceDescriptor (),
          "/~" + path, null, -1, false);
        
        return realentry;
      }
      
      // Otherwise the WEB-INF, lib and classes directories are created, and a deployment is built
      // whose descriptor inherits from the server's resource descriptor.
      new File (appRoot.toString () + File.separatorChar + "WEB-INF").mkdir ();
      new File (appRoot.toString () + File.separatorChar + "WEB-INF" + File.separatorChar + "lib").mkdir ();
      new File (appRoot.toString () + File.separatorChar + "WEB-INF" + File.separatorChar + "classes").mkdir ();
      
      WebAppDeployment dep = new WebAppDeployment (serverConfig.getWebApplication (), path + " web-app",
        getRootUrl (), appRoot.toString (), serverConfig.getResourceDescriptor (), "/~" + path, null, getLastModified (), false, false, null, null);
      
      HttpApplicationDescriptor descr = new HttpApplicationDescriptor (serverConfig.getWebApplication (),
        path + " web-app", (HttpApplicationDescriptor) serverConfig.getResourceDescriptor ().acquire (), null, false);
      
      dep.setDescriptor (descr);
      
      try
      {
        descr.setPackaged (true);
        descr.create (webxml.toURL ());
        
        return dep;
      }
      catch (IOException e)
      {
        return null;
      }
    }
    
    return null;
  }
  
  private static boolean isSingleSegment (String path)
  {
    // Rejects null, empty, "." and "..", and any name with a slash, backslash, platform separator,
    // path separator or NUL, so the name adds exactly one path component between userDirPrefix and
    // userDirSuffix.
    if (path == null || path.length () == 0 || path.equals (".") || path.equals (".."))
      return false;
    
    return path.indexOf ('/') < 0 && path.indexOf ('\\') < 0
      && path.indexOf (File.separatorChar) < 0 && path.indexOf (File.pathSeparatorChar) < 0
      && path.indexOf ('\0') < 0;
  }
  
  public boolean equals (Object o)
  {
    try
    {
      // An object of another type throws ClassCastException here, which makes the result false.
      XMLHttpSiteConfig other = (XMLHttpSiteConfig) o;
      
      if (! getRootUrl ().equals (other.getRootUrl ()))
        return false;
      
      if (lastModified != other.lastModified)
        return false;
      
      // Two sites with the same root URL and timestamp are equal only if both have no parent, or
      // both have parents with the same lastModified.
      if (parent != null)
      {
        if (other.parent == null)
          return false;
        else
          return parent.lastModified == other.parent.lastModified;
      }
      else if (other.parent == null)
        return true;
      
      return false;
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }
  
  public void update ()
  throws InstantiationException
  {
    // Only the settings read from the file are cleared before the superclass reloads; access-log
    // and frontend settings are not reset here.
    hostNameHeaders = null;
    description = null;
    keyStore = null;
    defaultApplication = null;
    secure = false;
    sslConfig = null;
    
    userDirPrefix = null;
    userDirSuffix = null;
    
    super.update ();
  }
  
  protected String getSchemaResource ()
  {
    return "META-INF/web-site.dtd";
  }
  
  public void parseUserWebApps (Node node)
  {
    // <user-web-apps path="/usr/proj/ROOT/users/*/www-data" />
    
    String pathString = XMLUtils.getAttribute (node, "path");
    
    // max-inactivity-time is read before the path check, so it takes effect even when the element
    // has no path.
    String ia = XMLUtils.getAttribute (node, "max-inactivity-time");
    
    if (ia != null)
    {
      try
      {
        userApplicationMaxInactivityTime = Long.parseLong (ia);
      }
      catch (NumberFormatException e)
      {
        // ignored
      }
    }
    if (pathString == null) // no point in parsing this
      return;
    
    int posAsterisk = pathString.indexOf ('*');
    
    if (posAsterisk < 0) // no asterisk: the whole path is the prefix
    {
      userDirPrefix = pathString;
      userDirSuffix = null;
    }
    else if (posAsterisk == pathString.length () - 1 && posAsterisk > 0) // asterisk only at the end
    {
      userDirPrefix = pathString.substring (0, pathString.length () - 1);
      userDirSuffix = null;
    }
    else // {<stuff>}*{<other stuff>} syntax
    {
      userDirPrefix = pathString.substring (0, posAsterisk);
      userDirSuffix = pathString.substring (posAsterisk + 1, pathString.length ());
      
      if (userDirSuffix.endsWith ("/") || userDirSuffix.endsWith (File.separator))
        userDirSuffix = userDirSuffix.substring (0, userDirSuffix.length () - 1);
    }
  }
  
  public void checkRootTag (String name)
  throws InstantiationException
  {
    if (! name.equals ("web-site"))
      throw new InstantiationException (this + " contained a " + name + " file, not a web-site file as expected");
  }
  
  public long getLastModified ()
  {
    return userApplicationMaxInactivityTime;
  }
  
  public String getRootUrlString ()
  {
    // Returns an empty string instead of failing when no root URL is set.
    return getRootUrl () == null ? "" : getRootUrl ().toString ();
  }
  
  public boolean isReloadable ()
  {
    return logRequestInfo;
  }
  
  public SslServerConfig getSslConfig ()
  {
    return sslConfig;
  }
  
  public void writeContent (PrintWriter out)
  throws IOException
  {
    out.println ("<?xml version=\"1.0\"?>");
    out.println ("<!DOCTYPE web-site PUBLIC \"Orion Web-site\" \"http://www.appserver.example/dtds/web-site.dtd\">");
    out.println ();
    
    writeElement (out, "");
  }
  
  
  public void writeElement (PrintWriter out, String indent)
  throws IOException
  {
    out.print (indent + "<web-site");
    
    // The host is left out for the wildcard address 0.0.0.0.
    if (getAddress () != null && ! getAddress ().getHostAddress ().equals ("0.0.0.0"))
      out.print (" host=\"" + XMLUtils.escapeXml (getAddress ().getHostName ()) + '"');
    
    // The port is left out when it equals the default for the secure flag (443 or 80) or is not
    // positive.
    if (port != (secure ? 443 : 80) && port > 0)
      out.print (" port=\"" + port + '"');
    
    if (secure)
      out.print (" secure=\"true\"");
    
    if (islandID >= 0)
      out.print (" cluster-island=\"" + islandID + '"');
    
    if (requestMaxSize != 15000)
      out.print (" max-request-size=\"" + requestMaxSize + '"');
    
    // Only ajp13 and jni are written; unset and http are the default and are left out.
    if (protocol != 0 && protocol != 1)
    {
      try
      {
        out.print (" protocol=\"" + getProtocolName (getMinorVersion ()) + '"');
      }
      catch (InstantiationException e)
      {
        // ignored
      }
    }
    
    if (hostNameHeaders != null && ! hostNameHeaders.isEmpty ())
    {
      out.print (" virtual-hosts=\"");
     
      for (int i = 0; i < hostNameHeaders.size (); i++)
      {
        if (i != 0)
          out.print (", ");
        
        out.print (XMLUtils.escapeXml (hostNameHeaders.get (i).toString ()));
      }
     
      out.print ("\"");
    }
    if (logRequestInfo)
      out.print (" log-request-info=\"true\"");
    
    if (getDeploymentName () != null)
      out.print (" display-name=\"" + XMLUtils.escapeXml (getDeploymentName ()) + '"');
    
    out.println (">");
    
    if (description != null)
      out.println (indent + '\t' + "<description>" + XMLUtils.escapeXml (description) + "</description>");
    
    if (posingAsHostname != null && posingAsPort > 0)
    {
      out.print (indent + "\t<frontend ");
      
      if (posingAsHostname != null)
        out.print (" host=\"" + XMLUtils.escapeXml (posingAsHostname) + '"');
      if (posingAsPort > 0)
        out.print (" port=\"" + posingAsPort + '"');
      
      out.println (" />");
    }
    
    if (defaultApplication != null)
      defaultApplication.writeXml (out, indent + '\t');
    
    if (applications != null)
      XMLUtils.writeElements (applications, out, indent + '\t');
    
    if (userDirPrefix != null)
    {
      // Rebuilds the prefix-asterisk-suffix pattern that parseUserWebApps split apart.
      out.write (indent + "\t<user-web-apps path=\"" + XMLUtils.escapeXml (userDirPrefix) + '*');
      
      if (userDirSuffix != null)
        out.write (XMLUtils.escapeXml (userDirSuffix));
      
      out.write ("\"");
      
      if (userApplicationMaxInactivityTime != 0)
        out.write (" max-inactivity-time=\"" + userApplicationMaxInactivityTime + '"');
      
      out.println (" />");
    }
    
      if (requestLogPath != null)
      {
        out.write (indent + "\t<access-log path=\"" + XMLUtils.escapeXml (requestLogPath) + '"');
        
        if (requestLogFormat != null)
          out.write (" format=\"" + XMLUtils.escapeXml (requestLogFormat) + '"');
        
        if (requestLogSuffix != null)
          out.write (" suffix=\"" + XMLUtils.escapeXml (requestLogSuffix) + '"');
        
        if (requestLogSplitType != 0)
        {
          out.write (" split=\"");
          
          // Turns the split type back into the names parseDeploymentNode accepts.
          switch (requestLogSplitType)
          {
            case 1:
              out.write ("hour");
              break;
            case 2:
              out.write ("day");
              break;
            case 3:
              out.write ("week");
              break;
            case 4:
              out.write ("month");
              break;
          }
          
          out.write ("\"");
        }
        
        out.println (" />");
      }
      
      if (sslConfig != null)
        sslConfig.writeXml (out, "\t");
      
      out.println (indent + "</web-site>");
    }
    
    public String getArchiveFileName ()
    {
      return "web-site.xml";
    }
    
    public String getDeploymentFileName ()
    {
      return "web-site.xml";
    }
    
    public String getDeploymentDirectoryName ()
    {
      return "config";
    }
    
    public void setWebAppRef (WebAppRef reference)
    {
      if (reference == null)
        throw new NullPointerException ("reference was null");
      
      // A root path that is null or shorter than two characters, such as "/", makes the reference
      // the default web-app instead of a list entry.
      if (reference.getRootPath () == null || reference.getRootPath ().length () < 2)
      {
        reference.setDefault (true);
        defaultApplication = reference;
        return;
      }
      
      if (applications == null)
        applications = new ArrayList ();
      
      // A reference with the same root path replaces the existing entry, so the list holds at most
      // one entry per root path.
      for (int i = 0; i < applications.size (); i++)
      {
        if (((WebAppRef) applications.get (i)).getRootPath ().equals (reference.getRootPath ()))
        {
          applications.set (i, reference);
          return;
        }
      }
      
      applications.add (reference);
    }
    
    
    public void setVirtualHosts (String value)
    {
      List tmp = new ArrayList ();
      
      // Both commas and spaces separate names: "a.com, B.com" gives [a.com, b.com]. An empty value
      // gives an empty list, which writeElement skips.
      StringTokenizer stringTokenizer = new StringTokenizer (value, ", ");
      
      while (stringTokenizer.hasMoreTokens ())
        tmp.add (stringTokenizer.nextToken ().toLowerCase ());
      
      hostNameHeaders = tmp;
    }
    
    public void removeApplication (String rootPath)
    {
      // Root paths of one character or less belong to the default web-app, so nothing is removed
      // for them.
      if (rootPath.length () <= 1 || applications == null)
        return; // default
      
      Iterator it = applications.iterator ();
      
      while (it.hasNext  ())
      {
        if (rootPath.equals (((WebAppRef) it.next ()).getRootPath ()))
          it.remove ();
      }
    }
    
    public int getIndex ()
    {
      return islandID;
    }
    
    public int getMinorVersion ()
    {
      // An unset protocol reads as 1, so http is assumed.
      if (protocol == 0)
        return 1;
      
      return protocol;
    }
    
    public void setProtocol (int i)
    {
     // The int is narrowed to a byte, and parseProtocol only yields 1 to 3.
     protocol = (byte) i;
    }
    
    public static int parseProtocol (String name)
    throws InstantiationException
    {
      // http and https both map to 1, so writeElement writes either one back as "http".
      if (name.equalsIgnoreCase ("http") || name.equalsIgnoreCase ("https"))
        return 1;
      
      if (name.equalsIgnoreCase ("ajp13"))
        return 2;
      
      if (name.equalsIgnoreCase ("jni"))
        return 3;
      
      throw new InstantiationException ("Invalid protocol name: " + name);
    }
    
    public static String getProtocolName (int number)
    throws InstantiationException
    {
      switch (number)
      {
        case 2:
          return "ajp13";
        case 1:
          return "http";
        case 3:
          return "jni";
        default:
          throw new InstantiationException ("Unknown protocol number: " + number);
      }
    }
    
    public List getHostNames ()
    {
      return hostNameHeaders;
    }

    public boolean isSecure ()
    {
      return secure;
    }

    public void setSecure (boolean b)
    {
      secure = b;
    }
    
    public void setIslandID (int i)
    {
      islandID = i;
    }
    
    public int getCompileCount ()
    {
      return requestMaxSize;
    }
    
    
    private final void initDefaults ()
    {
      // These defaults are the values writeElement compares against when it leaves attributes out.
      useKeepAlives = true;
      posingAsPort  = -1;
      islandID = -1;
      requestMaxSize = 15000;
    }
    
    public XMLHttpSiteConfig (XMLServerConfig parent, XMLApplicationServerConfig serverConfig, XMLUserManager log)
    {
      super (parent, log);
      initDefaults ();
      
      // Only a parent that is also a site config is kept, for load and equals; the log argument
      // goes to the superclass and is also set as the user manager.
      if (parent instanceof XMLHttpSiteConfig)
        this.parent = (XMLHttpSiteConfig) parent;
      this.serverConfig = serverConfig;
      setUserManager (log);
    }
  }
