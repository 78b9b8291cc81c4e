package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * Serializable value holder; changing serialVersionUID makes previously serialized groups
 * unreadable.
 */
public class BasicGroupInfo
  implements Serializable
{
  /**
   * Needed for serialization
   */
  final public static long serialVersionUID = 67564344;
	
  private String name;
  private String description;
  /**
   * The getter returns the very array given to the constructor, not a copy, so changes by callers
   * are visible in this object.
   */
  private String[][] permissionDescriptors;

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String[][] getPermissionDescriptors() {
    return permissionDescriptors;
  }

  /**
   *
   * @param name Name of group
   * @param description Description of group
   * @param permissionDescriptors Permission descriptors of group
   */
  public BasicGroupInfo(String name, String description, String[][] permissionDescriptors) {
    this.name = name;
    this.description = description;
    this.permissionDescriptors = permissionDescriptors;
  }
}
