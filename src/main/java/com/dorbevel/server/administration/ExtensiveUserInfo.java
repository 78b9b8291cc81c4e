/*
 * Adds a password and a set of group names to the basic user fields. DefaultUserAdministrator
 * fills it from a stored user and reads the group names when adding or updating a user. Both are
 * held as passed.
 */
package com.dorbevel.server.administration;

import java.util.Set;

public class ExtensiveUserInfo extends BasicUserInfo {
  private static final long serialVersionUID = 67564345L;
  private String password;
  private Set groupNames;

  public String getPassword() {
    return password;
  }

  public Set getGroupNames() {
    return groupNames;
  }

  public ExtensiveUserInfo(String username, String realname, String description, String password, Set groupNames) {
    super(username, realname, description);
    this.password = password;
    this.groupNames = groupNames;
  }
}
