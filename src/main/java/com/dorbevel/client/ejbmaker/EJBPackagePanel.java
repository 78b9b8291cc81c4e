/*
 * Swing panel for editing a package of skeletons. The top half holds two navigation lists, one for
 * entities and one for dependents, beside an info panel; the bottom half holds a scrolling table
 * of the shown skeleton's properties. Setting a package passes it to both navigation lists and
 * shows its first bean through showSkeleton, which gives the same skeleton to the table model and
 * the info panel. updateSkeleton files a skeleton into the package and refreshes both lists, and
 * saveToFile writes the package and clears its dirty flag.
 */
package com.dorbevel.client.ejbmaker;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class EJBPackagePanel extends JPanel implements ActionListener {
  protected EJBPackage ejbPackage;
  protected JTable table;
  protected EJBSkeletonInfoPanel infoPanel;
  protected EJBSkeletonTableModel tableModel;

  /**
   * Field initializers run before the constructor body, so both navigation panels receive this
   * panel while table, tableModel and infoPanel are still null. The true/false flag is the only
   * difference between the list placed under "Entities" and the one placed under "Dependents".
   */
  protected EJBPackageNavigationPanel beansNavigationPanel = new EJBPackageNavigationPanel(this, true);
  protected EJBPackageNavigationPanel dependentsNavigationPanel = new EJBPackageNavigationPanel(this, false);

  public EJBPackage getEjbPackage() {
    return ejbPackage;
  }

  // Editable combo box offering the common property types.
  public static TableCellEditor createTypeCellEditor() {
    JComboBox cbo = new JComboBox();
    cbo.addItem("java.lang.String");
    cbo.addItem("int");
    cbo.addItem("long");
    cbo.addItem("float");
    cbo.addItem("double");
    cbo.addItem("boolean");
    cbo.addItem("byte");
    cbo.addItem("char");
    cbo.addItem("short");
    cbo.addItem("java.util.Date");
    cbo.addItem("java.util.Locale");
    cbo.setEditable(true);
    return new DefaultCellEditor(cbo);
  }

  public void setEjbPackage(EJBPackage pkg) {
    this.ejbPackage = pkg;

    beansNavigationPanel.setPackage(pkg);
    dependentsNavigationPanel.setPackage(pkg);

    // A null package, or one with no beans, leaves the table and info panel showing whatever
    // skeleton they had before. Otherwise the bean at index 0 is displayed.
    if ((pkg != null) && (pkg.getBeans().size() > 0))
      showSkeleton(pkg.getBean(0), pkg);
  }

  protected void showSkeleton(EJBSkeleton skel, EJBPackage ejbp) {
    // Needs the tableModel and infoPanel created by the constructor. Both views are switched
    // together so that they describe the same skeleton.
    tableModel.setSkeleton(skel);
    infoPanel.setSkeletonAndPackage(skel, ejbp);
  }

  public void saveToFile(String fileName) throws IOException {
    FileWriter fileWriter = new FileWriter(fileName);
    // The dirty flag is cleared only after the document is written without an error.
    PrintWriter printWriter = new PrintWriter(fileWriter, true);
    ejbPackage.writeDocument(printWriter);
    // PrintWriter never throws IOException, so checkError is the only failure signal; it also
    // flushes first. On failure the package stays dirty.
    if (printWriter.checkError()) {
      printWriter.close();
      throw new IOException("Could not write " + fileName);
    }
    ejbPackage.setDirty(false);
    // checkError has already flushed the PrintWriter into the FileWriter, so closing the
    // FileWriter completes the file.
    fileWriter.close();
  }


  // Adds the skeleton as a bean or a dependent and refreshes both navigation lists.
  public void updateSkeleton(EJBSkeleton skel) {
    // Requires a package to have been set, because ejbPackage is dereferenced without a null
    // check.
    if (skel.isEntity())
      this.ejbPackage.addBean(skel);
    else
      this.ejbPackage.addDependent(skel);

    beansNavigationPanel.setPackage(ejbPackage);
    dependentsNavigationPanel.setPackage(ejbPackage);
  }

  public void actionPerformed(ActionEvent ae) {}

  public EJBPackage getCurrentPackage() {
    return ejbPackage;
  }

  public EJBPackagePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(1, 2));

    // Two rows: the navigation and info panels on top, and the property table below.
    setLayout(new GridLayout(2, 1));

    this.infoPanel = new EJBSkeletonInfoPanel();
    this.tableModel = new EJBSkeletonTableModel();
    this.table = new JTable(tableModel);

    // The table model must expose at least two columns, because the combo-box type editor is bound
    // to column index 1.
    table.getColumnModel().getColumn(1).setCellEditor(createTypeCellEditor());

    panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    JPanel pnl = new JPanel();
    pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
    pnl.add(new JLabel("Entities"));
    pnl.add(beansNavigationPanel);
    pnl.add(new JLabel("Dependents"));
    pnl.add(dependentsNavigationPanel);

    panel.add(pnl);
    panel.add(infoPanel);
    add(panel);

    JScrollPane jsp = new JScrollPane(table);
    jsp.setBorder(BorderFactory.createLoweredBevelBorder());

    add(jsp);
  }
}
