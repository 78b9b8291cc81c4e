/*
 * Holds a name, a display name and a description and reports each change to registered
 * PropertyChangeListeners through a lazily created PropertyChangeSupport. Setters read the old
 * value, assign, then fire, so listeners receive both values.
 */
package com.dorbevel.util;

import com.dorbevel.NamedDescribable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

public abstract class AbstractDescribable implements NamedDescribable, Serializable
{
  public static final long serialVersionUID = -3523880675037507024L;

  public AbstractDescribable()
  {
  }

  public void addPropertyListener(PropertyChangeListener listener)
  {
    // The support object is built on the first registration; until then, and after deserialization
    // because the field is transient, firing and removal do nothing.
    if (this.changeSupport==null)
    {
      this.changeSupport = new PropertyChangeSupport(this);
    }
    this.changeSupport.addPropertyChangeListener(listener);
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    String oldDescription=this.description;
    this.description = description;
    firePropertyChanged("description", oldDescription, description);
  }

  public void firePropertyChanged(String name, Object oldValue, Object newValue)
  {
    if (this.changeSupport==null)
      return;

    this.changeSupport.firePropertyChange(name, oldValue, newValue);
  }

  public String getName3()
  {
    return name;
  }

  public String getDisplayName2()
  {
    // Falls back to name when no display name is set.
    if (this.displayName!=null)
    {
      return displayName;
    }
    else
    {
      return this.name;
    }
  }

  /**
   * Writes the name field and fires the change under the property name "name".
   */
  public void setClassName(String className)
  {
    String oldClassName=this.name;
    this.name=className;

    firePropertyChanged("name",oldClassName,className);
  }

  /**
   * Writes displayName, not name, and fires under "displayName".
   */
  public void setName(String name)
  {
    String oldName=this.displayName;
    this.displayName=name;

    firePropertyChanged("displayName",oldName,name);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (this.changeSupport==null)
    {
      return;
    }
    this.changeSupport.removePropertyChangeListener(listener);
  }

  public transient PropertyChangeSupport changeSupport;
  public String description;
  public String displayName;
  public String name;
}
