/*
 * Generates the Java source of an entity bean's finder method and appends it to the inherited code
 * buffer. The constructor decides whether the finder uses a parsed EJB-QL query. writeInvocation
 * then takes its SQL either from that parser or from buildSelectQuery, which expands the
 * descriptor's query text through appendQueryTerms. The emitted code binds the method arguments,
 * runs the query, and turns each row into a primary key. It then finds or creates the matching
 * wrapper in the shared instances map, activates new wrappers when exclusive access or a
 * transaction applies, and returns one object, a Collection or an Enumeration. sqlQuery and
 * parameterIndexes carry the query from the SQL-building step to the binding step inside
 * writeInvocation.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FinderMethodGenerator extends BeanMethodCodeGenerator {
   /**
    * Home wrapper whose compilation supplies the bean descriptor, container, schema and generated
    * class name used throughout the emitted code.
    */
   protected EntityHomeWrapper beanGenerator;
   protected FinderMethodDescriptor finderDescriptor;
   /**
    * The bean descriptor passed to the constructor; read for key layout, table name, validity
    * timeout and database schema.
    */
   protected EntityBeanDescriptor beanDescriptor2;
   /**
    * Method-argument indexes as Integers, in placeholder order; the binding loop in
    * writeInvocation pairs each entry with its position in this list.
    */
   protected List parameterIndexes;
   /**
    * SQL text already wrapped in double quotes, so it is pasted into the generated source as a
    * string literal.
    */
   protected String sqlQuery;
   protected EntityBeanSourceWriter fieldMapping;
   /**
    * Parsed EJB-QL query, or null when the finder uses descriptor SQL; the constructor makes this
    * choice.
    */
   protected EjbQlParser ejbQuery;
   /**
    * Lazily filled caches for loadClass results; each holds the component class of the named
    * array, not the array class.
    */
   static Class finderExceptionArrayClass;
   static Class remoteExceptionArrayClass;
   static Class objectArrayClass;

   /**
    * Always true, so only the finder descriptor decides whether the constructor builds an EJB-QL
    * query.
    */
   public static boolean isCustomQueryEnabled() {
      return true;
   }

   /**
    * Source text for the second argument of the generated wrapper constructor. It is a constant
    * for exclusive write access, the generated method's own transaction check when
    * needsTransactionReset holds, and false otherwise.
    */
   public String getTransactionExpression() {
      if(this.beanGenerator.compilation.descriptor.isExclusiveWriteAccess()) {
         return "true";
      } else {
         return this.needsTransactionReset()?"transaction != null":"false";
      }
   }

   public void writeInvocation() throws CompilationException {
      boolean exclusive = this.beanGenerator.compilation.descriptor.isExclusiveWriteAccess();
      // A finder whose return type is the bean's remote interface (or local interface, for local
      // finders) yields one object; any other return type takes the collection path.
      boolean singleReturn = this.getReturnTypeName().equals(this.localInterface?this.beanGenerator.descriptor.getLocalRemoteName():this.beanGenerator.descriptor.getRemoteName());
      if(this.ejbQuery != null) {
         // EJB-QL SQL has its backslashes escaped and is wrapped in quotes to form a Java literal;
         // the placeholder-to-argument mapping comes from the parser.
         this.sqlQuery = new StringBuffer("\"").append(ReflectionCodeUtils.escapeBackslashes(this.ejbQuery.buildSql(this.fieldMapping.sqlGenerator))).append('\"').toString();
         this.parameterIndexes = this.ejbQuery.getParameterIndexes();
      } else {
         // Otherwise the SQL comes from the finder descriptor's query text.
         this.buildSelectQuery();
      }

      // Stores the quoted SQL on the descriptor once either branch has set it.
      this.finderDescriptor.setGeneratedSql(this.sqlQuery);
      // key is declared once, before any row is read, and reassigned for each row.
      this.code.append(new StringBuffer().append(this.beanDescriptor2.getPrimaryKeyClassName()).append(" key = null;\n").toString());
      String cacheName = null;
      // A positive cache timeout adds a generated FinderCache class and a lookup that runs only
      // outside a transaction. The if(response == null) block this opens is closed where the
      // result is put back into the cache.
      if(this.finderDescriptor.getCacheTimeout() > 0) {
         cacheName = this.beanGenerator.newFinderCacheName();
         FinderCacheWriter cacheWriter = new FinderCacheWriter(this.method, "FinderCache");
         cacheWriter.writeClassSource();
         this.beanGenerator.compilation.container.addClassFile(cacheWriter);
         this.code.append(new StringBuffer("FinderCache comparationCache;\n\nif(thread.transaction == null)\n{\ncomparationCache = new ").append(cacheWriter.getClassName()).append('(').toString());
         // The cache key is built from every method argument, argument0, argument1 and so on, in
         // declaration order.
         Class[] paramValues = this.method.getParameterTypes();

         for(int index = 0; index < paramValues.length; ++index) {
            if(index > 0) {
               this.code.append(", ");
            }

            this.code.append(new StringBuffer("argument").append(index).toString());
         }

         this.code.append(new StringBuffer(");\nsynchronized(").append(cacheName).append(")\n{\ncom.dorbevel.server.ejb.FinderCache finderCache = (com.dorbevel.server.ejb.FinderCache)").append(cacheName).append(".get(comparationCache);\nif(finderCache != null)\n{\nresponse = (").append(this.method.getReturnType().getName()).append(")finderCache.result;\nfinderCache.lastUsed = getCurrentTime();\n}\n}\n}\nelse comparationCache = null;\n\nif(response == null)\n{\n").toString());
      }

      if(!singleReturn) {
         this.code.append("java.util.Collection collection = new ArrayList();\n");
      }

      // Inside a transaction the connection comes from that transaction, otherwise from the data
      // source container; local methods use the Local variants of both calls.
      this.code.append(new StringBuffer("\nDataSourceConnection connection = thread.transaction == null ? dataSourceContainer.get").append(this.isLocal()?"Local":"").append("Connection() : thread.transaction.get").append(this.isLocal()?"Local":"").append("Connection(this.dataSourceContainer);\n\ntry\n{\n").toString());
      this.code.append(new StringBuffer("java.sql.PreparedStatement statement = connection.getCustomStatement(").append(this.sqlQuery).append(");\n\n").toString());
      Class[] parameterTypes = this.method.getParameterTypes();
      NameTable bindNames = new NameTable();

      // For example, an entry of 2 at index 0 binds argument2 in the first binding emitted.
      for(int index = 0; index < this.parameterIndexes.size(); ++index) {
         int parameterIndex = ((Integer)this.parameterIndexes.get(index)).intValue();
         // A temporary field named after the placeholder position resolves the SQL mapping for the
         // argument's type; an InstantiationException while resolving aborts compilation.
         ContainerManagedField managedField = new ContainerManagedField(null, this.beanGenerator.compilation.descriptor, String.valueOf(index));

         try {
            managedField.resolveMapping(this.beanGenerator.compilation.context, null, parameterTypes[parameterIndex]);
         } catch (InstantiationException e) {
            throw new CompilationException(e.getMessage());
         }

         this.fieldMapping.sqlGenerator.appendFieldBinding(this.code, true, "statement", parameterTypes[parameterIndex], bindNames, new StringBuffer("argument").append(parameterIndex).toString(), managedField, "wrapper.context", true);
      }

      this.code.append("\njava.sql.ResultSet set = statement.executeQuery();\n\n");
      if(singleReturn) {
         // When no row is found, the generated code raises ObjectNotFoundException. The connection
         // is released and nulled so the shared cleanup at line 286 does not release it a second
         // time.
         this.code.append("if(!set.next())\n{\nmethodException = new javax.ejb.ObjectNotFoundException();\n");
         if(this.needsTransactionReset()) {
            this.code.append("if(transaction == null) connection.release();\n");
         } else {
            this.code.append("if(thread.transaction == null) connection.release();\n");
         }

         this.code.append("connection = null;\n}\nelse\n{\n");
      } else {
         // Collection finders walk every row; the loop body is closed after the per-row code.
         this.code.append("while(set.next())\n{\n");
      }

      NameTable names = new NameTable();
      this.code.append("\n");
      // Without a single key field and without an object key, the key class is compound: it is
      // instantiated and each property field is read from the result set. Otherwise one value is
      // read into tempKey and converted to the primary key class.
      if(this.beanDescriptor2.getPrimaryKeyField() == null && !this.beanDescriptor2.isPrimaryKeyObject()) {
         this.code.append(new StringBuffer("key = new ").append(this.beanDescriptor2.getPrimaryKeyClassName()).append("();\n").toString());
         Set keyFields = this.beanDescriptor2.getManagedField().getPropertyFields();
         Iterator keyFieldIterator = keyFields.iterator();

         while(keyFieldIterator.hasNext()) {
            ContainerManagedField keyField = (ContainerManagedField)keyFieldIterator.next();
            EntityBeanWrapperGenerator.generateFieldLoad(new StringBuffer("key.").append(keyField.getName()).toString(), this.code, true, "set", keyField, names, this.beanGenerator.compilation, "wrapper.context", !this.finderDescriptor.isPartial(), null);
         }
      } else {
         this.code.append(new StringBuffer().append(ReflectionCodeUtils.typeName(this.beanDescriptor2.getManagedField().getType(), 0)).append(" tempKey;\n").toString());
         EntityBeanWrapperGenerator.generateFieldLoad("tempKey", this.code, true, "set", this.beanDescriptor2.getManagedField(), names, this.beanGenerator.compilation, "wrapper.context", !this.finderDescriptor.isPartial(), null);
         this.code.append(new StringBuffer("key = ").append(ReflectionCodeUtils.convertExpression("tempKey", this.beanDescriptor2.getManagedField().getType(), this.beanGenerator.descriptor.getPrimaryKeyClass())).toString());
         this.code.append(";\n");
      }

      // The emitted loop finds or creates the wrapper for this key under the instances lock. It
      // repeats when a wrapper found there is replaced while startCall waits, and otherwise ends
      // with break or a set methodException.
      this.code.append(new StringBuffer("while(methodException == null)\n{\n").append(this.beanGenerator.compilation.getClassName()).append(" wrapper;\nboolean addedNow;\nboolean reentrantCall = false;\nEntityEJBObject wrapperToCallEndCallOn = null;\ntry\n{\nsynchronized(instances)\n{\nwrapper = (").append(this.beanGenerator.compilation.getClassName()).append(")instances.get(key);\nif(wrapper == null)\n{\naddedNow = true;\nDorbevelEntityContext context = get").append(this.localInterface?"Local":"").append("ContextInstance(thread);\nwrapper = new ").append(this.beanGenerator.compilation.getClassName()).append("(context, ").append(this.getTransactionExpression()).append(");\n").toString());
      // The new wrapper's key follows the key layout: assigned directly for a key field, copied
      // per property into wrapper.__<name> for a compound key, and converted from Object for an
      // object key.
      if(this.beanGenerator.descriptor.isContainerPersistence()) {
         if(this.beanGenerator.descriptor.getPrimaryKeyField() != null) {
            this.code.append("wrapper.primaryKey = key;\n");
         } else if(!this.beanGenerator.descriptor.isPrimaryKeyObject()) {
            Set keyFields = this.beanGenerator.descriptor.getManagedField().getPropertyFields();
            Iterator keyFieldIterator = keyFields.iterator();

            while(keyFieldIterator.hasNext()) {
               ContainerManagedField keyField = (ContainerManagedField)keyFieldIterator.next();
               this.code.append(new StringBuffer("wrapper.__").append(keyField.getName()).append(" = key.").append(keyField.getName()).append(";\n").toString());
            }
         } else {
            ByteString writer = this.code;
            StringBuffer assignment = new StringBuffer("wrapper.primaryKey = ");
            // loadClass with array set to false returns the component type, so this resolves to
            // Object.
            Class objectClass = objectArrayClass;
            if(objectArrayClass == null) {
               objectClass = objectArrayClass = loadClass("[Ljava.lang.Object;", false);
            }

            writer.append(assignment.append(ReflectionCodeUtils.convertExpression("key", objectClass, this.beanGenerator.descriptor.getManagedField().getType())).append(";\n").toString());
         }
      } else {
         this.code.append("wrapper.primaryKey = key;\n");
      }

      // Without exclusive access the emitted code branches on the transaction variable. A
      // transactional call starts the call, adds the instance and registers it; otherwise only the
      // context instance is released. With exclusive access the first path is always emitted, and
      // with neither setting only the release is emitted.
      if(!exclusive && this.needsTransactionReset()) {
         this.code.append("if(transaction != null)\n{\n");
      }

      if(exclusive || this.needsTransactionReset()) {
         this.code.append(new StringBuffer("reentrantCall = wrapper.startCall").append(this.isLocal()?"Local":"").append("(thread, ").append(this.beanGenerator.compilation.descriptor.getCallTimeout()).append("l, true);\naddInstance(wrapper);\nwrapperToCallEndCallOn = wrapper;\nwrapper.transaction = thread.transaction;\nif(thread.transaction != null)\ntry\n{\nthread.transaction.registerBean(wrapper);\n}\ncatch(Throwable t)\n{\nmethodException = t;\n}\n").toString());
      }

      if(!exclusive) {
         if(this.needsTransactionReset()) {
            this.code.append("}\nelse\n{\n");
         }

         this.code.append("releaseContextInstance(context);\n");
         if(this.needsTransactionReset()) {
            this.code.append("} // :A4\n");
         }
      }

      // For a wrapper that already existed, the call is started first and the map is checked
      // again; if another thread replaced or removed it in the meantime, continue retries the
      // lookup.
      this.code.append(new StringBuffer("}\nelse addedNow = false;\n}\n\nif(!addedNow)\n{\nreentrantCall = wrapper.startCall").append(this.isLocal()?"Local":"").append("(thread, ").append(this.beanGenerator.compilation.descriptor.getCallTimeout()).append("l, true);\nwrapperToCallEndCallOn = wrapper;\nsynchronized(instances)\n{\nif(instances.get(key) != wrapper)\n\tcontinue;\n}\n\nwrapper.transaction = thread.transaction;\n{\n").toString());
      // An existing wrapper is registered with the thread's transaction only when
      // needsTransactionReset holds; a failure there is kept in methodException.
      if(this.needsTransactionReset()) {
         this.code.append("if(thread.transaction != null)\ntry\n{\nthread.transaction.registerBean(wrapper);\n}\ncatch(Throwable t)\n{\nmethodException = t;\n}\n");
      }

      this.code.append("}\n");
      // Collection and Enumeration finders add the result to the collection; single finders store
      // it in response.
      if(this.getReturnTypeName().equals("java.util.Collection")) {
         this.code.append(new StringBuffer("if(methodException != null) break;\ncollection.add(").append(this.getResultExpression()).append(");\n").toString());
      } else if(this.getReturnTypeName().equals("java.util.Enumeration")) {
         this.code.append(new StringBuffer("if(methodException != null) break;\ncollection.add(").append(this.getResultExpression()).append(");\n").toString());
      } else {
         this.code.append(new StringBuffer("response = ").append(this.getResultExpression()).append(";\n").toString());
      }

      // The else branch handles a wrapper created in this pass.
      this.code.append("break;\n}\nelse\n{\n");
      if(!exclusive && this.needsTransactionReset()) {
         this.code.append("if(transaction != null)\n{\n");
      }

      // A freshly created wrapper is activated and filled from the current row only when exclusive
      // access or a transaction applies.
      if(exclusive || this.needsTransactionReset()) {
         this.code.append("try\n{\n");
         this.code.append("wrapper.object.ejbActivate();\n");
         boolean hasDeferredFields = false;
         ByteString writer = this.code;
         Iterator queryFieldIterator = this.fieldMapping.sqlGenerator.getFields().iterator();

         while(queryFieldIterator.hasNext()) {
            ContainerManagedField queryField = (ContainerManagedField)queryFieldIterator.next();
            // Fields are read from the result set unless their persistence type is 10 and the
            // schema does not support select sources; those are loaded afterwards by sub-selects
            // keyed on wrapper.primaryKey.
            if(queryField.getPersistenceType() != 10 || this.beanDescriptor2.getDatabaseSchema().isSupportsSelectSources()) {
               EntityBeanWrapperGenerator.generateFieldLoad(new StringBuffer("wrapper.object.").append(queryField.getName()).toString(), writer, true, "set", queryField, names, this.beanGenerator.compilation, "wrapper.context", !this.finderDescriptor.isPartial(), null);
            } else {
               hasDeferredFields = true;
            }
         }

         if(hasDeferredFields) {
            this.beanGenerator.compilation.generateSubSelectLoads(this.code, this.beanGenerator.compilation.descriptor.getCmpFieldNames(), "wrapper.object.", "wrapper.context", "wrapper.primaryKey", true);
         }

         // Key fields of the bean instance are restored from the wrapper. A single key field is
         // converted from wrapper.primaryKey, a compound key is copied from wrapper.__<name>, and
         // an object key is left alone.
         if(this.beanDescriptor2.getPrimaryKeyField() != null) {
            this.code.append(new StringBuffer("wrapper.object.").append(this.beanDescriptor2.getManagedField().getName()).append(" = ").append(ReflectionCodeUtils.convertExpression("wrapper.primaryKey", this.beanGenerator.descriptor.getPrimaryKeyClass(), this.beanDescriptor2.getManagedField().getType())).append(";\n").toString());
         } else if(!this.beanDescriptor2.isPrimaryKeyObject()) {
            Set keyFields = this.beanDescriptor2.getManagedField().getPropertyFields();
            Iterator cf = keyFields.iterator();

            while(cf.hasNext()) {
               ContainerManagedField field = (ContainerManagedField)cf.next();
               this.code.append(new StringBuffer("wrapper.object.").append(field.getName()).append(" = wrapper.__").append(field.getName()).append(";\n").toString());
            }
         }

         this.code.append("try\n{\n");
         // With a validity timeout of, for example, 30000, the emitted line sets validityCheck to
         // the current time plus 30000l.
         if(this.beanDescriptor2.getValidityTimeout() > 0L) {
            this.code.append(new StringBuffer("wrapper.validityCheck = wrapper.getCurrentTime() + ").append(this.beanDescriptor2.getValidityTimeout()).append("l;\n").toString());
         }

         this.code.append(new StringBuffer("wrapper.object.ejbLoad();\n}\ncatch(Throwable t)\n{\n").append(this.writeRollbackLog("t", true)).append("}\n").toString());
         this.code.append("}\n");
         // The SQLException handler is emitted only when the generator reports at least one direct
         // column; other failures reach the Throwable handler that follows.
         if(this.fieldMapping.sqlGenerator.countDirectColumns(false) > 0) {
            this.code.append(new StringBuffer("catch(SQLException e)\n{\n").append(BeanMethodCodeGenerator.buildSetRollbackOnly("\"Database error: \" + e", "e")).append("log(\"Database Error\", e);\nif(thread.transaction == null) connection.close(true);\nconnection = null;\nmethodException = new ").append(this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException").append("(\"Database error: \" + e.getMessage(), e);\n}\n").toString());
         }

         this.code.append(new StringBuffer("catch(Throwable t)\n{\n").append(BeanMethodCodeGenerator.buildSetRollbackOnly("\"Error activating instance: \" + t", "t")).append("log(\"Error activating instance\", t);\n}\n").toString());
         // If activation set methodException, the wrapper is detached from the thread's
         // transaction so that the transaction no longer holds it.
         this.code.append("\nif(methodException != null)\n{\nif(thread.transaction != null)\n{\nwrapper.transaction = null;\nthread.transaction.removeBean(wrapper);\n}\n}\nelse\n{\n");
         if(this.getReturnTypeName().equals("java.util.Collection")) {
            this.code.append(new StringBuffer("if(methodException != null) break;\ncollection.add(").append(this.getResultExpression()).append(");\n").toString());
         } else if(this.getReturnTypeName().equals("java.util.Enumeration")) {
            this.code.append(new StringBuffer("if(methodException != null) break;\ncollection.add(").append(this.getResultExpression()).append(");\n").toString());
         } else {
            this.code.append(new StringBuffer("response = ").append(this.getResultExpression()).append(";\n").toString());
         }

         this.code.append("break;\n}\n");
      }

      // Without exclusive access, a new wrapper outside a transaction skips activation and becomes
      // the result directly.
      if(!exclusive) {
         if(this.needsTransactionReset()) {
            this.code.append("}\nelse\n{\n");
         }

         if(this.getReturnTypeName().equals("java.util.Collection")) {
            this.code.append(new StringBuffer("if(methodException != null) break;\ncollection.add(").append(this.getResultExpression()).append(");\n").toString());
         } else if(this.getReturnTypeName().equals("java.util.Enumeration")) {
            this.code.append(new StringBuffer("if(methodException != null) break;\ncollection.add(").append(this.getResultExpression()).append(");\n").toString());
         } else {
            this.code.append(new StringBuffer("response = ").append(this.getResultExpression()).append(";\n").toString());
         }

         this.code.append("break;\n}\n");
      }

      if(exclusive || this.needsTransactionReset()) {
         this.code.append("}\n");
      }

      // endCall runs only for wrappers on which startCall was issued, since wrapperToCallEndCallOn
      // is set right after each startCall.
      this.code.append(new StringBuffer("}\nfinally\n{\nif(wrapperToCallEndCallOn != null) wrapperToCallEndCallOn.endCall").append(this.isLocal()?"Local":"").append("(reentrantCall);\n}\n}\n").toString());
      if(singleReturn) {
         // A single-object finder reads one more row after building its result; a second matching
         // row becomes a FinderException.
         this.code.append("if(set.next()) methodException = new javax.ejb.FinderException(\"Single object finder query matched more than one entity\");\n");
      }

      this.code.append("}\n");
      // Enumeration finders wrap the collection; any other non-single return type aborts
      // compilation here, after code has already been appended.
      if(!singleReturn) {
         if(this.getReturnTypeName().equals("java.util.Collection")) {
            this.code.append("response = collection;\n");
         } else {
            if(!this.getReturnTypeName().equals("java.util.Enumeration")) {
               throw new CompilationException(new StringBuffer("Unknown return-type for custom finder method: ").append(this.getReturnTypeName()).toString());
            }

            this.code.append("response = new com.dorbevel.util.CollectionEnumeration(collection);\n");
         }
      }

      this.code.append("}\n");
      this.code.append("catch(java.sql.SQLException e)\n");
      // SQL and other failures mark rollback, log, and close the connection when no transaction
      // owns it; after the handlers, a remaining non-transactional connection is released.
      this.code.append(new StringBuffer("{\n").append(BeanMethodCodeGenerator.buildSetRollbackOnly("\"Database error: \" + e", "e")).append("log(\"Database Error\", e);\nif(thread.transaction == null && connection != null) connection.close(true);\nconnection = null;\nmethodException = new ").append(this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException").append("(\"Database error: \" + e.getMessage(), e);\n}\n").toString());
      this.code.append("catch(java.lang.Throwable t)\n");
      this.code.append(new StringBuffer("{\nlog(t);\n").append(BeanMethodCodeGenerator.buildSetRollbackOnly("\"Internal error: \" + t", "t")).append("if(thread.transaction == null && connection != null) connection.close(true);\nconnection = null;\nmethodException = t;\n}\n\nif(thread.transaction == null && connection != null) connection.release();\n").toString());
      // Results are cached only for calls outside a transaction that ended without an exception;
      // the leading brace closes the if(response == null) block.
      if(cacheName != null) {
         this.code.append(new StringBuffer("}\n\nif(thread.transaction == null && methodException == null)\n{\nsynchronized(").append(cacheName).append(")\n{\ncomparationCache.result = response;\ncomparationCache.lastUsed = getCurrentTime();\n").append(cacheName).append(".put(comparationCache, comparationCache);\n}\n}\n").toString());
      }

   }

   /**
    * Builds the SQL from the descriptor: a select of the key operand and every query field from
    * the bean's table, combined with the query text when one exists. For example, the partial
    * query "?age > 5" gets " where " and then its expanded terms, and a query starting with "order
    * " is appended after a space.
    */
   public void buildSelectQuery() throws CompilationException {
      StringBuffer sqlSelectClause = new StringBuffer();
      sqlSelectClause.append("\"select ");
      NameTable names = new NameTable();
      // One NameTable is shared across all operands of the select list.
      this.beanGenerator.compilation.descriptor.getManagedField().appendWhereOperand(sqlSelectClause, names, 0, true, null);
      Set queryFields = this.fieldMapping.sqlGenerator.getFields();
      Iterator fieldIterator = queryFields.iterator();

      while(fieldIterator.hasNext()) {
         ContainerManagedField field = (ContainerManagedField)fieldIterator.next();
         field.appendWhereOperand(sqlSelectClause, names, 0, true, null);
      }

      sqlSelectClause.append(" from ");
      sqlSelectClause.append(this.beanDescriptor2.getTableName(true));
      StringBuffer finalQuery = new StringBuffer();
      finalQuery.append(sqlSelectClause.toString());
      if(this.finderDescriptor.getQuery() != null && this.finderDescriptor.getQuery().length() > 0) {
         // a full select statement or a non-partial query replaces the generated select clause
         if(this.finderDescriptor.getQuery().toLowerCase().startsWith("select ") || !this.finderDescriptor.isPartial()) {
            this.finderDescriptor.setPartial(false);
            finalQuery = new StringBuffer();
            finalQuery.append("\"");
         } else if(this.finderDescriptor.getQuery().toLowerCase().startsWith("order ")) {
            finalQuery.append(" ");
         } else {
            finalQuery.append(" where ");
         }

         this.appendQueryTerms(finalQuery);
      }

      // Closes the string literal opened either by the select clause or by the replacement buffer.
      finalQuery.append("\"");
      this.sqlQuery = finalQuery.toString();
   }

   // Expands the ?name references of the finder query into columns, bound parameters or comparisons.
   public void appendQueryTerms(StringBuffer buf) throws CompilationException {
      // '$' is accepted in place of '?', and the text is escaped because it is placed between the
      // quotes of a string literal in the generated source.
      String query = JspSourceBuffer.escapeString(new CharString(this.finderDescriptor.getQuery().replace('$', '?'))).toString();
      int pos = 0;

      while(pos < query.length()) {
         boolean negation = false;
         // Text up to the next '?' is copied unchanged; when no '?' remains, the rest is copied
         // and the loop ends.
         int fieldIndex = query.indexOf('?', pos);
         if(fieldIndex < 0) {
            buf.append(query.substring(pos));
            pos = query.length();
         } else {
            buf.append(query.substring(pos, fieldIndex));
            ++fieldIndex;
            pos = fieldIndex;

            // A reference name runs over Java identifier characters plus '.' (46) and '@' (64),
            // excluding the parentheses 40 and 41. For "?price > ?1" the first name is price and
            // scanning stops at the space.
            while(pos < query.length() && (Character.isJavaIdentifierPart(query.charAt(pos)) && query.charAt(pos) != 40 && query.charAt(pos) != 41 || query.charAt(pos) == 46 || query.charAt(pos) == 64)) {
               ++pos;
            }

            if(pos == fieldIndex) {
               throw new CompilationException("Standalone ? found in finder query");
            }

            String param = query.substring(fieldIndex, pos);
            FinderParameter parameter1;
            int next;
            // ?@fields expands to the key operand followed by every query field operand, all
            // sharing one NameTable.
            if(param.equals("@fields")) {
               Iterator fieldIterator = this.fieldMapping.sqlGenerator.getFields().iterator();
               NameTable fields = new NameTable();
               this.beanGenerator.compilation.descriptor.getManagedField().appendWhereOperand(buf, fields, 0, true, null);

               while(fieldIterator.hasNext()) {
                  ((ContainerManagedField)fieldIterator.next()).appendWhereOperand(buf, fields, 0, true, null);
               }
            } else {
               try {
                  parameter1 = new FinderParameter(param, this);
                  // next looks ahead without moving pos, so text after a name that is not part of
                  // a comparison is still copied by the next pass.
                  next = pos;
               } catch (CompilationException e) {
                  throw new CompilationException(new StringBuffer().append(e.getMessage()).append(" at column ").append(pos).append(" in query \'").append(query).append('\'').toString());
               }

               // Skips spaces, tabs, LF, CR and '!' so that both "?a = ?b" and "?a != ?b" reach
               // the '=' (61).
               while(next < query.length() && (query.charAt(next) == 32 || query.charAt(next) == 9 || query.charAt(next) == 10 || query.charAt(next) == 13 || query.charAt(next) == 33)) {
                  ++next;
               }

               // "?a = ?b" or "?a != ?b" compares two references directly
               if(next < query.length() && query.charAt(next) == 61) {
                  // A '!' directly before the '=' turns the comparison into "!=".
                  if(query.charAt(next - 1) == 33) {
                     negation = true;
                  }

                  ++next;

                  while(next < query.length() && (query.charAt(next) == 32 || query.charAt(next) == 9 || query.charAt(next) == 10 || query.charAt(next) == 13)) {
                     ++next;
                  }

                  // Only a second reference (63 is '?') after the '=' makes a direct comparison;
                  // otherwise the first reference is emitted alone and the '=' text is copied in a
                  // later pass.
                  if(next < query.length() && query.charAt(next) == 63) {
                     pos = next + 1;
                     fieldIndex = pos;

                     // Unlike the first name, the second name does not accept '@'.
                     while(pos < query.length() && (Character.isJavaIdentifierPart(query.charAt(pos)) && query.charAt(pos) != 40 && query.charAt(pos) != 41 || query.charAt(pos) == 46)) {
                        ++pos;
                     }

                     FinderParameter param2 = new FinderParameter(query.substring(fieldIndex, pos), this);
                     // A reference that has neither an argument index of at least 1 nor a field
                     // falls back to its bean's managed key field.
                     if(parameter1.paramIndex < 1 && parameter1.field == null) {
                        parameter1.field = parameter1.bean.getManagedField();
                     }

                     if(param2.paramIndex < 1 && param2.field == null) {
                        param2.field = param2.bean.getManagedField();
                     }

                     if(parameter1.field == null && param2.field == null) {
                        throw new CompilationException("Cannot compare finder method argument to finder method argument");
                     }

                     // The comparison is emitted by whichever side has a field, with the other
                     // side as the operand; continue resumes scanning after the second name.
                     try {
                        if(parameter1.field == null) {
                           param2.field.appendComparison(buf, parameter1.field, true, negation?"!=":"=", null, null, !negation);
                        } else {
                           parameter1.field.appendComparison(buf, param2.field, true, negation?"!=":"=", null, null, !negation);
                        }
                        continue;
                     } catch (CompilationException e) {
                        throw new CompilationException(new StringBuffer().append(e.getMessage()).append(" at column ").append(pos).append(" in query \'").append(query).append('\'').toString());
                     }
                  }
               }

               // A lone reference becomes a '?' placeholder for an argument, the column operand
               // for a field, or the bean name otherwise.
               if(parameter1.paramIndex > 0) {
                  buf.append("?");
               } else if(parameter1.field != null) {
                  NameTable operandNames = new NameTable();
                  parameter1.field.appendWhereOperand(buf, operandNames, 0, true, null);
               } else {
                  buf.append(parameter1.bean.getBeanName());
               }
            }
         }
      }

   }

   /**
    * Remote-interface finders in a local compilation return the wrapper's remote object cast to
    * the remote interface; in all other cases the result is the wrapper itself.
    */
   public String getResultExpression() {
      return !this.localInterface && this.beanGenerator.compilation.local?new StringBuffer("(").append(this.beanGenerator.descriptor.getRemoteName()).append(")wrapper.__getRemoteObject()").toString():"wrapper";
   }

   // Loads a class by name; unless array is set, the component type of the named array class is returned.
   static Class loadClass(String name, boolean array) {
      // For example, "[Ljavax.ejb.FinderException;" with array set to false yields
      // FinderException; a missing class becomes NoClassDefFoundError.
      try {
         Class type = Class.forName(name);
         return array?type:type.getComponentType();
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   private final void initFields() {
      this.parameterIndexes = new ArrayList();
   }

   public FinderMethodGenerator(EntityBeanSourceWriter fieldMapping, EntityHomeWrapper beanGenerator, EntityBeanDescriptor beanDescriptor, Method method, FinderMethodDescriptor finderDescriptor, boolean localInterface) throws CompilationException {
      super(beanGenerator, beanDescriptor, method, true, true, null, localInterface);
      this.initFields();
      this.fieldMapping = fieldMapping;
      this.beanGenerator = beanGenerator;
      this.beanDescriptor2 = beanDescriptor;
      this.finderDescriptor = finderDescriptor;
      this.forceOutput = false;
      // A warning is logged and printed when the finder has no descriptor, or when a
      // CMP2-persistent bean's finder has neither a query descriptor nor SQL; a null descriptor is
      // caught by the first test.
      if(finderDescriptor == null || finderDescriptor.getQueryDescriptor() == null && beanGenerator.compilation.descriptor.isCmp2Persistent() && !finderDescriptor.isSqlQuery()) {
         String warning = new StringBuffer("WARNING: No <query> found for method \'").append(this.method).append("\' in entity \'").append(beanGenerator.compilation.descriptor.getName()).append('\'').toString();
         this.beanGenerator.compilation.container.getApplicationContext().getApplication().log(warning.toString());
         this.beanGenerator.compilation.container.getApplicationContext().getApplication().logToConsole(new StringBuffer("\n").append(warning.toString()).toString());
      }

      // A query descriptor that is not plain SQL is compiled as EJB-QL; a result source other than
      // this bean's descriptor aborts compilation.
      if(finderDescriptor != null && finderDescriptor.getQueryDescriptor() != null && isCustomQueryEnabled() && !finderDescriptor.isSqlQuery()) {
         this.ejbQuery = SelectMethodCompiler.buildQuery(this.beanGenerator.compilation.container.getApplicationContext(), this.beanDescriptor2.getJar(), this.beanGenerator.compilation.schema, this.beanGenerator.compilation.descriptor, finderDescriptor, method);
         if(this.ejbQuery != null && this.ejbQuery.getResultSource() != null && this.ejbQuery.getResultSource().getValue() != this.beanGenerator.compilation.descriptor) {
            throw new CompilationException(new StringBuffer("ejb-ql query for finder-method used an incorrect result-type, \'").append(this.ejbQuery.getResultSource().getName()).append("\', should be a \'").append(beanDescriptor.getEjbClassName()).append('\'').toString());
         }
      }

      // checkException gets FinderException for every finder, and RemoteException as well for
      // remote ones.
      Class exceptionClass = finderExceptionArrayClass;
      if(exceptionClass == null) {
         exceptionClass = finderExceptionArrayClass = loadClass("[Ljavax.ejb.FinderException;", false);
      }

      this.checkException(exceptionClass);
      if(!localInterface) {
         Class remoteExceptionClass = remoteExceptionArrayClass;
         if(remoteExceptionClass == null) {
            remoteExceptionClass = remoteExceptionArrayClass = loadClass("[Ljava.rmi.RemoteException;", false);
         }

         this.checkException(remoteExceptionClass);
      }

   }
}
