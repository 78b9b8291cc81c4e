/*
 * Runs the console window on top of the assembler framework, with one document frame for each
 * console configuration. openConsole loads service-console-document.xml from the working
 * directory. When that file is missing and no in-process server was passed, it creates the file
 * with a single localhost server entry, then builds the window around that configuration. The menu
 * bar adds an add-server item and a save-passwords checkbox whose changes are written straight
 * back to the selected frame's configuration. handlePasswordAuthentication sends a server URL to
 * an open frame that already lists it, or opens a new frame for that URL.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.DocumentInfo;
import com.dorbevel.ExtensionFileFilter;
import com.dorbevel.LocalizedResources;
import com.dorbevel.client.assembler.AssembleMenu;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.server.ApplicationServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class ServiceConsole extends Assembler
    implements ActionListener
{
    public static LocalizedResources strings = LocalizedResources.getInstance("com/dorbevel/gui/server/ServiceConsole", true);
    protected JCheckBox savePasswordsCheckbox;

    /**
     * Setting the system look and feel is optional, and a failure keeps the default one. The
     * console opens only when ApplicationServer.isEnabled accepts the localized value stored under
     * the beta key; otherwise the process exits.
     */
    public static void main(String args[])
        throws IOException
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception exception) { }
        if(ApplicationServer.isEnabled(strings.getString("beta")))
            openConsole(null, true);
        else
            System.exit(0);
    }

    /**
     * Returns the window even when show is false, so the caller can display it later.
     */
    public static ServiceConsole openConsole(ApplicationServer applicationserver, boolean show)
        throws IOException
    {
        ServiceConsoleConfig serviceconsoleconfig = new ServiceConsoleConfig();
        try
        {
            File file = new File("service-console-document.xml");
            // An existing file is always loaded. A new default file is written only when no server
            // is passed; with a server, the configuration stays empty and unsaved.
            if(file.exists())
            {
                serviceconsoleconfig.load(file.toURL());
            } else
            if(applicationserver == null)
            {
                serviceconsoleconfig.create(file.toURL());
                Host host = new Host();
                // The default entry uses the ormi URL scheme on the local machine, so a first
                // start has one server listed.
                host.setUrl("ormi://localhost");
                serviceconsoleconfig.addServer(host);
                serviceconsoleconfig.store();
            }
        }
        catch(InstantiationException instantiationexception)
        {
            // Only InstantiationException is caught here, and the console still opens with
            // whatever the configuration holds; an IOException propagates to the caller.
            JOptionPane.showMessageDialog(null, instantiationexception.getMessage(), "Error initializing console with configuration file 'service-console-document.xml'", JOptionPane.ERROR_MESSAGE);
        }
        ServiceConsole serviceconsole = new ServiceConsole(serviceconsoleconfig, applicationserver);
        // When the superclass has not set a location, the window gets a size of 500 by 400 and is
        // centered.
        if(!serviceconsole.locationSet)
        {
            serviceconsole.setSize(500, 400);
            ComponentUtils.centerOnScreen(serviceconsole);
        }
        if(show)
            serviceconsole.show();
        return serviceconsole;
    }

    public void openEmptyDocument()
    {
    }

    /**
     * Extends the inherited menu bar: the first menu gets the add-server item and the
     * save-passwords checkbox, and the assemble menu is inserted at index 1.
     */
    public JMenuBar createMenuBar()
    {
        if(savePasswordsCheckbox == null)
            savePasswordsCheckbox = new JCheckBox(strings.getString("savePasswords"));
        JMenuBar jmenubar = super.createMenuBar();
        JMenu jmenu = jmenubar.getMenu(0);
        jmenu.add(ComponentUtils.createMenuItem(strings.getString("addServer"), AssemblerPanel.iconRenderer.getPropertyIcon("addServer"), new AddServerAction(this, strings.getString("addServer"))));
        jmenu.add(savePasswordsCheckbox);
        jmenubar.add(new AssembleMenu(), 1);
        return jmenubar;
    }

    /**
     * Handles only the save-passwords checkbox. Its state is copied to the selected frame's
     * configuration, which pushes the state to every host, and the configuration is then stored; a
     * store failure is ignored. When no frame is selected, the click does nothing.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        ServiceConsoleDocumentFrame serviceconsoledocumentframe = (ServiceConsoleDocumentFrame)getSelectedFrame();
        if(serviceconsoledocumentframe == null)
            return;
        if(actionevent.getSource() == savePasswordsCheckbox)
            try
            {
                serviceconsoledocumentframe.config.setSavePasswords(savePasswordsCheckbox.isSelected());
                serviceconsoledocumentframe.config.store();
            }
            catch(IOException ioexception) { }
    }

    public FileFilter createFileFilter()
    {
        return new ExtensionFileFilter("Service-Console Config", new String[] {
            ".xml"
        }, true);
    }

    public AssemblerDocumentFrame createDocumentFrame()
    {
        // Each unnamed frame gets a number from nextDocumentId, so the titles of new frames
        // differ.
        return createDocumentFrame((new StringBuffer("Unnamed Service Console Configuration ")).append(nextDocumentId()).toString());
    }

    public AssemblerDocumentFrame createDocumentFrame(String s)
    {
        // A frame created here starts with an empty configuration and no server.
        return new ServiceConsoleDocumentFrame(this, s, null, new ServiceConsoleConfig());
    }

    /**
     * Searches every open console frame for a host whose URL equals s exactly; the first match has
     * its frame focused and its host selected. When nothing matches, a new frame is opened that
     * holds a single host with this URL and these credentials, and its tree root is hidden.
     */
    public void handlePasswordAuthentication(String s, PasswordAuthentication passwordauthentication)
    {
        List list = getOpenFrames();
        for(int i = 0; i < list.size(); i++)
            if(list.get(i) instanceof ServiceConsoleDocumentFrame)
            {
                ServiceConsoleDocumentFrame serviceconsoledocumentframe = (ServiceConsoleDocumentFrame)list.get(i);
                List list1 = serviceconsoledocumentframe.getConfig().getServers();
                for(int j = 0; j < list1.size(); j++)
                {
                    Host host = (Host)list1.get(j);
                    if(host.getUrl().equals(s))
                    {
                        focusDocument(serviceconsoledocumentframe, true);
                        serviceconsoledocumentframe.selectHost(host);
                        return;
                    }
                }

            }

        Host host1 = new Host();
        host1.setUrl(s);
        host1.setAuthentication(passwordauthentication);
        // Each call without a match produces a new frame, titled with the URL.
        AssemblerDocumentFrame assemblerdocumentframe = createDocumentFrame(s);
        ((ServiceConsoleDocumentFrame)assemblerdocumentframe).addHost(host1);
        ((ServiceConsoleDocumentFrame)assemblerdocumentframe).setTreeRootVisible(false);
        addDocument(assemblerdocumentframe, new DocumentInfo());
        getOpenFrames();
    }

    private final void initFields()
    {
        savePasswordsCheckbox = new JCheckBox(strings.getString("savePasswords"));
    }

    public ServiceConsole(ServiceConsoleConfig serviceconsoleconfig, ApplicationServer applicationserver)
    {
        // The localized strings also serve as the superclass's resource source.
        super(strings.getString("title"), strings, null, null);
        initFields();
        savePasswordsCheckbox.addActionListener(this);
        // Loads the window icon from icons/tool.gif on the classpath.
        setIconImage(getToolkit().getImage(getClass().getClassLoader().getResource("icons/tool.gif")));
        setTitle(strings.getString("title"));
        // A null configuration opens the window with no document frame.
        if(serviceconsoleconfig != null)
            addDocument(new ServiceConsoleDocumentFrame(this, strings.getString("title"), applicationserver, serviceconsoleconfig), null);
    }
}
