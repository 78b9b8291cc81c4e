/*
 * Keeps one user as a row of the user table, keyed by login, and keeps named values in
 * userproperty and per-index values in userindexproperty, where subId holds the same login. The
 * container calls ejbCreate to insert the row, ejbLoad to copy password and role into the fields,
 * ejbStore to write them back, and ejbRemove to delete the user row and its property rows. The
 * password and role accessors only touch the fields, while the property methods query or update
 * the database at once, using the current login. Each database method opens a pooled connection
 * through getConnection, closes it in finally, and rethrows SQLException as EJBException.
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
 * <UL>
 * <b>Entity bean for a user, stored in a SQL database.</b>
 * <p>Tables used: user (login, password, role),
 * userproperty (subId, name, value) and
 * userindexproperty (subId, name, index, value).</p>
 * </UL>
 * <UL>
 * <b>DataSource:</b><br>
 * The DataSource is named jdbc/DefaultPooledDS
 * </UL>
 * <br><br>
 * see the <CODE>User</CODE> container interface for method documentation.
 */
public class UserBean implements EntityBean {

    /** The login of the user. */
    private String login = "";

    /** The password. */
    private String password = "";

    /** The role. */
    private String role = "";

    /**
     * Set by setEntityContext and cleared by unsetEntityContext; ejbRemove, ejbLoad and ejbStore
     * read the primary key from it, so they need it set.
     */
    protected EntityContext context;

    /** Connection to the DBMS.
     * @return The connection.
     * @throws SQLException SQL Exception.
     */
    private Connection getConnection() throws java.sql.SQLException {
        // The DataSource is looked up by its JNDI name on every call and is not cached. Any
        // failure, whether in naming or in getConnection, is logged as fatal and rethrown as
        // EJBException, so callers see an EJBException rather than the declared SQLException.
        try {
            InitialContext jndiContext = new InitialContext();
            DataSource source = (DataSource) jndiContext.lookup(
                "jdbc/DefaultPooledDS");
            return source.getConnection();
        } catch (Exception e) {
            Syslog.fatal(this, "Exception getting database connection!");
            Syslog.fatal(this, e);
            throw new EJBException(e);
        }
    }

    /**
     * Inserts a new user row with the given login.
     */
    public String ejbCreate(String login) {
        // Only the login column is inserted, so password and role keep their empty-string field
        // values until they are set and ejbStore writes them.
        this.login = login;
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement sqlStmt = conn.prepareStatement(
                "INSERT INTO user (login) VALUES (?)");
            sqlStmt.setString(1, login);
            sqlStmt.executeUpdate();
            // The returned login becomes the entity's primary key.
            return login;
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    /**
     * Nothing follows the insert, since the row and the login field are already set.
     */
    public void ejbPostCreate(String login) { }

    /**
     * Deletes the user together with its properties and indexed properties.
     */
    public void ejbRemove() {
        // The primary key is the login string returned by ejbCreate or ejbFindByPrimaryKey.
        String primaryKey = ((String) context.getPrimaryKey());

        Connection conn = null;
        try {
            conn = getConnection();
            // The three deletes run on one connection: first the user row, then all userproperty
            // rows and then all userindexproperty rows whose subid equals the login.
            PreparedStatement sqlStmt = conn.prepareStatement(
                "DELETE FROM user WHERE login = ?");
            sqlStmt.setString(1, primaryKey);
            sqlStmt.executeUpdate();
            sqlStmt = conn.prepareStatement(
                "DELETE FROM userproperty WHERE subid = ?");
            sqlStmt.setString(1, primaryKey);
            sqlStmt.executeUpdate();
            sqlStmt = conn.prepareStatement(
                "DELETE FROM userindexproperty WHERE subid = ?");
            sqlStmt.setString(1, primaryKey);
            sqlStmt.executeUpdate();
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    public void ejbLoad() {
        Connection conn = null;
        try {
            // The key comes from the context, not from the login field, because this method is
            // what fills the fields.
            String primaryKey = ((String) context.getPrimaryKey());
            conn = getConnection();
            PreparedStatement sqlStmt = conn.prepareStatement(
                "SELECT * FROM user WHERE login = ?");
            sqlStmt.setString(1, primaryKey);
            ResultSet results = sqlStmt.executeQuery();
            // Only the first matching row is read.
            if (results.next()) {
                // Columns are read by name, so the order of the table's columns does not matter
                // here.
                login = new String(results.getString("LOGIN"));
                password = results.getString("PASSWORD");
                role = results.getString("ROLE");
            } else {
                // With no row for the key, the fields are left as they were and the container gets
                // NoSuchEntityException.
                throw new NoSuchEntityException("User not found: " + primaryKey);
            }
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    public void ejbStore() {
        Connection conn = null;
        try {
            String primaryKey = ((String) context.getPrimaryKey());
            conn = getConnection();
            // The row is matched on the login field, which ejbLoad or ejbCreate set to the primary
            // key. The login itself is never updated, so only password and role change.
            PreparedStatement sqlPrep = conn.prepareStatement(
                "UPDATE user SET password = ?, role = ? "
                + "WHERE login = ?");
            sqlPrep.setString(1, password);
            sqlPrep.setString(2, role);
            sqlPrep.setString(3, login);
            sqlPrep.executeUpdate();
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    public void ejbActivate() { }

    public void ejbPassivate() { }

    /**
     * Only checks that a row exists and returns the key unchanged; no fields are loaded here,
     * since ejbLoad does that for the found entity.
     */
    public String ejbFindByPrimaryKey(String primaryKey)
        throws ObjectNotFoundException {
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement sqlStmt = conn.prepareStatement(
                "SELECT * FROM user WHERE login = ?");
            sqlStmt.setString(1, primaryKey);
            ResultSet results = sqlStmt.executeQuery();
            if (results.next())
                return primaryKey;
            else
                throw new ObjectNotFoundException();
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    /**
     * Returns the logins of all users; throws if there are none.
     */
    public java.util.Collection ejbFindByAll() throws ObjectNotFoundException {
        Connection conn = null;
        try {
            conn = getConnection();
            Statement sqlStmt = conn.createStatement();
            ResultSet results = sqlStmt.executeQuery (
                "SELECT login FROM user");
            // An empty table raises ObjectNotFoundException rather than returning an empty
            // collection; UserManagerBean.getUsers catches this and returns an empty list.
            if (results.next()) {
                // The first row is added before the loop because the next() call in the test has
                // already moved onto it.
                Collection keys = new ArrayList();
                keys.add(results.getString("login"));
                while (results.next())
                    keys.add(results.getString("login"));
                return keys;
            } else
                throw new ObjectNotFoundException();
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    public void setEntityContext(EntityContext entityContext) {
        context = entityContext;
    }

    public void unsetEntityContext() {
        context = null;
    }

    /**
     * @see User#getLogin()
     */
    public String getLogin() {
        return this.login;
    }

    /**
     * @see User#getPassword()
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * @see User#setPassword(String)
     */
    public void setPassword(String password) {
        // Changes only the field; it reaches the database when the container calls ejbStore.
        this.password = password;
    }

    /**
     * @see User#getRole()
     */
    public String getRole() {
        return this.role;
    }

    /**
     * @see User#setRole(String)
     */
    public void setRole(String role) {
        this.role = role;
    }

    /**
     * @see User#getProperty(String)
     */
    public String getProperty(String property) throws Exception {
        // Looks up the value by the current login and the property name and returns the first
        // matching row. A missing property raises a plain Exception with the message "Property not
        // found", which is kept apart from database errors, since those become EJBException.
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement sqlStmt = conn.prepareStatement(
                "SELECT value FROM userproperty WHERE subId = ? and name = ?");
            sqlStmt.setString(1, login);
            sqlStmt.setString(2, property);
            ResultSet results = sqlStmt.executeQuery();
            if (results.next())
                return results.getString("value");
            else
                throw new Exception("Property not found");
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    /**
     * @see User#setProperty(String,String)
     */
    public void setProperty(String property, String value) {
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement sqlStmt = conn.prepareStatement(
                "UPDATE userproperty SET value = ? "
                    + "WHERE subId = ? and name = ?");
            sqlStmt.setString(1, value);
            sqlStmt.setString(2, login);
            sqlStmt.setString(3, property);
            // executeUpdate returns the number of rows changed; 0 means there is no row yet for
            // this login and name.
            int results = sqlStmt.executeUpdate();
            // no existing row was updated, so insert a new one
            if (results == 0) {
                // The values are bound by position, so the table's columns must be in the order
                // subId, name, value. For example, the first call setProperty("color", "red")
                // updates 0 rows and inserts (login, "color", "red"), while a second call updates
                // that row in place.
                sqlStmt = conn.prepareStatement(
                    "INSERT INTO userproperty VALUES (?,?,?)");
                sqlStmt.setString(1, login);
                sqlStmt.setString(2, property);
                sqlStmt.setString(3, value);
                results = sqlStmt.executeUpdate();
            }
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    /**
     * @see User#getIndexedProperty(String,int)
     */
    public String getIndexedProperty(String property, int index)
        throws Exception {
        Connection conn = null;
        try {
            conn = getConnection();
            // An indexed value is found by the three columns subId, name and index; the index is
            // bound as an int.
            PreparedStatement sqlStmt = conn.prepareStatement(
                "SELECT value FROM userindexproperty WHERE subId = ?"
                    + " and name = ? and index = ?");
            sqlStmt.setString(1, login);
            sqlStmt.setString(2, property);
            sqlStmt.setInt(3, index);
            ResultSet results = sqlStmt.executeQuery();
            if (results.next())
                return results.getString("value");
            else
                throw new Exception("Indexed property not found");
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }

    /**
     * @see User#setIndexedProperty(String,String,int)
     */
    public void setIndexedProperty(String property, String value, int index) {
        Connection conn = null;
        try {
            conn = getConnection();
            PreparedStatement sqlStmt = conn.prepareStatement(
                "UPDATE userindexproperty SET value = ? "
                    + "WHERE subId = ? and name = ? and index = ?");
            sqlStmt.setString(1, value);
            sqlStmt.setString(2, login);
            sqlStmt.setString(3, property);
            sqlStmt.setInt(4, index);
            // 0 rows changed means nothing exists yet for this login, name and index.
            int results = sqlStmt.executeUpdate();
            // no existing row was updated, so insert a new one
            if (results == 0) {
                // The values are bound by position in the order subId, name, index, value, which
                // must match the table's column order.
                sqlStmt = conn.prepareStatement(
                    "INSERT INTO userindexproperty VALUES (?,?,?,?)");
                sqlStmt.setString(1, login);
                sqlStmt.setString(2, property);
                sqlStmt.setInt(3, index);
                sqlStmt.setString(4, value);
                results = sqlStmt.executeUpdate();
            }
        } catch (SQLException sqle) {
            throw new EJBException(sqle);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    throw new EJBException(sqle);
                }
            }
        }
    }
}
