/*
 * Persists a place as a bean-managed entity. Each method that touches the database opens a
 * connection, runs one or more prepared statements and closes the connection in a finally block.
 * ejbCreate inserts a row holding only the id, the setters change cached fields in memory,
 * ejbStore writes those fields back and ejbLoad refreshes them. Named and indexed properties skip
 * the cache and go straight to the placeproperty and placeindexproperty tables, keyed by the place
 * id. SQL errors surface as EJBException, and finders report no rows with ObjectNotFoundException.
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

/**
 *  This class represents a persistent place in the world. It is stored
 *  in the database under its id and is linked to a world; further
 *  properties are stored per place id.
 */
public class PlaceBean implements EntityBean
{
    /**
     * Set by ejbCreate and ejbLoad. ejbStore uses it as the key in its WHERE clause, and the
     * property methods use it as subId.
     */
    private String placeId;
    /**
     * Cached place columns. The setters only change these fields, and the values reach the table
     * only when the container calls ejbStore.
     */
    private String worldId;
    private String myName;
    private String myType;
    private String myDescription;
    /**
     * Supplied by setEntityContext. ejbLoad, ejbStore and ejbRemove read the primary key from it,
     * so it must be set before those callbacks run.
     */
    protected EntityContext context;

    /**
     * Looks up the pooled data source through JNDI on every call. A lookup failure is logged and
     * rethrown as an EJBException.
     */
    private Connection getConnection() throws SQLException
    {
        try
        {
            InitialContext jndiContext = new InitialContext();
            // Each caller closes the connection it gets here in its own finally block; no
            // connection is kept between calls.
            DataSource source = (DataSource) jndiContext.lookup("jdbc/DefaultPooledDS");
            return source.getConnection();
        }
        catch (Exception ex)
        {
            Syslog.fatal(this, "Exception getting database connection!");
            Syslog.fatal(this, ex);
            throw new EJBException(ex);
        }
    }

    /**
     * Runs for PlaceHome.create(id). If the table rejects the insert, for example because of a
     * duplicate id, the SQLException surfaces wrapped in an EJBException.
     */
    public String ejbCreate(String id)
    {
        // The insert below writes only the id, so the other fields start null and the other
        // columns keep the table defaults until ejbStore runs.
        placeId = id;
        myName = null;
        myType = null;
        myDescription = null;
        worldId = null;
        Connection conn = null;
        try
        {
            conn = getConnection();
            PreparedStatement sqlPrep = conn.prepareStatement("INSERT INTO place (id) VALUES (?)");
            sqlPrep.setString(1, placeId);
            sqlPrep.executeUpdate();
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            // cleanup.
            if (conn != null)
            {
                // A failed close is rethrown as well; because it is thrown from finally, it
                // replaces any exception already leaving the try block.
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
        // The returned id becomes the primary key the container associates with the new entity.
        return id;
    }


    /**
     * Left empty because name, type and world id are set afterwards through the remote interface,
     * as PlaceManagerBean.createPlace does.
     */
    public void ejbPostCreate(String id) { }


    public void ejbRemove()
    {
        String primaryKey = (String) context.getPrimaryKey();
        Connection conn = null;
        try
        {
            conn = getConnection();
            // Deletes the place row, then every named and indexed property stored under the same
            // id, so no property rows remain for the removed place.
            PreparedStatement sqlPrep = conn.prepareStatement("DELETE FROM place WHERE id = ?");
            sqlPrep.setString(1, primaryKey);
            sqlPrep.executeUpdate();
            sqlPrep = conn.prepareStatement("DELETE FROM placeproperty WHERE subid = ?");
            sqlPrep.setString(1, primaryKey);
            sqlPrep.executeUpdate();
            sqlPrep = conn.prepareStatement("DELETE FROM placeindexproperty WHERE subid = ?");
            sqlPrep.setString(1, primaryKey);
            sqlPrep.executeUpdate();
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }


    /**
     * Refreshes the fields from the row for the container's primary key. If no row matches, a
     * NoSuchEntityException is thrown.
     */
    public void ejbLoad()
    {
        Connection conn = null;
        try
        {
            String primaryKey = (String) context.getPrimaryKey();
            conn = getConnection();
            // Columns are read by name below, so the column order of the place table does not
            // matter here.
            PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM place WHERE id = ?");
            sqlPrep.setString(1, primaryKey);
            ResultSet results = sqlPrep.executeQuery();
            // Only get the first result.
            if (results.next())
            {
                myName = results.getString("NAME");
                myType = results.getString("TYPE");
                myDescription = results.getString("DESCRIPTION");
                worldId = results.getString("WORLDID");
                // placeId must be refreshed because ejbStore and the property methods key their
                // SQL on this field, not on the context.
                placeId = results.getString("ID");
            }
            else
            {
                throw new NoSuchEntityException("Place not found");
            }
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }


    public void ejbStore()
    {
        Connection conn = null;
        try
        {
            String primaryKey = (String) context.getPrimaryKey();
            conn = getConnection();
            // To use compiled SQL statements.
            PreparedStatement sqlPrep = conn.prepareStatement("UPDATE place SET name = ?, type = ?, description = ?, worldId = ? WHERE id = ?");
            sqlPrep.setString(1, myName);
            sqlPrep.setString(2, myType);
            sqlPrep.setString(3, myDescription);
            sqlPrep.setString(4, worldId);
            sqlPrep.setString(5, placeId);
            sqlPrep.executeUpdate();
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }


    /**
     * Only checks that a row exists and returns the given id; the fields are filled later by
     * ejbLoad. For example, "p1" comes back as "p1" when such a row exists, and otherwise
     * ObjectNotFoundException is thrown.
     */
    public String ejbFindByPrimaryKey(String id) throws ObjectNotFoundException
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM place WHERE id = ?");
            sqlPrep.setString(1, id);
            ResultSet results = sqlPrep.executeQuery();
            if (results.next())
            {
                return id;
            }
            else
            {
                throw new ObjectNotFoundException();
            }
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }


    public Collection ejbFindByAll() throws ObjectNotFoundException
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            Statement sqlStmt = conn.createStatement();
            ResultSet results = sqlStmt.executeQuery("SELECT id FROM place");
            // An empty table throws ObjectNotFoundException instead of returning an empty
            // collection. With rows a, b and c, the result is [a, b, c] in the order the database
            // returns them.
            if (results.next())
            {
                Collection keys = new ArrayList();
                keys.add(results.getString("id"));
                while (results.next())
                {
                    // Add it to the collection.
                    keys.add(results.getString("id"));
                }
                return keys;
            }
            else
            {
                throw new ObjectNotFoundException();
            }
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    public Collection ejbFindByWorld(String worldId) throws ObjectNotFoundException
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            // The match uses equality on worldid, so places whose world id is NULL never appear,
            // and a null argument matches nothing.
            PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM place WHERE worldid = ?");
            sqlPrep.setString(1, worldId);
            ResultSet results = sqlPrep.executeQuery();
            // As in ejbFindByAll, no match throws ObjectNotFoundException;
            // PlaceManagerBean.getPlaces turns that into an empty list.
            if (results.next())
            {
                Collection keys = new ArrayList();
                keys.add(results.getString("id"));
                while (results.next())
                {
                    // Add it to the collection.
                    keys.add(results.getString("id"));
                }
                return keys;
            }
            else
            {
                throw new ObjectNotFoundException();
            }
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    /**
     * Nothing is cached outside the fields, which ejbLoad refreshes, so activation and passivation
     * have no work to do.
     */
    public void ejbActivate() { }


    public void ejbPassivate() { }


    public void setEntityContext(EntityContext cntx)
    {
        context = cntx;
    }


    public void unsetEntityContext()
    {
        context = null;
    }


    /**
     * The field accessors below work only on the cached values and run no SQL.
     */
    public String getName()
    {
        return myName;
    }


    public void setName(String name)
    {
        this.myName = name;
    }


    public String getType()
    {
        return myType;
    }


    public void setType(String type)
    {
        this.myType = type;
    }

    public String getDescription()
    {
        return myDescription;
    }


    public void setDescription(String description)
    {
        this.myDescription = description;
    }

    public String getId()
    {
        return placeId;
    }

    public String getWorldId()
    {
        return worldId;
    }

    public void setWorldId(String id)
    {
        worldId = id;
    }
    
    /**
     * Reads the placeproperty table on every call, keyed by placeId and the name; if several rows
     * match, the first one returned is used. A missing property raises a plain Exception, while
     * SQL errors become EJBException.
     */
    public String getProperty(String property) throws Exception
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            PreparedStatement sqlPrep = conn.prepareStatement("SELECT value FROM placeproperty WHERE subId = ? and name = ?");
            sqlPrep.setString(1, placeId);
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
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }
    
    /**
     * Works as an upsert: the UPDATE runs first, and the INSERT runs only when the UPDATE touched
     * no rows. For example, a first setProperty("colour", "red") updates 0 rows and inserts (id,
     * colour, red), and a later setProperty("colour", "blue") updates that row.
     */
    public void setProperty(String property, String value)
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            PreparedStatement sqlPrep = conn.prepareStatement("UPDATE placeproperty SET value = ? WHERE subId = ? and name = ?");
            sqlPrep.setString(1, value);
            sqlPrep.setString(2, placeId);
            sqlPrep.setString(3, property);
            int results = sqlPrep.executeUpdate();
            if(results == 0)
            {
                // This positional insert relies on the table's columns being ordered subId, name,
                // value.
                sqlPrep = conn.prepareStatement("INSERT INTO placeproperty VALUES (?, ?, ?)");
                sqlPrep.setString(1, placeId);
                sqlPrep.setString(2, property);
                sqlPrep.setString(3, value);
                results = sqlPrep.executeUpdate();
            }
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }  
    

    /**
     * Same lookup as getProperty, with the index as a third key, so index 0 and index 1 of one
     * name are separate rows.
     */
    public String getIndexedProperty(String property, int index) throws Exception
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            PreparedStatement sqlPrep = conn.prepareStatement("SELECT value FROM placeindexproperty WHERE subId = ? and name = ? and index = ?");
            sqlPrep.setString(1, placeId);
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
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }    
    

    /**
     * An upsert like setProperty, matched on name and index together; writing index 2 neither
     * creates nor changes indexes 0 or 1.
     */
    public void setIndexedProperty(String property, String value, int index)
    {
        Connection conn = null;
        try
        {
            conn = getConnection();
            PreparedStatement sqlPrep = conn.prepareStatement("UPDATE placeindexproperty SET value = ? WHERE subId = ? and name = ? and index = ?");
            sqlPrep.setString(1, value);
            sqlPrep.setString(2, placeId);
            sqlPrep.setString(3, property);
            sqlPrep.setInt(4, index);
            int results = sqlPrep.executeUpdate();
            if(results == 0)
            {
                // This positional insert relies on the column order subId, name, index, value.
                sqlPrep = conn.prepareStatement("INSERT INTO placeindexproperty VALUES (?, ?, ?, ?)");
                sqlPrep.setString(1, placeId);
                sqlPrep.setString(2, property);
                sqlPrep.setInt(3, index);
                sqlPrep.setString(4, value);
                results = sqlPrep.executeUpdate();
            }
        }
        catch (SQLException sqle)
        {
            throw new EJBException(sqle);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException sqle)
                {
                    throw new EJBException(sqle);
                }
            }
        }
    }
}
