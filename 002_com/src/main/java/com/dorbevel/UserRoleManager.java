/*
 * Implements RoleManager on top of the application's user manager and its deployment descriptor.
 * Principals are resolved to User objects, and roles are looked up as SecurityRole entries whose
 * listed groups are resolved by name through the user manager. Adding or removing a role therefore
 * changes the user's group memberships, while isPrincipalInRole also accepts a direct match of the
 * user name against the role's user list. login authenticates against the user manager and binds
 * the user to the current thread state and, when present, to that thread's connection request.
 */
package com.dorbevel;

import com.dorbevel.security.Group;
import com.dorbevel.security.RoleManager;
import com.dorbevel.security.User;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.server.ThreadState;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

public class UserRoleManager
  implements RoleManager
{
  /**
   * Source of both the user manager and the descriptor holding security roles; every method
   * reaches them through this object.
   */
  private ServerApplication securityContext;
  
  public UserRoleManager (ServerApplication application)
  {
    securityContext = application;
  }

  public void store ()
    throws IOException
  {
    // Persists the user manager's data, since this class keeps no state of its own.
    securityContext.getUserManager ().store ();
  }

  public Principal createPrincipal (String username, String password)
    throws InstantiationException, UserAlreadyExistsException
  {
    if (username == null)
      throw new NullPointerException ("username was null");

    return securityContext.getUserManager ().createUser (username, password);
  }

  public Principal createPrincipal (String username, String password, String role)
       throws InstantiationException, UserAlreadyExistsException
  {
    if (username == null)
      throw new NullPointerException ("username was null");

    // The user is created before the role is looked up. If the role cannot be applied, the new
    // user is removed again before the exception propagates.
    User user = securityContext.getUserManager ().createUser (username, password);
    // A null role creates the user without any role.
    if (role != null)
    {
      try
      {
        addToRole (user, role);
      }
      catch (RuntimeException e)
      {
        securityContext.getUserManager ().remove (user);
        throw e;
      }
    }
    return user;
  }
  
  public Principal createPrincipal (String username, String password, 
				    X509Certificate certificate)
    throws InstantiationException, UserAlreadyExistsException
  {
    if (username == null)
      throw new NullPointerException ("username was null");

    User user = securityContext.getUserManager ().createUser (username, password);
    user.setCertificate (certificate);
    return user;
  }
  
  public void	remove (Principal principal)
  {
    // findUser throws IllegalArgumentException for an unknown principal before anything is
    // removed.
    securityContext.getUserManager ().remove (findUser (principal));
  }
  
  public void	addToRole (Principal principal, String roleName)
  {
    User user = findUser (principal);
    ApplicationConfig dd = (ApplicationConfig) securityContext.getDescriptor ();
    SecurityRole securityRole = dd.findSecurityRole (roleName);
    if (securityRole == null)
      throw new IllegalArgumentException ("No such role: " + roleName);
    // Group names the user manager doesn't know are skipped. The exception below is thrown only
    // when the role lists no groups at all, so a role listing "a" and an unknown name adds the
    // user to "a" and returns normally.
    Collection groups = securityRole.getGroups ();
    boolean groupsAreAllInvalid = true;
    for (Iterator i = groups.iterator (); i.hasNext ();)
    {
      groupsAreAllInvalid = false;
      Group group = securityContext.getUserManager ().getGroup (i.next ().toString ());
      if (group != null)
      {
        user.addToGroup (group);
      }
    }
    if ( groupsAreAllInvalid )
      throw new IllegalArgumentException ("Role '" + roleName + "' is not mapped to any groups in it's <security-role-mapping>. Check your deployment configuration (orion-* file).");
  }

  public boolean	isPrincipalInRole (Principal principal, String roleName)
  {
    User user = findUser (principal);
    ApplicationConfig dd = (ApplicationConfig) securityContext.getDescriptor ();
    SecurityRole securityRole = dd.findSecurityRole (roleName);
    if (securityRole == null)
      throw new IllegalArgumentException ("No such role: " + roleName);
    Collection groups = securityRole.getGroups ();
    for (Iterator i = groups.iterator (); i.hasNext ();)
    {
      // Role entries may be Group objects or anything whose toString gives a group name; here,
      // unlike in addToRole and removeFromRole, Group objects are used as they are.
      Object o = i.next ();

      Group group;

      if (o instanceof Group)
        group = (Group) o;
      else
        group = securityContext.getUserManager ().getGroup (o.toString ());
      if (group != null)
      {
        if (user.isMemberOf (group))
          return true;
      }
    }
    // Users named directly in the role are compared by exact, case-sensitive name.
    Collection users = securityRole.getUsers ();
    Iterator i = users.iterator ();
    while (i.hasNext ())
    {
      String thisUserName = (String) i.next ();
      if (user.getName ().equals (thisUserName))
        return true;
    }
    return false;
  }

  public void removeFromRole(Principal principal, String roleName) {
    User user = findUser(principal);
    ApplicationConfig dd = (ApplicationConfig) securityContext.getDescriptor();
    SecurityRole securityRole = dd.findSecurityRole(roleName);
    if (securityRole == null) throw new IllegalArgumentException("No such role: " + roleName);
    Collection groups = securityRole.getGroups();
    // Only group memberships are removed, so a user also named in the role's user list still
    // passes isPrincipalInRole afterwards.
    for (Iterator i = groups.iterator(); i.hasNext();) {
      Group group = securityContext.getUserManager().getGroup(i.next().toString());
      if (group != null) user.removeFromGroup(group);
    }
  }
  
  public Principal        getPrincipal (String principalName)
  {
    return securityContext.getUserManager ().getUser (principalName);
  }

  public void             login (String username, String password)
    throws SecurityException
  {
    User user = securityContext.getUserManager ().getUser (username);

    // Unknown users and wrong passwords give the same message.
    if (user == null || !user.authenticate (password))
      throw new SecurityException ("Invalid username/password");
    ThreadState cts = ThreadState.getCurrentState ();
    cts.user = user;
    // The thread state always gets the user; the request is updated only when the state belongs to
    // a server thread with a live connection.
    if (cts.thread != null && cts.thread.connection != null)
    {
      cts.thread.connection.request.setUser ( user );
    }
  }

  protected User findUser (Principal principal)
  {
    // User instances pass through without a check against the user manager; other principals are
    // looked up by name.
    if (principal instanceof User)
    {
      return (User) principal;
    }
    User user = securityContext.getUserManager ().getUser (principal.getName ());    
    if (user == null)
      throw new IllegalArgumentException ("No such user: " + principal.getName ());
    return user;
  }
  
}
