/*
 * Menu action named after a look-and-feel. When it fires, it loads that look-and-feel's class,
 * either by plain Class.forName or through a URL class loader built from loaderPath, then
 * instantiates it, installs it with UIManager and refreshes the component tree under root. Every
 * load or install failure it catches is printed and leaves the current look-and-feel in place.
 */
package com.dorbevel.gui;

import com.dorbevel.ClassPathUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.AbstractAction;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LookAndFeelAction extends AbstractAction
{
  protected UIManager.LookAndFeelInfo info;
  protected Component root;
  protected String loaderPath;
  /**
   * Built on the first firing from loaderPath and reused by later firings.
   */
  protected ClassLoader loader;

  public void actionPerformed(ActionEvent event)
  {
    if ((this.loaderPath != null) && (this.loader == null))
    {
      try
      {
        // loaderPath is resolved by ClassPathUtils.resolveUrl against the URL of the working
        // directory.
        this.loader = new URLClassLoader(new URL[] { ClassPathUtils.resolveUrl(new File(".").toURL(), this.loaderPath) });
      }
      catch (IOException e) {
        // On failure loader stays null, so this firing falls back to plain Class.forName and the
        // next firing tries to build the loader again.
        e.printStackTrace();
      }

    }

    try
    {
      Class lafClass;
      if (this.loader == null)
      {
        lafClass = Class.forName(this.info.getClassName()); } else {
        lafClass = Class.forName(this.info.getClassName(), true, this.loader);
      }
      LookAndFeel lookAndFeel = (LookAndFeel)lafClass.newInstance();

      UIManager.setLookAndFeel(lookAndFeel);
      // Components already on screen keep their old UI delegates until the tree under root is
      // updated.
      SwingUtilities.updateComponentTreeUI(this.root);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    catch (InstantiationException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    catch (UnsupportedLookAndFeelException e)
    {
      e.printStackTrace();
    }
  }

  public LookAndFeelAction(UIManager.LookAndFeelInfo info, Component root, String loaderPath)
  {
    // The action's menu text is the look-and-feel's display name.
    super(info.getName());
    this.info = info;
    this.root = root;
    this.loaderPath = loaderPath;
  }
}
