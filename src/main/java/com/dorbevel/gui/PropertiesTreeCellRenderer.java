/*
 * Tree cell renderer that picks a renderer for each node from a Properties table. A RenderedNode
 * is looked up by its renderer name, and any value by its class name and then by each superclass
 * name. A string value in the table names an icon resource, and getRenderer turns it on first use
 * into a DefaultTreeCellRenderer whose icons come from loadIcon, caching that renderer in mappings
 * in place of the string. Nodes with no mapping fall back to the renderer of a plain JTree. When
 * the look-and-feel changes, the cached renderers and the fallback tree are discarded so later
 * renders build them again for the new look.
 */
package com.dorbevel.gui;

import com.dorbevel.RenderedNode;

import java.awt.Component;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class PropertiesTreeCellRenderer extends DefaultTreeCellRenderer
{
  protected JTree dummyTree;
  private Properties properties;
  /**
   * Copy of properties in which each string value is swapped for the renderer built from it on
   * first use.
   */
  private Map mappings;
  private Map icons;
  private ClassLoader resourceLoader;
  protected LookAndFeel currentLAF;
  /**
   * Shared by all instances and set on the first render; the walk over superclasses stops when it
   * reaches this class.
   */
  static Class objectArrayClass;

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    // currentLAF starts null, so the first call also takes this branch whenever a look-and-feel is
    // set.
    if (UIManager.getLookAndFeel() != this.currentLAF) {
      this.currentLAF = UIManager.getLookAndFeel();
      updateUI();
      // Copying properties again drops every cached renderer, and the new JTree gives a fallback
      // renderer matching the new look.
      this.mappings = new HashMap(this.properties); this.dummyTree = new JTree();

      // Values that were renderer objects in the properties themselves are updated in place.
      Iterator iterator = this.mappings.values().iterator();
      while (iterator.hasNext()) {
        Object mapping = iterator.next();
        if ((mapping instanceof DefaultTreeCellRenderer)) {
          ((DefaultTreeCellRenderer)mapping).updateUI();
        }
      }
    }

    Object renderer;
    Class valueClass = value.getClass();
    // A RenderedNode's renderer name is tried first; with no mapping for it, the class lookup
    // below still runs.
    if ((value instanceof RenderedNode)) {
      renderer = getRenderer(((RenderedNode)value).getRendererName());
      if (renderer != null) {
        return ((TreeCellRenderer)renderer).getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      }

    }

    // Look for a renderer mapped to the value's class or one of its superclasses
    if (objectArrayClass == null)
      objectArrayClass = loadClassNamed("[Ljava.lang.Object;", false);
    // loadClassNamed returns the component type of Object[], which is java.lang.Object, so Object
    // itself is never looked up; for an ArrayList the keys tried are java.util.ArrayList,
    // java.util.AbstractList and java.util.AbstractCollection, and interfaces are not tried.
    while ((valueClass != objectArrayClass) && (valueClass != null))
    {
      renderer = getRenderer(valueClass.getName());
      if (renderer != null) {
        return ((TreeCellRenderer)renderer).getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      }

      valueClass = valueClass.getSuperclass();
    }
    // Values with no mapping are drawn by the plain JTree's renderer.
    return this.dummyTree.getCellRenderer().getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
  }

  /**
   * Returns null for a key with no mapping.
   */
  protected TreeCellRenderer getRenderer(String key)
  {
    Object mapping = this.mappings.get(key);

    // A string mapping names an icon; it is replaced by a renderer built on first use
    if ((mapping != null) && ((mapping instanceof String))) {
      // An optional key.leaf entry gives a separate leaf icon.
      Object leafMapping = this.mappings.get(new StringBuffer().append(key).append(".leaf").toString());

      String leafIcon = (leafMapping == null) ? null : leafMapping.toString();

      // An empty icon with no leaf icon means the fallback renderer, which is returned without
      // being cached.
      if ((((String)mapping).equals("")) && (leafIcon == null))
      {
        return this.dummyTree.getCellRenderer(); }
      // Without a leaf entry one icon serves leaves too: "a.B"="n.gif" alone sets the leaf, open
      // and closed icons to n.gif, while adding "a.B.leaf"="l.gif" makes only the leaf icon l.gif.
      if (leafIcon == null) {
        leafIcon = mapping.toString();
      }
      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

      if (!leafIcon.equals("")) {
        renderer.setLeafIcon(loadIcon(leafIcon));
      }
      // An empty path leaves that icon at the renderer's default, so "a.B"="" with
      // "a.B.leaf"="l.gif" changes only the leaf icon.
      if (!mapping.equals("")) {
        ImageIcon icon = loadIcon(mapping.toString());

        renderer.setOpenIcon(icon);
        renderer.setClosedIcon(icon);
      }
      // Icons for this key are then loaded once, until the next look-and-feel change rebuilds
      // mappings.
      this.mappings.put(key, renderer);
      mapping = renderer;
    }

    return ((TreeCellRenderer)mapping);
  }

  /**
   * Icons are cached by path and loaded through the resource loader given to the constructor, or
   * this class's class loader when none was given. A missing image throws MissingResourceException.
   */
  public ImageIcon loadIcon(String path)
  {
    ImageIcon icon = (ImageIcon)this.icons.get(path);

    if (icon == null) {
      URL url = (resourceLoader != null ? resourceLoader : getClass().getClassLoader()).getResource(path);

      if (url == null) {
        throw new MissingResourceException(new StringBuffer().append("The image ").append(path).append(" could not be found").toString(), path, "");
      }

      icon = new ImageIcon(url);
      this.icons.put(path, icon);
    }

    return icon;
  }

  /**
   * Reads the original properties, not mappings, so the path is still found after a renderer has
   * replaced it there; a missing key gives null.
   */
  public ImageIcon getPropertyIcon(String key) {
    String path = this.properties.getProperty(key);

    if (path == null) {
      return null;
    }
    return loadIcon(path);
  }

  /**
   * With array false the result is the component type of the named array class; a lookup failure
   * becomes NoClassDefFoundError.
   */
  static Class loadClassNamed(String className, boolean array)
  {
    try
    {
      Class loadedClass = Class.forName(className);

      if (!array) {
        loadedClass = loadedClass.getComponentType();
      }
      return loadedClass;
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private void initFields()
  {
    this.dummyTree = new JTree();
    this.icons = new HashMap();
  }

  public PropertiesTreeCellRenderer(Properties properties, ClassLoader resourceLoader)
  {
    initFields();
    this.properties = properties;
    this.mappings = new HashMap(properties);
    this.resourceLoader = resourceLoader;
  }
}
