/*
 * Emits Java source for one home-interface method that forwards its call to a generated __REMOTE__
 * method, appending to the code buffer inherited from MethodGenerator. For example, Foo
 * create(int) becomes a method whose body is Foo response = home.__REMOTE__create(argument0);
 * return response;, while a void method only makes the call.
 */
package com.dorbevel;

import java.lang.reflect.Method;

public class HomeMethodGenerator extends MethodGenerator
{
  public void compile()
  {
    writeSignature(false);
    this.code.append6("\n{\n");

    // i is 1 for a void return, in which case no response variable is declared.
    int i = 0;
    if (this.method.getReturnType() == Void.TYPE)
      i = 1;
    boolean isFinder = false;
    boolean isCreate = false;

    if (i == 0)
    {
      if ((this.owner instanceof HomeInterfaceGenerator))
      {
        String name = this.method.getName();
        isFinder = (name.startsWith("find")) && (this.method.getReturnType() == ((HomeInterfaceGenerator)this.owner).homeDescriptor.descriptor.getRemote());

        isCreate = name.startsWith("create");
      }

      this.code.append6(new StringBuffer().append(ReflectionCodeUtils.typeName(this.method.getReturnType(), 0)).append(" response = ").toString());
    }

    // Owners of the three home generator types forward through home, any other owner through
    // entity.
    if ((!(this.owner instanceof HomeInterfaceGenerator)) && (!(this.owner instanceof RemoteLocalHomeGenerator)) && (!(this.owner instanceof SessionHomeGenerator)))
    {
      this.code.append6("entity.");
    }
    else this.code.append6("home.");

    this.code.append6(new StringBuffer().append("__REMOTE__").append(this.method.getName()).toString());

    this.code.append6("(");

    for (int j = 0; j < this.method.getParameterTypes().length; j++) {
      if (j > 0) this.code.append6(", ");
      // Argument names match those writeSignature gives the parameters: argument0, argument1, and
      // so on.
      this.code.append6(new StringBuffer().append("argument").append(j).toString());
    }
    this.code.append6(")");

    this.code.append6(";\n");

    if (this.method.getReturnType() != Void.TYPE) {
      this.code.append6("return response;\n");
    }
    this.code.append6("}\n\n");
  }

  public HomeMethodGenerator(ClassMethodBinder owner, Method method)
  {
    super(owner, method);
  }
}
