package com.dorbevel;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.util.Collection;

/**
 * Declares name-based lookups of bean descriptors and database schemas, and a search for beans
 * matching several criteria; schema and search lookups may fail with InstantiationException.
 */
public interface BeanRegistry {

	public String resolveName(String name);

	public BeanDescriptor findBeanDescriptor(String name);

	public DatabaseSchema getDatabaseSchema(String name) throws InstantiationException;

	public Collection findMatchingBeans(String name, String type, String pattern, String filter, boolean all) throws InstantiationException;

}
