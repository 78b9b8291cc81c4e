/*
 * Immutable triple of a property's name, display name and description, fixed at construction and
 * exposed only through getters.
 */
package com.dorbevel.server.deployment;

public class EnvironmentPropertyDescription
{
  private String name;
  private String displayName;
  private String description;

  // ######################################################################
  // ACCESSOR METHODS
  // ######################################################################

  public String getName()
  {
    return name;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getDescription()
  {
    return description;
  }

  // ######################################################################
  // CONSTRUCTION
  // ######################################################################

  public EnvironmentPropertyDescription(String name)
  {
    // Name-only form; display name and description stay null.
    this(name, null, null);
  }

  public EnvironmentPropertyDescription(String name,
                                        String displayName,
                                        String description)
  {
    this.name = name;
    this.displayName = displayName;
    this.description = description;
  }
}
