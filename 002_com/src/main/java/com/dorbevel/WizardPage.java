package com.dorbevel;

import com.dorbevel.gui.wizard.WizardEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * WizardPage which contains functionality to define
 * behaviour when navigating through a wizard.
 *
 */
public abstract class WizardPage extends JPanel
	implements ViewHost
{
	private List listeners;
	private Map properties = new HashMap();
	private ViewComponent model;

	/**
	 * Registers a listener for wizard events, once.
	 */
	public void addCommand(WizardListener listener)
	{
		if (listeners == null) listeners = new ArrayList();
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * Sets an attribute; a null value removes it.
	 */
	public void setAttribute(String name, Object type)
	{
		if (type == null) properties.remove(name);
		else properties.put(name, type);
	}

	/**
	 * Gets an attribute of the WizardPage object
	 */
	public Object getAttribute(String name)
	{
		return properties.get(name);
	}

	/**
	 * Passes the event to all registered listeners.
	 */
	public void fireWizardEvent(WizardEvent event)
	{
		if (listeners == null) return;

		// Indexes the live list with size re-read each pass, so a listener added during dispatch
		// is called in the same pass.
		for (int i = 0; i < listeners.size(); i++)
		{
			((WizardListener) listeners.get(i)).onWizardEvent(event);
		}
	}

	protected WizardPage(ViewComponent model)
	{
		// The model must be non-null; this page becomes its view host at construction.
		super();
		this.model = model;
		model.setViewHost(this);
	}

	/**
	 * Moves on to the next view (event type 2) or finishes (event type 3).
	 */
	public void advance()
	{
		// A selected view moves the page to its parent and fires type 2. Otherwise type 3 is fired
		// and the model stays the same.
		if (model.isSelected())
		{
			model = model.getParent();
			model.setViewHost(this);
			refreshView();
			fireWizardEvent(new WizardEvent(this, 2, getView()));
		}
		else
		{
			model.getParent();
			model.setViewHost(this);
			fireWizardEvent(new WizardEvent(this, 3, getView()));
		}

		refreshView();
	}

	/**
	 * Adds all entries of the map to the attributes of the WizardPage object
	 */
	public void putProperties(Map table)
	{
		// Unlike setAttribute, null values are stored rather than removing the key.
		properties.putAll(table);
	}

	public abstract void reset();

	/**
	 * Basically this is a JPanel class. returning itself as wizard-exchanged
	 * component will make sense
	 */
	public JComponent getComponent()
	{
		return this;
	}

	/**
	 * Gets the view attribute of the WizardPage object
	 */
	public ViewComponent getView()
	{
		return model;
	}

	protected void refreshView()
	{
	}

	/**
	 * Fires a wizard event of type 1.
	 */
	public void refresh()
	{
		fireWizardEvent(new WizardEvent(this, 1, getView()));
	}
}
