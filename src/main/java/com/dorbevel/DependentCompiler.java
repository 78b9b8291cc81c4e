/*
 * Generates CMP classes for a Dependent by running the shared generator setup under the label
 * "Dependent".
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.Dependent;

public class DependentCompiler extends CmpClassGenerator {
   /**
    * Holds the same object given to the superclass, typed as Dependent for subclasses.
    */
   protected Dependent dependent;

   public DependentCompiler(EjbJarCompiler ejbJarCompiler, Dependent dependent, Class cmpContainerClass, DatabaseSchema schema) throws CompilationException {
      super("Dependent", ejbJarCompiler, dependent, cmpContainerClass, schema);
      this.dependent = dependent;
   }
}
