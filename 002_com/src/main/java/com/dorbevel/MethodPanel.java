/*
 * Summary panel for one reflected method of a bean. It shows a heading from
 * ConfigTreeNode.describeMethod, the method's transaction attribute in a disabled combo, and a
 * list of the entries returned by findMethods. For finder methods of container-managed entity
 * beans it also embeds a MethodEditPanel. The two compare flags are passed through to the bean's
 * lookups, which control how methods are matched. createTransactionTypeBox supplies the
 * six-attribute combo that TransactionPanel also uses.
 */
package com.dorbevel;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MethodPanel extends JPanel {
  protected Method method;

  public MethodPanel(BeanDeployment x, Method method, boolean compareParameters, boolean compareReturnTypes) {
    this.method = method;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JLabel heading = new JLabel(ConfigTreeNode.describeMethod(method));
    UiUtil.setHeadingFont(heading);
    add(heading);

    add(new JLabel("Transaction type"));
    JComboBox box = createTransactionTypeBox();
    box.setEnabled(false);
    box.setEditable(false);
    // The attribute code is turned into its name to match one of the six items. Because the combo
    // is not editable, a name outside the list is rejected and the first item, "NotSupported",
    // stays selected.
    box.setSelectedItem(ContainerTransaction.transactionTypeName(x.getMethodTxAttribute(method, compareParameters, compareReturnTypes)));
    add(box);

    List methodPermissions = x.findMethods(method, compareParameters, compareReturnTypes);
    // A null lookup result is shown as an empty list.
    if (methodPermissions == null)
      methodPermissions = new ArrayList();

    add(new JLabel("Caller roles"));

    JList list = new JList(methodPermissions.toArray());
    list.setPreferredSize(new Dimension(10, 10000));
    add(new JScrollPane(list));

    // finder queries can be edited for container-managed entity beans
    if (x instanceof EntityDescriptor2 && method.getName().startsWith("find") && !method.getName().equals("findByPrimaryKey")
        && compareParameters && ((EntityDescriptor2) x).isContainerManaged()) {
      // This also requires compareParameters, so only the parameter-specific view of a finder gets
      // the editor; findByPrimaryKey never does.
      JComponent jc = new MethodEditPanel((EntityDescriptor2) x, method);
      jc.setBorder(BorderFactory.createTitledBorder("Finder"));
      add(jc);
    }
  }

  public static JComboBox createTransactionTypeBox() {
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement("NotSupported");
    model.addElement("Supports");
    model.addElement("Required");
    model.addElement("RequiresNew");
    model.addElement("Mandatory");
    model.addElement("Never");

    JComboBox box = new JComboBox(model);
    // Non-editable, so only the six listed attribute names can be chosen.
    box.setEditable(false);
    return box;
  }
}
