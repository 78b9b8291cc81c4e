/*
 * Writes Java source for a subclass of com.dorbevel.server.ejb.FinderCache that holds one field
 * per parameter of the given method. It has a constructor that copies the arguments in, plus
 * equals and hashCode built from all of those fields through TypeHelper. generateSource appends
 * everything to a single buffer, which getBuffer then returns. A second call appends a second
 * copy, because the buffer is never reset.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;

public class FinderCacheSourceGenerator implements BufferedSource
{
    public FinderCacheSourceGenerator (Method method, String classNamePrefix)
    {
        this.method = method;
        parameterTypes = this.method.getParameterTypes();
        // With the prefix "Cache" and an index of 3, the class is named "Cache3".
        className = classNamePrefix+AbstractClassGenerator.nextNameIndex();
    }

    public void generateSource()
    {
        source.appendString ("public class "+className+" extends com.dorbevel.server.ejb.FinderCache\n"+"{\n");

        int i;

        for (i = 0; i < parameterTypes.length; ++i)
        {
            source.appendString (parameterTypes[i].getName()+" param"+i+";\n");
        }

        // For a method taking (int, String), this emits "public Cache3(int param0,
        // java.lang.String param1)".
        source.appendString ("\npublic "+className+"(");

        for (i = 0; i < parameterTypes.length; ++i)
        {
            if (i > 0) source.appendString (", ");
            source.appendString (parameterTypes[i].getName());
            source.appendString (" param");
            source.appendString (String.valueOf(i));
        }

        source.appendString (")\n"+"{\n");


        for (i = 0; i < parameterTypes.length; ++i)
        {
            source.appendString ("this.param"+i+" = param"+i+";\n");
        }

        source.appendString ("}\n\n");

        source.appendString ("public boolean equals(Object otherGeneric)\n{\nif(otherGeneric instanceof "+className+")\n"+"{\n"+className+" other = ("+className+")otherGeneric;\n"+"return ");

        // These names match the fields declared above, so equals and hashCode compare exactly
        // those fields.
        String[] _parameters = new String[parameterTypes.length];

        for (i = 0; i < parameterTypes.length; ++i)
            _parameters[i] = "param"+i;

        source.appendString (TypeHelper.buildEqualsCondition ("this.", "other.", _parameters, parameterTypes));

        source.appendString (";\n"+"}else return false;\n"+"}\n\n");

        source.appendString ("public int hashCode()\n{\n"+"return "+TypeHelper.buildHashCodeExpression ("this.", _parameters, parameterTypes)+";"+"}\n"+"}\n");
    }

    public String getClassName()
    {
        return className;
    }

    public ByteString getBuffer()
    {
        return source;
    }

    private ByteString source = new ByteString (1000);

    private String className;
    private Method method;
    private Class[] parameterTypes;
}
