/*
 * Generates Java source text for one business-method wrapper of a container-managed or
 * bean-managed entity bean, appending it to the inherited buffer. generate() drives a fixed order:
 * it caches the bean instance in a local, reloads state when writes are not exclusive, snapshots
 * plain field values, invokes the method, then marks changed fields dirty, saves state and
 * releases or commits the connection. The constructor's isReadOnly decision switches off the
 * snapshot, dirty and save steps. The static Class fields are filled once on first use through
 * loadClass and shared by all instances.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;

public class CmpMethodCompiler extends EjbMethodGenerator {
   /**
    * The owner typed as EntityBeanWrapper; its descriptor, stateSaver, container and flags decide
    * which blocks are emitted.
    */
   protected EntityBeanWrapper owner2;
   /**
    * Set only in the constructor; when true, no field snapshots, dirty checks or saveState calls
    * are generated.
    */
   protected boolean isReadOnly;
   /**
    * These six caches use the pattern field != null ? field : (field = loadClass(name)), so each
    * class is looked up at most once after it is first needed.
    */
   private static Class illegalArgumentClass;
   private static Class collectionClass;
   private static Class setClass;
   private static Class vectorClass;
   private static Class hashtableClass;
   private static Class propertiesClass;


   /**
    * Runs only for abstract implementation methods; if the method matches a property setter, it
    * makes sure IllegalArgumentException is caught and rethrown as EJBException.
    */
   protected void checkCaughtTypes(List caughtTypes) throws CompilationException {
      if(Modifier.isAbstract(this.implMethod.getModifiers())) {
         try {
            PropertyDescriptor[] e = this.owner2.descriptor.getPropertyDescriptors();
            if(e != null) {
               for(int i = 0; i < e.length; ++i) {
                  Method m = e[i].getWriteMethod();
                  if(m != null && TypeHelper.haveSameSignature(m, this.method)) {
                     boolean found = false;

                     for(int j = 0; j < caughtTypes.size(); ++j) {
                        // A caught type that is IllegalArgumentException or a supertype, such as
                        // RuntimeException, already covers it, so no extra catch is needed.
                        if(((Class)caughtTypes.get(j)).isAssignableFrom(illegalArgumentClass != null?illegalArgumentClass:(illegalArgumentClass = loadClass("java.lang.IllegalArgumentException")))) {
                           found = true;
                           break;
                        }
                     }

                     if(!found) {
                        this.buffer.append7("catch(java.lang.IllegalArgumentException e)\n{\nmethodException = new javax.ejb.EJBException(e.getMessage(), e);\n}\n");
                        // Recording the type keeps a second matching setter from emitting a
                        // duplicate catch, which Java rejects as unreachable.
                        caughtTypes.add(illegalArgumentClass != null?illegalArgumentClass:(illegalArgumentClass = loadClass("java.lang.IllegalArgumentException")));
                     }
                  }
               }
            }

         } catch (IntrospectionException ex) {
            // Introspection failure is reported as a compilation error that names the bean.
            throw new CompilationException("Error introspecting EJB \'" + this.owner2.descriptor.getName3() + "\': " + ex);
         }
      }
   }

   public String getRegistrationCode() {
      // With exclusive write access nothing is emitted; otherwise the code reloads state, maps a
      // missing entity to the local or remote no-such-object exception, and stores other failures
      // in methodException.
      return !this.owner2.descriptor.hasExclusiveWriteAccess()?"try\n{\nloadState(thread.transaction);\n}\ncatch(javax.ejb.NoSuchEntityException e)\n{\nthrow new " + (this.local?"javax.ejb.NoSuchObjectLocalException":"java.rmi.NoSuchObjectException") + "(e.getMessage());\n" + "}\n" + "catch(Exception e)\n" + "{\n" + this.emitLogAndException("e", false) + "methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error loading state: \" + e, e);\n" + "}\n":"";
   }

   public String getCatchSuffix() {
      // The emitted code drops the bean reference and removes this instance from the home's table
      // while holding that table's lock.
      return "if(this.object != null)\n{\nsynchronized(context.home.instances)\n{\nthis.object = object = null;\ncontext.home.removeInstance(this);\n}\n}\n";
   }

   protected void generateFinishCode() {
      // true: one if-statement per field that sets its own dirty bit; false: one combined dirty expression
      boolean simpleDirtyTable = true;
      if(!this.isReadOnly) {
         this.buffer.append7("if(object != null)\n{\n");
         if(this.owner2.getDescriptor().isContainerManaged() && !this.owner2.hasIsModified) {
            // In per-field mode each field gets its own bit, starting at 1 and advanced by
            // shiftDirtyBit after every field.
            int dirtyBit = 1;
            if(!simpleDirtyTable) {
               if(this.owner2.usesBeanDirtyField) {
                  this.buffer.append7("\nobject.__dirty |= ((");
               } else {
                  this.buffer.append7("\nthis.dirty |= ((");
               }
            }

            boolean first = true;

            // Each field yields one condition that is true when the call changed it; the kind of
            // test depends on the field's mapping and type.
            for(CmpField expression : (Set<CmpField>)this.owner2.stateSaver.tableInfo.getFieldSet()) {
               if(!simpleDirtyTable && !first) {
                  this.buffer.append7(" || ");
               }

               first = false;
               if(simpleDirtyTable) {
                  this.buffer.append7("if(");
               }

               // Non-array fields with a mapping are relationship collections or maps; they count
               // as changed if the bean replaced the OR wrapper or the wrapper reports isUsed.
               if(expression.getMapping(false) != null && !expression.getFieldType().isArray()) {
                  if(expression.getMapping(true) instanceof CollectionMapping) {
                     CollectionMapping m = (CollectionMapping)expression.getMapping(true);
                     if(expression.getFieldType() == (collectionClass != null?collectionClass:(collectionClass = loadClass("java.util.Collection")))) {
                        this.buffer.append7("(!(object." + expression.getName3() + " instanceof ORCollection) || ((ORCollection)object." + expression.getName3() + ").isUsed())");
                     } else if(expression.getFieldType() == (setClass != null?setClass:(setClass = loadClass("java.util.Set")))) {
                        this.buffer.append7("(!(object." + expression.getName3() + " instanceof ORSet) || ((ORSet)object." + expression.getName3() + ").isUsed())");
                     } else if(expression.getFieldType() == (vectorClass != null?vectorClass:(vectorClass = loadClass("java.util.Vector")))) {
                        // For Vector, and below for Hashtable and Properties, the used flag is
                        // read from the inner list or map.
                        this.buffer.append7("(!(object." + expression.getName3() + " instanceof ORVector) || ((ORVector)object." + expression.getName3() + ").list.isUsed())");
                     } else {
                        this.buffer.append7("(!(object." + expression.getName3() + " instanceof ORList) || ((ORList)object." + expression.getName3() + ").isUsed())");
                     }
                  } else if(expression.getMapping(true) instanceof MapMappingDescriptor) {
                     Class mt = expression.getFieldType();
                     if(mt == (hashtableClass != null?hashtableClass:(hashtableClass = loadClass("java.util.Hashtable")))) {
                        this.buffer.append7("(!(object." + expression.getName3() + " instanceof ORHashtable) || ((ORHashtable)object." + expression.getName3() + ").map.isUsed())");
                     } else if(mt == (propertiesClass != null?propertiesClass:(propertiesClass = loadClass("java.util.Properties")))) {
                        this.buffer.append7("(!(object." + expression.getName3() + " instanceof ORProperties) || ((ORProperties)object." + expression.getName3() + ").map.isUsed())");
                     } else {
                        this.buffer.append7("(!(object." + expression.getName3() + " instanceof ORMap) || ((ORMap)object." + expression.getName3() + ").isUsed())");
                     }
                  }
               } else if(expression.getFieldType().isPrimitive()) {
                  this.buffer.append7("_" + expression.getName3() + " != object." + expression.getName3());
               } else {
                  // Dirty if exactly one side is null or equals fails; for example, _name is "a"
                  // and object.name is null makes the first clause true.
                  this.buffer.append7("((_" + expression.getName3() + " == null) != (object." + expression.getName3() + " == null)) || (" + "_" + expression.getName3() + " != null && " + "!_" + expression.getName3() + ".equals(object." + expression.getName3() + "))");
               }

               if(simpleDirtyTable) {
                  if(this.owner2.usesBeanDirtyField) {
                     this.buffer.append7(") object.__dirty |= " + dirtyBit + ";\n");
                  } else {
                     this.buffer.append7(") dirty |= " + dirtyBit + ";\n");
                  }

                  dirtyBit = CmpBeanGenerator.shiftDirtyBit(dirtyBit);
               }
            }

            // With no fields the combined expression would be empty, so false is written to keep
            // it valid.
            if(first && !simpleDirtyTable) {
               this.buffer.append7("false");
            }

            if(!simpleDirtyTable) {
               // In combined mode any change sets every bit.
               this.buffer.append7(") ? 0xffffffff : 0);\n");
            }
         }

         // Beans that always save state do so on every non-reentrant call inside the transaction;
         // the others save only when no transaction is active, passing null.
         if(this.owner2.descriptor.alwaysSavesState()) {
            this.buffer.append7("if(!isReentrantCall)\nsaveState" + (this.isLocal()?"Local":"") + "(thread.transaction);\n");
         } else {
            this.buffer.append7("if(thread.transaction == null && !isReentrantCall)\nsaveState" + (this.isLocal()?"Local":"") + "(null);\n");
         }

         this.buffer.append7("}\n");
      }

      if(this.owner2.getDescriptor().isContainerManaged()) {
         if(!this.owner2.descriptor.hasExclusiveWriteAccess()) {
            // flag stays false, so only the release is emitted and commit is not.
            boolean flag = false;
            // Outside a transaction the connection is released after each non-reentrant call and
            // the field is cleared.
            this.buffer.append7("if(connection != null && !isReentrantCall && transaction == null)\n{\n");
            if(flag) {
               this.buffer.append7("try\n{\nconnection.commit();\n");
            }

            this.buffer.append7("connection.release();\nthis.connection = null;\n");
            if(flag) {
               this.buffer.append7("}\ncatch(java.sql.SQLException e)\n{\nsynchronized(context.home.instances)\n\n{\ncontext.home.removeInstance(this);\n}\nreleaseContext(false);\n" + this.emitLogAndException("e", true) + "}\n");
            }

            this.buffer.append7("}\n");
         }
      } else {
         // Bean-managed beans commit the thread's connections; SQL failures are logged and kept as
         // methodException with a local or remote exception type.
         this.buffer.append7("try\n{\nthread.commitConnections(true);\n}\ncatch(java.sql.SQLException e)\n{\ncontext.home.log(\"Database error\", e);\nmethodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e, e);\n" + "}\n");
      }

      this.buffer.append7("\n\n");
   }

   /**
    * Declares, before the invocation, a _name local with each plain or array field's current value
    * so generateFinishCode can compare after the call.
    */
   protected void declareFieldLocals() {
      // This condition matches the one guarding the dirty checks, so a snapshot exists exactly
      // where a comparison is emitted.
      if(!this.isReadOnly && this.owner2.getDescriptor().isContainerManaged() && !this.owner2.hasIsModified) {
         for(CmpField p : (Set<CmpField>)this.owner2.stateSaver.tableInfo.getFieldSet()) {
            if(p.getMapping(false) == null || p.getFieldType().isArray()) {
               Class f = p.getFieldType();
               this.buffer.append7("");
               this.buffer.append7(TypeHelper.toSourceName(f, 0));
               this.buffer.append7(" _" + p.getName3() + " = ");
               this.owner2.container.writeFieldValue("", false, this.buffer, "object", "this.context", p, this.local);
            }
         }

         return;
      }
   }

   /**
    * An abstract method with no parameters is treated as read-only; a concrete method is read-only
    * when the owner reports its name and descriptor as a simple getter.
    */
   public CmpMethodCompiler(EntityBeanWrapper owner, Method method, String factoryName, boolean local) throws CompilationException {
      super(owner, owner.getDeploymentDescriptor(), method, false, true, factoryName, local);
      this.owner2 = owner;
      // The generator is created disabled.
      this.enabled = false;
      if(Modifier.isAbstract(this.implMethod.getModifiers())) {
         if(this.implMethod.getParameterTypes().length == 0) {
            this.isReadOnly = true;
         }
      } else {
         this.isReadOnly = owner.isSimpleGetter(new ByteString(this.implMethod.getName()), new ByteString(TypeHelper.methodDescriptor(this.implMethod.getParameterTypes(), this.implMethod.getReturnType())));
      }

   }

   protected void generateTransactionCheck() {
      if(!this.owner2.descriptor.hasExclusiveWriteAccess()) {
         // Reload code runs only for non-reentrant calls outside a transaction, and nothing is
         // emitted with exclusive write access.
         this.buffer.append7("if(thread.transaction == null && !isReentrantCall)\n{\n" + this.getRegistrationCode() + "}\n");
      }

   }

   protected void emitPreInvoke() {
      // Delegation comes first so a passivated instance forwards the call before any validity
      // check touches object.
      this.generateTrailDelegation();
      if(this.owner2.descriptor.getValidityTimeout() > 0L) {
         // When the validity timeout has expired, state is reloaded; any of the four failures
         // evicts the instance and releases its context instead of propagating.
         this.buffer.append7("if(this.validityCheck < getCurrentTime() && this.object != null)\n{\ntry\n{\nloadState(thread.transaction);\n}\ncatch(java.io.IOException e)\n{\nsynchronized(context.home.instances)\n{\ncontext.home.removeInstance(this);\n}\nreleaseContext(false);\n}\ncatch(ClassNotFoundException e)\n{\nsynchronized(context.home.instances)\n{\ncontext.home.removeInstance(this);\n}\nreleaseContext(false);\n}\ncatch(java.sql.SQLException e)\n{\nsynchronized(context.home.instances)\n{\ncontext.home.removeInstance(this);\n}\nreleaseContext(false);\n}\ncatch(javax.ejb.NoSuchEntityException e)\n{\nsynchronized(context.home.instances)\n{\ncontext.home.removeInstance(this);\n}\nreleaseContext(false);\n}\n}\n\n");
      }

   }

   /**
    * The order matters: the object local must exist before the reload check and snapshots read it,
    * the snapshots must come before the invocation, and the dirty checks after it.
    */
   public void generate() throws CompilationException {
      this.emitPrologue();
      this.emitTryStart(true);
      this.buffer.append7(this.owner2.getBeanClassName() + " object = this.object;\n");
      this.generateTransactionCheck();
      this.declareFieldLocals();
      this.emitInvocation();
      this.generateFinishCode();
      this.emitFinally(true);
      this.emitExceptionDispatch();
   }

   /**
    * Converts the checked lookup failure into NoClassDefFoundError, so the lazy caches need no
    * throws clause.
    */
   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * When the instance is passivated, the emitted code reactivates it if there is no trail,
    * follows trail to its last link and forwards the call there, returning the result or returning
    * after a void call.
    */
   protected void generateTrailDelegation() {
      this.buffer.append7("if(object == null)\n{\nif(trail == null)\n\treActivate();\n\nif(trail != null)\n{\nwhile(trail.trail != null) trail = trail.trail;\n");
      if(this.method.getReturnType() != Void.TYPE) {
         this.buffer.append7("return ");
      } else {
         this.buffer.append7("");
      }

      // For a remote call to foo(int, String) returning int, this emits return
      // trail.__REMOTE__foo(argument0, argument1);, with no prefix for local beans or beans
      // without a remote interface.
      this.buffer.append7("trail." + (this.local || this.owner2.descriptor.getRemoteInterface() == null?"":"__REMOTE__") + this.method.getName() + "(");

      for(int i = 0; i < this.parameterTypes.length; ++i) {
         if(i > 0) {
            this.buffer.append7(", ");
         }

         this.buffer.append7("argument");
         this.buffer.append2(i);
      }

      this.buffer.append7(");\n");
      if(this.method.getReturnType() == Void.TYPE) {
         this.buffer.append7("return;\n");
      }

      this.buffer.append7("}\n}\n\n");
   }

   public void emitReturnCopy() {
      // Remote methods returning a Collection on beans that hold entity references swap a
      // Replaceable response for its replacement before the superclass copies it.
      if(this.owner2.hasEntityRefs && (collectionClass != null?collectionClass:(collectionClass = loadClass("java.util.Collection"))).isAssignableFrom(this.method.getReturnType()) && !this.local) {
         this.buffer.append7("if(response instanceof com.dorbevel.server.rmi.Replaceable) response = (" + this.getReturnTypeName() + ")((com.dorbevel.server.rmi.Replaceable)response).getReplacement();\n");
      }

      super.emitReturnCopy();
   }

   protected void emitFinallyHook(ByteString force) {
      if(!this.owner2.descriptor.hasExclusiveWriteAccess()) {
         // Writes into the caller's buffer, not this.buffer, so that outside a transaction a
         // non-reentrant call evicts the instance from the cache.
         force.append5("if(transaction == null && object != null && !isReentrantCall) removeFromCache" + (this.local?"Local":"") + "(false, false);\n");
      }

   }
}
