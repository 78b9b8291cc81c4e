/*
 * Describes a public final method with the given method's name and descriptor, whose code
 * ReflectProxyMethodWriter writes using the given call number.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;

public class MethodDescriptor2
    extends MethodInfo
{
    public MethodDescriptor2(Method method,
                             int callNumber)
    {
        super(new ByteString(method.getName()),
              new ByteString(ReflectionCodeUtils.methodDescriptor(method)),
              17); // public final
        addAttribute(new ReflectProxyMethodWriter(method, callNumber));
    }
}
