/*
 * Grants a permission that implies every AdministrationPermission and every RMIPermission,
 * whatever their names; all instances compare equal and report "administration" as their actions.
 */
package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIPermission;

import java.security.BasicPermission;
import java.security.Permission;

/**
 * Permission that stands in for full administration rights; its name defaults to "administration"
 * and actions are ignored.
 */
public class AdministrationPermission extends BasicPermission {
	public AdministrationPermission() {
		this("administration");
	}

	public AdministrationPermission(String name) {
		this(name, null);
	}

	public AdministrationPermission(String name, String actions) {
		// A null name falls back to "administration", since BasicPermission rejects null; actions
		// are discarded.
		super(name != null ? name : "administration");
	}

	@Override
	public boolean implies(java.security.Permission perm) {
		// Names are never compared, so an instance named "x" still implies any RMIPermission.
		return (((perm instanceof AdministrationPermission)) || ((perm instanceof RMIPermission)));
	}

	@Override
	public boolean equals(Object perm) {
		return (perm instanceof AdministrationPermission);
	}

	@Override
	public int hashCode() {
		// A class-wide hash keeps hashCode consistent with equals, which treats all instances as
		// equal.
		return AdministrationPermission.class.hashCode();
	}

	@Override
	public String getActions() {
		return "administration";
	}

	public static final AdministrationPermission ADMINISTRATION = new AdministrationPermission("administration");
}
