/*
 * Backs a two-column extension and MIME-type table through the MapEntryListTableModel hooks,
 * reading entries from the descriptor's getFilters() list as Map.Entry values. Key changes cast
 * the entry to MimeMappingDeployment. New pairs go through addMimeMapping and removals through
 * removeMimeMapping by row. The base receives the column names, the "mimeMappings" name and the
 * read-only flag.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.MimeMappingDeployment;
import com.dorbevel.gui.MapEntryListTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.util.Map;

public class MimeMappingTableModel
  extends MapEntryListTableModel
{
  private HttpApplicationDescriptor descriptor;
  
  public void replaceKey(int row, Object value)
  {
    ((MimeMappingDeployment)this.descriptor.getFilters().get(row)).setKey(value.toString());
  }
  
  public Map.Entry getEntry(int row)
  {
    return (Map.Entry)this.descriptor.getFilters().get(row);
  }
  
  public void putEntry(Object key, Object value)
  {
    this.descriptor.addMimeMapping(new MimeMappingDeployment(key.toString(), value.toString()));
  }
  
  public void removeEntry(int row)
  {
    this.descriptor.removeMimeMapping(row);
  }
  
  public int getEntryCount()
  {
    return this.descriptor.getFilters().size();
  }
  
  public MimeMappingTableModel(HttpApplicationDescriptor app, boolean readOnly)
  {
    super(new String[] { "Extension", "Mime-Type" }, "mimeMappings", readOnly);
    this.descriptor = app;
    app.addChangeListener(this);
  }
}
