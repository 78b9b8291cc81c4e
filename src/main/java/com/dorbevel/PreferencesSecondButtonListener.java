package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMakerPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that forwards any event it receives to the preferences object's onOk handler,
 * ignoring the event's details.
 */
public final class PreferencesSecondButtonListener implements ActionListener
{
	final EJBMakerPreferences preferences;

	public final void actionPerformed(ActionEvent event)
	{
		preferences.onOk();
	}

	public PreferencesSecondButtonListener(EJBMakerPreferences preferences)
	{
		this.preferences = preferences;
	}
}
