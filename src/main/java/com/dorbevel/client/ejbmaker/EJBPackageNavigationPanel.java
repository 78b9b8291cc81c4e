/*
 * Shows one category of skeletons, entity or dependent, in a JList with Add, Remove and Rename
 * buttons beside it. Each change is made to the package returned by maker.getCurrentPackage, after
 * which the list model is given the package again so the JList redraws. Selection changes and
 * focus gains pass the selected skeleton to maker.showSkeleton, and each path checks the selected
 * index against the live list before using it.
 */
package com.dorbevel.client.ejbmaker;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EJBPackageNavigationPanel extends JPanel
        implements ActionListener, ListSelectionListener, FocusListener {
    protected JButton addButton;
    protected JButton removeButton;
    protected JButton renameButton;
    protected EJBPackageListModel listModel;
    protected JList beansList;
    protected EJBPackagePanel maker;
    /**
     * Chooses which of the package's two lists the buttons and the list work on; the list model is
     * built with the same flag.
     */
    protected boolean entity;

    public EJBPackageNavigationPanel(EJBPackagePanel maker, boolean entity) {
        this.entity = entity;
        this.maker = maker;
        setLayout(new GridLayout(1, 2));
        JPanel west = new JPanel();
        west.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // Seven rows for three buttons keeps each button short; the remaining rows stay empty.
        west.setLayout(new GridLayout(7, 1));
        west.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        addButton = ComponentUtils.createButton(EJBMaker.messages.getString("add"),
                AssemblerPanel.iconRenderer.getPropertyIcon("new"));
        removeButton = ComponentUtils.createButton(EJBMaker.messages.getString("remove"),
                AssemblerPanel.iconRenderer.getPropertyIcon("remove"));
        addButton.addActionListener(this);
        west.add(addButton);
        removeButton.addActionListener(this);
        west.add(removeButton);
        renameButton = new JButton(EJBMaker.messages.getString("rename"));
        renameButton.addActionListener(this);
        west.add(renameButton);
        listModel = new EJBPackageListModel(entity);
        beansList = new JList(listModel);
        add(new JScrollPane(beansList));
        add(west);
        beansList.addListSelectionListener(this);
        beansList.addFocusListener(this);
    }

    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        // A null name means the dialog was cancelled, and nothing is added.
        if (source == addButton) {
            String itemName = JOptionPane.showInputDialog(this,
                    EJBMaker.messages.getString("addBeanDialog"));
            if (itemName != null) {
                maker.updateSkeleton(EJBSkeleton.createSkeleton(itemName,
                        entity));
                if (getCurrentBeans().size() <= 1) { // Select a bean if it's the first one
                    maker.showSkeleton((EJBSkeleton) getCurrentBeans().get(0),
                            maker.getEjbPackage());
                }
            }
        } else if (source == renameButton) {
            String itemName = JOptionPane.showInputDialog(this,
                    EJBMaker.messages.getString("renameBeanDialog"));
            // Renaming needs an in-range selection; when the dialog is cancelled or nothing is
            // selected, the name stays as it was.
            int index = beansList.getSelectedIndex();
            if (itemName != null && index >= 0 && index < getCurrentBeans().size()) {
                ((EJBSkeleton) getCurrentBeans().get(index)).setName(itemName);
                listModel.setPackage(maker.getCurrentPackage());
            }
        } else if (source == removeButton) {
            // Without a valid selection, Remove only clears the skeleton being shown.
            int selIndex = beansList.getSelectedIndex();

            if (selIndex < 0 || selIndex >= getCurrentBeans().size()) {
                maker.showSkeleton(null, maker.getEjbPackage());
            } else {
                if (entity) {
                    maker.getCurrentPackage().removeBean(beansList.getSelectedIndex());
                } else {
                    maker.getCurrentPackage().removeDependent(beansList.getSelectedIndex());
                }
                // Refreshes the JList, then shows the skeleton that moved into the removed
                // position if there is one. For example, removing index 2 of 3 leaves 2 items, so
                // the else branch clears the view.
                listModel.setPackage(maker.getCurrentPackage());
                int idx = beansList.getSelectedIndex();
                if (selIndex >= 0 && selIndex < getCurrentBeans().size()) {
                    maker.showSkeleton((EJBSkeleton) getCurrentBeans().get(idx),
                            maker.getEjbPackage());
                } else {
                    maker.showSkeleton(null, maker.getEjbPackage());
                }
            }
        }
    }

    public void valueChanged(ListSelectionEvent evt) {
        // Reacts only to in-range selections, so cleared or stale selections are ignored.
        if (evt.getSource() == beansList && beansList.getSelectedIndex() >= 0
                && beansList.getSelectedIndex() < getCurrentBeans().size()) {
            EJBSkeleton skel = (EJBSkeleton) getCurrentBeans().get(beansList.getSelectedIndex());

            maker.showSkeleton(skel, maker.getEjbPackage());
        }
    }

    public void setPackage(EJBPackage pkg) {
        listModel.setPackage(pkg);
    }

    /**
     * Reads the maker's current package every time rather than the list model's package, so it
     * reflects edits made elsewhere.
     */
    protected List getCurrentBeans() {
        if (entity) {
            return maker.getCurrentPackage().getBeans();
        } else {
            return maker.getCurrentPackage().getDependents();
        }
    }

    // FocusListener Implementation
    public void focusGained(FocusEvent e) {
        // When the list regains focus, the selected skeleton is shown again, so it comes back into
        // view after another list has been used.
        if (beansList.getSelectedIndex() >= 0 && beansList.getSelectedIndex() < getCurrentBeans().size()) {
            EJBSkeleton skel = (EJBSkeleton) getCurrentBeans().
                    get(beansList.getSelectedIndex());
            maker.showSkeleton(skel, maker.getEjbPackage());
        }
    }

    public void focusLost(FocusEvent e) {
    }
}
