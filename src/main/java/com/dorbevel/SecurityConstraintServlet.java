package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpSession;
import com.dorbevel.server.http.deployment.ResourceCollection;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.net.PasswordAuthentication;
import java.util.Iterator;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The access controller of a web-app. A path that an auth-constraint of the descriptor covers
 * passes only for a user in one of its roles (a group of that name): the user of the request, of
 * its session, or the one whose credentials the web-app's authenticator reads (BASIC), checked
 * against the web-app's users. Else it throws SecurityException, which the request worker answers
 * through the authenticator.
 */
public class SecurityConstraintServlet extends GenericServlet
{
  protected WebAppContext application;

  public SecurityConstraintServlet(WebAppContext application)
  {
    this.application = application;
  }

  public void service(ServletRequest req, ServletResponse res)
  {
    DorbevelHttpServletRequest request = (DorbevelHttpServletRequest) req;
    List roles = findRoles(request.requestPath.toString());
    if (roles == null)
      return;
    User user = request.user;
    DorbevelHttpSession session = (DorbevelHttpSession) request.getSession(false);
    if (user == null && session != null)
      user = session.user;
    if (user == null)
    {
      PasswordAuthentication credentials = application.denyHandler.getAuthentication(request);
      if (credentials != null)
      {
        user = application.getUserManager().getUser(credentials.getUserName());
        if (user != null && !user.authenticate(new String(credentials.getPassword())))
          user = null;
      }
    }
    for (Iterator i = roles.iterator(); user != null && i.hasNext(); )
    {
      com.dorbevel.security.Group group = application.getUserManager().getGroup((String) i.next());
      if (group != null && user.isMemberOf(group))
      {
        request.user = user;
        return;
      }
    }
    throw new SecurityException("Access to " + request.requestPath + " denied");
  }

  /**
   * The roles of the auth-constraints whose URL patterns cover the path; null if none does.
   */
  protected List findRoles(String path)
  {
    List roles = null;
    for (Iterator c = application.appDescriptor.getMimeMappings().iterator(); c.hasNext(); )
    {
      SecurityConstraint constraint = (SecurityConstraint) c.next();
      for (Iterator r = constraint.getResourceCollections().iterator(); constraint.hasAuthConstraint() && r.hasNext(); )
      {
        for (Iterator p = ((ResourceCollection) r.next()).getUrlPatterns().iterator(); p.hasNext(); )
        {
          String pattern = (String) p.next();
          if (pattern.equals(path) || pattern.endsWith("/*") && (path + '/').startsWith(pattern.substring(0, pattern.length() - 1))
              || pattern.startsWith("*.") && path.endsWith(pattern.substring(1)))
          {
            if (roles == null)
              roles = new java.util.ArrayList();
            roles.addAll(constraint.listNames());
          }
        }
      }
    }
    return roles;
  }
}
