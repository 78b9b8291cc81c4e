package com.dorbevel;

/**
 *   A data-source with a name. 
 */
public interface NamedDataSource
{
    /**
     * DataSourceKey compares and reports names through this method.
     */
    public String getName4();	
    public void setName3(String name);

}
