/*
 * Models one container-managed relationship field. It is built either from a cmr-field DOM node,
 * which must contain cmr-field-name, or directly with a synthetic flag. writeXml emits a cmr-field
 * element only for fields that are not synthetic, and the resolved ContainerManagedField is
 * attached afterwards through setResolvedField.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ContainerManagedRelation extends AbstractDescribable implements XmlWritable {
  private String type;
  private ContainerManagedField resolved;
  private boolean synthetic;

  public void setType(String type) {
    this.type = type;
  }

  public void setSynthetic(boolean synthetic) {
    this.synthetic = synthetic;
  }

  public boolean isSynthetic() {
    return synthetic;
  }

  /**
   * A synthetic field produces no output at all; otherwise each optional child is written only
   * when set.
   */
  public void writeXml(PrintWriter w, String indent) {
    if (!synthetic) {
      w.println(indent + "<cmr-field>");
      if (getDescription() != null)
        w.println(indent
            + "\t<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
      if (getName() != null)
        w.println(indent + "\t<cmr-field-name>" + XMLUtils.escapeXml(getName()) + "</cmr-field-name>");
      if (type != null)
        w.println(indent + "\t<cmr-field-type>" + XMLUtils.escapeXml(type) + "</cmr-field-type>");
      w.println(indent + "</cmr-field>");
    }
  }

  public ContainerManagedField getResolvedField() {
    return resolved;
  }

  public void setResolvedField(ContainerManagedField resolved) {
    this.resolved = resolved;
  }

  public String getType() {
    return type;
  }

  /**
   * Example: name "orders" with type "java.util.Set" gives "orders (java.util.Set)", and with no
   * type just "orders".
   */
  public String toString() {
    return getName() + (getType() == null ? "" : " (" + getType() + ')');
  }

  public ContainerManagedRelation(String name, String type, boolean synthetic) {
    setName(name);
    setType(type);
    setSynthetic(synthetic);
  }

  /**
   * A missing child tag leaves its value null, and only a missing name fails. The synthetic flag
   * stays false.
   */
  public ContainerManagedRelation(Node n) throws InstantiationException {
    setName(XMLUtils.getChildStringValue(n, "cmr-field-name"));
    setDescription(XMLUtils.getChildStringValue(n, "description"));
    setType(XMLUtils.getChildStringValue(n, "cmr-field-type"));
    if (getName() == null)
      throw new InstantiationException("relationship-role-source with missing cmr-field-name subtag");
  }
}
