/*
 * Describes a public constructor named by BytecodeEmitter.INIT_METHOD, with a descriptor built
 * from its parameter types and a void return, whose code ConstructorBytecodeWriter writes.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Constructor;

public class ConstructorDescriptor
    extends MethodInfo
{
    public ConstructorDescriptor(Constructor constructor)
    {
        super(BytecodeEmitter.INIT_METHOD,
              new ByteString(ReflectionCodeUtils.methodDescriptor(constructor.getParameterTypes(), Void.TYPE)),
              1); // public
        addAttribute(new ConstructorBytecodeWriter(constructor));
    }
}
