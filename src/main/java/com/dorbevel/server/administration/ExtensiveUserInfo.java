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

  public ExtensiveUserInfo(String s, String s1, String s2, String s3, Set set) {
    super(s, s1, s2);
    password = s3;
    groupNames = set;
  }
}
