package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMakerPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that forwards any event it receives to the preferences object's onCancel
 * handler, ignoring the event's details.
 */
public final class PreferencesButtonListener implements ActionListener
{
	final EJBMakerPreferences preferences;

	public final void actionPerformed(ActionEvent event)
	{
		preferences.onCancel();
	}

	public PreferencesButtonListener(EJBMakerPreferences preferences)
	{
		this.preferences = preferences;
	}
}
