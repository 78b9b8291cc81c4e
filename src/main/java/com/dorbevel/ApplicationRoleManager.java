package com.dorbevel;

import com.dorbevel.security.Group;
import com.dorbevel.security.RoleManager;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Iterator;

/**
 * Maps principals to security roles through the groups each role lists in the enterprise archive;
 * users and groups come from the application's user manager.
 */
public class ApplicationRoleManager
      implements RoleManager
{
  /**
   * Get a reference to the principal for a username.
   * Returns null if the user is not found.
   *
   * @param username The username to grab a Principal refrence for.
   * @return The principal reference to the named user.. or null if no such user.
   */
  public Principal getPrincipal(String username)
  {
    return application.getUserManager().getUser(username);
  }
  
  /**
   * Adds the user to every group of the role that the user manager knows; group names it cannot
   * find are skipped.
   */
  public void addToRole(Principal p, String role)
  {
    User u = resolveUser(p);
    SecurityRole r = ((EnterpriseArchive)application.getArchive()).findSecurityRole(role);

    if (r == null)
      throw new IllegalArgumentException("No such role: " + role);
     
    // Stays true only when the role lists no groups at all, so a role whose groups all fail to
    // resolve is accepted without error.
    boolean mapped = true;
    Iterator groups = r.getGroups().iterator();
    while(groups.hasNext())
    {
      mapped = false;
      Object obj = groups.next();
      Group group = application.getUserManager().getGroup(obj.toString());

      if (group != null)
        u.addToGroup(group);
    }
    
    if (mapped)
      throw new IllegalArgumentException("Role '" + role + "' is not mapped to any groups in it's <security-role-mapping>. Check your deployment configuration (orion-* file).");
  }
  
  /**
   * The user is created before the role is added; if an unknown or unmapped role throws, the new
   * user is removed again. A null role creates the user without any role.
   */
  public java.security.Principal createPrincipal(String name, String password, String role)
      throws InstantiationException, UserAlreadyExistsException
  {
    if(name==null) throw new NullPointerException("username was null");
    
    User u = application.getUserManager().createUser(name, password);

    if(role!=null)
    {
      try
      {
        addToRole(u, role);
      }
      catch(RuntimeException e)
      {
        application.getUserManager().remove(u);
        throw e;
      }
    }

    return u;
  }

  /**
   * The certificate is set after the user exists.
   */
  public java.security.Principal createPrincipal(
      String username, String password, X509Certificate certificate)
      throws InstantiationException, UserAlreadyExistsException
  {
    if(username==null) throw new NullPointerException("username was null");

    User u = application.getUserManager().createUser(username, password);
    u.setCertificate(certificate);

    return u;
  }

  public java.security.Principal createPrincipal(String name, String password)
      throws InstantiationException, UserAlreadyExistsException
  {
    if(name==null) throw new NullPointerException("username was null");

    User u = application.getUserManager().createUser(name, password);

    return u;
  }
  
  public void remove(Principal p)
  {
    application.getUserManager().remove(resolveUser(p));
  }
  
  /**
   * Unlike addToRole, a role with no groups is not an error here; the call simply does nothing.
   */
  public void removeFromRole(Principal p, String role)
  {
    User u = resolveUser(p);
    SecurityRole r = ((EnterpriseArchive)application.getArchive()).findSecurityRole(role);

    if (r == null)
      throw new IllegalArgumentException("No such role: " + role);

    Iterator groups = r.getGroups().iterator();
    while(groups.hasNext())
    {
      Object obj = groups.next();
      Group group = application.getUserManager().getGroup(obj.toString());

      if (group != null)
        u.removeFromGroup(group);
    }
  }
    
  
  public void store()
      throws IOException
  {
    application.getUserManager().store();
  }



  // M E T H O D S

  protected User resolveUser(Principal p)
  {
    // A User is used as is; any other principal is looked up by name. A null principal fails with
    // a NullPointerException.
    if(p instanceof User)
      return (User)p;
    else
    {
      User u = application.getUserManager().getUser(p.getName());

      if(u==null)
        throw new IllegalArgumentException("No such user: "+p.getName());
      else
        return u;
    }
  }

  /**
   * Check to see if a given principal is in a given role
   *
   * @param p The principal you want to check
   * @param role the name of the role you want to check
   * @return true if p is in role
   */
  public boolean isPrincipalInRole(Principal p, String role)
  {
    User u = resolveUser(p);

    SecurityRole r = 
        ((EnterpriseArchive)application.getArchive()).findSecurityRole(role);

    if(r==null)
      throw new IllegalArgumentException("No such role: "+role);

    // Group entries may be Group objects or names; names are looked up in the user manager.
    Iterator groups = r.getGroups().iterator();

    while(groups.hasNext())
    {
      Object obj = groups.next();
      Group g;

      if (obj instanceof Group)
        g = (Group) obj;
      else
        g = application.getUserManager().getGroup(obj.toString());
      
      if(g!=null)
        if(u.isMemberOf(g))
          return true;
    }

    // Users named directly on the role count as members even when they are in none of its groups.
    Iterator users =  r.getUsers().iterator();
    while (users.hasNext()) {
      String us = (String) users.next();
      if (u.getName().equals(us))
        return true;
    }

    return false;
  }
  
  
  /**
   * Authenticate (log in) as a user with a given <code>username</code> and <code>password</code>.
   * Throws a SecurityException if the user is unknown or the password is wrong.
   */
  public void login(String username, String password)
      throws SecurityException
  {
    // Unknown user and wrong password give the same message, so the caller cannot tell which one
    // failed.
    User u = application.getUserManager().getUser(username);

    if(u==null || !u.authenticate(password))
    {
      throw new SecurityException("Invalid username/password");
    }

    // The user is bound to the current thread's state, and to the HTTP request where the thread
    // serves one.
    ThreadState state = ThreadState.getCurrentState();
    state.user = u;

    if(state.serverThread!=null && state.serverThread.sendQueue!=null)
      state.serverThread.sendQueue.request.user = u;
  }


  // C O N S T R U C T O R

  public ApplicationRoleManager(ApplicationContainer application)
  {
    this.application = application;
  }

  
  // P R I V A T E
  
  private ApplicationContainer application;
}
