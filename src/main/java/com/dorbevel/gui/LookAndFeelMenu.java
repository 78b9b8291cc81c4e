/*
 * Menu with one LookAndFeelAction for each installed look-and-feel, then one for each entry of the
 * optional properties, where the key is the menu label and the value names the class. Property
 * entries come in the Hashtable's iteration order, not sorted.
 */
package com.dorbevel.gui;

import java.awt.Component;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.UIManager;

public class LookAndFeelMenu extends JMenu
{
  public LookAndFeelMenu(String title, Component root, Properties properties)
  {
    super(title);

    UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();

    for (int i = 0; i < installedLookAndFeels.length; ++i) {
      // Installed look-and-feels need no extra loader, so their loader path is null.
      add(new LookAndFeelAction(installedLookAndFeels[i], root, null));
    }
    if (properties != null) {
      Iterator iterator = properties.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        // Value is the class name, optionally followed by a comma and a loader path
        String className = (String)entry.getValue();
        String loaderPath = null;
        // Only the first comma splits: "a.B,lib/x.jar" gives class a.B and loader path lib/x.jar,
        // and any later commas stay in the path.
        if (className.indexOf(44) >= 0) {
          loaderPath = className.substring(className.indexOf(44) + 1);
          className = className.substring(0, className.indexOf(44));
        }
        add(new LookAndFeelAction(new UIManager.LookAndFeelInfo((String)entry.getKey(), className), root, loaderPath));
      }
    }
  }
}
