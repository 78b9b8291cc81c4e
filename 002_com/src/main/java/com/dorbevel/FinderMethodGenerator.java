/*
 * Generates the Java source for the body of a custom finder method on an entity bean. The
 * constructor logs a warning when no query is described, compiles an EJB-QL query into a parser
 * object and checks its result type, and verifies the declared throws clauses. emitInvocation then
 * fixes the SQL text, either from the parsed EJB-QL or through buildSelectQuery and
 * appendFinderQuery. It appends to the inherited buffer code that binds arguments, runs the
 * statement, and maps each row to a shared wrapper instance keyed by primary key, optionally
 * behind a result cache. The constructor must run before emitInvocation, which fills sqlQuery and
 * reads parameterIndexes.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Used to generate a finder method implementation.
 */
public class FinderMethodGenerator extends EjbMethodGenerator
{
	protected BeanDescriptor beanInfo;
	protected FinderDescriptor queryInfo;
	protected EntityDescriptor2 finderInfo;
	/**
	 * Integer positions into the declared method's parameter types, in the order the statement
	 * placeholders are bound; emitInvocation replaces it with the parser's list when EJB-QL is
	 * used.
	 */
	protected List parameterIndexes = new ArrayList();
	/**
	 * Holds the SQL as a Java string literal, surrounding quotes included, ready to paste into
	 * generated source.
	 */
	protected String sqlQuery;
	protected EntityBeanSourceGenerator entityInfo;
	protected EjbQueryParser ejbqlQuery;

	/**
	 * Loaded lazily on first use and shared by every generator instance.
	 */
	private static Class finderExceptionClass;
	private static Class remoteExceptionClass;
	private static Class objectClass;

	/**
	 * Constructor for FinderMethodGenerator.
	 *
	 * @param entityInfo der Entity-bean-Generator selbst
	 * @param beanInfo der Deployment-Deskriptor der Entity-bean
	 * @param finderDescriptor Deskriptor speziell für den Finder
	 * @param declaredMethod Die Methode, die hier implementiert werden soll
	 * @param queryInfo the query descriptor
	 * @param isLocal whether the finder belongs to the local interface
	 *
	 * @throws CompilationException if the ejb-ql query has an incorrect result-type
	 */
	public FinderMethodGenerator(
		EntityBeanSourceGenerator entityInfo,
		BeanDescriptor beanInfo,
		EntityDescriptor2 finderDescriptor,
		Method declaredMethod,
		FinderDescriptor queryInfo,
		boolean isLocal)
		throws CompilationException
	{
		super(
			beanInfo,
			finderDescriptor,
			declaredMethod,
			true,
			true,
			null,
			isLocal);
		this.entityInfo = entityInfo;
		this.beanInfo = beanInfo;
		finderInfo = finderDescriptor;
		this.queryInfo = queryInfo;

		enabled = false;

		// A warning is raised when there is no query descriptor at all, or when a CMP 2 bean has
		// neither an EJB-QL descriptor nor an SQL query; construction still continues afterwards.
		if (
			queryInfo == null
				|| (queryInfo.getQueryDescriptor() == null
					&& (beanInfo.context.beanInfo.isCmp2()
						&& !queryInfo.isSqlQuery())))
		{
			String s =
				"WARNING: No <query> found for method '"
					+ this.declaredMethod
					+ "' in entity '"
					+ beanInfo.context.beanInfo.getName()
					+ "'";
			// The same text goes both to the naming context's warning log and to its log writer's
			// stream, the latter prefixed with a blank line.
			beanInfo
				.context
				.container
				.getContainer()
				.getNamingContext()
				.logWarning(
				s.toString());
			beanInfo
				.context
				.container
				.getContainer()
				.getNamingContext()
				.getLogWriter()
				.getPrintStream()
				.println(
				"\n" + s.toString());
		}

		// The EJB-QL path is taken only with a query descriptor and a non-SQL query; supportsEjbQl
		// always returns true here, so EJB-QL wins over plain query text.
		if (queryInfo != null
			&& queryInfo.getQueryDescriptor() != null
			&& supportsEjbQl()
			&& !queryInfo.isSqlQuery())
		{
			ejbqlQuery =
				FinderMethodCompiler.createSelectQuery(
					beanInfo.context.container.ejbHome,
					finderDescriptor.getDescriptor(),
					beanInfo.context.schema,
					beanInfo.context.beanInfo,
					queryInfo,
					declaredMethod);

			// The result variable's type is compared by identity with the inherited
			// entityDescriptor; a null parsed query or a null result variable skips the check.
			if (ejbqlQuery != null
				&& ejbqlQuery.getResultVariable() != null
				&& ejbqlQuery.getResultVariable().getType() != entityDescriptor)
				throw new CompilationException(
					"ejb-ql query for finder-method used an incorrect result-type, '"
						+ ejbqlQuery.getResultVariable().getName()
						+ "', should be a '"
						+ finderDescriptor.getAbstractSchemaName()
						+ "'");
		}

		// Every finder must declare FinderException; RemoteException is required only when the
		// finder belongs to the remote interface.
		checkThrows(
			finderExceptionClass != null
				? finderExceptionClass
				: (finderExceptionClass =
					loadClass("javax.ejb.FinderException")));
		if (!isLocal)
			checkThrows(
				remoteExceptionClass != null
					? remoteExceptionClass
					: (remoteExceptionClass =
						loadClass("java.rmi.RemoteException")));
	}

	/**
	 * Add the query of the finder-method to the string buffer.
	 *
	 * @param output the buffer receiving the query
	 *
	 * @throws CompilationException if a finder argument in the query is invalid
	 */
	public void appendFinderQuery(StringBuffer output)
		throws CompilationException
	{
		// '$' is turned into '?' before escaping, so both markers introduce finder arguments. For
		// example, "name = $1" becomes "name = ?1".
		String query =
			JspPageCompiler
				.escapeJavaString(
					new CharString(
						queryInfo.getQuery().replace('$', '?'))).toString();

		// Translate finder method argument definitions
		int pos = 0;
		int c = 0;
		String fieldName = null;
		FinderArgument arg1 = null;
		FinderArgument arg2 = null;
		int startAt = 0;
		// Each pass copies literal text up to the next '?', then consumes one argument token. It
		// either writes its SQL form or handles a whole "?a = ?b" comparison.
		while (pos < query.length())
		{
			c = query.indexOf('?', pos);

			// There are no finder method arguments any more
			if (c < 0)
			{
				output.append(query.substring(pos));
				pos = query.length();

				continue;
			}

			// Copy everything up until the question mark
			output.append(query.substring(pos, c));
			// c now marks where the token starts. A token runs over identifier characters other
			// than parentheses, plus '.' and '@'.
			pos = c + 1;
			c = pos;
			// Wind forward until field token ended
			while (
				pos < query.length()
					&& (
						(Character.isJavaIdentifierPart(query.charAt(pos))
							&& query.charAt(pos) != '('
							&& query.charAt(pos) != ')')
							|| query.charAt(pos) == '.'
							|| query.charAt(pos) == '@'))
				pos++;
			// A '?' with no token after it, as in "x = ? and", cannot be resolved and is rejected.
			if (pos == c)
			{
				throw new CompilationException(
					"Standalone ? found in finder query");
			}
			fieldName = query.substring(c, pos);

			// Check for special placeholders
			if (fieldName.equals("@fields"))
			{
				// Replace '@fields' with the primary key and all
				// fields of this table
				Iterator i = entityInfo.tableInfo.getFields().iterator();
				NameIdRegistry namestore = new NameIdRegistry();

				beanInfo
					.context
					.beanInfo
					.getPrimaryKey()
					.appendWhereParams(
					output,
					namestore,
					0,
					true,
					null);

				while (i.hasNext())
				{
					((CmpField) i.next()).appendWhereParams(
						output,
						namestore,
						0,
						true,
						null);

				}

				continue;
			}

			try
			{
				arg1 = new FinderArgument(fieldName, this);
				startAt = pos;
			} catch (CompilationException e)
			{
				// The message is enriched with the column where the token ended and the whole
				// query, to help locate the bad argument.
				throw new CompilationException(
					e.getMessage()
						+ " at column "
						+ pos
						+ " in query '"
						+ query
						+ "'");
			}

			// Wind forward until first no whitespace char found
			while (startAt < query.length()
				&& (query.charAt(startAt) == ' '
					|| query.charAt(startAt) == '\t'
					|| query.charAt(startAt) == '\n'
					|| query.charAt(startAt) == '\r'
					|| query.charAt(startAt) == '!'))
			{
				startAt++;
			}

			boolean notEquals = false;

			// Did we find an equals (on the fly in compare two
			// finder arguments)?
			if (startAt < query.length() && query.charAt(startAt) == '=')
			{
				// Is it not equals?
				notEquals =
					query.charAt(startAt - 1) == '!' ? true : false;

				// Jump over the equals
				startAt++;

				// Wind forward until first no whitespace char found
				while (startAt < query.length()
					&& (query.charAt(startAt) == ' '
						|| query.charAt(startAt) == '\t'
						|| query.charAt(startAt) == '\n'
						|| query.charAt(startAt) == '\r'))
				{
					startAt++;
				}

				// Only another '?' on the right makes this a two-argument comparison. Otherwise
				// pos is left after the first token, so the '=' and what follows are copied as
				// literal text on the next pass.
				if (startAt < query.length() && query.charAt(startAt) == '?')
				{
					// The right-hand token is scanned like the first one, except that '@' does not
					// continue it.
					startAt++;
					pos = startAt;

					// Wind forward until field token ended
					while (
						pos < query.length()
							&& (
								(Character.isJavaIdentifierPart(
								query.charAt(pos))
									&& query.charAt(pos) != '('
									&& query.charAt(pos) != ')')
									|| query.charAt(pos) == '.'))
						pos++;

					// The right side of the comparison is another
					// finder argument, resolve it here
					arg2 =
						new FinderArgument(
							query.substring(startAt, pos),
							this);

					// An argument with no positive parameter index and no field stands for its
					// owner entity, so it is compared through the owner's primary key.
					if (arg1.paramIndex < 1 && arg1.field == null)
					{
						arg1.field =
							arg1
								.owner
								.getPrimaryKey();
					}

					if (arg2.paramIndex < 1 && arg2.field == null)
					{
						arg2.field =
							arg2
								.owner
								.getPrimaryKey();
					}

					// Build comparison statement between two fields
					if (arg1.field == null && arg2.field == null)
						throw new CompilationException(
							"Cannot compare finder method argument to finder method argument");

					try
					{
						// Build condition such that either value field
						// is the right or left part and the constant value
						// is on the opposing side
						if (arg1.field == null)
							arg2.field.appendComparison(
								output,
								arg1.field,
								true,
								notEquals ? "!=" : "=",
								null,
								null,
								!notEquals);
						else
							arg1.field.appendComparison(
								output,
								arg2.field,
								true,
								notEquals ? "!=" : "=",
								null,
								null,
								!notEquals);
					} catch (CompilationException e)
					{
						throw new CompilationException(
							e.getMessage()
								+ " at column "
								+ pos
								+ " in query '"
								+ query
								+ "'");
					}

					// pos already points past the right-hand token, so scanning resumes after the
					// whole comparison.
					continue;
				}
			}

			// A finder method parameter becomes a statement placeholder
			if (arg1.paramIndex > 0)
			{
				output.append("?");
				continue;
			}
			else if (
				arg1.field != null)
			{
				// A fresh registry is used for each single field reference written here.
				NameIdRegistry nir = new NameIdRegistry();
				arg1
					.field
					.appendWhereParams(output, nir, 0, true, null);
			}
			else
			{
				// Otherwise the argument is replaced with the
				// owner's table
				output.append(arg1.owner.getTable());
			}
		}
	}

	/**
	 * Returns the expression the generated code hands back for a found wrapper. A remote finder on
	 * a bean whose context is local must return the remote object cast to the remote interface;
	 * every other case returns the wrapper itself.
	 */
	public String getWrapperExpression()
	{
		if (!local)
		{
			if (beanInfo.context.local)
			{
				return "("
					+ beanInfo.beanInfo.getRemoteName()
					+ ")wrapper.__getRemoteObject()";
			} else
			{
				return "wrapper";
			}
		} else
		{
			return "wrapper";
		}
	}

	public void emitInvocation() throws CompilationException
	{
		// Exclusive write access and transaction support together decide below whether found rows
		// are loaded into the bean instance or only referenced.
		boolean exclusive =
			beanInfo
				.context
				.beanInfo
				.isExclusiveWriteAccess();
		// A finder whose return type is the bean's own local or remote interface returns one
		// object; any other return type collects all rows.
		boolean isSingle =
			getReturnTypeName().equals(
				local
					? beanInfo.beanInfo.getLocalName()
					: beanInfo.beanInfo.getRemoteName());

		if (ejbqlQuery != null)
		{
			// The parser's SQL has backslashes escaped and is wrapped in quotes so that it forms a
			// Java literal, matching what buildSelectQuery produces.
			sqlQuery =
				'"'
					+ TypeHelper
						.escapeBackslashes(
							ejbqlQuery.toSqlString(
								entityInfo.tableInfo))
					+ '"';
			parameterIndexes = ejbqlQuery.getOrderIndexes();
		} else
		{
			buildSelectQuery();
		}

		// Remember the generated SQL in the query descriptor
		queryInfo.setGeneratedSql(sqlQuery);

		// The generated key variable is declared before the cache block, so it is in scope for the
		// row loop below.
		buffer.append("" + finderInfo.getPrimaryKeyClass() + " key = null;\n");

		// Get a possible existing cache
		String cacheName = null;
		// Result caching applies only with a positive cache timeout. A cache-key class is
		// generated from the declared method and registered with the container, and a new cache
		// field name is reserved on the bean.
		if (queryInfo.getCacheTimeout() > 0)
		{
			cacheName = beanInfo.nextFinderCacheName();
			FinderCacheSourceGenerator comparationClass =
				new FinderCacheSourceGenerator(declaredMethod, "FinderCache");
			comparationClass.generateSource();
			beanInfo.context.container.addGenerator(comparationClass);

			// Build a new comparation cache
			buffer.append(
				"FinderCache comparationCache;\n"
					+ "\n"
					+ "if(thread.transaction == null)\n"
					+ "{\n"
					+ "comparationCache = new "
					+ comparationClass.getName()
					+ "(");
			Class[] params = declaredMethod.getParameterTypes();
			for (int i = 0; i < params.length; i++)
			{
				if (i > 0)
					buffer.append(", ");
				buffer.append("argument" + i);
			}

			buffer.append(
				");\n"
					+ "synchronized("
					+ cacheName
					+ ")\n"
					+ "{\n"
					+ "com.dorbevel.server.ejb.FinderCache finderCache = (com.dorbevel.server.ejb.FinderCache)"
					+ cacheName
					+ ".get(comparationCache);\n"
					+ "if(finderCache != null)\n"
					+ "{\n"
					+ "response = ("
					+ declaredMethod.getReturnType().getName()
					+ ")finderCache.result;\n"
					+ "finderCache.lastUsed = getCurrentTime();\n"
					+ "}\n"
					+ "}\n"
					+ "}\n"
					+ "else comparationCache = null;\n"
					+ "\n"
					+ "if(response == null)\n"
					+ "{\n");
		}

		if (!isSingle)
		{
			buffer.append("java.util.Collection collection = " + "new ArrayList();\n");
		}

		// Without a transaction the container hands out the connection; otherwise the
		// transaction's own connection is reused. Local finders use the Local variants of both
		// calls.
		buffer.append(
			"\n"
				+ "DataSourceConnection connection = thread.transaction == null ? dataSourceContainer.get"
				+ (this.isLocal() ? "Local" : "")
				+ "Connection() : thread.transaction.get"
				+ (this.isLocal() ? "Local" : "")
				+ "Connection(this.dataSourceContainer);\n"
				+ "\n"
				+ "try\n"
				+ "{\n");

		buffer.append(
			"java.sql.PreparedStatement statement = connection.getCustomStatement("
				+ sqlQuery
				+ ");\n"
				+ "\n");

		Class[] args = declaredMethod.getParameterTypes();
		NameIdRegistry namestore = new NameIdRegistry();

		// Each entry names which method argument fills the next placeholder. With indexes [1, 0],
		// argument1 is bound first and argument0 second. A temporary field typed as that argument
		// drives the conversion.
		for (int i = 0; i < parameterIndexes.size(); i++)
		{
			int c = ((Integer) parameterIndexes.get(i)).intValue();
			CmpField tempField =
				new CmpField(null, beanInfo.context.beanInfo, "" + i);

			try
			{
				tempField.initialize(beanInfo.context.ejbHome, null, args[c]);
			} catch (InstantiationException e)
			{
				throw new CompilationException(e.getMessage());
			}

			entityInfo.tableInfo.writeStatementParameter(
				buffer,
				true,
				"statement",
				args[c],
				namestore,
				"argument" + c,
				tempField,
				"wrapper.context",
				true);
		}

		buffer.append("\njava.sql.ResultSet set = statement.executeQuery();\n" + "\n");

		// A single-object finder turns an empty result into ObjectNotFoundException and releases
		// the connection when no transaction owns it. A multi-object finder loops over every row.
		if (isSingle)
		{
			buffer.append(
				"if(!set.next())\n"
					+ "{\n"
					+ "methodException = new javax.ejb.ObjectNotFoundException();\n");
			if (supportsTransactions())
				buffer.append("if(transaction == null) connection.release();\n");
			else
				buffer.append("if(thread.transaction == null) connection.release();\n");
			buffer.append("connection = null;\n" + "}\n" + "else\n" + "{\n");
		} else
			buffer.append("while(set.next())\n" + "{\n");

		// A new registry is started for reading the row's columns.
		namestore = new NameIdRegistry();

		buffer.append("\n");

		if (finderInfo.getPrimKeyField() != null
			|| finderInfo.isAutoPrimaryKey())
		{
			buffer.append(
				TypeHelper.toSourceName(
					finderInfo
						.getPrimaryKey()
						.getFieldType(),
					0)
					+ " tempKey;\n");
			EntityBeanWrapper.writeFieldLoad(
				"tempKey",
				buffer,
				true,
				"set",
				finderInfo.getPrimaryKey(),
				namestore,
				beanInfo.context,
				"wrapper.context",
				!queryInfo.isPartial(),
				null);
			buffer.append(
				"key = "
					+ TypeHelper
						.buildConversionExpression(
							"tempKey",
							finderInfo
								.getPrimaryKey()
								.getFieldType(),
							beanInfo.beanInfo.getPrimaryKeyType()));
			buffer.append(";\n");

		} else
		{
			buffer.append(
				"key = new " + finderInfo.getPrimaryKeyClass() + "();\n");
			for (Iterator f =
				finderInfo.getPrimaryKey().getSubFields().iterator();
				f.hasNext();
				)
			{
				CmpField subField = (CmpField) f.next();
				EntityBeanWrapper.writeFieldLoad(
					"key." + subField.getName(),
					buffer,
					true,
					"set",
					subField,
					namestore,
					beanInfo.context,
					"wrapper.context",
					!queryInfo.isPartial(),
					null);
			}
		}

		// Resolve the wrapper for the key, retrying while it is replaced concurrently
		buffer.append(
			"while(methodException == null)\n"
				+ "{\n"
				+ beanInfo.context.getName()
				+ " wrapper;\n"
				+ "boolean addedNow;\n"
				+ "boolean reentrantCall = false;\n"
				+ "EntityEJBObject wrapperToCallEndCallOn = null;\n"
				+ "try\n"
				+ "{\n"
				+ "synchronized(instances)\n"
				+ "{\n"
				+ "wrapper = ("
				+ beanInfo.context.getName()
				+ ")instances.get(key);\n"
				+ "if(wrapper == null)\n"
				+ "{\n"
				+ "addedNow = true;\n"
				+ "DorbevelEntityContext context = get"
				+ (local ? "Local" : "")
				+ "ContextInstance(thread);\n"
				+ "wrapper = new "
				+ beanInfo.context.getName()
				+ "(context, "
				+ getTransactionExpression()
				+ ");\n");

		// Set key of the instance
		if (beanInfo.beanInfo.isContainerManaged())
		{
			if (beanInfo.beanInfo.getPrimKeyField() != null)
			{
				buffer.append("wrapper.primaryKey = key;\n");
			} else
			{
				if (!beanInfo.beanInfo.isAutoPrimaryKey())
				{
					for (Iterator f =
						beanInfo
							.beanInfo
							.getPrimaryKey()
							.getSubFields()
							.iterator();
						f.hasNext();
						)
					{
						CmpField c = (CmpField) f.next();

						buffer.append(
							"wrapper.__" + c.getName() + " = key." + c.getName() + ";\n");
					}
				} else
				{
					buffer.append(
						"wrapper.primaryKey = "
							+ TypeHelper.buildConversionExpression(
								"key",
								objectClass != null
									? objectClass
									: (objectClass =
										loadClass("java.lang.Object")),
								beanInfo.beanInfo.getPrimaryKey().getFieldType())
							+ ";\n");
				}
			}
		} else
			buffer.append("wrapper.primaryKey = key;\n");

		// A newly created wrapper is registered and its call started only when access is exclusive
		// or a transaction exists. A non-exclusive wrapper outside a transaction just releases its
		// context instance.
		if (!exclusive && supportsTransactions())
			buffer.append("if(transaction != null)\n{\n");
		if (exclusive || supportsTransactions())
			buffer.append(
				"reentrantCall = wrapper.startCall"
					+ (this.isLocal() ? "Local" : "")
					+ "(thread, "
					+ beanInfo.context.beanInfo.getCallTimeout()
					+ "l, true);\n"
					+ "addInstance(wrapper);\n"
					+ "wrapperToCallEndCallOn = wrapper;\n"
					+ "wrapper.transaction = thread.transaction;\n"
					+ "if(thread.transaction != null)\n"
					+ "try\n"
					+ "{\n"
					+ "thread.transaction.registerBean(wrapper);\n"
					+ "}\n"
					+ "catch(Throwable t)\n"
					+ "{\n"
					+ "methodException = t;\n"
					+ "}\n");
		if (!exclusive)
		{
			if (supportsTransactions())
				buffer.append("}\nelse\n{\n");
			buffer.append("releaseContextInstance(context);\n");
			if (supportsTransactions())
				buffer.append("} // :A4\n");
		}
		// An already known wrapper has its call started first, and is then rechecked against the
		// map before it is tied to the current transaction.
		buffer.append(
			"}\n"
				+ "else addedNow = false;\n"
				+ "}\n"
				+ "\n"
				+ "if(!addedNow)\n"
				+ "{\n"
				+ "reentrantCall = wrapper.startCall"
				+ (this.isLocal() ? "Local" : "")
				+ "(thread, "
				+ beanInfo.context.beanInfo.getCallTimeout()
				+ "l, true);\n"
				+ "wrapperToCallEndCallOn = wrapper;\n"
				+ "synchronized(instances)\n"
				+ "{\n"
				+ "if(instances.get(key) != wrapper)\n"
				+ "\tcontinue;\n"
				+ "}\n"
				+ "\n"
				+ "wrapper.transaction = thread.transaction;\n"
				+ "{\n");
		if (supportsTransactions())
			buffer.append(
				"if(thread.transaction != null)\n"
					+ "try\n"
					+ "{\n"
					+ "thread.transaction.registerBean(wrapper);\n"
					+ "}\n"
					+ "catch(Throwable t)\n"
					+ "{\n"
					+ "methodException = t;\n"
					+ "}\n");
		buffer.append("}\n");

		// The Collection and Enumeration cases both gather into the collection; the Enumeration is
		// built from it after the loop.
		if (getReturnTypeName().equals("java.util.Collection"))
		{
			buffer.append(
				"if(methodException != null) break;\n"
					+ "collection.add("
					+ getWrapperExpression()
					+ ");\n");
		} else if (
			getReturnTypeName().equals("java.util.Enumeration"))
		{
			buffer.append(
				"if(methodException != null) break;\n"
					+ "collection.add("
					+ getWrapperExpression()
					+ ");\n");
		} else
		{
			buffer.append("response = " + getWrapperExpression() + ";\n");
		}

		// This else branch handles a wrapper created in this pass. Its state must come from the
		// current row, since no earlier load exists.
		buffer.append("break;\n" + "}\n" + "else\n" + "{\n");

		if (!exclusive && supportsTransactions())
			buffer.append("if(transaction != null)\n{\n");

		if (exclusive || supportsTransactions())
		{
			buffer.append("try\n" + "{\n");

			buffer.append("wrapper.object.ejbActivate();\n");

			boolean generateSubFields = false;

			for (Iterator f = entityInfo.tableInfo.getFields().iterator();
				f.hasNext();
				)
			{
				CmpField field = (CmpField) f.next();

				// Fields of persistence type 10 on a schema that is not schema-managed are not
				// read from the row. Instead they make the generated code run sub-selects keyed by
				// the wrapper's primary key.
				if (field.getPersistenceType() == 10
					&& !finderInfo.getSchema().isSchemaManaged())
				{
					generateSubFields = true;
				} else
				{
					EntityBeanWrapper.writeFieldLoad(
						"wrapper.object."
							+ field.getName(),
						buffer,
						true,
						"set",
						field,
						namestore,
						beanInfo.context,
						"wrapper.context",
						!queryInfo.isPartial(),
						null);
				}
			}

			if (generateSubFields)
			{
				beanInfo.context.writeSubSelects(
					buffer,
					beanInfo
						.context
						.beanInfo
						.getSubFields(),
					"wrapper.object.",
					"wrapper.context",
					"wrapper.primaryKey",
					true);
			}

			// The key is copied back into the bean object, either as one converted field or as
			// each sub-field from the wrapper's __ fields; an auto key is not copied.
			if (finderInfo.getPrimKeyField() != null)
			{
				buffer.append(
					"wrapper.object."
						+ finderInfo
							.getPrimaryKey()
							.getName()
						+ " = "
						+ TypeHelper.buildConversionExpression(
							"wrapper.primaryKey",
							beanInfo.beanInfo.getPrimaryKeyType(),
							finderInfo
								.getPrimaryKey()
								.getFieldType())
						+ ";\n");
			} else if (!finderInfo.isAutoPrimaryKey())
			{
				for (Iterator f =
					finderInfo.getPrimaryKey().getSubFields().iterator();
					f.hasNext();
					)
				{
					CmpField subField = (CmpField) f.next();
					buffer.append(
						"wrapper.object."
							+ subField.getName()
							+ " = wrapper.__"
							+ subField.getName()
							+ ";\n");
				}
			}

			buffer.append("try\n{\n");

			// With a positive validity timeout, the expiry time is stamped before ejbLoad runs.
			if (finderInfo.getValidityTimeout() > 0)
				buffer.append(
					"wrapper.validityCheck = wrapper.getCurrentTime() + "
						+ finderInfo.getValidityTimeout()
						+ "l;\n");

			buffer.append(
				"wrapper.object.ejbLoad();\n"
					+ "}\n"
					+ "catch(Throwable t)\n"
					+ "{\n"
					+ emitLogAndException("t", true)
					+ "}\n");

			buffer.append("}\n");

			// The SQLException handler is emitted only when the table has database fields.
			if (
				entityInfo.tableInfo.countDatabaseFields(false) > 0)
			{
				buffer.append(
					"catch(SQLException e)\n"
						+ "{\n"
						+ rollbackOnlyCode("\"Database error: \" + e", "e")
						+ "log(\"Database Error\", e);\n"
						+ "if(thread.transaction == null) connection.close(true);\n"
						+ "connection = null;\n"
						+ "methodException = new "
						+ (this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
						+ "(\"Database error: \" + e.getMessage(), e);\n"
						+ "}\n");
			}

			buffer.append(
				"catch(Throwable t)\n"
					+ "{\n"
					+ rollbackOnlyCode(
						"\"Error activating instance: \" + t",
						"t")
					+ "log(\"Error activating instance\", t);\n"
					+ "}\n");

			// If activation failed inside a transaction, the wrapper is detached from it again
			// before the loop ends.
			buffer.append("\nif(methodException != null)\n{\nif(thread.transaction != null)\n{\n");
			buffer.append("wrapper.transaction = null;\nthread.transaction.removeBean(wrapper);\n}\n");
			buffer.append("}\nelse\n{\n");

			if (getReturnTypeName().equals("java.util.Collection"))
			{
				buffer.append("if(methodException != null) break;\ncollection.add(" + getWrapperExpression() + ");\n");
			} else if (getReturnTypeName().equals("java.util.Enumeration"))
			{
				buffer.append("if(methodException != null) break;\ncollection.add(" + getWrapperExpression() + ");\n");
			} else
				buffer.append("response = " + getWrapperExpression() + ";\n");

			buffer.append("break;\n}\n");

		}

		// Without exclusive access and outside a transaction, the wrapper is returned without
		// loading any state from the row.
		if (!exclusive)
		{
			if (supportsTransactions())
				buffer.append("}\nelse\n{\n");

			if (getReturnTypeName().equals("java.util.Collection"))
			{
				buffer.append(
					"if(methodException != null) break;\n"
						+ "collection.add("
						+ getWrapperExpression()
						+ ");\n");
			} else if (getReturnTypeName().equals("java.util.Enumeration"))
			{
				buffer.append(
					"if(methodException != null) break;\n"
						+ "collection.add("
						+ getWrapperExpression()
						+ ");\n");
			} else
			{
				buffer.append("response = " + getWrapperExpression() + ";\n");
			}

			buffer.append("break;\n" + "}\n");
		}

		if (exclusive || supportsTransactions())
			buffer.append("}\n");

		// The finally block ends the call on whichever wrapper had it started, passing along
		// whether that call was reentrant.
		buffer.append(
			"}\n"
				+ "finally\n"
				+ "{\n"
				+ "if(wrapperToCallEndCallOn != null) wrapperToCallEndCallOn.endCall"
				+ (this.isLocal() ? "Local" : "")
				+ "(reentrantCall);\n"
				+ "}\n"
				+ "}\n");

		// After the one row is mapped, a second row makes a single-object finder fail with
		// FinderException.
		if (isSingle)
		{
			buffer.append("if(set.next()) methodException = new javax.ejb.FinderException("
					+ "\"Single object finder query matched more than one entity\");\n");
		}

		buffer.append("}\n");

		// Hand the collected result over as the response
		if (!isSingle)
		{
			// A return type other than Collection or Enumeration fails generation here, after most
			// of the body has already been appended.
			if (getReturnTypeName().equals("java.util.Collection"))
				buffer.append("response = collection;\n");
			else if (getReturnTypeName().equals("java.util.Enumeration"))
			{
				buffer.append("response = new com.dorbevel.util.CollectionEnumeration(collection);\n");
			} else
			{
				throw new CompilationException(
					"Unknown return-type for custom finder method: "
						+ getReturnTypeName());
			}
		}

		buffer.append("}\n");

		// On errors the generated code marks the transaction rollback-only, logs the error, and
		// closes a connection it owns. It stores the error in methodException rather than
		// throwing.
		buffer.append("catch(java.sql.SQLException e)\n"
			+ "{\n"
			+ rollbackOnlyCode("\"Database error: \" + e", "e")
			+ "log(\"Database Error\", e);\n"
			+ "if(thread.transaction == null && connection != null) connection.close(true);\n"
			+ "connection = null;\n"
			+ "methodException = new "
			+ (this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
			+ "(\"Database error: \" + e.getMessage(), e);\n"
			+ "}\n");

		buffer.append(
			"catch(java.lang.Throwable t)\n"
				+ "{\n"
				+ "log(t);\n"
				+ rollbackOnlyCode("\"Internal error: \" + t", "t")
				+ "if(thread.transaction == null && connection != null) connection.close(true);\n"
				+ "connection = null;\n"
				+ "methodException = t;\n"
				+ "}\n"
				+ "\n"
				+ "if(thread.transaction == null && connection != null) connection.release();\n");

		// Add the result to the comparation cache
		if (cacheName != null)
			buffer.append(
				"}\n\n"
                    + "if(thread.transaction == null && methodException == null)\n"
					+ "{\n"
					+ "synchronized("
					+ cacheName
					+ ")\n"
					+ "{\n"
					+ "comparationCache.result = response;\n"
					+ "comparationCache.lastUsed = getCurrentTime();\n"
					+ cacheName
					+ ".put(comparationCache, comparationCache);\n"
					+ "}\n"
					+ "}\n");
	}

	/**
	 * Builds sqlQuery as a quoted literal "select <primary key columns><table fields> from
	 * <table>". A partial query not starting with "select " is appended after " where ", or after
	 * a space when it starts with "order ". For example, a partial "age > $1" yields "... from T
	 * where age > ?". Any other query replaces the generated select entirely.
	 */
	public void buildSelectQuery() throws CompilationException
	{
		StringBuffer buffer = new StringBuffer();

		// Write columns
		buffer.append("\"select ");
		NameIdRegistry namestore = new NameIdRegistry();

		beanInfo
			.context
			.beanInfo
			.getPrimaryKey()
			.appendWhereParams(
			buffer,
			namestore,
			0,
			true,
			null);

		for (Iterator f = entityInfo.tableInfo.getFields().iterator();
			f.hasNext();
			)
			((CmpField) f.next()).appendWhereParams(
				buffer,
				namestore,
				0,
				true,
				null);

		buffer.append(" from ");
		buffer.append(finderInfo.getTable(true));

		StringBuffer finderWhere = new StringBuffer();
		finderWhere.append(buffer.toString());

		if (queryInfo.getQuery() != null
			&& queryInfo.getQuery().length() > 0)
		{
			// A partial query is appended to the generated select,
			// anything else replaces it completely
			if (!queryInfo.getQuery().toLowerCase().startsWith("select ")
				&& queryInfo.isPartial())
			{
				if (queryInfo.getQuery().toLowerCase().startsWith("order "))
					finderWhere.append(" ");
				else
					finderWhere.append(" where ");
			} else
			{
				// Clearing the partial flag matters later: emitInvocation passes its negation to
				// every field load.
				queryInfo.setPartial(false);
				finderWhere = new StringBuffer();
				finderWhere.append("\"");
			}

			appendFinderQuery(finderWhere);
		}

		// An empty or missing query leaves just the generated select, closed here.
		finderWhere.append("\"");

		sqlQuery = finderWhere.toString();
	}

	private static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException ex)
		{
			// A missing platform class is reported as an error instead of a checked exception, so
			// static lookups stay simple.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	public static boolean supportsEjbQl()
	{
		return true;
	}

	/**
	 * Returns the source text passed to a new wrapper's constructor. It is "true" under exclusive
	 * write access, "transaction != null" when transactions are supported, and "false" otherwise.
	 */
	public String getTransactionExpression()
	{
		if (beanInfo.context.beanInfo.isExclusiveWriteAccess())
			return "true";
		else if (supportsTransactions())
			return "transaction != null";
		else
			return "false";
	}
}
