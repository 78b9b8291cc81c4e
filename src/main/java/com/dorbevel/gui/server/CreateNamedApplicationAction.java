/*
 * A menu action that prompts for a name and creates an application with that name through the
 * owning applications node's interactor. Remote failures go to the owner's host error handler, and
 * creation failures appear in an error dialog.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ApplicationsTreeNode;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public final class CreateNamedApplicationAction extends AbstractAction
{
	final ApplicationsTreeNode owner;

	public final void actionPerformed(ActionEvent ae)
	{
		try
		{
			String result = JOptionPane.showInputDialog(null, ServiceConsole.strings
					.getString("askName"), ServiceConsole.strings
					.getString("askName"), JOptionPane.QUESTION_MESSAGE);
			// A null result means the user cancelled the prompt, so nothing is created.
			if (result != null)
			{
				ApplicationsTreeNode.interactorOf(owner).createApplication(result);
			}
		} catch (RemoteException re)
		{
			// The action itself is passed as the source of the error.
			ApplicationsTreeNode.hostOf(owner).handleError(re, this);
		} catch (IOException ie)
		{
			JOptionPane.showMessageDialog(null, ie.getMessage(),
					ServiceConsole.strings.getString("app.createError"),
					JOptionPane.ERROR_MESSAGE);
		} catch (InstantiationException ie)
		{
			// Unlike the I/O case, this failure is also printed to standard error before the
			// dialog.
			ie.printStackTrace();
			JOptionPane.showMessageDialog(null, ie.getMessage(),
					ServiceConsole.strings.getString("app.createError"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	public CreateNamedApplicationAction(ApplicationsTreeNode pOwner, String string)
	{
		// The string becomes the action's menu label.
		super(string);owner = pOwner;
	}
}
