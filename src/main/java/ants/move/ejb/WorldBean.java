/*
 * Persists one world as a row in the world table, keyed by a string id, using hand-written SQL
 * instead of container-managed persistence. Name, description and type live in fields that only
 * ejbLoad fills and only ejbStore writes back, so the setters take effect in the table once the
 * container stores the bean. The plain and indexed property methods skip that cache and go to the
 * worldproperty and worldindexproperty tables on every call, keyed by the worldId field. Each
 * method opens its own pooled connection and closes it in a finally block, wrapping any
 * SQLException in an EJBException.
 */
package ants.move.ejb;

import com.protomatter.syslog.Syslog;

import java.util.Collection;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class WorldBean implements EntityBean {
    /**
     * Set by ejbCreate and refreshed by ejbLoad; the property methods use it as the subId, so it
     * must hold this entity's key before they are called.
     */
    private String worldId;
    private String myName;
    private String myDescription;
    private String myType;

    /**
     * ejbRemove, ejbLoad and ejbStore read the primary key from here, so they need
     * setEntityContext to have run first.
     */
    protected EntityContext context;

    /**
     * Any failure, including the JNDI lookup, is logged and rethrown as an EJBException.
     */
    private java.sql.Connection getConnection() throws java.sql.SQLException {
        try {
            InitialContext jndiContext = new InitialContext();
            // A new InitialContext and JNDI lookup run on every call; nothing is cached between
            // calls.
            DataSource source = (DataSource) jndiContext.lookup("jdbc/DefaultPooledDS");
            return source.getConnection();
        } catch (Exception ex) {
            Syslog.fatal(this, "Exception getting database connection!");
            Syslog.fatal(this, ex);
            throw new javax.ejb.EJBException(ex);
        }
    }


    /**
     * Inserts a row holding only the id and returns that same id as the primary key. A database
     * error, such as the table rejecting an id that already exists, surfaces as an EJBException.
     */
    public String ejbCreate(String id)
    {
        worldId = id;
        // Clears cached values so a pooled instance reused for a new entity carries nothing over
        // from an earlier one.
        myName = myDescription = myType = null;
        java.sql.Connection conn = null;
        try {
            conn = getConnection();
            java.sql.PreparedStatement sqlPrep = conn.prepareStatement("INSERT INTO world (id) VALUES (?)");
            sqlPrep.setString(1, worldId);
            sqlPrep.executeUpdate();
            return id;
        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }

    public void ejbPostCreate(String id) {

    }

    /**
     * Runs three deletes in order on one connection: the world row, then its plain properties,
     * then its indexed properties. All of them match on the container's primary key, not on the
     * worldId field.
     */
    public void ejbRemove() {
        String primaryKey = (String) context.getPrimaryKey();
        java.sql.Connection conn = null;
        try {
            conn = getConnection();
            java.sql.PreparedStatement sqlPrep = conn.prepareStatement("DELETE FROM world WHERE id = ?");
            sqlPrep.setString(1, primaryKey);
            sqlPrep.executeUpdate();
            sqlPrep = conn.prepareStatement("DELETE FROM worldproperty WHERE subid = ?");
            sqlPrep.setString(1, primaryKey);
            sqlPrep.executeUpdate();

            sqlPrep = conn.prepareStatement("DELETE FROM worldindexproperty WHERE subid = ?");
            sqlPrep.setString(1, primaryKey);
            sqlPrep.executeUpdate();
        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }

    /**
     * If no row matches, a NoSuchEntityException is thrown.
     */
    public void ejbLoad() {

        java.sql.Connection conn = null;
        try {
                String primaryKey = (String) context.getPrimaryKey();
                conn = getConnection();
                // All four cached fields are overwritten from the row, and worldId is re-read from
                // the ID column.
                java.sql.PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM world WHERE id = ?");
                sqlPrep.setString(1, primaryKey);
                    java.sql.ResultSet results = sqlPrep.executeQuery();

                // Only the first matching row is read.
                if (results.next()) {
                    myName = results.getString("NAME");
                    myDescription = results.getString("DESCRIPTION");
                    myType = results.getString("TYPE");
                    worldId = results.getString("ID");
                } else {
                    throw new javax.ejb.NoSuchEntityException("World not found: " + primaryKey);
                }
            } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }

    /**
     * All three columns are always written, including nulls. The row is matched by the container's
     * primary key.
     */
    public void ejbStore() {
        java.sql.Connection conn = null;
        try {
            String primaryKey = (String) context.getPrimaryKey();
            conn = getConnection();
            java.sql.PreparedStatement sqlPrep = conn.prepareStatement(
                    "UPDATE world SET name = ?, description = ?, type = ? WHERE id = ?");
            sqlPrep.setString(1, myName);
            sqlPrep.setString(2, myDescription);
            sqlPrep.setString(3, myType);
            sqlPrep.setString(4, primaryKey);

            // The update count is not checked, so if no row matches, the table is left unchanged
            // and no error is raised.
            sqlPrep.executeUpdate();
        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }

    /**
     * Checks only that a row exists and then returns the caller's key unchanged.
     * ObjectNotFoundException is thrown directly because only SQLException is caught and wrapped.
     */
    public String ejbFindByPrimaryKey(String primaryKey) throws javax.ejb.ObjectNotFoundException{

         java.sql.Connection conn = null;
         try {
             conn = getConnection();
             java.sql.PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM world WHERE id = ?");
             sqlPrep.setString(1, primaryKey);
                 java.sql.ResultSet results = sqlPrep.executeQuery();

             if (results.next()){
                 return primaryKey;
             }else{
                 throw new javax.ejb.ObjectNotFoundException();
             }

         } catch (java.sql.SQLException sqle) {
             throw new javax.ejb.EJBException(sqle);
         } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
         }
     }

    /**
     * Returns the id of every row in the order the driver gives them.
     */
    public Collection ejbFindByAll() throws javax.ejb.ObjectNotFoundException{
        java.sql.Connection conn = null;
        try {
            conn = getConnection();
            java.sql.Statement  sqlStmt = conn.createStatement();
            java.sql.ResultSet results =
             sqlStmt.executeQuery("SELECT id FROM world");

            // an empty table is reported as not found
            if (results.next()){
                // The first row was already consumed by the emptiness check, so it is added before
                // the loop reads the rest.
                Collection col = new java.util.ArrayList();
                col.add(results.getString("id"));
                while(results.next()){
                    col.add(results.getString("id"));
                }
                return col;
            }else{
                throw new javax.ejb.ObjectNotFoundException();
            }

        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);    
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }

    /**
     * The bean holds no resources between calls, so activation and passivation need no work.
     */
    public void ejbActivate() {  }

    public void ejbPassivate() {  }

    public void setEntityContext(EntityContext cntx) {
        context = cntx;
    }

    public void unsetEntityContext() {
        context = null;
    }

    public String getName()
    {
        return myName;
    }

    /**
     * Like the other setters, this changes only the field; the value reaches the table when the
     * container next calls ejbStore.
     */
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

    public String getType()
    {
        return myType;
    }

    public void setType(String type)
    {
        myType = type;
    }

    public String getId()
    {
        return worldId;
    }


    /**
     * Returns the value of the first row that matches the worldId field and the name. A matching
     * row whose value is SQL NULL gives null, while no row at all raises a plain Exception.
     */
    public String getProperty(String property) throws Exception{

        java.sql.Connection conn = null;
        try {
            conn = getConnection();
            java.sql.PreparedStatement sqlPrep = conn.prepareStatement(
                    "SELECT value FROM worldproperty WHERE subId = ? and name = ?");
            sqlPrep.setString(1, worldId);
            sqlPrep.setString(2, property);
            java.sql.ResultSet results = sqlPrep.executeQuery();

            if (results.next()){
                return results.getString("value");
            }else{
                throw new Exception("Property not found");
            }

        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }

    /**
     * Works as an upsert: it tries the update first and inserts only if no row changed. For
     * example, the first call with "color" and "red" updates 0 rows and inserts; a later call with
     * "blue" updates that row.
     */
    public void setProperty(String property, String value){
        java.sql.Connection conn = null;
        try {
            conn = getConnection();
            java.sql.PreparedStatement sqlPrep = conn.prepareStatement(
                    "UPDATE worldproperty SET value = ? WHERE subId = ? and name = ?");
            sqlPrep.setString(1, value);
            sqlPrep.setString(2, worldId);
            sqlPrep.setString(3, property);
            int results = sqlPrep.executeUpdate();


            // no existing row was updated, so insert a new one
            if (results == 0){
                // The positional insert assumes the table's columns are ordered subId, name,
                // value.
                sqlPrep = conn.prepareStatement("INSERT INTO worldproperty VALUES (?,?,?)");
                sqlPrep.setString(1, worldId);
                sqlPrep.setString(2, property);
                sqlPrep.setString(3, value);
                results = sqlPrep.executeUpdate();
            }
        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);
        } finally {
           if (conn != null) {
               try { conn.close(); }
               catch (java.sql.SQLException sqlex) {
                   throw new javax.ejb.EJBException(sqlex);
               }
           }
        }
    }


    /**
     * Works like getProperty, but also matches the index. Asking for name "x" at index 2 reads
     * only the row stored at index 2, never another index of the same name.
     */
    public String getIndexedProperty(String property, int index) throws Exception{

        java.sql.Connection conn = null;
        try {
            conn = getConnection();
            java.sql.PreparedStatement sqlPrep = conn.prepareStatement(
                    "SELECT value FROM worldindexproperty WHERE subId = ? and name = ? and index = ?");
            sqlPrep.setString(1, worldId);
            sqlPrep.setString(2, property);
            sqlPrep.setInt(3, index);
            java.sql.ResultSet results = sqlPrep.executeQuery();

            if (results.next()){
                return results.getString("value");
            }else{
                throw new Exception("Indexed property not found");

            }

        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);    
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                    throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }

    /**
     * Uses the same update-then-insert steps as setProperty, so each name and index pair holds one
     * value.
     */
    public void setIndexedProperty(String property, String value, int index){

        java.sql.Connection conn = null;
        try {
            conn = getConnection();
            java.sql.PreparedStatement sqlPrep = conn.prepareStatement(
                    "UPDATE worldindexproperty SET value = ? WHERE subId = ? and name = ? and index = ?");
            sqlPrep.setString(1, value);
            sqlPrep.setString(2, worldId);
            sqlPrep.setString(3, property);
            sqlPrep.setInt(4, index);
            int results = sqlPrep.executeUpdate();


            // no existing row was updated, so insert a new one
            if (results == 0){
                // The positional insert assumes the columns are ordered subId, name, index, value.
                sqlPrep = conn.prepareStatement("INSERT INTO worldindexproperty VALUES (?,?,?,?)");
                sqlPrep.setString(1, worldId);
                sqlPrep.setString(2, property);
                sqlPrep.setInt(3, index);
                sqlPrep.setString(4, value);
                results = sqlPrep.executeUpdate();
            }

        } catch (java.sql.SQLException sqle) {
            throw new javax.ejb.EJBException(sqle);
        } finally {
            if (conn != null) {
                try { conn.close(); }
                catch (java.sql.SQLException sqlex) {
                   throw new javax.ejb.EJBException(sqlex);
                }
            }
        }
    }
}
