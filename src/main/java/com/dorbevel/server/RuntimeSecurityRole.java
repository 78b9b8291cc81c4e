/*
 * Decides whether a user, seen from a given network address, holds a set of deployment security
 * roles. The constructor only stores the role set; the first call to `impliesUser`, `getGroups`,
 * `getUsers` or `impliesAll` triggers `resolveMembers`. That method turns role user and group ids
 * into `User` and `Group` objects from the `UserManager`. `groups` staying null is the sign that
 * resolution has not run yet. Roles with an access region that sit among several roles become
 * child instances, so each region limits only that role's members.
 */
package com.dorbevel.server;

import com.dorbevel.AccessMaskList;
import com.dorbevel.RoleUser;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.SecurityRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RuntimeSecurityRole
{
	private UserManager userManager;

	/**
	 * Raw `SecurityRole` entries. `resolveMembers` removes address-restricted entries from this
	 * set when it moves them into child roles.
	 */
	private Set roles;

	private boolean grantsAll;

	private Group[] groups;

	private User[] users;

	private AccessMaskList addressRestriction;

	private RuntimeSecurityRole[] childRoles;

	/**
	 * Returns false as soon as the address restriction rejects the caller's address. A match on a
	 * direct role, group membership, listed user or child role returns true; otherwise the result
	 * is false.
	 */
	public boolean impliesUser(User user, AddressContainer container)
	{
		// A null user is checked as the anonymous user, so anonymous access can still be granted
		// by group or role.
		if (user == null)
			user = ApplicationServer.instance.getUserManager().getAnonymousUser();

		if (this.addressRestriction != null)
		{
			// With no container given, the current thread's address container is used; if that is
			// also null, the address check is skipped.
			if (container == null)
				container = ThreadState.getCurrentState().getAddressContainer();

			if (container != null
					&& !this.addressRestriction.isAddressAllowed(container.getAddress()))
				return false;
		}

		if (this.grantsAll)
		{
			return true;
		}

		// A `RoleUser` passes at once if its own role object is in the raw role set, before
		// members are resolved.
		if (user instanceof RoleUser)
		{
			if (this.roles != null
					&& this.roles.contains(((RoleUser) user).getRole()))
			{
				return true;
			}

			if (this.groups == null)
			{
				this.resolveMembers();

				if (this.grantsAll && this.addressRestriction == null)
					return true;
			}
		}

		if (this.groups == null)
		{
			this.resolveMembers();

			// Resolution may have just set `addressRestriction`, so the address is checked again
			// here.
			if (this.addressRestriction != null)
			{
				if (container == null)
					container = ThreadState.getCurrentState()
							.getAddressContainer();

				if (container != null
						&& !this.addressRestriction.isAddressAllowed(container
								.getAddress()))
					return false;
			}

			if (this.grantsAll)
				return true;
		}

		for (int i = 0; i < this.groups.length; i++)
		{
			if (user.isMemberOf(this.groups[i]))
			{
				return true;
			}
		}

		for (int i = 0; i < this.users.length; i++)
		{
			// Users are compared by identity, so this relies on the `UserManager` returning the
			// same instance for the same user.
			if (user == this.users[i])
				return true;
		}

		if (this.childRoles != null)
		{
			for (int i = 0; i < this.childRoles.length; i++)
				if (this.childRoles[i].impliesUser(user, container))
					return true;

			return false;
		}
		else
		{
			return false;
		}
	}

	public void resolveMembers()
	{
		Set userIds = new HashSet();

		Set groupIds = new HashSet();

		/*
		 * Collect the user and group ids of all roles; address-restricted
		 * roles among several are split off into child roles.
		 */

		int roleCount = this.roles.size();

		Iterator iterator = this.roles.iterator();

		List childRolesList = new ArrayList();

		while (iterator.hasNext())
		{
			SecurityRole role = (SecurityRole) iterator.next();

			// null roles are skipped
			if (role == null)
				continue;
			else if (role.isImpliesAll())
			{
				if (role.getAccessRegion() == null)
				{
					this.grantsAll = true;

					return;
				}
				else if (this.roles.size() == 1)
				{
					this.addressRestriction = role.getAccessRegion();
					this.grantsAll = true;

					return;
				}
			}
			else if (role.getAccessRegion() != null)
			{
				// For example, with roles A (region R, user u1) and B (user u2), A becomes a child
				// role limited to R, and only u2 is kept here.
				if (roleCount != 1)
				{
					Set grantRoles = new HashSet();

					grantRoles.add(role);

					RuntimeSecurityRole childRole = new RuntimeSecurityRole(
							this.userManager, grantRoles);

					childRolesList.add(childRole);

					iterator.remove();

					continue;
				}
				else
					this.addressRestriction = role.getAccessRegion();
			}

			userIds.addAll(role.getUsers());
			groupIds.addAll(role.getGroups());
		}

		List users = new ArrayList();
		List groups = new ArrayList();

		/*
		 * If no users or groups are defined, each role's name is used as a
		 * group name.
		 */
		if (userIds.isEmpty() && groupIds.isEmpty())
		{
			iterator = this.roles.iterator();

			while (iterator.hasNext())
			{
				SecurityRole role = (SecurityRole) iterator.next();

				if (role.getAccessRegion() != null)
				{
					if (this.roles.size() > 1)
					{
						Set grantRoles = new HashSet();

						grantRoles.add(role);

						RuntimeSecurityRole childRole = new RuntimeSecurityRole(
								this.userManager, grantRoles);

						childRolesList.add(childRole);

						continue;
					}
					else
					{
						groupIds.add(role.getName());

						this.addressRestriction = role.getAccessRegion();
					}
				}
				else
					groupIds.add(role.getName());
			}
		}

		iterator = userIds.iterator();

		while (iterator.hasNext())
		{
			String userId = iterator.next().toString();

			User user = this.userManager.getUser(userId);

			// User ids the manager cannot find are dropped without error; the same applies to
			// group ids below.
			if (user != null)
			{
				users.add(user);
			}
		}

		iterator = groupIds.iterator();

		while (iterator.hasNext())
		{
			Object groupId = iterator.next();

			if (groupId == null)
				continue;

			Group group = this.userManager.getGroup(groupId.toString());

			if (group != null)
			{
				groups.add(group);
			}
		}

		this.groups = (Group[]) groups.toArray(new Group[groups.size()]);

		this.users = (User[]) users.toArray(new User[users.size()]);

		if (childRolesList.size() > 0)
		{
			this.childRoles = (RuntimeSecurityRole[]) childRolesList
					.toArray(new RuntimeSecurityRole[childRolesList.size()]);
		}
	}

	public Collection getGroups()
	{
		if (this.groups == null)
			this.resolveMembers();

		return this.groups == null ? new ArrayList() : Arrays.asList(this.groups);
	}

	public Collection getUsers()
	{
		// Tests `groups`, not `users`, because `groups` is the flag that resolution has run.
		if (this.groups == null)
			this.resolveMembers();

		return this.users == null ? new ArrayList() : Arrays.asList(this.users);
	}

	public boolean impliesAll()
	{
		if (this.groups == null)
			this.resolveMembers();

		// A role that grants everyone but only from some addresses does not count as granting all.
		if (this.addressRestriction != null)
			return false;
		else
			return this.grantsAll;
	}

	public RuntimeSecurityRole(UserManager manager, Set roles)
	{
		super();

		if (manager == null)
			throw new NullPointerException("UserManager was null");

		if (roles == null)
			throw new NullPointerException("Roles where null");

		this.userManager = manager;

		// The set is stored as passed, not copied, so the caller's set loses any entries that
		// `resolveMembers` moves into child roles.
		this.roles = roles;

	}
}
