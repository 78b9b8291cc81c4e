/*
 * Base Swing panel for one wizard step. It stacks children vertically, keeps a title and a
 * has-next flag fixed at construction, and stores the wizard it is bound to; subclasses choose the
 * following step through _ngb.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel._gh;
import com.dorbevel._gi;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractWizardTask
	extends JPanel
	implements _gh
{
	private String title;
	private _gi wizard;
	private boolean hasNext;
	
	public AbstractWizardTask(String title, boolean hasNext)
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.hasNext = hasNext;
		this.title = title;
	}

	public void _nib(_gi wizard)
	{
		this.wizard = wizard;
	}

	public _gi _nsc()
	{
		return wizard;
	}

	public String _ncb()
	{
		return title;
	}

	public JComponent _kk()
	{
		return this;
	}

	public boolean _neb()
	{
		return hasNext;
	}

	/**
	 * Always true here, so a step never disables Next or Finish unless a subclass overrides this.
	 */
	public boolean _nfb()
	{
		return true;
	}

	public abstract _gh _ngb();
}
