/*
 * Generates the call code for an entity home method by invoking the bean's ejbHome-prefixed method
 * on a pooled context object. The emitted code fetches a context instance, using the Local variant
 * when the descriptor has a local-remote setting, and lets the superclass write the call against
 * context.object. It then releases the context if it is still set, and the catch suffix sets
 * context to null.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class EjbHomeMethodGenerator extends BeanMethodCodeGenerator
{
  protected EntityHomeWrapper homeInfo;

  public void writeInvocation ()
    throws CompilationException
  {
    this.code.append ("DorbevelEntityContext context = get" +
            (this.homeInfo.descriptor.getLocalRemote () != null
            ? "Local" : "") +  
            "ContextInstance(thread);\n");
    super.writeInvocation ();
      code.append ("if(context != null) releaseContextInstance(context);\n");
  }

  public String getObjectExpression ()
  {
      return "((" + beanDescriptor.getEjbClassName () + ")context.object)";
  }

  public String getCatchSuffix ()
  {
      return "context = null;\n";
  }

  public EjbHomeMethodGenerator(EntityHomeWrapper container, Method method,
                                String methodString, boolean isLocal)
          throws CompilationException
  {
    // The bean method name is built by upper-casing the first character, so "count" becomes
    // "ejbHomeCount"; an empty methodString makes charAt throw.
    super(container, container.compilation.descriptor, method, true, true,
          "ejbHome" + Character.toUpperCase(methodString.charAt(0)) + methodString.substring(1), isLocal);
    this.homeInfo = container;
    setForceOutput(false);
    forceOutput = false;
  }



}
