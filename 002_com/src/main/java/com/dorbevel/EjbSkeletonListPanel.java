/*
 * Pairs a list of skeletons with add, remove and rename buttons. entityMode selects whether the
 * panel works on the entities or the dependents of the owner's current package. Selection changes
 * and focus gains show the selected skeleton through the owner. Button actions change the package
 * and then reload the list model from it. The owner must have a current package before any list or
 * button event, because getSkeletons reads it directly.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.ejbmaker.EJBPackage;
import com.dorbevel.client.ejbmaker.EJBPackageListModel;
import com.dorbevel.client.ejbmaker.EJBSkeleton;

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

/**
 * This is a component that consists of a JList and buttons
 * to add, remove and rename Skeletons in the package.
 */
public class EjbSkeletonListPanel
  extends JPanel
  implements ActionListener,ListSelectionListener,FocusListener
{
  protected JButton addButton;
  protected JButton removeButton;
  protected JButton renameButton;

  protected EJBPackageListModel listModel;
  protected JList skeletonList;

  /**
   * The editor that holds the current package and displays skeletons; every read and update goes
   * through it.
   */
  protected EjbPackageEditorPanel owner;

  protected boolean entityMode;

  /**
   * The bounds check skips the -1 of an empty selection and any index past the end of the
   * package's current list.
   */
  public void valueChanged(ListSelectionEvent evt)
  {
    if (evt.getSource() == skeletonList &&
        skeletonList.getSelectedIndex() >= 0 &&
        skeletonList.getSelectedIndex() < getSkeletons().size())
    {
      EJBSkeleton skeleton = (EJBSkeleton)getSkeletons()
        .get(skeletonList.getSelectedIndex());

      owner.showSkeleton(skeleton,owner.getEjbPackage());

    }
  }

  /**
   * emode true makes this the entity list and false the dependent list. The same flag configures
   * the list model.
   */
  public EjbSkeletonListPanel(EjbPackageEditorPanel aOwner,boolean emode)
  {
    this.entityMode = emode;

    this.owner = aOwner;
    this.setLayout(new GridLayout(1,2));
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

    // Seven grid rows for three buttons makes each button one seventh of the panel height instead
    // of stretching them.
    buttonPanel.setLayout(new GridLayout(7,1));

    buttonPanel.setAlignmentX((float).5);

    this.addButton = UiUtil.createButton(EJBMaker.resources.getString("add"),
                                         IconSet.defaultSet.getIcon("new"));
    this.removeButton = UiUtil.createButton(EJBMaker.resources.getString("remove"),
                                            IconSet.defaultSet.getIcon("remove"));

    this.addButton.addActionListener(this);
    buttonPanel.add(this.addButton);
    this.removeButton.addActionListener(this);
    buttonPanel.add(this.removeButton);

    this.renameButton = new JButton(EJBMaker.resources.getString("rename"));
    this.renameButton.addActionListener(this);
    buttonPanel.add(this.renameButton);

    this.listModel = new EJBPackageListModel(emode);
    this.skeletonList = new JList(this.listModel);
    this.add(new JScrollPane(skeletonList));
    this.add(buttonPanel);

    this.skeletonList.addListSelectionListener(this);
    this.skeletonList.addFocusListener(this);
  }

  /**
   * In entity mode this reads getSkeletons of the owner's current package, otherwise
   * getDependents.
   */
  protected List getSkeletons()
  {
    if (this.entityMode)
      return this.owner.getCurrentPackage().getSkeletons();
    else
      return this.owner.getCurrentPackage().getDependents();
  }

  public void setEjbPackage(EJBPackage ejbp)
  {
    this.listModel.setPackage(ejbp);
  }


  public void focusLost(FocusEvent evt)
  {
  }

  public void actionPerformed(ActionEvent e)
  {
    Object s = e.getSource();

    // The add button was pressed
    if (s == addButton)
    {
      String name = JOptionPane.showInputDialog(this,
                                                EJBMaker.resources.getString(
                                                  "addBeanDialog"));

      // A cancelled dialog returns null, so nothing is added.
      if (name != null)
      {
        owner.saveSkeleton(EJBSkeleton.create(name,this.entityMode));

        // When the list holds at most one entry after adding, the new skeleton is shown at once.
        // For example, adding to an empty list gives size 1 and shows index 0.
        if (getSkeletons().size() <= 1)
        {
          owner.showSkeleton((EJBSkeleton)getSkeletons()
                             .get(0),owner.getEjbPackage());
        }


      }
    }
    else
    {
      // The rename button was pressed
      if (s == this.renameButton)
      {
        String name = JOptionPane.showInputDialog(this,
          EJBMaker.resources.getString("renameBeanDialog"));

        int index = this.skeletonList.getSelectedIndex();
        // Renames only the selected skeleton. With no selection or a cancelled dialog nothing
        // changes, and resetting the model makes the list show the new class name.
        if (name != null && index >= 0 && index < getSkeletons().size())
        {
          ((EJBSkeleton)getSkeletons().get(index)).setClassName(name);

          this.listModel.setPackage(owner.getCurrentPackage());
        }
      }
      else
      {
        // The remove button was pressed
        if (s == this.removeButton)
        {
          int currentSelection = this.skeletonList.getSelectedIndex();
          // With no valid selection nothing is removed, and the views are cleared by showing a
          // null skeleton.
          if (currentSelection < 0 ||
              currentSelection >= getSkeletons().size())
          {
            owner.showSkeleton(null, owner.getEjbPackage());
            return;
          }

          if (this.entityMode)
            owner.getCurrentPackage()
            .removeEntity(this.skeletonList.getSelectedIndex());
          else
            owner.getCurrentPackage()
            .removeDependent(this.skeletonList.getSelectedIndex());

          // The selection is read again after the model reset instead of reusing the old index. If
          // it no longer points inside the shorter list, a null skeleton is shown.
          this.listModel.setPackage(owner.getCurrentPackage());
          currentSelection = skeletonList.getSelectedIndex();

          if(currentSelection >= 0 &&
             currentSelection < getSkeletons().size())
          {
            owner.showSkeleton((EJBSkeleton)
                               getSkeletons()
                               .get(currentSelection),
                               owner.getEjbPackage());
          }
          else
          {
            owner.showSkeleton(null,owner.getEjbPackage());
          }
        }
      }
    }
  }

  /**
   * Regaining focus shows this list's selection again, so clicking back from the other list panel
   * switches the table to it.
   */
  public void focusGained(FocusEvent evt)
  {
    if (this.skeletonList.getSelectedIndex() >= 0 &&
        skeletonList.getSelectedIndex() < getSkeletons().size())
    {
      EJBSkeleton skeleton = (EJBSkeleton)getSkeletons()
        .get(skeletonList.getSelectedIndex());

      owner.showSkeleton(skeleton,owner.getEjbPackage());

    }
  }
}
