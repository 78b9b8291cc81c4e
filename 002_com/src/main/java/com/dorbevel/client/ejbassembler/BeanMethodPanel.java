/*
 * Shows one bean method for viewing only: its label, its container transaction type, the caller
 * roles allowed for it and, for some entity finders, a FinderMethodPanel. Every value is read from
 * the BeanDescriptor for the given method and remote/home flags, and nothing here writes back to
 * it. The static createTransactionBox builds the transaction-type chooser that
 * ContainerTransactionPanel also uses.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel._ko;
import com.dorbevel._lc;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BeanMethodPanel extends JPanel
{
  protected Method method;

  /**
   *  Constructor for the BeanMethodPanel object
   */
  public BeanMethodPanel (BeanDescriptor bean, Method method, boolean remote, boolean home)
  {
    this.method = method;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JLabel label = new JLabel(_ko._jo(method));
    _lc._ci(label);

    add(label);
    add(new JLabel("Transaction type"));

    JComboBox box = createTransactionBox();
    // The box is disabled, so the transaction type is shown but cannot be changed here.
    box.setEnabled(false);
    box.setEditable(false);

    // If the value from ContainerTransaction._jq matches none of the six names, a non-editable
    // JComboBox leaves its current selection, the first entry, showing.
    box.setSelectedItem(ContainerTransaction._jq(bean._jp(method, remote,home)));
    add(box);

    List roles = bean._jr(method, remote, home);
    // A null role list becomes an empty list, so the JList is built from an empty array and shows
    // no roles.
    if (roles == null)
    roles = new ArrayList();

    add(new JLabel("Caller roles"));
    JList rolesView = new JList(roles.toArray());
    rolesView.setPreferredSize(new Dimension(10,10000));
    add(new JScrollPane(rolesView));
    
    // The finder panel is added only when all five tests hold: an entity bean, a name starting
    // with "find" other than findByPrimaryKey, the remote flag set, and _jg true. For example, a
    // remote findByName qualifies, but findByPrimaryKey never does.
    if (
      bean instanceof EntityBeanDescriptor && 
      method.getName().startsWith("find") &&
      !method.getName().equals("findByPrimaryKey") &&
      remote &&
      ((EntityBeanDescriptor) bean)._jg()
       )
    {
      JComponent qpanel = new FinderMethodPanel((EntityBeanDescriptor) bean, method);
      qpanel.setBorder(BorderFactory.createTitledBorder("Finder"));
      add(qpanel);
    }
  }


  /**
   * Offers exactly these six transaction attribute names, in this order. The box is not editable,
   * so only these values can be chosen.
   */
  public static JComboBox createTransactionBox()
  {
    DefaultComboBoxModel model = new DefaultComboBoxModel();

    model.addElement("NotSupported");
    model.addElement("Supports");
    model.addElement("Required");
    model.addElement("RequiresNew");
    model.addElement("Mandatory");
    model.addElement("Never");

    final JComboBox box = new JComboBox(model);
    box.setEditable(false);

    return box;
  }
}
