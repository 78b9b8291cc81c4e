/*
 * Identifies a data source for equality-based lookup by two strings: the name reported by the
 * wrapped NamedDataSource and the separately supplied dataSourceName; equals and hashCode both
 * combine that pair.
 */
package com.dorbevel;

import java.util.Set;

/**
 *   A datasource name
 */
public class DataSourceKey
{
    private String          dataSourceName;
    private NamedDataSource dataSource;
    private Set             entries;

    public DataSourceKey(NamedDataSource dataSource, String dataSourceName)
    {
        this.entries        = new UniqueArrayList();
        this.dataSource     = dataSource;
        this.dataSourceName = dataSourceName;
        // A null name is rejected because equals and hashCode dereference dataSourceName.
        if(dataSourceName == null)
            throw new java.lang.NullPointerException("dataSourceName was null");
    }

    public boolean equals(Object obj)
    {
        if( !(obj instanceof DataSourceKey) ) return false;

        DataSourceKey entry = (DataSourceKey)obj;

        return  entry.dataSource.getName4().equals(dataSource.getName4()) &&
            entry.dataSourceName.equals(dataSourceName);
    }

    public int hashCode()
    {
        return 31 * dataSource.getName4().hashCode() + dataSourceName.hashCode();
    }

    public String getDataSourceName()
    {
        return dataSource.getName4();
    }
}
