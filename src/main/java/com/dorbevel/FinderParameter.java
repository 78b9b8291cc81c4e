/*
 * Resolves one $-token of a finder query into either a zero-based method parameter index or a
 * container-managed field. A token that parses as an integer is checked against the method's
 * parameter count and recorded in the generator's parameterIndexes. Any other token is read as a
 * dotted path that starts either at a field of the root bean or at the name of another entity bean
 * in the same jar, with later segments walked through property subfields. Names that cannot be
 * resolved raise CompilationException.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.util.Iterator;
import java.util.Set;

public class FinderParameter
{
  public ContainerManagedField field;
  public EntityMetaData bean;
  public int paramIndex;
  
  public FinderParameter( String propName, FinderMethodGenerator target )
  throws CompilationException
  {
    try
    {
      // The numeric form is one-based: with two parameters, $1 and $2 pass and $3 fails since 3-1
      // >= 2. On this path bean and field stay null.
      paramIndex = Integer.parseInt( propName );
      
      if ( (paramIndex < 1) || (paramIndex - 1) >= target.method.getParameterTypes().length )
        throw new CompilationException( 
          "Illegal $number in finder query: $" + paramIndex
          );
      
      target.parameterIndexes.add( new Integer( paramIndex - 1 ) );
    }
    catch ( NumberFormatException nfe )
    {
      this.bean = target.beanDescriptor2;

      int idx = propName.indexOf( '.' );

      // First, just a simple field in the root bean?
      String fieldName = propName;
      if ( idx >= 0 )
        fieldName = propName.substring( 0, idx );

      this.field = bean.findRelatedField( fieldName, bean );

      // Not a field. Maybe a bean name?
      if ( this.field == null )
      {
        // With no matching field, the first segment is tried as a bean name. For "Order.total.x",
        // idx becomes 11 and "total" is looked up in Order, leaving ".x" for the loop below.
        BeanDescriptor descriptor = target.beanDescriptor2.getJar().findBeanByName( fieldName );

        if ( descriptor instanceof EntityBeanDescriptor )
        {
          this.bean = (EntityBeanDescriptor)descriptor;

          // ok, now look for a part after the dot.
          
          if (idx < 0)
          {
            // A bare bean name takes whatever getManagedField returns for that bean and skips the
            // path walk.
            this.field = this.bean.getManagedField();
            return;
          }
          
          idx = propName.indexOf( '.', fieldName.length() + 1 );
          
          fieldName = 
              propName.substring( fieldName.length()+1, idx < 0 ? propName.length() : idx );

          this.field = this.bean.findRelatedField( fieldName, this.bean );
        }
      }
      
      if ( this.field == null )
      {
       // The hint lists the fields of the bean last searched, which is the named bean if the first
       // segment matched one.
       Set cmpFields = bean.getCmpFieldNames();

        String extra = "";
        if ( cmpFields != null )
        {
          extra = ", valid fields are: ";
          for (Iterator it = cmpFields.iterator(); it.hasNext();)
          {
            extra += ((ContainerManagedField) it.next()).getName();
            if (it.hasNext())
              extra += ", ";
          }
        }

        throw new CompilationException(
          "Field " + fieldName + " used in finder query not found in bean" +
            extra
          );
      }

      // Persistence type 4: follow the referenced field.
      if (field.getPersistenceType() == 4)
      {
        field = field.getEjbReferenceField();
      }

      // Resolve the remaining dotted property parts.
      while ( idx >= 0 )
      {
        // Each further segment needs the current field to be persistence type 2 or 3; type 4
        // fields are first replaced by their EJB reference field.
        if (field.getPersistenceType() != 2 &&
          field.getPersistenceType() != 3)
        {
          throw new CompilationException(
            "Unable to process query: " + fieldName + " was not a " +
              "property/field mapped field (invalid '.' use)"
            );
        }

        int idx2 = idx + 1;
        idx = propName.indexOf( '.', idx2 );
        fieldName = propName.substring( idx2, idx >= 0 ? idx : propName.length() );
  
        if ( field.findPropertyField( fieldName ) == null )
        {
          throw new CompilationException(
            "Unable to process query: field " + field.getName() +
            " does not have a subproperty/field named " + fieldName
            );
        }
  
        field = field.findPropertyField( fieldName );

        if (field.getPersistenceType() == 4)
        {
          field = field.getEjbReferenceField();
        }
      }
    }
  }
}
