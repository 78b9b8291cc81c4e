/*
 * Administers one deployed enterprise application, held in a single ApplicationContainer:
 * redeploying, exporting and uninstalling it, listing its modules and datasources, editing mail
 * sessions and datasources, running SQL, copying tables between datasources, and adding or
 * deploying web, EJB, client and connector modules. Most edits follow the same order: change the
 * EnterpriseArchive model, persist it with store and/or saveDeployment, then either redeploy with
 * application.deploy or rebind datasources with bindDataSources. Methods read the archive, server,
 * loader and naming context from the container on every call rather than caching them, so each
 * call sees the current state. The deploy methods choose where to bind uploaded bytes: the
 * archive's context, the server's applications context, or a context opened beside the archive
 * root.
 */
package com.dorbevel.server.administration;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.EjbModule;
import com.dorbevel.EjbDeployment;
import com.dorbevel.JmsServer;
import com.dorbevel.ConnectorDeployment;
import com.dorbevel.ClientModule;
import com.dorbevel.HttpApplicationAdminImpl;
import com.dorbevel.ValueUtils;
import com.dorbevel.ContextUtils;
import com.dorbevel.WebModule2;
import com.dorbevel.ConnectorModule;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ApplicationClientAdmin;
import com.dorbevel.RemoteNamingContext;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextRemote;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.administration.DefaultEJBPackageAdministrator;
import com.dorbevel.server.ejb.administration.EJBPackageAdministrator;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.jms.administration.DefaultJMSServerAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OrionPooledDataSource;
import com.dorbevel.sql.SerializableRowSet;
import com.dorbevel.util.ErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;
import javax.sql.RowSet;

/**
 * Wraps the ApplicationContainer passed to the constructor at the end of the class and keeps no
 * other state of its own.
 */
public class DefaultApplicationAdministrator implements ApplicationAdministrator
{
  /**
   * The container every operation acts on. It is assigned only by the constructor, so a null
   * argument there makes every method fail on first use.
   */
  private ApplicationContainer application;

  /**
   * Redeploys the container from the archive it already holds, so unsaved in-memory archive edits
   * are used as they stand. Deployment failures surface as InstantiationException.
   */
  public void restart() throws InstantiationException
  {
    application.deploy(application.getArchive());
  }

  /**
   * Returns the packaged archive bytes produced by the container's exportArchive.
   */
  public byte[] getDeployedArchive()
  {
    try
    {
      // Any Throwable, Errors included, is turned into a RuntimeException whose text is "Error
      // packaging archive: " plus the original message.
      return application.exportArchive();
    }
    catch (Throwable t)
    {
      throw new RuntimeException(
        "Error packaging archive: " + t.getMessage());
    }
  }

  /**
   * Delegates removal to the owning server; del is passed through unchanged.
   */
  public void uninstall(boolean del)
  {
    application.getServer().uninstallApplication(application, del);
  }

  /**
   * Builds a map from module path to an administration object for that module, covering EJB, web
   * and client modules in three passes. Because the map is a HashMap keyed by path, a path present
   * in two passes keeps the value of the later pass, and no ordering is kept. An IOException from
   * loading a client archive is rethrown as InstantiationException.
   */
  public Map getModules(ErrorHandler eh) throws InstantiationException
  {
    try
    {
      Map map = new HashMap();

      // add ejb stuff
      for (Iterator i = application.getArchive().getLibraries().iterator();
        i.hasNext();)
      {
        // Every entry of getLibraries is cast to EjbModule, so any other element type ends the
        // call with ClassCastException.
        EjbModule element = (EjbModule) i.next();

        // The loader supplies the deployment for the module, and the administrator is given the
        // same loader.
        EjbDeployment ejbc = application.getLoader()
          .getModule(element);

        map.put(
          element.getPath(),
          new DefaultEJBPackageAdministrator(application.getLoader(), ejbc));
      }

      //add web stuff
      for (Iterator i = application.getArchive().getWebModules().iterator();
        i.hasNext();)
      {
        WebModule2 element = (WebModule2) i.next();

        // The key is the module path, but the descriptor is looked up by the module id. The first
        // constructor argument is passed as null.
        map.put(
          element.getPath(),
          new HttpApplicationAdminImpl(
            null,
            application.getWebAppDescriptor(
              element.getId())));
      }

      // client stuff
      for (Iterator i = application.getArchive().getResources().iterator();
        i.hasNext();)
      {
        ClientModule element = (ClientModule) i.next();

        // The client archive is loaded with the current thread's context class loader.
        // getDeploymentInfo uses the application class loader for the same step.
        map.put(
          element.getPath(),
          new ApplicationClientAdmin(
            application,
            element,
            application.getArchive().loadClientArchive(
              element.getPath(),
              Thread.currentThread().getContextClassLoader())));
      }

      return (map);
    }
    catch (IOException e)
    {
      // Only the message of the IOException is kept in the InstantiationException.
      throw new InstantiationException("IO Error: " + e.getMessage());
    }
  }

  /** 
    *  Returns the DataSourceRuntimeInfo for every datasource used by this
    *  application.
    */
  public DataSourceRuntimeInfo[] getDataSourceInfo()
    throws InstantiationException
  {
    // The list from getEjbModules is read as DataSourceConfig entries; each one's location is
    // looked up below.
    List cmpDsds = application.getArchive().getEjbModules();

    // For the default application, fall back to the whole server for
    // global datasources
    if ((cmpDsds == null || cmpDsds.isEmpty())
      && application == application.getServer().getDefaultApplication())
    {
      cmpDsds = application.getServer().getConfig().getEjbRefs();
    }

    List result = new ArrayList();
    Iterator i = cmpDsds.iterator();

    while (i.hasNext())
    {
      Object ds = null;
      DataSourceConfig cmpDsd = (DataSourceConfig) i.next();

      try
      {
        // A location that is not bound in the application's naming context is skipped with
        // continue, so no entry appears for it.
        ds = application.getNamingContext().lookup(cmpDsd.getLocation());
      }
      catch (NamingException e)
      {
        continue;
      }

      // Only the two pool types produce runtime info. Any other bound object is ignored, so the
      // array can be shorter than the config list, and it is empty when nothing matches.
      if (ds instanceof OrionPooledDataSource)
      {
        result.add(((OrionPooledDataSource) ds).getRuntimeInfo());
      }
      else if (ds instanceof DriverManagerXADataSource)
      {
        result.add(((DriverManagerXADataSource) ds).getRuntimeInfo());
      }
    }

    // The typed array is sized to the collected list, so no trailing nulls appear.
    return (DataSourceRuntimeInfo[]) (result.toArray(
      new DataSourceRuntimeInfo[result.size()]));
  }

  /**
   * Looks up the name in the application naming context and asks an EJB home to drop unused cache
   * entries. A failed lookup returns silently, and a bound object that is not an AbstractEJBHome
   * is left alone.
   */
  public void flushEJBCache(String name)
  {
    Object ejb = null;

    try
    {
      ejb = application.getNamingContext().lookup(name);
    }
    catch (NamingException e)
    {
      return;
    }

    if (ejb instanceof AbstractEJBHome)
    {
      ((AbstractEJBHome) ejb).removeUnusedCache(true);
    }
  }

  /**
   * Walks from this application up through getParent until null, collecting the locations of
   * configs whose class name is exactly the OrionCMTDataSource string. Defaults are inserted at
   * index 0, so a later default goes in front. Example: the app has A (default) and B, and its
   * parent has C (default): after the app the list is [A, B], and after the parent it is [C, A,
   * B].
   */
  public java.util.List getCMPDataSourceNames() throws InstantiationException
  {
    List result = new ArrayList();
    ApplicationContainer app = application;

    while (app != null)
    {
      Iterator i = app.getArchive().getEjbModules().iterator();

      while (i.hasNext())
      {
        DataSourceConfig ds = (DataSourceConfig) i.next();

        // The comparison is an exact string match on the class name, so subclasses or other pool
        // classes are not included.
        if ("com.dorbevel.sql.OrionCMTDataSource".equals(ds.getClassName()))
        {
          if (ds.isDefault())
          {
            result.add(0, ds.getLocation());
          }
          else
          {
            result.add(ds.getLocation());
          }
        }
      }

      app = app.getParent();
    }

    return (result);
  }

  /**
   * Returns whatever list the archive holds for mail sessions.
   */
  public java.util.List getMailSessions()
  {
    return (application.getArchive().getMailSessions());
  }

  /**
   * Returns one map per configured datasource, made by toMap, in archive order and without
   * implicit entries.
   */
  public List getDataSources() throws RemoteException
  {
    try
    {
      List ejbModules = application.getArchive().getEjbModules();
      List result = new ArrayList();

      for (int i = 0; i < ejbModules.size(); ++i)
      {
        // Entries are read by index and cast to DataSourceConfig; a different element type throws
        // ClassCastException.
        DataSourceConfig m = (DataSourceConfig) ejbModules.get(i);

        if (m.isImplicit()) // skip this one it was implicitly created
        {
          continue;
        }

        result.add(m.toMap());
      }

      return (result);
    }
    catch (InstantiationException e)
    {
      // The InstantiationException from reading the archive is reported remotely with its message
      // prefixed.
      throw new OrionRemoteException(
        "InstantiationException: " + e.getMessage());
    }
  }

  /**
   * Runs a query against the datasource bound under the given name and returns the rows as a
   * SerializableRowSet. The string "listTables", compared case-insensitively, is a command rather
   * than SQL. Anything else goes to executeQuery, so under JDBC rules a statement that returns no
   * result set fails with SQLException.
   */
  public javax.sql.RowSet executeSQL(String dataSource, String sql)
    throws SQLException, java.rmi.RemoteException
  {
    try
    {
      // The lookup result is cast to DataSource; a name bound to anything else throws
      // ClassCastException, and a missing name becomes OrionRemoteException.
      DataSource ds = (DataSource) application.getNamingContext().lookup(
        dataSource);

      Connection conn = ds.getConnection();

      // The finally block closes the connection on every exit path, including exceptions thrown
      // while reading or copying rows.
      try
      {
        // meta data select
        if ("listTables".equalsIgnoreCase(sql))
        {
          // Null catalog and schema and the "%" pattern request every table and view that the
          // driver reports.
          ResultSet rs = conn.getMetaData().getTables(
            null,
            null,
            "%",
            new String[]
            {
              "TABLE", "VIEW"
            });
          // The row set is built from the open result set before rs and, via finally, the
          // connection are closed.
          RowSet rowset = new SerializableRowSet(
            rs,
            sql,
            dataSource,
            null);

          rs.close();
          return (rowset);
        }
        else // normal query
        {
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery(sql);
          RowSet rowset = new SerializableRowSet(
            rs,
            sql,
            dataSource,
            null);

          rs.close();
          stmt.close();
          return (rowset);
        }
      }
      finally
      {
        conn.close();
      }
    }
    catch (NamingException e)
    {
      throw new OrionRemoteException(
        "Naming error: " + e.getMessage(),
        e);
    }
  }

  /**
   * Returns a new administrator on each call, wrapping the application's user manager.
   */
  public UserAdministrator getUserAdministrator()
  {
    return (new DefaultUserAdministrator(application.getUserManager()));
  }

  /**
   * Collects the serialized deployment descriptors of the whole application. The enterprise
   * archive is stored under the key "<main>", web modules under their web URI, and EJB and client
   * modules under their path.
   */
  public Map getDeploymentInfo() throws IOException, InstantiationException
  {
    // point records how far the method got. On NullPointerException its value is printed to stderr
    // before the exception is rethrown. Example: if getWebAppDescriptor returns null for a module,
    // serializeDeployment fails after point was set to 33, so "Point: 33" is printed.
    int point = 1;
    try
    {
      Map result = new HashMap();
      // add this archive
      result.put(
        "<main>",
        ((EnterpriseArchive) application.getArchive()).serializeDeployment());

      point = 2;
      // need web.xmls too
      Iterator webIter = application.getArchive().getWebModules().iterator();
      point = 3;
      while (webIter.hasNext())
      {
        point = 31;
        WebModule2 mod = (WebModule2) webIter.next();
        point = 32;
        // The descriptor is found by module id, but the result is keyed by the module's web URI.
        HttpApplicationDescriptor wad = (HttpApplicationDescriptor)application.getWebAppDescriptor(
          mod.getId());
        point = 33;
        result.put(mod.getWebUri(), wad.serializeDeployment());
        point = 34;
      }

      point = 35;
      // and ejb-jars
      Iterator ejbIter = application.getArchive().getLibraries().iterator();
      point = 36;
      while (ejbIter.hasNext())
      {
        EjbModule mod = (EjbModule) ejbIter.next();
        EjbDeployment ejbc = application.getLoader().getModule(mod);
        point = 37;
        // EJB modules with no deployment or no package are skipped rather than reported.
        if (ejbc != null && ejbc.getEjbPackage() != null)
        {
          result.put(
            mod.getPath(),
            ejbc.getEjbPackage().serializeDeployment());
        }
      }

      point = 38;
      // and client jars...
      Iterator clientIter = application.getArchive().getResources().iterator();
      point = 4;
      while (clientIter.hasNext())
      {
        ClientModule mod = (ClientModule) clientIter.next();

        // Unlike getModules, the client archive is loaded with the application class loader.
        ApplicationClientArchive deployment = ((EnterpriseArchive) application.getArchive())
          .loadClientArchive(
            mod.getPath(),
            application.getApplicationClassLoader());

        // Both the config and the deployment are loaded before serializeDeployment is called on
        // the client archive.
        deployment.loadConfig();
        deployment.loadDeployment();
        result.put(
          mod.getPath(),
          deployment.serializeDeployment());
      }

      return (result);
    }catch (NullPointerException e){
      System.err.println("Point: "+point);
      e.printStackTrace(System.err);
      // The same NullPointerException is rethrown after logging, so callers still see the failure.
      throw e;
    }
  }

  /**
   * Adds the session to the archive model and saves the deployment before redeploying. If the save
   * throws, no redeploy happens, and the in-memory archive still holds the new session.
   */
  public void addMailSession(MailSessionInfo mailSession)
    throws InstantiationException, IOException
  {
    ((EnterpriseArchive) application.getArchive()).addMailSession(
      mailSession);
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    // redeploy app
    application.deploy(application.getArchive());
  }

  /**
   * Same steps as addMailSession: remove by location, save, then redeploy from the updated
   * archive.
   */
  public void removeMailSession(String location)
    throws InstantiationException, IOException
  {
    ((EnterpriseArchive) application.getArchive()).removeMailSession(location);
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    // redeploy app
    application.deploy(application.getArchive());
  }

  /**
   * dsMap carries an optional "jar" (byte[]) and "jarName" (String). Every entry is also handed to
   * the DataSourceConfig constructor. A supplied jar is written either into the first directory on
   * the server classpath or into an application library directory, and the application is then
   * redeployed; without a jar only the datasources are rebound.
   */
  public void installDataSource(Map dsMap)
    throws RemoteException, IOException, InstantiationException
  {
    // Install a ds jar
    byte[] jar = (byte[]) dsMap.get("jar");
    String jarName = (String) dsMap.get("jarName");

    // wants to install a jar but no name for it
    if (jar != null && jarName == null)
    {
      // A jar without a name is rejected before anything is written.
      throw new NullPointerException("jar was set but jarName was null");
    }

    if (jar != null)
    {
      // get the server urls and look for a directory among them
      URL[] urls = application.getServer()
        .getConfig()
        .getClassPath();
      // dirExists becomes true as soon as one file: URL names an existing directory; the break
      // below stops at that first match.
      boolean dirExists = false;

      if (urls != null)
      {
        for (int i = 0; i < urls.length; i++)
        {
          // Only file: URLs naming an existing directory qualify; jar files and remote URLs on the
          // classpath are passed over.
          if (urls[i].getProtocol()
            .equals("file") && new File(urls[i].getFile()).isDirectory())
          {
            // it exists
            dirExists = true;

            File dir = new File(urls[i].getFile());
            boolean fileExists = false;
            // fileInDirectory throws IOException when jarName resolves outside dir, so the write
            // never happens for such names.
            File jarF = fileInDirectory(dir, jarName);
            
            // An existing file counts as already installed when its length equals the upload's
            // length; the contents are not compared. Example: an existing 2048-byte file and a
            // 2048-byte upload mean nothing is written.
            if (jarF.exists() && jarF.length() == jar.length)
            {
              fileExists = true;
            }

            if (!fileExists)
            {
              FileOutputStream fos = new FileOutputStream(jarF);
              try
              {
                fos.write(jar);
              }
              finally
              {
                fos.close();
              }
            }

            // so we don't have to possibly add the lib dir
            break;
          }
        }
      }

      // no directory among the server urls, use the library paths
      if (!dirExists)
      {
        // getClientModules returns the library path strings; each one is checked as a directory.
        List list = application.getArchive().getClientModules();

        String path = null;

        // Check for a directory in the library paths
        for (int i = 0; i < list.size(); i++)
        {
          File f = new File((String) list.get(i));

          if (f.isDirectory())
          {
            // ok it exists
            path = f.getAbsolutePath();
          }
        }

        // if there is no directory lets make the lib dir and add it to the
        // app
        boolean fileExists = false;

        // With no library directory, "lib" is resolved against the deployment URL, and "lib" plus
        // the separator plus jarName is added to the library list if it is absent.
        if (path == null)
        {
          path = ClassPathUtils.resolveUrl(
            ((EnterpriseArchive) application.getArchive()).getDeploymentURL(),
            "lib").getFile();

          // A new list is built from the current one and handed back with setClientModules, rather
          // than changing the archive's list in place.
          List modules = new ArrayList(application.getArchive()
            .getClientModules());

          String libDir = "lib" + File.separator + jarName;

          if (!modules.contains(libDir))
          {
            modules.add(libDir);
          }

          application.getArchive().setClientModules(modules);
        }

        // Only one directory level is created; parent directories of path must already exist.
        if (!new File(path).exists())
          new File(path).mkdir();

        // Same name check and same length comparison as the classpath branch above.
        File libF = fileInDirectory(new File(path), jarName);

        if (libF.exists() && libF.length() == jar.length)
        {
          fileExists = true;
        }

        if (!fileExists)
        {
          FileOutputStream fos = new FileOutputStream(libF);
          try
          {
            fos.write(jar);
          }
          finally
          {
            fos.close();
          }
        }
      }
    }

    // The datasource is created from the whole map, including the jar and jarName entries.
    DataSourceConfig ds = new DataSourceConfig(dsMap);

    ((EnterpriseArchive) application.getArchive()).addDataSource(ds);
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    // After a jar is installed the whole application is redeployed. Otherwise only the datasources
    // are rebound, from the list that now contains the new entry.
    if (jar != null)
    {
      // redeploy app
      application.deploy(application.getArchive());
    }
    else
    {
      // make new datasources
      application.bindDataSources(application.getArchive().getEjbModules());
    }
  }

  /**
   * Resolves name inside dir and rejects any name whose canonical path leaves dir. A separator is
   * appended to the base so a sibling that shares a prefix fails. Example: dir /srv/lib and name
   * "../lib2/x.jar" give /srv/lib2/x.jar, which does not start with "/srv/lib/", so IOException is
   * thrown; "x.jar" gives /srv/lib/x.jar and passes.
   */
  private static File fileInDirectory(File dir, String name) throws IOException
  {
    File file = new File(dir.getPath() + File.separator + name);
    String base = dir.getCanonicalPath();

    if (!base.endsWith(File.separator))
    {
      base = base + File.separator;
    }

    if (!file.getCanonicalPath().startsWith(base))
    {
      throw new IOException("Invalid jar name: " + name);
    }

    return file;
  }

  /**
   * Passes the location to the archive's saveDescriptor, then rebinds every datasource from the
   * archive's current list.
   */
  public void removeDataSource(String ds)
    throws RemoteException, IOException, InstantiationException
  {
    application.getArchive().saveDescriptor(ds);

    // rebind datasources
    application.bindDataSources(application.getArchive().getEjbModules());
  }

  /**
   * Copies every row of a source table into a destination table, optionally creating the
   * destination first. Each map gives "<data-source>" (a JNDI name) and "<table-name>". A
   * destination name starting with '*' suppresses table creation. Both connections are closed in
   * the finally block; SQLExceptions are rethrown unchanged.
   */
  public void copyTable(Map fromMap, Map toMap)
    throws NamingException, SQLException, InstantiationException
  {
    boolean debug = false;

    try
    {
      String fromDs = (String) fromMap.get("<data-source>");
      String toDs = (String) toMap.get("<data-source>");

      // Both names are looked up in the application naming context and cast to DataSource; a
      // missing name throws NamingException to the caller.
      DataSource from = (DataSource) application.getNamingContext().lookup(
        fromDs);
      DataSource to = (DataSource) application.getNamingContext().lookup(toDs);

      application.getDatabaseSchema(fromDs);
      // The destination schema maps Java type names to SQL type names when the CREATE TABLE is
      // built.
      DatabaseSchema toSchema = application.getDatabaseSchema(toDs);

      String toTable = (String) toMap.get("<table-name>");

      // a leading '*' means the destination table is not created
      boolean notExists = !toTable.startsWith("*");

      // Example: "*ORDERS" sets notExists to false and toTable to "ORDERS", so no CREATE is tried;
      // "ORDERS" keeps the name and tries to create it.
      if (!notExists)
      {
        toTable = toTable.substring(1);
      }

      if (debug)
      {
        System.out.println("toSchema: " + toSchema);
      }

      if (debug)
      {
        System.out.println(
          "Copying from " + fromDs + ':' + fromMap.get("<table-name>")
          + " to " + toDs + ':' + toTable);
      }

      // tConn is not final because it may be replaced after a failed CREATE. The finally block
      // closes whichever connection it holds then.
      Connection fConn = from.getConnection();
      Connection tConn = to.getConnection();

      try
      {
        if (debug)
        {
          System.out.println("A");
        }

        // Generate the 'create table' declaration
        StringBuffer ddl = new StringBuffer();

        // errors are ignored, e.g. when the table already exists
        if (notExists)
        {
          try
          {
            // Columns come from the source metadata, with null catalog and schema and the raw
            // table name used as the pattern.
            ResultSet cols = fConn.getMetaData()
              .getColumns(null, null, (String) fromMap.get("<table-name>"), null);

            ddl.append("CREATE TABLE ").append(toTable).append(" (\n");

            if (debug)
            {
              System.out.println("B");
            }

            // beenBefore puts ", " before every column except the first.
            boolean beenBefore = false;

            while (cols.next())
            {
              if (debug)
              {
                System.out.println("C");
              }

              if (beenBefore)
              {
                ddl.append(", ");
              }

              beenBefore = true;

              if (debug)
              {
                System.out.println("Names: ");

                for (int t = 1; t < cols.getMetaData().getColumnCount() + 1;
                  t++)
                {
                  System.out.println(cols.getMetaData().getCatalogName(t));
                }
              }

              String colName = cols.getString("COLUMN_NAME");
              int colType = cols.getInt("DATA_TYPE");
              int colSize = cols.getInt("COLUMN_SIZE");
              String colDdl = null;

              // Source JDBC types are mapped to Java type names that the destination schema turns
              // into SQL types. CHAR is written literally as char(n), and any type not listed
              // becomes varchar(255).
              switch (colType)
              {
                case Types.BIT:
                {
                  colDdl = toSchema.getSqlTypeName("boolean");

                  break;
                }

                case Types.TINYINT:
                {
                  colDdl = toSchema.getSqlTypeName("byte");

                  break;
                }

                case Types.SMALLINT:
                {
                  colDdl = toSchema.getSqlTypeName("short");

                  break;
                }

                case Types.INTEGER:
                {
                  colDdl = toSchema.getSqlTypeName("int");

                  break;
                }

                case Types.BIGINT:
                {
                  colDdl = toSchema.getSqlTypeName("long");

                  break;
                }

                // FLOAT and DECIMAL share the "float" mapping, while DOUBLE, NUMERIC and REAL
                // below share "double".
                case Types.FLOAT:
                case Types.DECIMAL:
                {
                  colDdl = toSchema.getSqlTypeName("float");

                  break;
                }

                case Types.DOUBLE:
                case Types.NUMERIC:
                case Types.REAL:
                {
                  colDdl = toSchema.getSqlTypeName("double");

                  break;
                }

                case Types.CHAR:
                {
                  colDdl = "char(" + colSize + ")";

                  break;
                }

                case Types.VARCHAR:
                {
                  String typeName = toSchema.getSqlTypeName(
                    "java.lang.String");

                  if(typeName == null)
                  {
                      throw new SQLException("String type not supported by target source");
                  }

                  // Any size suffix from the schema's type name is cut at the last '(' and
                  // replaced with the source column size. Example: "varchar(64)" with colSize 0
                  // becomes "varchar" and then "varchar(255)".
                  if(typeName.indexOf((int)'(') >= 0)
                      typeName = typeName.substring(0, typeName.lastIndexOf((int)'('));

                  if(colSize <= 0)
                      colSize = 255;

                  colDdl = typeName + '(' + colSize + ')';

                  break;
                }

                case Types.VARBINARY:
                {
                  colDdl = toSchema.getSqlTypeName("java.io.Serializable");

                  break;
                }

                case Types.DATE:
                {
                  colDdl = toSchema.getSqlTypeName("java.util.Date");

                  break;
                }

                case Types.TIME:
                {
                  colDdl = toSchema.getSqlTypeName("java.util.Date");

                  break;
                }

                case Types.TIMESTAMP:
                {
                  colDdl = toSchema.getSqlTypeName("java.util.Date");

                  break;
                }

                case Types.BINARY:
                case Types.LONGVARBINARY:
                case Types.JAVA_OBJECT:
                {
                  colDdl = toSchema.getSqlTypeName("java.io.Serializable");

                  break;
                }

                case Types.BLOB:
                {
                  colDdl = toSchema.getSqlTypeName("java.sql.Blob");

                  break;
                }

                case Types.CLOB:
                case Types.LONGVARCHAR:
                {
                  colDdl = toSchema.getSqlTypeName("java.sql.Clob");

                  break;
                }

                default:
                {
                  colDdl = "varchar(255)";
                }
              }

              // This throw is inside the try opened above, so the catch below takes it and the
              // copy goes on without creating the table.
              if (colDdl == null)
              {
                throw new SQLException(
                  "Unsupported SQL type for the target source for column "
                  + colName);
              }

              // Each column adds "name type " with a trailing space. Example: columns ID and NAME
              // mapped to x and y give "CREATE TABLE T (\nID x , NAME y )".
              ddl.append(colName).append(' ').append(colDdl).append(' ').append(
                "");
            }

            ddl.append(")");

            if (debug)
            {
              System.out.println("Creating:  " + ddl);
            }

            Statement stm = tConn.createStatement();

            stm.execute(ddl.toString());

            stm.close();
          }
          catch (SQLException e)
          {
            // Any SQLException from building or running the DDL ends up here; the copy continues
            // whether or not the connection was reopened.
            if (tConn.isClosed())

              // reopen the destination connection if the failure closed it
              tConn = to.getConnection();
          }
        }

        if (debug)
        {
          System.out.println("D");
        }

        Statement stm = fConn.createStatement();

        // The source table name is concatenated straight into the SELECT, which returns all
        // columns.
        ResultSet fSet = stm.executeQuery(
          "SELECT * FROM " + fromMap.get("<table-name>"));
        ResultSetMetaData meta = null;

        try
        {
          meta = fSet.getMetaData();
        }
        catch (SQLException e)
        {
          throw new SQLException(
            "Error retrieving ResultSetMetaData from source ResultSet: "
            + e.getMessage());
        }

        // Column labels from the query metadata become the destination column names, in the same
        // order, so the destination must have columns with those labels.
        List colnames = new ArrayList();

        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
          colnames.add(meta.getColumnLabel(i));
        }

        StringBuffer colcsv = new StringBuffer();
        StringBuffer colques = new StringBuffer();

        // Builds matching lists. Example: columns A, B, C give "A, B, C" and "?, ?, ?", so the
        // insert is "INSERT INTO T (A, B, C) VALUES (?, ?, ?)".
        for (int i = 0; i < colnames.size(); i++)
        {
          colcsv.append(colnames.get(i));
          colques.append('?');

          if (i < (colnames.size() - 1))
          {
            colcsv.append(", ");
            colques.append(", ");
          }
        }

        if (debug)
        {
          System.out.println("E");
        }

        // build the insert statement for the destination
        String st = "INSERT INTO " + toTable + " (" + colcsv + ") VALUES ("
          + colques + ')';
        PreparedStatement pst;

        try
        {
          pst = tConn.prepareStatement(st);
        }
        catch (SQLException e)
        {
          throw new SQLException(
            "Error creating destination insert PreparedStatement (" + st
            + "): " + e.getMessage());
        }

        if (debug)
        {
          System.out.println("F");
        }

        // Each source row becomes one executeUpdate on the destination.
        while (fSet.next())
        {
          if (debug)
          {
            System.out.println("G");
          }

          try
          {
            // Parameters are cleared for each row, so no value from the previous row is left
            // bound.
            pst.clearParameters();
          }
          catch (SQLException e)
          {
            throw new SQLException(
              "Error clearing destination PreparedStatement: "
              + e.getMessage());
          }

          // Parameter index equals source column index because the insert lists the columns in the
          // source order.
          for (int colInd = 1; colInd <= meta.getColumnCount(); colInd++)
          {
            if (debug)
            {
              System.out.println("H");
            }

            int type = meta.getColumnType(colInd);

            // Each type is read with a typed getter and bound with the matching setter. For
            // primitive getters, wasNull is what tells a SQL NULL from a zero value, and NULL is
            // bound with setNull.
            switch (type)
            {
              case java.sql.Types.BIT:
              {
                if (debug)
                {
                  System.out.println("BIT");
                }

                boolean value = false;

                try
                {
                  value = fSet.getBoolean(colInd);
                }
                catch (SQLException e)
                {
                  throw new SQLException(
                    "Error calling ResultSet.getBoolean(...) on the source: "
                    + e.getMessage());
                }

                try
                {
                  // wasNull refers to the getBoolean call just made, so it has to be checked
                  // before any other read on fSet.
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, java.sql.Types.BIT);
                  }
                  else
                  {
                    pst.setBoolean(
                      colInd,
                      value);
                  }
                }
                catch (SQLException e)
                {
                  if (fSet.wasNull())
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.BIT) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setBoolean(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.TINYINT:
              {
                if (debug)
                {
                  System.out.println("TINYINT");
                }

                byte value = fSet.getByte(colInd);

                try
                {
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, java.sql.Types.TINYINT);
                  }
                  else
                  {
                    pst.setByte(colInd, value);
                  }
                }
                catch (SQLException e)
                {
                  if (fSet.wasNull())
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.TINYINT) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setByte(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.BIGINT:
              {
                if (debug)
                {
                  System.out.println("BIGINT");
                }

                long value = 0;

                try
                {
                  value = fSet.getLong(colInd);
                }
                catch (SQLException e)
                {
                  throw new SQLException(
                    "Error calling ResultSet.getLong(...) on the source: "
                    + e.getMessage());
                }

                try
                {
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, java.sql.Types.BIGINT);
                  }
                  else
                  {
                    pst.setLong(
                      colInd,
                      value);
                  }
                }
                catch (SQLException e)
                {
                  if (fSet.wasNull())
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.BIGINT) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setBigDecimal(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.VARBINARY:
              case java.sql.Types.BINARY:
              case java.sql.Types.LONGVARBINARY:
              case java.sql.Types.BLOB:
              {
                try
                {
                  if (debug)
                  {
                    System.out.println("BINARY");
                  }

                  InputStream tmp = null;

                  try
                  {
                    tmp = fSet.getBinaryStream(colInd);
                  }
                  catch (SQLException e)
                  {
                    throw new SQLException(
                      "Error calling ResultSet.getBinaryStream(...) on the source: "
                      + e.getMessage());
                  }

                  // A null stream binds NULL with the source's own type code. The break leaves the
                  // switch and moves on to the next column.
                  if (tmp == null)
                  {
                    pst.setNull(colInd, type);
                    break;
                  }

                  // The whole value is read into memory, and its exact length is passed to
                  // setBinaryStream.
                  byte[] bytes = IOUtils.getContent(tmp);

                  try
                  {
                    pst.setBinaryStream(
                      colInd,
                      new ByteArrayInputStream(bytes),
                      bytes.length);
                  }
                  catch (SQLException e)
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setBinaryStream(...) on the destination: "
                      + e.getMessage());
                  }
                }
                catch (IOException e)
                {
                  throw new SQLException("IO Error piping binary stream: " + e);
                }
                break;
              }

              case java.sql.Types.LONGVARCHAR:
              case java.sql.Types.CLOB:
              {
                try
                {
                  if (debug)
                  {
                    System.out.println("CLOB");
                  }

                  Reader tmp = null;

                  try
                  {
                    tmp = fSet.getCharacterStream(colInd);
                  }
                  catch (SQLException e)
                  {
                    throw new SQLException(
                      "Error calling ResultSet.getCharacterStream(...) on the source: "
                      + e.getMessage());
                  }

                  try
                  {
                    if (tmp == null)
                    {
                      // A null CLOB or LONGVARCHAR is bound as Types.LONGVARCHAR whichever of the
                      // two the source reported.
                      pst.setNull(colInd, java.sql.Types.LONGVARCHAR);
                    }
                    else
                    {
                      // The full character content is buffered, and its char count is the length
                      // given to setCharacterStream.
                      char[] bytes = IOUtils.readChars(tmp);
                      CharArrayReader aiss = new CharArrayReader(bytes);

                      pst.setCharacterStream(colInd, aiss, bytes.length);
                    }
                  }
                  catch (SQLException e)
                  {
                    if (tmp == null)
                    {
                      throw new SQLException(
                        "Error calling PreparedStatement.setNull(..., Types.LONGVARCHAR) on the destination: "
                        + e.getMessage());
                    }
                    else
                    {
                      throw new SQLException(
                        "Error calling PreparedStatement.setCharacterStream(...) on the destination: "
                        + e.getMessage());
                    }
                  }
                }
                catch (IOException e)
                {
                  throw new SQLException(
                    "IO Error piping character stream: " + e);
                }
                break;
              }

              // METHOD: getString
              case java.sql.Types.CHAR:
              {
                if (debug)
                {
                  System.out.println("CHAR");
                }

                String value = "";

                try
                {
                  value = fSet.getString(colInd);
                }
                catch (SQLException e)
                {
                  throw new SQLException(
                    "Error calling ResultSet.getBigDecimal(...) on the source: "
                    + e.getMessage());
                }

                try
                {
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, Types.CHAR);
                  }
                  else
                  {
                    pst.setString(
                      colInd,
                      value);
                  }
                }
                catch (SQLException e)
                {
                  if (value == null)
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.CHAR) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setString(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.DOUBLE:
              case java.sql.Types.NUMERIC:
              case java.sql.Types.REAL:
              {
                if (debug)
                {
                  System.out.println("DOUBLE/NUMERIC/REAL");
                }

                // DOUBLE, NUMERIC and REAL are read as double, so NUMERIC values keep only double
                // precision; NULL is bound as Types.DOUBLE.
                double value = fSet.getDouble(colInd);

                try
                {
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, Types.DOUBLE);
                  }
                  else
                  {
                    pst.setDouble(
                      colInd,
                      value);
                  }
                }
                catch (SQLException e)
                {
                  if (fSet.wasNull())
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.DOUBLE) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setDouble(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.FLOAT:
              case java.sql.Types.DECIMAL:
              {
                if (debug)
                {
                  System.out.println("FLOAT/DECIMAL");
                }

                // FLOAT and DECIMAL go through BigDecimal, so no rounding to double happens; NULL
                // is bound as Types.FLOAT.
                java.math.BigDecimal value = fSet.getBigDecimal(colInd);

                try
                {
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, Types.FLOAT);
                  }
                  else
                  {
                    pst.setBigDecimal(
                      colInd,
                      value);
                  }
                }
                catch (SQLException e)
                {
                  if (fSet.wasNull())
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.FLOAT) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setBigDecimal(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.INTEGER:
              {
                if (debug)
                {
                  System.out.println("INTEGER");
                }

                int value = fSet.getInt(colInd);

                try
                {
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, Types.INTEGER);
                  }
                  else
                  {
                    pst.setInt(colInd, value);
                  }
                }
                catch (SQLException e)
                {
                  if (fSet.wasNull())
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.INTEGER) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setInt(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.SMALLINT:
              {
                if (debug)
                {
                  System.out.println("SMALLINT");
                }

                short value = fSet.getShort(colInd);

                try
                {
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, Types.SMALLINT);
                  }
                  else
                  {
                    pst.setShort(
                      colInd,
                      value);
                  }
                }
                catch (SQLException e)
                {
                  if (fSet.wasNull())
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.SMALLINT) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setShort(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.VARCHAR:
              {
                if (debug)
                {
                  System.out.println("VARCHAR");
                }

                String value = fSet.getString(colInd);

                if (debug)
                {
                  System.out.println("VARCHAR VALUE: " + value);
                }

                try
                {
                  // NULL is bound when either wasNull or the returned string reports it.
                  if (fSet.wasNull() || value == null)
                  {
                    pst.setNull(colInd, Types.VARCHAR);
                  }
                  else
                  {
                    pst.setString(
                      colInd,
                      value);
                  }
                }
                catch (SQLException e)
                {
                  if (value == null)
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.VARCHAR) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setString(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.DATE:
              {
                if (debug)
                {
                  System.out.println("DATE");
                }

                Date value = fSet.getDate(colInd);

                try
                {
                  // DATE decides on wasNull, while TIME and TIMESTAMP below decide on whether the
                  // returned object is null.
                  if (fSet.wasNull())
                  {
                    pst.setNull(colInd, Types.DATE);
                  }
                  else
                  {
                    pst.setDate(colInd, value);
                  }
                }
                catch (SQLException e)
                {
                  if (value == null)
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.DATE) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setDate(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.TIME:
              {
                if (debug)
                {
                  System.out.println("TIME");
                }

                Time value = fSet.getTime(colInd);

                try
                {
                  if (value == null)
                  {
                    pst.setNull(colInd, Types.TIME);
                  }
                  else
                  {
                    pst.setTime(colInd, value);
                  }
                }
                catch (SQLException e)
                {
                  if (value == null)
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.TIME) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setTime(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              case java.sql.Types.TIMESTAMP:
              {
                if (debug)
                {
                  System.out.println("TIMESTAMP");
                }

                Timestamp value = fSet.getTimestamp(colInd);

                try
                {
                  if (value == null)
                  {
                    pst.setNull(colInd, Types.TIMESTAMP);
                  }
                  else
                  {
                    pst.setTimestamp(colInd, value);
                  }
                }
                catch (SQLException e)
                {
                  if (value == null)
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.TIMESTAMP) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setTimestamp(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              // JAVA_OBJECT values are moved with getObject and setObject; NULL is bound as
              // Types.JAVA_OBJECT.
              case java.sql.Types.JAVA_OBJECT:
              {
                if (debug)
                {
                  System.out.println("OBJECT");
                }

                Object value = null;

                try
                {
                  value = fSet.getObject(colInd);
                }
                catch (SQLException e)
                {
                  throw new SQLException(
                    "Error calling ResultSet.getObject(...) on the source: "
                    + e.getMessage());
                }

                try
                {
                  if (value == null)
                  {
                    pst.setNull(colInd, Types.JAVA_OBJECT);
                  }
                  else
                  {
                    pst.setObject(colInd, value);
                  }
                }
                catch (SQLException e)
                {
                  if (value == null)
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setNull(..., Types.JAVA_OBJECT) on the destination: "
                      + e.getMessage());
                  }
                  else
                  {
                    throw new SQLException(
                      "Error calling PreparedStatement.setObject(...) on the destination: "
                      + e.getMessage());
                  }
                }

                break;
              }

              // Types without a case are moved with getObject and setObject. There is no setNull
              // branch, so a null value goes straight to setObject.
              default:
              {
                if (debug)
                {
                  System.out.println("DEFAULT");
                }

                Object value = null;

                try
                {
                  value = fSet.getObject(colInd);
                }
                catch (SQLException e)
                {
                  throw new SQLException(
                    "Error calling ResultSet.getObject(...) on the source: "
                    + e.getMessage());
                }

                try
                {
                  pst.setObject(colInd, value);
                }
                catch (SQLException e)
                {
                  throw new SQLException(
                    "Error calling PreparedStatement.setObject(...) on the destination: "
                    + e.getMessage());
                }

                break;
              }
            }
          }

          // The row is inserted once all of its parameters are bound.
          pst.executeUpdate();
        }

        // The source result set, its statement and the insert statement are closed after the last
        // row.
        fSet.close();
        stm.close();
        pst.close();
      }
      finally
      {
        // Each close is tried on its own and its errors are swallowed, so a failure closing fConn
        // still lets tConn close.
        try
        {
          fConn.close();
        }
        catch (SQLException e)
        {
        }

        try
        {
          tConn.close();
        }
        catch (SQLException e)
        {
        }
      }
    }
    catch (SQLException sqle)
    {
      if (debug)
      {
        sqle.printStackTrace();
      }

      // The exception is rethrown unchanged after the debug trace.
      throw sqle;
    }
  }

  /**
   * Throws NoInitialContextException when the archive has no context; otherwise wraps the
   * archive's context in a RemoteNamingContext.
   */
  public ContextRemote getFileContext() throws NoInitialContextException
  {
    if (application.getArchive()
      .getContext() == null)
    {
      throw new NoInitialContextException();
    }

    return new RemoteNamingContext(application.getArchive()
      .getContext());
  }

  /**
   * Returns startTime, uptime in milliseconds, and the log events. Example: startTime 1000 and now
   * 61000 give an uptime of 60000.
   */
  public Map getStatistics()
  {
    long now = System.currentTimeMillis();
    Map stats = new HashMap();
    stats.put("startTime", new Long(application.startTime));
    stats.put("uptime", new Long(now - application.startTime));
    stats.put("logEvents", application.getLogEvents());

    return stats;
  }

  public String getDisplayName()
  {
    // Casts the archive to EnterpriseArchive to read its name.
    return (((EnterpriseArchive) application.getArchive()).getName());
  }

  /**
   * Creates an empty web application: a subcontext named warUri under the archive context, a
   * descriptor built from the server's acquired resource descriptor and the user manager, and a
   * new WebModule2 added to the archive. Both are stored and the deployment saved, without a
   * redeploy. A NamingException becomes InstantiationException.
   */
  public HttpApplicationAdministrator createWebApp(String warUri, boolean unpack)
    throws InstantiationException, java.io.IOException
  {
    try
    {
      Context ctx = application.getArchive()
        .getContext();

      // just to have a directory
      Context webCtx = ctx.createSubcontext(warUri);

      HttpApplicationDescriptor desc = new HttpApplicationDescriptor(
        (EnterpriseArchive) application.getArchive(),
        warUri,
        (HttpApplicationDescriptor) application.getServer()
          .getConfig()
          .getResourceDescriptor()
          .acquire(),
        application.getUserManager(),
        unpack);

      // The descriptor is given its subcontext before store, so the store call has somewhere to
      // write.
      desc.setContext(webCtx);
      desc.store();

      EnterpriseArchive archive = (EnterpriseArchive) application.getArchive();

      WebModule2 mod = new WebModule2(warUri);
      archive.addModule(mod, false);
      archive.store();

      archive.saveDeployment();

      // The administrator's descriptor is looked up by warUri, which matches the module created
      // just above.
      return (new HttpApplicationAdminImpl(
        null,
        application.getWebAppDescriptor(warUri)));
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Naming error: " + e.getMessage());
    }
  }

  /**
   * Creates an empty client archive in a new subcontext named archUri, registers a ClientModule
   * for it, then stores the archive and saves the deployment without a redeploy.
   */
  public ApplicationClientAdministrator createApplicationClient(
    String archUri,
    boolean unpack) throws InstantiationException, java.io.IOException
  {
    try
    {
      Context ctx = application.getArchive()
        .getContext();

      // just to have a directory
      Context archCtx = ctx.createSubcontext(archUri);

      // The constructor gets the parent context; setContext then points the archive at its own
      // subcontext before store.
      ApplicationClientArchive archive = new ApplicationClientArchive(
        archUri,
        ctx,
        application.getClassLoader());

      archive.setContext(archCtx);
      archive.store();

      EnterpriseArchive earchive = (EnterpriseArchive) application.getArchive();

      ClientModule mod = new ClientModule(archUri);
      earchive.addModule(mod, false);
      earchive.store();

      earchive.saveDeployment();

      return (new ApplicationClientAdmin(application, mod, archive));
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Naming error: " + e.getMessage());
    }
  }

  /**
   * Creates an empty EJB package: a subcontext named ejbUri, an EjbDeployment built with the
   * application's loaders, and its package stored in that subcontext. The module is added and the
   * archive stored and saved, without a redeploy.
   */
  public EJBPackageAdministrator createEJBPackage(String ejbUri, boolean unpack)
    throws InstantiationException, java.io.IOException
  {
    try
    {
      Context ctx = application.getArchive()
        .getContext();
      Context ejbCtx = ctx.createSubcontext(ejbUri);
      EnterpriseArchive earchive = (EnterpriseArchive) application.getArchive();
      EjbModule element = new EjbModule(ejbUri);

      EjbDeployment ejbc = new EjbDeployment(
        (EnterpriseArchive) application.getArchive(),
        application.getLoader(),
        ctx,
        element,
        application.getLibLoader(),
        null,
        false,
        application.getLoader()
          .getOrCreateClassLoader());

      // The package comes from the deployment just constructed and is given its subcontext before
      // store.
      EJBPackage packaze = ejbc.getEjbPackage();

      packaze.setContext(ejbCtx);
      packaze.store();
     
      earchive.addModule(element, false);
      earchive.store();

      earchive.saveDeployment();

      return (new DefaultEJBPackageAdministrator(
          application.getLoader(),
          ejbc));
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Naming error: " + e.getMessage());
    }
  }

  /**
   * Removes modules matching uri, stores the archive, saves the deployment, then redeploys the
   * whole application.
   */
  public void removeModule(String uri) throws InstantiationException,
    java.io.IOException
  {
    ((EnterpriseArchive) application.getArchive()).removeModulesByName(uri);
    ((EnterpriseArchive) application.getArchive()).store();
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    // redeploy app
    application.deploy(application.getArchive());
  }

  /**
   * Returns null when the server has no JMS server; otherwise returns a new administrator on each
   * call.
   */
  public JMSServerAdministrator getJMSServerAdministrator()
  {
    JmsServer server = application.getServer().getJmsServer();

    if (server == null)
    {
      return null;
    }

    return new DefaultJMSServerAdministrator(server);
  }

  /**
   * Library paths are the list the archive returns from getClientModules.
   */
  public List getLibraryPaths()
  {
    return (application.getArchive()
      .getClientModules());
  }

  /**
   * Replaces the archive's library list only; nothing is saved or redeployed here.
   */
  public void setLibraryPaths(List paths)
  {
    application.getArchive()
      .setClientModules(paths);
  }

  /**
   * Replaces the configuration of an existing datasource found by location. If any of the five
   * derived locations changed, the application is redeployed. Otherwise the datasource must still
   * resolve in the naming context, and only the bindings are refreshed.
   */
  public void updateDataSource(DataSourceConfig dsd)
    throws IOException, InstantiationException
  {
    String location = dsd.getLocation();
    DataSourceConfig old = application.getArchive()
      .getDataSource(location);

    // An unknown location is rejected before anything is changed.
    if (old == null) // ds does not exist
    {
      throw new InstantiationException(
        "data-source '" + location + "' not found");
    }

    boolean dirty = false;

    // only redeploy if one of the locations changed
    if (!(ValueUtils.equalsNullSafe(old.getPooledLocation(), dsd.getPooledLocation())
      && ValueUtils.equalsNullSafe(old.getEjbLocation(), dsd.getEjbLocation())
      && ValueUtils.equalsNullSafe(old.getXaLocation(), dsd.getXaLocation())
      && ValueUtils.equalsNullSafe(old.getSourceLocation(), dsd.getSourceLocation())
      && ValueUtils.equalsNullSafe(old.getXaSourceLocation(), dsd.getXaSourceLocation())))
    {
      dirty = true;
    }
    else
    {
      // ensure that the datasource still exists
      try
      {
        // The lookup is only an existence check; the cast also throws ClassCastException if the
        // name is bound to something other than a DataSource.
        DataSource ds = (DataSource) application.getNamingContext().lookup(
          dsd.getLocation());
      }
      catch (NamingException e)
      {
        throw new InstantiationException(
          "data-source '" + dsd.getLocation() + "' not found in the namespace");
      }
    }

    ((EnterpriseArchive) application.getArchive()).addDataSource(dsd);
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    if (dirty)
    {
      // redeploy app
      application.deploy(application.getArchive());
    }
    else
    {
      application.bindDataSources(application.getArchive().getEjbModules());
    }
  }

  /**
   * Binds an uploaded web archive under uri and registers a WebModule2 for it, then saves the
   * deployment without redeploying. The returned map is always empty.
   */
  public Map deployWebApp(
    String uri,
    byte[] ear,
    byte[] spec,
    Map options) throws InstantiationException, java.io.IOException
  {
    Map result = new HashMap();
    Context ctx = null;
    String contextPath = null;

    // if has context use that, else use default server context..
    if (application.getArchive()
      .getContext() != null)
    {
      ctx = application.getArchive()
        .getContext();
    }
    else
    {
      // must be root
      if (application.getServer()
        .getDefaultApplication() == application)
      {
        ctx = application.getServer()
          .getConfig()
          .getApplicationsContext();
        contextPath = application.getServer()
          .getConfig()
          .getApplicationDirectoryPath() + '/' + uri;
        
      }
      else // create ctx
      {
        String cpl = application.getArchive()
          .getRootUrl()
          .toExternalForm();

        // The root URL is cut after its last '/'. Example: "file:/apps/shop.ear" gives
        // "file:/apps/", and "file:/apps/shop/" stays "file:/apps/shop/".
        cpl = cpl.substring(
          0,
          cpl.lastIndexOf('/') + 1);

        ctx = ContextUtils.openContext(
          new URL(cpl),
          true);
      }
    }

    // bind the archive
    try
    {
      // rebind replaces any existing binding under uri, and flushContext follows so the bytes are
      // written through.
      ctx.rebind(uri, ear);
      ContextUtils.flushContext(ctx);
    }
    catch (NamingException e)
    {
      throw new IOException("Error writing archive: " + e.getMessage());
    }

    // add module to application dom
    WebModule2 module = new WebModule2(uri);
    if (contextPath != null)
        module.setPath(contextPath);
    // The module id drops a ".war" suffix at the last dot. Example: "store.war" gives "store" and
    // "my.app.war" gives "my.app"; "store" is unchanged.
    String id = uri.endsWith(".war") ? uri.substring(0, uri.lastIndexOf('.')) : uri;
    module.setId(id);

    ((EnterpriseArchive) application.getArchive()).addModule(
      module,
      false);
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    return result;
  }

  /**
   * Same context choice and binding as deployWebApp, but registers an EjbModule and then redeploys
   * the whole application. Progress is printed to stdout, and the returned map is always empty.
   */
  public Map deployEJBPackage(
    String uri,
    byte[] ear,
    byte[] spec,
    Map options) throws InstantiationException, java.io.IOException
  {
    Map result = new HashMap();
    Context ctx = null;
    
    System.out.println("Deploy ejb-app: "+uri);

    String contextPath = null;

    // if has context use that, else use default server context..
    if (application.getArchive()
      .getContext() != null)
    {
      ctx = application.getArchive()
        .getContext();
    }
    else
    {
      // must be root
      if (application.getServer()
        .getDefaultApplication() == application)
      {
        ctx = application.getServer()
          .getConfig()
          .getApplicationsContext();
        contextPath = application.getServer()
        .getConfig()
        .getApplicationDirectoryPath() + '/' + uri;
      }
      else // create ctx
      {
        String cpl = application.getArchive()
          .getRootUrl()
          .toExternalForm();

        cpl = cpl.substring(
          0,
          cpl.lastIndexOf('/') + 1);
        ctx = ContextUtils.openContext(
          new URL(cpl),
          true);
      }
    }

    System.out.println("Context: "+ctx);
    // bind the archive
    try
    {
      ctx.rebind(uri, ear);
      ContextUtils.flushContext(ctx);
    }
    catch (NamingException e)
    {
      throw new IOException("Error writing archive: " + e.getMessage());
    }

    // The module path is overridden only in the default-application branch, where contextPath was
    // set.
    EjbModule module = new EjbModule(uri);
    if (contextPath != null)
        module.setPath(contextPath);
    ((EnterpriseArchive) application.getArchive()).addModule(
      module,
      false);
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    // redeploy app
    application.deploy(application.getArchive());

    return result;
  }

  /**
   * Same context choice and binding as deployEJBPackage, registering a ClientModule instead, then
   * redeploying.
   */
  public Map deployApplicationClient(
    String uri,
    byte[] ear,
    byte[] spec,
    Map options) throws InstantiationException, java.io.IOException
  {
    Map result = new HashMap();
    Context ctx = null;
    
    System.out.println("Deploy client-app: "+uri);

    String contextPath = null;

    // if has context use that, else use default server context..
    if (application.getArchive()
      .getContext() != null)
    {
      ctx = application.getArchive()
        .getContext();
    }
    else
    {
      // must be root
      if (application.getServer()
        .getDefaultApplication() == application)
      {
        ctx = application.getServer()
          .getConfig()
          .getApplicationsContext();
        contextPath = application.getServer()
        .getConfig()
        .getApplicationDirectoryPath() + '/' + uri;
      }
      else // create ctx
      {
        String cpl = application.getArchive()
          .getRootUrl()
          .toExternalForm();

        cpl = cpl.substring(
          0,
          cpl.lastIndexOf('/') + 1);
        ctx = ContextUtils.openContext(
          new URL(cpl),
          true);
      }
    }

    System.out.println("Context: "+ctx);
    // bind the archive
    try
    {
      ctx.rebind(uri, ear);
      ContextUtils.flushContext(ctx);
    }
    catch (NamingException e)
    {
      throw new IOException("Error writing archive: " + e.getMessage());
    }

    ClientModule module = new ClientModule(uri);
    if (contextPath != null)
        module.setPath(contextPath);

    ((EnterpriseArchive) application.getArchive()).addModule(
      module,
      false);
    ((EnterpriseArchive) application.getArchive()).saveDeployment();

    application.deploy(application.getArchive());

    return result;
  }

  /**
   * Registers a connector module and redeploys. Bytes are bound only when connectorRar is
   * non-null: in the archive's context if there is one, otherwise in the server applications
   * context, with path set to the application directory, File.separatorChar and uri. Without
   * bytes, path stays uri.
   */
  public Map deployConnector(
    String uri,
    byte[] connectorRar,
    byte[] spec,
    Map options) throws InstantiationException, java.io.IOException
  {
    Map result = new HashMap();
    String path = uri;

    if (connectorRar != null)
    {
      try
      {
        if (application.getArchive()
          .getContext() != null)
        {
          application.getArchive()
            .getContext()
            .rebind(uri, connectorRar);
          ContextUtils.flushContext(application.getArchive()
            .getContext());
        }
        else
        {
          path = application.getServer()
            .getConfig()
            .getApplicationDirectoryPath() + File.separatorChar + uri;
          application.getServer()
            .getConfig()
            .getApplicationsContext()
            .rebind(
            uri,
            connectorRar);
        }
      }
      catch (NamingException e)
      {
        throw new IOException("Error writing connector archive: " + e.getMessage());
      }
    }

    // The options map is optional; "fileName" overrides the path and "location" sets the module's
    // default location.
    String newPath  = options  != null ? (String)options.get("fileName") : null;
    String defLoc   = options  != null ? (String)options.get("location") : null;

    if (newPath != null)
      path = newPath;
    
    ConnectorModule module = new ConnectorModule(uri);
    module.setPath(path);
    if (null != defLoc)
    	module.setDefaultLocation(defLoc);

    ((EnterpriseArchive) application.getArchive()).addModule(
      module,
      false);

    // With no archive context the deployment is saved; with a context the archive is stored
    // instead. Either way the redeploy below follows.
    if (application.getArchive()
      .getContext() == null)
    {
      ((EnterpriseArchive) application.getArchive()).saveDeployment();
    }
    else
    {
      ((EnterpriseArchive) application.getArchive()).store();
    }

    // redeploy app
    application.deploy(application.getArchive());

    return (result);
  }

  /**
   * Reports whether a deployed connector's archive root equals the canonical file URL of path.
   */
  public boolean isConnectorDeployed(String path) throws IOException
  {
    Iterator i = application.getConnectorArchives().iterator();

    // get absolute url of this element
    java.net.URL url = new File(path).getCanonicalFile().toURL();

    while (i.hasNext())
    {
      if (url.equals(((ConnectorDeployment)i.next()).getArchive().getRootUrl()))
        return true;
    }

    return false;
  }

  /**
   * Stores the container every method delegates to.
   */
  public DefaultApplicationAdministrator(ApplicationContainer application)
  {
    this.application = application;
  }
}
