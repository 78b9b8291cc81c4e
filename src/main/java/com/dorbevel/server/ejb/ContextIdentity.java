/*
 * A java.security.Identity named by the given description, holding a reference to the EJB context
 * that owns it.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EJBContextBase;

import java.security.Identity;

public class ContextIdentity extends Identity {
  public final EJBContextBase owner;

  public ContextIdentity(EJBContextBase owner, String description) {
    super(description);
    this.owner = owner;
  }
}
