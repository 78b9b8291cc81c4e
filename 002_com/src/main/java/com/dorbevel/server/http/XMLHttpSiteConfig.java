package com.dorbevel.server.http;

import com.dorbevel._fa;
import com.dorbevel._fb;
import com.dorbevel._gu;
import com.dorbevel._he;
import com.dorbevel._je;
import com.dorbevel._mp;
import com.dorbevel._ui;
import com.dorbevel._uj;
import com.dorbevel._we;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * This is an object to hold information about a site as defined in the XML file web-site.xml
 *
 **/
public class XMLHttpSiteConfig extends XMLServerConfig implements _fa {
  protected XMLHttpSiteConfig parent;
  protected _je sslConfig;
  protected List hostNameHeaders;
  protected String description;
  protected byte[] keyStore;
  protected _fb defaultApplication;
  protected boolean logRequestInfo;
  protected boolean useKeepAlives = true;
  protected long userApplicationMaxInactivityTime;

  protected boolean secure;
  protected String userDirPrefix;
  protected String userDirSuffix;

  protected _he requestLogger;
  protected String requestLogPath;
  protected String requestLogFormat;
  protected String requestLogSuffix;
  protected int    requestLogSplitType;
  protected XMLApplicationServerConfig serverConfig;

  protected List applications;

  protected String posingAsHostname;        //the name of  the server this site thinks it is running on (from the front end's perspective)
  protected int    posingAsPort         = -1;           //the port that we're supposed to pose as from the front end
  protected int    islandID             = -1;           //the ID of the cluster island this site belongs to

  protected byte protocol;

  protected int requestMaxSize = 15000;
  
  public XMLHttpSiteConfig(XMLServerConfig parent, XMLApplicationServerConfig rootConfig, XMLUserManager usermanager) {
    super(parent, usermanager);

    // A parent that is not a site config is not kept, so nothing is inherited from it.
    if (parent instanceof XMLHttpSiteConfig)
      this.parent = (XMLHttpSiteConfig) parent;
    
    this.serverConfig = rootConfig;
    _nwb(usermanager);
  }

  public void _la(Node node) throws InstantiationException {
    String nodeName = node.getNodeName();

    if (XMLUtils._dob(nodeName)) return;

    if (nodeName.equals("name")) {
      _ba(XMLUtils.getStringValue(node));
    } else if (nodeName.equals("default-web-app")) {
      try {
        defaultApplication = new _fb(node, true);
      } catch (InstantiationException e) {
        // The cause is wrapped so the message names this site.
        throw new InstantiationException("Error initializing web-site at " + this + ", error instantiating default web-app: " + e.getMessage());
      }
    } else if (nodeName.equals("description")) {
      _by(XMLUtils.getStringValue(node));
    } else if (nodeName.equals("web-app")) {
      // The list is created on first use. _bh also does this, so either path is fine.
      if (applications == null)
        applications = new ArrayList();

      try {
        _bh(new _fb(node, false));
      } catch (InstantiationException e) {
        throw new InstantiationException("Error initializing web-site at " + this + ": " + e.getMessage());
      }
    } else if (nodeName.equals("access-log")) {
      requestLogPath = XMLUtils._gc(node, "path");
      if (requestLogPath == null)
        requestLogPath = XMLUtils.getStringValue(node);
      
      // A blank path creates no logger, but requestLogPath keeps its value, so _fy still writes an
      // access-log element.
      if (requestLogPath != null && requestLogPath.trim().length() > 0) {
        requestLogFormat    = XMLUtils._gc(node, "format");
        requestLogSplitType = 0;
	requestLogSuffix    = XMLUtils._gc(node, "suffix");
        
        // split types: 0 = none, 1 = hourly, 2 = daily, 3 = weekly, 4 = monthly
        String splitRequestLog = XMLUtils._gc(node, "split");
        // An unrecognised split value silently leaves the split type at 0, which means no
        // splitting.
        if (splitRequestLog != null) {
          if (splitRequestLog.equalsIgnoreCase("month"))
            requestLogSplitType = 4;
          else if (splitRequestLog.equalsIgnoreCase("week"))
            requestLogSplitType = 3;
          else if (splitRequestLog.equalsIgnoreCase("day"))
            requestLogSplitType = 2;
          else if (splitRequestLog.equalsIgnoreCase("hour"))
            requestLogSplitType = 1;
        }
          

        try {
          // The plain appending logger is used only with no split and either no format or exactly
          // this format string. Any split or other format needs the rotating logger, which accepts
          // only file URLs.
          if (requestLogSplitType == 0 && 
	      (requestLogFormat == null  || requestLogFormat.equals("$ip - - [$time] '$request' $status $size"))) {
            URL url = _mp._kq(_gkb(), requestLogPath);
            OutputStream os;

            if (url.getProtocol().equalsIgnoreCase("file")) {
              // Append mode keeps earlier log entries when the file is reopened.
              os = new FileOutputStream(url.getFile(), true);
            } else {
              URLConnection connection = url.openConnection();
              connection.setDoOutput(true);
              os = connection.getOutputStream();
            }
            requestLogger = new _ui(os, false);
          } else {
            URL url = _mp._kq(_gkb(), requestLogPath);
            if (url.getProtocol().equals("file")) {
	      requestLogger = new _uj(url.getFile(), requestLogSplitType, requestLogFormat, false,
				      requestLogSuffix);
            } else {
                throw new InstantiationException("File URL needed for access log");
            }
          }
        } catch (Exception e) {
          // An InstantiationException is rethrown as is, so "File URL needed" reaches the caller.
          // Any other failure becomes a message naming the site and the log path.
          if (e instanceof InstantiationException) {
            throw (InstantiationException)e;
          }
          throw new InstantiationException("Could not start access logfile for " + _av() + '(' + requestLogPath + ')');
        }
      }
    } else if (nodeName.equals("user-web-apps")) {
      _kwe(node);
    } else if (nodeName.equals("log-request-info")) {
      // Only "true", in any case, turns request info logging on.
      logRequestInfo = "true".equalsIgnoreCase(XMLUtils.getStringValue(node));
    } else if (nodeName.equals("ssl-config")) {
      sslConfig = new _je(node, _gkb());
    } else if (nodeName.equals("frontend")) {
    	_kve(node);
    } else {
      super._la(node);
    }
  }


  public _he _hze() {
    return requestLogger;
  }

  /**
   * Test if keep-alives are enabled.
   * 
   * @return true if keep-alives are enabled for this site.
   */
  public boolean _jwd() {
    return useKeepAlives;
  }

  public void _aa(URL uRL) throws InstantiationException, IOException {
    // This is cleared so a reparse does not keep web-apps from an earlier load.
    applications = null;

    // The parent's user directories are copied before super._aa, so values this site sets later
    // replace the inherited ones.
    if (parent != null) {
      userDirPrefix = parent.userDirPrefix;
      userDirSuffix = parent.userDirSuffix;
    }

    super._aa(uRL);

    //If a default web app was not specified, then abort
    if (defaultApplication == null)
      throw new InstantiationException ("default-web-app not specified for " + this);
  }

  protected void _kz(String key, String value) throws InstantiationException {
    if (key.equals("virtual-hosts"))
      _nqd(value);
    else if (key.equals("secure"))
      secure = "true".equalsIgnoreCase(value);
    else if (key.equals("use-keep-alives"))
      useKeepAlives = ! "false".equalsIgnoreCase(value);
    else if (key.equals("cluster-island")) {
      try {
        // A non-numeric island becomes 0, not -1. Because of that, _fy writes it back as
        // cluster-island="0".
        islandID = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        islandID = 0;
      }
    } else if (key.equals("log-request-info"))
      logRequestInfo = "true".equalsIgnoreCase(value);
    else if (key.equals("display-name"))
      _bp(value);
    else if (key.equals("protocol"))
      _kxe(XMLHttpSiteConfig._sbb(value));
    else if (key.equals("max-request-size"))
      requestMaxSize = XMLUtils._job("max-request-size", value);
    else
      super._kz(key, value);
  }

  /**
   * Read in the frontend node the host/port that the user 
   * should think they're connecting to
   * @param frontendNode
   */
  public void _kve(Node frontendNode){
  	String inputHostname = XMLUtils._gc(frontendNode, "host");
  	String inputPort      = XMLUtils._gc(frontendNode, "port");
  	
  	if (inputHostname != null)
  		posingAsHostname  = inputHostname;
  	
  	if (inputPort != null){
  		try{
  			// A malformed port is ignored. posingAsPort then stays -1 and the frontend element is
  			// not written.
  			posingAsPort = Integer.parseInt(inputPort);
  		}catch(NumberFormatException e){}
  	}
  }
  
  /**
   * Get the host name that we should be posing as.
   * 
   * @return The host name for this site as it should appear to the user from 
   * 		 in front of the application server.
   */
  public String _ice(){
  	return posingAsHostname;
  }
  
  /**
   * Get the port that we should be posing as.
   * 
   * @return The port for this site as it should appear to the user from in
   * 		front of the application server.
   */
  public int _ide(){
  	return posingAsPort;
  }
  
  /**
   * Get the list of hosts that this site can be used with
   *
   * @return A list of host names for which this site should be accessed.
   */
  public List _bt() {
    if (hostNameHeaders == null)
      return Collections.EMPTY_LIST;
    else
      return hostNameHeaders;
  }

  /**
   * Returns the description for this site.
   *
   * @return The descriptions for this site.
   */
  public String _bu() {
    return description;
  }


  /**
   * Get the list of applications that are on this server.
   *
   * @return A list of _fb objects for each application
   */
  public List _bo() throws InstantiationException {
    if (applications == null)
      return Collections.EMPTY_LIST;
    else
      return applications;
  }

  /**
   * If a specific web application was not defined in the request, then return the
   * default web app that is defined for this site.
   *
   * @return The _fb object for the default application on this site.
   */
  public _fb _bd() {
    return defaultApplication;
  }

  public boolean _bv() {
    return secure;
  }

  protected int _nzb() {
    // protocol 2 is ajp13
    if (protocol == 2)
      return 8080;
    
    return secure ? 443 : 80;
  }

  /**
   * Returns the application associated with a given user
   */
  public _gu _hye(String username) throws InstantiationException {
    //If the ~user dir was not enabled, don't bother searching
    if (userDirPrefix == null)
      return null;

    //The user name has to name a single directory below the prefix
    if (!isUserDirName(username))
      return null;

    StringBuffer buf = new StringBuffer();

    buf.append(userDirPrefix);
    // The directory is prefix + username + suffix. With the prefix "/home/" and the suffix
    // "/public_html", user "u1" maps to "/home/u1/public_html". A suffix has to start with a
    // separator to name a subdirectory.
    buf.append(username);

    if (userDirSuffix != null)
      buf.append(userDirSuffix);

    // If the directory has a WEB-INF/web.xml, it is deployed as it stands. Otherwise WEB-INF, lib
    // and classes are created, and a fresh descriptor is written to web.xml. If that write fails,
    // no application is returned.
    if (new File(buf.toString()).exists()) {
      File applicationXMLFile = new File(buf.toString() + File.separatorChar + "WEB-INF" + File.separatorChar + "web.xml");
      if (applicationXMLFile.exists()) {
        return serverConfig._cnc(((EnterpriseArchive)serverConfig._eub()), username + " web-app", false, _kq(), buf.toString(), (_we)serverConfig._grb(), "/~" + username, null, -1, false);
      } else {
        new File(buf.toString() + File.separatorChar + "WEB-INF").mkdir();
        new File(buf.toString() + File.separatorChar + "WEB-INF" + File.separatorChar + "lib").mkdir();
        new File(buf.toString() + File.separatorChar + "WEB-INF" + File.separatorChar + "classes").mkdir();

        _we newWebApp = new _we(((EnterpriseArchive)serverConfig._eub()), username + " web-app", _kq(), buf.toString(), serverConfig._grb(), "/~" + username, null, _iae(), false, false, null, null);
	HttpApplicationDescriptor descriptor = new HttpApplicationDescriptor(((EnterpriseArchive)serverConfig._eub()), username + " web-app", (HttpApplicationDescriptor)serverConfig._grb()._gsb(), null, false);
	newWebApp._ppd(descriptor);

        try {
          descriptor._apd(true);
          descriptor.create(applicationXMLFile.toURL());
        } catch (IOException e) {
          return null;
        }

        return newWebApp;
      }
    }

    return null;
  }

  /**
   * The name is rejected if it is ".", "..", or holds '/', '\\', the platform separator or NUL.
   * That keeps the built path exactly one level below the prefix.
   */
  private static boolean isUserDirName(String username) {
    if (username == null || username.equals(".") || username.equals(".."))
      return false;
    return username.indexOf('/') < 0 && username.indexOf('\\') < 0
        && username.indexOf(File.separatorChar) < 0 && username.indexOf('\0') < 0;
  }


  public boolean equals(Object obj) {
    try {
      // A non-site object fails the cast and compares unequal. Equal configs share the URL and
      // lastModified, and either both have a parent or neither does.
      XMLHttpSiteConfig config = (XMLHttpSiteConfig)obj;

      if (!_kq().equals(config._kq()))
        return false;

      if (lastModified != config.lastModified)
        return false;

      if (parent != null) {
        if (config.parent == null)
          return false;

        return parent.lastModified == config.parent.lastModified;
      }

      return config.parent == null;

    } catch (ClassCastException e) {}

    return false;
  }

  public void update() throws InstantiationException {
    // These site settings are reset before super.update, so values missing from the reloaded file
    // do not carry over.
    hostNameHeaders = null;
    description = null;
    keyStore = null;
    defaultApplication = null;
    secure = false;
    sslConfig = null;
    userDirPrefix = null;
    userDirSuffix = null;
    super.update();
  }


  protected String _sz() {
    return "META-INF/web-site.dtd";
  }

  public void _kwe(Node userAppConfig) {
    String path = XMLUtils._gc(userAppConfig, "path");
    String tmp = XMLUtils._gc(userAppConfig, "max-inactivity-time");

    if (tmp!= null) {
      try {
        // A malformed number is ignored and the previous value is kept.
        userApplicationMaxInactivityTime = Long.parseLong(tmp);
      } catch (NumberFormatException e) {}
    }

    if (path == null)
      return;

    int index = path.indexOf('*');
    if (index < 0) {
      userDirPrefix = path;
    } else if (index == path.length() - 1 && index > 0) {
      userDirPrefix = path.substring(0, path.length() - 1);
    } else {
      userDirPrefix = path.substring(0, index);
      userDirSuffix = path.substring(index + 1, path.length());
      if (userDirSuffix.endsWith("/") || userDirSuffix.endsWith(File.separator))
        userDirSuffix = userDirSuffix.substring(0, userDirSuffix.length() - 1);
    }
  }

  public void _lc(String type) throws InstantiationException {
    if (!type.equals("web-site"))
      throw new InstantiationException(_av() + " contained a " + type + " file, not a web-site file as expected");
  }

  public long _iae() {
    return userApplicationMaxInactivityTime;
  }

  public boolean _ibe() {
    return logRequestInfo;
  }

  public _je _lrc() {
    return sslConfig;
  }

  public void _ld(PrintWriter pw) throws IOException {
    pw.println("<?xml version=\"1.0\"?>");
    pw.println("<!DOCTYPE web-site PUBLIC \"Orion Web-site\" \"http://appserver.example/dtds/web-site.dtd\">");
    pw.println();

    _fy(pw, "");
  }


  public void _fy(PrintWriter pw, String prepend) throws IOException {
    pw.print(prepend + "<web-site");

    if (_bs() != null) {
      if(!_bs().getHostAddress().equals("0.0.0.0")) //wildcard doesn't get set
        pw.print(" host=\"" + XMLUtils._fz(_bs().getHostName()) + '"');
    }

    // The port is left out when it equals the default for the secure flag, or when it is not
    // positive.
    if (port != (secure ? 443 : 80) && port > 0)
      pw.print(" port=\"" + port + '"');

    if (secure)
      pw.print(" secure=\"true\"");

    if (islandID >= 0)
      pw.print(" cluster-island=\"" + islandID + '"');

    if(requestMaxSize != 15000)
      pw.print(" max-request-size=\"" + requestMaxSize+ '"');
    
    // 0 is undefined, 1 is http
    if (protocol != 0 && protocol != 1) {
      try {
        pw.print(" protocol=\"" + _kye(_sbb()) + '"');
      } catch (InstantiationException ex) {
      }
    }

    if (hostNameHeaders != null && !hostNameHeaders.isEmpty()) {
      pw.print(" virtual-hosts=\"");
      for (int i = 0; i < hostNameHeaders.size() ; i++) {
        if (i != 0)
          pw.print(", ");
        pw.print(XMLUtils._fz(hostNameHeaders.get(i).toString()));
      }
      pw.print("\"");
    }

    if (logRequestInfo)
      pw.print(" log-request-info=\"true\"");

    if (_bf() != null)
      pw.print(" display-name=\"" + XMLUtils._fz(_bf()) + '"');

    pw.println(">");


    if (description != null)
      pw.println(prepend + "\t<description>" + XMLUtils._fz(description) + "</description>");

    // The frontend element is written only when both host and a positive port are set.
    if(posingAsHostname != null && posingAsPort > 0){
    	pw.print(prepend + "\t<frontend ");
    	if (posingAsHostname != null)
    		pw.print(" host=\"" + XMLUtils._fz(posingAsHostname) + '"');
    		
    	if (posingAsPort > 0)
    		pw.print(" port=\"" + posingAsPort + '"');
    	
    	pw.println(" />");
    }

    if (defaultApplication != null)
      defaultApplication._fy(pw, prepend + '\t');

    if (applications != null)
      XMLUtils._lo(applications, pw, prepend + '\t');

    if (userDirPrefix != null) {
      pw.write(prepend + "\t<user-web-apps path=\"" + XMLUtils._fz(userDirPrefix));
      pw.write('*');
      if (userDirSuffix != null)
        pw.write(XMLUtils._fz(userDirSuffix));
      pw.write('"');
      // 0 means no inactivity time was given, so it is not written.
      if (userApplicationMaxInactivityTime != 0) {
        pw.write(" max-inactivity-time=\"" + userApplicationMaxInactivityTime + '"');
      }
      pw.println(" />");
    }

    if (requestLogPath != null) {
      pw.write(prepend + "\t<access-log path=\"" + XMLUtils._fz(requestLogPath) + '"');
      if (requestLogFormat != null)
        pw.write(" format=\"" + XMLUtils._fz(requestLogFormat) + '"');
      if (requestLogSuffix != null)
        pw.write(" suffix=\"" + XMLUtils._fz(requestLogSuffix) + '"');
      // The names written here match the ones the split attribute is parsed from, so the file
      // reads back the same.
      if (requestLogSplitType != 0) {
        pw.write(" split=\"");
        switch (requestLogSplitType) {
        case 1:
          pw.write("hour");
          break;
        case 2:
          pw.write("day");
          break;
        case 3:
          pw.write("week");
          break;
        case 4:
          pw.write("month");
          break;
        }
        pw.write('"');
      }
      pw.println(" />");
    }

    if (sslConfig != null)
      sslConfig._fy(pw, "\t");

    pw.println(prepend + "</web-site>");
  }

  public String _awb() {
    return "web-site.xml";
  }

  public String _axb() {
    return "web-site.xml";
  }

  public String _ayb() {
    return "config";
  }

  public void _bh(_fb wa) {
    if (wa == null)
      throw new java.lang.NullPointerException("reference was null");

    // A null path or one shorter than two characters (such as "" or "/") makes this the default
    // application. It replaces any earlier default and never enters the list. So every list entry
    // has a non-null path of two or more characters.
    if (wa._sfb() == null || wa._sfb().length() < 2) {
      wa._uib(true);
      defaultApplication = wa;
      return;
    }

    if (applications == null)
      applications = new ArrayList();

    //If we already have an _fb object with the same path 
    //take the older out and replace it with the new one
    for (int i = 0; i < applications.size(); i++) {
      _fb refTest = (_fb)applications.get(i);
      if (refTest._sfb().equals(wa._sfb())) {
        applications.set(i, wa);
        return;
      }
    }
    applications.add(wa);
  }

  /**
   * Set a list of host names that should be accessed through this WebSiteConfig object.
   *
   * @param catenatedHostnames A list commas or spaces separating host names.
   */
  public void _nqd(String catenatedHostnames) {
    List l = new ArrayList();

    // Hostnames are split on commas or spaces and lowercased, so "A.com, b.com" becomes [a.com,
    // b.com]. An empty string yields an empty list, not null.
    StringTokenizer tok = new StringTokenizer(catenatedHostnames, ", ");
    while (tok.hasMoreTokens())
      l.add(tok.nextToken().toLowerCase());

    hostNameHeaders = l;
  }

  public void _bq(String rtf) {
    // Paths of one character or less are never in the list, so there is nothing to remove. The
    // default application is never removed here.
    if (rtf.length() <= 1 || applications == null)
      return;

    Iterator i = applications.iterator();
    while (i.hasNext()) {
      if (rtf.equals(((_fb)i.next())._sfb()))
        i.remove();
    }
  }

  /**
  * Get the ClusterIsland this site is a part of.
  * @return The ID of the cluster island this site is a part of.
  */
  public int _cb(){
    return islandID;
  }

  public int _sbb() {
    // 0 means unset and is reported as 1 (http).
    return protocol == 0 ? 1 : protocol;
  }

  public void _kxe(int protocol) {
    this.protocol = (byte)protocol;
  }

  public static int _sbb(String protocolName) throws InstantiationException {
    // "https" also maps to 1. Security is kept in the separate secure flag, so it is written back
    // as no protocol attribute at all.
    if (protocolName.equalsIgnoreCase("http") ||
        protocolName.equalsIgnoreCase("https"))
      return 1;
    else if (protocolName.equalsIgnoreCase("ajp13"))
      return 2;
    else if (protocolName.equalsIgnoreCase("jni"))
      return 3;
    else
      throw new InstantiationException("Invalid protocol name: " + protocolName);
  }

  public static String _kye(int protocol) throws InstantiationException {
    switch (protocol) {
      case 2: return "ajp13";
      case 1: return "http";
      case 3: return "jni";
      default:
        throw new InstantiationException("Unknown protocol number: " + protocol);
    }
  }

  public void _ca(boolean secure) {
    this.secure = secure;
  }

  public void _cc(int clusterIslandID) {
    // Specify that this site belongs on the indicated cluster island.
    this.islandID = clusterIslandID;
  }

	/**
	 * @return Returns the requestMaxSize.
	 */
	public int _iee() {
		return requestMaxSize;
	}
}
