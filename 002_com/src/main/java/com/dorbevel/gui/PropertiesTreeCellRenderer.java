/*
 * Picks a renderer for each tree node by looking up string keys in a map copied from the given
 * properties. For _lk nodes the value of _ds() is tried first, then the node's class name and each
 * superclass name. If nothing matches, a plain JTree's default renderer is used. String values are
 * icon resource paths that become a DefaultTreeCellRenderer on first use and replace the string in
 * the map, and the icons themselves are cached by path. A look-and-feel change discards the built
 * renderers and rebuilds the fallback tree.
 */
package com.dorbevel.gui;

import com.dorbevel._lk;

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

/**
 * TreeCellRenderer that picks renderers and icons from properties
 * keyed by class name (or by the key of a _lk node).
 */

public class PropertiesTreeCellRenderer
    extends DefaultTreeCellRenderer {
    private Properties properties;
    /**
     * Starts as a copy of properties, and built renderers overwrite their string entries here, so
     * properties keeps the raw paths for rebuilds.
     */
    private Map mappings;
    private Map icons = new HashMap();
    private ClassLoader resourceLoader;
    /**
     * Its default renderer is the fallback, which follows the current look and feel instead of
     * returning this object.
     */
    protected JTree dummyTree = new JTree();
    protected LookAndFeel currentLAF;

    public PropertiesTreeCellRenderer(Properties properties,
				      ClassLoader resourceLoader)
    {
	this.properties   = properties;
	mappings          = new HashMap(properties);
	this.resourceLoader = resourceLoader;
    }

    public Component getTreeCellRendererComponent
	(JTree tree,
	 Object value,
	 boolean sel,
	 boolean expanded,
	 boolean leaf,
	 int row,
	 boolean hasFocus)
    {
	// An identity check detects a newly installed look and feel. Recopying the map forces
	// renderers to be rebuilt from their paths, and renderer objects stored directly in properties
	// get updateUI instead.
	if (UIManager.getLookAndFeel() != currentLAF)
	{
	    currentLAF = UIManager.getLookAndFeel();
	    updateUI();
	    mappings = new HashMap(properties);
	    dummyTree = new JTree();
	    Iterator i = mappings.values().iterator();
	    while (i.hasNext())
	    {
		Object o = i.next();
		if (o instanceof DefaultTreeCellRenderer)
		    ((DefaultTreeCellRenderer) o).updateUI();
	    }
	}
	Class clazz = value.getClass();
	if (value instanceof _lk)
	{
	    _lk mutableTreeNode = (_lk)value;
	    TreeCellRenderer tcr = getRendererForClass
		(mutableTreeNode._ds());
	    if (tcr != null)
		return tcr.getTreeCellRendererComponent
		    (tree, value, sel, expanded, leaf, row, hasFocus);
	}

	// The walk stops before Object, so a mapping keyed by java.lang.Object is never consulted.
	while (clazz != Object.class
	       && clazz != null)
	{
	    TreeCellRenderer tcr = getRendererForClass(clazz.getName());
	    if (tcr != null)
		return tcr.getTreeCellRendererComponent
		    (tree, value, sel, expanded, leaf, row, hasFocus);

	    clazz = clazz.getSuperclass();
	}

	// return default Cell Renderer (not self!)
	return dummyTree.getCellRenderer().getTreeCellRendererComponent
	    (tree, value, sel, expanded, leaf, row, hasFocus);
    }

    protected TreeCellRenderer getRendererForClass(String key)
    {
	Object o = mappings.get(key);
	// Non-string values, meaning renderers already built or stored, are returned as they are. A
	// missing key returns null.
	if (o == null || !(o instanceof String))
	    return (TreeCellRenderer) o;

	// An optional key + ".leaf" entry gives leaves their own icon. For example, "a.B=folder.png"
	// with "a.B.leaf=file.png" gives leaves file.png and open or closed nodes folder.png.
	// "a.B=folder.png" alone uses folder.png for all three, and an empty value with no .leaf entry
	// returns the fallback renderer.
	Object obj = mappings.get(new StringBuffer().append(key).append
				      (".leaf").toString());
	String leafKey = obj == null ? null : obj.toString();
	if (o.equals("") && leafKey == null)
	    return dummyTree.getCellRenderer();
	if (leafKey == null)
	    leafKey = o.toString();
	DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
	if (!leafKey.equals(""))
	    cellRenderer.setLeafIcon(loadIcon(leafKey));
	if (!o.equals(""))
	{
	    ImageIcon icon = loadIcon(o.toString());
	    cellRenderer.setOpenIcon(icon);
	    cellRenderer.setClosedIcon(icon);
	}
	// Storing the built renderer means later lookups return it through the first branch.
	mappings.put(key,cellRenderer);
	return cellRenderer;
    }

    public ImageIcon loadIcon(String iconKey)
    {
	ImageIcon icon = (ImageIcon) icons.get(iconKey);
	if (icon == null)
	{
	    // A path that cannot be found throws MissingResourceException instead of returning null,
	    // so a bad entry fails during rendering.
	    URL iconUrl
		= (resourceLoader != null ? resourceLoader : getClass().getClassLoader()).getResource(iconKey);
	    if (iconUrl == null)
	    {
		throw new MissingResourceException
		    (new StringBuffer().append
		     ("The image ").append
		     (iconKey).append
		     (" could not be found").toString(),
		     iconKey,
		     "");
	    }
	    icon = new ImageIcon(iconUrl);
	    icons.put(iconKey,icon);
	}
	return icon;
    }

    /**
     * Returns null when the key has no entry, but throws like loadIcon when the entry names a path
     * that cannot be found.
     */
    public ImageIcon getIconForProperty(String propertyKey) {
        String fn = properties.getProperty(propertyKey);
	if(fn == null)
	    return null;
        return loadIcon(fn);
    }
}
