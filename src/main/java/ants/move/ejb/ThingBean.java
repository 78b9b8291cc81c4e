/*
 * Keeps one row of the thing table in memory as a bean-managed entity bean, and gives direct
 * access to that thing's name/value rows in thingproperty and indexed rows in thingindexproperty.
 * The container fixes the id through ejbCreate or a finder, fills the cached fields through
 * ejbLoad, and writes name, description, placeId and toolId back through ejbStore; the plain
 * setters only change the cache in between. The property methods skip the cache and query the
 * database on each call, keyed by thingId. Every database method takes its own connection from
 * getConnection, closes it in finally and wraps any SQLException in EJBException.
 */
package ants.move.ejb;

import com.protomatter.syslog.Syslog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** This bean represents a thing.
  * A thing has several global properties (like name, description, location, etc...)
  * and several user defined properties.  Each instance of this bean
  * represents one thing in the system's datastore.
  */

public class ThingBean implements EntityBean
{ 

  /**
   * Primary key of this instance, set by ejbCreate and ejbLoad; every property method uses it as
   * subId and ejbStore uses it as the WHERE key, so it must be set before any of them runs.
   */
  private String thingId;
  /**
   * Cached NAME, PLACEID, DESCRIPTION and TOOLID column values; null after ejbCreate until a
   * setter or ejbLoad fills them, and written to the row only by ejbStore.
   */
  private String placeId;
  private String myName;
  private String myDescription;
  private String toolId;

  /**
   * Source of the primary key for ejbRemove, ejbLoad and ejbStore; the container sets and clears
   * it through setEntityContext and unsetEntityContext.
   */
  protected EntityContext context;

  /**
   * Looks the pooled DataSource up under "jdbc/DefaultPooledDS" on every call. A lookup or connect
   * failure is logged as fatal and rethrown as SQLException.
   */
  private Connection getConnection() throws SQLException
  {
    try
    {
      InitialContext jndiContext = new InitialContext();
      DataSource source = (DataSource)jndiContext.lookup("jdbc/DefaultPooledDS");
      return source.getConnection();
    } 
    catch (Exception ex) 
    {
      Syslog.fatal(this,"Exception getting database connection!");
      Syslog.fatal(this,ex);
      throw new SQLException("Exception getting database connection: " + ex);
    }
  }

  /**
   * Inserts a row holding only the id, so the other columns get the table defaults, and returns
   * the id as the primary key; clearing the cached fields first keeps a reused instance from
   * carrying values over from an earlier thing.
   */
  public String ejbCreate(String id)
  {
    Connection conn = null;
    try {
      thingId = id;
      myName = myDescription = placeId = toolId = null;

      conn = getConnection();
      PreparedStatement sqlPrep = conn.prepareStatement("INSERT INTO thing (id) VALUES (?)");
      sqlPrep.setString(1, thingId);
      sqlPrep.executeUpdate();

      return id;
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      // A close failure here throws EJBException from finally, and that replaces any return value
      // or exception from the try block; the same holds in every method below.
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  /**
   * Nothing left to do here, because the row and the cached fields are already set by ejbCreate.
   */
  public void ejbPostCreate(String id) {}

  /**
   * Deletes the thing row first, then all of its plain and indexed property rows, each matched by
   * the context key. The statements run one after another on one connection, so if a later one
   * fails, what happens to the earlier deletes depends on the connection's transaction handling.
   */
  public void ejbRemove() {
    String primaryKey = (String)context.getPrimaryKey();

    Connection conn = null;

    try {
      conn = getConnection();
      PreparedStatement sqlPrep = conn.prepareStatement("DELETE FROM thing WHERE id = ?");
      sqlPrep.setString(1, primaryKey);
      sqlPrep.executeUpdate();
      sqlPrep = conn.prepareStatement("DELETE FROM thingproperty WHERE subid = ?");
      sqlPrep.setString(1, primaryKey);
      sqlPrep.executeUpdate();
      sqlPrep = conn.prepareStatement("DELETE FROM thingindexproperty WHERE subid = ?");
      sqlPrep.setString(1, primaryKey);
      sqlPrep.executeUpdate();
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  /**
   * Reads the row for the context's primary key. If no row matches, it throws
   * NoSuchEntityException.
   */
  public void ejbLoad() {
    Connection conn = null;

    try {
      String primaryKey = (String)context.getPrimaryKey();

      conn = getConnection();
      // Only the first matching row is read, and columns are fetched by name, so the table must
      // have NAME, DESCRIPTION, PLACEID, TOOLID and ID columns.
      PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM thing WHERE id = ?");
      sqlPrep.setString(1, primaryKey);

      ResultSet results = sqlPrep.executeQuery();

      if (results.next()) {
        myName = results.getString("NAME");
        myDescription = results.getString("DESCRIPTION");
        placeId = results.getString("PLACEID");
        toolId = results.getString("TOOLID");
        // thingId is refreshed from the row's own ID column rather than from the context key.
        thingId = new String(results.getString("ID"));
      } else {
        throw new NoSuchEntityException("No thing row for id " + primaryKey);
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  /**
   * Writes all four cached fields over the row whose id equals thingId, nulls included; a field
   * that was never set after ejbCreate is therefore stored as NULL.
   */
  public void ejbStore() {
    Connection conn = null;
    try {
      String primaryKey = (String)context.getPrimaryKey();

      conn = getConnection();

      PreparedStatement sqlPrep = conn.prepareStatement(
         "UPDATE thing SET name = ?, description = ?, placeId = ?," + 
         "toolId = ? WHERE id = ?");

      sqlPrep.setString(1, myName);
      sqlPrep.setString(2, myDescription);
      sqlPrep.setString(3, placeId);
      sqlPrep.setString(4, toolId);
      sqlPrep.setString(5, thingId);
      sqlPrep.executeUpdate();
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  /**
   * Confirms that the key exists and returns it unchanged; a missing row raises
   * ObjectNotFoundException, which ThingManagerBean.getThing logs and turns into null.
   */
  public String ejbFindByPrimaryKey(String primaryKey) throws ObjectNotFoundException {
    Connection conn = null;
    try {
      conn = getConnection();
      PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM thing WHERE id = ?");
      sqlPrep.setString(1, primaryKey);
      ResultSet results = sqlPrep.executeQuery();
      if (results.next()) 
      {
        return primaryKey;
      } else {
        throw new ObjectNotFoundException();
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  /**
   * Returns the id of every thing row. Zero rows raise ObjectNotFoundException instead of
   * returning an empty collection, so callers must read that exception as "none". With three rows,
   * the first next() adds one key and the while loop adds the other two.
   */
  public Collection ejbFindByAll() throws ObjectNotFoundException {
    Connection conn = null;
    try
    {
      conn = getConnection();
      Statement sqlStmt = conn.createStatement();
      ResultSet results = sqlStmt.executeQuery("SELECT id FROM thing");
      if (results.next()) 
      {
        Collection keys = new ArrayList();

        keys.add(results.getString("id"));
        while (results.next()) 
        {
          keys.add(results.getString("id"));
        }
        return keys;
      }
      else
      {
        throw new ObjectNotFoundException();
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  /**
   * Same pattern as ejbFindByAll, limited to one placeid; ThingManagerBean's getThings and
   * getThingsByPlace catch the not-found case and return their initial empty ArrayList.
   */
  public Collection ejbFindByPlace(String placeId) throws ObjectNotFoundException {
    Connection conn = null;
    try
    {
      conn = getConnection();
      PreparedStatement sqlPrep = conn.prepareStatement("SELECT id FROM thing WHERE placeid = ?");
      sqlPrep.setString(1, placeId);
      ResultSet results = sqlPrep.executeQuery();
      if (results.next()) 
      {
        Collection keys = new ArrayList();
        keys.add(results.getString("id"));
        while (results.next()) 
        {
          keys.add(results.getString("id"));
        }
        return keys;
      }
      else
      {
        throw new ObjectNotFoundException();
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  /**
   * Returns only rows that match both placeid and toolid; an empty result is raised as
   * ObjectNotFoundException, as in ejbFindByPlace.
   */
  public Collection ejbFindByPlaceAndTool(String placeId, String toolId) throws ObjectNotFoundException {
    Connection conn = null;
    try
    {
      conn = getConnection();
      PreparedStatement sqlPrep = conn.prepareStatement("SELECT id FROM thing WHERE placeid = ? AND toolid = ?");
      sqlPrep.setString(1, placeId);
      sqlPrep.setString(2, toolId);
      ResultSet results = sqlPrep.executeQuery();
      if (results.next()) 
      {
        Collection keys = new ArrayList();
        keys.add(results.getString("id"));
        while (results.next()) 
        {
          keys.add(results.getString("id"));
        }
        return keys;
      }
      else
      {
        throw new ObjectNotFoundException();
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }

  public void ejbActivate() {}

  public void ejbPassivate() {}

  public void setEntityContext(EntityContext cntx) {
    context = cntx;
  }
  public void unsetEntityContext() {
    context = null;
  }

  /**
   * The getters and setters touch only cached fields; a change reaches the database when the
   * container next calls ejbStore.
   */
  public String getName()
  {
    return myName;
  }
  public void setName(String name)
  {
    myName = name;
  }
  public String getDescription()
  {
    return myDescription;
  }
  public void setDescription(String description)
  {
    myDescription = description;
  }
  public String getToolId()
  {
    return toolId;
  }
  public void setToolId(String id)
  {
    toolId = id;
  }
  /**
   * The id has no setter; it changes only through ejbCreate and ejbLoad.
   */
  public String getId()
  {
    return thingId;
  }
  public String getPlaceId()
  {
    return placeId;
  }
  public void setPlaceId(String id)
  {
    placeId = id;
  }
  /**
   * Reads straight from thingproperty by thingId, without using the cache; if several rows share
   * the name, only the first one returned is used. A missing name throws a plain Exception, while
   * SQL failures become EJBException.
   */
  public String getProperty(String property) throws Exception
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      PreparedStatement sqlPrep = conn.prepareStatement("SELECT value FROM thingproperty WHERE subId = ? and name = ?");
      sqlPrep.setString(1, thingId);
      sqlPrep.setString(2, property);
      ResultSet results = sqlPrep.executeQuery();
      if (results.next()) 
      {
        return results.getString("value");
      }
      else
      {
        throw new Exception("Property not found");
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }
  /**
   * Works as an upsert in two steps. The first setProperty("a","x") updates 0 rows and inserts
   * (thingId, "a", "x"); a later setProperty("a","y") updates that 1 row and skips the insert. The
   * INSERT lists no columns, so thingproperty's columns must be in the order subId, name, value.
   */
  public void setProperty(String property, String value)
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      // we first attempt to update the property, if it fails
      // (returns 0) then the property doesn't exist and we add it
      PreparedStatement sqlPrep = conn.prepareStatement("UPDATE thingproperty SET value = ? " + 
                                          "WHERE subId = ? and name = ?");
      sqlPrep.setString(1, value);
      sqlPrep.setString(2, thingId);
      sqlPrep.setString(3, property);
      int results = sqlPrep.executeUpdate();
      if (results == 0) 
      {
        sqlPrep = conn.prepareStatement("INSERT INTO thingproperty VALUES (?, ?, ?)");
        sqlPrep.setString(1, thingId);
        sqlPrep.setString(2, property);
        sqlPrep.setString(3, value);
        results = sqlPrep.executeUpdate();
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }
  /**
   * Like getProperty, with the index column added, so each (name, index) pair holds its own value;
   * for example, index 0 and index 1 under one name are read separately.
   */
  public String getIndexedProperty(String property, int index) throws Exception
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      PreparedStatement sqlPrep = conn.prepareStatement("SELECT value FROM thingindexproperty WHERE subId = ? and name = ? and index = ?");
      sqlPrep.setString(1, thingId);
      sqlPrep.setString(2, property);
      sqlPrep.setInt(3, index);
      ResultSet results = sqlPrep.executeQuery();
      if (results.next()) 
      {
        return results.getString("value");
      }
      else
      {
        throw new Exception("Indexed property not found");
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }
  /**
   * Same update-then-insert as setProperty, keyed on subId, name and index; the positional INSERT
   * puts index before value, so thingindexproperty's columns must run subId, name, index, value.
   */
  public void setIndexedProperty(String property, String value, int index)
  {
    Connection conn = null;
    try
    {
      conn = getConnection();
      // we first attempt to update the property, if it fails
      // (returns 0) then the property doesn't exist and we add it
      PreparedStatement sqlPrep = conn.prepareStatement("UPDATE thingindexproperty SET value = ? " + 
                                          "WHERE subId = ? and name = ? and index = ?");
      sqlPrep.setString(1, value);
      sqlPrep.setString(2, thingId);
      sqlPrep.setString(3, property);
      sqlPrep.setInt(4, index);
      int results = sqlPrep.executeUpdate();
      if (results == 0) 
      {
        sqlPrep = conn.prepareStatement("INSERT INTO thingindexproperty VALUES (?, ?, ?, ?)");
        sqlPrep.setString(1, thingId);
        sqlPrep.setString(2, property);
        sqlPrep.setInt(3, index);
        sqlPrep.setString(4, value);
        results = sqlPrep.executeUpdate();
      }
    } 
    catch (SQLException sqle) {
      throw new EJBException(sqle);
    } 
    finally {
      if (conn != null) {
        try {
          conn.close();
        } 
        catch (SQLException sqlex) {
          throw new EJBException(sqlex);
        }
      }
    }
  }
}
