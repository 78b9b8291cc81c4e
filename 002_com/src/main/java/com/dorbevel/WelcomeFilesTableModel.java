package com.dorbevel;

import com.dorbevel.gui.ListTableModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * List-backed table model for a web application's welcome files, whose rows come from the list
 * returned by getTaglibs. It registers with the application when built and redraws only on the
 * "welcomeFiles" property.
 */
public class WelcomeFilesTableModel extends ListTableModel implements PropertyChangeListener {
	private WebAppConfig2 webApp;

	public WelcomeFilesTableModel(WebAppConfig2 webApp, boolean readOnly) {
		super(null, "Welcome Files", readOnly);
		this.webApp = webApp;
		this.webApp.addPropertyListener(this);
	}

	protected List getItems() {
		return this.webApp.getTaglibs();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("welcomeFiles"))
			this.fireTableDataChanged();
	}
}
