/*
 * Command-line entry point. Given a path, it opens the path as a naming context and starts the
 * assembler for the first deployment descriptor found, then falls back on the file extension and
 * then on asking the user. With -deploy, it instead picks or adds a server in the service console
 * and deploys the file on a separate thread, waiting until it ends.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.ComponentUtils;
import com.dorbevel.ContextUtils;
import com.dorbevel.client.clientassembler.ClientAssembler;
import com.dorbevel.ConnectorAssemblerFrame;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.taglibassembler.TaglibAssembler;
import com.dorbevel.client.webappassembler.WebAppAssembler;
import com.dorbevel.gui.server.AddServerAction;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.ServiceConsoleDocumentFrame;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class AssemblerLauncher
{
  /**
   * Exits with status 0 in every case, including usage errors and cancelled dialogs.
   */
  public static void exit()
  {
    System.exit(0);
  }

  public static void main(String[] args)
  {
    try
    {
        // If the system look and feel can't be set, the default one stays in use.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (final Throwable ignore)
    {
    }

    if (args.length < 1)
    {
      System.err.println("Usage: java -jar assemblerlauncher.jar <path>");

      exit();

      return;
    }

    String path = args[0];

    boolean deploy = false;

    // With -deploy the arguments shift: args[1] is the path, args[2] the optional server and
    // args[3] the optional deployment name.
    if (path.equals("-deploy"))
    {
      if (args.length < 2)
      {
        System.err.println("Usage: java -jar assemblerlauncher.jar -deploy [path] <server URL (optional)> <deployment name (optional)>");

        exit();

        return;
      }

      deploy = true;

      path = args[1];
    }

    try
    {
      // The path is resolved against the working directory and made canonical. On an IOException
      // it stays exactly as given.
      path = new File(
          ClassPathUtils.resolveUrl(new File(".").toURL(), path).getFile()).
          getCanonicalFile()
          .getPath();
    }
    catch (IOException ex)
    {
    }

    // Each class path entry containing "assemblerlauncher.jar" is resolved to its directory, which
    // becomes user.dir; with several matches, the last one wins. The module path was already
    // resolved above, so it stays relative to the original working directory.
    String cp = System.getProperty("java.class.path");

    if (cp != null)
    {
      StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);

      while (st.hasMoreElements())
      {
        String tmp = st.nextToken();

        if (tmp.indexOf("assemblerlauncher.jar") < 0)
          continue;

        try
        {
          URL location = ClassPathUtils.resolveUrl(new File(".").toURL(), tmp);

          location = ClassPathUtils.resolveUrl(location, "");

          System.setProperty("user.dir",
                             new File(location.getFile()).getCanonicalFile().
                             getPath());
        }
        catch (IOException ex)
        {
        }
      }
    }

    File file = new File(path);

    if (deploy)
    {
      try
      {
        String server = null;
        String dep = null;

        if (args.length > 2)
          server = args[2];

        if (args.length > 3)
          dep = args[3];

        // A trailing slash is added, so "srv" becomes "srv/"; names read from existing host nodes
        // are not changed.
        if (server != null && !server.endsWith("/"))
          server += "/";

        ServiceConsole console = ServiceConsole.openConsole(null, false);

        ServiceConsoleDocumentFrame frame = (ServiceConsoleDocumentFrame) console.
            getFirstFrame();

        // When no server is known and none was given, the user is asked to add one before the
        // choice list is built.
        if (frame.getRootNode().getChildCount() == 0 && server == null)
          new AddServerAction(console, "Add Server").actionPerformed(new
              ActionEvent(console, 0, ""));

        // One extra slot holds the "<new server>" entry, so two known hosts give an array of
        // length 3.
        String[] names = new String[frame.getRootNode().getChildCount() + 1];

        for (int i = 0; i < names.length - 1; i++)
        {
          names[i] = frame.getRootNode().getChildAt(i).toString();
        }

        names[names.length - 1] = "<new server>";

        Object name = null;

        if (server == null)
        {
          name = JOptionPane.showInputDialog(null,
              "Select server to deploy to",
              "Select server to deploy to",
              JOptionPane.QUESTION_MESSAGE, null, names,
              null);
        }
        else
          name = server;

        if (name == null)
        {
          exit();
          return;
        }

        HostTreeNode hostNode = null;

        // The new server counts as added only if the root gained exactly one child; that child is
        // taken from index count, the end of the list. Otherwise the launcher exits.
        if (name.equals("<new server>"))
        {
          int count = frame.getRootNode().getChildCount();

          new AddServerAction(console, "Add Server").actionPerformed(new
              ActionEvent(console, 0, ""));

          if (frame.getRootNode().getChildCount() != count + 1)
          {
            exit();
            return;
          }

          hostNode = (HostTreeNode) frame.getRootNode().getChildAt(count);
        }
        else
        {
          for (int i = 0; i < names.length - 1; i++)
          {
            if (frame.getRootNode().getChildAt(i).toString().equals(name.
                toString()))
            {
              hostNode = (HostTreeNode) frame.getRootNode().getChildAt(i);
              break;
            }
          }

          // A server argument matching no existing node name is added as a new server under that
          // name.
          if (hostNode == null)
          {
            int count = frame.getRootNode().getChildCount();

            new AddServerAction(console, "Add Server", (String) name)
                .actionPerformed(new ActionEvent(console, 0, ""));

            if (frame.getRootNode().getChildCount() != count + 1)
            {
              exit();
              return;
            }

            hostNode = (HostTreeNode) frame.getRootNode().getChildAt(count);
          }
        }

        if (hostNode == null)
        {
          exit();
          return;
        }

        // With no interactor, nothing is deployed, but the console resources are still released.
        ApplicationServerInteractor admin = hostNode.getHost().getInteractor();

        if (admin != null)
        {
          Thread thr = new Thread(new ApplicationDeployer(admin, file, dep,
              true, null));

          thr.start();
          // join blocks until deployment finishes, so release runs only afterwards.
          thr.join();
        }

        ComponentUtils.release(0);
      }
      catch (IOException ex)
      {
        JOptionPane.showMessageDialog(
            null, ex.getMessage(), "IO Error",
            JOptionPane.ERROR_MESSAGE);
      }
      catch (InterruptedException ex)
      { //die now, no errors here.
      }

      return;
    }

    Context context = null;

    try
    {
      // If the path can't be opened as a context, the error is printed and the launcher exits.
      context = ContextUtils.openContext(file.toURL(), true);
    }
    catch (IOException ex)
    {
      System.err.println("IO Error: " + ex.getMessage());

      exit();

      return;
    }

    final String[] new_args = new String[]
        { path };

    try
    {
      // Each failed lookup throws a NamingException and passes to the next descriptor:
      // ejb-jar.xml, application.xml, application-client.xml, web.xml, ra.xml, then taglib.tld.
      // The first one found wins, so an archive holding both ejb-jar.xml and web.xml opens in the
      // EJB assembler.
      context.lookup("META-INF/ejb-jar.xml");

      EJBAssembler.main(new_args);
    }
    catch (NamingException ex)
    {
      try
      {
        context.lookup("META-INF/application.xml");

        EARAssembler.main(new_args);
      }
      catch (NamingException ex2)
      {
        try
        {
          context.lookup("META-INF/application-client.xml");

          ClientAssembler.main(new_args);
        }
        catch (NamingException ex3)
        {
          try
          {
            context.lookup("WEB-INF/web.xml");

            WebAppAssembler.main(new_args);
          }
          catch (NamingException ex4)
          {
            try
            {
              context.lookup("META-INF/ra.xml");

              ConnectorAssemblerFrame.main(new_args);
            }
            catch (NamingException ex5)
            {
              try
              {
                context.lookup("META-INF/taglib.tld");

                TaglibAssembler.main(new_args);
              }
              catch (NamingException ex6)
              {
                // Without any descriptor the extension decides; ".jar" is not checked here, so a
                // descriptor-less jar leads to the prompt below.
                if (path.endsWith(".war"))
                {
                  WebAppAssembler.main(new_args);
                }
                else if (path.endsWith(".ear"))
                {
                  EARAssembler.main(new_args);
                }
                else if (path.endsWith(".rar"))
                {
                  ConnectorAssemblerFrame.main(new_args);
                }
                else if (path.endsWith(".tld"))
                {
                  TaglibAssembler.main(new_args);
                }
                else
                {
                  Object name = JOptionPane.showInputDialog(null,
                      "No type of module was found, select type to create.",
                      "",
                      JOptionPane.QUESTION_MESSAGE, null,
                      new
                      String[]
                      {
                      "Application", "EJB-Jar", "Web-Application",
                      "Application-Client", "Connector-Archive", "Tag-Library"}
                      ,
                      "Application");

                  // Cancelling the type prompt exits; the suggested choice is "Application".
                  if (name == null)
                  {
                    exit();
                    return;
                  }

                  String nm = name.toString();

                  if (nm.equalsIgnoreCase("Application"))
                    EARAssembler.main(new_args);
                  else if (nm.equalsIgnoreCase("EJB-Jar"))
                    EJBAssembler.main(new_args);
                  else if (nm.equalsIgnoreCase("Web-Application"))
                    WebAppAssembler.main(new_args);
                  else if (nm.equalsIgnoreCase("Application-Client"))
                    ClientAssembler.main(new_args);
                  else if (nm.equalsIgnoreCase("Connector-Archive"))
                    ConnectorAssemblerFrame.main(new_args);
                  else if (nm.equalsIgnoreCase("Tag-Library"))
                    TaglibAssembler.main(new_args);
                }
              }
            }
          }
        }
      }
    }
  }
}
