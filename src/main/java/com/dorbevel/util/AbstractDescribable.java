/*
 * Holds a node's name, optional display name and description, and tells registered
 * PropertyChangeListeners when a setter changes one. getDeploymentName prefers the display name
 * over the name. Listener support is created on the first registration and is transient, so no
 * events fire before that or after deserialization.
 */
package com.dorbevel.util;

import com.dorbevel.NodeProperties;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

public abstract class AbstractDescribable implements NodeProperties, Serializable {
    public static final long serialVersionUID = -3523880675037507024L;

    public String getName6() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getDeploymentName() {
      // A display name set through setPath takes precedence over the plain name.
      if ( displayName != null )
          return displayName;
        
      return name;
    }
  
    public String getDescription() {
        return description;
    }

    /**
     * The old value is captured before assignment so the event carries both; PropertyChangeSupport
     * fires nothing when old and new are equal and non-null.
     */
    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        firePropertyChange("name", oldName, name);
    }

  public void setPath(String p) {
    String oldDisplayName = displayName;
    // This fires under "displayName", not "path".
    this.displayName = p;
    firePropertyChange("displayName", oldDisplayName, displayName);
  }

    public void setDescription(String description) {
        String oldDescription = this.description;
        this.description = description;
        firePropertyChange("description", oldDescription, description);
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        // Events fire only after a listener was added. changeSupport is transient, so listeners
        // are lost on deserialization.
        if (changeSupport == null)
            return;
        changeSupport.firePropertyChange(property, oldValue, newValue);
    }

    public void addChangeListener(PropertyChangeListener listener) {
        // Created lazily on the first listener.
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removing before any listener was added is a no-op.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport == null)
            return;
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Only subclasses construct this; every field starts null, so getDeploymentName returns null
     * until setName or setPath runs.
     */
    protected AbstractDescribable() {
    }

    private String name;
    private String displayName;
    private String description;
    private transient PropertyChangeSupport changeSupport;
}
