/*
 * Tree cell renderer that picks a renderer for each node from a properties map. The map's keys are
 * RendererKeyed keys or class names, and its values are icon resource paths. On first use, each
 * string entry is turned into a DefaultTreeCellRenderer and stored back into a working copy of the
 * map; icons are cached by path. Nodes without a match fall back to the default renderer of a
 * private JTree. A look-and-feel change resets the working map from the original properties, so
 * renderers are rebuilt.
 */
package com.dorbevel.gui;

import com.dorbevel.RendererKeyed;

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
	protected JTree dummyTree = new JTree();
	/**
	 * Original mappings, never modified, so the working map can be rebuilt and getIconByKey can
	 * read raw paths.
	 */
	private Properties properties;
	/**
	 * Working copy whose String values are replaced in place by built renderers.
	 */
	private Map mappings;
	private Map icons = new HashMap();
	private ClassLoader resourceLoader;

	protected LookAndFeel currentLAF;

	public PropertiesTreeCellRenderer(Properties properties, ClassLoader resourcesLoader)
	{
		this.properties = properties;
		mappings = new HashMap(properties);
		this.resourceLoader = resourcesLoader;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// Reference comparison detects any look-and-feel switch since the last call, including the
		// first call, when currentLAF is still null.
		if(UIManager.getLookAndFeel() != currentLAF)
		{
			currentLAF = UIManager.getLookAndFeel();
			updateUI();
			mappings = new HashMap(properties);
			dummyTree = new JTree();

			Iterator it = mappings.values().iterator();
			while(it.hasNext())
			{
				Object v = it.next();
				if(v instanceof DefaultTreeCellRenderer)
					((DefaultTreeCellRenderer)v).updateUI();
			}
		}
		Class clazz = value.getClass();

		// A RendererKeyed node's own key wins; if that key maps to nothing, lookup continues by
		// class.
		if(value instanceof RendererKeyed)
		{
			RendererKeyed rendererKeyed = (RendererKeyed)value;

			TreeCellRenderer renderer = getRendererFor(rendererKeyed.getKey());

			if(renderer != null)
				return renderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		}

		if (objectClass == null) try { objectClass = Class.forName("java.lang.Object"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());};

		// Walks from the value's class up through its superclasses and takes the first class name
		// with a mapping; java.lang.Object itself is never looked up.
		while (clazz != objectClass)
		{
			if (clazz == null)
				return dummyTree.getCellRenderer().getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			TreeCellRenderer renderer = getRendererFor(clazz.getName());

			if(renderer != null)
				return renderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			clazz = clazz.getSuperclass();
		}

		// No mapping anywhere in the chain, so the private JTree's default renderer is used.
		return dummyTree.getCellRenderer().getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
	}

	protected TreeCellRenderer getRendererFor(String className)
	{
		Object rendererSpec = mappings.get(className);
		Object renderer = rendererSpec;

		if (rendererSpec != null && rendererSpec instanceof String)
		{
			// An optional className+".leaf" entry gives a separate leaf icon; for example,
			// Foo=folder.gif with no Foo.leaf uses folder.gif for leaf, open and closed, while an
			// empty Foo with Foo.leaf=doc.gif sets only the leaf icon.
			Object leafIconSpecObj = mappings.get(className+".leaf");
			String leafIconSpec = leafIconSpecObj==null ? null : leafIconSpecObj.toString();

			// An empty spec with no leaf entry means the plain default renderer, which is not
			// stored back.
			if (rendererSpec.equals("") && leafIconSpec == null)
			{
				renderer = dummyTree.getCellRenderer();
			}
			else
			{
				if (leafIconSpec == null)
				{
					leafIconSpec = rendererSpec.toString();
				}

				DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();

				if (!leafIconSpec.equals(""))
				{
					r.setLeafIcon(loadIcon(leafIconSpec));
				}

				if (!rendererSpec.equals(""))
				{
					ImageIcon icon = loadIcon(rendererSpec.toString());
					r.setOpenIcon(icon);
					r.setClosedIcon(icon);
				}

				// Storing the built renderer makes later lookups for this name skip the string
				// branch.
				mappings.put(className, r);
				renderer = r;
			}
		}

		return (TreeCellRenderer)renderer;
	}

	public ImageIcon loadIcon(String propertyName)
	{
		ImageIcon icon = (ImageIcon)icons.get(propertyName);

		if(icon == null)
		{
			// Falls back to this class's own loader when no resource loader was given.
			ClassLoader cl = resourceLoader != null ? resourceLoader : getClass().getClassLoader();

			URL url = cl.getResource(propertyName);

			// A missing image throws instead of leaving a blank icon; nothing is cached for it, so
			// every retry searches again.
			if (url == null)
				throw new MissingResourceException("The image "+propertyName+" could not be found",propertyName,"");

			icon = new ImageIcon (url);

			icons.put(propertyName, icon);
		}

		return icon;
	}

	public ImageIcon getIconByKey( String key )
	{
		String iconPath = properties.getProperty( key );
		// Reads the original properties, so renderers cached in the working map cannot hide the
		// path.
		if( iconPath == null ) return null;
		return loadIcon( iconPath );
	}

	static Class objectClass;
}
