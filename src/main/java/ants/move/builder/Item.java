/*
 * Holds one serializable placed object: a name, a type, an optional tool id, a position, per-axis
 * scale, a four-value rotation and a table of string properties. Both constructors set the type to
 * "thing". The setters copy values into the item's own arrays, reading only the first three or
 * four elements. The getters return those arrays themselves, so writing into a returned array
 * changes the item.
 */
package ants.move.builder;

import java.io.Serializable;
import java.util.Hashtable;

public class Item implements Serializable {

  private String name;
  private String type;
  /**
   * This stays null until setToolId is called, because neither constructor sets it.
   */
  private String toolId;
  private float translation[] = new float[3];
  private float scale[] = new float[3];
  private float rotation[] = new float[4];
  private Hashtable props;

  /**
   * Identity transform: zero translation, unit scale, and rotation (0, 0, 1, 0).
   */
  public Item() {
    this.name = "Static object";
    translation[0] = 0.0f;
    translation[1] = 0.0f;
    translation[2] = 0.0f;
    scale[0] = 1.0f;
    scale[1] = 1.0f;
    scale[2] = 1.0f;
    rotation[0] = 0.0f;
    rotation[1] = 0.0f;
    rotation[2] = 1.0f;
    rotation[3] = 0.0f;
    this.type = "thing";
    props = new Hashtable();
  }

  /**
   * Copies elements rather than keeping the caller's arrays. Arrays shorter than 3, 3 and 4 throw
   * ArrayIndexOutOfBoundsException.
   */
  public Item(String name, float translation[], float scale[], float rotation[]) {
    this.name = name;
    this.translation[0] = translation[0];
    this.translation[1] = translation[1];
    this.translation[2] = translation[2];
    this.scale[0] = scale[0];
    this.scale[1] = scale[1];
    this.scale[2] = scale[2];
    this.rotation[0] = rotation[0];
    this.rotation[1] = rotation[1];
    this.rotation[2] = rotation[2];
    this.rotation[3] = rotation[3];
    this.props = new Hashtable();
    this.type = "thing";
  }

  public void setType(String entityType) {
    this.type = entityType;
  }

  public String getToolId() {
    return this.toolId;
  }

  public void setToolId(String id) {
    this.toolId = id;
  }

  public String getType() {
    return this.type;
  }

  public void setRotation(float rotation[]) {
    this.rotation[0] = rotation[0];
    this.rotation[1] = rotation[1];
    this.rotation[2] = rotation[2];
    this.rotation[3] = rotation[3];
  }

  public float[] getRotation() {
    return this.rotation;
  }

  public void setScale(float scale[]) {
    this.scale[0] = scale[0];
    this.scale[1] = scale[1];
    this.scale[2] = scale[2];
  }

  public float[] getScale() {
    return this.scale;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public float[] getTranslation() {
    return this.translation;
  }

  public void setTranslation(float translation[]) {
    this.translation[0] = translation[0];
    this.translation[1] = translation[1];
    this.translation[2] = translation[2];
  }

  /**
   * A repeated name replaces the earlier value. Hashtable throws NullPointerException for a null
   * name or value.
   */
  public void addProperty(String nameProp, String valueProp) {
    this.props.put(nameProp, valueProp);
  }

  /**
   * Returns null when the name was never added.
   */
  public String getProperty(String nameProp) {
    return (String) this.props.get(nameProp);
  }

  public Hashtable getProperties() {
    return props;
  }
}
