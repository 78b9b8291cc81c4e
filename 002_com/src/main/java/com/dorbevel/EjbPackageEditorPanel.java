/*
 * Edits a package of EJB skeletons. The top row holds an entity list panel, a dependent list panel
 * and a description panel, and the bottom holds a table of the shown skeleton. setEjbPackage
 * pushes the package into both lists and shows its first skeleton. The list panels call back into
 * showSkeleton and saveSkeleton, which keep the table model, description panel and lists in step.
 * exportToFile writes the package out and clears its modified flag.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBPackage;
import com.dorbevel.client.ejbmaker.EJBSkeleton;
import com.dorbevel.client.ejbmaker.EJBSkeletonTableModel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A panel that allows to set EJBskeletons and their properties.
 */
public class EjbPackageEditorPanel
  extends JPanel
  implements ActionListener
{

  protected EJBPackage ejbPackage;

  protected JTable skeletonTable;

  protected EjbDescriptionPanel descriptionPanel;

  protected EJBSkeletonTableModel skeletonTableModel;

  /**
   * Both list panels are created by field initializers, before the constructor body runs, and get
   * this panel as the owner they call back into.
   */
  protected EjbSkeletonListPanel entityListPanel
    = new EjbSkeletonListPanel(this,true);

  protected EjbSkeletonListPanel dependentListPanel
    = new EjbSkeletonListPanel(this,false);

  public EJBPackage getEjbPackage()
  {
    return ejbPackage;
  }

  public void setEjbPackage(EJBPackage ejbp)
  {
    this.ejbPackage = ejbp;
    entityListPanel.setEjbPackage(ejbp);
    dependentListPanel.setEjbPackage(ejbp);

    // A null or empty package leaves the table and description showing whatever they displayed
    // before.
    if (ejbp != null && ejbp.getSkeletons().size() > 0)
      showSkeleton(ejbp.getSkeleton(0), ejbp);
  }

  /**
   * Updates the table model and the description panel together, passing a null skeleton straight
   * through to both.
   */
  protected void showSkeleton(EJBSkeleton skeleton, EJBPackage ejbp)
  {
    this.skeletonTableModel.setSkeleton(skeleton);
    descriptionPanel.showSkeleton(skeleton,ejbp);
  }

  public EjbPackageEditorPanel()
  {
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new GridLayout(1,2));

    this.setLayout(new GridLayout(2,1));

    // Description panel.
    this.descriptionPanel = new EjbDescriptionPanel();

    // Skeleton table
    this.skeletonTableModel = new EJBSkeletonTableModel();
    this.skeletonTable = new JTable(skeletonTableModel);

    // Set up the type cell comboBoxen
    this.skeletonTable.getColumnModel().getColumn(1)
      .setCellEditor(createTypeCellEditor());

    topPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));


    JPanel ll = new JPanel();
    ll.setLayout(new BoxLayout(ll,BoxLayout.Y_AXIS));

    ll.add(new JLabel("Entities"));
    ll.add(entityListPanel);
    ll.add(new JLabel("Dependents"));
    ll.add(dependentListPanel);

    topPanel.add(ll);

    topPanel.add(descriptionPanel);
    this.add(topPanel);

    JComponent tableScroll = new JScrollPane(skeletonTable);
    tableScroll.setBorder(BorderFactory.createLoweredBevelBorder());

    this.add(tableScroll);
  }

  public EJBPackage getCurrentPackage()
  {
    return this.ejbPackage;
  }

  public void actionPerformed(ActionEvent evt)
  {
  }

  /**
   * Builds an editable combo box of common Java type names, so a cell can take one of these or any
   * typed-in name. Each call returns a new editor.
   */
  public static TableCellEditor createTypeCellEditor()
  {
    JComboBox types = new JComboBox();
    types.addItem("java.lang.String");
    types.addItem("int");
    types.addItem("long");
    types.addItem("float");
    types.addItem("double");
    types.addItem("boolean");
    types.addItem("byte");
    types.addItem("char");
    types.addItem("short");
    types.addItem("java.util.Date");
    types.addItem("java.util.Locale");

    types.setEditable(true);

    return new DefaultCellEditor(types);
  }

  /**
   * Needs a package to be set. The file writer is closed in finally even if writeTo throws, and
   * the modified flag is cleared only after writeTo returns.
   */
  public void exportToFile(String name)
    throws IOException
  {
    FileWriter writer = new FileWriter(name);
    try
    {
      ejbPackage.writeTo(new PrintWriter(writer,true));
      ejbPackage.setModified(false);
    }
    finally
    {
      writer.close();
    }
  }

  /**
   * Files the skeleton as an entity or a dependent according to its own flag, then reloads both
   * list panels so the new entry appears.
   */
  public void saveSkeleton(EJBSkeleton skeleton)
  {
    if (skeleton.isEntity())
      ejbPackage.addEntity(skeleton);
    else
      ejbPackage.addDependent(skeleton);

    entityListPanel.setEjbPackage(ejbPackage);
    dependentListPanel.setEjbPackage(ejbPackage);
  }
}
