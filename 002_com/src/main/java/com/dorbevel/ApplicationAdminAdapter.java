/*
 * Exposes one web application to administration by forwarding each HttpApplicationAdministrator
 * call to one of two objects. Session listing, lookup, attributes and invalidation go to the
 * WebAppContext. Servlet descriptors, the defined servlet paths and the naming context come from
 * the ServerSettings. Both references are set once in the constructor and only read afterwards.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextRemote;
import com.dorbevel.naming.DefaultContextRemote;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.util.Collection;
import java.util.List;

public class ApplicationAdminAdapter implements HttpApplicationAdministrator {
  /**
   * With no container there are no sessions, so an empty array with zero rows is returned instead
   * of calling through.
   */
  public String[][] getSessionIDs() {
    if (container == null)
      return new String[0][2];
    return container.getSessionIds();
  }

  public void setSessionAttribute(String action, String sessionID, Object obj) {
    container.setSessionAttribute(action, sessionID, obj);
  }

  public ApplicationAdminAdapter(WebAppContext container, ServerSettings deployment) {
    this.container = container;
    this.deployment = deployment;
  }

  public void invalidateSessions(Collection sessionIds) {
    container.invalidate(sessionIds);
  }

  public HttpSessionRuntimeInfo getSession(String idStr) {
    if (container == null)
      return null;
    return container.findSession(idStr);
  }

  public ServletDescriptor getServlet(String name) {
    return deployment.findServlet(name, true);
  }

  public List getDefinedServlets() {
    return deployment.getPaths();
  }

  protected WebAppContext container;
  protected ServerSettings deployment;

  /**
   * Each call wraps the deployment's JNDI context in a new DefaultContextRemote; the result is
   * null when the settings carry no context.
   */
  public ContextRemote getFileContext() {
    if (deployment.getJndiContext() == null)
      return null;
    return new DefaultContextRemote(deployment.getJndiContext());
  }
}
