/*
 * Adapts a remote EJBUser bean to the User interface, forwarding each call to the bean and
 * rethrowing any RemoteException as an unchecked RuntimeException that keeps the message. The
 * owning EJBUserManager supplies default groups, to which every wrapped user is treated as
 * belonging, and resolves stored group names into Group objects. The name is held locally and,
 * when the manager passed none, is filled from the bean on first use.
 */
package com.dorbevel.ejb;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

class EJBUserWrapper
  implements User
{

  /**
   * Supplies default groups and the name-to-Group lookup; not used for storage.
   */
  protected EJBUserManager manager;
  protected String name;
  protected EJBUser bean;

  public String getName()
  {
    // Cached after the first fetch, so later changes to the bean's description do not alter the
    // name.
    if (name == null)
      try
	{
	  name = bean.getDescription();
	}
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
    return name;
  }
  
  public String getDescription()
  {
    try
      {
	// Read from the bean on each call, unlike getName, which caches.
	return bean.getDescription();
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public void setDescription(String description)
  {
    try
      {
	bean.setDescription(description);
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public Locale getLocale()
  {
    try
      {
	return bean.getLocale();
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public void setLocale(Locale locale)
  {
    try
      {
	bean.setLocale(locale);
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public boolean
    hasPermission(Permission permission)
  {
    // Permission is checked in order: default groups, the bean's own check, then each stored group
    // name resolved through the manager; the first grant wins.
    Iterator groups = manager.getDefaultGroups().iterator();
    while (groups.hasNext())
    {
      Group g = (Group)groups.next();
      if (g.hasPermission(permission))
	return true;
    }
    
    try
    {

      if (bean.hasPermission(permission))
	return true;

      Set groupNames = this.bean.getGroups();
      // A bean with no group set grants nothing beyond the checks above.
      if (groupNames == null)
	return false;
      groups = groupNames.iterator();
      
      while (groups.hasNext())
      {
	// Names the manager cannot resolve to a Group are skipped.
	Group g = manager.getGroup(groups.next().toString());
	if (g != null)
	{
	  if (g.hasPermission(permission))
	  {
	    return true;
	  }
	}
      }
    }
    
    catch (RemoteException e)
    {
      throw new RuntimeException
      (
	new StringBuffer()
	.append("RemoteException: ")
	.append(e.getMessage())
	.toString()
      );
    }
    
    return false;
  }
  
  public boolean
    authenticate(String password)
  {
    try
      {
	// The check runs in the bean; the password is passed through unchanged.
	return bean.authenticate(password);
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public boolean
    isMemberOf(Group group)
  {
    // Default-group membership is implicit and never stored on the bean; otherwise the group's
    // name is looked up in the bean's set.
    if (manager.getDefaultGroups().contains(group))
      return true;
    
    try
      {
	Set groups = bean.getGroups();
	return groups != null && groups.contains(group.getName());
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public void
    setPassword(String password)
  {
    try
      {
	bean.setPassword(password);
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public BigInteger getCertificateSerial()
  {
    try
      {
	return bean.getCertificateSerial();
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public String getCertificateIssuerDN()
  {
    try
      {
	return bean.getCertificateIssuerDN();
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public void
    setCertificate(String DN, BigInteger serial)
  {
    try
      {
	bean.setCertificate(DN, serial);
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public void
    setCertificate(X509Certificate certificate)
  {
    try
      {
	// The bean keeps only the certificate's issuer name and serial.
	bean.setCertificate(certificate);
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public void
    addToGroup(Group group)
  {
    // Default groups are not recorded, since membership in them is already implicit.
    if (manager.getDefaultGroups() != null && manager.getDefaultGroups().contains(group))
      return;
    
    try
      {
	bean.addToGroup(group.getName());
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public void
    removeFromGroup(Group group)
  {
    try
      {
	// No default-group check here, so removing a default group only removes a stored name, if any,
	// and isMemberOf still reports membership.
	bean.removeFromGroup(group.getName());
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  public Set getGroups()
  {
    Set groups = null;
    // Returned even when the bean has no groups, so callers get an empty set, never null.
    Set result = new HashSet();
    try
      {
	groups = bean.getGroups();

	if (groups != null)
	  {
	    for (Iterator iter = groups.iterator(); iter.hasNext();)
	      {
		Object group = iter.next();
		
		// String entries are resolved to Group objects and dropped when the manager does not know
		// them; other non-null entries are kept as they are, and a null entry throws
		// NullPointerException.
		if (group instanceof String)
		  {
		    group = manager.getGroup((String)group);
		    if (group != null)
		      result.add(group);
		  }
		else if (group != null)
		  {
		    result.add(group);
		  }
		else
		  throw new NullPointerException
		    (
		     "EJB groups set contained null instance"
		     );
	      }
	    return result;
	  }
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
    
    return result;
  }
  
  public String getPassword()
  {
    try
      {
	return bean.getPassword();
      }
    catch (RemoteException e)
      {
	throw new RuntimeException
	  (
	   new StringBuffer()
	   .append("RemoteException: ")
	   .append(e.getMessage())
	   .toString()
	   );
      }
  }
  
  /**
   * The manager and bean are dereferenced by the other methods and so must be non-null; a null
   * name is allowed and resolved later by getName.
   */
  public EJBUserWrapper(EJBUserManager manager, String name, EJBUser bean)
  {
    this.manager = manager;
    this.name = name;
    this.bean = bean;
  }
}
