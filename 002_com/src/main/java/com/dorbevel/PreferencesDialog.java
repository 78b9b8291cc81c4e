/*
 * Modal preferences dialog with a single coding-style tab and Cancel/OK buttons. The constructor
 * builds the tab and button row, packs, and then centres the dialog. The linefeed, brace and
 * indentation controls are locals of createGeneralPanel, so none of their choices is kept in a
 * field.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PreferencesDialog extends JDialog
{
	/**
	 * Places the dialog's centre on the screen's centre by halving both sizes. For example, a
	 * 1280x1024 screen and a 400x300 dialog give the location (640-200, 512-150) = (440, 362). It
	 * relies on getSize, so it must run after pack.
	 */
	protected void centerDialog()
	{
		Dimension dim = getToolkit().getScreenSize();
		Dimension abounds = getSize();
		dim.height /= 2;
		dim.width /= 2;
		abounds.height /= 2;
		abounds.width  /= 2;
		this.setLocation(dim.width-abounds.width, dim.height-abounds.height);	
	}

	public JPanel createButtonPanel()
	{
		JPanel buttonp = new JPanel();
		buttonp.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton btnC  = new JButton("Cancel");
		btnC.addActionListener(new PrimaryActionListener(this));
		buttonp.add(btnC);

		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new SecondaryActionListener(this));
		buttonp.add(btnOK);

		// Makes Enter in the dialog trigger OK.
		this.getRootPane().setDefaultButton(btnOK);

		return buttonp;
	}


	public PreferencesDialog(JFrame owner)
	{
		super(owner, "Preferences", true);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(
					EJBMaker.messages.getString("codingStyle")
			,	 null
			,	 createGeneralPanel()
			);

		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);

		getContentPane().add(mainPanel);
		pack();
		centerDialog();
	}

	public void close()
	{
		setVisible(false);
	}

	public JPanel createGeneralPanel()
	{
		JPanel panel = new JPanel();

		// --- 0. linefeeds in java source ---
    	JPanel linefeedc = new JPanel();
		JLabel linefeedl  = new JLabel("Linefeeds in source code");
		JComboBox linefeedt = new JComboBox();
		linefeedt.addItem("System default");
		// The double backslash makes the item show the two characters \n, not an actual line
		// break.
		linefeedt.addItem("\\n");
		linefeedt.addItem("\\r\\n");
		linefeedc.add(linefeedl);
		linefeedc.add(linefeedt);

    	JPanel linefeedcx = new JPanel();
		JLabel linefeedlx  = new JLabel("Linefeeds in ejb-jar.xml");
		JComboBox linefeedtx = new JComboBox();
		linefeedtx.addItem("System default");
		linefeedtx.addItem("\\n");
		linefeedtx.addItem("\\r\\n");
		linefeedcx.add(linefeedlx);
		linefeedcx.add(linefeedtx);

		JCheckBox separateCurly = new JCheckBox(EJBMaker.messages.getString("separateScopeStartLine"));
		JCheckBox useSpaces = new JCheckBox("Use spaces instead of tabs");
		// The separate-line option starts selected and spaces start cleared.
		separateCurly.setSelected(true);

		// The panel keeps JPanel's default FlowLayout, so the four rows wrap by width.
		panel.add(linefeedc);
		panel.add(linefeedcx);
		panel.add(separateCurly);
		panel.add(useSpaces);

		return panel;
	}

	public void dismiss()
	{
		setVisible(false);
	}
}
