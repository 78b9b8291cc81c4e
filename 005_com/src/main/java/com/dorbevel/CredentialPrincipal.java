/*
 * A Principal identified by a name and secret pair that also carries the pooled data source it
 * belongs to.
 */
package com.dorbevel;

import com.dorbevel.sql.OrionPooledDataSource;

import java.security.Principal;

public class CredentialPrincipal implements Principal
{
	private String name, secret;
	final OrionPooledDataSource dataSource;

	public CredentialPrincipal(OrionPooledDataSource dataSource, String name, String secret)
	{
		this.dataSource=dataSource;
		this.name=name;
		this.secret=secret;
	}

	public String getName()
	{
		return this.name;
	}

	public int hashCode()
	{
		// Sums the two string hashes, so this throws NullPointerException if name or secret is
		// null.
		return name.hashCode()+secret.hashCode();
	}

	public boolean equals(Object o)
	{
		if (o == null) return false;
		try
		{
			// dataSource takes no part in equality. Principals with the same name and secret are
			// equal even if their data sources differ.
			return
				name.equals( ((CredentialPrincipal)o).name)
				&& secret.equals( ((CredentialPrincipal)o).secret);
		}
		catch (ClassCastException ex)
		{
			// Objects that are not CredentialPrincipal land here and compare unequal.
			return false;
		}
	}

}
