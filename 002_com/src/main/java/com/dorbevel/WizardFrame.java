/*
 * Shows a ViewHost's component in a frame and listens for its wizard events. Types 1 and 3 dispose
 * the frame, and type 2 retitles it from the current view's label.
 */
package com.dorbevel;

import com.dorbevel.gui.wizard.WizardEvent;

import javax.swing.JFrame;

public class WizardFrame extends JFrame
	implements WizardListener
{
	private ViewHost wizard;

	public WizardFrame(ViewHost wizard)
	{
		this.wizard = wizard;
		wizard.addCommand(this);

		setTitle(wizard.getView().getLabel());
		setContentPane(wizard.getComponent());
	}

	public void onWizardEvent(WizardEvent event)
	{
		if (event.getType() == 1)
		{
			dispose();
		}
		else if (event.getType() == 3)
		{
			dispose();
		}
		else if (event.getType() == 2)
		{
			setTitle(wizard.getView().getLabel());
		}
	}
}
