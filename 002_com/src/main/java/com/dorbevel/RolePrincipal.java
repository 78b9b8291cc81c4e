/*
 * Presents a SecurityRole as a User: the name and description come from the role, and group
 * membership is tested against the role's group names. Setters and group changes are ignored,
 * authentication and permission checks always fail, and password, certificate and locale queries
 * return an empty string or null. The user and attribute are set only by the three-argument
 * constructor.
 */
package com.dorbevel;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;

import java.math.BigInteger;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RolePrincipal
implements User
{
	public void setDescription(String newDescription)
	{
		return;
	}
	public String getDescription()
	{
		return role.getDescription();
	}
	public boolean hasPermission(Permission permission)
	{
		return false;
	}
	public String toString()
	{
		return new StringBuffer().append("[role principal ").append(role.getName3()).append("]").toString();
	}
	public void setPassword(String password)
	{}
	public String getPassword()
	{
		return "";
	}
	public String getCertificateIssuerDN()
	{
		return null;
	}
	public void setLocale(Locale arg0)
	{
		return;
	}
	public Locale getLocale()
	{
		return null;
	}
	private SecurityRole role;
	private User user;
	private Object attribute;
	public SecurityRole getRole()
	{
		return role;
	}
	public Object getAttribute()
	{
		return attribute;
	}
	public User getUser()
	{
		return user;
	}
	public RolePrincipal(SecurityRole role,User user,Object attribute)
	{
		this.role=role;
		this.user=user;
		this.attribute=attribute;
	}
	public RolePrincipal(SecurityRole role)
	{
		this.role=role;
	}
	public void setCertificate(X509Certificate certificate)
	{
		return;
	}
	public void addToGroup(Group group)
	{
		return;
	}
	public void setCertificate(String issuerDN, BigInteger serialNumber)
	{
		return;
	}
	public BigInteger getCertificateSerial()
	{
		return null;
	}
	public String getName()
	{
		return role.getName3();
	}
	public boolean isMemberOf(Group group)
	{
		// Membership is checked by group name in the role's groups, although getGroups itself
		// always returns a new empty set.
		return role.getGroups().contains(group.getName());
	}
	public void removeFromGroup(Group group)
	{
		return;
	}
	public boolean authenticate(String password)
	{
		return false;
	}

	public Set getGroups()
	{
		return new HashSet();
	}
}
