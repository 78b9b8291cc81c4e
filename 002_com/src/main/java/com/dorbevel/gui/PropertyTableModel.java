/*
 * Lists the keys derived from a _gf container in sorted order in a two-column table, with the _nnb
 * result for each key in the second column. Edits are passed to the container's _ro and _cs calls.
 * refreshKeys rebuilds the list without the ignored keys after every edit, every property-change
 * event, and each change of container or ignored set. Unless immutable is set, a blank last row
 * accepts a new key.
 */
package com.dorbevel.gui;

import com.dorbevel._gf;
import com.dorbevel._lb;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class PropertyTableModel
    extends AbstractTableModel
    implements PropertyChangeListener
{
    /**
     * Stays null until a container is set, and getRowCount then reports no rows.
     */
    private List keys;
    private _gf container;
    private String keyName;
    private String valueName;
    private boolean canChangeProperties;
    private boolean immutable;
    private Set ignoredKeys;

    /**
     * setContainer runs only for a non-null container, so a model built with null stays empty
     * until setContainer is called.
     */
    public PropertyTableModel(_gf container, String keyName, String valueName,
			      boolean canChangeProperties, boolean immutable) {
	this.keyName = keyName;
	this.valueName = valueName;
	this.canChangeProperties = canChangeProperties;
	this.immutable = immutable;
	if (container != null)
	    setContainer(container);
    }

    protected void refreshKeys()
    {
	// sort uses the keys' natural order. removeAll and sort both need the returned list to be
	// modifiable.
	keys = _lb._nmb(container._nlb());
	if (ignoredKeys != null)
	    keys.removeAll(ignoredKeys);
	Collections.sort(keys);
	fireTableDataChanged();
    }

    public void setIgnoredKeys(Set ignoredKeys) {
	this.ignoredKeys = ignoredKeys;
        if (container != null)
            refreshKeys();
    }

    public String getColumnName(int c)
    {
	return c==0 ? keyName : valueName;
    }

    /**
     * For example, with canChangeProperties false and immutable false, key cells and the blank row
     * are locked and only values of existing rows are editable.
     */
    public boolean isCellEditable(int rx, int cx)
    {
	if (immutable)
	    return false;
	if (!canChangeProperties) {
	    if (cx == 0)
		return false;
	    if (rx>=keys.size())
		return false;
	}
	// the value of the empty last row is not editable
        if (rx >=keys.size() && cx == 1)
            return false;

	return true;
    }

    public Object getValueAt(int rx, int cx)
    {
	if (rx >= keys.size())
            return "";
	if (cx == 0)
	    return keys.get(rx);
	else
	    return container._nnb((String) keys.get(rx));
    }

    public int getRowCount()
    {
	if (keys == null)
	    return 0;
	return keys.size()+(immutable ? 0 : 1 );
    }

    public int getColumnCount()
    {
	return 2;
    }

    public void setValueAt(Object object, int rx, int cx)
    {
        // A non-empty key typed into the blank row is passed to _ro with an empty value, and an
        // empty entry is ignored.
        if (rx >= keys.size()) {
            if (!object.toString().equals(""))
                container._ro(object.toString(),"");
        } else {
            if (cx == 0)
            {
                String key = (String) keys.get(rx);
                // On a rename the old value is read first, the old key goes to _cs, and the new
                // key goes to _ro with that value. An empty new key skips the _ro call.
                if (!object.equals( key ))
                {
                    String oldValue=container._nnb(key);
                    container._cs(key);
                    if (!object.equals(""))
                        container._ro((String)object,oldValue);
                }
            }
            else
                container._ro((String) keys.get(rx), object.toString());
        }
	refreshKeys();
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
	refreshKeys();
    }

    /** Returns the available keys minus
     * the set specified by setIgnoredKeys
     */
    public Set getAvailableKeys() {
	// Unlike the table rows, this set comes from _nkb, is unsorted, and is a fresh copy on each
	// call.
	Set availableKeys=new HashSet(container._nkb());
	if (ignoredKeys != null)
	    availableKeys.removeAll(ignoredKeys);
	return availableKeys;
    }

    public void setContainer(_gf container) {
 	// Setting the same container again does nothing, so _eg is not called twice for it.
 	if (container != this.container) {
 	    this.container = container;
 	    this.container._eg(this);
 	    refreshKeys();
 	}
    }
}
