/*
 * Represents one deployed application as a tree node that fills in its children only when first
 * needed. The first of getChildCount, getChildAt, createPopupMenu or getInteractor to run calls
 * loadChildren. It looks up the application's naming context and interactor, then builds a child
 * node for each module, plus an interactor node, a users resource node and a context directory
 * node. tick, also called when the interactor reports a "modules" change, drops the interactor and
 * children and tells the tree listener the structure changed, so the next query reloads. The popup
 * menu offers restart, redeploy, uninstall, archive download, reassembly, refresh and creation of
 * client, EJB and web modules.
 */
package com.dorbevel.gui.server;

import com.dorbevel.TreeNodeAdapter;
import com.dorbevel.ApplicationDeployer;
import com.dorbevel.ApplicationClientTreeNode;
import com.dorbevel.BeanItem;
import com.dorbevel.ComponentUtils;
import com.dorbevel.ContextDirectoryNode;
import com.dorbevel.EJBPackageNode;
import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.FileContextAdapter;
import com.dorbevel.HttpApplicationTreeNode;
import com.dorbevel.InteractionHandler;
import com.dorbevel.InteractorNode;
import com.dorbevel.MenuProvider;
import com.dorbevel.ResourceNode;
import com.dorbevel.TickListener;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.gui.RefreshAction;
import com.dorbevel.gui.server.client.ApplicationClientInteractor;
import com.dorbevel.gui.server.client.CreateApplicationClientAction;
import com.dorbevel.gui.server.ejb.CreateEJBPackageAction;
import com.dorbevel.gui.server.ejb.EJBPackageInteractor;
import com.dorbevel.gui.server.http.CreateWebAppAction;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ApplicationTreeNode
		extends TreeNodeAdapter
		implements MenuProvider, TickListener, PropertyChangeListener,
		BeanItem
{
	private Host host;
	private ApplicationServerInteractor serverInteractor;
	private ApplicationInteractor interactor;
	private String appName;
	private String displayName;
	private Context context;
	/**
	 * Stays null until loadChildren builds it, and tick sets it back to null.
	 */
	private List children;
	/**
	 * The constructor makes this non-null, and it is handed to the HTTP, interactor and context
	 * child nodes.
	 */
	private TreeModelListener listener;

	public String toString()
	{
		return displayName;
	}

	/**
	 * interactor doubles as the "already loaded" flag. A NamingException from the context lookup
	 * is rethrown wrapped in OrionRemoteException with the same message and cause.
	 */
	protected void loadChildren()
			throws RemoteException, InstantiationException
	{
		// A non-null interactor means loading already happened, and only tick clears it.
		if (interactor != null)
		{
			// Already done //
			return;
		}
		try
		{
			context = host.getContext(appName, new InteractionHandler(
					ComponentUtils.findParentComponent(this)));
		} catch (NamingException e)
		{
			throw new OrionRemoteException(e.getMessage(), e);
		}
		// This is set before the child list is built, so after this point loadChildren returns
		// early until tick runs, even if the module listing below fails partway.
		interactor = serverInteractor.getApplication(appName,
				new InteractionHandler(ComponentUtils.findParentComponent(this)));
		children = new ArrayList();
		try
		{
			Map m = interactor.getModules(new InteractionHandler(ComponentUtils.findParentComponent(this)));

			// Each module is matched on its interactor type, and a module of any other type is
			// only printed to standard error and gets no child node.
			for (Iterator i = m.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry en = (Map.Entry) i.next();
				String name = (String) en.getKey();
				if (en.getValue() instanceof EJBPackageInteractor)
				{
					children.add(new EJBPackageNode(this, name,
							(EJBPackageInteractor) en.getValue()));
				} else if (en.getValue() instanceof HttpApplicationInteractor)
				{
					children.add(new HttpApplicationTreeNode(listener, this, name,
							(HttpApplicationInteractor) en.getValue()));
				} else if (en.getValue() instanceof ApplicationClientInteractor)
				{
					children.add(new ApplicationClientTreeNode(this, name,
							(ApplicationClientInteractor) en.getValue()));
				} else
				{
					System.err.println(ServiceConsole.strings
							.getString("unknown")
							+ ": " + en.getValue());
				}
			}

			// The context directory node is created first but added last, so the child order is
			// the modules in map iteration order, then the interactor node, the users resource,
			// and the context.
			ContextDirectoryNode cdn = new ContextDirectoryNode(listener, this, new ContextContainer(context), null);
			cdn.setName("Context");

			children.add(new InteractorNode(listener, this, interactor ));

			children.add(new ResourceNode(this, interactor.getUsers()));

			children.add(cdn);

			// Registers for change events so that propertyChange can reset the node when the
			// modules change.
			interactor.addChangeListener(this);
		} catch (InstantiationException ie)
		{
			// These errors are shown in a dialog and not rethrown, leaving whatever children were
			// added so far.
			JOptionPane.showMessageDialog(ComponentUtils.findParentComponent(this),
					ie.getMessage(), ServiceConsole.strings
					.getString("configError"), JOptionPane.ERROR_MESSAGE);
		} catch (NamingException ne)
		{
			JOptionPane.showMessageDialog(ComponentUtils.findParentComponent(this),
					ne.getMessage(), ServiceConsole.strings
					.getString("namingError"), JOptionPane.ERROR_MESSAGE);
		}
	}

	// TreeNode implementation //

	public int getChildCount()
	{
		// Load failures go to the host's error handler, and the count falls back to 0 when
		// children were never built.
		try
		{
			loadChildren();
		} catch (RemoteException re)
		{
			host.handleError(re, this);
		} catch (InstantiationException ie)
		{
			host.handleError(ie, this);
		}
		int rv = 0;
		if (children != null)
		{
			rv = children.size();
		}
		return rv;
	}

	public TreeNode getChildAt(int i)
	{
		try
		{
			loadChildren();
		} catch (RemoteException re)
		{
			host.handleError(re, this);
		} catch (InstantiationException ie)
		{
			host.handleError(ie, this);
		}
		// Returns null if loading failed, and an index outside the list makes List.get throw
		// IndexOutOfBoundsException.
		return (children == null) ? null : (TreeNode) children.get(i);
	}

	// Assembler API //

	public JPopupMenu createPopupMenu(Object[] sel)
	{
		// Loading first makes sure the interactor field is set before the create actions at the
		// bottom of the menu read it.
		try
		{
			loadChildren();
		} catch (RemoteException re)
		{
			host.handleError(re, this);
		} catch (InstantiationException ie)
		{
			host.handleError(ie, this);
		}
		JPopupMenu p = new JPopupMenu(appName);

		p.add(ComponentUtils
				.createMenuItem(ServiceConsole.strings.getString("restart"),
						AssemblerPanel.iconRenderer.getPropertyIcon("redo"), new AbstractAction(
						ServiceConsole.strings.getString("restart"))
				{
					public final void actionPerformed(ActionEvent ae)
					{
						try
						{
							// interactorOf reloads through getInteractor, so this still works if a
							// tick has cleared the node after the menu opened.
							interactorOf(ApplicationTreeNode.this).getAdministrator().restart();
						} catch (RemoteException re)
						{
							// Inside the anonymous action, "this" is the action, not the node.
							hostOf(ApplicationTreeNode.this).handleError(re, this);
						} catch (InstantiationException ie)
						{
							JOptionPane.showMessageDialog(null, ie
									.getMessage(), ServiceConsole.strings
									.getString("app.restartError"),
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}));

		p.add(ComponentUtils
				.createMenuItem(ServiceConsole.strings.getString("app.redeploy"),
						AssemblerPanel.iconRenderer.getPropertyIcon("deployApplication"),
						new AbstractAction(ServiceConsole.strings
								.getString("app.redeploy"))
						{
							public final void actionPerformed(ActionEvent ae)
							{
								AssemblerDocumentFrame df = Assembler.getFrameOfNode(ApplicationTreeNode.this);
								// Deployment runs on a new thread so the event thread stays free,
								// and the assembler argument is null when the node is not inside a
								// document frame.
								new Thread(new ApplicationDeployer(serverInteractorOf(ApplicationTreeNode.this), null, nameOf(ApplicationTreeNode.this), false, df == null ? null : df.getAssembler())).start();
							}
						}));

		p.add(ComponentUtils
				.createMenuItem(ServiceConsole.strings.getString("app.uninstall"),
						AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new AbstractAction(
						ServiceConsole.strings.getString("app.uninstall"))
				{
					public final void actionPerformed(ActionEvent ae)
					{
						try
						{
							// YES uninstalls with true, NO uninstalls with false, and Cancel or
							// closing the dialog does nothing.
							int choice = JOptionPane
									.showConfirmDialog(null, ServiceConsole.strings
											.getString("askDeleteFiles"),
											ServiceConsole.strings
											.getString("askDeleteFiles"),
											JOptionPane.YES_NO_CANCEL_OPTION);
							if ((choice == JOptionPane.YES_OPTION)
									|| (choice == JOptionPane.NO_OPTION))
								interactorOf(ApplicationTreeNode.this)
										.uninstall(choice == JOptionPane.YES_OPTION);
						} catch (RemoteException | InstantiationException e)
						{
							hostOf(ApplicationTreeNode.this).handleError(e, this);
						}
					}
				}));

		p.add(ComponentUtils
				.createMenuItem(ServiceConsole.strings.getString("app.getDeployedArchive"),
						AssemblerPanel.iconRenderer.getPropertyIcon("import"), new AbstractAction(
						ServiceConsole.strings
								.getString("app.getDeployedArchive"))
				{
					public final void actionPerformed(ActionEvent ae)
					{
						try
						{
							// The archive is downloaded before the save dialog opens, so a
							// cancelled save still costs the transfer.
							byte[] barr = interactorOf(ApplicationTreeNode.this).getAdministrator()
									.getDeployedArchive();

							JFileChooser chooser = new JFileChooser();
							// The chooser opens in the folder of the last saved archive, if one
							// was saved.
							if (ComponentUtils.logDirectory != null)
								chooser.setCurrentDirectory(ComponentUtils.logDirectory
										.getParentFile());

							chooser
									.setFileFilter(new ExtensionFileFilter(
											"Enterprise Application Archive", new String[]
											{".ear", "application.xml"}, true));

							if (chooser.showSaveDialog(null)
									!= chooser.APPROVE_OPTION)
								return;

							File f = chooser.getSelectedFile();
							// Append ".ear" when the file name has no extension
							if (!f.getPath().endsWith(".ear")
									&& (f.getPath().lastIndexOf(
											File.separatorChar) > f
											.getPath()
											.lastIndexOf('.')))
							{
								// For example, "/tmp/app" has its last separator after its last
								// dot (-1), so it becomes "/tmp/app.ear", while "/tmp/app.zip" is
								// kept as is.
								f = new File(f.getPath() + ".ear");
							}
							// Remembers the chosen file so the next chooser starts in its folder.
							ComponentUtils.logDirectory = f;

							// The finally block closes the stream even when the write fails.
							FileOutputStream fos = new FileOutputStream(f);
							try
							{
								fos.write(barr);
							} finally
							{
								fos.close();
							}
						} catch (RemoteException re)
						{
							hostOf(ApplicationTreeNode.this).handleError(re, this);
						} catch (IOException e)
						{
							JOptionPane.showMessageDialog(null, e
									.getMessage(), ServiceConsole.strings
									.getString("ioError"),
									JOptionPane.ERROR_MESSAGE);
						} catch (Throwable e)
						{
							// This catches every other failure, including the
							// InstantiationException that interactorOf can throw.
							JOptionPane.showMessageDialog(null, e
									.getMessage(), ServiceConsole.strings
									.getString("app.getDeployedArchiveError"),
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}));

		p.add(ComponentUtils.createMenuItem(ServiceConsole.strings.getString("app.reassemble"),
				AssemblerPanel.iconRenderer.getPropertyIcon("refresh"), new AbstractAction(ServiceConsole
				.strings.getString("app.reassemble"))
		{
			public final void actionPerformed(ActionEvent ae)
			{
				try
				{
					// A NoInitialContextException from this chain is reported as a non-standard
					// application that cannot be reassembled.
					new EARAssembler(ApplicationTreeNode.this.toString(), new FileContextAdapter(interactorOf(ApplicationTreeNode.this).getAdministrator().getFileContext())).setVisible(true);
				} catch (javax.naming.NoInitialContextException nice)
				{
					JOptionPane.showMessageDialog(null, "Only standard J2EE applications can be reassembled", "Not a standard application", JOptionPane.ERROR_MESSAGE);
				} catch (RemoteException re)
				{
					JOptionPane.showMessageDialog(null, re.getMessage(), ServiceConsole.strings.
							getString("connectionError"), JOptionPane.ERROR_MESSAGE);
				} catch (InstantiationException ie)
				{
					hostOf(ApplicationTreeNode.this).handleError(ie, this);
				}
			}
		}));



		p.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("refresh"),
				new RefreshAction(ServiceConsole.strings.getString("refresh"), this)));

		/*
		assemble app client
		assemble ejb
		assemble web
		 */

		p.addSeparator();
		// Passes the field as loadChildren left it, which is null if loading failed before the
		// interactor was fetched.
		p.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("assembleApplicationClient"),
				new CreateApplicationClientAction(
						ServiceConsole.strings.getString("app.createClient"), this.interactor, ComponentUtils.findParentComponent(this))));

		p.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("assembleEJBJar"),
				new CreateEJBPackageAction(
						ServiceConsole.strings.getString("app.createEJB"), this.interactor, ComponentUtils.findParentComponent(this))));

		p.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("assembleWebApp"),
				new CreateWebAppAction(
						ServiceConsole.strings.getString("app.createWeb"), this.interactor, ComponentUtils.findParentComponent(this))));

		return p;
	}

	// TickListener implementation //

	public void tick()
	{
		// Drops the cached state and unregisters from the interactor, so the next tree query
		// reloads from the server.
		children = null;
		if (interactor != null)
			interactor.removePropertyChangeListener(this);
		interactor = null;
		if (listener != null)
			listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
	}

	/**
	 * Loads on demand, so it either returns the loaded interactor or throws the load failure.
	 */
	public ApplicationInteractor getInteractor()
			throws
			RemoteException,
			InstantiationException
	{
		if (interactor == null)
		{
			loadChildren();
		}
		return interactor;
	}

	/**
	 * Null until loadChildren has looked up the context.
	 */
	public Context getContext()
	{
		return context;
	}

	// Property change listener //

	public void propertyChange(PropertyChangeEvent pe)
	{
		// Only a "modules" change resets the node, and other property changes are ignored.
		if (pe.getPropertyName().equals("modules"))
		{
			tick();
		}
	}

	// BeanItem //

	public String getNodeType()
	{
		return "application";
	}


	// Construction //

	static Host hostOf(ApplicationTreeNode anode)
	{
		return anode.host;
	}

	// Loads the interactor again if it was dropped.
	static ApplicationInteractor interactorOf(ApplicationTreeNode anode) throws RemoteException, InstantiationException
	{
		return anode.getInteractor();
	}

	static ApplicationServerInteractor serverInteractorOf(ApplicationTreeNode anode)
	{
		return anode.serverInteractor;
	}

	static String nameOf(ApplicationTreeNode anode)
	{
		return anode.appName;
	}

	/**
	 * The display name falls back to the application name when null. A null listener throws
	 * NullPointerException after the other fields are assigned.
	 */
	public ApplicationTreeNode(TreeModelListener pListener, TreeNode pParent, Host ah,
			ApplicationServerInteractor asi,
			String name, String pDisplayName)
	{
		super(pParent);
		if (pDisplayName == null)
			pDisplayName = name;
		displayName = pDisplayName;
		host = ah;
		serverInteractor = asi;
		appName = name;
		listener = pListener;
		if (listener == null)
			throw new NullPointerException("listener was null");
	}
}
