/*
 * Panel that shows a manifest's Main-Class and Class-Path attributes as two stacked labels, or no
 * labels at all when hideAttributes is true. An attribute that cannot be read or is absent is
 * shown with an empty value.
 */
package com.dorbevel.gui;

import com.dorbevel.ContextEntry;

import java.io.IOException;
import java.util.jar.Attributes;

import javax.naming.NamingException;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ManifestPanel extends JPanel
{
  public ManifestPanel(ContextEntry manifest, boolean hideAttributes)
  {
    // The labels stack vertically.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    if (!hideAttributes) {
      String mainClass = "";
      String classPath = "";

      // Each attribute is read in its own try, so a failure on Main-Class still lets Class-Path
      // show.
      try
      {
        mainClass = manifest.getManifestAttribute(Attributes.Name.MAIN_CLASS);
      }
      catch (NamingException e)
      {
      }
      catch (IOException e) {
      }
      try {
        classPath = manifest.getManifestAttribute(Attributes.Name.CLASS_PATH);
      }
      catch (NamingException e)
      {
      }
      catch (IOException e) {
      }
      // A missing attribute comes back null, and StringBuffer would append it as the word "null".
      if (mainClass == null) {
        mainClass = "";
      }
      if (classPath == null) {
        classPath = "";
      }
      add(new JLabel(new StringBuffer().append("Main-Class: ").append(mainClass).toString()));
      add(new JLabel(new StringBuffer().append("Class-Path: ").append(classPath).toString()));
    }
  }
}
