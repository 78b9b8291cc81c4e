package ants.move.builder;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A 3D place as the builder edits it: its name, its items in the order they were added, and
 * properties such as its world key.
 */
public class Room implements Serializable {
  private String name;
  private Vector items = new Vector();
  private Hashtable props = new Hashtable();

  public Room(String name) {
    this.name = name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public void addItem(Item item) {
    this.items.addElement(item);
  }

  public void removeItem(Item item) {
    this.items.removeElement(item);
  }

  public Enumeration getItems() {
    return this.items.elements();
  }

  public void addProperty(String nameProp, String valueProp) {
    this.props.put(nameProp, valueProp);
  }

  public String getProperty(String nameProp) {
    return (String) this.props.get(nameProp);
  }
}
