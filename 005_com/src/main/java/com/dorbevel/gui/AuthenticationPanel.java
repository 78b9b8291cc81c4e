/*
 * Swing form that collects a username, password and optional domain, plus a modal dialog helper
 * that returns all three as one NameTriple. Fields are pre-filled only from non-null arguments,
 * and the grid always reserves three rows, so the third row stays empty when the domain is hidden.
 */
package com.dorbevel.gui;

import com.dorbevel.NameTriple;
import com.dorbevel.client.assembler.AssemblerPanel;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthenticationPanel
extends JPanel
{
	protected JTextField usernameField = new JTextField();
	/**
	 * Declared as JTextField but holds a JPasswordField, so typed characters are masked.
	 */
	protected JTextField passwordField = new JPasswordField();
	protected JTextField domainField = new JTextField();

	public AuthenticationPanel( boolean showDomain )
	{
		this( showDomain, null, null, null );
	}

	public AuthenticationPanel( boolean showDomain, String username, String password, String domain )
	{
		if( username != null ) usernameField.setText( username );
		if( password != null ) passwordField.setText( password );
		if( domain != null ) domainField.setText( domain );
		setLayout( new GridLayout( 3, 2 ) );
		add( new JLabel( "Username" ) );
		add( usernameField );
		add( new JLabel( "Password" ) );
		add( passwordField );
		if( showDomain )
		{
			add( new JLabel( "Domain/Server" ) );
			add( domainField );
		}
	}

	public NameTriple getCredentials()
	{
		// The domain text is read even when its row is hidden, so it then carries only whatever
		// was pre-filled.
		return new NameTriple( usernameField.getText(), passwordField.getText(), domainField.getText() );
	}

	public static NameTriple showLoginDialog( JComponent parent, String username, String password, String domain )
	{
		AuthenticationPanel ap = new AuthenticationPanel( true, username, password, domain );
		JOptionPane dialog = new JOptionPane( ap, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION );
		// The icon comes from the shared assembler renderer under the key addServer; getIconByKey
		// gives null when that key is absent.
		dialog.setIcon( AssemblerPanel.iconRenderer.getIconByKey( "addServer" ) );
		// The dialog is modal. Returns null unless the user chose OK.
		javax.swing.JDialog shown = dialog.createDialog( parent, "" );
		shown.show();
		shown.dispose();
		// Comparing through Integer.equals also covers a null value, which the pane holds after
		// its window is closed without pressing a button.
		if( !Integer.valueOf( JOptionPane.OK_OPTION ).equals( dialog.getValue() ) ) return null;
		return ap.getCredentials();
	}
}
