/*
 * Principal that wraps one non-null string name. Equality and hash code depend only on that name,
 * so instances with equal names act as the same key in maps and sets.
 */
package com.dorbevel.server.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * A simple Principal that just wraps a String 
 */

public class OrionPrincipal
  implements Principal, Serializable
{
  private static final long serialVersionUID = 2454566539l;
  private String name;

  public OrionPrincipal( String name )
  {
    // Rejecting null here lets equals and hashCode call methods on name without null checks.
    if ( name == null )
      throw new NullPointerException( "username was null" );

    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer( "OrionPrincipal: " );
	  sb.append( name );
    return sb.toString();
  }

  public boolean equals( Object o )
  {
    if ( o == null )
      return false;

    if ( this == o )
      return true;

    // instanceof also admits subclasses, which are then compared by name alone.
    if ( ! (o instanceof OrionPrincipal) )
      return false;

    OrionPrincipal that = (OrionPrincipal)o;

    if ( this.getName().equals( that.getName() ) )
      return true;

    return false;
  }

  public int hashCode()
  {
    return name.hashCode();
  }
}
