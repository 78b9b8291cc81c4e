/*
 * Drives the deployment of an enterprise application from a Swing client. run, normally on its own
 * thread, settles on an archive file and a deployment name, and loads the ApplicationConfig either
 * from that file or from a deployment already on the server. It then asks the server administrator
 * for an ApplicationInstallation, with this object as its instruction source, restores earlier
 * settings and opens the deployment frames. The installation calls back into warning, fatalError,
 * getInitialInfo, getPreviousData and findResourceLocations. These rely on the installation and
 * previousSettings fields that run fills, and the dialog callbacks block until the Swing event
 * thread has shown them.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.RemoteContext;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationInstallationInstructionSource;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.ResourceFinder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ApplicationDeployer implements ApplicationInstallationInstructionSource, Runnable
{
  public ApplicationServerInteractor interactor;
  public ApplicationServerAdministrator serverAdministrator;
  private ApplicationConfig application;
  public ApplicationInstallation installation;
  public String deploymentName;
  private File file;
  /**
   * Class loader built with no naming contexts; it is passed twice to every EjbDeploymentManager
   * that installEJBs creates.
   */
  private JndiClassLoader classLoader = new JndiClassLoader(getClass().getClassLoader(), new Context[0], null,null);
  /**
   * Settings saved by an earlier installation, keyed by id. It stays null until run reads them
   * from the installation, and getPreviousData answers null until then.
   */
  public Map previousSettings;
  protected String fixedName;
  protected boolean interactive;
  protected AppFrame parent;
  /**
   * Created lazily by findResourceLocations; it maps "url:type" keys to the set returned by the
   * resource finder.
   */
  protected Map resourceLocationCache;
  
  /**
   * The cache key is the url with the type; a later call with the same url and type returns the
   * set from the first call.
   */
  public Set findResourceLocations(String url, byte type)
  throws InstantiationException, RemoteException
  {
    if(resourceLocationCache==null)
      resourceLocationCache = new HashMap();
    // For example, url "lib/a.jar" with type 2 gives the key "lib/a.jar:2". The method needs
    // installation, which only run sets.
    String key = url + ":" + type;
    Set ret = (Set) resourceLocationCache.get(key);
    // A null result is stored too, but it looks the same as a missing entry, so the finder is
    // asked again on the next call.
    if(ret==null)
    {
      ret = installation.getResourceFinder().getLocations(url,type);
      resourceLocationCache.put(key,ret);
    }
    return ret;
  }
  
  public void warning(String message)
  {
    try
    {
      // invokeAndWait blocks this thread until the dialog task has run on the event thread, so
      // this must not be called from that thread. An interrupt ends the wait silently.
      SwingUtilities.invokeAndWait(new WarningDialogTask(this, message));
    }
    catch (InterruptedException ignore)
    {
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }

  public ApplicationDeployer(ApplicationServerInteractor interactor, File file, String initName, boolean interactive, AppFrame parent)
  {
    this.interactor = interactor;
    // The administrator is fetched once here; a later change to the interactor's administrator is
    // not seen.
    this.serverAdministrator = interactor.getAdministrator();
    this.file = file;
    this.fixedName = initName;
    this.interactive = interactive;
    this.parent = parent;
  }

  public void installEJBs()
  throws IOException, InstantiationException
  {
    // Needs application, which only run sets, so this may only be called after run has loaded the
    // configuration.
    Iterator i = application.getEjbModules().iterator();
    EjbModule2 ejbJar;

    while (i.hasNext())
    {
      ejbJar = ((EjbModule2) i.next());
      try
      {
        // Each module gets the naming subcontext named after its jar, under the application's
        // context.
        EjbDeploymentManager manager =
          new EjbDeploymentManager(
            application,
            null,
            ContextUtils.openSubcontext(
              application.getContext(),
              ejbJar.getName(),
              false),
            ejbJar, classLoader, null, true, classLoader);

        EjbDeployerFrame frame = new EjbDeployerFrame(manager, this);

        // The frame is sized to 640x480 only when it has no remembered bounds.
        if (!frame.hasSavedBounds)
          frame.setSize(640, 480);

        frame.show();
      }
      catch (NamingException e)
      {
        // A naming failure ends the loop, so the modules after the failing one get no frame.
        throw new InstantiationException("Error loading ejb-jar " + ejbJar.getName() + ": " + e.getMessage());
      }
    }
  }

  public void handleInstallation(ResourceFinder resourceFinder)
  {
  }

  public byte[] getPreviousData(String id)
  {
    if(previousSettings==null)
      return null;
    // Returns null both when no settings exist and when id has no entry.
    return (byte[]) previousSettings.get(id);
  }

  /**
   * The printed trace comes from a newly created exception, so it shows the call path into
   * fatalError. The dialog is then shown on the event thread while this thread waits.
   */
  public void fatalError(String message)
  {
    (new Exception("Fatal error: " + message)).printStackTrace();

    try
    {
      SwingUtilities.invokeAndWait(new FatalErrorDialogTask(this, message));
    }
    catch (InterruptedException ignore)
    {
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }

  public void run()
  {
    try
    {
      // Only interactive runs ask for a file. The chooser opens in the folder that holds the last
      // used file.
      if (file == null && interactive)
      {
        JFileChooser fileChooser = new JFileChooser();

        if (UiUtil.homeDir != null)
          fileChooser.setCurrentDirectory(UiUtil.homeDir.getParentFile());

        int result = fileChooser.showOpenDialog(null);

        if (result != JFileChooser.APPROVE_OPTION)
          return;

        file = fileChooser.getSelectedFile();
      }
      
      // A path that does not exist counts as no file.
      if(file!=null && !file.exists())
        file = null;

      // Without a file an interactive run stops here, while a non-interactive run goes on and
      // works from the deployment already on the server.
      if (file == null && interactive)
        return;


      // The file is remembered for the next chooser, even when it is null.
      UiUtil.homeDir = file;

      // The whole archive is read into memory and sent to the server as checkSum; without a file
      // it is null.
      byte[] checkSum =
        file == null
          ? null
          : IOUtils.readBytes(file);

      // The name falls back from fixedName to the file name, and then to the literal
      // "deploymentName". A trailing ".ear" is removed, so "shop.ear" gives "shop". A fixedName
      // ends up used unchanged, because name below takes it as it is.
      deploymentName =
        fixedName == null
          ? (file == null ? "deploymentName" : file.getName())
          : fixedName;

      if (deploymentName.endsWith(".ear"))
        deploymentName =
          deploymentName.substring(0, deploymentName.lastIndexOf('.'));

      // Without fixedName the user may edit the proposed name. Cancelling gives null and ends the
      // run.
      Object name =
        fixedName == null
          ? JOptionPane.showInputDialog(
            null, "Enter the name of the application deployment",
            "Enter the name of the application deployment",
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            deploymentName)
          : fixedName;

      if (name == null)
        return;

      deploymentName = name.toString();
      
      ApplicationAdministrator deployment = null;
      
      // A non-interactive run works on an existing application, so the name must already exist on
      // the server.
      if(interactive==false)
      {
        deployment = serverAdministrator.getApplication(deploymentName,null);
        if(deployment==null)
        {          
          JOptionPane.showMessageDialog(
            null,"No deployment named "+deploymentName+" found in the server",
            "Deployment error", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      
      // The else branch runs only when the run is not interactive, because an interactive run
      // without a file has already returned. So deployment is non-null there.
      if (file != null)
        application = ApplicationConfig.openApplication("theApp", file.toURL(), null, false);
      else
      {
        try
        {
          application =
            new ApplicationConfig(
                deploymentName,
                null,
                new RemoteContext(deployment.getFileContext()),
                null,
                false);
        }
        catch (NoInitialContextException e)
        {
          // A deployment whose file context gives no initial naming context is reported as not
          // being an .ear application.
          JOptionPane.showMessageDialog(
            null,"This application is not a standard (.ear) application",
            "Unnable to deploy",JOptionPane.WARNING_MESSAGE);
          return;
        }
      }
        
      application.setParseEnabled(false);
      application.loadConfig();
      
      // The file name and content are null when the run works from the server's copy.
      installation = 
        serverAdministrator.getApplicationInstallation(
          file==null ? null : file.getName(),
          checkSum,
          this);
    
      installation.init(deploymentName.toString(),null);  
      previousSettings = installation.getCurrentSettings();
      if(previousSettings!=null)
      {
        // The "<main>" entry holds the application's configuration bytes from the last
        // installation; they are read over the freshly loaded configuration.
        byte[] data = (byte[]) previousSettings.get("<main>");
        if(data!=null)
          application.readConfig(data,0,data.length,true);
      }
      EarDeployerFrame earFrame = new EarDeployerFrame(application, this, interactor);
      
      if(earFrame.hasSavedBounds==false)
        earFrame.setSize(640,480);
      earFrame.show();      
      // When no parent was supplied, the ear frame becomes the owner of the application frame.
      if(parent==null)
        parent = earFrame;
      
      ApplicationFrame appFrame  = new ApplicationFrame(parent,"Application", application, this, serverAdministrator);
      earFrame.placeFrame(appFrame,null);
      
      
    }
    catch (java.io.IOException e)
    {
      // IO and instantiation failures get a fatal error dialog; any other throwable is only
      // printed.
      e.printStackTrace();
      fatalError("IO Error: " + e.getMessage());
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
      fatalError(e.getMessage());
    } 
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }

  public Map getInitialInfo(String id, Set optionalComponents)
  {
    // The prompt task fills this map on the event thread. The map is returned even if the wait was
    // interrupted, holding whatever had been stored by then.
    HashMap ret = new HashMap();
    try
    {
      SwingUtilities.invokeAndWait(new DeploymentNamePrompt(this,ret));    
    }
    catch (InterruptedException ignore)
    {
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    
    return ret;
  }


}
