/*
 * Entry point for installation. It loads the server configuration XML, sets the line endings of
 * text files under the working directory to the platform separator, and opens the wizard at the
 * password step. The loaded XMLApplicationServerConfig and a ReservedMarker go to the wizard as
 * the attributes "serverConfig" and "platform", which later steps read. Load or parse failures
 * show an error dialog with no owner window, and the wizard is not shown.
 */
package com.dorbevel.gui.server.installation;

import com.dorbevel.ReservedMarker;
import com.dorbevel.gui.wizard.PanelWizard;
import com.dorbevel.server.XMLApplicationServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class OrionInstallation
{

  public static void launch()
  {
    // The path is relative to the process's working directory.
    runInstallation("config/server.xml");
  }

  public static void runInstallation(String serverConfigPath)
  {
    ReservedMarker platform = new ReservedMarker();
    try
    {
      XMLApplicationServerConfig aServerConfig = new XMLApplicationServerConfig();

      // Loading comes first, so a missing or malformed config stops the run before any file under
      // "." is rewritten.
      aServerConfig.load(new File(serverConfigPath).toURL());

      // Set the line ending to the valid one for the plattform

      new com.dorbevel.client.textcleaner.TextCleaner(new File("."),
        System.getProperty("line.separator"),
        false,
        Arrays.asList(new String[]{".xml", ".html", ".txt", ".tld"}))
        .processFiles();

      Map attributes = new HashMap();

      attributes.put("serverConfig", aServerConfig);
      attributes.put("platform", platform);

      // The "serverConfig" key must match the one EnterPasswordTask reads.
      PanelWizard.showWizard(new EnterPasswordTask(), attributes);
    } catch (IOException e)
    {
      JOptionPane.showMessageDialog(null, e.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
    } catch (InstantiationException e)
    {
      JOptionPane.showMessageDialog(null, e.getMessage(), "Error reading config", JOptionPane.ERROR_MESSAGE);
    } catch (org.xml.sax.SAXException e)
    {
      JOptionPane.showMessageDialog(null, e.getMessage(), "Error parsing config", JOptionPane.ERROR_MESSAGE);
    }
  }
}
