/*
 * Hands out JDBC connections in one of three ways: through a Driver set with setDriver, through a
 * driver class loaded by name on first use, or through DriverManager with the URL. Both
 * getConnection methods try the driver field first; when it is null and driverName is set but not
 * yet loaded, they call loadDriver and then retry through the two-argument getConnection. Once a
 * load has been attempted, later calls with no Driver set go straight to DriverManager.
 */
package com.dorbevel.sql;

import com.dorbevel.DebugConnection;
import com.dorbevel.JavaEnvironment;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * A javax.sql.DataSource that hands out connections from java.sql.DriverManager
 * or from a directly loaded JDBC driver.
 */
public class DriverManagerDataSource implements DataSource, Serializable
{
  /**
   * Read once, when the class loads, from the "jdbc.debug" property with default false. When true,
   * every connection handed out is wrapped in a DebugConnection, and the pool class in this
   * package checks it before printing retry messages.
   */
  public final static boolean debugEnabled
    = JavaEnvironment.getBooleanProperty("jdbc.debug", false);

  private String name;
  protected String url;
  /**
   * Transient, as are driverLoaded and preferLocalDriver, so after deserialization the driver is
   * null and driverLoaded is false, and the next request loads driverName again.
   */
  protected transient Driver driver;
  protected Properties driverProperties;
  protected transient boolean driverLoaded;
  protected String driverName;
  protected String username;
  protected String password;
  protected transient PrintWriter logWriter;
  protected int loginTimeout;
  protected boolean defaultAutoCommit=true;
  protected String location;
  protected String remoteDriverName;
  protected String remoteURL;
  /**
   * Deserialization sets this transient flag to false, not true, so the remote driver name and URL
   * are then swapped in before the driver is loaded.
   */
  protected transient boolean preferLocalDriver=true;

  public void setURL(String newURL)
  {
    url = newURL;
    if(logWriter != null)
    {
      logWriter.println(new StringBuffer().append(this).append(": Started").toString());
    }
  }

  public void setLogin(String user, String pass)
  {
    username = user;
    password = pass;
  }

  public Connection getConnection(String p1, String p2) throws SQLException
  {
    if(logWriter != null)
    {
      logWriter.println(new StringBuffer().append(this).append(": Opened connection").toString());
    }
    if(driver != null)
    {
      Properties props = new Properties();
      // Properties is a Hashtable and takes no null values, so a null user or password is left out.
      if(p1 != null)
        props.put("user", p1);
      if(p2 != null)
        props.put("password", p2);

      // Driver.connect returns null, rather than throwing, when the driver does not accept the
      // URL, so null is turned into an SQLException here.
      Connection conn = driver.connect(this.url, props);
      if (conn==null)
        throw new SQLException("The database driver ("+driver+") returned refusing " +
        "to connect to the URL "+url);
      // JDBC connections start in auto-commit mode, so the call is made only to switch it off.
      if(!defaultAutoCommit)
        conn.setAutoCommit(false);

      if (debugEnabled)
        conn=new DebugConnection(conn, defaultAutoCommit);
      return conn;
    } else
    {
      // driverLoaded is set inside loadDriver before the class is looked up, so even a failed load
      // is not tried again; the next call takes the DriverManager branch.
      if(!driverLoaded && driverName != null)
      {
        if (!preferLocalDriver)
        {
          if (remoteDriverName!=null)
            driverName=remoteDriverName;
          if (remoteURL!=null)
            url=remoteURL;
        }

        try
        {
          loadDriver(driverName, Thread.currentThread().getContextClassLoader());
          return getConnection(p1, p2);
        }
        catch (InstantiationException e)
        {
          throw new SQLException("Error loading driver '"+driverName+"': "+e.getMessage());
        }
      } else
      {
        // Reached when the driver class registered itself instead of being instantiated, or when
        // no driverName was given.
        Connection conn = DriverManager.getConnection(this.url, p1, p2);
        if(!defaultAutoCommit)
          conn.setAutoCommit(false);

        if (debugEnabled)
          conn=new DebugConnection(conn, defaultAutoCommit);
        return conn;
      }
    }
  }

  public Connection getConnection() throws SQLException
  {
    if(logWriter != null)
    {
      logWriter.println(new StringBuffer().append(this).append(": Opened connection").toString());
    }
    if(driver != null)
    {
      // Built on the first call and then reused, so credentials changed later with setLogin do not
      // reach this Driver path.
      if(driverProperties == null)
      {
        driverProperties = new Properties();
        if(username != null)
          driverProperties.put("user", username);
        if(password != null)
          driverProperties.put("password", password);
      }

      Connection conn = driver.connect(this.url, driverProperties);
      if (conn==null)
        throw new SQLException("The database driver ("+driver+") returned refusing " +
        "to connect to the URL "+url);
      if (debugEnabled)
        conn=new DebugConnection(conn, true);
      return conn;
    } else
    {
      if(!driverLoaded && driverName != null)
      {
        if (!preferLocalDriver)
        {
          if (remoteDriverName!=null)
            driverName=remoteDriverName;
          if (remoteURL!=null)
            url=remoteURL;
        }

        try
        {
          loadDriver(driverName, Thread.currentThread().getContextClassLoader());
            // Delegates to the credentialed variant, which also switches off auto-commit when
            // defaultAutoCommit is false; the no-argument Driver path never does.
            return getConnection(username, password);
        }
        catch (InstantiationException e)
        {
          throw new SQLException("Error loading driver '"+driverName+"': "+e.getMessage());
        }
      } else
      if(username != null && password != null)
      {
        Connection conn = DriverManager.getConnection(url, username, password);
        if (debugEnabled)
          conn=new DebugConnection(conn, true);
        return conn;
      } else
      {
        Connection conn = DriverManager.getConnection(url);
        if (debugEnabled)
          conn=new DebugConnection(conn, true);
        return conn;
      }
    }
  }

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  public void setLogWriter(PrintWriter newLogWriter)
  {
    logWriter = newLogWriter;
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  public void setLoginTimeout(int seconds)
  {
    loginTimeout = seconds;
  }

  /**
   * Override the toString() method
   */
  public String toString()
  {
    return url;
  }

  public void setDriver(Driver clazz)
  {
    driver=clazz;
  }

  public String getLocation()
  {
    return location;
  }

  public void loadDriver(String c, ClassLoader loader) throws InstantiationException
  {
    // Set first, so any outcome counts as loaded.
    driverLoaded=true;
    driverName = c;

    try
    {
      // A class found by this class's own loader is only initialized and the driver field stays
      // null, leaving DriverManager to supply connections. Only when it is not found is the given
      // loader tried, and the instance is then kept via setDriver.
      Class.forName(c, true, this.getClass().getClassLoader());
    }
    catch (ClassNotFoundException nf)
    {
      try
      {
        setDriver((Driver)Class.forName(c, true, loader).newInstance());
      }
      catch (ClassNotFoundException cnfe)
      {
        throw new InstantiationException("DriverManagerDataSource driver '" + c + "' not found");
      }
      catch (ClassCastException cce)
      {
        throw new InstantiationException("Class '" + c + "' is not a java.sql.Driver");
      }
      catch (IllegalAccessException iae)
      {
        throw new InstantiationException("Error instantiating '" + c +
        "' access exception: " + iae.getMessage());
      }
    }
  }
}
