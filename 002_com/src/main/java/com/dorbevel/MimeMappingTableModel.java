/*
 * Adapts the web app's mime mappings to the two-column EntryTableModel. Rows are read as Map.Entry
 * objects from the getLoginConfigs list, and adds and removals are sent to the web app. The base
 * constructor gets the column names, the mimeMappings property name and the read-only flag, and
 * the model registers itself as a property listener on the web app.
 */
package com.dorbevel;

import java.util.Map;

public class MimeMappingTableModel extends EntryTableModel {
    private WebAppConfig2 webApp;

    public void setRowValue(int row, Object value)
    {
        ((MimeMappingDescriptor) webApp.getLoginConfigs().get(row)).setKey(value
            .toString());
    }

    public MimeMappingTableModel(WebAppConfig2 webApp, boolean readOnly) {
        super(new String[] { "Extension", "Mime-Type" },
            "mimeMappings",
            readOnly);
        this.webApp = webApp;
        webApp.addPropertyListener(this);
    }

    public Map.Entry getEntry(int rowIndex)
    {
        return (Map.Entry) webApp.getLoginConfigs().get(rowIndex);
    }

    public void removeRow(int rowIndex)
    {
        webApp.removeMimeMapping(rowIndex);
    }

    public int entryCount()
    {
        return webApp.getLoginConfigs().size();
    }

    public void addEntry(Object entry, Object value)
    {
        webApp.addMimeMapping(
            new MimeMappingDescriptor(entry.toString(), value.toString()));
    }
}
