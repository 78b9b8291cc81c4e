/*
 * Lists role names from a role holder as combo box entries, optionally preceded by one blank
 * entry. The holder is read live on each call instead of being copied into the model.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.server.deployment.SecurityRole;

import javax.swing.DefaultComboBoxModel;

public class SecurityRolesComboBoxModel extends DefaultComboBoxModel
{
  protected boolean containBlank;
  protected SecurityRoleHolder container;
  
  public int getSize()
  {
    if (container == null)
      return (containBlank) ? 1 : 0;
    else
      return container.getLifecycleListeners().size() + ((containBlank) ? 1 : 0);
  }
  
  /**
   * With the blank entry and two roles, the size is 3, index 1 maps to role 0 and index 2 maps to
   * role 1.
   */
  public Object getElementAt(int idx)
  {
    // The optional blank entry comes first
    if (idx == 0 && containBlank)
      return "";
    else
      return ((SecurityRole)container.getLifecycleListeners()
              .get(idx - ((containBlank) ? 1 : 0))).getName();
  }

  public SecurityRolesComboBoxModel(SecurityRoleHolder container,
                                    boolean containBlank)
  {
    this.container = container;
    this.containBlank = containBlank;
  }
}
