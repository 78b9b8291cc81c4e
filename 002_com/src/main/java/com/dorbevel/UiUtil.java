/*
 * Static Swing helpers for the client: tree ancestor searches, menu item and button creation,
 * fonts, alignment, borders, error dialogs, duration formatting and screen centering. It also
 * keeps a static count of active users, managed through acquire and release, that ends the JVM
 * when the count drops back to zero.
 */
package com.dorbevel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.tree.TreeNode;

public class UiUtil {

	/**
	 * Number of acquire calls not yet matched by a release.
	 */
	private static int activeCount;
	public static File homeDir;
	
	/**
	 * Checks the node itself first and then each parent in turn, returning the first node whose
	 * class is ancestType or a subtype; it returns null after passing the root.
	 */
	public static TreeNode findAncestor(TreeNode node, Class ancestType) {
		while (node != null)
		{
			if (ancestType.isAssignableFrom(node.getClass()))
				return node;
			node = node.getParent();
		}
		return null;
	}
	
	public static void showNotImplemented()
	{
		JOptionPane.showMessageDialog(null, "This feature is not yet implemented", "Not implemented", JOptionPane.ERROR_MESSAGE, null);
	}
	
	public static JMenuItem createMenuItem(ImageIcon icon, AbstractAction a)
	{
		// The menu text comes from the action's "Name" value, which is the key Swing actions use
		// for their name.
		return createMenuItem((String) a.getValue("Name"), icon, a);
	}
	
	public static JMenuItem createMenuItem(String name, ImageIcon icon, ActionListener l)
	{
		JMenuItem mi;
		if (icon == null)
			mi = new JMenuItem(name, null);
		else
			mi = new JMenuItem(name, icon);
		mi.addActionListener(l);
		return mi;
	}
	
	/**
	 * Splits ms into days and zero-padded hours, minutes and seconds, printing each unit as its
	 * tens digit followed by its ones digit. For example, 90061000 ms gives 1 day, 25 % 24 = 1
	 * hour, 1501 % 60 = 1 minute and 90061 % 60 = 1 second, which prints as "1 days 01:01:01".
	 */
	public static String formatDuration(long ms)
	{
		int days = (int) (ms / (24 * 60 * 60 * 1000));
		int hours = (int) (ms / (60 * 60 * 1000)) % 24;
		int mins = (int) (ms / (60 * 1000)) % 60;
		int secs = (int) (ms / 1000) % 60;
		return days + " days " + 
			(hours / 10) +
			(hours % 10) + ":" +
			(mins / 10) +
			(mins % 10) + ":" +
			(secs / 10) +
			(secs % 10);
	}

	public static void acquire() {
		activeCount++;		
	}

	/**
	 * The JVM exits with exitCode only when the count falls to exactly zero.
	 */
	public static void release(int exitCode) {
		activeCount--;
		if (activeCount == 0)
			System.exit(exitCode);
	}
	
	public static void fixFieldHeight(JTextField tf)
	{
		tf.setMaximumSize(new Dimension(tf.getMaximumSize().width, tf.getPreferredSize().height));
	}
	
	public static void setHeadingFont(JLabel l)
	{
		l.setFont(l.getFont().deriveFont(Font.BOLD, 20f));
	}

	public static JLabel createHeading(String text)
	{
		JLabel l= new JLabel(text);
		l.setFont(l.getFont().deriveFont(Font.BOLD, 20f));
		setCenterAligned(l);
		return l;
	}
	
	public static void showError(Throwable e, Component parent)
	{
		String title = "General error";
		// RemoteException is tested before IOException because it is a subclass of IOException and
		// would otherwise get the "IO error" title.
		if (e instanceof RemoteException)
			title = "Communication error";
		else if (e instanceof IOException)
			title = "IO error";
		else if (e instanceof InstantiationException)
			title = "Configuration error";
		JOptionPane.showMessageDialog(parent, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);		
	}
	
	/**
	 * Uses the frame's current size, so the frame must already be sized; for example, an 800x600
	 * frame on a 1920x1080 screen is placed at 560,240.
	 */
	public static void centerOnScreen(Frame e)
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		e.setLocation((d.width - e.getSize().width) /2, (d.height - e.getSize().height) /2);		
	}
	
	/**
	 * The new titled border goes outside any existing border, which is kept inside it.
	 */
	public static void addTitledBorder(JComponent c, String title)
	{
		if (c.getBorder() == null)
			c.setBorder(BorderFactory.createTitledBorder(title));
		else
			c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), c.getBorder()));
	}
	
	/**
	 * An alignment X of 0.5 centers the component in a vertical BoxLayout, and the horizontal
	 * alignment centers the text inside labels, buttons and text fields.
	 */
	public static void setCenterAligned(JComponent c)
	{
		c.setAlignmentX(0.5f);
		if (c instanceof JLabel)
			((JLabel) c).setHorizontalAlignment(JLabel.CENTER);
		else if (c instanceof AbstractButton)
			((AbstractButton) c).setHorizontalAlignment(JLabel.CENTER);
		else if (c instanceof JTextField)
			((JTextField) c).setHorizontalAlignment(JLabel.CENTER);	
	}

	/**
	 * Climbs from treeItem to the first ArchiveNodeProvider whose getRootNode is non-null and
	 * returns that frame's getApp value. Providers with a null root frame are passed over, and
	 * null is returned when none is found.
	 */
	public static Component findOwnerComponent(TreeNode treeItem) 
	{
		while (treeItem != null)
		{
			if (treeItem instanceof ArchiveNodeProvider)
			{
				DocumentFrame df = ((ArchiveNodeProvider) treeItem).getRootNode();
				if (df != null)			
					return df.getApp();
			}
			treeItem = treeItem.getParent();
		}
		return null;
	}
	
	public static JButton createButton(String label, ImageIcon icon)
	{
		if (icon == null)
			return new JButton(label);
		else
			return new JButton(label, icon);	
	}
	
	
	

}
