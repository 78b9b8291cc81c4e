/*
 * Serves users from a relational table found through JNDI, configured by init from properties that
 * name the table and its columns. Lookups by name or by certificate first consult the users map,
 * which caches DataSourceUser objects by user name and expires them after staleness milliseconds.
 * They then query the table and fall back to a parent manager when no row matches. Every database
 * method opens and closes its own connection from the DataSource. User-table statements in
 * createUser, getUser, remove and the update methods run under the manager's lock, and the map is
 * guarded by its own lock taken inside it.
 */
package com.dorbevel.sql;

import com.dorbevel.ValueUtils;
import com.dorbevel.security.AbstractUserManager;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceUserManager
	extends
		AbstractUserManager
{
	public void init(Properties properties)
		throws
			InstantiationException
	{
		// Staleness is in milliseconds; left unset it keeps the default of -1, which means cached
		// users never expire.
		String staleness = properties.getProperty( "staleness" );
		String casing = properties.getProperty( "casing" );

		if( staleness != null )
			try
			{
				this.staleness = Integer.parseInt( staleness );
			}
			catch(NumberFormatException nfe)
			{
				throw new InstantiationException( "Invalid staleness value: '" + staleness + "', must be a valid integer");
			}

		// Casing names are matched without regard to case, and a missing value means
		// case-sensitive.
		if( casing == null || casing.equalsIgnoreCase( "sensitive" ) )
			this.casingMode = CASING_SENSITIVE;
		else if( casing.equalsIgnoreCase( "toupper" ) )
			this.casingMode = CASING_TO_UPPER;
		else if( casing.equalsIgnoreCase( "tolower" ) )
			this.casingMode = CASING_TO_LOWER;
		else
			throw new InstantiationException( "Unknown casing type: '" + casing + '\'' );

		try
		{
			InitialContext context;

			context = new InitialContext();

			String dataSourceLocation;

			dataSourceLocation = properties.getProperty( "dataSource" );

			if( dataSourceLocation == null )
				throw new InstantiationException( "No dataSource specified" );

			try
			{
				// An object at that name that is not a DataSource surfaces as
				// InstantiationException rather than ClassCastException.
				dataSource = (DataSource) context.lookup( dataSourceLocation  );
			}
			catch(ClassCastException cce)
			{
				throw new InstantiationException(
					"Not a valid DataSource at " + dataSourceLocation);
			}

			// "table" takes precedence over "tableName", which falls back to "users". Optional
			// columns stay null when absent, which later disables reading or writing them.
			tableName = properties.getProperty( "table", properties.getProperty( "tableName", "users" ));
			usernameField = properties.getProperty( "usernameField", "username" );
			passwordField = properties.getProperty( "passwordField", "password" );
			descriptionField = properties.getProperty( "descriptionField", null );
			certificateIssuerField = properties.getProperty( "certificateIssuerField", null );
			certificateSerialField = properties.getProperty( "certificateSerialField", null );
			localeField = properties.getProperty( "localeField", null );

			// Plain getProperty returns null when a key is unset, overwriting the initializer's
			// defaults; the null checks below restore them.
			groupMembershipTableName =
				properties.getProperty( "groupMembershipTableName" );
			groupMembershipUsernameField =
				properties.getProperty( "groupMembershipUsernameField" );
			groupMembershipGroupField =
				properties.getProperty( "groupMembershipGroupField" );

			// The ...FieldName spellings win over the shorter keys when both are present.
			if(properties.getProperty("groupMembershipUsernameFieldName") != null)
				this.groupMembershipUsernameField = properties.getProperty("groupMembershipUsernameFieldName");
			if(properties.getProperty("groupMembershipGroupFieldName") != null)
				this.groupMembershipGroupField = properties.getProperty("groupMembershipGroupFieldName");

			debug = "true".equalsIgnoreCase(properties.getProperty("debug"));

			if(this.groupMembershipGroupField == null)
				this.groupMembershipGroupField = "group";

			if(this.groupMembershipUsernameField == null)
				this.groupMembershipUsernameField = "username";
		}
		catch(NamingException ne)
		{
			throw new InstantiationException( "NamingException: " + ne.getMessage() );
		}

		String defaultGroups;

		defaultGroups = properties.getProperty( "defaultGroups" );

		if( defaultGroups != null )
		{
			StringTokenizer st;

			// Commas and spaces both separate names, so "admins, staff" yields two default groups,
			// admins and staff.
			st = new StringTokenizer( defaultGroups, ", " );

			while( st.hasMoreElements() )
				addDefaultGroup( st.nextToken() );
		}
	}

	/**
	 * Groups are not stored here; names resolve only through the parent, and without one every
	 * name maps to null.
	 */
	public Group getGroup(String name)
	{
		if(this.parent != null)
			return parent.getGroup(name);
		else
			return null;
	}

	public User createUser(String name, String password)
		throws
			InstantiationException
	{
		// Casing is applied before the existence check, the insert and the cache key, so under
		// toupper "bob" and "Bob" both become BOB.
		name = applyCasing( name );

		Connection connection = null;

		try
		{
			DataSourceUser user;

			connection = dataSource.getConnection();

			// Holding the manager lock keeps the existence check and the insert together for
			// callers of this manager.
			synchronized( this )
			{
				PreparedStatement statement;
				ResultSet result;

				statement = connection.prepareStatement(
					"SELECT * FROM " +
					tableName +
					" WHERE " +
					usernameField +
					" = ?" );
				statement.setString( 1, name );
				result = statement.executeQuery();

				// An existing row aborts creation; result and statement are closed before
				// throwing, since the finally block only closes the connection.
				if( result.next() )
				{
					result.close();
					statement.close();
					throw new InstantiationException( "User already exists" );
				}
				result.close();
				statement.close();

				statement = connection.prepareStatement(
					"INSERT INTO " +
					tableName +
					'(' +
					usernameField +
					", " +
					passwordField +
					") VALUES (?, ?)" );
				statement.setString( 1, name );
				statement.setString( 2, password );
				statement.executeUpdate();
				statement.close();

				// Only name and password are stored for a new user, so optional fields start null.
				// cachedTime is 0 when staleness is negative, because it is then never compared.
				user = new DataSourceUser( this,
					name,
					password,
					null,
					null,
					null,
					null,
					staleness >= 0L ? System.currentTimeMillis() : 0L );

				synchronized( users )
				{
					users.put( name, user );
				}
			}
			return user;
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException( "SQLException: " + sqle.getMessage() );
		}
		finally
		{
			// Close failures are swallowed so they cannot replace the returned value or the
			// exception already in flight.
			try{if(connection != null) connection.close();}catch(SQLException sqle){}
		}
	}

	public User getUser(String name)
	{
		name = applyCasing( name );
		if(debug)
			System.out.println("DataSourceUserManager.getUser(" + name + ')');

		User user = null;
		Connection connection = null;

		synchronized( users )
		{
			user = (DataSourceUser) users.get( name );
		}

		// Cache hit test: with staleness 60000 and cachedTime 100000, at time 170000 the check
		// 100000 >= 110000 fails and the row is read again. A negative staleness always accepts
		// the cached user.
		if( user != null )
			if( staleness < 0L ||
				((DataSourceUser)user).cachedTime >=
					System.currentTimeMillis() - staleness )
				return user;

		String password;

		try
		{
			connection = dataSource.getConnection();

			synchronized( this )
			{
				PreparedStatement statement;
				ResultSet result;

				statement = connection.prepareStatement(
					"SELECT * FROM " +
					tableName +
					" WHERE " +
					usernameField +
					"= ?" );
				statement.setString( 1, name );
				result = statement.executeQuery();

				// No row: delegate to the parent, whose result is returned but not cached here;
				// with no parent the result is null.
				if( !result.next() )
				{
					result.close();
					statement.close();
					if(this.parent != null)
						user = parent.getUser(name);
				}
				else
				{
					password = result.getString( passwordField );

					String description;
					String certificateIssuer;
					BigInteger certificateSerial;
					Locale locale;

					description = null;
					certificateIssuer = null;
					certificateSerial = null;
					locale = null;

					if( descriptionField != null )
						description = result.getString( descriptionField );
					if( certificateIssuerField != null )
						certificateIssuer = result.getString( certificateIssuerField );
					if( certificateSerialField != null )
					{
						String serial;

						serial = result.getString( certificateSerialField );
						// The serial column holds a decimal string, the form
						// updateCertificateAndLocale writes; a non-numeric value throws
						// NumberFormatException.
						if( serial != null )
							certificateSerial = new BigInteger( serial );
					}

					if( localeField != null )
					{
						locale = ValueUtils.stringToLocale( result.getString( localeField ) );
					}

					user = new DataSourceUser( this,
						name,
						password,
						description,
						certificateIssuer,
						certificateSerial,
						locale,
						staleness >= 0L ? System.currentTimeMillis() : 0L );

					result.close();
					statement.close();

					// Replaces any stale entry under the same cased name.
					synchronized( users )
					{
						users.put( name, user );
					}
				}
			}
			return user;
		}
		catch(SQLException sqle)
		{
			if(debug)
			{
				System.err.println("SQLException in getUser(...):");
				sqle.printStackTrace();
			}

			throw new RuntimeException( "SQLException: " + sqle.getMessage() );
		}
		finally
		{
			try{if(connection != null) connection.close();}catch(SQLException sqle){}
		}
	}

	public boolean remove(User user)
	{
		String name = user.getName();
		boolean ret = false;
		Connection connection = null;

		if(name == null)
			return false;

		// The cache entry is dropped before the delete, so even if the delete throws, the next
		// lookup reads the table.
		synchronized(users)
		{
			// the cache is keyed by user name
			users.remove(name);
		}

		try
		{
			connection = dataSource.getConnection();
			synchronized(this)
			{
				PreparedStatement statement = connection.prepareStatement("DELETE FROM " +
												  tableName +
												  " WHERE " +
												  usernameField +
												  "= ?");
				statement.setString(1 , name);
				// True when the delete hit at least one row; a name not in the table gives false.
				if(statement.executeUpdate() != 0)
					ret = true;
				statement.close();
			}
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException("SQLException: " + sqle.getMessage());
		}
		finally
		{
			try{if(connection != null) connection.close();}catch(SQLException sqle){}
		}

		return ret;
	}

	public void updatePassword(String name, String password)
	{
		// The password is written exactly as passed in; nothing here transforms it.
		updateUserField(name , passwordField , password);
	}

	public void updateDescription(String name, String description)
	{
		// Without a configured description column the call does nothing, and the value lives only
		// in memory.
		if(descriptionField != null)
			updateUserField(name , descriptionField , description);
		else
			return;
	}

	/**
	 * field comes from configuration and is concatenated into the SQL text; only value and name
	 * are bound parameters.
	 */
	private final void updateUserField(String name, String field, String value)
	{
		Connection connection = null;
		try
		{
			connection = dataSource.getConnection();
			synchronized(this)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("update " + tableName + " set ");
				sb.append(field + " = ?");
				sb.append(" WHERE " + usernameField + " = ?");
				PreparedStatement statement = connection.prepareStatement(sb.toString());
				statement.setString(1, value);
				statement.setString(2, name);
				statement.executeUpdate();
				statement.close();
			}
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException("SQLException: " + sqle.getMessage());
		}
		finally
		{
			try{if(connection != null) connection.close();}catch(SQLException sqle){}
		}

	}

	public void updateCertificateAndLocale( String name,
		String issuer,
		BigInteger serial,
		Locale locale )
	{
		// Setting a certificate needs both certificate columns. Clearing it (issuer and serial
		// both null) is allowed and writes only the columns that are configured.
		if((issuer != null || serial != null) &&
			(certificateIssuerField == null || certificateSerialField == null))
			throw new UnsupportedOperationException( "certificateIssuerField or certificateSerialField not specified" );

		Connection connection = null;

		try
		{
			connection = dataSource.getConnection();

			synchronized( this )
			{
				StringBuffer sb = new StringBuffer();
				boolean first = true;

				// The SET list holds only configured columns, and the binding below must follow
				// the same order. With issuer and locale columns configured, it reads "set issuer
				// = ?, locale = ? WHERE username = ?", bound as indices 1, 2 and 3.
				sb.append( "update " + tableName + " set " );

				if( certificateIssuerField != null )
				{
					first = false;
					sb.append( certificateIssuerField + " = ?" );
				}

				if( certificateSerialField != null )
				{
					if( !first ) sb.append( ", " );
					first = false;
					sb.append( certificateSerialField + " = ?" );
				}

				if( localeField != null )
				{
					if( !first ) sb.append( ", " );
					first = false;
					sb.append( localeField + " = ?" );
				}

				sb.append( " WHERE " + usernameField + " = ?" );

				PreparedStatement statement = connection.prepareStatement(sb.toString());
				int index = 1;

				if( certificateIssuerField != null )
				{
					if( issuer == null )
						statement.setNull( index++, Types.VARCHAR );
					else
						statement.setString( index++, issuer );
				}

				if( certificateSerialField != null )
				{
					// The serial is written as its decimal string, the form getUser parses back
					// with new BigInteger.
					if( serial == null )
						statement.setNull( index++, Types.VARCHAR );
					else
						statement.setString(index++, serial.toString());
				}

				if( localeField != null )
				{
					if( locale == null )
						statement.setNull( index++, Types.VARCHAR );
					else
						statement.setString( index++, ValueUtils.localeToString( locale ) );
				}

				// The username always fills the last placeholder, after however many columns were
				// set.
				statement.setString( index++, name );
				statement.executeUpdate();
				statement.close();
			}
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException( "SQLException: " + sqle.getMessage() );
		}
		finally
		{
			try{if( connection != null )
				connection.close();}catch( SQLException sqle )
			{
			}
		}
	}

	public User getUser(String certificateIssuer, BigInteger certificateSerial)
	{
		User user = null;

		// Certificate lookup needs both columns; otherwise the parent answers, or null when there
		// is none.
		if(certificateIssuerField == null || certificateSerialField == null)
			return this.parent != null ? this.parent.getUser(certificateIssuer, certificateSerial) : null;

		if(users != null)
			synchronized(users)
			{
				// The cache is keyed by name, so this is a linear scan that matches serial first,
				// then issuer, and accepts only fresh entries.
				for(Iterator i = users.values().iterator(); i.hasNext(); )
				{
					User cachedUser = (DataSourceUser)i.next();
					BigInteger s = cachedUser.getCertificateSerial();
					if(s == null)
					  	continue;
					if(!s.equals(certificateSerial))
					  	continue;
					if(certificateIssuer.equals(cachedUser.getCertificateIssuerDN()) &&
						(staleness < 0L || ((DataSourceUser)cachedUser).cachedTime >=
							System.currentTimeMillis() - staleness))
					    return cachedUser;
				}
			}

		Connection connection = null;

		try
		{
			String password;
			String username;
			String description;
			Locale locale;
			connection = dataSource.getConnection();

			synchronized( this )
			{
				PreparedStatement statement = connection.prepareStatement(
					"SELECT * FROM " +
					tableName +
					" WHERE " +
					certificateIssuerField +
					" = ? AND " +
					certificateSerialField +
					" = ?" );
				statement.setString( 1, certificateIssuer );
				// The serial is compared as its decimal string, the same form
				// updateCertificateAndLocale writes.
				statement.setString( 2, certificateSerial.toString() );
				ResultSet result = statement.executeQuery();

				if( !result.next() )
				{
					result.close();
					statement.close();
					if(this.parent != null)
						user = this.parent.getUser(certificateIssuer, certificateSerial);
				}
				else
				{
					username = result.getString( usernameField );
					password = result.getString( passwordField );

					description = null;

					if( descriptionField != null )
						description = result.getString( descriptionField );

					locale = null;

					if( localeField != null )
						locale = ValueUtils.stringToLocale( result.getString( localeField ) );

					// The user keeps the issuer and serial passed in rather than reading them back
					// from the row.
					user = new DataSourceUser( this,
						username,
						password,
						description,
						certificateIssuer,
						certificateSerial,
						locale,
						staleness >= 0L ? System.currentTimeMillis() : 0L );

					result.close();
					statement.close();

					synchronized( users )
					{
						// Cached under the row's username, so later lookups by that name hit this
						// entry.
						users.put( username, user );
					}
				}
			}
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException( "SQLException: " + sqle.getMessage() );
		}
		finally
		{
			try
			{
				if( connection != null )
					connection.close();
			}
			catch(SQLException sqle)
			{
			}
		}

		if(user == null && parent != null)
			return this.parent.getUser(certificateIssuer, certificateSerial);

		return user;
	}

	protected Set loadGroups( DataSourceUser user ) throws SQLException
	{
		Set ret;
		Connection connection = null;

		if(debug)
			System.out.println("Getting groups for " + user.getName() + "...");

		// Null, not an empty set, signals that membership is not configured; DataSourceUser uses
		// this to count only default groups.
		if(this.groupMembershipTableName == null)
		{
			if(debug)
				System.out.println("Groups for " + user.getName() + ": <none> (no groupMembershipTableName defined)");
			return null;
		}

		// SQLException propagates to the caller, while the finally block still releases the
		// connection.
		try
		{
			connection = dataSource.getConnection();

			PreparedStatement statement;
			StringBuffer query = new StringBuffer();
			ResultSet result;

			query.append( "select " +
				this.groupMembershipGroupField +
				" from " +
				this.groupMembershipTableName );

			query.append( " where " +
				this.groupMembershipUsernameField +
				" = ?" );

			statement = connection.prepareStatement( query.toString() );
			statement.setString( 1, user.getName() );
			result = statement.executeQuery();

			ret = new HashSet();

			// Each stored group name is turned into a Group through getGroup.
			while( result.next() )
				ret.add( getGroup( result.getString( 1 ) ) );

			result.close();
			statement.close();

			if(debug)
				System.out.println("Groups for " + user.getName() + ": " + ret);
		}
		finally
		{
			try
			{
				if( connection != null )
					connection.close();
			}
			catch(SQLException sqle)
			{
			}
		}

		return ret;
	}

	protected void addGroupMembership(DataSourceUser user, Group group)
		throws
			SQLException
	{
		// Without a membership table nothing is written.
		if(this.groupMembershipTableName == null)
			return;

		Connection connection = null;

		try
		{
			connection = dataSource.getConnection();

			PreparedStatement statement;

			statement = connection.prepareStatement("insert into " +
											this.groupMembershipTableName +
										 " (" + this.groupMembershipUsernameField +
										 ", " +
										 	  this.groupMembershipGroupField +
										 ") values (?, ?)");

			// The group is stored by its getName value, the same column loadGroups reads back.
			statement.setString(1 , user.getName());
			statement.setString(2 , group.getName());
			statement.executeUpdate();
			statement.close();
		}
		finally
		{
			try
			{
				if( connection != null )
					connection.close();
			}
			catch(SQLException sqle)
			{
			}
		}
	}

	protected void removeGroupMembership(DataSourceUser user, Group group)
		throws
			SQLException
	{
	 	if(this.groupMembershipTableName == null)
			return;

		Connection connection = null;

		try
		{
			connection = dataSource.getConnection();

			PreparedStatement statement;

			// Deletes every row that pairs this user and group, so duplicate rows are all removed.
			statement =
				connection.prepareStatement(
					"delete from " + this.groupMembershipTableName +
					" where " + this.groupMembershipUsernameField +
					" = ? and " + this.groupMembershipGroupField +
						" = ?");

			statement.setString( 1 , user.getName() );
			statement.setString( 2 , group.getName() );
			statement.executeUpdate();
			statement.close();
		}
		finally
		{
			try
			{
				if(connection != null)
					connection.close();
			}
			catch(SQLException sqle)
			{
			}
		}
	}

	public int getUserCount()
	{
		Connection connection = null;

		try
		{
			connection = dataSource.getConnection();

			PreparedStatement statement =
				connection.prepareStatement(
					"select count(*) as numberOfUsers from " + tableName);

			ResultSet result = statement.executeQuery();
			// count(*) always yields exactly one row, so the result of next() is not checked.
			result.next();

			int count = result.getInt("numberOfUsers");

			result.close();
			statement.close();

			return count;
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException( "SQLException: " + sqle.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
					connection.close();
		}
			catch(SQLException sqle)
			{
			}
		}
	}

	public List getUsers(int offset, int count)
	{
		Connection connection = null;

		try
		{
			connection = dataSource.getConnection();

			// Paging is done by stepping through the full result set rather than in SQL.
			PreparedStatement statement =
				connection.prepareStatement(
					"select " + usernameField + " from " + tableName);

			ResultSet result = statement.executeQuery();

			// Skip to offset index...
			while(offset-- > 0 && result.next());

			List ret = new ArrayList();

			// Offset 10 and count 5 skip ten rows and collect up to five; a negative offset or
			// count skips or collects nothing. Each name goes through getUser, which opens its own
			// connection while this one stays open.
			while(count-- > 0 && result.next())
				ret.add(getUser(result.getString(usernameField)));

			result.close();
			statement.close();

			return ret;
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException( "SQLException: " + sqle.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
					connection.close();
			}
			catch(SQLException sqle)
			{
			}
		}
	}

	/**
	 * Conversion runs only when some character needs changing; otherwise the same string comes
	 * back. Under toupper, "Alice" becomes "ALICE" and "ALICE" is returned as is. An unknown mode
	 * returns the name unchanged.
	 */
	public String applyCasing( String username )
	{
		switch( casingMode )
		{
			case CASING_SENSITIVE:
				return username;
			case CASING_TO_UPPER:
			{
				boolean toUpper = false;

				for( int i = 0; i < username.length(); i++ )
					if( Character.isLowerCase( username.charAt( i ) ) )
					{
						toUpper = true;
						break;
					}
				return toUpper ? username.toUpperCase() : username;
			}
			case CASING_TO_LOWER:
			{
				boolean toLower = false;

				for( int i = 0; i < username.length(); i++ )
					if( Character.isUpperCase( username.charAt( i ) ) )
					{
						toLower = true;
						break;
					}
				return toLower ? username.toLowerCase() : username;
			}
		}
		return username;
	}

	protected DataSource dataSource;
	protected String tableName,
		usernameField,
		passwordField,
		descriptionField,
		certificateIssuerField,
		certificateSerialField,
		localeField;
	protected boolean debug;
	protected String groupMembershipTableName;
	protected String groupMembershipUsernameField;
	protected String groupMembershipGroupField;

	/**
	 * Maps the cased user name to its DataSourceUser. Guard it with synchronized(users), taken
	 * inside the manager lock where both are held.
	 */
	protected Map users;
	/**
	 * Milliseconds a cached user stays valid; a negative value disables expiry.
	 */
	protected long staleness;
	protected int casingMode;

	private final static int CASING_SENSITIVE = 1;
	private final static int CASING_TO_UPPER = 2;
	private final static int CASING_TO_LOWER = 3;

	{
		// Runs before the constructor body and before init, so the defaults exist even if init is
		// never called.
		initDefaults();
	}

	private final void initDefaults()
	{
		groupMembershipUsernameField = "username";
		groupMembershipGroupField = "group";
		users = new HashMap();
		staleness = -1;
	}

	public DataSourceUserManager()
	{
		super();
	}
}
