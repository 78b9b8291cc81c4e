/*
 * Opens JDBC connections for a configured URL and credentials, either through a directly set
 * java.sql.Driver instance or through java.sql.DriverManager. Both getConnection methods choose
 * their path in the same order: a set driver is called directly; otherwise, if a driver class name
 * is known but not yet loaded, loadDriver runs and the call repeats; failing both, DriverManager
 * is asked. When the debug flag is on, each returned connection is wrapped in a DebugConnection.
 * The remote driver name and URL replace the local ones before loading only when ignoreRemote is
 * false, and the constructor sets it to true.
 */
package com.dorbevel.sql;

import com.dorbevel.DebugConnection;
import com.dorbevel.SystemProperties;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DriverManagerDataSource implements javax.sql.DataSource, Serializable
{
  /**
   * Read once when the class is initialized, from the "jdbc.debug" setting with a default of
   * false; each connection path here and in OrionCMTDataSource checks it.
   */
  public static final boolean debug = SystemProperties.getBooleanProperty("jdbc.debug", false);

  private String name;
  
  // URL for the opening of the data source
  protected String url;

  // Open connections using this driver
  protected transient Driver driver;
  /**
   * Built lazily by the no-argument getConnection from username and password on first use with a
   * set driver, then reused, so a later setLogin does not reach it.
   */
  protected Properties driverProperties;
  /**
   * Set true at the start of loadDriver, even if loading then fails; once true, getConnection
   * skips the load branch and falls through to DriverManager.
   */
  protected transient boolean driverLoaded;
  protected String driverName;
  protected String username;
  protected String password;
  protected transient PrintWriter logWriter;
  protected int loginTimeout;
  /**
   * Applied only by the two-argument getConnection: when false, each connection it returns has
   * autocommit switched off.
   */
  protected boolean defaultAutoCommit;
  protected String location;
  protected String remoteDriverName;
  protected String remoteURL;
  /**
   * Set true by initDefaults, so by default the remote driver name and URL are not applied in
   * getConnection.
   */
  protected transient boolean ignoreRemote;


  /**
   * The log line prints this object, whose toString is the URL just stored; it is written only if
   * a log writer was set beforehand.
   */
  public void setURL( String url )
  {
    this.url = url;
    if (logWriter != null)
      logWriter.println(this+": Started");
  }

  public void setLogin( String username, String password )
  {
    this.username = username;
    this.password = password;
  }

  public Connection getConnection() throws SQLException
  {
    if (logWriter != null)
      logWriter.println(this+": Opened connection" );

    if (driver != null) {
      if (driverProperties == null) {
        driverProperties = new Properties();
        if (username != null)
          driverProperties.put("user", username);
        if (password != null)
          driverProperties.put("password", password);
      }

      Connection con = driver.connect(url, driverProperties);

      // A JDBC driver returns null from connect when the URL is not one it handles, so a null is
      // turned into an SQLException here.
      if (con == null)
        throw new SQLException("The database driver ("+driver+") returned refusing to connect to the URL " + url);
      
      if (debug)
      {
        con = new DebugConnection(con,true);
      }
      
      return con;
    } else if (!driverLoaded && driverName != null) {

      // The overrides are written into driverName and url themselves, so they stay in effect for
      // every later call.
      if (!ignoreRemote) {
        if (remoteDriverName != null)
          driverName = remoteDriverName;
        if (remoteURL != null)
          url = remoteURL;
      }

      try {
        // The driver class is first tried in this class's own loader, with the thread context
        // class loader as fallback; the call then goes to the two-argument getConnection with the
        // stored credentials, so this first connection gets that method's autocommit handling. The
        // repeat cannot loop, because driverLoaded is now true.
        loadDriver(driverName, Thread.currentThread().getContextClassLoader());
        return getConnection(username, password);
      } catch (InstantiationException e) {
        throw new SQLException("Error loading driver '"+driverName+"': "+e.getMessage());
      }
    }
    else if ((username != null) && (password != null)) {
      // Credentials are passed only when both are non-null; for example, a username with a null
      // password connects with the URL alone.
      Connection con = DriverManager.getConnection( url, username, password );
      
      if (debug)
      {
        con = new DebugConnection(con,true);
      }
      
      return con;
    }
    else {
      Connection con =  DriverManager.getConnection( url );
      
      if (debug)
      {
        con = new DebugConnection(con,true);
      }
      
      return con;
    }
  }

  /**
   * Same path selection as getConnection, but it builds a fresh Properties from the given
   * credentials on every call instead of using the cached one, and applies defaultAutoCommit
   * before any debug wrapper.
   */
  public Connection getConnection( String opal_temp, String password ) throws java.sql.SQLException 
  {
    if (logWriter != null)
      logWriter.println(this+": Opened connection" );

    if (driver != null) {
      Properties props = new Properties();
      if (opal_temp != null)
        props.put("user", opal_temp);
      if (password != null)
        props.put("password", password);

      Connection con = driver.connect(url, props);

      if (con == null)
        throw new SQLException("The database driver ("+driver+") returned refusing to connect to the URL " + url);

      if (!defaultAutoCommit) con.setAutoCommit(false);

      if (debug)
      {
        con = new DebugConnection(con,defaultAutoCommit);
      }

      return con;
    } else if (!driverLoaded && driverName != null) {

      if (!ignoreRemote) {
        if (remoteDriverName != null)
          driverName = remoteDriverName;
        if (remoteURL != null)
          url = remoteURL;
      }

      try {
        loadDriver(driverName, Thread.currentThread().getContextClassLoader());
        return getConnection(opal_temp, password);
      } catch (InstantiationException e) {
        throw new SQLException("Error loading driver '"+driverName+"': "+e.getMessage());
      }
    }

    // Unlike the no-argument method, DriverManager always receives the user and password here,
    // even when they are null.
    Connection con = DriverManager.getConnection( url, opal_temp, password );
    if (!defaultAutoCommit) con.setAutoCommit(false);

    if (debug)
    {
      con = new DebugConnection(con,defaultAutoCommit);
    }

    return con;
  }

//-- Begin implementation of javax.sql.DataSource

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out)
  {
    logWriter = out;
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  public void setLoginTimeout(int seconds)
  {
    loginTimeout = seconds;
  }

//-- End


  public String toString()
  {
    return url;
  }

  public void setDriver(Driver impl)
  {
    driver = impl;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public String getLocation()
  {
    return location;
  }

  /**
   * Records the name and marks the driver as loaded, then initializes the class in this class's
   * own loader, where a JDBC driver usually registers itself with DriverManager. Only if the class
   * is not found there is it loaded through cl, and its instance is stored as the direct driver.
   */
  public void loadDriver(String drivername, ClassLoader cl) throws InstantiationException
  {
    driverLoaded = true;
    this.driverName = drivername;

    try {
        // initialize the driver in the main loader space.
        Class.forName(drivername, true, getClass().getClassLoader()) ;
    } catch(ClassNotFoundException ce) {
      // not visible there: load it through the given loader and use the instance directly
      try
      {
        // A missing class, a class that is not a Driver and an access failure are all reported as
        // InstantiationException, which getConnection turns into an SQLException.
        setDriver((Driver)Class.forName(drivername,true, cl).newInstance());
      }
      catch (ClassNotFoundException e)
      {
        throw new InstantiationException("DriverManagerDataSource driver '"+drivername+"' not found");
      }
      catch (ClassCastException e)
      {
        throw new InstantiationException("Class '"+drivername+"' is not a java.sql.Driver");
      }
      catch (IllegalAccessException e)
      {
        throw new InstantiationException("Error instantiating '"+drivername+"' access exception: "+e.getMessage());
      }
    }
  }

  public void setRemoteDriverName(String drivername)
  {
     this.remoteDriverName = drivername;
  }

  public void setRemoteURL(String URL)
  {
    this.remoteURL = URL;
  }

  /**
   * New instances default to autocommit on and to skipping the remote overrides.
   */
  private final void initDefaults()
  {
    defaultAutoCommit = true;
    ignoreRemote = true;
  }

  public DriverManagerDataSource()
  {
    initDefaults();
  }

    // JDBC 4 methods: the old spec has none of these, and this class does not support them

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }

    public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("unwrap");
    }

    public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("isWrapperFor");
    }
}
