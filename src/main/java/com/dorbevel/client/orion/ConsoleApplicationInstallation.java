/*
 * Installs an enterprise archive on a server through an ApplicationServerAdministrator. run checks
 * the file and reads its bytes, then opens and loads the archive locally. It asks the
 * administrator for an installation and initialises it with the deployment name and settings. It
 * then overlays a deployment descriptor taken from the options or from the server's current
 * settings, and sends the serialized deployment back through finish. The object is also the
 * instruction source the administrator calls back into: warnings and fatal errors go to standard
 * error. Every failure prints one message and ends run without throwing.
 */
package com.dorbevel.client.orion;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationInstallationInstructionSource;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/*
 * This class installs an EAR file into a Server
 */
public class ConsoleApplicationInstallation implements ApplicationInstallationInstructionSource
{
  private ApplicationServerAdministrator administrator;
  private String archivePath;
  private String deploymentName;
  private String applicationName;
  private boolean pedantic;
  /**
   * Passed unchanged to installation.init and read for "autoCreateTables"; may be null.
   */
  private Map settings;
  private boolean propagateToCluster;
  /**
   * Extra entries for finish; run removes its "<main>" entry, so the caller's map is changed.
   */
  private Map options;

  public void warning(String s) { System.err.println("Warning: "+s); }

  public void fatalError(String s) { System.err.println("Fatal Error: "+s); }

  /**
   * Arguments are ignored; each call returns a new empty map.
   */
  public Map getInitialInfo(String scratchPath, Set eventListeners)
  {
    return new HashMap();
  }

  public void run()
  {
    File archive = new File(archivePath);
    if (!archive.exists())
    {
      System.err.println("Unable to find archive "+archivePath);
      return;
    }
    if (archive.isDirectory())
    {
      System.err.println(archivePath+" was a directory, not an archive");
      return;
    } 
    byte [] bytes;
    try
    {
      // The whole archive is held in memory because the administrator receives it as bytes.
      bytes = IOUtils.readFileBytes(archive);
    }
    catch (IOException e)
    {
      System.err.println("Error reading archive file "+archive+": "+
                           e.getMessage());
      return;
    }
    
    EnterpriseArchive ear;

    try
    {
      ear = EnterpriseArchive.open(archivePath, archive.toURL(), null, false);

      ear.setParseExternalFiles(false);

      ear.loadConfig();
    }
    catch (IOException e)
    {
      System.err.println("Error reading archive "+archive+": "+
                           e.getMessage());
      return;
    }
    catch (InstantiationException e)
    {
      System.err.println("Error parsing archive "+archive+": "+
                            e.getMessage());
      return;
    }

    try
    {
      // Without an explicit name the file name is used, e.g. "/tmp/shop.ear" installs as
      // "shop.ear".
      ApplicationInstallation installation = administrator.getApplicationInstallation((this.applicationName == null) ? archive.getName() : applicationName, bytes, this);
      
      installation.init(deploymentName, settings);

      Map currentSettings = installation.getCurrentSettings();
    
      // Descriptor precedence: a "<main>" entry in options wins, otherwise the server's current
      // "<main>" setting; with neither, the configuration loaded from the archive stays as is.
      byte [] earBytes = (options == null) ? null : (byte []) options.remove("<main>");

      if (earBytes == null)
      {
        earBytes = (byte []) currentSettings.get("<main>");
      }

      try
      {
        if (earBytes != null)
        {
          if (earBytes != null)
          {
            ear.loadBytes(earBytes, 0, earBytes.length, true);
          }
        }
      }
      catch (SAXException e)
      {
        System.err.println("XML error parsing archive: "+e.getMessage()); 
        return;
      }

      // autoCreateTables changes only when the key is present, and only the exact string "true"
      // enables it, so "TRUE" or "yes" turn it off.
      if ((settings != null) && (settings.containsKey("autoCreateTables")))
      {
        ear.setAutoCreateTables("true".equals(settings.get("autoCreateTables")));
      }

      Map r = new HashMap();

      // Options are copied after the cluster flag and may override it; "<main>" is put last so the
      // freshly serialized deployment is what finish receives.
      if (propagateToCluster) r.put("<propagate-to-cluster>", Boolean.TRUE);

      if (options != null) r.putAll(options);

      Map returnMap = null;

      r.put("<main>", ear.serializeDeployment());
      
      returnMap = installation.finish(r);
      

      // The server's reply is shown only through its "output" entry.
      System.out.println(returnMap.get("output"));

    } 
    catch (IOException e)
    {
      System.err.println("Communication error: "+e.getMessage());
      return;
    }
    catch (InstantiationException e)
    {
      System.err.println("Error instantiating application: "+e.getMessage());
      return;
    }
  }

  public ConsoleApplicationInstallation(ApplicationServerAdministrator aa, 
                                        String deploymentName, 
                                        String archivePath, 
                                        boolean pedantic,
                                        String applicationName,
                                        Map options, 
                                        Map settings, 
                                        boolean propagateToCluster)
  {
    this.administrator = aa;

    this.deploymentName = deploymentName;

    this.archivePath = archivePath;

    this.pedantic = pedantic;
    
    this.applicationName = applicationName;

    this.settings = settings;
    this.propagateToCluster = propagateToCluster;
    this.options = options;
  }
}
