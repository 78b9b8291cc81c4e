/*
 * A leaf tree node for one reflected bean method. It is labelled by the method's name and
 * parameter types, and carries the bean descriptor and an exposed flag given at construction.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.lang.reflect.Method;

import javax.swing.tree.TreeNode;

public class MethodNode extends TreeNodeAdapter {
  private Method method;
  private BeanDescriptor descriptor;
  private boolean exposed;
  private boolean hidden;

  public Method getMethod()
  {
    return this.method;
  }

  /**
   * Builds name(params), with the parameter types written in by appendTypeNames.
   */
  public static String formatMethod(Method method) {
    StringBuffer label = new StringBuffer();
    label.append(method.getName());
    label.append("(");
    ReflectionCodeUtils.appendTypeNames(label, method.getParameterTypes());
    label.append(")");
    return label.toString();
  }

  public String toString() {
    return formatMethod(this.method);
  }

  public BeanDescriptor getBeanDescriptor() {
    return this.descriptor;
  }

  public boolean isExposed()
  {
    return this.exposed;
  }

  public boolean isHidden()
  {
    return this.hidden;
  }

  public boolean isLeaf()
  {
    return true;
  }

  public boolean getAllowsChildren()
  {
    return false;
  }

  public MethodNode(TreeNode parent, Method method, BeanDescriptor descriptor, boolean exposed)
  {
    super(parent);
    this.method = method;
    this.descriptor = descriptor;
    this.exposed = exposed;
  }
}
