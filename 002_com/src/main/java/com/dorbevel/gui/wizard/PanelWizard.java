/*
 * Shows the wizard's current task in a bordered content panel, with Next, Cancel and Finish
 * buttons along the bottom, and opens it in a centered WizardFrame through showWizard. Cancel
 * fires the cancel event. Next and Finish both call _ngb, which either moves to the next task or
 * finishes. _ngb then calls refreshContent, which shows the current task's component and resets
 * the buttons.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel._gh;
import com.dorbevel._gi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PanelWizard
	extends AbstractWizard
	implements ActionListener, _gi
{
	private JButton nextButton     = new JButton("Next");
	private JButton cancelButton   = new JButton("Cancel");
	private JButton finishButton   = new JButton("Finish");
	private JPanel  contentPanel   = new JPanel();

	public PanelWizard(_gh currentTask)
		{
			super(currentTask);

			JPanel buttonPanel = new JPanel();

			setLayout(new BorderLayout());

			JPanel centerPanel = new JPanel();
			centerPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			contentPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
			centerPanel.add(contentPanel);

			// tall filler below the content that keeps it pushed to the top
			JComponent bogusComponent = new JPanel();
			bogusComponent.setPreferredSize(new Dimension(10, 10000));
			centerPanel.add(bogusComponent);

			buttonPanel.add(nextButton);
			buttonPanel.add(cancelButton);
			buttonPanel.add(finishButton);

			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

			add(centerPanel);
			add("South", buttonPanel);

			nextButton.addActionListener(this);
			cancelButton.addActionListener(this);
			finishButton.addActionListener(this);

			// The first task is shown here; the superclass constructor only binds it.
			refreshContent();

			nextButton.setToolTipText("Progress to the next step of the wizard");
			cancelButton.setToolTipText("Cancel the wizard");
			finishButton.setToolTipText("Finish the wizard");
		}

	public void refreshContent()
		{
			// The old task's component must be removed first. revalidate and repaint are needed
			// because the children change after the panel is already on screen.
			contentPanel.removeAll();
			contentPanel.add(_nbb()._kk());
			revalidate();
			repaint();
			_ndb();
		}

	public void _ndb()
		{
			// Next is enabled only when the task has a following step and _nfb allows it, and
			// Finish only when it has none. A step with hasNext false therefore offers Finish
			// alone, while Cancel is always enabled.
			nextButton.setEnabled(
				_nbb()._neb() && _nbb()._nfb());
			finishButton.setEnabled(
				!_nbb()._neb() && _nbb()._nfb());
		}

	public void actionPerformed(ActionEvent actionEvent)
		{
			if (actionEvent.getSource() == cancelButton)
			{
				_gq();
			}
			else if (
				actionEvent.getSource() == nextButton ||
				actionEvent.getSource() == finishButton)
			{
				_ngb();
			}
		}
	
	public static void showWizard(
		_gh task, 
		Map attributes)
	{
		showWizard(task, attributes, -1, -1);
	}
	
	public static void showWizard(
		_gh task, 
		Map attributes,
		int sizeX,
		int sizeY)
	{
		AbstractWizard wizard = new PanelWizard(task);

		WizardFrame wizardFrame = new WizardFrame(wizard);

		if (attributes != null) wizard._nhb(attributes);
		wizardFrame.pack();

		Dimension screenSize = 
			Toolkit.getDefaultToolkit().getScreenSize(); 

		// Both sizes must be positive to be used, and the -1 defaults are not. Otherwise the frame
		// takes half the screen, so a 1920 by 1080 screen gives 960 by 540, which the centering
		// below places at (480, 270).
		if (sizeX > 0 && sizeY > 0)
		{
			wizardFrame.setSize(sizeX, sizeY);
		}
		else
		{
			wizardFrame.setSize(
				screenSize.width/2, 
				screenSize.height/2);
		}
		wizardFrame.setLocation(
			(screenSize.width  - wizardFrame.getSize().width)  / 2,
			(screenSize.height - wizardFrame.getSize().height) / 2);
		
		wizardFrame.show();
	}
}
