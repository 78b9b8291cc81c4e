/*
 * Combo box model listing an application administrator's CMP data source names, fetched on first
 * use and then kept.
 */
package com.dorbevel.client.eardeployer;

import com.dorbevel.server.administration.ApplicationAdministrator;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class DataSourceComboBoxModel
       extends DefaultComboBoxModel
{
  private ApplicationAdministrator administrator;
  private List dataSources;

  protected void loadDataSources()
  {
    try
    {
      dataSources = administrator.getCMPDataSourceNames();
    }
    catch (Throwable t)
    {
      // Any failure, including a runtime error, leaves an empty list, so the combo shows no
      // entries instead of failing.
      dataSources = new ArrayList();
    }
  }

  public int getSize ()
  {
    // Reads go to this cached list rather than to DefaultComboBoxModel's own storage.
    if (dataSources == null)
      loadDataSources();

    return dataSources.size();
  }

  public Object getElementAt (int i)
  {
    if (dataSources == null)
      loadDataSources();

    return dataSources.get(i);
  }

  public int getIndexOf (Object o)
  {
    if (dataSources == null)
      loadDataSources();

    // Returns -1 for a name not in the list.
    return dataSources.indexOf(o);
  }

  public DataSourceComboBoxModel (ApplicationAdministrator administrator)
  {
    this.administrator = administrator;
  }
}
