/*
 * Implements a bean-managed-persistence entity for a tool, stored as one row in table tool (id,
 * name, description, type), with named properties in toolproperty and indexed properties in
 * toolindexproperty, both keyed by subid. The container calls ejbCreate to insert the row, ejbLoad
 * to copy its columns into the fields, and ejbStore to write them back. In between, the name,
 * description and type accessors only touch those fields. The property methods skip that cycle and
 * query or update the database on every call, using toolId as subid. Each database method opens
 * its own connection through getConnection, closes it in finally, and rethrows SQLException as
 * EJBException.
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

public class ToolBean implements EntityBean {

    /**
     * Set by ejbCreate and again by ejbLoad from the ID column; the property methods use it as
     * subid, so they depend on one of those having run on this instance.
     */
    private String toolId;
    private String myName;
    private String myDescription;
    private String myType;

    /**
     * Held between setEntityContext and unsetEntityContext; ejbRemove, ejbLoad and ejbStore take
     * the primary key from here rather than from toolId.
     */
    protected EntityContext context;
	 
    /**
     * Any failure in the lookup or connect is logged as fatal and thrown on as an SQLException.
     */
    private Connection getConnection() throws SQLException {
	try {
	    InitialContext jndiContext = new InitialContext();
        // The JNDI lookup is repeated on every call because nothing caches the DataSource.
        DataSource ds = (DataSource)jndiContext.lookup("jdbc/DefaultPooledDS");
        return ds.getConnection();
	} catch(Exception ex) {
            Syslog.fatal(this,"Exception getting database connection!");
            Syslog.fatal(this,ex);
            throw new SQLException("Exception getting database connection!", ex);
	}
    }
    
    
    // init method

    public String ejbCreate(String _toolId) {
        toolId = _toolId;
        // The inserted row carries only the id, so the other columns get values only when ejbStore
        // runs after the setters.
        myName = myDescription = myType = null;
	Connection conn = null;
        try {
            conn = getConnection();
	    PreparedStatement sqlPrep = conn.prepareStatement("INSERT INTO tool (id) VALUES (?)");
            sqlPrep.setString(1,toolId);
            sqlPrep.executeUpdate();
            // Returning the key is how the container learns the new entity's identity.
            return _toolId;
        } catch (SQLException sqle) {
            // Any failure here, including one from getConnection, reaches the caller as
            // EJBException rather than CreateException.
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                // Closing in finally returns the connection on both paths; an exception thrown
                // here replaces any exception already leaving the try block.
                try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
            }
        }
    }

    public void ejbPostCreate(String _toolId) {}

    public void ejbRemove() {
	String primaryKey = (String)context.getPrimaryKey();
	Connection conn = null;
	try {
	    conn = getConnection();
	    // The tool row is deleted first, then its properties, then its indexed properties; if a
	    // later statement fails, the earlier deletes have already been executed when EJBException
	    // is thrown.
	    PreparedStatement sqlPrep = conn.prepareStatement("DELETE FROM tool WHERE id = ?");
            sqlPrep.setString(1,primaryKey);
            sqlPrep.executeUpdate();
	    sqlPrep = conn.prepareStatement("DELETE FROM toolproperty WHERE subid = ?");
            sqlPrep.setString(1,primaryKey);
            sqlPrep.executeUpdate();
	    sqlPrep = conn.prepareStatement("DELETE FROM toolindexproperty WHERE subid = ?");
            sqlPrep.setString(1,primaryKey);
            sqlPrep.executeUpdate();
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
		try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}
    }

    public void ejbLoad() {
	Connection conn = null;
	try {
	    String primaryKey = (String)context.getPrimaryKey();
	    conn = getConnection();
	    PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM tool WHERE id = ?");
            sqlPrep.setString(1,primaryKey);
            ResultSet results = sqlPrep.executeQuery();
            // Only the first matching row is read; when none exists, NoSuchEntityException tells
            // the container this entity no longer exists.
            if (results.next()) {
                myName = results.getString("NAME");
                myDescription = results.getString("DESCRIPTION");
                myType = results.getString("TYPE");
                // toolId is refreshed from the stored key, so property calls after a load use the
                // database value.
                toolId = results.getString("ID"); 
            } else {
                throw new NoSuchEntityException("Tool not found: " + primaryKey);
            }
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
		try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}
    }

    public void ejbStore() {
	Connection conn = null;
	try {
	    String primaryKey = (String)context.getPrimaryKey();
	    conn = getConnection();
	    // The row is matched by the primary key held in the entity context.
	    PreparedStatement sqlPrep = conn.prepareStatement("UPDATE tool SET name = ?, description = ?, type = ? WHERE id = ?");
            sqlPrep.setString(1,myName);
            sqlPrep.setString(2,myDescription);
            sqlPrep.setString(3,myType);
            sqlPrep.setString(4,primaryKey);
            // The update count is not checked, so a missing row updates zero rows without any
            // error.
            sqlPrep.executeUpdate();
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
		try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}
    }

    public String ejbFindByPrimaryKey(String primaryKey) throws ObjectNotFoundException {
        Connection conn = null;
	try {
	    conn = getConnection();
	    PreparedStatement sqlPrep = conn.prepareStatement("SELECT * FROM tool WHERE id = ?");
	    sqlPrep.setString(1,primaryKey);
	    ResultSet results = sqlPrep.executeQuery();
            if (results.next())
	    {
		// The key passed in is returned unchanged once a matching row exists.
		return primaryKey;
	    }
	    throw new ObjectNotFoundException();
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
		try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}
    }

     public Collection ejbFindByAll() throws ObjectNotFoundException {
        Connection conn = null;
	try {
	    conn = getConnection();
	    Statement sqlStmt = conn.createStatement();
	    ResultSet results = sqlStmt.executeQuery("SELECT id FROM tool");
            // The first next() doubles as an emptiness test: an empty tool table gives
            // ObjectNotFoundException instead of an empty collection. With three rows, the
            // collection holds three ids in whatever order the query returns, since there is no
            // ORDER BY.
            if (results.next())
	    {
		Collection keys = new ArrayList();
		keys.add(results.getString("id"));
		while (results.next())
		    keys.add(results.getString("id"));
		return keys;
	    }
	    throw new ObjectNotFoundException();
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
		try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}
    }

    public void ejbActivate() {}

    public void ejbPassivate() {}

    public void setEntityContext(EntityContext cntx) { context = cntx; }

    public void unsetEntityContext() { context = null; }

    /**
     * The six accessors below change only the fields; changes reach the table when the container
     * calls ejbStore.
     */
    public String getName() {
        return myName;
    }

    public void setName(String anotherName) {
        myName = anotherName;
    }

    public String getDescription() {
        return myDescription;
    }

    public void setDescription(String anotherDescription) {
        myDescription = anotherDescription;
    }
    
    public String getType() {
      return myType;
    }

    public void setType(String anotherType) {
        myType = anotherType;
    }

    public String getId() {
        return toolId;
    }

    public String getProperty(String name) throws Exception {
	Connection conn = null;
	try {
	    conn = getConnection();
	    // Matches on toolId and name and returns the first row's value only.
	    PreparedStatement sqlPrep = conn.prepareStatement("SELECT value FROM toolproperty WHERE subId = ? and name = ?");
	    sqlPrep.setString(1,toolId);
	    sqlPrep.setString(2,name);
	    ResultSet results = sqlPrep.executeQuery();
            if (results.next())
            {
		return results.getString("value");
            }
	    // A missing property gives a plain Exception, while database failures give EJBException,
	    // so callers can tell the two apart.
	    throw new Exception("Property not found");
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
	       	try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}     
    }

    public void setProperty(String name,String value) {
	Connection conn = null;
	try {
	    conn = getConnection();
	    PreparedStatement sqlPrep = conn.prepareStatement("UPDATE toolproperty SET value = ? "
						+"WHERE subId = ? and name = ?");
	    sqlPrep.setString(1,value);
	    sqlPrep.setString(2,toolId);
	    sqlPrep.setString(3,name);
	    int results = sqlPrep.executeUpdate();
	    // The update-then-insert pair acts as an upsert. For example, the first
	    // setProperty("color","red") updates 0 rows and inserts (toolId,"color","red"); a later
	    // setProperty("color","blue") updates 1 row and skips the insert.
	    if (results == 0) 
	    {
                // The positional INSERT depends on toolproperty's column order being subid, name,
                // value.
                sqlPrep = conn.prepareStatement("INSERT INTO toolproperty VALUES (?,?,?)");
                sqlPrep.setString(1,toolId);
                sqlPrep.setString(2,name);
                sqlPrep.setString(3,value);
                results = sqlPrep.executeUpdate();
	    }
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
	       	try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}     
    }

    public Collection getPropertyNames() throws Exception {
	Connection conn = null;
	Collection names = new ArrayList();
	try {
	    conn = getConnection();
	    PreparedStatement sqlPrep = conn.prepareStatement("SELECT name FROM toolproperty WHERE subId = ?");
	    sqlPrep.setString(1,toolId);
	    ResultSet results = sqlPrep.executeQuery();
            // Both branches return the same list, so a tool without properties yields an empty
            // list and never null.
            if (results.next()) {
		names.add(results.getString("name"));
		while (results.next())
		    names.add(results.getString("name"));
		return names;
            }
	    return names;
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
	       	try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}     
    }

    public String getIndexedProperty(String name,int index) throws Exception {
	Connection conn = null;
	try {
	    conn = getConnection();
	    // A value is identified by the triple of tool id, property name and integer index, so each
	    // index of a name is a separate row.
	    PreparedStatement sqlPrep = conn.prepareStatement("SELECT value FROM toolindexproperty "
						     +"WHERE subId = ? and name = ? and index = ?");
	    sqlPrep.setString(1,toolId);
	    sqlPrep.setString(2,name);
	    sqlPrep.setInt(3,index);
	    ResultSet results = sqlPrep.executeQuery();
            if (results.next())
            {
		return results.getString("value");
            }
	    // A missing name or index gives a plain Exception, matching getProperty.
	    throw new Exception("Indexed property not found");
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
	       	try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}     
    }


    public void setIndexedProperty(String name,String value,int index) {
	Connection conn = null;
	try {
	    conn = getConnection();
	    PreparedStatement sqlPrep = conn.prepareStatement("UPDATE toolindexproperty SET value = ? "
						+"WHERE subId = ? and name = ? and index = ?");
	    sqlPrep.setString(1,value);
	    sqlPrep.setString(2,toolId);
	    sqlPrep.setString(3,name);
	    sqlPrep.setInt(4,index);
	    int results = sqlPrep.executeUpdate();
	    // Same upsert as setProperty, keyed additionally by index:
	    // setIndexedProperty("size","10",2) updates the row for index 2 if present, otherwise
	    // inserts it.
	    if (results == 0) 
	    {
                // Column order here is subid, name, index, value, which differs from this method's
                // parameter order of name, value, index.
                sqlPrep = conn.prepareStatement("INSERT INTO toolindexproperty VALUES (?,?,?,?)");
                sqlPrep.setString(1,toolId);
                sqlPrep.setString(2,name);
                sqlPrep.setInt(3,index);
                sqlPrep.setString(4,value);
                results = sqlPrep.executeUpdate();
	    }
	} catch (SQLException sqle) {
	    throw new EJBException(sqle);
	} finally {
	    if ( conn != null ) {
	       	try { conn.close(); } catch (SQLException sqle) { throw new EJBException(sqle); }
	    }
	}     
    }
}
