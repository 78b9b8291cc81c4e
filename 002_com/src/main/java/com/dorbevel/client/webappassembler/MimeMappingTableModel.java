/*
 * Backs MapEntryListTableModel with the descriptor's mime mappings. Each row hook maps a row to
 * the entry at that index of _wj(), read as a Map.Entry and written through _ox methods. New
 * entries are built from the key and value text and appended with _wl; removal and count also go
 * through the descriptor, which the constructor registers with through _eg.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._ox;
import com.dorbevel.gui.MapEntryListTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.util.Map;

public class MimeMappingTableModel extends MapEntryListTableModel {
    private HttpApplicationDescriptor descriptor;

    public MimeMappingTableModel(HttpApplicationDescriptor descriptor,
            boolean deployment) {
        super(new String[] { "Extension", "Mime-Type" },
                "mimeMappings", deployment);
        this.descriptor = descriptor;
        descriptor._eg(this);
    }

    public void _wf(int row, Object value) {
        ((_ox) descriptor._wj().get(row)).
                _wk(value.toString());
    }

    public Map.Entry _pf(int row) {
        return (Map.Entry) descriptor._wj().get(row);
    }

    public void _wg(Object key, Object value) {
        descriptor._wl(new _ox(key.toString(), value
                .toString()));
    }

    public void _wh(int row) {
        descriptor._wm(row);
    }

    public int _wi() {
        return descriptor._wj().size();
    }
}
