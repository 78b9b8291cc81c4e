/*
 * Builds one icon renderer, shared by every tree view that reads it, from an icon properties file.
 * It is created once when the class initializes. The file is looked up through the context class
 * loader first, then through the class loader of java.lang.Object. The panel's own response to
 * tree selection events does nothing, and its tree, split pane and cache fields are left for other
 * code to fill.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.JavaEnvironment;
import com.dorbevel.gui.PropertiesTreeCellRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class AssemblerPanel extends JPanel
implements TreeSelectionListener
{
	/**
	 * Built once at class initialization; holds null if the properties could not be read, because
	 * createIconRenderer catches the IOException and returns null.
	 */
	public static PropertiesTreeCellRenderer iconRenderer = createIconRenderer();

	public List componentFactories;
	public Map panelCache;
	public Object selectedTreeObject;

	/** JTree */
	protected JTree tree;
	/** JTree DefaultTreeModel. */
	protected DefaultTreeModel	treeModel;
	/** TreeNode for tree's root */
	protected TreeNode rootNode;

	protected JSplitPane	splitPane;
	protected JScrollPane	panelScrollPane;

	protected boolean	deployment;

	public static PropertiesTreeCellRenderer createIconRenderer()
	{
		try
		{
			return new PropertiesTreeCellRenderer(loadIconProperties(),
					Thread.currentThread().getContextClassLoader());
		}
		catch(IOException ioe)
		{
			System.err.println("Error, unable to load icons:");
			ioe.printStackTrace();
		}
		return null;
	}

	protected static Properties loadIconProperties()
	throws IOException
	{
		// The boolean property use.j2ee.icons, false by default, chooses j2ee-icons.properties;
		// otherwise icons.properties is read.
		String propertyName = !JavaEnvironment.getBooleanProperty("use.j2ee.icons",
			false) ? "icons.properties" : "j2ee-icons.properties";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		URL url = cl.getResource(propertyName);

		// The context loader lacks the file, so retry through Object's class loader, or through
		// the system class loader when that loader is null.
		if (url == null)
		{
			Class cls = objectClass;
			if (cls == null) try { cls = objectClass = Class.forName("java.lang.Object"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());};
			cl = cls.getClassLoader();
			url = cl != null ? cl.getResource(propertyName) : ClassLoader.getSystemResource(propertyName);
		}

		// A file found nowhere yields empty properties rather than an error, so the renderer then
		// has no mappings.
		if (url == null)
			return new Properties();

		Properties properties = new Properties();
		InputStream is = url.openStream();

		try
		{
			properties.load(is);
		}
		finally
		{
			// Closing in finally releases the stream even when load throws on malformed input.
			is.close();
		}

		return properties;
	}

	public void valueChanged(TreeSelectionEvent e)
	{
	}

	/**
	 * Cached Class for java.lang.Object, filled on first use by loadIconProperties.
	 */
	static Class objectClass;
}
