package com.dorbevel;

import com.dorbevel.client.earassembler.EARTreeNode;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Panel displaying an application archive as a tree
 * together with its settings.
 *
 */
public class EARViewerPanel extends DetailTreePanel
	implements TreeSelectionListener
{
	protected ApplicationConfig archive;
	protected JScrollPane scrollPane;
	protected JTable table;
	protected ApplicationSettingsPanel settingsPanel;

	/**
	 * Load ear-archive into tree-structure.
	 *
	 * @param window    the application config of the archive
	 * @exception InstantiationException Not a valid ear-package
	 * @exception IOException error reading ear file
	 */
	public void loadArchive(ApplicationConfig window)
		throws InstantiationException, IOException
	{
		// store local reference to archive
		this.archive = window;

		// prepare tree for loading
		TreeModelChangeListener listener = new TreeModelChangeListener(this.tree);
		// The listener is created before the model and given the model afterwards. The root node
		// needs the listener at construction, and the model needs the root.
		rootNode  = new EARTreeNode(listener, null, archive, null);
		treeModel = new DefaultTreeModel(rootNode);
		listener.setTreeModel(treeModel);

		this.tree.setModel(treeModel);
		this.tree.revalidate();

		// make sure tree gets updated completely
		listener.treeStructureChanged(new TreeModelEvent((Object) rootNode, (TreePath)null));

		// initialize table-view
		SecurityRolesTableModel model = new SecurityRolesTableModel(window, false);
		table = new JTable(model);
		scrollPane = new JScrollPane(table);

		// Built non-writable, so the settings panel shows no tabs.
		settingsPanel = new ApplicationSettingsPanel(false);
		settingsPanel.loadSettings(window);
		showRightComponent(settingsPanel, null);
	}


	/**
	 * Create viewable representation of ear-package.
	 *
	 * @param archive  the application config to show
	 * @exception IOException error reading ear- (or jar-) file
	 */
	public EARViewerPanel(ApplicationConfig archive, boolean enableDnD)
		throws IOException
	{
		super(enableDnD);

		// A failed load shows an error dialog and skips initView, but the panel is still
		// constructed. IOException propagates to the caller.
		try
		{
			loadArchive(archive);
			initView();
		}
		catch (InstantiationException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
		}
	}

	public EARTreeNode getRootNode()
	{
		return (EARTreeNode) super.rootNode;
	}

	protected EntryListenable getRoleSet()
	{
		return archive;
	}

	public void initView()
	{
		super.initView();
	}

	/**
	 * Relies on loadArchive having set rootNode to an EARTreeNode.
	 */
	public void bindContext(Context ctx)
	{
		((EARTreeNode) rootNode).bindContext(ctx);
	}
}
