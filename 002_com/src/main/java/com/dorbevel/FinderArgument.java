/*
 * Resolves one $-reference from a finder query and records the result. A numeric name is a 1-based
 * method parameter, checked against the finder method's parameter count and added zero-based to
 * generator.parameterIndexes. Any other name is a dotted path: the first segment is a CMP field of
 * the finder's bean or the name of another entity bean, and each later segment is a sub-field. The
 * resolved field and its owner bean are left in the public fields.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.util.Iterator;
import java.util.Set;

public class FinderArgument
{
    public CmpField field;
    public EntityDescriptor owner;
    public int paramIndex;
    
    public FinderArgument(String name, FinderMethodGenerator generator)
        throws CompilationException
    {
        super();
        try
        {
            // Example: "2" with a three-parameter method stores paramIndex 2 and records 1; "0" or
            // "4" throws. A non-numeric name falls through to the path handling.
            paramIndex = Integer.parseInt(name);
            if(paramIndex < 1 || paramIndex - 1 >= generator.method.getParameterTypes().length)
            {
                throw new CompilationException("Illegal $number in finder query: $" + paramIndex);
            }
            generator.parameterIndexes.add(new Integer(paramIndex-1));
        }
        catch(NumberFormatException nfe)
        {
            owner = generator.finderInfo;
            int variableEnd = name.indexOf('.');
            String fieldName = name;

            if(variableEnd >= 0)
            {
                fieldName = name.substring(0, variableEnd);
            }

            field = owner.findCmpField(fieldName, owner);

            if(field == null)
            {
                // A bare bean name resolves to that bean's primary key. For a name like
                // Order.total, the second segment is looked up in that bean and variableEnd moves
                // to the next dot, if any.
                EjbDescriptor ejb = generator.finderInfo.getDescriptor().findBean(fieldName);
                if(ejb instanceof EntityDescriptor2)
                {
                    owner = (EntityDescriptor2)ejb;
                    if(variableEnd < 0)
                    {
                        field = owner.getPrimaryKey();
                        return;
                    }
                    else
                    {
                        variableEnd = name.indexOf('.', fieldName.length()+1);
                        fieldName = name.substring(fieldName.length()+1, variableEnd < 0?name.length():variableEnd);
                        field = owner.findCmpField(fieldName, owner);
                    }
                }
            }

            // The error lists the owner's field names, separated by commas, when the owner has
            // any.
            if(field == null)
            {
                Set fields = owner.getCmpFields();
                String candidates = "";
                if(fields != null)
                {
                    candidates = ", valid fields are: ";
                    Iterator i = fields.iterator();
                    while(i.hasNext())
                    {
                        candidates = candidates+((CmpField)i.next()).getName();
                        if(i.hasNext())
                            candidates = candidates + ", ";
                    }
                }
                throw new CompilationException("Field " + fieldName + " used in finder query not found in bean" + candidates);
            }

            // A field of persistence type 4 is replaced by its EJB reference, both here and after
            // each step down a path.
            if(field.getPersistenceType() == 4)
            {
                field = field.getEjbReference();
            }
            
            // Each remaining segment must name a sub-field of a type 2 or type 3 field. For a.b.c,
            // b is looked up on a, then c on b.
            while(variableEnd >= 0)
            {
                if((field.getPersistenceType() != 2) &&
                ((field.getPersistenceType() != 3)))
                {
                    throw new CompilationException("Unable to process query: " + fieldName + " was not a property/field mapped field (invalid '.' use)");
                }

                int fieldStart = variableEnd+1;
                variableEnd = name.indexOf('.', fieldStart);
                fieldName = name.substring(fieldStart, variableEnd>=0?variableEnd:name.length());


                if(field.getSubField(fieldName) == null)
                {
                    throw new CompilationException("Unable to process query: field " + field.getName() + " does not have a subproperty/field named " + fieldName);
                }

                field = field.getSubField(fieldName);
                if(field.getPersistenceType() == 4)
                {
                    field = field.getEjbReference();
                }
            }
        }
    }
}
