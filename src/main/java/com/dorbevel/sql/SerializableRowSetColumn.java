package com.dorbevel.sql;

import java.io.Serializable;

/**
 * One column's metadata as SerializableRowSetMetaData keeps it: name, table name and type name.
 */
public class SerializableRowSetColumn implements Serializable {
	public String name;
	public String tableName;
	public String type;
}
