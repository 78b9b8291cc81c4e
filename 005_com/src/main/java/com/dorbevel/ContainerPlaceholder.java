/*
 * Placeholder holding a ContainerBase, given both to the superclass constructor and the inherited
 * container field.
 */
package com.dorbevel;

public class ContainerPlaceholder
  extends PlaceholderClass
{
  public ContainerPlaceholder(ContainerBase container)
  {
    super( container );
    this.container = container;
  }
}
