/*
 * Represents one connection to an application server, either in-process around an
 * ApplicationServer with url "<local>", or remote by URL with optional credentials. connect builds
 * the naming context and the ApplicationServerInteractor lazily and only once, and getInteractor
 * triggers it. lastErrorTime throttles error dialogs to one per five seconds and makes connect
 * refuse attempts within five seconds of a recorded error. The XML form is the single <server>
 * element built by toString, which the Node constructor reads back.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.HostTreeNode;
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

public class ServerConnection extends AbstractDescribable
  implements XmlWritable
{
  protected ApplicationServer server;
  protected String url;
  protected Context context;
  protected PasswordAuthentication credentials;
  protected ApplicationServerInteractor interactor;
  protected long lastErrorTime;

  protected boolean includeCredentials;

  public void showError(Throwable validationMessage, Object parent)
  {
    // Example: after an error shown at t=1000 ms, one at 4000 ms is dropped and one at 7000 ms is
    // shown.
    if (lastErrorTime + 5000 > System.currentTimeMillis())
      return;

    JOptionPane.showMessageDialog(null, validationMessage.getMessage());

    if (parent instanceof TreeNode)
      HostTreeNode.resetNode( (TreeNode) parent);

    lastErrorTime = System.currentTimeMillis();
  }

  public void setIncludeCredentials(boolean is)
  {
    this.includeCredentials = is;
  }

  /**
   * In-process, it returns the named application's component context. Remotely, it copies the
   * environment of the context set by connect, appends the application name to the provider URL
   * (adding a slash if needed) and opens a new RMI context; connect must therefore have run first.
   */
  public Context getApplicationContext(String appName, ErrorHandler er)
    throws NamingException, InstantiationException
  {
    if (server != null)
    {
      ServerApplication app = server.findApplication(appName, er);

      if (app == null)
        throw new NamingException("Not such application: " + appName);

      return app.getComponentContext();
    }
    else
    {
      // Try to create an instance of the RMI context for this
      // application
      Hashtable props = new Hashtable(context.getEnvironment());
      String url = (String) props.get("java.naming.provider.url");

      if (!url.endsWith("/"))
        url += "/";

      url += appName;

      props.put("java.naming.provider.url", url);
      props.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");

      return new InitialContext(props);
    }
  }

  /**
   * Username and password are written only when includeCredentials is set, and the password is
   * written as plain attribute text.
   */
  public String toString()
  {
    StringBuffer status = new StringBuffer();
    status.append("<server url=\"" + XMLUtils.escape(url) + "\"");

    if (credentials != null && includeCredentials)
    {
      if (credentials.getUserName() != null)
      {
        status.append(" username=\"");
        status.append(XMLUtils.escape(credentials.getUserName()));
        status.append('"');
      }

      if (credentials.getPassword() != null)
      {
        status.append(" password=\"");
        status.append(XMLUtils.escape(new String(credentials.getPassword())));
        status.append('"');
      }
    }

    status.append(" />");

    return status.toString();
  }

  public ServerConnection()
  {
  }

  /**
   * Combines the same two fields that equals compares, so equal connections give equal hashes.
   */
  public int hashCode()
  {
    return ((url == null) ? 0 : url.hashCode()) +
           ((credentials == null) ? 0 : credentials.hashCode());
  }

  public ServerConnection(ApplicationServer server)
  {
    this.server = server;
    this.url = "<local>";
  }

  /**
   * The URL gets a trailing slash. If either attribute is present, credentials are created and
   * will also be written back; a missing password becomes a null char array.
   */
  public ServerConnection(Node node)
    throws InstantiationException
  {
    this.setUrl(XMLUtils.getAttribute(node, "url"));

    if (url == null)
      throw new InstantiationException("No URL specified for <server> tag");

    String username = XMLUtils.getAttribute(node, "username");
    String password = XMLUtils.getAttribute(node, "password");

    if (username != null || password != null)
      includeCredentials = true;

    if (username != null || password != null)
      this.setCredentials(new PasswordAuthentication(username,
        (password == null) ? null : password.toCharArray()));
  }

  public void setCredentials(PasswordAuthentication username)
  {
    this.credentials = username;
  }

  public PasswordAuthentication getCredentials()
  {
    return credentials;
  }

  public void setUrlWithoutCredentials(String strUrl)
  {
    // Fires a property change with the given string and two nulls; the url field itself is left as
    // it is.
    firePropertyChanged(strUrl, null, null);
  }

  public boolean equals(Object o)
  {
    if (o instanceof ServerConnection)
    {
      ServerConnection rhs = (ServerConnection) o;

      return
        ((url == null) ? (rhs.url == null) : url.equals(rhs.url)) &&
        ((credentials == null) ?
        (rhs.credentials == null) : credentials.equals(rhs.credentials));
    }

    return false;
  }

  /**
   * Example: "host:1234" is stored as "host:1234/"; null stays null.
   */
  public void setUrl(String url)
  {
    if (url != null && !url.endsWith("/"))
      url = url + "/";

    this.url = url;
  }

  public String getUrl()
  {
    return url;
  }

  public void writeXml(PrintWriter w, String tabs)
  {
    w.println(tabs + this);
  }

  public ApplicationServerInteractor getInteractor()
    throws RemoteException
  {
    if (interactor == null)
    {
      connect();
    }

    return interactor;
  }

  /**
   * Returns at once when already connected. In-process, it wraps the local server in a default
   * administrator. Remotely, it builds a naming environment from the URL and credentials, opens an
   * RMI context and looks up the server administrator through it.
   */
  protected void connect() throws RemoteException
  {
    if (interactor != null)
      return;

    // Refuses to try again within five seconds of a recorded error, without showing a dialog.
    if (lastErrorTime + 5000 > System.currentTimeMillis())
    {
      throw new RemoteException("Unable to connect");
    }

    if (server != null)
    {
      this.context = server.getDefaultApplication().getComponentContext();
      interactor = new ApplicationServerInteractor(new
        DefaultApplicationServerAdministrator(server));

      return;
    }
    else
    {
      try
      {
        Hashtable props = new Hashtable();
        props.put("java.naming.provider.url", url);
        // Flagged as a dedicated connection in the naming environment passed to the context
        // factories.
        props.put("dedicated.connection", "true");

        if (credentials != null && credentials.getUserName() != null)
          props.put("java.naming.security.principal", credentials.getUserName());

        if (credentials != null && credentials.getPassword() != null)
          props.put("java.naming.security.credentials", new String(credentials.getPassword()));

        ApplicationClientInitialContextFactory.prepareEnvironment(props);

        context =
          new RMIInitialContextFactory().
          getInitialContext(props);

        ApplicationServerAdministrator admin = (ApplicationServerAdministrator) context.lookup(
          "java:comp/ServerAdministrator");

        interactor = new ApplicationServerInteractor(admin);
      }
      catch(SecurityException e)
      {
        javax.swing.JOptionPane.showMessageDialog(null, e.getMessage());
        // Only a SecurityException records the time, so a rejected login blocks reconnects for
        // five seconds; other failures are wrapped and can be retried at once.
        lastErrorTime = System.currentTimeMillis();
        context = null;
        throw new RemoteException("Unable to connect", e);
      }
      catch(Throwable t)
      {
        context = null;
        throw new OrionRemoteException("Error: " + t.getMessage(), t);
      }

      try
      {
        // After a successful connection, the credentials are replaced by those in the context's
        // environment; if reading it fails, the old credentials stay.
        Hashtable h = context.getEnvironment();
        String password = (String) h.get("java.naming.security.credentials");
        credentials = new PasswordAuthentication((String) h.get("java.naming.security.principal"), (password == null) ? null : password.toCharArray());
      }
      catch(NamingException nex)
      {
      }
    }
  }
}
