/*
 * Base for field persistence managers. init(Properties) keeps the given properties, reads
 * persistenceName from them, and then calls the no-argument init hook.
 */
package com.dorbevel.server.ejb;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractFieldPersistenceManager implements
        FieldPersistenceManager {
    private Properties properties;
    private String persistenceName;

    public void init() {
    }

    public void init(Properties props) {
        this.properties = props;
        persistenceName = props.getProperty("persistenceName");
        init();
    }

    public Properties getProperties() {
        return properties;
    }

    private Map columns;

    /**
     * Built once, with a single entry whose key is the name property and whose value is empty;
     * init(Properties) must have run first.
     */
    public Map getColumns() {
        if (columns == null) {
            columns = new HashMap();
            columns.put(getProperties().get("name"), "");
        }

        return columns;
    }

    protected String getPersistenceName() {
        return persistenceName;
    }
}
