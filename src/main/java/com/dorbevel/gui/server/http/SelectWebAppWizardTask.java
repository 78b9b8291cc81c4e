/*
 * A wizard step that picks an application and one of its web-apps. It then either creates a new
 * site or binds the web-app into an existing one, depending on whether the wizard holds a "site"
 * attribute. Choices come from a flat list fetched from the server administrator, read in triples
 * per application: position 0 holds the application name, position 1 holds the display label part,
 * and position 2 holds a list of web-app pairs. Changing the application rebuilds the web-app
 * choices, and each selection change refreshes the wizard.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.InteractionHandler;
import com.dorbevel.TreeItem;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.wizard.AbstractWizardTask;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SelectWebAppWizardTask extends AbstractWizardTask
    implements ItemListener
{
    private JTextField rootField;
    private JComboBox appComboBox;
    private JComboBox webAppComboBox;

    /**
     * Flat list: for application i, 3i is its name, 3i+1 its label text and 3i+2 a list holding
     * web-app j at 2j and 2j+1.
     */
    private List appData;

    private HttpServerInteractor interactor;

    public boolean isExpandable()
    {
        // True only when a web-app is selected; with an application that has no web-apps this
        // stays false.
        boolean b = (webAppComboBox.getSelectedItem() != null);

        return b;
    }

    public TreeItem getNextTask()
    {
        // Index arithmetic into the triples; for example, application 1 and web-app 2 read
        // appData[5], then the id at position 4 and the bound value at position 5.
        List list = (List) appData.get(appComboBox.getSelectedIndex()*3+2);

        Object id = list.get(webAppComboBox.getSelectedIndex()*2);

        String host = (String) getWizard().getAttribute("host");

        // Absent or "[ALL]" in any case means every address, given as 0.0.0.0.
        if (host == null || host.equalsIgnoreCase("[ALL]"))
            host = "0.0.0.0";

        HttpSiteInteractor site = (HttpSiteInteractor) getWizard().getAttribute("site");

        try
        {
            // A null site means a new site is being created, and the root field is not consulted.
            if (site == null)
            {
                // create new site
                interactor.createSite(
                    (String) getWizard().getAttribute("displayName"),
                    host,
                    (Integer) getWizard().getAttribute("port"),
                    (String) getWizard().getAttribute("virtualHosts"),
                    null,
                    null,
                    appData.get(appComboBox.getSelectedIndex()*3).toString(),
                    id.toString());
                Host server = (Host) getWizard().getAttribute("server");
                server.lookupApplication("httpSites");
            }
            else if (rootField.getText().startsWith("/"))
            {
                // bind to existing site
                site.addApplicationBinding(
                    rootField.getText(),
                    appData.get(appComboBox.getSelectedIndex()*3).toString(),
                    id.toString(),
                    list.get(webAppComboBox.getSelectedIndex()*2+1).toString());
            }
            else
            {
                JOptionPane.showMessageDialog(this,
                    "The web-path root must start with \"/\".",
                    "Invalid root",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (UnknownHostException uhex)
        {
            JOptionPane.showMessageDialog(this,
                uhex.getMessage(),
                "Unknown host",
                JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException ioex)
        {
            JOptionPane.showMessageDialog(this,
                ioex.getMessage(),
                "IO error",
                JOptionPane.ERROR_MESSAGE);
        }
        catch (InstantiationException iex)
        {
            JOptionPane.showMessageDialog(this,
                iex.getMessage(),
                "Configuration error",
                JOptionPane.ERROR_MESSAGE);
        }

        // Always null whatever the outcome; failures are reported only through the dialogs above.
        return null;
    }

    /**
     * Invoked when an item's state has been changed.
     */
    public void itemStateChanged(ItemEvent evt)
    {
        // Only application changes rebuild the web-app list, but both combo boxes trigger a
        // refresh.
        if (evt.getSource() == appComboBox)
        {
            updateWebAppChoices();
        }

        getWizard().refresh();
    }

    /**
     * Fills the web-app choices with the web-apps of the selected application.
     */
    private final void updateWebAppChoices()
    {
        ArrayList list = new ArrayList();

        // With no application to select, the index is -1 and there are no web-apps to offer.
        List list2 = appComboBox.getSelectedIndex() < 0 ? new ArrayList()
            : (List) appData.get(appComboBox.getSelectedIndex()*3+2);

        // Steps over pairs, labelling each as its second element followed by its first in
        // parentheses, for example "B (A)" for the pair A, B.
        for (int i=0;i<list2.size();i+=2)
        {
            list.add(list2.get(i+1) + " ("+list2.get(i)+')');
        }

        webAppComboBox.setModel(new DefaultComboBoxModel(list.toArray()));
    }

    private final void initComponents()
    {
        // Defaults to "/", which already passes the leading-slash check.
        rootField = new JTextField("/");

        webAppComboBox = new JComboBox();
    }
    public SelectWebAppWizardTask(HttpServerInteractor interactor, boolean isExtend)
        throws RemoteException
    {
        // isExtend picks the title and, below, whether the root field is shown.
        super(((isExtend)?"Select web-app and root":"Select a web-app to bind at the root"), false);
        initComponents();

        this.interactor = interactor;

        // The application combo box is built here, not in initComponents, because its items depend
        // on this fetched list.
        appData = interactor.getAdministrator().getWebAppInfos(new InteractionHandler(null));

        ArrayList list = new ArrayList();

        // Steps over triples, labelling each as "label (name)" from positions 1 and 0.
        for (int i=0;i<appData.size();i+=3)
        {
            list.add(appData.get(i+1) + " ("+appData.get(i)+')');
        }

        appComboBox = new JComboBox(list.toArray());

        if (isExtend)
        {
            add(new JLabel("Web-path root"));
            add(rootField);
        }
        add(new JLabel("Application"));
        add(appComboBox);
        add(new JLabel("Web-App"));
        add(webAppComboBox);

        appComboBox.addItemListener(this);
        webAppComboBox.addItemListener(this);

        // Initial fill for the first application; with no applications the selected index is -1
        // and the list stays empty.
        updateWebAppChoices();
    }
}
