/*
 * Holds server-level deployment settings read from XML: host address, port, mail sessions,
 * user-manager definitions, a principals file and log destinations. These settings become live
 * objects once the deployment has loaded. parseDeploymentNode, parseLogElement and
 * applyDeploymentAttribute fill the fields during parsing. onDeploymentLoaded then builds a
 * CollectionLogger from the collected file paths, GUI flag, mail addresses and logger classes, and
 * loads the principals file. Several lookups fall back to the parent config when unset: address,
 * mail session, parent user manager, the base URL for log paths and the server socket factory
 * string. writeServerSettings writes the collected settings back out as XML, and clearAttributes
 * resets everything to defaults, closing any open logger.
 */
package com.dorbevel.server;

import com.dorbevel.Endpoint;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ClusterNode;
import com.dorbevel.CollectionLogger;
import com.dorbevel.EmailLogger;
import com.dorbevel.LoggerConfig;
import com.dorbevel.StreamLogger;
import com.dorbevel.UrlOutputStream;
import com.dorbevel.gui.GUILogger;
import com.dorbevel.io.IOUtils;
import com.dorbevel.security.UserManager;
import com.dorbevel.UserManagerDef;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;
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

public abstract class XMLServerConfig extends ServerComponent implements ClusterNode {
   /**
    * Null means unset; getAddress fills it lazily from the parent or the wildcard address and
    * caches the result.
    */
   private InetAddress address;
   /**
    * -1 (set by initDefaults and clearAttributes) marks an unset port; getPort and
    * onDeploymentLoaded substitute getDefaultPort.
    */
   protected int port;
   protected List mailSessions;
   protected CollectionLogger logger;
   protected List loggerConfigs;
   protected List logPaths;
   protected List logMailAddresses;
   protected boolean logGUI;
   protected boolean logTimestamp;
   protected boolean development;
   protected List userManagers;
   protected String principalsPath;
   /**
    * Created lazily by getUserManager and linked to parentUserManager whenever both exist.
    */
   private XMLUserManager userManager;
   private UserManager parentUserManager;
   protected MailSessionInfo defaultMailSession;
   protected String serverSocketFactory;

   /**
    * Stores the manager exactly as given; unlike getUserManager's lazy path, it does not link
    * parentUserManager to it here.
    */
   public void setUserManager(XMLUserManager userManager) {
      this.userManager = userManager;
   }

   /**
    * Creates an XMLUserManager on first call and attaches the known parent; later calls return the
    * same instance until setUserManager or clearAttributes replaces it.
    */
   public UserManager getUserManager() {
      if (this.userManager == null) {
         this.userManager = new XMLUserManager();
         if (this.parentUserManager != null) {
            this.userManager.setParent(this.parentUserManager);
         }
      }

      return this.userManager;
   }

   /**
    * Relinks an existing manager at once, so calling this before or after getUserManager gives the
    * same parent link.
    */
   public void setParentUserManager(UserManager parentUserManager) {
      this.parentUserManager = parentUserManager;
      if (this.userManager != null) {
         this.userManager.setParent(parentUserManager);
      }

   }

   /**
    * Only negative values count as unset here; for example port -1 with the base default returns
    * 0, while an explicit 0 is returned as 0.
    */
   public int getPort() {
      if (this.port < 0) {
         return this.getDefaultPort();
      } else {
         return this.port;
      }
   }

   /**
    * Runs after parsing, in this order: settle the port, drop any previous logger, build a new
    * logger from the parsed destinations, apply the timestamp flag, then load principals.
    */
   protected void onDeploymentLoaded() throws InstantiationException {
      super.onDeploymentLoaded();
      // Zero or negative ports are replaced by the subclass default; the base default is 0, so the
      // port stays 0 unless a subclass overrides getDefaultPort.
      if (this.port <= 0) {
         this.port = this.getDefaultPort();
      }

      // Closing the old logger first keeps a reload from leaving earlier file streams open
      // alongside the new ones.
      if (this.logger != null) {
         this.logger.close();
         this.logger = null;
      }

      // A logger is built only when a file, mail or logger entry exists; a <gui> entry alone does
      // not trigger it.
      if (this.logMailAddresses != null || this.logPaths != null || this.loggerConfigs != null) {
         this.logger = new CollectionLogger();
         if (this.logPaths != null) {
            int i = 0;

            while (true) {
               if (i >= this.logPaths.size()) {
                  break;
               }

               String path = (String)this.logPaths.get(i);

               try {
                  // Relative log paths resolve against this deployment's URL, or against the
                  // nearest ancestor's when this one has none.
                  URL baseUrl = this.getDeploymentURL();
                  if (baseUrl == null) {
                     // Fall back to the nearest ancestor config that has a deployment URL
                     XMLConfig ancestor = this.parent;
                     // Walks up while the ancestor is an XMLServerConfig and stops at the first
                     // non-null URL; if none is found, baseUrl stays null.
                     while (ancestor instanceof XMLServerConfig) {
                        baseUrl = ((XMLServerConfig)ancestor).getDeploymentURL();
                        if (baseUrl != null) {
                           break;
                        }

                        if (ancestor instanceof XMLServerConfig) {
                           ancestor = ((XMLServerConfig)ancestor).parent;
                        } else {
                           ancestor = null;
                        }
                     }
                  }

                  URL logUrl = ClassPathUtils.resolveUrl(baseUrl, path);
                  StreamLogger streamLogger;
                  // File URLs are opened in append mode so a restart adds to the existing log,
                  // with missing parent directories created first; other protocols go through
                  // UrlOutputStream.
                  if (logUrl.getProtocol().equals("file")) {
                     File file = new File(logUrl.getFile());
                     if (!file.exists()) {
                        IOUtils.makeParentDirs(file);
                     }

                     streamLogger = new StreamLogger(new FileOutputStream(file.getPath(), true));
                  } else {
                     streamLogger = new UrlOutputStream(logUrl);
                  }

                  this.logger.addLogger(streamLogger);
               } catch (IOException e) {
                  // One failing path aborts the whole load, with that path named in the message.
                  throw new InstantiationException("Error initializing logger for " + path + ": " + e.getMessage());
               }

               ++i;
            }
         }

         if (this.logGUI) {
            this.logger.addLogger(new GUILogger());
         }

         if (this.logMailAddresses != null) {
            // Uses this config's default mail session or an inherited one; with neither, it falls
            // back to the JavaMail default Session built from empty properties.
            Session session = this.getMailSession(true) == null ? Session.getDefaultInstance(new Properties(), null) : this.getMailSession(true).createSession();

            try {
               // All addresses share one EmailLogger named by getLogName, set to ignore
               // low-priority events.
               EmailLogger emailLogger = new EmailLogger((String[])this.logMailAddresses.toArray(new String[this.logMailAddresses.size()]), session, this.getLogName());
               emailLogger.setIgnoreLowPriority(true);
               this.logger.addLogger(emailLogger);
            } catch (AddressException e) {
               throw new InstantiationException("Error initializing log mailers for " + this.getName());
            }
         }

         if (this.loggerConfigs != null) {
            // Loads logger classes through the thread's context class loader, or this class's
            // loader when that is null. reloadAll=true re-creates every entry, and
            // requireClasses=false skips classes that cannot be found.
            this.initLoggerConfigs(Thread.currentThread().getContextClassLoader() == null ? this.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader(), true, false, (LoggerContext)null);
         }
      }

      if (this.logger != null) {
         this.logger.setLogTimestamp(this.logTimestamp);
      }

      // Principals load after logging is set up, with fetchFromContext=true so a missing file may
      // be pulled from the naming context.
      if (this.principalsPath != null) {
         this.loadPrincipals(this.principalsPath, true);
      }

   }

   /**
    * Instantiates each configured Logger class and adds it to this.logger. With reloadAll every
    * config is first disabled and then retried; otherwise only configs not yet enabled are tried.
    * A config is marked enabled right after instantiation, before init runs.
    */
   public void initLoggerConfigs(ClassLoader loader, boolean reloadAll, boolean requireClasses, LoggerContext context) throws InstantiationException {
      if (this.loggerConfigs != null) {
         if (this.logger == null) {
            this.logger = new CollectionLogger();
         }

         Iterator iterator = this.loggerConfigs.iterator();

         // The outer loop returns after a single pass of the inner iterator.
         while(true) {
            while(iterator.hasNext()) {
               LoggerConfig config = (LoggerConfig)iterator.next();
               if (reloadAll) {
                  config.setEnabled(false);
               } else if (config.isEnabled()) {
                  continue;
               }

               Logger newLogger = null;

               try {
                  // Class.forName with initialize=true runs the class's static initialisers using
                  // the given loader.
                  Class loggerClass = Class.forName(config.getClassName(), true, loader);

                  try {
                     // newInstance needs an accessible no-argument constructor; a class that is
                     // not a Logger fails the cast and is reported by name.
                     newLogger = (Logger)loggerClass.newInstance();
                     config.setEnabled(true);
                     if (context != null) {
                        newLogger.setContext(context);
                     }
                  } catch (ClassCastException e) {
                     throw new InstantiationException("Logger class " + config.getClassName() + " was not a com.dorbevel.util.Logger");
                  } catch (IllegalAccessException e) {
                     throw new InstantiationException("Unable to instantiate Logger class '" + config.getClassName() + "': " + e);
                  } catch (InstantiationException e) {
                     throw new InstantiationException("Error loading logger '" + config.getClassName() + "': " + e);
                  }
               } catch (ClassNotFoundException e) {
                  if (requireClasses) {
                     throw new InstantiationException("Unable to find Logger class " + config.getClassName());
                  }

                  // A skipped class leaves its config disabled, so a later call with
                  // reloadAll=false retries it.
                  continue;
               }

               // newLogger is non-null here whenever the try above completed, since each of its
               // failures either throws or continues.
               try {
                  if (newLogger != null) {
                     newLogger.init(config.getProperties());
                     this.logger.addLogger(newLogger);
                  }
               } catch (Throwable e) {
                  // Any Throwable from init is logged through the collection logger instead of
                  // propagating; that logger is not added, but its config stays enabled.
                  this.logger.log(new LogEvent("Error in " + config.getClassName() + ".init(...)", e));
               }
            }

            return;
         }
      }
   }

   /**
    * Resolves lazily to the parent's address, or the wildcard address at the root, and caches it;
    * later changes to the parent are not seen until clearAttributes resets it.
    */
   public synchronized InetAddress getAddress() {
      if (this.address == null) {
         if (this.parent instanceof XMLServerConfig) {
            this.address = ((XMLServerConfig)this.parent).getAddress();
         } else {
            this.address = Endpoint.wildcardAddress;
         }
      }

      return this.address;
   }

   public synchronized void setAddress(InetAddress address) {
      this.address = address;
   }

   public synchronized void setPort(int port) {
      this.port = port;
   }

   /**
    * Returns the development field, which clearAttributes resets to false.
    */
   public synchronized boolean isRunning() {
      return this.development;
   }

   /**
    * Base default of 0; getPort and onDeploymentLoaded use whatever a subclass returns.
    */
   protected synchronized int getDefaultPort() {
      return 0;
   }

   /**
    * Dispatches on the element name; names not handled here go to the superclass.
    */
   protected void parseDeploymentNode(Node node) throws InstantiationException {
      String nodeName = node.getNodeName();
      if (nodeName.equals("user-manager")) {
         this.parseUserManager(node);
      } else if (nodeName.equals("principals")) {
         // Only the path is recorded; the file is read later in onDeploymentLoaded.
         this.principalsPath = XMLUtils.getAttribute(node, "path");
      } else if (nodeName.equals("mail-session")) {
         this.addMailSession(new MailSessionInfo(node));
      } else if (nodeName.equals("log")) {
         this.parseLogElement(node);
      } else if (nodeName.equals("server-socket-factory")) {
         // Stores the element's text; getDomain returns it and clearAttributes copies it down from
         // the parent.
         this.serverSocketFactory = XMLUtils.getStringValue(node);
      } else {
         super.parseDeploymentNode(node);
      }

   }

   /**
    * Replaces any sessions with the same non-null location, and the first session kept becomes the
    * default. Example: with A(loc "x", default) and B(loc "y"), adding C(loc "x") removes A,
    * clears the default and leaves [B, C] with default C.
    */
   public synchronized void addMailSession(MailSessionInfo mailSession) throws InstantiationException {
      if (this.mailSessions != null) {
         for (int i = 0; i < this.mailSessions.size(); i++) {
            MailSessionInfo tmpSession = (MailSessionInfo) this.mailSessions.get(i);
            if (tmpSession.getLocation() != null && tmpSession.getLocation().equals(mailSession.getLocation())) {
               if (this.defaultMailSession == tmpSession) {
                  this.defaultMailSession = null;
               }

               this.mailSessions.remove(i);
               // Steps back after removal so the element shifted into slot i is still checked.
               i--;
            }
         }
      } else {
         this.mailSessions = new ArrayList();
      }

      this.mailSessions.add(mailSession);
      if (this.defaultMailSession == null) {
         this.defaultMailSession = mailSession;
      }

   }

   /**
    * location must be non-null since equals is called on it. Removing the default leaves no
    * default even if other sessions remain, so getMailSession then goes to the parent.
    */
   public synchronized void removeMailSession(String location) {
      if (this.mailSessions != null) {
         for (int i = 0; i < this.mailSessions.size(); i++) {
            if (location.equals(((MailSessionInfo) this.mailSessions.get(i)).getLocation())) {
               if (this.mailSessions.get(i) == this.defaultMailSession) {
                  this.defaultMailSession = null;
               }

               this.mailSessions.remove(i--);
            }
         }
      }

   }

   /**
    * Children other than file, gui, mail and logger are ignored, including whitespace text nodes.
    * Repeated <log> elements add to the same lists.
    */
   protected void parseLogElement(Node node) throws InstantiationException {
      NodeList list = node.getChildNodes();
      if (list != null) {
         for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String nodeName = child.getNodeName();
            if (nodeName.equals("file")) {
               if (this.logPaths == null) {
                  this.logPaths = new ArrayList();
               }

               String path = XMLUtils.getAttribute(child, "path");
               if (path == null) {
                  throw new InstantiationException("<log> tag with < file> subtag with missing path attribute in " + this.getRootUrl());
               }

               // Duplicate file paths are dropped; mail addresses and logger entries are kept as
               // repeated.
               if (this.logPaths == null || !this.logPaths.contains(path)) {
                  this.logPaths.add(path);
               }
            } else if (nodeName.equals("gui")) {
               this.logGUI = true;
            } else if (nodeName.equals("mail")) {
               String address = XMLUtils.getAttribute(child, "address");
               if (address == null) {
                  throw new InstantiationException("<log> tag with <mail> subtag with missing address attribute in " + this.getRootUrl());
               }

               if (address != null) {
                  if (this.logMailAddresses == null) {
                     this.logMailAddresses = new ArrayList();
                  }

                  this.logMailAddresses.add(address);
               }
            } else if (nodeName.equals("logger")) {
               if (this.loggerConfigs == null) {
                  this.loggerConfigs = new ArrayList();
               }

               this.loggerConfigs.add(new LoggerConfig(child));
            }
         }
      }

   }

   /**
    * A host of "[ALL]", in any case, means the wildcard address; other values go to
    * InetAddress.getByName, and any failure becomes InstantiationException.
    */
   protected void applyDeploymentAttribute(String name, String value) throws InstantiationException {
      if (name.equals("host")) {
         if (value.equalsIgnoreCase("[ALL]")) {
            this.address = Endpoint.wildcardAddress;
         } else {
            try {
               this.address = InetAddress.getByName(value);
            } catch (Exception e) {
               throw new InstantiationException("Illegal/unknown hostname: " + value);
            }
         }
      } else if (name.equals("port")) {
         try {
            // Only non-numeric text is rejected here; a value such as -5 is stored and later
            // replaced by the default in onDeploymentLoaded.
            this.port = Integer.parseInt(value);
         } catch (NumberFormatException e) {
            throw new InstantiationException("Illegal port value (not a number between 0 and 65535): '" + value + '\'');
         }
      } else {
         super.applyDeploymentAttribute(name, value);
      }

   }

   /**
    * For a config named "main" this gives "main log", used as the EmailLogger name.
    */
   protected String getLogName() {
      return this.getName() + " log";
   }

   /**
    * Always returns a logger, creating an empty one on demand. onDeploymentLoaded closes and
    * replaces it, so a reference kept across a reload points at the closed instance.
    */
   public synchronized Logger getLogger() {
      if (this.logger == null) {
         this.logger = new CollectionLogger();
      }

      return this.logger;
   }

   /**
    * Only records the definition; nothing is instantiated here.
    */
   protected void parseUserManager(Node node) throws InstantiationException {
      UserManagerDef info = new UserManagerDef(node);
      if (this.userManagers == null) {
         this.userManagers = new ArrayList();
      }

      this.userManagers.add(info);
   }

   /**
    * Returns the live list itself, or the immutable empty list when unset.
    */
   public List getServices() {
      return this.userManagers == null ? Collections.EMPTY_LIST : this.userManagers;
   }

   public void setUserManagers(List userManagers) {
      this.userManagers = userManagers;
   }

   public void addUserManager(UserManagerDef info) {
      if (this.userManagers == null) {
         this.userManagers = new ArrayList();
      }

      this.userManagers.add(info);
   }

   /**
    * Resolves the path against the deployment URL and loads it into the XMLUserManager. If the
    * file cannot be read, the context differs from the deploy context and fetchFromContext is set,
    * the bytes are looked up under the deployment directory name, written locally for file URLs,
    * and the load is retried once with fetching off, so it cannot loop.
    */
   protected void loadPrincipals(String path, boolean fetchFromContext) throws InstantiationException {
      try {
         URL url = ClassPathUtils.resolveUrl(this.getDeploymentURL(), path);

         try {
            ((XMLUserManager) this.getUserManager()).load(url);
            return;
         } catch (IOException e) {
            // The file is missing locally: try to fetch its bytes from the context, store them and retry once
            if (fetchFromContext && this.getDeployContext() != this.getContext() && this.getContext() != null) {
               try {
                  // For example, directory "app" and path "conf/p.xml" give the lookup key
                  // "app/conf/p.xml".
                  byte[] data = (byte[]) this.getContext().lookup(this.getDeploymentDirectoryName() + '/' + path);
                  if (url.getProtocol().equals("file")) {
                     IOUtils.makeParentDirs(new File(url.getFile()));
                     // Slashes in the URL path become the platform separator before writing.
                     IOUtils.writeFileBytes(new File(url.getFile().replace('/', File.separatorChar)), data);
                     this.loadPrincipals(path, false);
                     return;
                  }
               } catch (NamingException e1) {
               }
            }

            throw new InstantiationException("Could not read principals config file: " + url + " for " + this + " (" + e.getMessage() + ')');
         } catch (InstantiationException e) {
            // Parse errors from load are rewrapped with the URL.
            throw new InstantiationException("Error parsing principals config at " + url + ": " + e.getMessage());
         }
      } catch (IOException e) {
         // Catches failures from resolving the URL itself.
         throw new InstantiationException("Invalid principals config URL: " + path + " (" + e.getMessage() + ") for " + this);
      }

   }

   /**
    * Restores the constructor defaults (port -1, logTimestamp true) and closes any open logger
    * before dropping it; serverSocketFactory is inherited from a parent when one exists.
    */
   protected void clearAttributes() {
      this.address = null;
      this.logGUI = false;
      this.port = -1;
      this.mailSessions = null;
      this.defaultMailSession = null;
      if (this.logger != null) {
         this.logger.close();
      }
      this.logger = null;
      this.loggerConfigs = null;
      this.logPaths = null;
      this.logMailAddresses = null;
      this.logTimestamp = true;
      this.development = false;
      this.userManagers = null;
      this.userManager = null;
      this.principalsPath = null;
      this.mailSessions = null;
      if (this.parent != null) {
         this.serverSocketFactory = ((XMLServerConfig)this.parent).serverSocketFactory;
      }

   }

   /**
    * Writes in a fixed order: principals, mail sessions, user managers, then one <log> block
    * holding file, mail and logger entries, with attribute values XML-escaped.
    */
   protected void writeServerSettings(PrintWriter writer, String indent) throws IOException {
      if (this.principalsPath != null) {
         writer.println(indent + "<principals path=\"" + XMLUtils.escapeXml(this.principalsPath) + "\" />");
      }

      if (this.mailSessions != null) {
         XMLUtils.writeElements(this.mailSessions, writer, indent);
      }

      if (this.userManagers != null) {
         XMLUtils.writeElements(this.userManagers, writer, indent);
      }

      if (this.logPaths != null || this.logMailAddresses != null || this.loggerConfigs != null) {
         writer.println(indent + "<log>");
         if (this.logPaths != null) {
            for (int i = 0; i < this.logPaths.size(); i++) {
               writer.println(indent + "\t<file path=\"" + XMLUtils.escapeXml(this.logPaths.get(i).toString()) + "\" />");
            }
         }

         if (this.logMailAddresses != null) {
            for (int i = 0; i < this.logMailAddresses.size(); i++) {
               writer.println(indent + "\t<mail address=\"" + XMLUtils.escapeXml(this.logMailAddresses.get(i).toString()) + "\" />");
            }
         }

         if (this.loggerConfigs != null) {
            XMLUtils.writeElements(this.loggerConfigs, writer, indent + '\t');
         }

         writer.println(indent + "</log>");
      }

   }

   /**
    * Returns the live log-path list, or the immutable empty list.
    */
   public synchronized List getConnectors() {
      return this.logPaths == null ? Collections.EMPTY_LIST : this.logPaths;
   }

   /**
    * Returns the live mail-address list, or the immutable empty list.
    */
   public synchronized List getModules() {
      return this.logMailAddresses == null ? Collections.EMPTY_LIST : this.logMailAddresses;
   }

   /**
    * Replaced lists take effect at the next onDeploymentLoaded.
    */
   public synchronized void setConnectors(List logPaths) {
      this.logPaths = logPaths;
   }

   public synchronized void setModules(List logMailAddresses) {
      this.logMailAddresses = logMailAddresses;
   }

   /**
    * Returns this config's default session or, when inherit is set, the first default up the
    * parent chain; a child with none and a parent holding S gets S.
    */
   public synchronized MailSessionInfo getMailSession(boolean inherit) {
      if (this.defaultMailSession != null) {
         return this.defaultMailSession;
      } else {
         return inherit && this.parent != null ? ((XMLServerConfig)this.parent).getMailSession(true) : null;
      }
   }

   public synchronized List getMailSessions() {
      return this.mailSessions == null ? Collections.EMPTY_LIST : this.mailSessions;
   }

   public synchronized String getDomain() {
      return this.serverSocketFactory;
   }

   /**
    * Delegates to writeContent.
    */
   public void writeConfig(PrintWriter writer) throws IOException {
      this.writeContent(writer);
   }

   /**
    * Matches the defaults clearAttributes restores for port and timestamp.
    */
   private final void initDefaults() {
      this.port = -1;
      this.logTimestamp = true;
   }

   /**
    * Uses the parent's user manager, creating it on the parent if needed; a null parent gives no
    * parent manager.
    */
   public XMLServerConfig(XMLServerConfig parent) {
      this(parent, parent == null ? null : parent.getUserManager());
   }

   public XMLServerConfig(XMLServerConfig parent, UserManager parentUserManager) {
      // The superclass constructor runs before initDefaults sets the port and timestamp defaults.
      super(parent);
      this.initDefaults();
      this.parentUserManager = parentUserManager;
   }
}
