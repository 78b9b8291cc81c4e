/*
 * Base for serializable objects that carry a name, an optional display name and a description.
 * Each setter saves the old value, stores the new one, then passes both to firePropertyChange.
 * That method forwards to a PropertyChangeSupport only when one is present.
 */
package com.dorbevel.util;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

public abstract class AbstractDescribable implements Serializable
{

    public final static long serialVersionUID = -3523880675037507024L;
    private String name;
    private String displayName;
    private String description;
    /**
     * Transient, so it is null after deserialization; firePropertyChange checks for null before
     * using it.
     */
    private transient PropertyChangeSupport changeSupport;

    // ------------------------------------------------------------------------------------

    protected AbstractDescribable()
    {


    }

    // ------------------------------------------------------------------------------------

    public String getName()
    {
        return name;
    }

    /**
     * Falls back to the name while no display name is set, so clearing the display name with null
     * shows the name again.
     */
    public String getDisplayName()
    {
        if (displayName!= null)
            return displayName;

        return name;
    }

    public String getDescription()
    {
        return description;
    }

    // ------------------------------------------------------------------------------------

    public void setName(String name)
    {
        String       oldName = this.name;
        this.name = name;
        firePropertyChange("name", oldName, name);
    }

    public void setDisplayName(String displayName)
    {
        String       oldName = this.displayName;
        this.displayName = displayName;
        firePropertyChange("displayName", oldName, displayName);
    }

    public void setDescription(String desc)
    {
        String       oldDesc = description;
        description = desc;
        firePropertyChange("description", oldDesc, desc);
    }

    /**
     * Does nothing while changeSupport is null, so setters can be called before any listener
     * support exists.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        if (changeSupport == null)
        {
            return;
        }

        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

}
