/*
 * Builds SQL text (create, alter, insert, update, delete and select) and Java source fragments
 * that bind entity field values to a prepared statement, all for one bean table. The constructor
 * fixes the table, the primary-key field, the field set and a generator helper, while setContext
 * later supplies the module and schema that column definitions and entity-reference lookups need.
 * Each statement builder walks the fields and then the key, letting every ContainerManagedField
 * append its own columns while a fresh NameTable records names already written. generateFieldCode
 * drives appendFieldBinding, which dispatches on persistence type and ends in appendValueBinding
 * for plain columns. Reflection lookups of JDK classes are cached in static fields on first use.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import com.dorbevel.util.ByteString;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds no state beyond the constructor arguments, the two setContext values and the static class
 * caches, so one instance can produce every statement for its table repeatedly.
 */
public class ClassGenerationContext {
	/**
	 * @see #setContext
	 */
	private EjbApplicationModule beanContainer;
	/**
	 * @see #setContext
	 */
	private DatabaseSchema schema;

	/**
	 * getCreateTableStatement and getAlterTableStatements pass both values to
	 * appendColumnDefinitions, and the entity-reference case of appendFieldBinding calls
	 * beanContainer.findBeanDescriptor, so this must run before those methods or they receive
	 * null.
	 */
	public void setContext(EjbApplicationModule beanContainer, DatabaseSchema schema) {
		this.beanContainer = beanContainer;
		this.schema = schema;
	}

	public DataSourceKey getTable() {
		return table;
	}

	public Set getFields() {
		return fields;
	}

	/**
	 * Produces one "alter table <name> add <definition>" string per comma-separated definition, or
	 * the immutable Collections.EMPTY_LIST when nothing was appended, so callers must not add to
	 * the result.
	 */
	public List getAlterTableStatements(Set columnFilter) throws CompilationException {
		StringBuffer tmp = new StringBuffer();
		NameTable columns = new NameTable();
		{
			// Every filter name is registered in the NameTable with flag 3 before any definition
			// is appended, so the appendColumnDefinitions calls below see those names as already
			// present.
			Iterator iter = columnFilter.iterator();
			while (iter.hasNext())
				columns.addName((String)iter.next(), 3);
		}
		// The third argument is true when the key spans more than one column or compoundKeyFlag is
		// false; for example a one-column key with compoundKeyFlag true passes false, and a
		// two-column key passes true whatever the flag.
		primaryKeyField.appendColumnDefinitions(tmp, columns, ((primaryKeyField.getColumnCount() > 1) || (compoundKeyFlag == false)), beanContainer, schema, true);

		{
			Iterator iter = fields.iterator();
			while (iter.hasNext())
				((ContainerManagedField)iter.next()).appendColumnDefinitions(tmp, columns, ((primaryKeyField.getColumnCount() > 1) || (compoundKeyFlag == false)), beanContainer, schema, false);
		}

		// An empty buffer here means no column definition was appended, so there is nothing to
		// alter.
		if (tmp.length() == 0)
			return Collections.EMPTY_LIST;
		// Splitting is on commas only, so whitespace that followed a comma stays at the start of
		// the next token; definitions "x int, y int" give "alter table T add x int" and "alter
		// table T add  y int".
		StringTokenizer tokens = new StringTokenizer(tmp.toString(), ",");
		List list = new ArrayList();
		while (tokens.hasMoreTokens())
			list.add("alter table " + table.getName() + " add " + tokens.nextToken());
		return list;
	}

	/**
	 * Returns the statement to create the table for this bean.
	 */
	public String getCreateTableStatement(boolean createIndex) throws CompilationException {
		// The key columns are written first, then each field's columns, all into one parenthesised
		// list that shares a single NameTable.
		StringBuffer statement = new StringBuffer();

		statement.append("create table ");
		statement.append(table.getName());
		statement.append(" (");

		NameTable columns = new NameTable();

		// Uses the same key-shape flag as getAlterTableStatements, so both produce matching column
		// definitions for the same bean.
		primaryKeyField.appendColumnDefinitions(statement, columns, ((primaryKeyField.getColumnCount() > 1) || (compoundKeyFlag == false)), beanContainer, schema, true);

		{
			Iterator iter = fields.iterator();
			while (iter.hasNext())
				((ContainerManagedField)iter.next()).appendColumnDefinitions(statement, columns, ((primaryKeyField.getColumnCount() > 1) || (compoundKeyFlag == false)), beanContainer, schema, false);
		}

		// The extra key clause is added only for a multi-column key and only when asked; a
		// single-column key never gets it here.
		if ((primaryKeyField.getColumnCount() > 1) && (createIndex == true)) {
			statement.append(", ");
			statement.append(schema.getPrimaryKeyName());
			statement.append(" (");
			// Mode 0 with a fresh NameTable writes the key column names into the clause without
			// being affected by names recorded in the column list above.
			primaryKeyField.appendWhereOperand(statement, new NameTable(), 0, false, null);
			statement.append(')');
		}

		statement.append(')');
		return statement.toString();
	}

	/**
	 * Returns the insert-statement for this bean. Allows to escape backslashes
	 * in the statement to simplify usage in Java strings.
	 */
	public String getInsertStatement(boolean setPrimaryKey, boolean escapeBackSlashes) throws CompilationException {
		// Delegates to the one-argument form and only post-processes the text, so both forms
		// always produce the same SQL apart from escaping.
		String tmp =getInsertStatement(setPrimaryKey);
		if (escapeBackSlashes)
			tmp = ReflectionCodeUtils.escapeBackslashes(tmp);
		return tmp;
	}

	/**
	 * Returns the insert-statement for this bean.
	 */
	public String getInsertStatement(boolean setPrimaryKey) throws CompilationException {
		StringBuffer statement = new StringBuffer();

		// The column list holds the fields first and the primary key last, and the VALUES list
		// below must follow that same order.
		statement.append("insert into " + table.getName() + " (");

		NameTable columns = new NameTable();

		Iterator iter = fields.iterator();
		while (iter.hasNext()) {
			ContainerManagedField field = (ContainerManagedField)iter.next();
			// Fields of persistence type 10 are left out of both the column list and the value
			// list, keeping the two lists the same length.
			if (field.getPersistenceType() == 10)
				continue;
			field.appendWhereOperand(statement, columns, 0, false, null);
		}

		// The key is appended after the fields, so its columns come last in the column list.
		primaryKeyField.appendWhereOperand(statement, columns, 0, false, null);
		statement.append(") VALUES (");

		// The iterator is restarted over the same set so the value placeholders follow the field
		// order used for the column names; a separate NameTable keeps the second pass from
		// treating those names as already written.
		iter = fields.iterator();
		NameTable names = new NameTable();
		while (iter.hasNext()) {
			ContainerManagedField f = (ContainerManagedField)iter.next();
			if (f.getPersistenceType() == 10)
				continue;
			// Mode 1 writes the value part for each field, and setPrimaryKey is forwarded as the
			// fourth argument to every non-key field.
			f.appendWhereOperand(statement, names, 1, setPrimaryKey, null);
		}

		// The key always receives true for the fourth argument, unlike the fields above, which get
		// setPrimaryKey.
		primaryKeyField.appendWhereOperand(statement, names, 1, true, null);

		statement.append(')');

		return statement.toString();
	}

	/**
	 * Returns the update-statement for this bean.
	 * Allows to escape backslashes in the statement to simplify usage in Java strings.
	 */
	public String getUpdateStatement(boolean insertNulls, boolean escapeBackslashes) throws CompilationException {
		String tmp = getUpdateStatement(insertNulls);
		if (escapeBackslashes)
			tmp = ReflectionCodeUtils.escapeBackslashes(tmp);
		return tmp;
	}

	/**
	 * Returns the update-statement for this bean.
	 */
	public String getUpdateStatement(boolean insertNulls) throws CompilationException {
		StringBuffer statement = new StringBuffer();

		statement.append("update ");
		statement.append(getTable().getName());
		statement.append(" set ");

		NameTable columns = new NameTable();

		// The set clause covers all fields except persistence type 10, and the key is not part of
		// it.
		Iterator iter = fields.iterator();

		while (iter.hasNext()) {
			ContainerManagedField field = (ContainerManagedField)iter.next();
			if (field.getPersistenceType() == 10)
				continue;
			field.appendWhereOperand(statement, columns, 2, false, null);
		}

		statement.append(" where ");

		// Mode 3 writes the key condition into the where clause with a NameTable of its own,
		// separate from the one used by the set clause.
		primaryKeyField.appendWhereOperand(statement, new NameTable(), 3, false, null);

		// The check runs after the text is built, so a key with no direct column raises
		// CompilationException instead of returning a statement whose where clause is empty.
		if (primaryKeyField.getColumnCount() < 1)
			throw new CompilationException("No direct database fields for primary key for " + primaryKeyField.getOwner());
		return statement.toString();
	}

	/**
	 * Returns the delete-statement for this bean which deletes an instance by ID. Allows to escape backslashes
	 * in the statement to simplify usage in Java strings.
	 */
	public String getDeleteStatement(boolean addNullChecks, boolean escapeBackslashes) throws CompilationException {
		// Same delegation pattern as the insert and update forms: only escaping differs between
		// the two overloads.
		String tmp = getDeleteStatement(addNullChecks);
		if (escapeBackslashes)
			tmp = ReflectionCodeUtils.escapeBackslashes(tmp);
		return tmp;
	}

	/**
	 * Returns the delete-statement for this bean which deletes an instance by ID.
	 */
	public String getDeleteStatement(boolean addNullChecks) throws CompilationException {
		StringBuffer statement = new StringBuffer();
		statement.append("delete from ");
		statement.append(getTable().getName());
		statement.append(" where (");

		NameTable names = new NameTable();
		// addNullChecks is forwarded to the key's where operand; the parentheses around it are
		// added here whatever the key writes.
		primaryKeyField.appendWhereOperand(statement, names, 3, addNullChecks, null);
		statement.append(')');

		return statement.toString();
	}


	/**
	 * Returns the select-statement for this bean which finds an instance by ID. Allows to escape backslashes
	 * in the statement to simplify usage in Java strings.
	 */
	public String getSelectStatement(boolean addNullChecks, boolean escapeBackslashes) throws CompilationException {
		String tmp = getSelectStatement(addNullChecks);
		if (escapeBackslashes)
			tmp =  ReflectionCodeUtils.escapeBackslashes(tmp);
		return tmp;
	}

	/**
	 * Returns the select-statement for this bean which finds an instance by ID.
	 */
	public String getSelectStatement(boolean addNullChecks) throws CompilationException {
		// The column list comes from the fields only; the key appears solely in the where clause.
		StringBuffer statement = new StringBuffer();

		statement.append("select ");
		NameTable columns = new NameTable();
		{
			Iterator iter = fields.iterator();
			while (iter.hasNext())
				((ContainerManagedField)iter.next()).appendWhereOperand(statement, columns, 0, addNullChecks, null);
		}

		// no column was selected: select all columns
		if (columns.internName("<dummy>", 4) == 1)
			statement.append('*');

		// The from and where parts follow either the field columns or the '*' appended above.
		statement.append(" from ");
		statement.append(getTable().getName());
		statement.append(" where (");

		NameTable names = new NameTable();
		// Uses mode 3 like getDeleteStatement, so select and delete locate a row by the same key
		// condition.
		primaryKeyField.appendWhereOperand(statement, names, 3, addNullChecks, null);
		statement.append(')');

		return statement.toString();
	}

	/**
	 * Generates the code that binds the values of all fields and of the primary key
	 * to the prepared statement.
	 * @param statementExpr java expression of the prepared statement
	 * @param pkExpr java expression of the primary key
	 * @param fieldIndexExpr name of the parameter index variable, or null for fixed indexes
	 */
	public String generateFieldCode(EjbApplicationModule module, ByteString buf, boolean useDefaultValues, String statementExpr, String pfx, String pkExpr, String entityRef, boolean reuseMappings, boolean mapAsAnyFailure, String fieldBitMaskExpr, String fieldIndexExpr)
	throws CompilationException
	{
		// Bit value for the first field; when a mask expression is in use, each field is wrapped
		// in a test of its own bit and the value advances through CmpClassGenerator.nextBitMask
		// after each field.
		int currentFieldId = 1;
		// Passing fieldIndexExpr makes the NameTable carry a name, which appendValueBinding then
		// uses as a running index ("idx++") instead of fixed column numbers.
		NameTable columnNames = new NameTable(fieldIndexExpr);
		
		for (Iterator fieldIter = this.fields.iterator(); fieldIter.hasNext(); ) {
			ContainerManagedField f=(ContainerManagedField) fieldIter.next();
			
			// With mask variable "m", the first field is wrapped in "if((m & 1) != 0) { ... }", so
			// at run time only fields whose bit is set get bound.
			if (fieldIndexExpr != null) {
				buf.append6("if((" + fieldBitMaskExpr + " & " + currentFieldId + ") != 0)\n{\n");
				currentFieldId = CmpClassGenerator.nextBitMask(currentFieldId);
			}
			// The value expression is the prefix plus the field name, so a prefix like "this."
			// yields "this.<name>".
			appendFieldBinding(buf, useDefaultValues, statementExpr, f.getType(), columnNames, pfx+f.getName6(), f, entityRef, reuseMappings);
			if (fieldIndexExpr != null)
				buf.append6("}\n");
		}

		// In the dynamic-index form the key bindings are guarded by a test of the index variable
		// against 1.
		if (fieldIndexExpr != null)
			buf.append6("if(" + fieldIndexExpr + " != 1)\n{\n");

		// Persistence types 2 and 3 are keys made of several property fields, so each property is
		// bound on its own from the prefixed property name.
		if ( primaryKeyField.getPersistenceType() == 2 ||
				primaryKeyField.getPersistenceType() == 3) {
			Iterator j = primaryKeyField.getPropertyFields().iterator();
			while (j.hasNext()) {
				ContainerManagedField field = (ContainerManagedField)j.next();
				appendFieldBinding(buf, useDefaultValues, statementExpr, field.getType(), columnNames, pfx+field.getName6(), field, entityRef, reuseMappings);
			}
		} else {
			// A key name starting with "<" has no member to read, so the caller-supplied pkExpr is
			// bound instead of pfx plus the name.
			if (primaryKeyField.getName6().startsWith("<"))
				// add the primary key expression to the statement
				appendFieldBinding(buf, useDefaultValues, statementExpr, primaryKeyField.getType(), columnNames, pkExpr, primaryKeyField, entityRef, reuseMappings);
			else
				appendFieldBinding(buf, useDefaultValues, statementExpr, primaryKeyField.getType(), columnNames, pfx+primaryKeyField.getName6(), primaryKeyField, entityRef, reuseMappings);
		}

		if (fieldIndexExpr != null)
			buf.append6("}\n");

		// Returns the whole buffer, including anything the caller had already written into it
		// before this call.
		return buf.toString();
	}

	/**
	 * Attempts to find the best method to append the given value binding to the
	 * given context.
	 */
	public void appendFieldBinding(
		ByteString out,
		boolean useDefaultValues,
		String statementExpression,
		Class targetType,
		NameTable names,
		String expression,
		ContainerManagedField field,
		String entityRef,
		boolean reuseMappings)
		throws CompilationException {
			
		// Parenthesised expressions such as the typed nulls built in cases 2 and 3 are accepted
		// even though they contain spaces; any other expression with a space is rejected.
		if ((expression.indexOf(' ') >= 0) && (expression.startsWith("(") == false)) {
			// extra stack trace when ..\emd-ejb.jar is present
			if (new File("..\\emd-ejb.jar").exists())
				new Throwable().printStackTrace();
			throw new CompilationException("Variable contained illegal space for field '" + field.getName6() + "': '" + expression + '\'');
		}

		// custom persistence-manager overrules all
		if (field.getPersistenceManager()!= null) {
			// Without reuseMappings a managed field emits nothing at all.
			if (!reuseMappings)
				return;
			String pmExpr = bindingHelper.getPersistenceManagerField(field.getPath());
			// Stays -1 when the manager reports no column map, and -1 is then written into the
			// generated set call as is.
			int columnId = -1;
			Map columns = field.getPersistenceManager().getColumns();
			if (columns != null) {
				// Only the first interned column's index is used in the call; the remaining
				// columns are still interned so later bindings through the same NameTable see them
				// as taken.
				Iterator iter = columns.keySet().iterator();
				while (iter.hasNext())
					if (columnId < 0)
						columnId = names.internName(iter.next().toString(), 1);
					else
						names.internName(iter.next().toString(), 1);
			}

			// Primitive values need either a matching primitive overload on the manager or boxing
			// into their wrapper class to fit a set call.
			if (field.getType().isPrimitive()) {
				Class t = field.getType();
				boolean implementsSetter = false;
				try {
					// implementsSetter is true if the manager has a public
					// set(PreparedStatement, int, <primitive>), whatever that method returns. A
					// missing overload is not an error: the value is then boxed into its wrapper
					// below.
					implementsSetter = field.getPersistenceManager().getClass().getMethod("set", new Class[] { preparedStatementArrayClass !=null ? preparedStatementArrayClass: (preparedStatementArrayClass=loadArrayClass("[Ljava.sql.PreparedStatement;", false)), int.class, field.getType() }) != null;
				} catch (NoSuchMethodException ex) {
				}
				// Every generated call has the shape "<wrapper class>.<manager
				// field>.set(<statement>, <columnId>, <value>);"; the branches below differ only
				// in how the value is boxed.
				if (implementsSetter)
					out.append6(bindingHelper.homeWrapper.getClassName() + '.' + pmExpr + ".set(" + statementExpression + ", " + columnId + ", " + expression + ");" + "\n");
				else if (t == boolean.class)
					out.append6(bindingHelper.homeWrapper.getClassName() + '.' + pmExpr
						+ ".set(" + statementExpression + ", " + columnId + ", "
						+ expression + " ? Boolean.TRUE : Boolean.FALSE);" + "\n");
				else if (t == byte.class)
					out.append6(
					bindingHelper.homeWrapper.getClassName()
						+ '.'
						+ pmExpr
						+ ".set("
						+ statementExpression
						+ ", "
						+ columnId
						+ ", new Byte("
						+ expression
						+ "));"
						+ "\n");
				else if (t == char.class)
					out.append6(
					bindingHelper.homeWrapper.getClassName()
						+ '.'
						+ pmExpr
						+ ".set("
						+ statementExpression
						+ ", "
						+ columnId
						+ ", new Character("
						+ expression
						+ "));"
						+ "\n");
				else if (t == int.class)
					out.append6(
					bindingHelper.homeWrapper.getClassName()
						+ '.'
						+ pmExpr
						+ ".set("
						+ statementExpression
						+ ", "
						+ columnId
						+ ", new Integer("
						+ expression
						+ "));"
						+ "\n");
				else if (t == short.class)
					out.append6(
					bindingHelper.homeWrapper.getClassName()
						+ '.'
						+ pmExpr
						+ ".set("
						+ statementExpression
						+ ", "
						+ columnId
						+ ", new Short("
						+ expression
						+ "));"
						+ "\n");
				else if (t == long.class)
					out.append6(
					bindingHelper.homeWrapper.getClassName()
						+ '.'
						+ pmExpr
						+ ".set("
						+ statementExpression
						+ ", "
						+ columnId
						+ ", new Long("
						+ expression
						+ "));"
						+ "\n");
				else if (t == float.class)
					out.append6(
					bindingHelper.homeWrapper.getClassName()
						+ '.'
						+ pmExpr
						+ ".set("
						+ statementExpression
						+ ", "
						+ columnId
						+ ", new Float("
						+ expression
						+ "));"
						+ "\n");
				else if (t == double.class)
					out.append6(
					bindingHelper.homeWrapper.getClassName()
						+ '.'
						+ pmExpr
						+ ".set("
						+ statementExpression
						+ ", "
						+ columnId
						+ ", new Double("
						+ expression
						+ "));"
						+ "\n");
				else
					throw new InternalError("Unsupported type: " + t);
			} else
				out.append6(bindingHelper.homeWrapper.getClassName() + '.' + pmExpr + ".set(" + statementExpression + ", " + columnId + ", " + expression + ");" + "\n");

			// A managed field never reaches the persistence-type switch below.
			return;
		}

		// Each case either emits code, emits nothing and returns, or throws; no case falls through
		// into another except -1 into 10.
		switch (field.getPersistenceType()) {
			// Types -1 and 10 produce no binding at all.
			case -1 :
			case 10 :
				return;

			// A plain column: the field's database name is the NameTable key, so the same column
			// is bound at most once per NameTable.
			case 1 :
				if (!reuseMappings)
					return;
				appendValueBinding(
					out,
					useDefaultValues,
					statementExpression,
					targetType,
					names,
					expression,
					field.getDatabaseName());
				return;

			// Emits "{ if(expr == null) { ...nulls... } else { ...properties... } }", so a null
			// composite still binds one typed null per property column.
			case 2 :
				{
					if (!reuseMappings)
						return;
					out.append6("{" + "\n");
					out.append6("if(" + expression + " == null)\n{" + "\n");
					// The table's next id and names are captured so the else branch can start from
					// the same state the null branch started from.
					int id = names.getNextId();
					List old = names.getNames();
					Iterator props = field.getPropertyFields().iterator();
					while (props.hasNext()) {
						ContainerManagedField f = (ContainerManagedField)props.next();
						try {
							// The property type's wrapper class, loaded with that type's own class
							// loader, gives a nullable type for the cast, so even primitive
							// properties are bound as a typed null.
							Class c =
								Class.forName(
									ReflectionCodeUtils.wrapperClassName(f.getType().getName()),
									true,
									f.getType().getClassLoader());

							// The recursive calls pass reuseMappings true so nested properties are
							// always emitted, whatever the caller passed.
							appendFieldBinding(
								out,
								useDefaultValues,
								statementExpression,
								c,
								names,
								"((" + ReflectionCodeUtils.typeName(c, 0) + ")null)",
								f,
								entityRef,
								true);
						}
						catch (ClassNotFoundException ex) {
							throw new CompilationException("Internal error, class not found: " + ex.getMessage() );
						}
					}
					out.append6("}\n" + "else\n{\n");
					// Restoring the captured state lets the else branch intern the same property
					// columns again, so both branches bind to the same parameter positions.
					names.restore(id, old);
					props = field.getPropertyFields().iterator();
					while (props.hasNext()) {
						ContainerManagedField f = (ContainerManagedField)props.next();
						// The non-null branch reads each property through its read method, such as
						// "expr.getX()".
						appendFieldBinding(
							out,
							useDefaultValues,
							statementExpression,
							f.getType(),
							names,
							expression + '.' + f.getPropertyDescriptor().getReadMethod().getName() + "()",
							f,
							entityRef,
							true);
					}
					out.append6("}\n");
					out.append6("}\n");
					return;
				}

			// Same shape as case 2, but the non-null branch reads each property's field directly
			// ("expr.x") instead of calling a getter.
			case 3 :
				{
					if (!reuseMappings)
						return;
					out.append6("{" + "\n");
					out.append6("if(" + expression + " == null)\n{" + "\n");
					int id = names.getNextId();
					List old = names.getNames();
					Iterator props = field.getPropertyFields().iterator();
					while (props.hasNext()) {
						ContainerManagedField f = (ContainerManagedField)props.next();
						try {
							Class c =
								Class.forName(
									ReflectionCodeUtils.wrapperClassName(f.getType().getName()),
									true,
									f.getType().getClassLoader());

							appendFieldBinding(
								out,
								useDefaultValues,
								statementExpression,
								c,
								names,
								"((" + ReflectionCodeUtils.typeName(c, 0) + ")null)",
								f,
								entityRef,
								true);
						}
						catch (ClassNotFoundException ex) {
							throw new CompilationException("Internal error, class not found: " + ex.getMessage());
						}
					}
					// The table state is put back before the else branch, matching what case 2
					// does after opening it.
					names.restore(id, old);
					out.append6("}\n" + "else\n{\n");
					props = field.getPropertyFields().iterator();
					while (props.hasNext()) {
						ContainerManagedField f = (ContainerManagedField)props.next();
						appendFieldBinding(
							out,
							useDefaultValues,
							statementExpression,
							f.getType(),
							names,
							expression + "." + f.getFieldDescriptor().getName(),
							f,
							entityRef,
							true);
					}
					out.append6("}\n");
					out.append6("}\n");
					return;
				}

			// An entity reference is stored by the referenced bean's primary key, which is
			// extracted into a fresh local variable and then bound in place of the reference.
			case 4 :
				{
					if (!reuseMappings)
						return;
					out.append6("try" + "\n{" + "\n");
					// The descriptor is found through the module supplied by setContext, using the
					// field's reference home.
					EntityBeanDescriptor bdx = (EntityBeanDescriptor)beanContainer.findBeanDescriptor(field.getEjbReferenceHome());
					Class pkClass = bdx.getKeyClass();
					String pkVar = "primaryKey" + ClassMethodBinder.nextSerial();
					// remote references may throw RemoteException from getPrimaryKey()
					boolean pkChecked = false;
					// Holds javax.ejb.EJBLocalObject; only types that are not assignable to it go
					// through the getPrimaryKey signature check.
					Class entityClass=entityRefArrayClass != null ? entityRefArrayClass : (entityRefArrayClass = loadArrayClass("[Ljavax.ejb.EJBLocalObject;", false));
					if (!entityClass.isAssignableFrom(field.getType()))
						try {
							// A reference type without a public no-argument getPrimaryKey cannot
							// be stored, so this becomes a CompilationException.
							Method m= field.getType().getMethod("getPrimaryKey", ReflectionCodeUtils.EMPTY_CLASSES);
							if (m != null)
								pkChecked = ReflectionCodeUtils.isAssignableFromAny(
									m.getExceptionTypes(),
									remoteExceptionArrayClass != null ? remoteExceptionArrayClass : (remoteExceptionArrayClass = loadArrayClass("[Ljava.rmi.RemoteException;", false)));
						} catch (NoSuchMethodException ex) {
							throw new CompilationException("Invalid entity reference type: " + field.getType().getName());
						}
					// The variable name carries a serial number, such as "primaryKey7", so several
					// references bound in one method do not clash.
					out.append6(ReflectionCodeUtils.typeName(pkClass, 0) + ' ' + pkVar + ";" + "\n");
					String exceptionName = null;
					
					// When getPrimaryKey declares RemoteException, the assignment is wrapped so
					// that exception is rethrown as java.sql.SQLException, which the generated
					// method can propagate.
					if (pkChecked) {
						exceptionName = "__pkre" + ClassMethodBinder.nextSerial();
						out.append6("try" + "\n{" + "\n");
					}
					// A null reference yields the key class's default literal instead of calling
					// getPrimaryKey on null.
					out.append6(pkVar + " = " + expression + " == null ? " + ReflectionCodeUtils.defaultValueLiteral(pkClass) + " : ");
					out.append6(
						ReflectionCodeUtils.convertExpression(
							"((" + bdx.getKeyClassName() + ')' + expression + ".getPrimaryKey())",
							pkClass,
							pkClass));
					out.append6(";" + "\n");
					if (pkChecked)
						out.append6("}\n" + "catch(java.rmi.RemoteException " + exceptionName + ")\n" + "{\n" + "throw new java.sql.SQLException(" + exceptionName + ".toString());" + "\n}\n");

					// The key is bound through the reference's key field and with the key class as
					// target type, so its column binding follows that field's own persistence
					// type.
					appendFieldBinding(
						out,
						useDefaultValues,
						statementExpression,
						pkClass,
						names,
						pkVar,
						field.getEjbReferenceField(),
						entityRef,
						true);

					// The try with an empty finally only opens a scope for the generated key
					// variable.
					out.append6("}\n" + "finally\n{\n}\n");
					return;
				}

			// Relation fields need the entity context expression, so a null or blank entityRef
			// fails at generation time.
			case 5 :
				{
					if (entityRef == null || entityRef.trim().length() < 1)
						throw new InternalError("entityContextName was null");
					// The generated block builds a relation list from entityRef, clears its stored
					// entries, refills it from the array and persists it; it expects a variable
					// named connection in scope.
					if (field.getType().isArray()) {
						out.append6("{" + "\n");
						out.append6(field.getOrMapping(true).relationEnd.getClassName() + " __theList = new " + field.getOrMapping(true).relationEnd.getClassName() + '(' + entityRef + ");" + "\n");
						// Stored entries are deleted before refilling, so the persisted rows match
						// the array exactly.
						out.append6("__theList.deleteEntries(connection);" + "\n");
						out.append6("__theList.clear();\n");
						out.append6("if(" + expression + " != null) __theList.addAll(java.util.Arrays.asList(" + expression + "));" + "\n");
						out.append6("__theList.persist(connection);" + "\n");
						out.append6("}\n\n");
						return;
					}
					// A plain Vector is swapped for an ORVector over a new relation end, its
					// stored rows are deleted, and the old elements are copied in; an existing
					// ORVector is kept as is.
					if ((vectorArrayClass != null ? vectorArrayClass : (vectorArrayClass=loadArrayClass("[Ljava.util.Vector;", false))) == field.getType()) {
						out.append6("if(!(" + expression + " instanceof ORVector))" + "\n" + "{" + "\n" + "java.util.Vector oldVector = ");
						out.append6(expression + ";" + "\n");
						out.append6(expression + " = new ORVector(new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
						out.append6(entityRef + "));" + "\n");
						out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + "((ORVector)" + expression + ").list).deleteEntries(connection);" + "\n");
						out.append6("if(oldVector != null) " + expression + ".addAll(oldVector);" + "\n");
						out.append6("}" + "\n");
						// Persisting happens only when the list reports isUsed(), whether the
						// wrapper was just created or already existed.
						out.append6("if(((ORVector)" + expression + ").list.isUsed()) ((ORVector)" + expression + ").list.persist(connection);" + "\n");
						return;
					}
					// For List and Collection, the relation-end object itself is assigned to the
					// field, with no wrapper in between.
					if ((listArrayClass != null ? listArrayClass : (listArrayClass=loadArrayClass("[Ljava.util.List;", false))) == field.getType()) {
						out.append6("if(!(" + expression + " instanceof ORList))" + "\n" + "{" + "\n" + "java.util.Collection oldList = ");
						out.append6(expression + ";" + "\n");
						out.append6(expression + " = new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
						out.append6(entityRef + ");" + "\n");
						out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + expression + ").deleteEntries(connection);" + "\n");
						out.append6("if(oldList != null) " + expression + ".addAll(oldList);" + "\n");
						out.append6("}" + "\n");
						out.append6("if(((ORList)" + expression + ").isUsed()) ((ORList)" + expression + ").persist(connection);" + "\n");
						return;
					}
					if ((collectionArrayClass != null ? collectionArrayClass: (collectionArrayClass = loadArrayClass("[Ljava.util.Collection;", false))) == field.getType()) {
						out.append6("if(!(" + expression + " instanceof ORCollection))" + "\n" + "{" + "\n" + "java.util.Collection oldCollection = ");
						out.append6(expression + ";" + "\n");
						out.append6(expression + " = new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
						out.append6(entityRef + ");" + "\n");
						out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + expression + ").deleteEntries(connection);" + "\n");
						out.append6("if(oldCollection != null) " + expression + ".addAll(oldCollection);" + "\n");
						out.append6("}" + "\n");
						out.append6("if(((ORCollection)" + expression + ").isUsed()) ((ORCollection)" + expression + ").persist(connection);" + "\n");
							
						return;
					}
					// A type-5 field of any other type emits no code.
					return;
				}

			// Map-like relations follow the same swap, delete, copy and persist pattern using
			// putAll; an unsupported type is a CompilationException, unlike case 5.
			case 6 :
				{
					if (entityRef == null || entityRef.trim().length() < 1)
						throw new InternalError("entityContextName was null");
					// Hashtable and Properties are exact class matches, and each gets an OR
					// wrapper around a new relation end.
					if ((hashtableArrayClass != null ? hashtableArrayClass : (hashtableArrayClass=loadArrayClass("[Ljava.util.Hashtable;", false))) == field.getType()) {
						out.append6("if(!(" + expression + " instanceof ORHashtable))" + "\n" + "{" + "\n" + "java.util.Hashtable oldHashtable = ");
						out.append6(expression + ";" + "\n");
						out.append6(expression + " = new ORHashtable(new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
						out.append6(entityRef + "));" + "\n");
						out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + "((ORHashtable)" + expression + ").map).deleteEntries(connection);" + "\n");
						out.append6("if(oldHashtable != null) " + expression + ".putAll(oldHashtable);" + "\n");
						out.append6("}" + "\n");
						out.append6("if(((ORHashtable)" + expression + ").map.isUsed()) ((ORHashtable)" + expression + ").map.persist(connection);" + "\n");
						return;
					}

					if ((propertiesArrayClass != null ? propertiesArrayClass : (propertiesArrayClass=loadArrayClass("[Ljava.util.Properties;", false))) == field.getType()) {
						out.append6("if(!(" + expression + " instanceof ORProperties))" + "\n" + "{" + "\n" + "java.util.Properties oldProperties = ");
						out.append6(expression + ";" + "\n");
						out.append6(expression + " = new ORProperties(new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
						out.append6(entityRef + "));" + "\n");
						out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + "((ORProperties)" + expression + ").map).deleteEntries(connection);" + "\n");
						out.append6("if(oldProperties != null) " + expression + ".putAll(oldProperties);" + "\n");
						out.append6("}" + "\n");
						out.append6("if(((ORProperties)" + expression + ").map.isUsed()) ((ORProperties)" + expression + ").map.persist(connection);" + "\n");
						return;
					}

					// For Map the relation-end object is assigned directly, as for List in case 5.
					if ((mapArrayClass != null ? mapArrayClass : (mapArrayClass=loadArrayClass("[Ljava.util.Map;", false))) == field.getType()) {
						out.append6("if(!(" + expression + " instanceof ORMap))" + "\n" + "{" + "\n" + "java.util.Map oldMap = ");
						out.append6(expression + ";" + "\n");
						out.append6(expression + " = new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
						out.append6(entityRef + ");" + "\n");
						out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + expression + ").deleteEntries(connection);" + "\n");
						out.append6("if(oldMap != null) " + expression + ".putAll(oldMap);" + "\n");
						out.append6("}" + "\n");
						out.append6("if(((ORMap)" + expression + ").isUsed()) ((ORMap)" + expression + ").persist(connection);" + "\n");
						return;
					}
					throw new CompilationException("Bad map-mapping type: " + field.getType());
				}
			// Set relations use the relation-end object directly and copy the previous elements
			// with addAll; this case does not check entityRef.
			case 7 :
				{
					out.append6("if(!(" + expression + " instanceof ORSet))" + "\n" + "{" + "\n" + "java.util.Collection oldSet = ");
					out.append6(expression + ";" + "\n");
					out.append6(expression + " = new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
					out.append6(entityRef + ");" + "\n");
					out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + expression + ").deleteEntries(connection);" + "\n");
					out.append6("if(oldSet != null) " + expression + ".addAll(oldSet);" + "\n");
					out.append6("}" + "\n");
					out.append6("if(((ORSet)" + expression + ").isUsed()) ((ORSet)" + expression + ").persist(connection);" + "\n");
					return;
				}

			// Same pattern as case 7, checked against ORCollection.
			case 8 :
				{
					out.append6("if(!(" + expression + " instanceof ORCollection))" + "\n" + "{" + "\n" + "java.util.Collection oldCollection = ");
					out.append6(expression + ";" + "\n");
					out.append6(expression + " = new " + field.getOrMapping(true).relationEnd.getClassName() + '(');
					out.append6(entityRef + ");" + "\n");
					out.append6("((" + field.getOrMapping(true).relationEnd.getClassName() + ')' + expression + ").deleteEntries(connection);" + "\n");
					out.append6("if(oldCollection != null) " + expression + ".addAll(oldCollection);" + "\n");
					out.append6("}" + "\n");
					out.append6("if(((ORCollection)" + expression + ").isUsed()) ((ORCollection)" + expression + ").persist(connection);" + "\n");
					return;
				}

			// Any persistence type not handled above stops generation.
			default :
				throw new CompilationException("Unknown persistence-type: " + field.getPersistenceType());
		}
			
	}

	/**
	 * Appends the JDBC setter call binding the value expression to the column
	 * of the given name, unless that column was already bound.
	 * @param statementExpr java expression of the prepared statement
	 * @param statement java expression of the value
	 */
	private static final void appendValueBinding(
		ByteString buf,
		boolean useDefaultValues,
		String statementExpr,
		Class type,
		NameTable names,
		String statement,
		String bindingName) {
		// A column already recorded with flag 1 has been bound, so a second call for the same name
		// emits nothing.
		if (names.containsName(bindingName, 1) == true)
			return;

		// Dynamic form: with index variable "i", int gives "stmt.setInt(i++, v);". Static form:
		// the interned index is written, for example "stmt.setInt(3, v);".
		String keyExpr;
		if (names.getName() != null)
			// dynamic value
			keyExpr = names.getName() + "++";
		else
			// static value
			keyExpr = String.valueOf(names.internName(bindingName, 1));

		// The static branch above has already interned the name before this check returns, so the
		// EntityContext column still takes an index.
		if (type == (entityContextArrayClass != null ? entityContextArrayClass : (entityContextArrayClass=loadArrayClass("[Ljavax.ejb.EntityContext;", false)))) {
			return;
		} else if (type == int.class) {
			// Primitive types are matched exactly and bound with the matching setter, with no null
			// test because primitives cannot be null.
			buf.append6(statementExpr + ".setInt(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == char.class) {
			buf.append6("com.dorbevel.server.ejb.EJBUtils.setChar(" + statementExpr + ", "+keyExpr+", " + statement + ");" + "\n");
		} else if (type == short.class) {
			buf.append6(statementExpr + ".setShort(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == long.class) {
			buf.append6(statementExpr + ".setLong(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == float.class) {
			buf.append6(statementExpr + ".setFloat(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == double.class) {
			buf.append6(statementExpr + ".setDouble(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == byte.class) {
			buf.append6(statementExpr + ".setByte(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == boolean.class) {
			buf.append6(statementExpr + ".setBoolean(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == (stringArrayClass!= null ? stringArrayClass:(stringArrayClass=loadArrayClass("[Ljava.lang.String;", false)))) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.VARCHAR);" + "\n");
			buf.append6("else " + statementExpr + ".setString(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == (dateArrayClass!= null ? dateArrayClass:(dateArrayClass=loadArrayClass("[Ljava.util.Date;", false)))) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.TIMESTAMP);" + "\n");
			buf.append6("else " + statementExpr + ".setTimestamp(" + keyExpr + ", new java.sql.Timestamp(" + statement + ".getTime()));" + "\n");
		} else if (type == (internetAddressArrayClass!= null ? internetAddressArrayClass:(internetAddressArrayClass=loadArrayClass("[Ljavax.mail.internet.InternetAddress;", false)))) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.VARCHAR);" + "\n");
			buf.append6("else " + statementExpr + ".setString(" + keyExpr + ", " + statement + ".getAddress());" + "\n");
		} else if (type == (timestampArrayClass!= null ? timestampArrayClass:(timestampArrayClass=loadArrayClass("[Ljava.sql.Timestamp;", false)))) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.TIMESTAMP);" + "\n");
			buf.append6("else " + statementExpr + ".setTimestamp(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == (timeArrayClass!= null ? timeArrayClass:(timeArrayClass=loadArrayClass("[Ljava.sql.Time;", false)))) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.TIME);" + "\n");
			buf.append6("else " + statementExpr + ".setTime(" + keyExpr + ", " + statement + ");" + "\n");
		} else if (type == (sqlDateArrayClass!= null ? sqlDateArrayClass:(sqlDateArrayClass=loadArrayClass("[Ljava.sql.Date;", false)))) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.DATE);" + "\n");
			buf.append6("else " + statementExpr + ".setDate(" + keyExpr + ", " + statement + ");" + "\n");
		} else if ( (localeArrayClass!= null ? localeArrayClass:(localeArrayClass=loadArrayClass("[Ljava.util.Locale;", false))).isAssignableFrom(type)) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.VARCHAR);" + "\n");
			buf.append6("else " + statementExpr + ".setString(" + keyExpr + ", com.norradex.util.ObjectUtils.toString(" + statement + "));" + "\n");
		} else if ( (bigDecimalArrayClass!= null ? bigDecimalArrayClass:(bigDecimalArrayClass=loadArrayClass("[Ljava.math.BigDecimal;", false))).isAssignableFrom(type)) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.NUMERIC);" + "\n" + "else " + statementExpr + ".setBigDecimal(" + keyExpr + ", " + statement + ");" + "\n");
		} else if ( (clobArrayClass!= null ? clobArrayClass:(clobArrayClass=loadArrayClass("[Ljava.sql.Clob;", false))).isAssignableFrom(type)) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.CLOB);" + "\n" + "else " + statementExpr + ".setClob(" + keyExpr + ", " + statement + ");" + "\n");
		} else if ((blobArrayClass != null ? blobArrayClass : (blobArrayClass=loadArrayClass("[Ljava.sql.Blob;", false))).isAssignableFrom(type)) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.BLOB);" + "\n" + "else " + statementExpr + ".setBlob(" + keyExpr + ", " + statement + ");" + "\n");
		} else if ((bigIntegerArrayClass != null ? bigIntegerArrayClass : (bigIntegerArrayClass=loadArrayClass("[Ljava.math.BigInteger;", false))).isAssignableFrom(type)) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.VARCHAR);" + "\n" + "else " + statementExpr + ".setString(" + keyExpr + ", " + statement + ".toString());" + "\n");
		} else if ((integerArrayClass != null ? integerArrayClass: (integerArrayClass=loadArrayClass("[Ljava.lang.Integer;", false))) == type) {
			// Wrapper types are unboxed with their xxxValue() method after the null test.
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.BIGINT);" + "\n" + "else " + statementExpr + ".setInt(" + keyExpr + ", " + statement + ".intValue());" + "\n");
		} else if ((characterArrayClass != null ? characterArrayClass: (characterArrayClass=loadArrayClass("[Ljava.lang.Character;", false))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.CHAR);" + "\n" + "else com.dorbevel.server.ejb.EJBUtils.setChar(" + statementExpr + ", "+keyExpr+", " + statement + " == null ? (char)0 : " + statement + ".charValue());" + "\n");
		} else if ((shortArrayClass != null ? shortArrayClass: (shortArrayClass= loadArrayClass("[Ljava.lang.Short;", false))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.INTEGER);" + "\n" + "else " + statementExpr + ".setShort(" + keyExpr + ", " + statement + ".shortValue());" + "\n");
		} else if ((longArrayClass != null ? longArrayClass: (longArrayClass= loadArrayClass("[Ljava.lang.Long;", false))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.BIGINT);" + "\n" + "else " + statementExpr + ".setLong(" + keyExpr + ", " + statement + ".longValue());" + "\n");
		} else if ((floatArrayClass != null ? floatArrayClass: (floatArrayClass= loadArrayClass("[Ljava.lang.Float;", false))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.FLOAT);" + "\n" + "else " + statementExpr + ".setFloat(" + keyExpr + ", " + statement + ".floatValue());" + "\n");
		} else if ((doubleArrayClass != null ? doubleArrayClass: (doubleArrayClass= loadArrayClass("[Ljava.lang.Double;", false))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.DOUBLE);" + "\n" + "else " + statementExpr + ".setDouble(" + keyExpr + ", " + statement + ".doubleValue());" + "\n");
		} else if ((byteArrayClass != null ? byteArrayClass: (byteArrayClass= loadArrayClass("[Ljava.lang.Byte;", false))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.SMALLINT);" + "\n" + "else " + statementExpr + ".setByte(" + keyExpr + ", " + statement + ".byteValue());" + "\n");
		} else if ((booleanArrayClass != null ? booleanArrayClass: (booleanArrayClass= loadArrayClass("[Ljava.lang.Boolean;", false))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.BIT);" + "\n" + "else " + statementExpr + ".setBoolean(" + keyExpr + ", " + statement + ".booleanValue());" + "\n");
		} else if ((primitiveByteArrayClass != null ? primitiveByteArrayClass: (primitiveByteArrayClass= loadArrayClass("[B",  true))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.LONGVARBINARY);" + "\n" + "else " + statementExpr + ".setBinaryStream(" + keyExpr + ", new java.io.ByteArrayInputStream(" + statement + "), " + statement + ".length);" + "\n");
		} else if ((primitiveCharArrayClass != null ? primitiveCharArrayClass: (primitiveCharArrayClass= loadArrayClass("[C",  true))) == type) {
			buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.LONGVARCHAR);" + "\n" + "else " + statementExpr + ".setCharacterStream(" + keyExpr + ", new java.io.CharArrayReader(" + statement + "), " + statement + ".length);" + "\n");
		} else if ((urlArrayClass != null ? urlArrayClass: (urlArrayClass= loadArrayClass("[Ljava.net.URL;", false))) == type) {
			// setURL is used only when PreparedStatement declares it; otherwise the value is
			// passed to the generic store call.
			if (supportsSetUrl()) {
				buf.append6("if(" + statement + " == null) " + statementExpr + ".setNull(" + keyExpr + ", java.sql.Types.DATALINK);" + "\n" + "else " + statementExpr + ".setURL(" + keyExpr + ", " + statement + ");" + "\n");
			} else {
				// PreparedStatement.setURL is not available
				appendStoreObjectCall(buf, statementExpr, keyExpr, statement);
			}
		} else {
			// Any type not matched above is handed to EntityEJBObject.storeObject.
			appendStoreObjectCall(buf, statementExpr, keyExpr, statement);
		}
	}

	/**
	 * The reflective lookup runs only while the cached result is null; after that the stored
	 * Boolean is returned.
	 */
	public static boolean supportsSetUrl() {
		if (supportsSetUrlResult == null)
			try {
				// checks whether PreparedStatement declares setURL(int, URL)
				(preparedStatementArrayClass != null ? preparedStatementArrayClass : (preparedStatementArrayClass = loadArrayClass("[Ljava.sql.PreparedStatement;", false))).getMethod("setURL", new Class[] {int.class, urlArrayClass != null ? urlArrayClass: (urlArrayClass= loadArrayClass("[Ljava.net.URL;", false))});
				supportsSetUrlResult = Boolean.TRUE;
			} catch (Throwable ex) {
				supportsSetUrlResult = Boolean.FALSE;
			}
		return supportsSetUrlResult.booleanValue();
	}

	/**
	 * Emits "EntityEJBObject.storeObject(<statement>, <index>, <value>);" with the index text
	 * passed through unchanged.
	 */
	private static final void appendStoreObjectCall(ByteString out, String statementExpr, String name,
		String statement) {
		out.append6("EntityEJBObject.storeObject(");
		out.append6(statementExpr);
		out.append6(", ");
		out.append6(name);
		out.append6(", ");
		out.append6(statement);
		out.append6(");" + "\n");
	}

	public ContainerManagedField getPrimaryKeyField() {
		return primaryKeyField;
	}

	/**
	 * @return number of columns of all fields, optionally including the primary key.
	 */
	public int countDirectColumns(boolean withPk) {
		// For example, a two-column key and fields with 1 and 3 columns give 6 with the key and 4
		// without.
		int result = 0;
		if (withPk)
			result += primaryKeyField.getColumnCount();
			
		Iterator iter = fields.iterator();
		while (iter.hasNext())
			result += ((ContainerManagedField)iter.next()).getColumnCount();
			
		return result;
	}

	/**
	 * Each given column is registered with flag 4 before the key and fields write their mode-0
	 * operands, so those operands see the registered names.
	 */
	public String getSelectColumns(Set columns) throws CompilationException {
		NameTable names = new NameTable();
		Iterator iter = columns.iterator();
		while (iter.hasNext())
			names.addName((String)iter.next(), 4);
		StringBuffer tmp = new StringBuffer();
		// Key columns come first, then the field columns, which is the reverse of the insert
		// column order.
		this.getPrimaryKeyField().appendWhereOperand(tmp, names, 0, false, null);
		{
			iter = fields.iterator();
			while (iter.hasNext())
				((ContainerManagedField)iter.next()).appendWhereOperand(tmp, names, 0, false, null);
		}
		return tmp.toString();
	}

	//statics
	static Class loadArrayClass(String name, boolean direct) {
		// Class.forName on an array descriptor; the component type is returned unless direct is
		// set, so "[Ljava.util.Vector;" yields java.util.Vector and "[B" with direct yields
		// byte[].
		try {
			Class arrayClass = Class.forName(name);
			if (direct)
				return arrayClass;
			arrayClass = arrayClass.getComponentType();
			return arrayClass;
		} catch (ClassNotFoundException classnotfoundexception) {
			String msg = classnotfoundexception.getMessage();
			// A missing class becomes NoClassDefFoundError, an Error, so the lazy-cache call sites
			// need no checked exception handling.
			throw new NoClassDefFoundError(msg);
		}
	}

	
	/**
	 * Set of non-key fields whose iteration order fixes the column order in every statement and
	 * binding.
	 */
	private Set fields;

	/**
	 * The table.
	 */
	private DataSourceKey table;

	/**
	 * Field representing primary key for table.
	 */
	private ContainerManagedField primaryKeyField;

	/**
	 * Combined with the key's column count to decide the flag passed to appendColumnDefinitions.
	 */
	private boolean compoundKeyFlag;

	/**
	 * Used to generate statements.
	 */
	private EntityBeanWrapperGenerator bindingHelper;

	/**
	 * Only table is checked for null; the other arguments are stored as given.
	 */
	public ClassGenerationContext(
			DataSourceKey table,
			ContainerManagedField primaryKeyField,
			Set fields,
			boolean compoundKeyFlag,
			EntityBeanWrapperGenerator bindingHelper) {
			// The list made by initFields is replaced by the fields argument a few lines below.
			initFields();
			
			if (table == null)
				throw new NullPointerException("table was null");
			
			this.table = table;
			this.primaryKeyField = primaryKeyField;
			this.fields = fields;
			this.compoundKeyFlag = compoundKeyFlag;
			this.bindingHelper = bindingHelper;
		}

	
	private final void initFields() {
		this.fields = new UniqueArrayList();
	}	

	/**
	 * Cached result of supportsSetUrl(); null while unchecked.
	 */
	private static Boolean supportsSetUrlResult;

	/**
	 * Lazily filled caches: each is assigned on first use through the "x != null ? x : (x =
	 * loadArrayClass(...))" pattern and holds the element class named in its descriptor.
	 */
	static Class preparedStatementArrayClass;
	static Class vectorArrayClass;
	static Class listArrayClass;
	static Class collectionArrayClass;
	static Class hashtableArrayClass;
	static Class propertiesArrayClass;
	static Class mapArrayClass;

	static Class entityRefArrayClass;
	static Class remoteExceptionArrayClass;
	static Class entityContextArrayClass;

	static Class stringArrayClass;
	static Class dateArrayClass;
	static Class internetAddressArrayClass;
	static Class timestampArrayClass;
	static Class timeArrayClass;
	static Class sqlDateArrayClass;
	static Class localeArrayClass;
	static Class bigDecimalArrayClass;
	static Class clobArrayClass;
	static Class blobArrayClass;
	static Class bigIntegerArrayClass;
	static Class integerArrayClass;
	static Class characterArrayClass;
	static Class shortArrayClass;
	static Class longArrayClass;
	static Class floatArrayClass;
	static Class doubleArrayClass;
	static Class byteArrayClass;
	static Class booleanArrayClass;
	/**
	 * Unlike the caches above, these two are loaded with direct set, so they hold the array
	 * classes byte[] and char[] themselves.
	 */
	static Class primitiveByteArrayClass;
	static Class primitiveCharArrayClass;
	static Class urlArrayClass;
}
