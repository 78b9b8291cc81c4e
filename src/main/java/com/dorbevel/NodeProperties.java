/*
 * Declares a node's editable properties: a name read by getName6 and written by setName, a
 * deployment name, a description, a path, and change listeners.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;

public interface NodeProperties
{
    public String getName6();

    public String getDeploymentName();

    public void setName(String name);

    public String getDescription();

    public void setPath(String path);

    public void setDescription(String description);

    public void addChangeListener(PropertyChangeListener pcl);

    public void removePropertyChangeListener(PropertyChangeListener pcl);
}
