/*
 * Holds the state shared by the servlet and validator descriptors: a class name, an icon and an
 * ordered list of init parameters. The parameters live in a growable array paired with a count of
 * used slots, and every reader walks only the first parameterCount entries. Adding or removing a
 * parameter fires an "initParameters" property change carrying the parameter's name.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.util.AbstractDescribable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public abstract class WebComponentDescriptor extends AbstractDescribable implements XmlWritable {
  private String                        className;
  private IconDescriptor                icon;
  private WebComponentParameter[]       parameters;
  /**
   * Number of used slots at the front of parameters; slots at or beyond it are not part of the
   * list.
   */
  private int                           parameterCount;

  // Methods

  public void setClassName (final String className) {
    this.className = className;
  }

  public String getClassName() {
    return className;
  }

  public void setIcon (final IconDescriptor icon) {
    this.icon = icon;
  }

  public IconDescriptor getIcon() {
    return icon;
  }

  public Properties getInitParameterProperties() {
    final Properties properties = new Properties();
    for (int i = 0; i < parameterCount; i++) {
      // With duplicate names the later parameter overwrites the earlier one; Properties rejects a
      // null name or value with a NullPointerException.
      properties.put (parameters [i].getName(), parameters [i].getValue());
    }
    return properties;
  }

  public boolean hasInitParameters() {
    // Yields true only when at least one parameter is held.
    boolean empty = false;
    if (parameterCount > 0)
      empty = true;
    return empty;

  }

  public void writeInitParameters (final PrintWriter writer, final String prefix) {
    for (int i = 0; i < parameterCount; i++)
      parameters [i].writeXml (writer, prefix);
  }

  public void removeInitParameter (final int index) {
    final WebComponentParameter parameter = parameters [index];
    // Shifts the later entries left by one: with a count of 3, removing index 0 copies slots 1 and
    // 2 into 0 and 1. The index must be below parameterCount.
    System.arraycopy (parameters, index + 1, parameters, index, parameterCount - index - 1);
    parameterCount--;
    firePropertyChange ("initParameters", parameter.getName(), null);
  }

  public List getInitParameters() {
    if (parameterCount == 0)
      return Collections.EMPTY_LIST;
    // A fresh list is built, so changes made to it do not reach the descriptor.
    final List list = new ArrayList();
    for (int i = 0; i < parameterCount; i++)
      list.add (parameters [i]);
    return list;
  }

  public void addInitParameter (final WebComponentParameter parameter) {
    if (this.parameters == null)
      this.parameters = new WebComponentParameter [4];
    if (this.parameters.length <= parameterCount) {
      final WebComponentParameter parameters [] = new WebComponentParameter [this.parameters.length * 2];
      System.arraycopy (this.parameters, 0, parameters, 0, this.parameters.length);
      this.parameters = parameters;
    }
    this.parameters [parameterCount++] = parameter;
    firePropertyChange ("initParameters", null, parameter.getName());
  }
}
