/*
 * Callback for receiving a PropertyChangeEvent that describes a property change.
 */
package ants.core;

public interface PropertyChangeListener {
  public void propertyChange(PropertyChangeEvent e);
}
