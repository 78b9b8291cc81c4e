/*
 * Serializable, read-only holder of a user's username, real name and description; all three are
 * set only by the constructor and exposed through getters.
 */
package com.dorbevel.server.administration;

import java.io.Serializable;

public class BasicUserInfo
  implements Serializable
{
  /**
   * Needed for serialization
   */
  final public static long serialVersionUID = 67564343;
	
  private String username;
  private String realname;
  private String description;

  public String getUsername() {
    return username;
  }

  public String getRealname() {
    return realname;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Stores the values as given; no argument is checked for null.
   */
  public BasicUserInfo(String username, String realname, String description) {
    this.username = username;
    this.realname = realname;
    this.description = description;
  }
}
