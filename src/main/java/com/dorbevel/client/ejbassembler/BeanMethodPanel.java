/*
 * Shows a read-only summary of one bean method: a heading with the formatted method, the
 * transaction attribute in a disabled combo, and the caller roles in a list. For finder methods of
 * container-persisted entity beans it also adds a FinderMethodPanel. The transaction attribute and
 * the roles are looked up on the bean descriptor for the given method, home flag and local flag.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.ComponentUtils;
import com.dorbevel.MethodNode;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerTransaction;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BeanMethodPanel extends JPanel
{
  protected Method method;

  /**
   * The six transaction attribute names are also used by ContainerTransactionPanel. Selection
   * elsewhere is by matching these strings against ContainerTransaction.transactionTypeToString
   * output.
   */
  public static JComboBox createTransactionTypeBox()
  {
    DefaultComboBoxModel beanModel = new DefaultComboBoxModel();
    beanModel.addElement("NotSupported");
    beanModel.addElement("Supports");
    beanModel.addElement("Required");
    beanModel.addElement("RequiresNew");
    beanModel.addElement("Mandatory");
    beanModel.addElement("Never");
    JComboBox transactionTypeBox = new JComboBox(beanModel);
    transactionTypeBox.setEditable(false);
    return transactionTypeBox;
  }

  public BeanMethodPanel(BeanDescriptor bean, Method method,
                         boolean isHome, boolean isLocal)
  {
    this.method = method;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JLabel mlabel = new JLabel(MethodNode.formatMethod(method));
    ComponentUtils.makeHeadingFont(mlabel);
    add(mlabel);

    add(new JLabel("Transaction type"));
    JComboBox transactionTypeBox = BeanMethodPanel.createTransactionTypeBox();
    // Disabled so the combo only displays the bean's attribute and cannot change it.
    transactionTypeBox.setEnabled(false);
    transactionTypeBox.setEditable(false);
    transactionTypeBox.setSelectedItem(ContainerTransaction.transactionTypeToString(bean.getTransactionAttribute(method, isHome, isLocal)));
    add(transactionTypeBox);

    List roles = bean.getMethodPermissionRoles(method, isHome, isLocal);
    // A null roles result is shown as an empty list.
    if (roles == null)
      roles = new ArrayList();
    add(new JLabel("Caller roles"));
    JList rolesList = new JList(roles.toArray());
    rolesList.setPreferredSize(new Dimension(10, 10000));
    add(new JScrollPane(rolesList));

    // The finder editor appears only for home methods named find* other than findByPrimaryKey, and
    // only on entity beans with container persistence.
    if (bean instanceof EntityBeanDescriptor &&
        method.getName().startsWith("find") &&
        !method.getName().equals("findByPrimaryKey") &&
        isHome &&
        ((EntityBeanDescriptor) bean).isContainerPersistence())
    {
      FinderMethodPanel panel =
          new FinderMethodPanel((EntityBeanDescriptor) bean, method);
      panel.setBorder(BorderFactory.createTitledBorder("Finder"));
      add(panel);
    }
  }
}
