/*
 * Turns an EJB-QL query attached to a select or finder method into SQL, then writes Java source
 * for that method's body into the inherited buffer. createSelectQuery builds and runs the query
 * parser, and generate() is the entry point that fills compiledQuery, quotedSql and
 * parameterIndices before the later steps of the same call read them. The generated method takes a
 * connection from the thread's transaction or from the home's data source, binds the arguments to
 * a prepared statement, runs it and converts rows into the declared return type. Set and
 * Collection returns collect every row, while other non-void returns must match exactly one row.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FinderMethodCompiler extends com.dorbevel.MethodGenerator {
  private FinderDescriptor queryDescriptor;
  private EjbQueryParser compiledQuery;
  /**
   * Replaced in generate by the parser's order indexes. Each entry is a method parameter index,
   * and the entries are listed in the order the setter calls are written.
   */
  private List parameterIndices = new ArrayList();
  /**
   * The generated SQL escaped by TypeHelper.escapeBackslashes and wrapped in double quotes, so it
   * can be pasted as a string literal into the generated getCustomStatement call.
   */
  private String quotedSql;
  private EntityDescriptor2 entity;

  /**
   * Gives each method parameter a CmpField on the entity, named by its zero-based index ("0", "1",
   * ...) and typed from that parameter, so the query parser can resolve parameter references
   * before parsing the query text. InstantiationException and EJBQueryParseException both become
   * CompilationException.
   */
  public static EjbQueryParser createSelectQuery(EjbModule ejbmodule, EjbJarDescriptor ejbjardescriptor, DatabaseSchema databaseschema, EntityDescriptor entitydescriptor, FinderDescriptor finderdescriptor, Method method) throws CompilationException {
    EjbQueryParser ejbqueryparser = new EjbQueryParser(ejbjardescriptor, databaseschema);
    try {
      Class[] aclass = method.getParameterTypes();
      CmpField[] acmpfield = new CmpField[aclass.length];
      for (int i = 0; i < aclass.length; i++) {
        CmpField cmpfield = new CmpField(null, entitydescriptor, String.valueOf(i));
        try {
          cmpfield.initialize(ejbmodule, null, aclass[i]);
        } catch (InstantiationException ientidadinforef) {
          throw new CompilationException(ientidadinforef.getMessage());
        }
        acmpfield[i] = cmpfield;
      }

      ejbqueryparser.setParameters(acmpfield);
      ejbqueryparser.parseQuery(finderdescriptor.getQueryDescriptor().getQuery());
    } catch (EJBQueryParseException ejbqueryparseexception) {
      // The reported position is one more than the parser's, so a failure at position 0 is shown
      // as position 1.
      throw new CompilationException((new StringBuffer()).append("Error parsing ejb-ql query: '").append(finderdescriptor.getQueryDescriptor().getQuery()).append("': ").append(ejbqueryparseexception.getMessage()).append(" at position ").append(ejbqueryparseexception.getSource().getPosition() + 1).append(" ('").append(ejbqueryparseexception.getSource()).append("')").toString());
    }
    return ejbqueryparser;
  }

  /**
   * Rejects a generator whose definition is null, so generate and the other methods can use entity
   * without checking it.
   */
  public FinderMethodCompiler(EntityBeanSourceGenerator entitybeansourcegenerator, Method method, FinderDescriptor finderdescriptor) throws CompilationException {
    super(entitybeansourcegenerator, method);
    queryDescriptor = finderdescriptor;
    entity = (EntityDescriptor2) entitybeansourcegenerator.getDefinition();
    if (entity == null)
      throw new NullPointerException("entity was null");
  }

  protected EntityBeanWrapper getBeanContext() {
    return ((EntityBeanSourceGenerator) owner).compilation;
  }

  public void generate() throws CompilationException {
    // 开启自定义sql语句(ejb-ql)的解析
    if (queryDescriptor == null || queryDescriptor.getQueryDescriptor() == null || !FinderMethodGenerator.supportsEjbQl())
      throw new CompilationException((new StringBuffer()).append("Unable to find ejb-query for select method '").append(method).append("'").toString());
    // Parses with this entity's descriptor and schema; the SQL string is also stored back on the
    // finder descriptor for later use.
    compiledQuery = createSelectQuery(getBeanContext().ejbModule, entity.getDescriptor(), entity.getSchema(), entity, queryDescriptor, method);
    String s = compiledQuery.toSqlString(null);
    queryDescriptor.setGeneratedSql(s);
    quotedSql = (new StringBuffer()).append('"').append(TypeHelper.escapeBackslashes(s)).append('"').toString();

    parameterIndices = compiledQuery.getOrderIndexes();
    // Each class$ field caches its Class object after the first loadClass call, so later uses skip
    // the Class.forName lookup.
    checkThrows(class$javax$ejb$FinderException != null ? class$javax$ejb$FinderException : (class$javax$ejb$FinderException = loadClass("javax.ejb.FinderException")));
    // Decides whether the generated body loops over all rows and adds them to a collection, or
    // reads a single row into response.
    boolean isList = false;

    writeSignature(false);
    buffer.write("\n{\n");
    // The generated code uses the transaction's connection when a transaction is active, and
    // otherwise the home's local connection; every generated release() is guarded by
    // state.transaction == null so only the second kind is released.
    buffer.write("com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\ncom.dorbevel.server.ApplicationServerTransaction transaction = state.transaction;\nDataSourceConnection connection = transaction == null ? __context.home.dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(__context.home.dataSourceContainer);\n\n");

    // The return type is compared by identity, so only exactly java.util.Set or
    // java.util.Collection select the looping form; a type such as java.util.List falls through to
    // the single-valued path with a default-valued response.
    if (method.getReturnType() == (class$java$util$Set != null ? class$java$util$Set : (class$java$util$Set = loadClass("java.util.Set")))) {
      isList = true;
      buffer.write("java.util.Set response = new com.dorbevel.server.ejb.FinderSet();\n\n");
    } else if (method.getReturnType() == (class$java$util$Collection != null ? class$java$util$Collection : (class$java$util$Collection = loadClass("java.util.Collection")))) {
      isList = true;
      buffer.write("java.util.Collection response = new com.dorbevel.server.ejb.FinderCollection();\n\n");
    } else if (method.getReturnType() != Void.TYPE)
      buffer.write((new StringBuffer()).append(TypeHelper.toSourceName(method.getReturnType(), 0)).append(" response = ").append(TypeHelper.defaultValueLiteral(method.getReturnType())).append(";\n").append("\n").toString());
    // This try is closed by the SQLException catch written near the end of generate.
    buffer.write("try\n{\n");
    buffer.write((new StringBuffer()).append("java.sql.PreparedStatement statement = connection.getCustomStatement(").append(quotedSql).append(");\n").toString());
    Class[] aclass = method.getParameterTypes();
    NameIdRegistry nameidregistry = new NameIdRegistry();
    // i is the statement placeholder position and j the method argument it binds. For example,
    // indices [1, 0] first write a setter reading argument1 and then one reading argument0, each
    // using aclass[j] as the parameter type.
    for (int i = 0; i < parameterIndices.size(); i++) {
      int j = ((Integer) parameterIndices.get(i)).intValue();
      CmpField cmpfield = new CmpField(null, getBeanContext().descriptor, String.valueOf(i));
      try {
        cmpfield.initialize(getBeanContext().ejbModule, null, aclass[j]);
      } catch (InstantiationException ientidadinforef) {
        throw new CompilationException(ientidadinforef.getMessage());
      }
      ((EntityBeanSourceGenerator) owner).attribute.writeParameterSetter(buffer, true, "statement", aclass[j], nameidregistry, (new StringBuffer()).append("argument").append(j).toString(), cmpfield, "wrapper.context", true);
    }

    buffer.write("java.sql.ResultSet set = statement.executeQuery();\n\n");
    // For single results, an empty result set closes the set, releases any non-transactional
    // connection and throws ObjectNotFoundException before any value is read.
    if (isList)
      buffer.write("while(set.next())\n{\n");
    else
      buffer.write("if(!set.next())\n{\nset.close();\nif(state.transaction == null) connection.release();\nthrow new javax.ejb.ObjectNotFoundException(\"Single-valued ejb-select method yielded zero results\");\n}\n");
    // The selected value is either a CmpField, for a path ending in a field, or an entity
    // descriptor, for a selected entity. Both paths leave cmpfield1 describing how to read the
    // column and entidadinforef set only when the value is an entity.
    Object obj1 = compiledQuery.getResultVariable().getResultVariable();
    EntityDescriptor2 entidadinforef = null;
    EntityBeanWrapper entitybeanwrapper = null;
    CmpField cmpfield1;
    if (obj1 instanceof CmpField) {
      cmpfield1 = (CmpField) obj1;
      // A field with a peer role resolves to the related entity. A field of persistence type 4 is
      // looked up through its EJB reference home, and a ClassCastException there leaves it treated
      // as a plain field.
      if (cmpfield1.getPeerRole() != null)
        entidadinforef = (EntityDescriptor2) cmpfield1.getPeerRole().getEntityDescriptor().getEntity();
      else if (cmpfield1.getPersistenceType() == 4)
        try {
          entidadinforef = (EntityDescriptor2) cmpfield1.getEntity().getDescriptor().findDeployedBean(cmpfield1.getEjbReferenceHome());
        } catch (ClassCastException classcastexception) {
        }
      if (entidadinforef != null)
        entitybeanwrapper = (EntityBeanWrapper) getBeanContext().container.getContainer(entidadinforef.getName());
    } else {
      // For an entity result, a CmpField named "entityReference" is built with the same
      // persistence type 4 and reference home, so it is loaded like a relationship field.
      entidadinforef = (EntityDescriptor2) obj1;
      entitybeanwrapper = (EntityBeanWrapper) getBeanContext().container.getContainer(entidadinforef.getName());
      if (queryDescriptor.getQueryDescriptor().isRemote() && entity.getRemoteClass() == null)
        throw new CompilationException((new StringBuffer()).append("result-type-mapping was set to 'Remote' but there was no remote interface specified for entity '").append(entity.getName()).append("'").toString());
      cmpfield1 = new CmpField(null, entidadinforef, "entityReference");
      try {
        // Whenever the selected entity has a local interface, that interface is used in both
        // isRemote cases; the remote class is used only when there is no local interface.
        cmpfield1.initialize(getBeanContext().ejbModule, null, entidadinforef.getLocalInterface() != null ? queryDescriptor.getQueryDescriptor().isRemote() ? entidadinforef.getLocalInterface() : entidadinforef.getLocalInterface() : entidadinforef.getRemoteClass());
        cmpfield1.setPersistenceType(4);
        cmpfield1.setEjbReferenceHome(entidadinforef.getLocation());
      } catch (InstantiationException ientidadinforef) {
        throw new CompilationException(ientidadinforef.getMessage());
      }
    }
    // Single-valued methods are type-checked here. An entity result must return exactly its local
    // or remote interface, and the message lists whichever exist; a field result must be
    // wrapper-equivalent to the field type.
    if (!isList) {
      StringBuffer stringbuffer;
      if (entidadinforef != null) {
        if (method.getReturnType() != entidadinforef.getLocalInterface() && method.getReturnType() != entidadinforef.getRemoteClass()) {
          stringbuffer = new StringBuffer();
          stringbuffer.append((new StringBuffer()).append("Return type of select method '").append(method).append("' must be ").toString());
          if (entidadinforef.getLocalInterface() != null && entidadinforef.getRemoteClass() != null)
            stringbuffer.append("either ");
          if (entidadinforef.getLocalInterface() != null)
            stringbuffer.append((new StringBuffer()).append("a '").append(TypeHelper.toSourceName(entidadinforef.getLocalInterface(), 0)).append("' ").toString());
          if (entidadinforef.getRemoteClass() != null) {
            if (entidadinforef.getLocalInterface() != null)
              stringbuffer.append("or ");
            stringbuffer.append((new StringBuffer()).append("a '").append(TypeHelper.toSourceName(entidadinforef.getRemoteClass(), 0)).append("' ").toString());
          }
          stringbuffer.append((new StringBuffer()).append("according to it's ejb-query selector, not a '").append(TypeHelper.toSourceName(method.getReturnType(), 0)).append("': ").append(queryDescriptor.getQueryDescriptor().getQuery()).toString());
          throw new CompilationException(stringbuffer.toString());
        }
      } else if (!TypeHelper.isWrapperEquivalent(method.getReturnType(), cmpfield1.getFieldType()))
        throw new CompilationException((new StringBuffer()).append("Return type of select method '").append(method).append("' must be a '").append(TypeHelper.toSourceName(cmpfield1.getFieldType(), 0)).append("' according to it's ejb-query selector, not a '").append(TypeHelper.toSourceName(method.getReturnType(), 0)).append("': ").append(queryDescriptor.getQueryDescriptor().getQuery()).toString());
    }
    // current holds each loaded row value. Entity loads are wrapped in a try that turns
    // RemoteException into EJBException after closing the set and releasing any non-transactional
    // connection.
    buffer.write((new StringBuffer()).append(TypeHelper.toSourceName(cmpfield1.getFieldType(), 0)).append(" current;\n").toString());
    NameIdRegistry nameidregistry1 = new NameIdRegistry();
    if (entidadinforef != null)
      buffer.write("try\n{\n");
    EntityBeanWrapper.writeFieldLoad("current", buffer, false, "set", cmpfield1, nameidregistry1, getBeanContext(), "__context", null);
    if (entidadinforef != null)
      buffer.write("}\ncatch(java.rmi.RemoteException e)\n{\nset.close();\nif(state.transaction == null) connection.release();\nthrow new javax.ejb.EJBException(e);\n}\n\n");
    // For object types, nulls are skipped: the brace after each response.add closes the null
    // check, and the brace written below closes the while loop. For primitive types, that same
    // brace closes the loop.
    if (isList) {
      if (!cmpfield1.getFieldType().isPrimitive())
        buffer.write("if(current != null)\n{\n");
      if (entidadinforef != null) {
        String s1;
        // With a local interface and remote result mapping, the generated code adds the wrapper's
        // __getRemoteObject() instead of the local reference. Every other case adds current
        // converted to its wrapper type.
        if (entidadinforef.getLocalInterface() != null) {
          s1 = entitybeanwrapper.remoteWrapper == null ? entitybeanwrapper.getName() : entitybeanwrapper.remoteWrapper.getName();
          if (queryDescriptor.getQueryDescriptor().isRemote())
            buffer.write((new StringBuffer()).append("response.add(((").append(entitybeanwrapper.getName()).append(")current).__getRemoteObject());\n").append("}\n").toString());
          else
            buffer.write((new StringBuffer()).append("response.add(").append(TypeHelper.buildConversionExpression("current", cmpfield1.getFieldType(), TypeHelper.primitiveToWrapper(cmpfield1.getFieldType()))).append(");\n").append("}\n").toString());
        } else
          buffer.write((new StringBuffer()).append("response.add(").append(TypeHelper.buildConversionExpression("current", cmpfield1.getFieldType(), TypeHelper.primitiveToWrapper(cmpfield1.getFieldType()))).append(");\n").append("}\n").toString());
      } else
        buffer.write((new StringBuffer()).append("response.add(").append(TypeHelper.buildConversionExpression("current", cmpfield1.getFieldType(), TypeHelper.primitiveToWrapper(cmpfield1.getFieldType()))).append(");\n").append("}\n").toString());
      if (!cmpfield1.getFieldType().isPrimitive())
        buffer.write("}\n\n");
    } else {
      // A single entity result declared with the remote class, from an entity that also has a
      // local interface, is cast from __getRemoteObject() when remote mapping is set. All other
      // cases convert current to the return type.
      if (entidadinforef != null) {
        if (method.getReturnType() == entidadinforef.getRemoteClass()) {
          if (entidadinforef.getLocalInterface() != null) {
            String s1 = entitybeanwrapper.remoteWrapper == null ? entitybeanwrapper.getName() : entitybeanwrapper.remoteWrapper.getName();
            if (queryDescriptor.getQueryDescriptor().isRemote())
              buffer.write((new StringBuffer()).append("response = (").append(s1).append(")((").append(entitybeanwrapper.getName()).append(")current).__getRemoteObject();\n").toString());
            else
              buffer.write((new StringBuffer()).append("response = ").append(TypeHelper.buildConversionExpression("current", cmpfield1.getFieldType(), method.getReturnType())).append(";\n").toString());
          } else
            buffer.write((new StringBuffer()).append("response = ").append(TypeHelper.buildConversionExpression("current", cmpfield1.getFieldType(), method.getReturnType())).append(";\n").toString());
        } else
          buffer.write((new StringBuffer()).append("response = ").append(TypeHelper.buildConversionExpression("current", cmpfield1.getFieldType(), method.getReturnType())).append(";\n").toString());
      } else
        buffer.write((new StringBuffer()).append("response = ").append(TypeHelper.buildConversionExpression("current", cmpfield1.getFieldType(), method.getReturnType())).append(";\n").toString());
      // A second row makes the generated code throw FinderException, so single-valued methods
      // require exactly one row.
      buffer.write("if(set.next())\n{\nset.close();\nif(state.transaction == null) connection.release();\nthrow new javax.ejb.FinderException(\"Single-valued select method yielded more than one response\");\n}\n\n");
    }
    // On success the set is closed and a non-transactional connection released. The catch written
    // next swallows release failures, marks any transaction rollback-only and rethrows as
    // EJBException.
    buffer.write("set.close();\n");
    buffer.write("if(state.transaction == null) connection.release();\n");
    // 捕获错误
    buffer.write((new StringBuffer()).append("}\ncatch(java.sql.SQLException e)\n{\nif(state.transaction == null)\n{\ntry\n{\nconnection.release();\n}\ncatch(Exception re)\n{\n}\n}\ntry\n{\nif(state.transaction != null) state.transaction.setRollbackOnly(\"Error in ").append(method.getName()).append(": \" + e.getMessage(), e);\n").append("throw new javax.ejb.EJBException(e);\n").append("}\n").append("catch(javax.transaction.SystemException se)\n").append("{\n").append("throw new javax.ejb.EJBException(se);\n").append("}\n").append("}\n").toString());
    // Void methods end without a return; Set and Collection methods return the filled collection.
    if (method.getReturnType() != Void.TYPE)
      buffer.write("return response;\n");
    buffer.write("}\n\n");
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the class$ lookups
   * need no throws clause.
   */
  private static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

  private static Class class$javax$ejb$FinderException;

  private static Class class$java$util$Set;

  private static Class class$java$util$Collection;
}
