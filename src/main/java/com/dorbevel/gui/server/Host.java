/*
 * Holds one server entry, either an in-process server or a remote URL with optional credentials,
 * and lazily builds an administration interactor for it. lastAttempt is shared by connect and
 * handleError: a failure stamps it, and for five seconds afterwards connect refuses at once and
 * handleError stays silent. toString renders the entry as a server XML element that writeXml
 * prints and the Host(Node) constructor reads back.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.XmlWritable;
import com.dorbevel.server.ApplicationClientInitialContextFactory;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.RMIInitialContextFactory;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.PasswordAuthentication;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Node;

public class Host extends AbstractDescribable
  implements XmlWritable
{
  protected ApplicationServer server;
  protected String url;
  protected Context context;
  protected PasswordAuthentication authentication;
  protected ApplicationServerInteractor interactor;
  protected long lastAttempt;
  protected boolean savePassword;

  public boolean equals(Object o)
  {
    if ((o instanceof Host)) {
      Host h = (Host)o;
      return ((this.url == null ? h.url == null : this.url.equals(h.url))) && ((this.authentication == null ? h.authentication == null : this.authentication.equals(h.authentication)));
    }

    return false;
  }

  /**
   * Sums the hash codes of the same two fields equals compares, so equal hosts hash alike.
   */
  public int hashCode()
  {
    return (
      this.url == null ? 0 : this.url.hashCode()) + (
      this.authentication == null ? 0 : this.authentication.hashCode());
  }

  /**
   * Returns null without throwing when connect gave up on a SecurityException, so callers can
   * receive a null interactor.
   */
  public ApplicationServerInteractor getInteractor()
    throws RemoteException
  {
    if (this.interactor == null) {
      connect();
    }
    return this.interactor;
  }

  protected void connect()
    throws RemoteException
  {
    if (this.interactor != null) {
      return;
    }

    // Refuse to retry within five seconds of a failed attempt
    if (this.lastAttempt + 5000L > System.currentTimeMillis())
      throw new RemoteException("Unable to connect");
    // A local server needs no naming lookup: the context comes from its default application, or
    // stays null when there is none.
    if (this.server != null) {
      this.context = (this.server.getDefaultApplication() == null ? null : this.server.getDefaultApplication().getNamingContext());
      this.interactor = new ApplicationServerInteractor(new DefaultApplicationServerAdministrator(this.server));
    }
    else
    {
      try
      {
        Hashtable env = new Hashtable();
        env.put("java.naming.provider.url", this.url);
        env.put("dedicated.connection", "true");
        // Principal and credentials are added separately, each only when non-null, so a host with
        // a username but no password sends only the principal.
        if ((this.authentication != null) && (this.authentication.getUserName() != null)) {
          env.put("java.naming.security.principal", this.authentication.getUserName());
        }
        if ((this.authentication != null) && (this.authentication.getPassword() != null)) {
          env.put("java.naming.security.credentials", new String(this.authentication.getPassword()));
        }
        ApplicationClientInitialContextFactory.ensureCredentials(env);

        this.context = new RMIInitialContextFactory().getInitialContext(env);
        ApplicationServerAdministrator ba = (ApplicationServerAdministrator)this.context.lookup("java:comp/ServerAdministrator");

        this.interactor = new ApplicationServerInteractor(ba);
      } catch (SecurityException e) {
        JOptionPane.showMessageDialog(null, e.getMessage());
        // A security failure is reported by dialog instead of thrown; stamping lastAttempt makes
        // the next connect within five seconds throw immediately.
        this.lastAttempt = System.currentTimeMillis();
        return;
      } catch (Throwable t) {
        this.context = null;
        throw new OrionRemoteException("Error: " + t.getMessage(), t);
      }
      try
      {
        // Rebuilds authentication from the principal and credentials in the connected context's
        // environment; if that environment cannot be read, the previous authentication stays.
        Hashtable env = this.context.getEnvironment();
        String password = (String)env.get("java.naming.security.credentials");
        this.authentication = new PasswordAuthentication((String)env.get("java.naming.security.principal"), password == null ? null : password.toCharArray());
      }
      catch (NamingException ex)
      {
      }
    }
  }

  public void setUrl(String s) {
    // Normalises the URL to end with a slash, e.g. "host:1099" becomes "host:1099/"; null is
    // stored as is.
    if (s != null && !s.endsWith("/")) s = s + '/';
    this.url = s;
  }

  public String getUrl() {
    return this.url;
  }

  public void setAuthentication(PasswordAuthentication auth) {
    this.authentication = auth;
  }

  /**
   * Shows the error, then resets the enclosing HostTreeNode when withNode is a tree node. Stamping
   * lastAttempt afterwards also makes connect refuse retries for five seconds.
   */
  public void handleError(Throwable t, Object withNode) {
    // Errors within five seconds of the last one are not reported again
    if (this.lastAttempt + 5000L > System.currentTimeMillis()) {
      return;
    }

    JOptionPane.showMessageDialog(null, t.getMessage());

    if ((withNode instanceof TreeNode)) {
      HostTreeNode.resetNode((TreeNode)withNode);
    }
    this.lastAttempt = System.currentTimeMillis();
  }

  public void setSavePassword(boolean savePassword) {
    this.savePassword = savePassword;
  }

  public void writeXml(PrintWriter out, String prefix)
  {
    out.println(prefix + this);
  }

  /**
   * Username and password attributes are written only when savePassword is set, each escaped for
   * XML; otherwise the element carries just the URL, e.g. <server url="host/" />.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<server url=\"" + XMLUtils.escapeXml(this.url) + '"');
    if ((this.authentication != null) && (this.savePassword)) {
      if (this.authentication.getUserName() != null) {
        sb.append(" username=\"");
        sb.append(XMLUtils.escapeXml(this.authentication.getUserName()));
        sb.append('"');
      }
      if (this.authentication.getPassword() != null) {
        sb.append(" password=\"");
        sb.append(XMLUtils.escapeXml(new String(this.authentication.getPassword())));
        sb.append('"');
      }
    }
    sb.append(" />");
    return sb.toString();
  }

  /**
   * A local server returns the named application's own context, or a NamingException when unknown.
   * A remote host needs a prior successful connect: the new context copies this.context's
   * environment, e.g. "host/" plus "shop" gives provider URL "host/shop".
   */
  public Context getContext(String applicationName, ErrorHandler l)
    throws NamingException, InstantiationException
  {
    if (this.server != null) {
      ApplicationContainer container = this.server.getApplication(applicationName, l);
      if (container == null) throw new NamingException("Not such application: " + applicationName);
      return container.getNamingContext();
    }
    Hashtable config = new Hashtable(this.context.getEnvironment());
    String providerUrl = (String)config.get("java.naming.provider.url");
    if (!providerUrl.endsWith("/")) providerUrl = providerUrl + '/';
    config.put("java.naming.provider.url", providerUrl + applicationName);
    config.put("java.naming.factory.initial", "com.dorbevel.server.rmi.RMIInitialContextFactory");
    return new InitialContext(config);
  }

  public void lookupApplication(String name) {
    firePropertyChange(name, null, null);
  }

  public PasswordAuthentication getAuthentication()
  {
    return this.authentication;
  }

  public Host()
  {
  }

  /**
   * Wraps an in-process server; the "<local>" URL is only a label, since connect takes the local
   * branch whenever server is set.
   */
  public Host(ApplicationServer server)
  {
    this.server = server;

    this.url = "<local>";
  }

  /**
   * A missing url attribute is rejected. Either credential attribute turns on savePassword, so
   * credentials read from XML are written back out by toString.
   */
  public Host(Node n)
    throws InstantiationException
  {
    setUrl(XMLUtils.getAttribute(n, "url"));
    if (this.url == null) throw new InstantiationException("No URL specified for <server> tag");
    String username = XMLUtils.getAttribute(n, "username");
    String password = XMLUtils.getAttribute(n, "password");

    if ((username != null) || (password != null))
    {
      this.savePassword = true;
    }if ((username != null) || (password != null))
      setAuthentication(new PasswordAuthentication(username, password == null ? null : password.toCharArray()));
  }
}
