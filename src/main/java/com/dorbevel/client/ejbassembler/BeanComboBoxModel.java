/*
 * Presents the beans of an EJB package as combo-box entries by bean name, with a blank first entry
 * so that no bean can be chosen. The list is read from the package on every call, so it follows
 * the package's current bean list.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;

import javax.swing.DefaultComboBoxModel;

public class BeanComboBoxModel extends DefaultComboBoxModel
{
  private EJBPackage jar;

  public BeanComboBoxModel(EJBPackage jar)
  {
    this.jar = jar;
  }

  public Object getElementAt(int index)
  {
    // Index 0 is the blank entry, and index i maps to bean i-1. With three beans the size is 4,
    // and index 2 returns the name of the bean at list position 1.
    if (index == 0)
      return "";
    BeanDescriptor bean = (BeanDescriptor) jar.getBeans().get(index - 1);
    return bean.getName();
  }

  public int getSize()
  {
    return jar.getBeans().size() + 1;
  }
}
