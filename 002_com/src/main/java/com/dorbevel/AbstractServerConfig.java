/*
 * Holds the server-level part of a deployment configuration: bind address, port, socket factory
 * name, mail sessions, custom elements, user manager and logging settings. These are filled from
 * XML by handleUnknownAttribute and handleUnknownTag and written back by writeChildren. Parsing
 * only records settings. initLogging later turns the recorded log files, mail addresses and logger
 * entries into one CollectionLogger and then loads the principals file, so it must run after
 * parsing. Bind address, mail session and, on reset, the socket factory fall back to the parent
 * config, which the code casts to AbstractServerConfig.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractServerConfig extends DeploymentConfig implements ServerConfig
{
  /**
   * Null means unset; getBindAddress fills it lazily from the parent or with ANY_ADDRESS and keeps
   * the result.
   */
  private InetAddress bindAddress;
  protected String serverSocketFactory;
  /**
   * -1 means unset: getPort answers defaultPort() for any negative value, and initLogging replaces
   * any value of 0 or less with defaultPort().
   */
  protected int port = -1;

  /**
   * Built by initLogging, or created empty by loadLoggers or getLogger when still null; reset and
   * initLogging close it before discarding it.
   */
  protected CollectionLogger logger;

  /**
   * Mail addresses from <mail> subtags of <log>; initLogging hands all of them to one EmailLogger.
   */
  protected List listeners;
  protected boolean guiLogEnabled;

  protected List logFiles;

  protected boolean logTimestamp = true;

  /**
   * LoggerEntry objects from <logger> subtags; their classes are only loaded by loadLoggers.
   */
  protected List loggerEntries;
  protected boolean locked;
  protected List customElements;
  private XMLUserManager xmlUserManager;
  private UserManager userManager;

  protected String principalsPath;
  protected List mailSessions;
  /**
   * The first session added becomes the default, and a replaced or removed default is cleared so
   * that the next added session takes its place.
   */
  protected MailSessionInfo defaultMailSession;

  /**
   * Loads the principals file into the XML user manager. If reading fails on the first try and the
   * deployment context differs from the component context, it looks up the file's bytes under
   * "<deploymentDirName>/<filename>" in the component context. When the URL is a file URL, it
   * writes them there and retries once with firstTry false, so the recursion stops after one
   * level.
   */
  protected void loadPrincipals(String filename, boolean firstTry)
    throws InstantiationException
  {
    try
    {
      URL confUrl = (UrlUtil.resolveUrl(getDeploymentUrl(), filename));

      try
      {
        // The cast holds for the getUserManager shown here, which always returns the
        // XMLUserManager field.
        XMLUserManager manager = (XMLUserManager) getUserManager();

        manager.loadConfig(confUrl);
        return;
      }
      catch(IOException e)
      {
        if (firstTry)
        {
          if (getDeploymentContext() != getComponentContext())
          {
            try
            {
              byte[] principalsBytes
                = (byte[]) getComponentContext().
              lookup("" + getDeploymentDirName() + "/" + filename);

              if (confUrl.getProtocol().equals("file"))
              {
                // The file is created before its contents are written; the URL path is turned into
                // platform separators for writeFile.
                IOUtils.createFile(new File(confUrl.getFile()));

                IOUtils.writeFile(confUrl.getFile(). replace('/', File.separatorChar),
                                              principalsBytes);

                // Try again...
                loadPrincipals(filename,false);
                return;
              }
            }
            catch(NamingException nex)
            {
              // Ignore
            }
          }
        }

        // Reached on a second try, when both contexts are the same, when the lookup throws
        // NamingException, or when the URL is not a file URL.
        throw new InstantiationException(
          "Could not read principals config file: " + confUrl +
          " for " + this + " (" + e.getMessage() + ")");

      }
      catch(InstantiationException e)
      {
        // Only failures from getUserManager or loadConfig arrive here; the URL is added so parse
        // errors read differently from read errors.
        throw new InstantiationException("Error parsing principals config at "
          + confUrl + ": " + e.getMessage());
      }
    }
    catch(IOException e)
    {
      // The outer IOException can only come from resolving the filename against the deployment
      // URL.
      throw new InstantiationException("Invalid principals config URL: "
        + filename + " (" + e.getMessage() + ") for " + this);
    }
  }

  /**
   * Rebuilds the logger on every call. It closes the previous one and creates a new collection
   * only if files, mail addresses or logger entries are configured. Then it adds file or URL
   * loggers, an optional dialog logger, one email logger and the class-based loggers, applies the
   * timestamp flag and loads the principals. With nothing configured, the logger stays null until
   * getLogger makes an empty one.
   */
  public void initLogging() throws InstantiationException
  {
    super.initLogging();

    // For example a port left at -1, or set to 0, becomes defaultPort(), which is 0 unless a
    // subclass overrides it.
    if (port <= 0)
      port = defaultPort();

    if (logger != null)
    {
      logger.close();
      logger = null;
    }

    if (listeners != null || logFiles != null || loggerEntries != null)
    {
      logger = new CollectionLogger();

      if (logFiles != null)
      {
        for (int i = 0; i < logFiles.size(); i++)
        {
          String logFileName = (String) logFiles.get(i);

          try
          {
            URL urlRef = getDeploymentUrl();

            // find any parent with a local url
            if (urlRef == null)
            {
              // Walks up while the parent is an AbstractServerConfig, stopping at the first
              // non-null deployment URL; if none is found, urlRef stays null and is passed to
              // resolveUrl as is.
              XMLConfig parent = this.parent;

              while(parent instanceof AbstractServerConfig)
              {
                urlRef = ((AbstractServerConfig) parent).getDeploymentUrl();

                if (urlRef != null)
                  break;

                parent = (parent instanceof AbstractServerConfig)
                       ? ((AbstractServerConfig) parent).parent
                       : null;
              }
            }

            // resolve relative to the found URL
            URL url = UrlUtil.resolveUrl(urlRef, logFileName);

            StreamLogger toAdd;

            // Create stream logger if local file...
            if (url.getProtocol().equals("file"))
            {
              File logFile = new File(url.getFile());

              if (!logFile.exists())
                IOUtils.createFile(logFile);

              // Opened in append mode, so existing log content is kept across restarts.
              FileOutputStream fos
                = new FileOutputStream(logFile.getPath(), true);
              toAdd = new StreamLogger(fos);
            }
            else
              // ...otherwise, just output to a URL logger
            {
              toAdd = new UrlOutputLogger(url);
            }

            logger.addLogger(toAdd);
          }
          catch(IOException e)
          {
            // A failure on one file aborts initialization; loggers already added stay in the
            // partly built collection.
            throw new InstantiationException(
              "Error initializing logger for " + logFileName + ": "
              + e.getMessage());
          }
        }
      }

      if (guiLogEnabled)
        logger.addLogger(new DialogLogger());

      if (listeners != null)
      {
        // Uses this config's default mail session or one inherited up the parent chain, and
        // otherwise the JavaMail default session built from empty properties.
        Session session = (getMailSession(true) == null) ?
                          Session.getDefaultInstance(new Properties(),
                                                     null)
                          : getMailSession(true).getSession();
        try
        {
          EmailLogger toAdd = new EmailLogger((String[]) listeners.toArray(
            new String[listeners.size()]), session, getLogName());

          toAdd.setSkipLowLevel(true);
          logger.addLogger(toAdd);
        }
        catch(AddressException e2)
        {
          // Any malformed address in the list aborts initialization; the message names the config,
          // not the address.
          throw new InstantiationException(
            "Error initializing log mailers for " + getName3());
        }
      }

      if (loggerEntries != null)
      {
        // The thread's context class loader is preferred, and this class's own loader is used when
        // the thread has none.
        final ClassLoader contextClassLoader =
          Thread.currentThread().getContextClassLoader();

        // forceReload is true because the collection is new and every entry must be instantiated
        // again; fatal is false, so a missing logger class is skipped without error.
        loadLoggers( (contextClassLoader == null) ?
                     getClass().getClassLoader() : contextClassLoader,
                     true, false, null);
      }
    }

    if (logger != null)
      logger.setLogTimestamp(logTimestamp);

    // Principals are loaded last, after the logger exists.
    if (principalsPath != null)
      loadPrincipals(principalsPath, true);
  }

  /**
   * Never returns null; an empty collection created here is replaced by the next initLogging call.
   */
  public synchronized Logger getLogger()
  {
    // Set up a basic logger if none is configured yet
    if (logger == null)
    {
      logger = new CollectionLogger();
    }

    return logger;
  }

  /**
   * Add a custom element. It is written out together with the
   * configuration of this object.
   *
   * @param tag a custom element definition.
   */
  public void addCustomElement(UserManagerDef tag)
  {
    if (customElements == null)
      customElements = new ArrayList();

    customElements.add(tag);
  }

  /**
   * Get the mail sessions of this server.
   *
   * @return a list of MailSessionInfo objects. This may be empty, but
   *         will never be null.
   */
  public synchronized List getListeners2()
  {
    // Returns the live mail session list, not a copy, or the immutable empty list when no session
    // was added.
    if (mailSessions == null)
      return Collections.EMPTY_LIST;

    return mailSessions;
  }

  /**
   * Checks this config's default first. With inherit true, it recurses up the parent chain,
   * casting each parent to AbstractServerConfig. It returns null when no ancestor has a default or
   * when inherit is false.
   */
  public synchronized MailSessionInfo getMailSession(boolean inherit)
  {
    if (defaultMailSession != null)
      return defaultMailSession;

    return (inherit) ? (parent == null) ? null
                                        : ((AbstractServerConfig) parent).getMailSession(true)
                     : null;
  }

  public void handleUnknownAttribute(String name, String value)
    throws InstantiationException
  {
    if (name.equals("host"))
    {
      // "[ALL]" matches in any letter case and binds to every address.
      if (value.equalsIgnoreCase("[ALL]"))
        bindAddress = HostConstants.ANY_ADDRESS;
      else
      {
        try
        {
          // Accepts a host name or address literal; a name may need a lookup, and any failure
          // becomes an InstantiationException.
          bindAddress = InetAddress.getByName(value);
        }
        catch(Exception e)
        {
          throw new InstantiationException("Illegal/unknown hostname: " + value);
        }
      }
    }
    else if (name.equals("port"))
    {
      try
      {
        // Only non-numeric text fails here; any parsed int is stored as it is.
        port = Integer.parseInt(value);
      }
      catch(NumberFormatException e)
      {
        throw new InstantiationException(
          "Illegal port value (not a number between 0 and 65535): '" + value + "'");
      }
    }
    else
    {
      super.handleUnknownAttribute(name, value);
    }
  }

  public synchronized String getHostName3()
  {
    // Holds the text content of the <server-socket-factory> tag.
    return serverSocketFactory;
  }


  public int getPort()
  {
    if (port < 0)
      return defaultPort();

    return port;
  }

  public synchronized void setHost(InetAddress host)
  {
    this.bindAddress = host;
  }

  public synchronized InetAddress getBindAddress()
  {
    if (bindAddress == null)
    {
      if (parent instanceof AbstractServerConfig)
        bindAddress = ((AbstractServerConfig) parent).getBindAddress();
      else
        bindAddress = HostConstants.ANY_ADDRESS;
    }

    return bindAddress;
  }

  public synchronized List getConnectors()
  {
    if (logFiles == null)
      return Collections.EMPTY_LIST;

    return logFiles;
  }

  /**
   * Overridable default used by getPort and initLogging when no positive port is set.
   */
  protected synchronized int defaultPort()
  {
    return 0;
  }

  /**
   * Replaces every existing session with the same name before appending the new one. Example: with
   * [a (default), b], adding another a removes the first, clears the default, gives [b, a'] and
   * makes a' the default. The i-- keeps the index on the element that shifted down after the
   * removal. Sessions with a null name are never replaced.
   */
  public synchronized void addMailSession(MailSessionInfo info)
    throws InstantiationException
  {
    if (mailSessions != null)
    {
      for (int i = 0; i < mailSessions.size(); i++)
      {
        MailSessionInfo current = (MailSessionInfo)
                                  mailSessions.get(i);

        if (current.getName() != null &&
            current.getName().equals(info.getName()))
        {
          if (defaultMailSession == current)
            defaultMailSession = null;

          mailSessions.remove(i);
          i--;
        }
      }
    }
    else
      mailSessions = new ArrayList();

    mailSessions.add(info);

    if (defaultMailSession == null)
      defaultMailSession = info;
  }


  /**
   * The name must be non-null. If the default is removed, no remaining session is promoted; the
   * default stays null until the next addMailSession.
   */
  public synchronized void removeMailSession(String name)
  {
    if (mailSessions != null)
    {
      // remove all with that name
      for (int i = 0; i < mailSessions.size(); i++)
      {
        if (name.equals(((MailSessionInfo) mailSessions.get(i)).getName()))
        {
          if (mailSessions.get(i) == defaultMailSession)
            defaultMailSession = null;

          mailSessions.remove(i--);
        }
      }
    }
  }

  protected String getLogName()
  {
    // For a config named "x" this gives "x log", the name passed to the EmailLogger.
    return getName3() + " log";
  }

  public void handleUnknownTag(Node node) throws InstantiationException
  {
    // Handle the tags specific to server configurations.
    final String tagName = node.getNodeName();

    if (tagName.equals("user-manager"))
    {
      parseUserManagerElement(node);
    }
    else if (tagName.equals("principals"))
    {
      // Only the path is stored; the file is read later by initLogging.
      principalsPath = XMLUtils.getAttribute(node, "path");
    }
    else if (tagName.equals("mail-session"))
    {
      // A session whose name matches an earlier one replaces it.
      addMailSession(new MailSessionInfo(node));
    }
    else if (tagName.equals("log"))
    {
      parseLogElement(node);
    }
    else if (tagName.equals("server-socket-factory"))
    {
      this.serverSocketFactory = XMLUtils.getStringValue(node);
    }
    else
    {
      super. handleUnknownTag(node);
    }
  }

  /**
   * For each entry, it loads the class by name through the given loader, runs the no-arg
   * constructor, applies the formatter, calls init with the entry's properties and adds the result
   * to the collection. forceReload clears each entry's loaded flag; otherwise loaded entries are
   * skipped. A missing class throws only when fatal is true and is otherwise skipped.
   */
  public void loadLoggers(final ClassLoader classLoader,
                          boolean forceReload, boolean fatal,
                          ExceptionPrinter throwableFormatter)
      throws InstantiationException
  {
    if (loggerEntries == null)
      return;

    if (logger == null)
      logger = new CollectionLogger();

    Iterator it = loggerEntries.iterator();

    while(it.hasNext())
    {
      LoggerEntry le = (LoggerEntry) it.next();

      if (forceReload)
        le.setLoaded(false);
      else if (le.isLoaded())
        continue;

      Logger newLogger = null;

      try
      {
        Class toLoad = Class.forName(le.getClassName(), true, classLoader);

        try
        {
          newLogger = (Logger) toLoad.newInstance();

          // The flag is set before init runs, so an entry whose init fails still counts as loaded
          // on a later call without forceReload.
          le.setLoaded(true);

          if (throwableFormatter != null)
            newLogger.setThrowableFormatter(throwableFormatter);
        }
        catch (ClassCastException cce)
        {
          throw new InstantiationException(
            "Logger class " + le.getClassName() + " was not a " +
            "com.dorbevel.util.Logger");
        }
        catch(IllegalAccessException iae)
        {
          throw new InstantiationException(
            "Unable to instantiate Logger class '" + le.getClassName() + "': "
            + iae);
        }
        catch(InstantiationException e)
        {
          throw new InstantiationException("Error loading logger '" +
            le.getClassName() + "': " + e);
        }
      }
      catch(ClassNotFoundException e)
      {
        if (fatal)
          throw new InstantiationException("Unable to find Logger class " +
            le.getClassName());
      }

      try
      {
        if (newLogger != null)
        {
          newLogger.init(le.getProperties());
          logger.addLogger(newLogger);
        }
      }
      catch (Throwable ioe)
      {
        logger.log(
          new LogEvent("Error in " + le.getClassName() + ".init(...)", ioe));
      }
    }
  }

  public synchronized List getListeners()
  {
    if (listeners == null)
      return Collections.EMPTY_LIST;

    return listeners;
  }

  public synchronized void setListeners(List connections)
  {
    // Stores the given list itself; later changes to it show up in getListeners, writeChildren and
    // the next initLogging.
    this.listeners = connections;
  }

  public synchronized void setConnectors(List ports)
  {
    this.logFiles = ports;
  }

  public synchronized void setPort(int port)
  {
    this.port = port;
  }

  /**
   * Also re-parents an XML user manager that already exists; one created later by getUserManager
   * picks up the parent there.
   */
  public void setUserManager(UserManager userManager)
  {
    this.userManager = userManager;

    if (xmlUserManager != null)
      xmlUserManager.setParent(userManager);
  }

  /**
   * Returns the parsed settings to their defaults so the config can be parsed again, closing any
   * open logger first.
   */
  public void reset()
  {
    bindAddress = null;
    guiLogEnabled = false;
    port = -1;
    mailSessions = null;
    defaultMailSession = null;
    if (logger != null)
      logger.close();
    logger = null;
    logFiles = null;
    loggerEntries = null;
    listeners = null;
    logTimestamp = true;
    locked = false;
    customElements = null;
    xmlUserManager = null;
    principalsPath = null;
    mailSessions = null;

    // The socket factory is copied from the parent's current value; with no parent, the existing
    // value is kept.
    if (parent != null)
      serverSocketFactory = ((AbstractServerConfig) parent).serverSocketFactory;
  }

  public synchronized boolean isEnabled()
  {
    return locked;
  }

  public AbstractServerConfig(AbstractServerConfig config)
  {
    // The parent's getUserManager creates the parent's XML user manager if needed, so this
    // config's manager chains to it.
    this(config, (config == null) ? null : config.getUserManager());
  }

  public AbstractServerConfig(AbstractServerConfig parent,
                              UserManager userManager)
  {
    super(parent);

    this.userManager = userManager;
  }

  /**
   * Emits the principals path, mail sessions, custom elements and the log block in that order,
   * each at the given indentation; entries inside <log> get one extra tab.
   */
  protected void writeChildren(PrintWriter writer, final String tabs)
    throws java.io.IOException
  {
    if (principalsPath != null)
    {
      writer.println(tabs + "<principals path=\"" +
        XMLUtils.escape(principalsPath) + "\" />");
    }

    if (mailSessions != null)
      XMLUtils.writeList(mailSessions, writer, tabs);

    if (customElements != null)
      XMLUtils.writeList(customElements, writer, tabs);

    // Logger entries are written only inside a <log> element, which is emitted only when files,
    // mail addresses or logger entries exist.
    if (logFiles != null || listeners != null || loggerEntries != null)
    {
      writer.println(tabs + "<log>");

      if (logFiles != null)
      {
        for (int i = 0; i < logFiles.size(); i++)
          writer.println(tabs + "\t<file path=\"" + XMLUtils.escape(logFiles.get(i).toString()) + "\" />");
      }

      if (listeners != null)
      {
        for (int i = 0; i < listeners.size(); i++)
        {
          writer.println(tabs + "\t<mail address=\""
            + XMLUtils.escape(listeners.get(i).toString()) + "\" />");
        }
      }

      if (loggerEntries != null)
      {
        XMLUtils.writeList(loggerEntries, writer, tabs + "\t");
      }

      writer.println(tabs + "</log>");
    }
  }

  /**
   * Get the UserManager for this configuration.
   *
   * @return a UserManager.
   */
  public UserManager getUserManager()
  {
    if (xmlUserManager == null)
    {
      xmlUserManager = new XMLUserManager();

      if (userManager != null)
        xmlUserManager.setParent(userManager);
    }

    return xmlUserManager;
  }

  /**
   * Set the XMLUserManager for this configuration.
   *
   * @param manager the XMLUserManager.
   */
  public void setXmlUserManager(XMLUserManager manager)
  {
    // The given manager's parent is not set here; setUserManager does that for a manager already
    // in place.
    this.xmlUserManager = manager;
  }

  public void writeXml(PrintWriter writer) throws IOException
  {
    writeBase(writer);
  }

  /**
   * Parse a log element of the XML configuration. Called from
   * handleUnknownTag().
   *
   * @param renameParent the Node of the tag being parsed.
   * @exception InstantiationException occurs if there is a problem in the
   *            parsing process
   */
  protected void parseLogElement(Node renameParent)
    throws InstantiationException
  {
    // Walks every child node, including text nodes; names other than file, gui, mail and logger
    // are ignored.
    NodeList nodes = renameParent.getChildNodes();

    if (nodes != null)
    {
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node node = nodes.item(i);
        String name = node.getNodeName();

        if (name.equals("file"))
        {
          if (logFiles == null)
            logFiles = new ArrayList();

          // Get the file path, relative to the deployment location
          String fileLocation = XMLUtils.getAttribute(node, "path");

          if (fileLocation == null)
          {
            throw new InstantiationException(
              "<log> tag with < file> subtag with " + "missing path attribute in "
              + getUrl());
          }

          if (logFiles == null || !logFiles.contains(fileLocation))
            logFiles.add(fileLocation);
        }
        else if (name.equals("gui"))
        {
          guiLogEnabled = true;
        }
        else if (name.equals("mail"))
        {
          String address = XMLUtils.getAttribute(node, "address");

          if (address == null)
          {
            throw new InstantiationException(
              "<log> tag with <mail> subtag with "
              + "missing address attribute in " + getUrl());
          }

          if (address != null)
          {
            if (listeners == null)
              listeners = new ArrayList();

            listeners.add(address);
          }
        }
        else if (name.equals("logger"))
        {
          // Logger
          if (loggerEntries == null)
            loggerEntries = new ArrayList();

          // The entry only records the class name and properties; loadLoggers instantiates it.
          loggerEntries.add(new LoggerEntry(node));
        }
      }
    }
  }

  /**
   * Parse an embedded user-manager element of the XML configuration.
   * Called from handleUnknownTag().
   *
   * @param renameParent the Node of the tag being parsed.
   * @exception InstantiationException occurs if there is a problem in the
   *            parsing process
   */
  protected void parseUserManagerElement(Node renameParent)
    throws InstantiationException
  {
    // Store the user manager definition...
    UserManagerDef userTag = new UserManagerDef(renameParent);

    if (customElements == null)
      customElements = new ArrayList();

    // The definition is kept among the custom elements, so writeChildren writes it back with them.
    customElements.add(userTag);
  }

  public List getResourceAdapters()
  {
    if (customElements == null)
      return Collections.EMPTY_LIST;

    // Returns the live custom element list, or the immutable empty list when none exist.
    return customElements;
  }

  /**
   * Set the custom elements of this configuration.
   *
   * @param customElements list of custom element definitions.
   */
  public void setCustomElements(List customElements)
  {
    this.customElements = customElements;
  }
}
