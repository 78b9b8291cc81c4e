/*
 * Keeps the wizard's current task, a key-value attribute store and a list of listeners, and steps
 * from task to task. _ngb asks the current task for the next one, binds it to this wizard, redraws
 * through refreshContent and notifies listeners in the order they registered.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel._gh;
import com.dorbevel._gi;
import com.dorbevel._rn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractWizard
	extends JPanel
	implements _gi
{
	private List				listeners;
	private Map					attributes		= new HashMap();
	private _gh	currentTask;
	
	protected AbstractWizard(_gh currentTask)
	{
		this.currentTask = currentTask;
		currentTask._nib(this);
	}

	/**
	 * The list is created on first use, and a listener already present is not added twice.
	 */
	public void _nab(_rn listener)
	{
		if (listeners == null) listeners = new ArrayList();
		if (!listeners.contains(listener)) listeners.add(listener);
	}
		
	public void setAttribute(String key, Object value)
	{
		// A null value removes the key, so getAttribute returns null for both a cleared key and a
		// key never set.
		if (value == null)
			attributes.remove(key);
		else
			attributes.put(key, value);
	}
	
	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}

	public JComponent _kk()
	{
		return this;
	}

	public void fireEvent(WizardEvent wizardEvent)
	{
		if (listeners == null) return;
		for (int i = 0; i < listeners.size(); i++)
		{
			((_rn)listeners.get(i))._mzb(wizardEvent);
		}
	}

	public void _gq()
	{
		// event type 1: cancel
		fireEvent(new WizardEvent(this, 1, _nbb()));
	}

	public void _nhb(Map store)
	{
		// Entries from store overwrite any attribute with the same key.
		attributes.putAll(store);
	}

	public void _ngb()
	{
		if (currentTask._neb())
		{
			currentTask = currentTask._ngb();
			currentTask._nib(this);
			refreshContent();
			// event type 2: task finished, moved on to the next task
			fireEvent(new WizardEvent(this, 2, _nbb()));
		}
		else
		{
			// With no next step, the current task stays in place and the result of its _ngb is not
			// used.
			currentTask._ngb();

			currentTask._nib(this);
			// event type 3: wizard finished
			fireEvent(new WizardEvent(this, 3, _nbb()));
		}
		refreshContent();
	}

	protected void refreshContent()
	{
	}

	public _gh _nbb()
	{
		return currentTask;
	}

	public abstract void _ndb();
}
