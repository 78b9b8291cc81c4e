/*
 * Keeps a user record in step with a database through its DataSourceUserManager. Each setter first
 * writes the new value through the manager and only then updates the inherited in-memory state, so
 * a write that throws leaves the object unchanged. Group membership is loaded from the manager on
 * first need and kept in the inherited groups field. The manager's default groups count as
 * memberships but are never stored or written. SQLExceptions from group work are rethrown as
 * RuntimeException carrying only the message.
 */
package com.dorbevel.sql;

import com.dorbevel.DefaultUser;
import com.dorbevel.security.Group;

import java.math.BigInteger;
import java.security.Permission;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DataSourceUser
	extends
		DefaultUser
{
	public void setDescription(String description)
	{
		((DataSourceUserManager) this.userManager).updateDescription(
			this.name,
			description);
		super.setDescription(description);
	}

	public void setPassword( String password )
	{
		((DataSourceUserManager) this.userManager).updatePassword(this.name, password);
		super.setPassword(password);
	}

	/**
	 * Passes the current locale along because the manager writes certificate and locale in one
	 * statement; setLocale likewise passes the current certificate.
	 */
	public void setCertificate(String issuer, BigInteger serial)
	{
		((DataSourceUserManager) this.userManager).updateCertificateAndLocale(
			this.name,
			issuer,
			serial,
			locale);
		super.setCertificate(issuer, serial);
	}

	public void setLocale(Locale locale)
	{
		((DataSourceUserManager) this.userManager).updateCertificateAndLocale(
			this.name,
			this.certificateIssuer,
			this.certificateSerial,
			locale);
		super.setLocale(locale);
	}

	/**
	 * Ensures groups has been loaded before the inherited check runs; when no membership table is
	 * configured, loadGroups yields null and the load is repeated on each call.
	 */
	public synchronized boolean hasPermission( Permission permission)
	{
		if(groups == null)
			try
			{
				groups = ((DataSourceUserManager) this.userManager).loadGroups(this);
			}
			catch(SQLException sqle)
			{
				throw new RuntimeException("SQL error: "+sqle.getMessage());
			}

		return super.hasPermission( permission );
	}

	public synchronized boolean isMemberOf( Group group )
	{
		boolean debug = ((DataSourceUserManager) this.userManager).debug;

		// Default groups answer yes without touching the database, even when no membership table
		// exists.
		if(this.userManager.getDefaultGroups().contains(group))
		{
			if(debug)
				System.out.println(getName() + ".isMemberOf(" + group.getName() + "): yes (was a default group)");
			return true;
		}

		if(groups == null)
			try
			{
				groups = ((DataSourceUserManager) this.userManager).loadGroups(this);
			}
			catch(SQLException sqle)
			{
				throw new RuntimeException("SQL error: "+sqle.getMessage());
			}

		// Still null means no membership table is configured, so only default groups count.
		if(groups == null)
		{
			if(debug)
				System.out.println(getName() + ".isMemberOf(" + group.getName() + "): no");
			return false;
		}

		if(debug)
			System.out.println(getName() + ".isMemberOf(" + group.getName() + "): "+groups.contains(group));

		return groups.contains( group );
	}

	public synchronized void addToGroup( Group group )
	{
		if(this.userManager.getDefaultGroups().contains(group))
			return; // cannot join these default groups

		try
		{
			if(groups == null)
				groups = ((DataSourceUserManager) this.userManager).loadGroups(this);
			// The set is changed only once it has been loaded; with no membership table the call
			// does nothing.
			if(groups != null)
				if(!groups.contains( group ))
				{
					// Groups already held are skipped, so this path never inserts a second row for
					// the same pair.
					groups.add( group );
					((DataSourceUserManager) this.userManager).addGroupMembership(this, group);
				}
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException("SQL error: "+sqle.getMessage());
		}
	}

	public synchronized void removeFromGroup( Group group )
	{
		if(this.userManager.getDefaultGroups().contains(group))
			return; // cannot leave these default groups

		try
		{
			if(groups == null)
				groups = ((DataSourceUserManager) this.userManager).loadGroups(this);
			if(groups != null)
				if(groups.contains(group))
				{
					groups.remove(group);
					((DataSourceUserManager) this.userManager).removeGroupMembership(this, group);
				}
		}
		catch(SQLException sqle)
		{
			throw new RuntimeException("SQL error: "+sqle.getMessage());
		}
	}

	public synchronized Set getGroups()
	{
		if(groups == null)
		 	try
			{
				groups = ((DataSourceUserManager) this.userManager).loadGroups(this);
				// An empty set is returned but not stored, so a later call queries again.
				if(groups == null)
				 	return new HashSet(); // not null
			}
			catch(SQLException sqle)
			{
				throw new RuntimeException("SQL error: "+sqle.getMessage());
			}
		return groups;
	}

	public DataSourceUser( DataSourceUserManager userManager, String name, String password, String description, String certificateIssuer, BigInteger certificateSerial, Locale locale, long cachedTime )
	{
		super( userManager, name, password );
		this.certificateIssuer = certificateIssuer;
		this.certificateSerial = certificateSerial;
		this.locale = locale;
		this.cachedTime = cachedTime;
		this.description = description;
	}

	/**
	 * Millisecond time used by the manager's staleness checks; the manager passes 0 when caching
	 * never expires.
	 */
	public long cachedTime;
}
