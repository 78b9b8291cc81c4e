/*
 * Editor for a security role built on DescribablePanel, which holds the role as its describable.
 * In deployment mode it adds an "Implies all" checkbox whose toggles write straight into the
 * role's impliesAll flag. setRole loads the role and, in deployment mode, the checkbox state.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.deployment.SecurityRole;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

public class SecurityRolePanel
  extends DescribablePanel
  implements ItemListener
{
  protected SecurityRole role;
  private JCheckBox impliesAllBox;

  public void setRole(SecurityRole role)
  {
    setDescribable(role);
    this.role = role;

    // role must be assigned first: setSelected fires itemStateChanged when the state changes, and
    // that writes into the role field.
    if (deployment)
      impliesAllBox.setSelected(role.isImpliesAll());
  }

  public void itemStateChanged(ItemEvent ie)
  {
    if (ie.getSource() == impliesAllBox)
        role.setImpliesAll(impliesAllBox.isSelected());
  }

  private final void initComponents()
  {
    impliesAllBox = new javax.swing.JCheckBox("Implies all");
  }

  public SecurityRolePanel(boolean deployment)
  {
    super(null, "Role name", "Description", deployment, !deployment);
    initComponents();
    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    // The checkbox is added and listened to only in deployment mode; otherwise it is never shown.
    if (deployment) 
    {
        impliesAllBox.addItemListener(this);

        add(impliesAllBox);
    }
  }
}
