/*
 * Command-line client for administering a remote server. main turns the first three arguments into
 * a JNDI environment for the RMI context factory, looks up the server administrator and dispatches
 * on the next switch. Arguments live in one mutable list: nextArgument removes and returns its
 * head, so each helper consumes its own arguments in order from where the previous step stopped.
 * Helpers report most problems by printing to standard error or the usage text rather than
 * throwing. A missing argument surfaces as IllegalArgumentException from nextArgument.
 */
package com.dorbevel.client.orion;

import com.dorbevel.io.IOUtils;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;
import com.dorbevel.server.administration.ExtensiveUserInfo;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public class OrionConsoleAdmin
{
  /**
   * The optional message goes to standard error followed by a blank line; the usage text itself
   * always goes to standard output.
   */
  public static void printUsage(String info)
  {
    if (info != null)
    {
      System.err.println(info);
      System.err.println();
    }

    System.out.println(
      "Usage: java -jar admin.jar ormi://host.domain.com<:port> username password [command]\n"+
      "Commands are:\n"+
      "-shutdown [force|ordinary] [reason] - shuts the entire server down\n"+
      "-restart [reason] - restarts the entire server\n"+
      "-deploy [subswitches] - (re)deploys an application. Sub-switches are:\n"+
      "   -file [filename] - Enterprise Archive to deploy\n"+
      "   -deploymentName [name] - Name of the application deployment\n"+
      "   -targetPath [path] - The path on the remote OS to place the archive at. If not specified the applications directory is used\n"+
      "   -parent [name] - Specifying parent application of this application, the default is the global ('default') application\n"+
      "   -deploymentDirectory [path] - Root of the deployment configurations, \"[NONE]\" to place them inside the .ear\n"+
      "   -cluster - Signals that the deployment should be propagated to other live cluster nodes if part of a cluster\n"+
      "   -bindWebApps - Signals that any Web-modules that are part of the Application should be bound to the default-web-site\n"+
      "-undeploy [deploymentName] [remove files] - Uninstalls the named (deploymentName) application, the argument 'remove files' can be 'true' of 'false', default is 'true'\n"+
      "-bindWebApp [application deployment name] [web-app name] [web-site name] [context root] - binds a web app to the specified site + root\n"+
      "-application [name] [command] - application specific command, subcommands includes:\n"+
      "   -dataSourceInfo - gets info about the installed datasources\n"+
      "   -restart - restarts the application, this will trigger auto-deployment if enabled and a file has been touched\n"+
      "   -addUser [username] [password] - adds a user to the application\n"+
      "   -installDataSource - Installs a new datasource, arguments are:\n"+
      "      -jar [path] - path to a jar file containing the driver to add to the server's library\n"+
      "      -url [url] - the JDBC database URL\n"+
      "      -location [location] - the namespace location for the raw source, for instance jdbc/DefaultRawDS\n"+
      "      -pooledLocation [location] - the namespace location for the pooled source, for instance jdbc/DefaultPooledDS\n"+  
      "      -xaLocation [location] - the namespace location for the XA source, for instance jdbc/xa/DefaultXADS\n"+
      "      -cmtLocation [location] - the namespace location for the CMT source, for instance jdbc/DefaultDS - this is the source usually used by applications\n"+
      "      -username [username] - the username to log in with\n"+
      "      -password [password] - the password to log in with\n"+
      "      -connectionDriver [drivername] - the JDBC database driver class, for instance 'com.mydb.Driver'\n"+
      "      -className [classname] - The classname of the DataSource, for instance 'com.dorbevel.sql.DriverManagerDataSource'"
      );
  }

  public static void main(String [] args)
  {
    try
    {
      // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
      // remove(0) calls in nextArgument would fail on it.
      List argumentList = new ArrayList(Arrays.asList(args));
      // Any IllegalArgumentException thrown inside this block, including a missing argument, is
      // caught by the inner handler and printed as "Illegal argument: ...", not with the usage
      // text.
      try
      {
        Hashtable env = new Hashtable();
        
        // Positional order is URL, username, password; they must come before the command switch.
        env.put(javax.naming.Context.PROVIDER_URL, nextArgument(argumentList, "URL"));
        env.put(javax.naming.Context.SECURITY_PRINCIPAL, nextArgument(argumentList, "username"));
        env.put(javax.naming.Context.SECURITY_CREDENTIALS, nextArgument(argumentList, "password"));
        env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
        RMIInitialContextFactory icf = new RMIInitialContextFactory();
        // The context is obtained straight from the factory with this environment.
        javax.naming.Context ctx = icf.getInitialContext(env);
        
        ApplicationServerAdministrator aa = (ApplicationServerAdministrator) ctx.
          lookup("java:comp/ServerAdministrator");
        
        String p = nextArgument(argumentList, "command");
        
        if (p.equals("-shutdown"))
        {
          // Both shutdown arguments are optional, and the first is always taken as the force word:
          // "-shutdown ordinary maintenance" gives force false and reason "maintenance".
          // "-shutdown maintenance" consumes "maintenance" as the force word, giving force false
          // and no reason.
          boolean forces = argumentList.isEmpty() ? false : "force".equals(nextArgument(argumentList, "force"));
          boolean f = forces;
          aa.shutdown(argumentList.isEmpty() ? null: nextArgument(argumentList, "Shutdown description"), f);
        }
        else
          if (p.equals("-restart"))
          {
            aa.restart(argumentList.isEmpty() ? null : nextArgument(argumentList, "Restart description"));
          }
          else
            if (p.equals("-application"))
            {
              application(aa, argumentList);
            }
            else
              if (p.equals("-deploy"))
              {
                deploy(aa, argumentList);
              }
              else
                if (p.equals("-undeploy"))
                {
                  undeploy(aa, argumentList);
                }
                else 
                  if (p.equals("-bindWebApp"))
                  {
                    bindWebApp(aa, argumentList);
                  }
                  else
                  {
                    printUsage("Unknown switch: "+p); 
                  }
      }
      catch(SecurityException e)
      {
        System.err.println("Security error: "+e.getMessage()); 
      }
      catch(IllegalArgumentException e)
      {
        System.err.println("Illegal argument: "+e.getMessage());
      }
      catch(Throwable e)
      {
        System.err.println("Error: "+e);

        if ("debug".equalsIgnoreCase(System.getProperty("mode"))) 
        {
          e.printStackTrace();
        }
      }
    }
    catch (IllegalArgumentException e)
    {
      printUsage(e.getMessage());
    }
  }
  
  /**
   * info names what was expected: on an empty list, info "URL" yields "Invalid usage: Missing
   * URL", and a null info yields "Invalid usage: Missing argument".
   */
  public static String nextArgument(List argumentList, String info)
  {
    if (argumentList.isEmpty())
    {
      throw new IllegalArgumentException("Invalid usage: "+
                                           (info == null ? "Missing argument" : "Missing "+info));
    }
    return (String) argumentList.remove(0);
  }

  /**
   * Reads switch/value pairs until the list is empty, builds one map keyed by switch name and
   * sends it to the application in a single call. A repeated switch keeps its last value.
   */
  public static void installDataSource(ApplicationAdministrator aa, List argList)
  {
    Map map = new HashMap();
    
    while (!argList.isEmpty())
    {
      String command = nextArgument(argList, "-installDataSource command");

      if ((command.equals("-location")) ||
          (command.equals("-pooledLocation")) ||
          (command.equals("-url")) ||
          (command.equals("-xaLocation")) ||
          (command.equals("-cmtLocation")) ||
          (command.equals("-username")) ||
          (command.equals("-password")) ||
          (command.equals("-connectionDriver")) ||
          (command.equals("-className")))
      {
        // Checked before nextArgument so a trailing switch with no value prints the usage text
        // instead of throwing.
        if (argList.isEmpty())
        {
          printUsage(command+" without provided value");
          return;
        }
        
        // The key is the switch without its dash, e.g. "-pooledLocation" becomes "pooledLocation".
        String hashString = command.substring(1);
        
        // The -cmtLocation value is stored under "ejbLocation".
        if (hashString.equals("cmtLocation"))
        {
          hashString = "ejbLocation";
        }
        
        String value = nextArgument(argList, "argument following "+command);

        map.put(hashString, value);
      }
      else
      {
        if (command.equals("-jar"))
        {
          try
          {
            // The driver jar is sent as its bytes under "jar" with its bare file name, without
            // directories, under "jarName".
            File f = new File(nextArgument(argList, "filename for -jar"));
            
            byte [] data = IOUtils.readFileBytes(f);
            
            map.put("jar", data);
            map.put("jarName", f.getName());
          }
          catch(IOException e)
          {
            System.err.println("Error reading jar file: "+e.getMessage());

            return;
          }
        }
        else
        {
          printUsage("Unknown -installDataSource switch: "+command);
          return;
        }
      }
    }
    
    // Only url and location are required; every other key is optional.
    if (!map.containsKey("url"))
    {
      printUsage("No URL specified");
      return;
    }
    
    if (!map.containsKey("location"))
    {
      printUsage("No location specified");
      return;
    }
    
    try
    {
      aa.installDataSource(map);
    } 
    catch (IOException e)
    {
      System.err.println("IO Error: "+e.getMessage());
    }
    catch (InstantiationException ie)
    {
      System.err.println("Error adding source: "+ie.getMessage());
      return;
    }
  }

  /**
   * Takes four positional arguments: deployment name, web-app name, site name and context root.
   * When the site is unknown it lists the active site names instead of binding.
   */
  public static void bindWebApp(ApplicationServerAdministrator aa, List argList) throws RemoteException
  {
    String applicationDeploymentName = nextArgument(argList, "deploymentName");
    String webAppName = nextArgument(argList, "moduleName");
    String site = nextArgument(argList, "siteName");
    String root = nextArgument(argList, "root");

    HttpSiteAdministrator hsa = aa.getHttpServerAdministrator().getSite(site);

    if (hsa == null)
    {
      System.err.println("Unknown site: '"+site+'\'');
      System.err.println("Active sites are:");
      Iterator i = aa.getHttpServerAdministrator().getSiteNames().iterator();
      while (i.hasNext())
      {
        String s = i.next().toString();
        
        // Names ending in ".xml" are shown by the part between the last slash and the last dot,
        // e.g. "config/my-site.xml" prints "my-site (full name: config/my-site.xml)".
        if (s.endsWith(".xml"))
        {
          System.out.println(s.substring(s.lastIndexOf('/')+1,s.lastIndexOf('.'))+" (full name: "+s+')');
        } 
        else
        {
          System.out.println(s);
        }
      }
      
      return;
    }

    try
    {
      // The server call takes the context root first, while on the command line the root comes
      // last.
      hsa.bindWebApp(root, applicationDeploymentName, webAppName);
    } 
    catch (InstantiationException e)
    {
      System.err.println("Error binding web-app: "+e.getMessage());
    }
    catch (IOException ioe)
    { 
      System.out.println("Communication error: "+ioe.getMessage());
    }
  }

  /**
   * Switches may come in any order until the list is empty; an unknown switch prints usage and
   * stops without deploying. The options map is created only when a switch needs it, so it stays
   * null otherwise.
   */
  public static void deploy(ApplicationServerAdministrator aa, List argList)
  {
    String file = null;
    Map options = null;
    String targetPath = null;
    String deploymentName = null;
    boolean pedantic = false;
    boolean cluster = false;

    while (!argList.isEmpty())
    {
      String p = nextArgument(argList, "deployment subcommand");

      if (p.equals("-file"))
      {
        file = nextArgument(argList, "deployment -file filename");
      }
      else
      if (p.equals("-cluster"))
      {
        // -cluster and -pedantic are bare flags and consume no value.
        cluster = true;
      }
      else if (p.equals("-targetPath"))
      {
        targetPath = nextArgument(argList, "-targetPath argument");
      }
      else if (p.equals("-deploymentName"))
      {
        deploymentName = nextArgument(argList, "deployment name");
      }
      else if (p.equals("-pedantic")) 
      {
        pedantic = true;
      }
      else if (p.equals("-parent"))
      {
        if (options == null)
        {
          options = new HashMap();
        }
        
        options.put("parent", nextArgument(argList, "-parent argument"));
      }      
      else if (p.equals("-deploymentDirectory"))
      {
        if (options == null)
        {
          options = new HashMap();
        }
        
        options.put("deploymentDirectory", nextArgument(argList, "-deploymentDirectory"));
      }
      else if (p.equals("-autoCreateTables"))
      {
        if (options == null)
        {
          options = new HashMap();
        }
        
        options.put("autoCreateTables", nextArgument(argList, "-autoCreateTables"));
      }
      else if (p.equals("-ignorePreviousDeployment"))
      {
        if (options == null)
        {
          options = new HashMap();
        }

        // This option is stored as Boolean.TRUE, while the others are stored as their string
        // values.
        options.put("ignorePreviousDeployment", Boolean.TRUE);
      }
      else
      {
        printUsage("Unknown -deploy switch: "+p);
        return;
      }
    }

    // -file and -deploymentName are required; their absence is noticed only after all switches are
    // parsed.
    if (file == null)
    {
      System.err.println("No -file specified");
      return;
    }
    
    if (deploymentName == null)
    {
      System.err.println("No -deploymentName specified");
      return;
    }

    (new ConsoleApplicationInstallation(aa, deploymentName, file, pedantic, targetPath, null, options, cluster)).run();
  }

  /**
   * The second argument is optional: absent means files are removed, and only the exact word
   * "true" keeps removal, so "yes" or "TRUE" uninstall without removing files.
   */
  public static void undeploy(ApplicationServerAdministrator aa, List argList) throws RemoteException
  {
    String application = nextArgument(argList, "application name");

    ApplicationAdministrator am;

    try
    {  
      am = aa.getApplication(application, null);
    }
    catch(InstantiationException e)
    {
      System.err.println("Error loading application "+application+": "+e.getMessage()+" (use 'default' as application name if using the default installation configuration)");
      return;
    }
    
    if (am == null)
    {
      System.out.println("Application '"+application+"' not found");
    }
    else
    {
      boolean removeFiles = true;
      if (!argList.isEmpty())
      {
        // The list was just checked as non-empty, so the head is taken without nextArgument.
        removeFiles = argList.remove(0).equals("true");
      }

      am.uninstall(removeFiles);
    }
  }


  /**
   * Resolves the named application first; the subcommand is read only once the application exists,
   * otherwise the default application name and all other names are printed.
   */
  public static void application(ApplicationServerAdministrator aa, List argList) throws RemoteException
  {
    String application = nextArgument(argList, "application name (use default for the global application)");
    ApplicationAdministrator am;

    try
    {
      am = aa.getApplication(application, null);
    }
    catch(InstantiationException e)
    {
      System.err.println("Error loading application "+application+": "+e.getMessage()+" (use 'default' as application name if using the default installation configuration)");
      return;
    }

    if (am == null)
    {
      System.out.println("Application '"+application+"' not found (use 'default' as application name if using the default installation configuration)");
      // As for an unknown site, the names that may be given are listed.
      System.out.println("Applications are:");
      System.out.println(aa.getDefaultApplicationName());
      Iterator i = aa.getApplicationNames().iterator();
      while (i.hasNext())
      {
        System.out.println(i.next());
      }

      return;
    }
    
    String p = nextArgument(argList, "-application subcommand"); 
    
    if (p.equals("-dataSourceInfo"))
    {
      printDataSourceInfo(am);
    }
    else
    if (p.equals("-installDataSource"))
    {
      installDataSource(am, argList);
    }
    else
    if (p.equals("-copyTable"))
    {
      copyTable(am, argList);
    }
    else if (p.equals("-restart"))
    {
      try
      {
        am.restart();
      }
      catch(InstantiationException e)
      {
        System.err.println("Error restarting application: "+e.getMessage());
      }
    }
    else if (p.equals("-addUser"))
    {
      try
      {
        // Java evaluates arguments left to right, so the first value after -addUser is the
        // username and the second is the password; the user starts with an empty group set.
        am.getUserAdministrator().addUser(new ExtensiveUserInfo(
                                            nextArgument(argList, "-addUser username"),
                                            null,
                                            null,
                                            nextArgument(argList, "-addUser password"),
                                            new HashSet()));
      }
      catch (IOException e)
      {
        System.err.println("IO Error adding user: "+e.getMessage());
      }
      catch(InstantiationException e)
      {
        System.err.println("Error adding user: "+e.getMessage());
      }
      catch (UserAlreadyExistsException e)
      {
        System.err.println("User already exists");
        return;
      }
      
    }
    else
    {
      printUsage("Unknown -application command: "+p);
    }
  }

  public static void printDataSourceInfo(ApplicationAdministrator am) throws RemoteException
  {
    try
    {
      DataSourceRuntimeInfo[] infos = am.getDataSourceInfo();
      
      System.out.println("DataSource info: ");
      
      for (int i = 0; i < infos.length; i++)
      {
        // Total is the sum of cached and used connections, e.g. cached 3 and used 2 prints total
        // 5.
        System.out.println(infos[i].getName()+" - cached: "+infos[i].getCached()+" used: "+infos[i].getUsed()+" total: "+(infos[i].getCached()+infos[i].getUsed()));
      }
    } 
    catch(InstantiationException e)
    {
      System.err.println("Error looking up datasource info: "+e.getMessage());
    }
  }

  /**
   * Unrecognised switches are skipped without a message. Target table and source default to the
   * origin ones, so at least one must be given and differ: "-fromTable A -fromSource ds1 -toSource
   * ds2" copies A into table A of ds2.
   */
  public static void copyTable(ApplicationAdministrator am, List argList) throws RemoteException
  {
    String fromTable = null;
    String toTable = null;
    String fromDS = null;
    String toDS = null;

    while (!argList.isEmpty())
    {
      String p = nextArgument(argList, "-copyTable subcommand");

      if (p.equals("-fromTable"))
      {
        fromTable = nextArgument(argList, "origin table name");
      }
      else
      {
        if (p.equals("-fromSource"))
        {
          fromDS = nextArgument(argList, "origin source name");
        }
        else
        {
          if (p.equals("-toTable"))
          {
            toTable = nextArgument(argList, "target table name");
          }
          else
          {
            if (p.equals("-toSource"))
            {
              toDS = nextArgument(argList, "target source name");
            }
          }
        }
      }
    }
       
    if (fromTable == null)
    {
      printUsage("No -fromTable specified");
      return;
    }
    
    if (fromDS == null)
    {
      printUsage("No -fromSource specified");
      return;
    }

    if (toTable == null)
    {
      toTable = fromTable;
    }

    if (toDS == null)
    {
      toDS = fromDS;
    }

    if ((toTable.equals(fromTable)) && (toDS.equals(fromDS)))
    {
      printUsage("Destination table and datasource cannot be the same as the origin datasource and table");
      return;
    }


    // Each side is described by a map holding the table name under "<table-name>" and the source
    // name under "<data-source>".
    Map fromMap = new HashMap();
    Map toMap = new HashMap();

    fromMap.put("<table-name>", fromTable);
    toMap.put("<table-name>", toTable);

    fromMap.put("<data-source>", fromDS);
    toMap.put("<data-source>", toDS);
       
    try
    {
      am.copyTable(fromMap, toMap);
    }
    catch(InstantiationException ie)
    {
      System.err.println("Configuration error: "+ie.getMessage());
    }
    catch(SQLException e)
    {
      System.err.println("SQL error: "+e.getMessage());
    }
    catch(NamingException e)
    {
      System.err.println("Naming error: "+e.getMessage());
    }
  }
}
