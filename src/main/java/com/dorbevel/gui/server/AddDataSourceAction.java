/*
 * Starts the data-source wizard at the type-selection task and passes the application interactor
 * to it through a parameter map.
 */
package com.dorbevel.gui.server;

import com.dorbevel.gui.server.datasource.DataSourceTypeSelectionTask;
import com.dorbevel.gui.wizard.PanelWizard;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

public class AddDataSourceAction extends AbstractAction {
    private ApplicationInteractor interactor;

    public void actionPerformed(ActionEvent e) {
        Map params = new HashMap();

        // The interactor is stored under the key "interactor", and the map is new on each action,
        // so no parameters carry over between runs.
        params.put("interactor", interactor);

        PanelWizard.showWizard(new DataSourceTypeSelectionTask(), params);
    }

    public AddDataSourceAction(String label, ApplicationInteractor interactor) {
        super(label);
        this.interactor = interactor;
    }
}
