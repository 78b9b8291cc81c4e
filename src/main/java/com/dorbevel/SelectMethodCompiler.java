/*
 * Compiles one EJB select method into Java source appended to the inherited code buffer. compile
 * parses the method's EJB-QL through buildQuery and stores the generated SQL on the finder
 * descriptor. It then emits a body that takes a connection from the current transaction or the
 * home's data source, binds arguments, runs the statement and converts rows into the response. A
 * Set or Collection return type chooses a row loop over a one-row check. Whether the query selects
 * a field or an entity decides how each row is loaded and converted.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.query.EJBQueryParseException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SelectMethodCompiler
  extends MethodGenerator
{
  public SelectMethodCompiler( EntityBeanSourceWriter owner, Method m, FinderMethodDescriptor descriptor )
  throws CompilationException
  {
    super( owner, m );
    
    // Runs after super so parameterIndexes starts as an empty list; compile later replaces it with
    // the parser's list.
    initFields();

    this.finderDescriptor = descriptor;
    
    this.entityDescriptor = (EntityBeanDescriptor)owner.getBeanDescriptor();
    // The owner's descriptor must be an entity bean; a null one fails here rather than later in
    // compile.
    if(entityDescriptor == null) throw new NullPointerException("entity was null");
  }
  
  public void compile()
  throws CompilationException
  {
    // Select methods have no fallback query: compilation stops without a query descriptor, or when
    // FinderMethodGenerator reports custom queries as disabled.
    if ( (finderDescriptor == null) ||
        (finderDescriptor.getQueryDescriptor() == null) ||
        !FinderMethodGenerator.isCustomQueryEnabled() )
    {
      throw new CompilationException(
        "Unable to find ejb-query for select method '" + 
        method + "'" );
    }

    EjbQlParser parser = buildQuery( getContainer().context, 
      entityDescriptor.getJar(), 
      entityDescriptor.getDatabaseSchema(), 
      entityDescriptor,
      finderDescriptor, 
      method );
    
    queryCompiler = parser;

    String sqlcode = queryCompiler.buildSql( null );
  
    finderDescriptor.setGeneratedSql( sqlcode );

    // The SQL is embedded in the generated code as a string literal, after passing through
    // escapeBackslashes.
    quotedQuery = "\"" + ReflectionCodeUtils.escapeBackslashes( sqlcode ) + "\"";

    // Each entry is a zero-based index into the method's parameters, in the order the parser
    // reports them; this list drives the binding loop below.
    parameterIndexes = queryCompiler.getParameterIndexes();

    Class constArray = finderExceptionArrayType;
    // The class is cached in a static on first use. With array false, loadClass turns
    // "[Ljavax.ejb.FinderException;" into its element class, so checkException receives
    // javax.ejb.FinderException itself.
    if(constArray == null) finderExceptionArrayType = constArray = loadClass( "[Ljavax.ejb.FinderException;", false );
    checkException( constArray );

    writeSignature( false );
    code.append( "\n{\n" );

    // Without a transaction, the generated code takes a local connection from the home's data
    // source container and releases it on every exit path. With a transaction, it gets the
    // connection through the transaction and does not release it here.
    code.append(
    "com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n" +
    "com.dorbevel.server.ApplicationServerTransaction transaction = state.transaction;\n" +
    "DataSourceConnection connection = transaction == null " +
        "? __context.home.dataSourceContainer.getLocalConnection() " + 
        ": transaction.getLocalConnection(__context.home.dataSourceContainer);\n\n");
    
    boolean set = false;
    // Set and Collection return types are compared against element classes loaded once into static
    // caches, and either one marks the method multi-valued. Any other non-void type gets a
    // response variable set to its default literal; void declares none.
    if ( method.getReturnType() == (setArrayType != null ? setArrayType : (setArrayType = loadClass("[Ljava.util.Set;",false))) )
    {
      set = true;
      code.append( "java.util.Set response = new com.dorbevel.server.ejb.FinderSet();\n\n" );
    }
    else if ( method.getReturnType() == (collectionArrayType != null ? collectionArrayType : (collectionArrayType = loadClass("[Ljava.util.Collection;",false))) )
    {
      set = true;
      code.append( "java.util.Collection response = new com.dorbevel.server.ejb.FinderCollection();\n\n" );
    }
    else if ( method.getReturnType() != void.class )
    {
      code.append( 
        ReflectionCodeUtils.typeName( method.getReturnType(), 0 ) + 
        " response = " + ReflectionCodeUtils.defaultValueLiteral( method.getReturnType() ) + ";\n\n");
    }

    code.append( ("try\n{\n"));
    code.append( 
      ("java.sql.PreparedStatement statement = connection.getCustomStatement(" + quotedQuery + ");\n"));
    
    Class[] parameterTypes = method.getParameterTypes();
    NameTable nodes = new NameTable();
    // Each placeholder gets a throwaway field named by its position in this list and mapped to the
    // argument's type, so the SQL generator can bind argumentN like a bean field. With indexes [1,
    // 0], argument1 is bound first and argument0 second.
    for ( int i = 0; i < parameterIndexes.size(); ++i )
    {
      Integer value = (Integer)parameterIndexes.get( i );
      int paramIndex = value.intValue();

      ContainerManagedField bogusField = 
        new ContainerManagedField( null, getContainer().descriptor, String.valueOf(i) );
      
      try
      {
        bogusField.resolveMapping( getContainer().context, null, parameterTypes[ paramIndex ] );
      }
      catch (InstantiationException ex)
      {
        throw new CompilationException(ex.getMessage());
      }

      ((EntityBeanSourceWriter)owner).sqlGenerator.appendFieldBinding( code, true, "statement", 
        parameterTypes[ paramIndex ], nodes,
        "argument" + paramIndex, bogusField, "wrapper.context", true
        );
    }
    
    code.append( 
      ("java.sql.ResultSet set = statement.executeQuery();\n\n")
    );
    
    // Multi-valued methods loop over all rows. Single-valued ones throw ObjectNotFoundException on
    // an empty result, after closing the set and releasing a non-transactional connection.
    if ( set )
      code.append( "while(set.next())\n{\n" );
    else
      code.append( "if(!set.next())\n{\nset.close();\nif(state.transaction == null) connection.release();\nthrow new javax.ejb.ObjectNotFoundException(\"Single-valued ejb-select method yielded zero results\");\n}\n" );

    // The selector is either a ContainerManagedField or an entity bean descriptor; bean can end up
    // null only in the field branch.
    Object result = queryCompiler.getResultSource().getValue();
    
    ContainerManagedField field;
    
    EntityBeanDescriptor bean = null;
    EntityBeanWrapperGenerator beanPeer = null;
    
    if ( result instanceof ContainerManagedField )
    {
      // The query selects a field; it may refer to an entity as well.
      field = (ContainerManagedField)result;
      
      // A field reaches an entity either through a relationship role or as a type-4 EJB reference.
      // A reference home that resolves to a non-entity bean leaves bean null through the
      // ClassCastException.
      if (field.getPeerRole() != null)
      {
        bean = (EntityBeanDescriptor) field.getPeerRole().getRoleSource().getResolvedRoleSource();
      }
      else if (field.getPersistenceType() == 4)
      {
        try
        {
          bean = (EntityBeanDescriptor) field.getEntityBeanDescriptor().getJar().findBean(field.getEjbReferenceHome());
        }
        catch (ClassCastException ex)
        {
          bean = null;
        }
      }

      if (bean != null) 
      {
        beanPeer = (EntityBeanWrapperGenerator)getContainer().container.findContainer( bean.getName() );
      }
    }
    else
    {
      // The query selects an entity bean.
      bean = (EntityBeanDescriptor)result;

      beanPeer = (EntityBeanWrapperGenerator)getContainer().container.findContainer( bean.getName() );

      // The remote check looks at the selected bean's remote interface.
      if ( finderDescriptor.getQueryDescriptor().isRemoteResult() &&
        (bean.getRemote() == null) )
      {
        throw new CompilationException( "result-type-mapping was set to 'Remote' " +
        "but there was no remote interface specified for entity '" + 
          bean.getName() + "'" );
      }

      
      // An entity selector is loaded through a synthesized type-4 field, with the bean's location
      // as the reference home. The field is mapped to the local interface when the bean has one,
      // else to the remote interface.
      field = new ContainerManagedField( null, bean, "entityReference" );
      
      try
      {
        field.resolveMapping( getContainer().context, null, 
          bean.getLocalRemote() != null
            ? ( finderDescriptor.getQueryDescriptor().isRemoteResult()
              ? bean.getLocalRemote() 
              : bean.getLocalRemote() )
            : bean.getRemote() );
        
        field.setPersistenceType( 4 );
        field.setEjbReferenceHome( bean.getLocation() );
      }
      catch (InstantiationException ex)
      {
        throw new CompilationException(ex.getMessage());
      }
    }


    // Single-valued return types are checked at compile time. Entity results must return the
    // bean's local or remote interface; field results must pass isPrimitiveWrapperPair against the
    // field type.
    if ( !set )
    {
      if ( bean != null )
      {
        if ( (method.getReturnType() == bean.getLocalRemote()) ||
          (method.getReturnType() == bean.getRemote()) )
        {
          // The return type is either of these - no problem.
        }
        else
        {
          StringBuffer error = new StringBuffer();
          error.append( "Return type of select method '" + method + "' must be " );
          // When the bean has both interfaces, the message puts "either" before the first and "or"
          // before the second. With only one interface, "either" is left out.
          if ( (bean.getLocalRemote() != null) &&
            (bean.getRemote() != null) )
          {
            error.append( "either " );
          }
          if ( bean.getLocalRemote() != null )
            error.append( "a '" + ReflectionCodeUtils.typeName( bean.getLocalRemote(), 0 ) + "' " );
          if ( bean.getRemote() != null )
          {
            if ( bean.getLocalRemote() != null )
              error.append( "or " );
            error.append( "a '" + ReflectionCodeUtils.typeName( bean.getRemote(), 0 ) + "' " );
          }
          
          error.append( "according to it's ejb-query selector, not a '" + 
            ReflectionCodeUtils.typeName( method.getReturnType(), 0 ) +
            "': " + finderDescriptor.getQueryDescriptor().getEjbQl() );
          
          throw new CompilationException( error.toString() );
        }
      }
      else if ( !ReflectionCodeUtils.isPrimitiveWrapperPair( method.getReturnType(), field.getType() ) )
      {
        throw new CompilationException( "Return type of select method '" + method + "' must be " +
          "a '" + ReflectionCodeUtils.typeName( field.getType(), 0 ) + "' according to it's ejb-query selector, not a '" + 
          ReflectionCodeUtils.typeName( method.getReturnType(), 0 ) +
          "': " + finderDescriptor.getQueryDescriptor().getEjbQl() );
      }
    }
    
    code.append( ReflectionCodeUtils.typeName( field.getType(), 0 ) + " current;\n" );
    NameTable loadNodes = new NameTable();
    
    // Loading an entity reference may throw RemoteException. The load is therefore wrapped, and
    // the error is rethrown as EJBException after closing the set and releasing a
    // non-transactional connection.
    if ( bean != null )
      code.append( "try\n" + "{\n" );
    
    EntityBeanWrapperGenerator.generateFieldLoad( "current", code, false, "set", field, loadNodes, getContainer(), "__context", null );
    
    if ( bean != null )
      code.append( "}\ncatch(java.rmi.RemoteException e)\n{\nset.close();\nif(state.transaction == null) connection.release();\nthrow new javax.ejb.EJBException(e);\n}\n\n");
    
    if ( set )
    {
      // Non-primitive values are added only when not null. The "}" after each add closes this null
      // check, or closes the while loop when the type is primitive; the "}" appended after the
      // branches then closes the while loop.
      if(!field.getType().isPrimitive())
        code.append( "if(current != null)\n{\n");
      
      if ( bean != null )
      {
        if ( bean.getLocalRemote() != null )
        {
          String zClassName;
          if(beanPeer.remoteWrapper == null)
            zClassName = beanPeer.getClassName();
          else
            zClassName = beanPeer.remoteWrapper.getClassName();

          // For remote results of a bean with a local interface, each row is cast to the peer's
          // generated class and turned into a remote object with __getRemoteObject. Other rows go
          // through convertExpression to the type from wrapperArrayOf.
          if(finderDescriptor.getQueryDescriptor().isRemoteResult())
          {
            code.append( "response.add(((" + beanPeer.getClassName() + ")current).__getRemoteObject());\n"
              + "}\n");
          }
          else
          {
            code.append( "response.add(" + ReflectionCodeUtils.convertExpression( "current", field.getType(),
              ReflectionCodeUtils.wrapperArrayOf( field.getType() ) ) + ");\n"
              + "}\n");
          }
        }
        else
        {
          code.append( "response.add(" + ReflectionCodeUtils.convertExpression( "current", field.getType(), 
            ReflectionCodeUtils.wrapperArrayOf( field.getType() ) ) + ");\n"
            + "}\n");
        }
      }
      else
      {
        code.append( "response.add(" + ReflectionCodeUtils.convertExpression( "current", field.getType(), 
          ReflectionCodeUtils.wrapperArrayOf( field.getType() ) ) + ");\n"
          + "}\n");
      }
      
      if(!field.getType().isPrimitive())
        code.append( "}\n\n");
    }
    else
    {
      if ( bean != null )
      {
        if ( method.getReturnType() == bean.getRemote() )
        {
          if ( bean.getLocalRemote() != null )
          {
            String zClassName;
            if(beanPeer.remoteWrapper == null)
              zClassName = beanPeer.getClassName();
            else
              zClassName = beanPeer.remoteWrapper.getClassName();
            
            // The remote object is cast to the remote wrapper's class when the peer has one, else
            // to the peer's own class.
            if(finderDescriptor.getQueryDescriptor().isRemoteResult())
            {
              code.append( "response = (" + zClassName + ")((" + 
                beanPeer.getClassName() + ")current).__getRemoteObject();\n");
            }
            else
            {
              code.append( "response = " + ReflectionCodeUtils.convertExpression( "current", field.getType(), method.getReturnType() ) + ";\n");
            }
          }
          else
          {
            code.append( "response = " + ReflectionCodeUtils.convertExpression( "current", field.getType(), method.getReturnType() ) + ";\n");
          }
        }
        else
        {
          code.append( "response = " + ReflectionCodeUtils.convertExpression( "current", field.getType(), method.getReturnType() ) + ";\n");
        }
      }
      else
      {
        code.append( "response = " + ReflectionCodeUtils.convertExpression( "current", field.getType(), method.getReturnType() ) + ";\n");
      }
      
      // A single-valued select also throws FinderException when a second row exists.
      code.append(
        "if(set.next())\n{\n" +
          "set.close();\n" +
        "if(state.transaction == null) connection.release();\n" +
        "throw new javax.ejb.FinderException(\"Single-valued select method yielded more than one response\");\n}\n\n"
        );
    }
    
    // Normal exit closes the set and releases the connection only when there is no transaction, as
    // every early exit above does.
    code.append(
      "set.close();\n");
    
    code.append(
      "if(state.transaction == null) connection.release();\n");
    
    // An SQLException releases the connection outside a transaction, marks the transaction
    // rollback-only, then rethrows as EJBException. A SystemException from setRollbackOnly is
    // wrapped the same way.
    code.append( "}\n" +
      "catch(java.sql.SQLException e)\n" +
      "{\n" +
      "if(state.transaction == null) connection.release();\n" +
      "try\n" +
      "{\n" +
      "if(state.transaction != null) state.transaction.setRollbackOnly(\"Error in " + method.getName() + ": \" + e.getMessage(), e);\n" +
      "throw new javax.ejb.EJBException(e);\n" +
      "}\n" +
      "catch(javax.transaction.SystemException se)\n" +
      "{\n" +
      "throw new javax.ejb.EJBException(se);\n" +
      "}\n" +
      "}\n");

    if ( method.getReturnType() != void.class )
    {
      code.append( "return response;\n");
    }

    code.append( "}\n\n" );
  }

  
  /**
   * Creates the parser and gives it one placeholder field per method parameter, named "0", "1" and
   * so on and mapped to that parameter's type, then parses the EJB-QL. A parse error becomes
   * CompilationException with a one-based position, so an error at offset 0 reports position 1.
   */
  public static EjbQlParser buildQuery(EjbApplicationModule source,
                                       EJBPackage entityBeans,
                                       DatabaseSchema schema,
                                       EntityMetaData metadata,
                                       FinderMethodDescriptor fmd,
                                       Method method) throws CompilationException {
      EjbQlParser parser = new EjbQlParser(entityBeans, schema);
      try {
          Class[] parameterTypes = method.getParameterTypes();
          ContainerManagedField[] fields = new ContainerManagedField[parameterTypes.length];
          for (int i = 0; i < parameterTypes.length; ++i) {
              ContainerManagedField bogusField = 
                  new ContainerManagedField(null, metadata, String.valueOf(i));
              			  
              try
              {
                 bogusField.resolveMapping(source, null,parameterTypes[i]);
              }
              catch (InstantiationException ex)
              {
                 throw new CompilationException(ex.getMessage());
              }
              fields[i] = bogusField;
          }
          parser.setParameters(fields);
          parser.parse(fmd.getQueryDescriptor().getEjbQl());
      } catch (EJBQueryParseException ex) {
          throw new CompilationException("Error parsing ejb-ql query: '" + 
                                         fmd.getQueryDescriptor().getEjbQl() + "': " + 
                                         ex.getMessage() + 
                                         " at position " + 
                                         (ex.getSource().getOffset() + 1) + 
                                         " ('" + ex.getSource() + "')");
      }
      return parser;
  }

  protected EntityBeanWrapperGenerator getContainer()
  {
    // The cast requires the owner to be an EntityBeanSourceWriter; its wrapper generator supplies
    // the context, descriptor and container lookups used in compile.
    return ((EntityBeanSourceWriter)owner).wrapperGenerator;
  }

  /**
   * Resolves a class by name. With array false it returns the element class, so "[Ljava.util.Set;"
   * yields java.util.Set, and a non-array name would yield null. A missing class is rethrown as
   * NoClassDefFoundError.
   */
  static Class loadClass( String className, boolean array )
  {
    try
    {
      Class result = Class.forName( className );
      
      if ( !array ) result = result.getComponentType();
      
      return result;
    }
    catch ( ClassNotFoundException ex )
    {
      throw new NoClassDefFoundError( ex.getMessage() );
    }
  }
  
  private FinderMethodDescriptor finderDescriptor;
  private EjbQlParser queryCompiler;
  private List parameterIndexes;
  private String quotedQuery;
  private EntityBeanDescriptor entityDescriptor;
  
  /**
   * Static caches filled lazily by compile and shared by all instances; each holds the element
   * class loaded by loadClass with array false.
   */
  static Class finderExceptionArrayType;
  static Class setArrayType;
  static Class collectionArrayType;
  
  private final void initFields()
  {
    this.parameterIndexes = new ArrayList();
  }
}
