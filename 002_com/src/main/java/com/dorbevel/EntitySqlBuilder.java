/*
 * Generates the SQL text and the Java source that binds values for one entity's table. The insert,
 * update, delete, select, create-table and alter-table statements are assembled from the
 * primary-key field and the other persistent fields, and each field appends its own column
 * fragments. emitFieldSetter handles one field by its persistence manager or persistence type,
 * recursing into sub-fields and referenced keys, and ends in emitParameterSetter, which writes the
 * PreparedStatement setter call for a single column. generateSetStatements runs that walk over all
 * fields and then the key, sharing one NameIdRegistry so parameter indexes carry on from one field
 * to the next. setContexts must supply the module and schema before column definitions are
 * generated or entity references are bound.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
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
 * One instance serves one table, and its instance state is fixed at construction apart from the
 * two contexts set later. The static Class fields are lazy lookup caches shared by every instance.
 */
public class EntitySqlBuilder
{

    /**
     * Both values are read by getCreateTableSql, alterTableStatements and the entity-reference
     * case of emitFieldSetter. They stay null until this runs, so it has to be called before any
     * of those.
     */
    public void setContexts(EjbModule module, DatabaseSchema schema)
    {
        beanRegistry = module;
        parentDescriptor = schema;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which is an Error, so
     * the lazy cache expressions used throughout this class can call it inline without try blocks.
     * A class missing from the class path therefore surfaces as an Error at its first lookup.
     */
    private static Class classForName(String name)
    {
        Class loaded;
        try
        {
            loaded = Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return loaded;
    }

    /**
     * Appends Java source that binds one field's value to the statement variable named
     * statementName. The path is chosen first by whether the field has a persistence manager and
     * otherwise by its persistence type. valueExpression is source text evaluated in the generated
     * code, not a value. The registry hands out parameter indexes and changes as columns are
     * bound, so the order of calls decides the indexes. type is read only when the single-column
     * case reaches emitParameterSetter; the other paths use field.getFieldType(). With writeValues
     * false, most paths emit nothing, but map, set and collection kinds are still emitted.
     */
    public void emitFieldSetter(ByteString code, boolean flag, String statementName, Class type, NameIdRegistry registry, String valueExpression, CmpField field, String entityContextName, 
            boolean writeValues)
        throws CompilationException
    {
        // An expression containing a space is rejected unless it starts with '('. For example,
        // 'this.a + 1' fails, while '(a + b)' and the cast forms such as
        // '((java.lang.Integer)null)' built below pass. The CompilationException names both the
        // field and the expression.
        if(valueExpression.indexOf(' ') >= 0 && !valueExpression.startsWith("("))
        {
            File file = new File("..\\emd-ejb.jar");
            if(file.exists())
            {
                Throwable throwable = new Throwable();
                throwable.printStackTrace();
            }
            throw new CompilationException((new StringBuilder()).append("Variable contained illegal space for field '").append(field.getName()).append("': '").append(valueExpression).append("'").toString());
        }
        // A field with a persistence manager hands all binding to that manager's set method in the
        // generated code, and the persistence-type switch below is never reached for it.
        if(field.getPersistenceManager() != null)
        {
            if(!writeValues)
                return;
            // The manager instance is reached through a field of the class named by
            // context.homeWriter, so the emitted call takes the form
            // HomeName.managerField.set(statement, index, value).
            String managerFieldName = context.getPersistenceManagerFieldName(field.getPath());
            Map columns = field.getPersistenceManager().getColumns();
            // the first column's parameter index is where the manager starts setting values
            int parameterIndex = -1;
            if(columns != null)
            {
                // Every column key is registered, but only the first id is kept as the index
                // passed to the manager. If columns is null, the emitted index stays -1. Example:
                // if getOrAddId returned 3 for column a and 4 for column b, the manager is told 3,
                // and b still takes 4 in the registry.
                for(Iterator iterator = columns.keySet().iterator(); iterator.hasNext();)
                {
                    if(parameterIndex < 0)
                        parameterIndex = registry.getOrAddId(iterator.next().toString(), 1);
                    else
                        registry.getOrAddId(iterator.next().toString(), 1);
                }
            }
            // Primitive values need separate handling because the manager may or may not declare
            // an overload that takes the primitive directly, so reflection probes for it.
            if(field.getFieldType().isPrimitive())
            {
                Method setMethod = null;
                // Example: for an int field bound as this.count at index 4 with no int overload,
                // the chain below emits Home.mgr.set(ps, 4, new Integer(this.count)). A boolean
                // becomes this.flag ? Boolean.TRUE : Boolean.FALSE. A primitive type outside the
                // eight handled ones raises InternalError.
                Class primitiveType = field.getFieldType();
                try
                {
                    // getMethod matches parameter types exactly, so a set(PreparedStatement, int,
                    // Object) overload does not count as a match here and leads to the boxed forms
                    // below.
                    setMethod = field.getPersistenceManager().getClass().getMethod("set", new Class[] {
                        preparedStatementClass == null ? (preparedStatementClass = classForName("java.sql.PreparedStatement")) : preparedStatementClass, Integer.TYPE, field.getFieldType()
                    });
                }
                catch(NoSuchMethodException e) { }
                // The unboxed value is passed when the manager declares
                // set(PreparedStatement, int, <primitive>), whatever that method returns.
                // In every other case the value is boxed below.
                if(setMethod != null)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", ").append(valueExpression).append(");\n").toString());
                else
                if(primitiveType == Boolean.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", ").append(valueExpression).append(" ? Boolean.TRUE : Boolean.FALSE);\n").toString());
                else
                if(primitiveType == Byte.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", new Byte(").append(valueExpression).append("));\n").toString());
                else
                if(primitiveType == Short.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", new Short(").append(valueExpression).append("));\n").toString());
                else
                if(primitiveType == Character.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", new Character(").append(valueExpression).append("));\n").toString());
                else
                if(primitiveType == Integer.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", new Integer(").append(valueExpression).append("));\n").toString());
                else
                if(primitiveType == Float.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", new Float(").append(valueExpression).append("));\n").toString());
                else
                if(primitiveType == Long.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", new Long(").append(valueExpression).append("));\n").toString());
                else
                if(primitiveType == Double.TYPE)
                    code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", new Double(").append(valueExpression).append("));\n").toString());
                else
                    throw new InternalError((new StringBuilder()).append("Unsupported type: ").append(primitiveType).toString());
            } else
            {
                // Reference-typed values are passed to the manager as written, so whatever the
                // expression evaluates to at run time, null included, reaches the manager's set
                // method.
                code.append((new StringBuilder()).append(context.homeWriter.getName()).append(".").append(managerFieldName).append(".set(").append(statementName).append(", ").append(parameterIndex).append(", ").append(valueExpression).append(");\n").toString());
            }
            // Returning here keeps a managed field from also being bound by its persistence type.
            return;
        }
        // The persistence types handled are: -1 and 10 bind nothing; 1 is a single column; 2 and 3
        // are composite values split into sub-fields; 4 is a reference to another entity; 5 to 8
        // are list, map, set and collection kinds. Any other code raises a CompilationException.
        switch(field.getPersistenceType())
        {
        default:
            throw new CompilationException((new StringBuilder()).append("Unknown persistence-type: ").append(field.getPersistenceType()).toString());

        // Type 10 is also left out of the column and value lists by getInsertSql and getUpdateSql,
        // which keeps those statements and the bound parameters in step.
        case -1: 
        case 10: // '\n'
            return;

        // With writeValues false nothing is bound. Otherwise the field's persistence name is
        // passed as the column name, which emitParameterSetter uses to skip a column it has
        // already bound in this registry.
        case 1: // '\001'
            if(!writeValues)
                return;
            emitParameterSetter(code, flag, statementName, type, registry, valueExpression, field.getPersistenceName());
            return;

        // Sub-fields are read through their read methods, for example this.addr.getZip(). The
        // emitted shape is { if(this.addr == null) { typed-null setters } else { getter setters }
        // }, so a null composite still binds every sub-column with a null of its wrapper type.
        case 2: // '\002'
            if(writeValues)
            {
                code.append("{\n");
                code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null)\n").append("{\n").toString());
                // The registry state is saved before the null branch and restored before the else
                // branch, so both branches start from the same registry state and their
                // sub-columns get the same parameter indexes. Only one branch runs at run time.
                int savedId = registry.getNextId();
                List savedNames = registry.getNames();
                Iterator iterator;
                for(iterator = field.getSubFields().iterator(); iterator.hasNext();)
                {
                    CmpField subField = (CmpField)iterator.next();
                    try
                    {
                        // Primitive sub-field types are mapped to wrapper classes so the null
                        // branch can pass a typed null such as ((java.lang.Integer)null), which
                        // emitParameterSetter binds through setNull. For a primitive,
                        // getClassLoader() returns null, and Class.forName then uses the bootstrap
                        // loader, which holds the java.lang wrappers.
                        Class wrapperType = Class.forName(TypeHelper.primitiveToWrapperName(subField.getFieldType().getName()), true, subField.getFieldType().getClassLoader());
                        emitFieldSetter(code, flag, statementName, wrapperType, registry, (new StringBuilder()).append("((").append(TypeHelper.toSourceName(wrapperType, 0)).append(")null)").toString(), subField, entityContextName, true);
                    }
                    catch(ClassNotFoundException e)
                    {
                        throw new CompilationException((new StringBuilder()).append("Internal error, class not found: ").append(e.getMessage()).toString());
                    }
                }

                code.append("}\nelse\n{\n");
                registry.restore(savedId, savedNames);
                for(iterator = field.getSubFields().iterator(); iterator.hasNext();)
                {
                    CmpField subField = (CmpField)iterator.next();
                    // Each sub-field is bound with its own declared type and the expression
                    // valueExpression.getter(). The call recurses, so a sub-field may itself be
                    // composite or of any other persistence type.
                    emitFieldSetter(code, flag, statementName, subField.getFieldType(), registry, (new StringBuilder()).append(valueExpression).append(".").append(subField.getPropertyDescriptor().getReadMethod().getName()).append("()").toString(), subField, entityContextName, true);
                }

                code.append("}\n");
                code.append("}\n");
                return;
            }
            break;

        // Same shape as type 2, except that sub-fields are read by field name, for example
        // this.addr.zip, instead of through read methods.
        case 3: // '\003'
            if(writeValues)
            {
                code.append("{\n");
                code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null)\n").append("{\n").toString());
                int savedId = registry.getNextId();
                List savedNames = registry.getNames();
                Iterator iterator;
                for(iterator = field.getSubFields().iterator(); iterator.hasNext();)
                {
                    CmpField subField = (CmpField)iterator.next();
                    try
                    {
                        Class wrapperType = Class.forName(TypeHelper.primitiveToWrapperName(subField.getFieldType().getName()), true, subField.getFieldType().getClassLoader());
                        emitFieldSetter(code, flag, statementName, wrapperType, registry, (new StringBuilder()).append("((").append(TypeHelper.toSourceName(wrapperType, 0)).append(")null)").toString(), subField, entityContextName, true);
                    }
                    catch(ClassNotFoundException e)
                    {
                        throw new CompilationException((new StringBuilder()).append("Internal error, class not found: ").append(e.getMessage()).toString());
                    }
                }

                // Here the restore comes before the else text is appended. The order relative to
                // code.append does not matter, because the registry and the code buffer are
                // independent.
                registry.restore(savedId, savedNames);
                code.append("}\nelse\n{\n");
                for(iterator = field.getSubFields().iterator(); iterator.hasNext();)
                {
                    CmpField subField = (CmpField)iterator.next();
                    emitFieldSetter(code, flag, statementName, subField.getFieldType(), registry, (new StringBuilder()).append(valueExpression).append(".").append(subField.getReflectField().getName()).toString(), subField, entityContextName, true);
                }

                code.append("}\n");
                code.append("}\n");
                return;
            }
            break;

        // Binds a reference to another entity through that entity's primary key. The emitted shape
        // is try { KeyType primaryKeyN; primaryKeyN = ref == null ? default : converted
        // ((PKType)ref.getPrimaryKey()); key setter } finally { }. An inner try/catch surrounds
        // only the assignment, and only when getPrimaryKey declares RemoteException.
        case 4: // '\004'
            if(writeValues)
            {
                code.append("try\n{\n");
                // The referenced entity's descriptor comes from beanRegistry, so setContexts must
                // have run first. The descriptor supplies the Java key type used for the local
                // variable and the key type name used in the cast.
                EntityDescriptor2 descriptor = (EntityDescriptor2)beanRegistry.findDescriptor(field.getEjbReferenceHome());
                Class keyType = descriptor.getPrimaryKeyJavaType();
                // AbstractClassGenerator.nextId() makes the variable name distinct, so several
                // reference fields can each declare their own key variable in one generated
                // method.
                String keyVariable = (new StringBuilder()).append("primaryKey").append(AbstractClassGenerator.nextId()).toString();
                Method getPrimaryKeyMethod = null;
                boolean throwsRemote = false;
                // remote references may throw RemoteException from getPrimaryKey()
                if(!(ejbLocalObjectClass == null ? ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject") : ejbLocalObjectClass).isAssignableFrom(field.getFieldType()))
                {
                    try
                    {
                        getPrimaryKeyMethod = field.getFieldType().getMethod("getPrimaryKey", TypeHelper.NO_CLASSES);
                        // The declared throws clause decides the wrapper. For example, an
                        // interface whose getPrimaryKey() throws RemoteException enables it, while
                        // one that declares no exceptions leaves the assignment unguarded.
                        throwsRemote = getPrimaryKeyMethod != null && TypeHelper.isAssignableToAny(getPrimaryKeyMethod.getExceptionTypes(), remoteExceptionClass == null ? remoteExceptionClass = classForName("java.rmi.RemoteException") : remoteExceptionClass);
                    }
                    catch(NoSuchMethodException e)
                    {
                        throw new CompilationException((new StringBuilder()).append("Invalid entity reference type: ").append(field.getFieldType().getName()).toString());
                    }
                }
                code.append((new StringBuilder()).append(TypeHelper.toSourceName(keyType, 0)).append(" ").append(keyVariable).append(";\n").toString());
                String exceptionVariable = null;
                if(throwsRemote)
                {
                    exceptionVariable = (new StringBuilder()).append("__pkre").append(AbstractClassGenerator.nextId()).toString();
                    code.append("try\n{\n");
                }
                // A null reference yields TypeHelper's default literal for the key type, so the
                // key column still receives a value. A non-null reference has getPrimaryKey() cast
                // to the descriptor's key type name and converted to keyType.
                code.append((new StringBuilder()).append(keyVariable).append(" = ").append(valueExpression).append(" == null ? ").append(TypeHelper.defaultValueLiteral(keyType)).append(" : ").toString());
                code.append(TypeHelper.buildConversionExpression((new StringBuilder()).append("((").append(descriptor.getPrimaryKeyTypeName()).append(")").append(valueExpression).append(".getPrimaryKey())").toString(), keyType, keyType));
                code.append(";\n");
                if(throwsRemote)
                {
                    // The RemoteException is rethrown as an SQLException carrying only its
                    // toString() text, so only an SQLException leaves the assignment.
                    code.append((new StringBuilder()).append("}\ncatch(java.rmi.RemoteException ").append(exceptionVariable).append(")\n").append("{\n").append("throw new java.sql.SQLException(").append(exceptionVariable).append(".toString());\n").append("}\n").toString());
                }
                // The key is bound by recursion through the field's reference key field, with the
                // local variable as the value expression. The variable name contains no space, so
                // it passes the check at the top.
                emitFieldSetter(code, flag, statementName, keyType, registry, keyVariable, field.getReferenceKeyField(), entityContextName, true);
                // The empty finally block only closes the try opened at the start of this block.
                code.append("}\nfinally\n{\n}\n");
                return;
            }
            break;

        // Types 5 and 6 need a non-blank entity context expression, because every generated
        // mapping object is built from it. A null or blank value fails with InternalError instead
        // of emitting source that would not compile.
        case 5: // '\005'
            if(entityContextName != null && entityContextName.trim().length() >= 1)
            {
                if(field.getFieldType().isArray())
                {
                    // An array field is rewritten in full on every store. The mapping's rows are
                    // deleted, the list is cleared, it is refilled from the array when the array
                    // is non-null, and it is persisted. A null array therefore leaves the mapping
                    // empty in the database.
                    code.append((new StringBuilder()).append("{\n").append(field.getMapping(true).getClassName()).append(" __theList = new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append(");\n").append("__theList.deleteEntries(connection);\n").append("__theList.clear();\n").append("if(").append(valueExpression).append(" != null) __theList.addAll(java.util.Arrays.asList(").append(valueExpression).append("));\n").append("__theList.persist(connection);\n").append("}\n").append("\n").toString());
                } else
                if(field.getFieldType() == (vectorClass == null ? vectorClass = classForName("java.util.Vector") : vectorClass))
                {
                    // Vector, List and Collection are matched by exact declared type. On the first
                    // store, a plain Vector is replaced in the field by an ORVector over a new
                    // mapping object, that mapping's stored rows are deleted, and the old elements
                    // are copied in.
                    code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORVector))\n").append("{\n").append("java.util.Vector oldVector = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ORVector(new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append("));\n").append("((").append(field.getMapping(true).getClassName()).append(")((ORVector)").append(valueExpression).append(").list).deleteEntries(connection);\n").append("if(oldVector != null) ").append(valueExpression).append(".addAll(oldVector);\n").append("}\n").toString());
                    // After wrapping, the mapping is persisted only when isUsed() reports true.
                    code.append((new StringBuilder()).append("if(((ORVector)").append(valueExpression).append(").list.isUsed()) ((ORVector)").append(valueExpression).append(").list.persist(connection);\n").toString());
                } else
                if((listClass == null ? listClass = classForName("java.util.List") : listClass) == field.getFieldType())
                {
                    // List and Collection fields are assigned the mapping object itself, so the
                    // generated code compiles only if that class is assignable to the declared
                    // interface. A Vector instead goes through the ORVector wrapper's list field.
                    code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORList))\n").append("{\n").append("java.util.Collection oldList = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getMapping(true).getClassName()).append(")").append(valueExpression).append(").deleteEntries(connection);\n").append("if(oldList != null) ").append(valueExpression).append(".addAll(oldList);\n").append("}\n").toString());
                    code.append((new StringBuilder()).append("if(((ORList)").append(valueExpression).append(").isUsed()) ((ORList)").append(valueExpression).append(").persist(connection);\n").toString());
                } else
                if((collectionClass == null ? collectionClass = classForName("java.util.Collection") : collectionClass) == field.getFieldType())
                {
                    code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORCollection))\n").append("{\n").append("java.util.Collection oldCollection = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getMapping(true).getClassName()).append(")").append(valueExpression).append(").deleteEntries(connection);\n").append("if(oldCollection != null) ").append(valueExpression).append(".addAll(oldCollection);\n").append("}\n").toString());
                    code.append((new StringBuilder()).append("if(((ORCollection)").append(valueExpression).append(").isUsed()) ((ORCollection)").append(valueExpression).append(").persist(connection);\n").toString());
                }
                // A field type matching none of the four branches, for example one declared as
                // ArrayList, reaches this return with nothing emitted.
                return;
            } else
            {
                throw new InternalError("entityContextName was null");
            }

        // Map kinds follow the same pattern as the list kinds: replace on first store, delete old
        // rows, copy the old entries with putAll, then persist only if used.
        case 6: // '\006'
            if(entityContextName == null || entityContextName.trim().length() < 1)
                throw new InternalError("entityContextName was null");
            // Matching is by exact type, so a Properties field reaches the Properties branch
            // rather than this one, even though Properties extends Hashtable. Any declared type
            // other than the three handled here is rejected.
            if(field.getFieldType() == (hashtableClass == null ? hashtableClass = classForName("java.util.Hashtable") : hashtableClass))
            {
                code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORHashtable))\n").append("{\n").append("java.util.Hashtable oldHashtable = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ORHashtable(new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append("));\n").append("((").append(field.getMapping(true).getClassName()).append(")((ORHashtable)").append(valueExpression).append(").map).deleteEntries(connection);\n").append("if(oldHashtable != null) ").append(valueExpression).append(".putAll(oldHashtable);\n").append("}\n").toString());
                code.append((new StringBuilder()).append("if(((ORHashtable)").append(valueExpression).append(").map.isUsed()) ((ORHashtable)").append(valueExpression).append(").map.persist(connection);\n").toString());
            } else
            if(field.getFieldType() == (propertiesClass == null ? propertiesClass = classForName("java.util.Properties") : propertiesClass))
            {
                code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORProperties))\n").append("{\n").append("java.util.Properties oldProperties = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ORProperties(new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append("));\n").append("((").append(field.getMapping(true).getClassName()).append(")((ORProperties)").append(valueExpression).append(").map).deleteEntries(connection);\n").append("if(oldProperties != null) ").append(valueExpression).append(".putAll(oldProperties);\n").append("}\n").toString());
                code.append((new StringBuilder()).append("if(((ORProperties)").append(valueExpression).append(").map.isUsed()) ((ORProperties)").append(valueExpression).append(").map.persist(connection);\n").toString());
            } else
            if(field.getFieldType() == (mapClass == null ? mapClass = classForName("java.util.Map") : mapClass))
            {
                code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORMap))\n").append("{\n").append("java.util.Map oldMap = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getMapping(true).getClassName()).append(")").append(valueExpression).append(").deleteEntries(connection);\n").append("if(oldMap != null) ").append(valueExpression).append(".putAll(oldMap);\n").append("}\n").toString());
                code.append((new StringBuilder()).append("if(((ORMap)").append(valueExpression).append(").isUsed()) ((ORMap)").append(valueExpression).append(").persist(connection);\n").toString());
            } else
            {
                throw new CompilationException((new StringBuilder()).append("Bad map-mapping type: ").append(field.getFieldType()).toString());
            }
            return;

        // Types 7 and 8 use the same wrap, delete, copy and persist-if-used pattern but check
        // neither writeValues nor entityContextName, so their code is emitted even when
        // writeValues is false.
        case 7: // '\007'
            code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORSet))\n").append("{\n").append("java.util.Collection oldSet = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getMapping(true).getClassName()).append(")").append(valueExpression).append(").deleteEntries(connection);\n").append("if(oldSet != null) ").append(valueExpression).append(".addAll(oldSet);\n").append("}\n").toString());
            code.append((new StringBuilder()).append("if(((ORSet)").append(valueExpression).append(").isUsed()) ((ORSet)").append(valueExpression).append(").persist(connection);\n").toString());
            return;

        // Type 8 assigns the mapping object directly and tests it as an ORCollection, just as the
        // Collection branch of type 5 does.
        case 8: // '\b'
            code.append((new StringBuilder()).append("if(!(").append(valueExpression).append(" instanceof ORCollection))\n").append("{\n").append("java.util.Collection oldCollection = ").append(valueExpression).append(";\n").append(valueExpression).append(" = new ").append(field.getMapping(true).getClassName()).append("(").append(entityContextName).append(");\n").append("((").append(field.getMapping(true).getClassName()).append(")").append(valueExpression).append(").deleteEntries(connection);\n").append("if(oldCollection != null) ").append(valueExpression).append(".addAll(oldCollection);\n").append("}\n").toString());
            code.append((new StringBuilder()).append("if(((ORCollection)").append(valueExpression).append(").isUsed()) ((ORCollection)").append(valueExpression).append(").persist(connection);\n").toString());
            return;
        }
    }

    /**
     * Fallback binding for types without a dedicated JDBC setter. The runtime helper receives the
     * statement, the index expression and the value, for example EntityEJBObject.storeObject(ps,
     * idx++, this.data);.
     */
    private static void appendStoreObject(ByteString code, String statementName, String indexExpression, String valueExpression)
    {
        code.append("EntityEJBObject.storeObject(");
        code.append(statementName);
        code.append(", ");
        code.append(indexExpression);
        code.append(", ");
        code.append(valueExpression);
        code.append(");\n");
    }

    /**
     * Writes the JDBC setter for one column. The branch is chosen by exact Class identity, so a
     * subclass goes to its own branch or to the storeObject fallback. Primitive types are bound
     * with no null test. Every reference type that has its own branch is tested for null and bound
     * with setNull and a java.sql.Types code in that case.
     */
    private static void emitParameterSetter(ByteString code, boolean flag, String statementName, Class type, NameIdRegistry registry, String valueExpression, String columnName)
    {
        // A column name already registered under kind 1 is skipped, so a column reached twice
        // through one registry is bound only once.
        if(registry.containsName(columnName, 1))
            return;
        // With a named registry, such as the one generateSetStatements builds from indexVariable,
        // the index is the expression name++, so the generated code numbers parameters at run
        // time. Otherwise a fixed number comes from getOrAddId. Example: a registry named idx
        // gives ps.setInt(idx++, this.a), while an unnamed one might give ps.setInt(2, this.a).
        String indexExpression = registry.getName() != null ? (new StringBuilder()).append(registry.getName()).append("++").toString() : String.valueOf(registry.getOrAddId(columnName, 1));
        // EntityContext values are never bound. By this point, the index from the previous step
        // has already been taken from the registry.
        if(type == (entityContextClass == null ? entityContextClass = classForName("javax.ejb.EntityContext") : entityContextClass))
            return;
        // Primitives map to the matching typed setter. char goes through EJBUtils.setChar because
        // PreparedStatement has no setChar method.
        if(type == Integer.TYPE)
            code.append((new StringBuilder()).append(statementName).append(".setInt(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == Character.TYPE)
            code.append((new StringBuilder()).append("com.dorbevel.server.ejb.EJBUtils.setChar(").append(statementName).append(", ").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == Short.TYPE)
            code.append((new StringBuilder()).append(statementName).append(".setShort(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == Long.TYPE)
            code.append((new StringBuilder()).append(statementName).append(".setLong(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == Float.TYPE)
            code.append((new StringBuilder()).append(statementName).append(".setFloat(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == Double.TYPE)
            code.append((new StringBuilder()).append(statementName).append(".setDouble(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == Byte.TYPE)
            code.append((new StringBuilder()).append(statementName).append(".setByte(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == Boolean.TYPE)
            code.append((new StringBuilder()).append(statementName).append(".setBoolean(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        else
        if(type == (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass))
        {
            // Example: a String bound as this.name at index 2 emits if(this.name == null)
            // ps.setNull(2, java.sql.Types.VARCHAR); followed by else ps.setString(2, this.name);.
            // The two statements form one if/else and must stay adjacent.
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.VARCHAR);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setString(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        } else
        if(type == (dateClass == null ? dateClass = classForName("java.util.Date") : dateClass))
        {
            // A java.util.Date is converted to a Timestamp through getTime(), which keeps the
            // milliseconds. Timestamp, Time and java.sql.Date are matched exactly in their own
            // branches, so they never take this path.
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.TIMESTAMP);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setTimestamp(").append(indexExpression).append(", new java.sql.Timestamp(").append(valueExpression).append(".getTime()));\n").toString());
        } else
        if(type == (internetAddressClass == null ? internetAddressClass = classForName("javax.mail.internet.InternetAddress") : internetAddressClass))
        {
            // An InternetAddress is stored as its getAddress() string. Evaluating this test loads
            // javax.mail.internet.InternetAddress, so any type not matched by an earlier branch
            // needs that class on the class path, or classForName throws NoClassDefFoundError.
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.VARCHAR);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setString(").append(indexExpression).append(", ").append(valueExpression).append(".getAddress());\n").toString());
        } else
        if(type == (timestampClass == null ? timestampClass = classForName("java.sql.Timestamp") : timestampClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.TIMESTAMP);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setTimestamp(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        } else
        if(type == (timeClass == null ? timeClass = classForName("java.sql.Time") : timeClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.TIME);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setTime(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        } else
        if(type == (sqlDateClass == null ? sqlDateClass = classForName("java.sql.Date") : sqlDateClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.DATE);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setDate(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        } else
        if(type == (localeClass == null ? localeClass = classForName("java.util.Locale") : localeClass))
        {
            // A Locale is stored as text produced by ObjectUtils.toString, bound with setString.
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.VARCHAR);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setString(").append(indexExpression).append(", com.dorbevel.util.ObjectUtils.toString(").append(valueExpression).append("));\n").toString());
        } else
        if(type == (bigDecimalClass == null ? bigDecimalClass = classForName("java.math.BigDecimal") : bigDecimalClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.NUMERIC);\n").append("else ").append(statementName).append(".setBigDecimal(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        } else
        if(type == (blobClass == null ? blobClass = classForName("java.sql.Blob") : blobClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.BLOB);\n").append("else ").append(statementName).append(".setBlob(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        } else
        if(type == (clobClass == null ? clobClass = classForName("java.sql.Clob") : clobClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.CLOB);\n").append("else ").append(statementName).append(".setClob(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
        } else
        if(type == (bigIntegerClass == null ? bigIntegerClass = classForName("java.math.BigInteger") : bigIntegerClass))
        {
            // A BigInteger is stored as the decimal string returned by its toString().
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.VARCHAR);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setString(").append(indexExpression).append(", ").append(valueExpression).append(".toString());\n").toString());
        } else
        if(type == (integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass))
        {
            // Wrapper types are unwrapped with their own xxxValue() method in the else statement,
            // so the null test always runs before any unboxing in the generated code.
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.BIGINT);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setInt(").append(indexExpression).append(", ").append(valueExpression).append(".intValue());\n").toString());
        } else
        if(type == (characterClass == null ? characterClass = classForName("java.lang.Character") : characterClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.CHAR);\n").toString());
            code.append((new StringBuilder()).append("else com.dorbevel.server.ejb.EJBUtils.setChar(").append(statementName).append(", ").append(indexExpression).append(", ").append(valueExpression).append(" == null ? (char)0 : ").append(valueExpression).append(".charValue());\n").toString());
        } else
        if(type == (shortClass == null ? shortClass = classForName("java.lang.Short") : shortClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.INTEGER);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setShort(").append(indexExpression).append(", ").append(valueExpression).append(".shortValue());\n").toString());
        } else
        if(type == (longClass == null ? longClass = classForName("java.lang.Long") : longClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.BIGINT);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setLong(").append(indexExpression).append(", ").append(valueExpression).append(".longValue());\n").toString());
        } else
        if(type == (floatClass == null ? floatClass = classForName("java.lang.Float") : floatClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.FLOAT);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setFloat(").append(indexExpression).append(", ").append(valueExpression).append(".floatValue());\n").toString());
        } else
        if(type == (doubleClass == null ? doubleClass = classForName("java.lang.Double") : doubleClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.DOUBLE);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setDouble(").append(indexExpression).append(", ").append(valueExpression).append(".doubleValue());\n").toString());
        } else
        if(type == (byteClass == null ? byteClass = classForName("java.lang.Byte") : byteClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.SMALLINT);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setByte(").append(indexExpression).append(", ").append(valueExpression).append(".byteValue());\n").toString());
        } else
        if(type == (booleanClass == null ? booleanClass = classForName("java.lang.Boolean") : booleanClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.BIT);\n").toString());
            code.append((new StringBuilder()).append("else ").append(statementName).append(".setBoolean(").append(indexExpression).append(", ").append(valueExpression).append(".booleanValue());\n").toString());
        } else
        if(type == (byteArrayClass == null ? byteArrayClass = classForName("[B") : byteArrayClass))
        {
            // Arrays are streamed along with their length. For example, a byte[] field emits
            // ps.setBinaryStream(4, new java.io.ByteArrayInputStream(this.img), this.img.length),
            // and char[] uses a CharArrayReader with setCharacterStream.
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.LONGVARBINARY);\n").append("else ").append(statementName).append(".setBinaryStream(").append(indexExpression).append(", new java.io.ByteArrayInputStream(").append(valueExpression).append("), ").append(valueExpression).append(".length);\n").toString());
        } else
        if(type == (charArrayClass == null ? charArrayClass = classForName("[C") : charArrayClass))
        {
            code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.LONGVARCHAR);\n").append("else ").append(statementName).append(".setCharacterStream(").append(indexExpression).append(", new java.io.CharArrayReader(").append(valueExpression).append("), ").append(valueExpression).append(".length);\n").toString());
        } else
        if(type == (urlClass == null ? urlClass = classForName("java.net.URL") : urlClass))
        {
            // A URL uses setURL only when supportsUrlParameter finds that method on
            // PreparedStatement. Otherwise it is bound through storeObject, like every type that
            // matches no branch.
            if(supportsUrlParameter())
                code.append((new StringBuilder()).append("if(").append(valueExpression).append(" == null) ").append(statementName).append(".setNull(").append(indexExpression).append(", java.sql.Types.DATALINK);\n").append("else ").append(statementName).append(".setURL(").append(indexExpression).append(", ").append(valueExpression).append(");\n").toString());
            else
                appendStoreObject(code, statementName, indexExpression, valueExpression);
        } else
        {
            appendStoreObject(code, statementName, indexExpression, valueExpression);
        }
    }

    /**
     * Returns one 'alter table <table> add <definition>' statement for each comma-separated
     * definition appended by the key and the fields. If nothing is appended, it returns
     * Collections.EMPTY_LIST, which is immutable.
     */
    public List alterTableStatements(Set columnNames)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.length();
        NameIdRegistry registry = new NameIdRegistry();
        // The given names are entered into the registry under kind 3 before any definition is
        // written, and that same registry is passed to the key and to every field.
        for(Iterator iterator = columnNames.iterator(); iterator.hasNext(); registry.addName((String)iterator.next(), 3));
        // The third argument is true when the key spans more than one column or keyOnly is false.
        // For example, a one-column key with keyOnly true passes false. The last argument is true
        // only for the key's own call.
        primaryKey.appendColumnDefinitions(buffer, registry, primaryKey.getColumnCount() > 1 || !keyOnly, beanRegistry, parentDescriptor, true);
        for(Iterator iterator1 = fields.iterator(); iterator1.hasNext(); ((CmpField)iterator1.next()).appendColumnDefinitions(buffer, registry, primaryKey.getColumnCount() > 1 || !keyOnly, beanRegistry, parentDescriptor, false));
        if(buffer.length() == 0)
            return Collections.EMPTY_LIST;
        StringTokenizer tokenizer = null;
        // The text is split at every comma. For example, definitions 'a INT,b INT' yield 'alter
        // table T add a INT' and 'alter table T add b INT', and any whitespace around a token is
        // kept as it is.
        tokenizer = new StringTokenizer(buffer.toString(), ",");
        List list = null;
        for(list = new ArrayList(); tokenizer.hasMoreTokens(); list.add((new StringBuilder()).append("alter table ").append(table.getDataSourceName()).append(" add ").append(tokenizer.nextToken()).toString()));
        return list;
    }

    /**
     * The escape flag only post-processes the finished SQL through TypeHelper.escapeBackslashes.
     * The update, delete and select overloads below use the same wrapper shape.
     */
    public String getInsertSql(boolean flag, boolean escape)
        throws CompilationException
    {
        String sql = getInsertSql(flag);
        if(escape)
            sql = TypeHelper.escapeBackslashes(sql);
        return sql;
    }

    /**
     * Builds 'insert into T (columns) VALUES (values)'. Both lists are written in the same order,
     * fields that are not type 10 first and the key last, so column n matches value n. Each list
     * gets its own fresh registry.
     */
    public String getInsertSql(boolean flag)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuilder()).append("insert into ").append(table.getDataSourceName()).append(" (").toString());
        NameIdRegistry registry = new NameIdRegistry();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            CmpField field = (CmpField)iterator.next();
            if(field.getPersistenceType() != 10)
                field.appendWhereParams(buffer, registry, 0, false, null);
        }

        primaryKey.appendWhereParams(buffer, registry, 0, false, null);
        buffer.append(") VALUES (");
        NameIdRegistry valueRegistry = new NameIdRegistry();
        for(Iterator iterator1 = fields.iterator(); iterator1.hasNext();)
        {
            CmpField field = (CmpField)iterator1.next();
            if(field.getPersistenceType() != 10)
                field.appendWhereParams(buffer, valueRegistry, 1, flag, null);
        }

        // Mode 1 writes the value side. The key always passes true here, whereas the fields pass
        // the caller's flag.
        primaryKey.appendWhereParams(buffer, valueRegistry, 1, true, null);
        buffer.append(")");
        return buffer.toString();
    }

    public String getUpdateSql(boolean flag, boolean escape)
        throws CompilationException
    {
        String sql = getUpdateSql(flag);
        if(escape)
            sql = TypeHelper.escapeBackslashes(sql);
        return sql;
    }

    /**
     * Builds 'update T set <assignments> where <key condition>'. The fields use mode 2 for the set
     * list, and the key uses mode 3 with a separate, empty registry, so the where clause does not
     * depend on what the set list registered.
     */
    public String getUpdateSql(boolean flag)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append((new StringBuilder()).append("update ").append(getTable().getDataSourceName()).append(" set ").toString());
        NameIdRegistry registry = new NameIdRegistry();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            CmpField field = (CmpField)iterator.next();
            if(field.getPersistenceType() != 10)
                field.appendWhereParams(buffer, registry, 2, false, null);
        }

        buffer.append(" where ");
        primaryKey.appendWhereParams(buffer, new NameIdRegistry(), 3, false, null);
        // The column check runs after the text is built. A key with no columns raises a
        // CompilationException naming the key's owner instead of returning a statement whose where
        // clause is empty.
        if(primaryKey.getColumnCount() < 1)
            throw new CompilationException((new StringBuilder()).append("No direct database fields for primary key for ").append(primaryKey.getOwnerRef()).toString());
        else
            return buffer.toString();
    }

    public String getDeleteSql(boolean flag, boolean escape)
        throws CompilationException
    {
        String sql = getDeleteSql(flag);
        if(escape)
            sql = TypeHelper.escapeBackslashes(sql);
        return sql;
    }

    /**
     * Builds 'delete from T where (<key condition>)' from the key alone, in the same mode 3 as the
     * update's where clause, passing flag through.
     */
    public String getDeleteSql(boolean flag)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("delete from ");
        buffer.append(getTable().getDataSourceName());
        buffer.append(" where (");
        NameIdRegistry registry = new NameIdRegistry();
        primaryKey.appendWhereParams(buffer, registry, 3, flag, null);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Adds up getColumnCount() over all fields, plus the key's count when includePrimaryKey is
     * true. Example: a key of 2 columns and fields of 1 and 3 columns give 6 with the key and 4
     * without it.
     */
    public int countFields(boolean includePrimaryKey)
    {
        int i = 0;
        if(includePrimaryKey)
            i += primaryKey.getColumnCount();
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            CmpField field = (CmpField)iterator.next();
            i += field.getColumnCount();
        }

        return i;
    }

    public CmpField getPrimaryKeyField()
    {
        return primaryKey;
    }

    /**
     * Returns the same set the builders iterate, not a copy, so a change made through it alters
     * every statement generated afterwards.
     */
    public Set getFields()
    {
        return fields;
    }

    /**
     * Builds 'create table T (<column definitions>)' with the key's definitions first. The third
     * argument to appendColumnDefinitions is worked out the same way as in alterTableStatements.
     */
    public String getCreateTableSql(boolean withKeyConstraint)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("create table ");
        buffer.append(table.getDataSourceName());
        buffer.append(" (");
        NameIdRegistry registry = new NameIdRegistry();
        primaryKey.appendColumnDefinitions(buffer, registry, primaryKey.getColumnCount() > 1 || !keyOnly, beanRegistry, parentDescriptor, true);
        for(Iterator iterator = fields.iterator(); iterator.hasNext(); ((CmpField)iterator.next()).appendColumnDefinitions(buffer, registry, primaryKey.getColumnCount() > 1 || !keyOnly, beanRegistry, parentDescriptor, false));
        // composite keys get a separate key clause
        if(primaryKey.getColumnCount() > 1 && withKeyConstraint)
        {
            // The text before the parenthesis comes from parentDescriptor.getPrimaryKey(),
            // followed by the key's column names in mode 0. For a single-column key, or when
            // withKeyConstraint is false, no clause is added.
            buffer.append((new StringBuilder()).append(", ").append(parentDescriptor.getPrimaryKey()).append(" (").toString());
            primaryKey.appendWhereParams(buffer, new NameIdRegistry(), 0, false, null);
            buffer.append(")");
        }
        buffer.append(")");
        return buffer.toString();
    }

    public String getSelectSql(boolean flag, boolean escape)
        throws CompilationException
    {
        String sql = getSelectSql(flag);
        if(escape)
            sql = TypeHelper.escapeBackslashes(sql);
        return sql;
    }

    /**
     * Builds 'select <columns> from T where (<key condition>)'. Unlike insert and update, every
     * field is listed here, type 10 included, while the key's own columns appear only in the where
     * clause.
     */
    public String getSelectSql(boolean flag)
        throws CompilationException
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ");
        NameIdRegistry registry = new NameIdRegistry();
        for(Iterator iterator = fields.iterator(); iterator.hasNext(); ((CmpField)iterator.next()).appendWhereParams(buffer, registry, 0, flag, null));
        // no column was written: select everything
        int i = registry.getOrAddId("<dummy>", 4);
        if(i == 1)
            buffer.append("*");
        buffer.append((new StringBuilder()).append(" from ").append(getTable().getDataSourceName()).append(" where (").toString());
        NameIdRegistry keyRegistry = new NameIdRegistry();
        primaryKey.appendWhereParams(buffer, keyRegistry, 3, flag, null);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Appends the binding code for every field and then the key, all sharing one registry so
     * parameter indexes run on from the fields to the key. It returns the whole buffer as text,
     * including anything the caller appended earlier. When indexVariable is set, each field is
     * guarded by a dirty-bit test on dirtyFlagsName, and the key block by a test on the index
     * variable.
     */
    public String generateSetStatements(EjbModule module, ByteString code, boolean flag, String statementName, String fieldPrefix, String primaryKeyExpression, String entityContextName, boolean writeValues, 
            boolean unusedFlag, String dirtyFlagsName, String indexVariable)
        throws CompilationException
    {
        int i = 1;
        NameIdRegistry registry = new NameIdRegistry(indexVariable);
        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            CmpField field = (CmpField)iterator.next();
            if(indexVariable != null)
            {
                // Bits follow the iteration order of fields: the first field tests mask 1, and
                // each later mask comes from CmpBeanGenerator.shiftDirtyBit. The dirty flags must
                // therefore be set in the same field order. Example: if((dirty & 1) != 0) { ... }.
                code.append((new StringBuilder()).append("if((").append(dirtyFlagsName).append(" & ").append(i).append(") != 0)\n").append("{\n").toString());
                i = CmpBeanGenerator.shiftDirtyBit(i);
            }
            // The value expression is fieldPrefix followed by the field name. For example, the
            // prefix 'this.' and the name 'price' give this.price.
            emitFieldSetter(code, flag, statementName, field.getFieldType(), registry, (new StringBuilder()).append(fieldPrefix).append(field.getName()).toString(), field, entityContextName, writeValues);
            if(indexVariable != null)
                code.append("}\n");
        }

        // When indexVariable is set, the key setters are emitted inside a block that runs only
        // when the index variable is not equal to 1 at that point in the generated code.
        if(indexVariable != null)
            code.append((new StringBuilder()).append("if(").append(indexVariable).append(" != 1)\n").append("{\n").toString());
        // A composite key binds each sub-field directly as fieldPrefix plus the sub-field name,
        // not through the key object. A key whose name starts with '<' is bound from
        // primaryKeyExpression instead of a prefixed field name.
        if(primaryKey.getPersistenceType() == 2 || primaryKey.getPersistenceType() == 3)
        {
            CmpField subField;
            for(Iterator iterator2 = primaryKey.getSubFields().iterator(); iterator2.hasNext(); emitFieldSetter(code, flag, statementName, subField.getFieldType(), registry, (new StringBuilder()).append(fieldPrefix).append(subField.getName()).toString(), subField, entityContextName, writeValues))
                subField = (CmpField)iterator2.next();

        } else
        if(primaryKey.getName().startsWith("<"))
            emitFieldSetter(code, flag, statementName, primaryKey.getFieldType(), registry, primaryKeyExpression, primaryKey, entityContextName, writeValues);
        else
            emitFieldSetter(code, flag, statementName, primaryKey.getFieldType(), registry, (new StringBuilder()).append(fieldPrefix).append(primaryKey.getName()).toString(), primaryKey, entityContextName, writeValues);
        if(indexVariable != null)
            code.append("}\n");
        return code.toString();
    }

    /**
     * Lists the key columns first and then the fields, in mode 0, after entering the given names
     * into the registry under kind 4. This key-first order differs from getInsertSql, which puts
     * the key last.
     */
    public String buildColumnList(Set columnNames)
        throws CompilationException
    {
        NameIdRegistry registry = new NameIdRegistry();
        for(Iterator iterator = columnNames.iterator(); iterator.hasNext(); registry.addName((String)iterator.next(), 4));
        StringBuffer buffer = new StringBuffer();
        getPrimaryKeyField().appendWhereParams(buffer, registry, 0, false, null);
        CmpField field;
        for(Iterator iterator1 = fields.iterator(); iterator1.hasNext(); field.appendWhereParams(buffer, registry, 0, false, null))
            field = (CmpField)iterator1.next();

        return buffer.toString();
    }

    // Checks once whether the JDBC PreparedStatement offers setURL
    public static boolean supportsUrlParameter()
    {
        // Any Throwable from the lookup, not only NoSuchMethodException, stores false, and a
        // stored answer of either kind is never looked up again.
        if(urlSetSupported == null)
            try
            {
                (preparedStatementClass == null ? preparedStatementClass = classForName("java.sql.PreparedStatement") : preparedStatementClass).getMethod("setURL", new Class[] {
                    Integer.TYPE, urlClass == null ? urlClass = classForName("java.net.URL") : urlClass
                });
                urlSetSupported = Boolean.TRUE;
            }
            catch(Throwable e)
            {
                urlSetSupported = Boolean.FALSE;
            }
        return urlSetSupported.booleanValue();
    }

    /**
     * Only the table is checked for null. keyField, fieldSet and beanWrapper are stored as given
     * and used without checks by the builders, and fieldSet is kept as the caller's own set.
     */
    public EntitySqlBuilder(DataSourceKey tableKey, CmpField keyField, Set fieldSet, boolean onlyKey, EntityBeanWrapper beanWrapper)
    {
        fields = new UniqueArrayList();
        if(tableKey == null)
            throw new NullPointerException("table was null");
        table = tableKey;
        primaryKey = keyField;
        fields = fieldSet;
        keyOnly = onlyKey;
        context = beanWrapper;
    }

    public DataSourceKey getTable()
    {
        return table;
    }

    /**
     * Supplies the table name used in every generated statement.
     */
    private DataSourceKey table;
    private CmpField primaryKey;
    /**
     * The iteration order of this set fixes both the column order in the SQL and the dirty-bit
     * order in generateSetStatements.
     */
    private Set fields;
    /**
     * Supplies the home class name and the persistence manager field names used when binding
     * managed fields.
     */
    private EntityBeanWrapper context;
    /**
     * Combined with the key's column count to decide the third argument passed to
     * appendColumnDefinitions.
     */
    private boolean keyOnly;
    /**
     * This field and parentDescriptor are assigned only by setContexts.
     */
    private EjbModule beanRegistry;
    private DatabaseSchema parentDescriptor;
    /**
     * Stays null until supportsUrlParameter first runs, and then holds its stored answer.
     */
    private static Boolean urlSetSupported;
    /**
     * These Class fields are filled on first use by the lazy lookups above and then reused by
     * every instance.
     */
    private static Class preparedStatementClass;
    private static Class urlClass;
    private static Class vectorClass;
    private static Class listClass;
    private static Class collectionClass;
    private static Class hashtableClass;
    private static Class propertiesClass;
    private static Class mapClass;
    private static Class ejbLocalObjectClass;
    private static Class remoteExceptionClass;
    private static Class entityContextClass;
    private static Class stringClass;
    private static Class dateClass;
    private static Class internetAddressClass;
    private static Class timestampClass;
    private static Class timeClass;
    private static Class sqlDateClass;
    private static Class localeClass;
    private static Class bigDecimalClass;
    private static Class blobClass;
    private static Class clobClass;
    private static Class bigIntegerClass;
    private static Class integerClass;
    private static Class characterClass;
    private static Class shortClass;
    private static Class longClass;
    private static Class floatClass;
    private static Class doubleClass;
    private static Class byteClass;
    private static Class booleanClass;
    private static Class byteArrayClass;
    private static Class charArrayClass;

}
