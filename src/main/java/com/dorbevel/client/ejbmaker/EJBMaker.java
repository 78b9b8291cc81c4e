/*
 * Starts the EJB skeleton editor as an Assembler subclass. main builds one with the first
 * argument, if any, as its location and no naming context, gives it a 600x400 size unless a
 * location was set, then shows it. The constructor passes a fixed key and this class's message
 * bundle to the base and sets the window icon. The overrides supply a ".skeleton" file filter, a
 * Style menu and EJBMakerDocumentFrame documents. The menu's checkbox is kept in a static field
 * that EJBMakerDocumentFrame.exportDocument reads, so customizeMenuBar must have run before any
 * export.
 */
package com.dorbevel.client.ejbmaker;

import com.dorbevel.LocalizedResources;
import com.dorbevel.ExtensionFileFilter3;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;
import com.dorbevel.client.assembler.AssemblerPanel;

import java.awt.event.ActionEvent;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.filechooser.FileFilter;

public class EJBMaker extends Assembler {
    public static LocalizedResources messages =
            LocalizedResources.getInstance("com.dorbevel.client.ejbmaker.EJBMaker");

    /**
     * Shared by all frames and null until customizeMenuBar runs; each call to customizeMenuBar
     * replaces it, and exports read whichever checkbox was created last.
     */
    public static JCheckBox separateScopeCheckBox;

    public static void main(String[] args) {
        EJBMaker maker = new EJBMaker(
                args.length > 0 ? args[0] : null, null);
        // locationSet comes from the base class; the fixed default size applies only when no
        // location was restored.
        if (!maker.locationSet) {
            maker.setSize(600, 400);
        }
        maker.setVisible(true);
    }

    public EJBMaker(String loc, Context ctx) {
        super("ejbmaker", messages, loc, ctx);

        ImageIcon icon = AssemblerPanel.iconRenderer.getPropertyIcon("createEJBJar");

        // The icon lookup can return null, and then the platform default icon stays in place.
        if (icon != null) {
            setIconImage(icon.getImage());
        }
    }

    public FileFilter createFileFilter() {
        ExtensionFileFilter3 filter = new ExtensionFileFilter3();
        filter.addExtension("skeleton");
        filter.setBaseDescription("EJB-JAR Skeleton");
        return filter;
    }

    public void customizeMenuBar(JMenuBar bar) {
        JMenu menu = new JMenu(messages.getString("styleMenu"));
        separateScopeCheckBox = new JCheckBox(messages.getString("separateScopeStartLine"));
        menu.add(separateScopeCheckBox);
        menu.add(new AbstractAction(messages.getString("preferences")) {
            public final void actionPerformed(ActionEvent ev) {
                showPreferences();
            }
        });
        bar.add(menu);
    }

    public void showPreferences() {
        EJBMakerPreferences prefs = new EJBMakerPreferences(this);
        prefs.show();
    }

    public AssemblerDocumentFrame createDocumentFrame() {
        return new EJBMakerDocumentFrame(this, "Untitled EJB Package " + nextDocumentId());
    }
}
