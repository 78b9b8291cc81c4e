/*
 * Generates the Java source of one EJB container method that wraps a bean implementation method,
 * writing the text into the inherited buffer. generate runs a fixed order: emitPrologue,
 * emitBegin, emitInvocation, emitFinally, emitExceptionDispatch. Each step opens or closes braces
 * that another step closes or opened, so an override must keep that pairing. The steps share local
 * variables of the generated code, such as thread, methodException, response, transaction,
 * created, suspendedTransaction, txRetries and redoTX. Construction resolves the implementation
 * method, the transaction type and the required roles, and rejects bean methods that break the
 * interface contract.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.compilation.BeanMethodNotFoundException;
import com.dorbevel.util.ByteString;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for per-method generators. The hook methods below return empty or constant values so
 * that subclasses can inject code at fixed points of the generated method.
 */
public abstract class EjbMethodGenerator extends MethodGenerator {
   /**
    * Cached Class objects, each filled on first use by the pattern field != null ? field : (field
    * = loadClass(name)). Every instance of the generator reuses them after that.
    */
   private static Class stringClass;
   private static Class ejbObjectClass;
   private static Class entityContextClass;
   private static Class ejbHomeClass;
   private static Class userTransactionClass;
   private static Class localeClass;
   private static Class bigIntegerClass;
   private static Class initialContextClass;
   private static Class runtimeExceptionClass;
   private static Class remoteExceptionClass;
   private static Class throwableClass;
   private static Class errorClass;
   private static Class ejbLocalObjectClass;
   private static Class ejbLocalHomeClass;
   private static Class utilDateClass;
   private static Class sqlDateClass;
   private static Class sqlTimestampClass;
   /**
    * Passed to writeSignature when the prologue writes the method header.
    */
   protected boolean enabled = true;
   /**
    * When set, it replaces the default call target that getTargetObject returns.
    */
   protected String objectExpression;
   protected BeanDeployment beanDescriptor;
   /**
    * Numeric transaction type taken from the deployment for this method. emitBegin, emitFinally
    * and getTransactionCondition branch on values 1 to 6, and getTransactionCondition throws
    * InternalError for any other value.
    */
   protected int transactionType;
   /**
    * When true, the generated method runs inside the bean context. The target becomes
    * context.object and the home expression becomes "this". Call tracking and bean registration
    * with the transaction are skipped.
    */
   protected boolean fromContext;
   protected boolean intercepted;
   protected Method implMethod;
   /**
    * Exceptions declared by implMethod. This stays null when the constructor got no implementation
    * method name.
    */
   protected Class[] implExceptions;
   /**
    * Role names a caller needs. A null value means the prologue emits no permission check (see the
    * constructor for how null and empty results are mapped).
    */
   protected List roles;
   protected boolean local;

   /**
    * Shorthand that calls the four-argument form with no prefix before setRollbackOnly.
    */
   public static String rollbackOnlyCode(String messageExpression, String throwableExpression, String transactionExpression) {
      return rollbackOnlyCode(messageExpression, throwableExpression, transactionExpression, (String)null);
   }

   /**
    * Builds one guarded source line. For example, ("e.toString()", "e", "thread.transaction",
    * null) yields "if(thread.transaction != null) setRollbackOnly(thread.transaction,
    * e.toString(), e);". A non-null prefix is inserted directly before setRollbackOnly, for
    * instance to qualify the call.
    */
   public static String rollbackOnlyCode(String messageExpression, String throwableExpression, String transactionExpression, String prefix) {
      StringBuffer code = new StringBuffer();
      code.append("if(");
      code.append(transactionExpression);
      code.append(" != null) ");
      if(prefix != null) {
         code.append(prefix);
      }
      code.append("setRollbackOnly(");
      code.append(transactionExpression);
      code.append(", ");
      code.append(messageExpression);
      code.append(", ");
      code.append(throwableExpression);
      code.append(");\n");
      return code.toString();
   }

   /**
    * The name gets the "__REMOTE__" prefix only when this generator is not local but its owner
    * (the descriptor itself, or the bean method's beanSpec) is marked local. Otherwise the
    * interface method's own name is used.
    */
   public String getMethodName() {
      return !this.isLocal() && (this.owner instanceof RemoteInterfaceDescriptor?((RemoteInterfaceDescriptor)this.owner).local:((AbstractBeanMethod)this.owner).beanSpec.local)?"__REMOTE__" + this.method.getName():this.method.getName();
   }

   public String getCatchSuffix() {
      return "";
   }

   public String getPreCheckCode() {
      return "";
   }

   public String getRegistrationCode() {
      return "";
   }

   /**
    * Emits a try block that registers the bean with the current transaction. When registrationCode
    * is non-empty, registerBean's result guards that code, as in
    * if(thread.transaction.registerBean(this)) { registrationCode }. When it is empty,
    * registerBean is emitted as a plain statement.
    */
   public void registerBeanTransaction(String registrationCode) {
      this.buffer.append7("try\n{\n");
      if(registrationCode.length() > 0) {
         this.buffer.append7("if(");
      }

      this.buffer.append7("thread.transaction.registerBean(this)");
      if(registrationCode.length() > 0) {
         this.buffer.append7(")\n{\n" + registrationCode + "}\n");
      } else {
         this.buffer.append7(";\n");
      }

      // A RollbackException during registration does not propagate. It is turned into
      // methodException through getUserException, with the current transaction condition as its
      // second argument, so the later dispatch step rethrows it.
      this.buffer.append7("this.transaction = thread.transaction;\n" + "}\n" + "catch(javax.transaction.RollbackException e)\n" + "{\n" + "methodException = EJBUtils.get" + (this.local?"Local":"") + "UserException(e, " + this.getTransactionCondition() + ");\n" + "}\n" + "\n");
   }

   /**
    * The precedence is an explicit objectExpression first, then context.object when fromContext is
    * set, and otherwise the generated class's own object field.
    */
   public String getTargetObject() {
      return this.objectExpression != null?this.objectExpression:(this.fromContext?"context.object":"object");
   }

   /**
    * Writes the method header and the opening brace of the body. It then emits, in order: the
    * optional argument copies, the optional role check, the methodException and response locals,
    * and the optional run-as try block. That try block is closed only in emitExceptionDispatch.
    */
   public void emitPrologue() {
      Object unusedValue = null;
      Object unusedOther = null;
      String roleVariable = null;
      if(this.roles != null) {
         // A fresh numeric suffix keeps each method's static role field unique within the
         // generated class.
         String roleField = "__ROLE" + AbstractClassGenerator.nextId();
         String roleReference = this.owner.getName3() + "." + roleField;
         roleVariable = this.fromContext?((AbstractBeanMethod)this.owner).beanSpec.delegateName(this.roles, roleReference):((RemoteInterfaceDescriptor)this.owner).delegateName(this.roles, roleReference);
         // An identity comparison. Only when delegateName hands back the same reference string
         // does this method declare its own static field. Otherwise the returned name is used as
         // the role variable and no field is declared here.
         if(roleVariable == roleReference) {
            this.buffer.append7("static RuntimeSecurityRole " + roleField + ";\n");
         }
      }

      this.writeSignature(this.enabled);
      this.buffer.append7("\n{\n");
      this.buffer.append7("ThreadState thread = ThreadState.getCurrentState();\n");
      // Arguments are copied only for copy-by-value beans called through a non-local interface.
      boolean copyArguments = this.beanDescriptor.isCopyByValue() && !this.isLocal();
      if(copyArguments) {
         boolean needsCopy = false;

         for(int index = 0; index < this.parameterTypes.length; ++index) {
            Class type = this.parameterTypes[index];
            // A quick pre-scan. It finds whether any parameter is a non-primitive, non-wrapper
            // type outside the excluded set, so that the guarded block is emitted only when at
            // least one copy can be needed. For parameters (int, String) nothing is emitted.
            if(!TypeHelper.wrapperToPrimitive(type).isPrimitive() && type != (stringClass != null?stringClass:(stringClass = loadClass("java.lang.String"))) && !(ejbObjectClass != null?ejbObjectClass:(ejbObjectClass = loadClass("javax.ejb.EJBObject"))).isAssignableFrom(type) && !(entityContextClass != null?entityContextClass:(entityContextClass = loadClass("javax.ejb.EntityContext"))).isAssignableFrom(type) && !(ejbHomeClass != null?ejbHomeClass:(ejbHomeClass = loadClass("javax.ejb.EJBHome"))).isAssignableFrom(type) && !(userTransactionClass != null?userTransactionClass:(userTransactionClass = loadClass("javax.transaction.UserTransaction"))).isAssignableFrom(type) && !(localeClass != null?localeClass:(localeClass = loadClass("java.util.Locale"))).isAssignableFrom(type) && !(bigIntegerClass != null?bigIntegerClass:(bigIntegerClass = loadClass("java.math.BigInteger"))).isAssignableFrom(type) && !(initialContextClass != null?initialContextClass:(initialContextClass = loadClass("javax.naming.InitialContext"))).isAssignableFrom(type)) {
               needsCopy = true;
               break;
            }
         }

         if(needsCopy) {
            // This guard reads thread.contextContainer before emitBegin replaces it with this
            // bean's home, so it tests the caller's container. emitArgumentClone repeats the type
            // check, so excluded parameters produce no line inside the block.
            this.buffer.append7("if(thread.contextContainer != null)\n{\n");

            for(int index = 0; index < this.parameterTypes.length; ++index) {
               Class type = this.parameterTypes[index];
               emitArgumentClone(this.buffer, type, "argument" + index, "");
            }

            this.buffer.append7("}\n");
         }
      }

      if(this.roles != null) {
         // The generated code looks up the caller roles lazily on the first call and stores them
         // in the role variable. Later calls reuse the cached RuntimeSecurityRole. With roles
         // ["a", "b"] the array literal becomes new String[] {"a", "b"}.
         this.buffer.append7("if(" + roleVariable + " == null) " + roleVariable + " = " + this.getHomeExpression() + ".getCallers(new String[] {");
         Iterator iterator = this.roles.iterator();
         boolean first = true;

         while(iterator.hasNext()) {
            if(first) {
               this.buffer.append7("\"");
            } else {
               this.buffer.append7(", \"");
            }

            first = false;
            this.buffer.append7(iterator.next().toString());
            this.buffer.append7("\"");
         }

         this.buffer.append7("});\n");
         // Access is granted when the role implies everyone or implies the current user. Otherwise
         // a local AccessLocalException or a remote OrionRemoteException is thrown before any
         // transaction work starts.
         this.buffer.append7("if(!" + roleVariable + ".impliesAll() && " + "!" + roleVariable + ".impliesUser(thread.getUser(), null))\n" + "throw new " + (this.isLocal()?"javax.ejb.AccessLocalException":"com.dorbevel.server.rmi.OrionRemoteException") + "(thread.getUser().getName() + \" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).\");\n");
      }

      // The response is initialised to the type's default literal so that the generated code
      // compiles even when the invocation throws and response is returned unassigned.
      if(this.method.getReturnType() != Void.TYPE) {
         this.buffer.append7("\nThrowable methodException = null;\n\n");
         this.buffer.append7(this.getReturnTypeName());
         this.buffer.append7(" response = ");
         this.buffer.append7(TypeHelper.defaultValueLiteral(this.method.getReturnType()));
         this.buffer.append7(";\n\n");
      } else {
         this.buffer.append7("\nThrowable methodException = null;\n\n");
      }

      if(this.beanDescriptor.getSecurityIdentity() != null && this.beanDescriptor.getSecurityIdentity().getRunAsIdentity() != null) {
         // Under a run-as identity the caller's user is saved in previousUser and the thread's
         // user is swapped. The opened try is closed by the finally block that
         // emitExceptionDispatch writes, which restores previousUser.
         this.buffer.append7("com.dorbevel.security.User previousUser = thread.getUser();\n\ncom.dorbevel.server.ThreadState.getCurrentState().user = " + this.getHomeExpression() + ".getRunAsUser(previousUser, this);\n" + "\n" + "try\n" + "{\n");
      }

   }

   public void setObjectExpression(String expression) {
      this.objectExpression = expression;
   }

   public String getReturnTypeName() {
      return TypeHelper.toSourceName(this.method.getReturnType(), 0);
   }

   protected void emitPreInvoke() {
   }

   protected boolean supportsReentrancy() {
      return true;
   }

   public boolean hasTransactionHandling() {
      return true;
   }

   /**
    * Requires an exact Class match, so a covariant or boxed return type is rejected. The error
    * message names the bean class only when implMethod is already set, which is why findImplMethod
    * assigns it before calling this method.
    */
   protected void checkReturnType(Class expected, Class actual) throws CompilationException {
      if(expected != actual) {
         if(this.implMethod == null) {
            throw new CompilationException("Unmatched return-type for " + this.method);
         } else {
            throw new CompilationException("Method " + this.implMethod.getDeclaringClass() + "." + this.implMethod.getName() + "(...) does not return " + TypeHelper.toSourceName(this.method.getReturnType(), 0) + " as specified by the remote interface " + this.method.getDeclaringClass().getName());
         }
      }
   }

   protected void emitInvocation() throws CompilationException {
      this.emitInvocation("response");
   }

   /**
    * Requires implMethod and implExceptions to be set, that is, the constructor received a
    * non-null implementation method name. Emits the call inside a try, checks that the bean throws
    * no checked exception missing from the interface, then emits catch clauses for the declared
    * exceptions and a final catch for Throwable.
    */
   public void emitInvocation(String resultVariable) throws CompilationException {
      this.buffer.append7("try\n{\n");
      Class[] implParameterTypes = this.implMethod.getParameterTypes();
      if(this.method.getReturnType() != Void.TYPE) {
         this.buffer.append7(resultVariable + " = ");
      } else {
         this.buffer.append7("");
      }

      this.buffer.append7(this.getTargetObject() + ".");
      this.buffer.append7(this.implMethod.getName() + "(");

      for(int index = 0; index < this.parameterTypes.length; ++index) {
         if(index > 0) {
            this.buffer.append7(", ");
         }

         // Each interface argument is converted to the implementation parameter type at the same
         // position. getMethod matched those parameter types, so the two arrays have the same
         // length.
         this.buffer.append7(TypeHelper.buildConversionExpression("argument" + index, this.parameterTypes[index], implParameterTypes[index]));
      }

      this.buffer.append7(");\n");
      this.emitAfterInvoke();
      this.buffer.append7("}\n");

      // checked exceptions of the bean method must be declared by the interface method
      for(int index = 0; index < this.implExceptions.length; ++index) {
         // Unchecked exceptions are exempt. A checked bean exception passes when some interface
         // exception is the same type or a supertype, so a bean that throws IOException is
         // accepted by an interface that throws Exception.
         if(!(runtimeExceptionClass != null?runtimeExceptionClass:(runtimeExceptionClass = loadClass("java.lang.RuntimeException"))).isAssignableFrom(this.implExceptions[index])) {
            boolean declared = false;

            for(int declaredIndex = 0; declaredIndex < this.exceptionTypes.length; ++declaredIndex) {
               if(this.exceptionTypes[declaredIndex].isAssignableFrom(this.implExceptions[index])) {
                  declared = true;
                  break;
               }
            }

            if(!declared) {
               throw new CompilationException("Cannot throw " + this.implExceptions[index].getName() + " from " + this.implMethod.getDeclaringClass() + "." + this.implMethod.getName() + "()" + ", it is not an exception specified in the " + (this.local?"local":"remote") + " interface " + this.method.getDeclaringClass().getName());
            }
         }
      }

      // Holds the exception types that already have a catch clause. A later subtype is skipped,
      // because Java rejects a catch that an earlier clause already makes unreachable.
      ArrayList caught = new ArrayList();

      for(int index = 0; index < this.exceptionTypes.length; ++index) {
         // RemoteException never gets its own catch, so it falls through to the final Throwable
         // handler.
         if(this.exceptionTypes[index] != (remoteExceptionClass != null?remoteExceptionClass:(remoteExceptionClass = loadClass("java.rmi.RemoteException")))) {
            boolean alreadyCaught = false;

            int caughtIndex;
            for(caughtIndex = 0; caughtIndex < caught.size(); ++caughtIndex) {
               Class caughtType = (Class)caught.get(caughtIndex);
               if(caughtType.isAssignableFrom(this.exceptionTypes[index])) {
                  alreadyCaught = true;
                  break;
               }
            }

            // For declared types {Exception, IOException}, only Exception gets a catch, because
            // IOException is assignable to it. For {IOException, Exception}, both get one, in that
            // order.
            if(!alreadyCaught) {
               // A declared type gets a catch only if it is unchecked or is a supertype of
               // something the bean method declares. This avoids catching a checked exception that
               // the try body cannot throw, which would not compile.
               if(this.isHandledException(this.exceptionTypes[index])) {
                  caught.add(this.exceptionTypes[index]);
                  this.buffer.append7("catch(" + this.exceptionTypes[index].getName() + " e)\n" + "{\n" + "methodException = e;\n");
                  this.emitCatchBody();
                  this.buffer.append7("}\n");
               }
            }
         }
      }

      this.checkCaughtTypes(caught);
      // Adds the catch-all handler unless Throwable itself was caught above. The handler marks the
      // transaction rollback-only, logs the exception and wraps it through getUserException into
      // methodException.
      if(!caught.contains(throwableClass != null?throwableClass:(throwableClass = loadClass("java.lang.Throwable")))) {
         this.buffer.append7("catch(Throwable e)\n{\n" + this.emitLogAndException("e", true));
         this.buffer.append7(this.getCatchSuffix());
         this.buffer.append7("}\n");
      }

   }

   /**
    * Opens the retry loop, the call tracking, the context-container swap and the main try block,
    * then emits the transaction setup for the method's transaction type. emitFinally closes each
    * of these in reverse order, so the two methods must test the same conditions.
    */
   public void emitBegin(boolean trackCall) {
      // The condition reads as type 1, or type 6 with a positive retry limit. emitFinally uses the
      // same expression, so the do opened here always meets its while(redoTX).
      if(this.beanDescriptor.getMaxTxRetries() > 0 && this.transactionType == 6 || this.transactionType == 1) {
         this.buffer.append7("int txRetries = 0;\n");
         this.buffer.append7("boolean redoTX;\n");
         this.buffer.append7("do\n{\nredoTX = false;\nmethodException = null;\n\n");
      }

      // Call tracking applies only outside the bean context and when reentrancy is supported.
      // endCall in emitFinally receives the same isReentrantCall flag.
      if(!this.fromContext && trackCall && this.supportsReentrancy()) {
         this.buffer.append7("boolean isReentrantCall = startCall" + (this.isLocal()?"Local":"") + "(thread, " + this.beanDescriptor.getCallTimeout() + "l, false);\n");
      }

      // previousContainer is restored in the finally block that emitFinally writes. Code inside
      // the try therefore runs with this bean's home as the container.
      this.buffer.append7("com.dorbevel.server.ContextContainer previousContainer = thread.contextContainer;\nthread.contextContainer = " + this.getHomeExpression() + ";\n" + "\n");
      this.buffer.append7("try\n{\n");
      this.emitPreInvoke();
      if(this.hasTransactionHandling()) {
         // For type 2, any caller transaction is suspended and the thread runs with none until
         // emitFinally restores suspendedTransaction.
         if(this.transactionType == 2) {
            this.buffer.append7("ApplicationServerTransaction suspendedTransaction = thread.transaction;\n");
            this.buffer.append7("thread.transaction = null;\n");
         } else if(this.transactionType == 1) {
            // For type 1, a transaction is created only when the thread has none, and created
            // records that fact. Creation failures are stored in methodException rather than
            // thrown, so the finally and dispatch steps still run.
            this.buffer.append7("boolean created = thread.transaction == null;\n\nif(created)\n{\ntry\n{\nthread.transaction = " + this.getHomeExpression() + ".getTransactionManager().createTransaction(thread);\n" + "}\n" + "catch(javax.transaction.SystemException e)\n" + "{\n" + "methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n" + "}\n" + "catch(javax.transaction.NotSupportedException e)\n" + "{\n" + "methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n" + "}\n" + "}\n" + "\n" + "ApplicationServerTransaction transaction = thread.transaction;\n" + "\n");
            if(!this.fromContext && trackCall) {
               this.registerBeanTransaction(this.getRegistrationCode());
            }
         } else if(this.transactionType == 3) {
            // For type 3, a caller transaction must already exist. Without one, the local path
            // throws through EJBUtils and the remote path throws TransactionRequiredException.
            this.buffer.append7("ApplicationServerTransaction transaction = thread.transaction;\n");
            if(this.local) {
               this.buffer.append7("if(transaction == null) com.dorbevel.server.ejb.EJBUtils.throwTransactionRequiredLocalException();\n");
            } else {
               this.buffer.append7("if(transaction == null)  throw new javax.transaction.TransactionRequiredException();\n");
            }

            if(!this.fromContext) {
               this.emitTransactionRegistration(true);
            }
         } else if(this.transactionType == 4) {
            // For type 4, the bean is registered only when a caller transaction happens to exist,
            // because registration is passed false and adds the null guard.
            this.buffer.append7("ApplicationServerTransaction transaction = thread.transaction;\n");
            if(!this.fromContext) {
               this.emitTransactionRegistration(false);
            }
         } else if(this.transactionType == 6) {
            this.buffer.append7("ApplicationServerTransaction suspendedTransaction = thread.transaction;\n");
            // For type 6, the caller transaction is kept in suspendedTransaction and a new one is
            // always created and installed on the thread. emitFinally ends it and then restores
            // the suspended one.
            this.buffer.append7("ApplicationServerTransaction transaction = null;\ntry\n{\ntransaction = " + this.getHomeExpression() + ".getTransactionManager().createTransaction(thread);\n" + "}\n" + "catch(javax.transaction.SystemException e)\n" + "{\n" + "methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n" + "}\n" + "catch(javax.transaction.NotSupportedException e)\n" + "{\n" + "methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating transaction\", e);\n" + "}\n" + "\n");
            this.buffer.append7("thread.transaction = transaction;\n");
            if(!this.fromContext) {
               this.emitTransactionRegistration(true);
            }
         }

         // Checked outside the else-if chain. Type 5 starts no transaction, and the emitted code
         // throws when the caller already has one.
         if(this.transactionType == 5) {
            this.buffer.append7("if(thread.transaction != null)\n\tthrow new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(" + "\"EntityBean method with attribute \'Never\' set as TransactionLevel invoked in a global transaction-context\");\n");
         }

      }
   }

   public boolean isHandledException(Class type) {
      return this.isHandledException(type, false, true);
   }

   /**
    * With checkDeclared the candidates are the interface's exceptions, otherwise the bean
    * method's. A type counts as handled when it is a supertype of some candidate, or is unchecked
    * when includeUnchecked is set. A null candidate array yields false for checked types.
    */
   public boolean isHandledException(Class type, boolean checkDeclared, boolean includeUnchecked) {
      Class[] candidates = checkDeclared?this.exceptionTypes:this.implExceptions;
      if(includeUnchecked && ((runtimeExceptionClass != null?runtimeExceptionClass:(runtimeExceptionClass = loadClass("java.lang.RuntimeException"))).isAssignableFrom(type) || (errorClass != null?errorClass:(errorClass = loadClass("java.lang.Error"))).isAssignableFrom(type))) {
         return true;
      } else if(candidates != null) {
         for(int index = 0; index < candidates.length; ++index) {
            if(type.isAssignableFrom(candidates[index])) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   protected void emitReturn() {
      this.buffer.append7("return response;\n");
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isLocal() {
      return this.local;
   }

   /**
    * Mirrors the argument copy for the response value, under the same copy-by-value and non-local
    * condition and the same excluded types.
    */
   public void emitReturnCopy() {
      if(this.beanDescriptor.isCopyByValue() && !this.isLocal()) {
         Class returnType = this.method.getReturnType();
         if(!TypeHelper.wrapperToPrimitive(returnType).isPrimitive() && returnType != (stringClass != null?stringClass:(stringClass = loadClass("java.lang.String"))) && !(ejbObjectClass != null?ejbObjectClass:(ejbObjectClass = loadClass("javax.ejb.EJBObject"))).isAssignableFrom(returnType) && !(entityContextClass != null?entityContextClass:(entityContextClass = loadClass("javax.ejb.EntityContext"))).isAssignableFrom(returnType) && !(ejbHomeClass != null?ejbHomeClass:(ejbHomeClass = loadClass("javax.ejb.EJBHome"))).isAssignableFrom(returnType) && !(userTransactionClass != null?userTransactionClass:(userTransactionClass = loadClass("javax.transaction.UserTransaction"))).isAssignableFrom(returnType) && !(localeClass != null?localeClass:(localeClass = loadClass("java.util.Locale"))).isAssignableFrom(returnType) && !(bigIntegerClass != null?bigIntegerClass:(bigIntegerClass = loadClass("java.math.BigInteger"))).isAssignableFrom(returnType) && !(initialContextClass != null?initialContextClass:(initialContextClass = loadClass("javax.naming.InitialContext"))).isAssignableFrom(returnType)) {
            // The prefix guards the copy on thread.contextContainer, which by this point the
            // finally block has restored to the caller's container.
            emitArgumentClone(this.buffer, returnType, "response", "if(thread.contextContainer != null)\n");
         }

      }
   }

   /**
    * With variable "e" and assign true, this produces the rollback-only line for
    * thread.transaction, then home.log(e), then methodException = EJBUtils.getUserException(e,
    * condition). The Local variant is used when the generator is local.
    */
   public String emitLogAndException(String variable, boolean assign) {
      return rollbackOnlyCode(variable + ".toString()", variable) + this.getHomeExpression() + ".log(" + variable + ");\n" + (assign?"methodException = " + this.getUserExceptionCall(variable) + ";\n":"");
   }

   public void emitCatchBody() {
   }

   protected void emitFinallyHook(ByteString out) {
   }

   public String getThrowPrefix() {
      return "";
   }

   protected void checkCaughtTypes(List caught) throws CompilationException {
   }

   /**
    * Like registerBeanTransaction, but a RollbackException is swallowed. When transactionRequired
    * is false, the whole block is wrapped in a null check on thread.transaction.
    */
   public void emitTransactionRegistration(boolean transactionRequired) {
      String registrationCode = this.getRegistrationCode();
      if(!transactionRequired) {
         this.buffer.append7("if(thread.transaction != null)\n{\n");
      }

      this.buffer.append7("try\n{\n");
      if(registrationCode.length() > 0) {
         this.buffer.append7("if(");
      }

      this.buffer.append7("thread.transaction.registerBean(this)");
      if(registrationCode.length() > 0) {
         this.buffer.append7(")\n{\n" + registrationCode + "}\n");
      } else {
         this.buffer.append7(";\n");
      }

      this.buffer.append7("this.transaction = thread.transaction;\n" + "}\n" + "catch(javax.transaction.RollbackException e)\n" + "{\n" + "}\n");
      if(!transactionRequired) {
         this.buffer.append7("}\n");
      }

   }

   /**
    * Returns a Java boolean expression as source text, which is passed as the second argument of
    * getUserException. For type 1 it is "!created", true only when the transaction came from the
    * caller.
    */
   public String getTransactionCondition() {
      switch(this.transactionType) {
      case 1:
         return "!created";
      case 2:
      case 5:
      case 6:
         return "false";
      case 3:
         return "true";
      case 4:
         return "thread.transaction != null";
      default:
         throw new InternalError("Unknown transaction type: " + this.transactionType);
      }
   }

   /**
    * Stateless session methods outside the bean context reach the home directly. Context methods
    * use "this", and every other case goes through the context.
    */
   public String getHomeExpression() {
      if(this instanceof StatelessSessionMethod && !this.fromContext) {
         return "this.home";
      }
      return this.fromContext?"this":"this.context.home";
   }

   /**
    * Types 5 and 2 are the only ones that never run the bean method inside a transaction.
    */
   public boolean supportsTransactions() {
      return this.transactionType != 5 && this.transactionType != 2;
   }

   /**
    * Rethrows methodException as the first declared interface type it is an instance of. It then
    * closes the run-as try, copies and returns the response, and closes the method body opened in
    * emitPrologue.
    */
   public void emitExceptionDispatch() {
      this.buffer.append7("if(methodException != null)\n{\n");

      for(int index = 0; index < this.exceptionTypes.length; ++index) {
         this.buffer.append7("if(methodException instanceof " + this.exceptionTypes[index].getName() + ")\n" + "{\n" + this.getThrowPrefix() + "throw (" + this.exceptionTypes[index].getName() + ")" + "methodException;\n" + "}\n");
      }

      // An exception that matched no declared type is thrown as RuntimeException when it is one.
      // Otherwise it is cast to Error.
      this.buffer.append7(this.getPreCheckCode() + "if(methodException instanceof RuntimeException)\n" + "throw (RuntimeException)methodException;\n" + "else\n" + "throw (Error)methodException;\n" + "}\n");
      this.buffer.append7(this.getThrowPrefix());
      // The closing brace plus finally here pair with the try opened under the same run-as
      // condition in emitPrologue.
      if(this.beanDescriptor.getSecurityIdentity() != null && this.beanDescriptor.getSecurityIdentity().getRunAsIdentity() != null) {
         this.buffer.append7("}\nfinally\n{\ncom.dorbevel.server.ThreadState.getCurrentState().user = previousUser;\n}\n\n");
      }

      // Void methods get no return statement, because the body simply ends after the dispatch.
      if(this.method.getReturnType() != Void.TYPE) {
         this.emitReturnCopy();
         this.buffer.append7("\n");
         this.emitReturn();
      }

      this.buffer.append7("}\n\n");
   }

   /**
    * The superclass constructor runs first, so exceptionTypes and parameterTypes are available
    * below. The transaction type is read before findImplMethod runs, and the roles are resolved
    * last.
    */
   public EjbMethodGenerator(AbstractClassGenerator classGenerator, BeanDeployment deployment, Method method, boolean fromContext, boolean intercepted, String implMethodName, boolean local) throws CompilationException {
      super(classGenerator, method);
      this.beanDescriptor = deployment;
      this.local = local;
      this.transactionType = deployment.getMethodTxAttribute(method, fromContext, local);
      this.fromContext = fromContext;
      this.intercepted = intercepted;
      // implMethod stays null when implMethodName is null, and implExceptions then remains unset.
      this.implMethod = this.findImplMethod(implMethodName);
      if(this.implMethod != null) {
         this.implExceptions = this.implMethod.getExceptionTypes();
      }

      boolean throwsRemote = false;

      for(int index = 0; index < this.exceptionTypes.length; ++index) {
         // Satisfied when any declared exception is RemoteException or one of its supertypes, such
         // as IOException or Exception.
         if(this.exceptionTypes[index].isAssignableFrom(remoteExceptionClass != null?remoteExceptionClass:(remoteExceptionClass = loadClass("java.rmi.RemoteException")))) {
            throwsRemote = true;
         }
      }

      // A method without a RemoteException-compatible throws clause is accepted only when the bean
      // declares a local home interface.
      if(!throwsRemote && ((EjbDescriptor)this.beanDescriptor).getLocalHomeInterface() == null) {
         throw new CompilationException(method.getDeclaringClass().getName() + "." + method.getName() + "() must explicitly throw java.rmi.RemoteException");
      } else {
         // A null result means no permission was configured, and the method falls back to the
         // container's shared default list holding "<<default>>", created once and reused by later
         // generators. Only the Collections.EMPTY_LIST instance itself (an identity check)
         // disables the role check.
         this.roles = deployment.findMethods(this.method, fromContext, local);
         if(this.roles == null) {
            if(this.getContainer().container.defaultRoles == null) {
               this.getContainer().container.defaultRoles = new ArrayList();
               this.getContainer().container.defaultRoles.add("<<default>>");
            }

            this.roles = this.getContainer().container.defaultRoles;
         } else if(this.roles == Collections.EMPTY_LIST) {
            this.roles = null;
         }

      }
   }

   public boolean throwsSubtypeOf(Class type) {
      for(int index = 0; index < this.exceptionTypes.length; ++index) {
         if(type.isAssignableFrom(this.exceptionTypes[index])) {
            return true;
         }
      }

      return false;
   }

   /**
    * The call order is required. Each step emits braces and declares locals that the following
    * steps rely on.
    */
   public void generate() throws CompilationException {
      this.emitPrologue();
      this.emitBegin(true);
      this.emitInvocation();
      this.emitFinally(true);
      this.emitExceptionDispatch();
   }

   protected void emitFinallyPrefix() {
   }

   /**
    * Looks up a public method (declared or inherited) on the bean class with the interface
    * method's exact parameter types. It then rejects the method when it is final, static or
    * non-public, or when it is abstract and is not a CMP 2 property method.
    */
   protected Method findImplMethod(String methodName) throws CompilationException {
      if(methodName == null) {
         return null;
      } else {
         try {
            Method beanMethod = this.beanDescriptor.getBeanClass().getMethod(methodName, this.method.getParameterTypes());
            // Assigned before checkReturnType so that its error message can name the bean class
            // and method.
            this.implMethod = beanMethod;
            this.checkReturnType(this.method.getReturnType(), beanMethod.getReturnType());
            if(Modifier.isFinal(beanMethod.getModifiers())) {
               throw new CompilationException("Method " + beanMethod + " can not be declared final");
            }

            // An abstract bean method is allowed only when the entity is CMP 2 and introspection
            // identifies the method as a property method. An IntrospectionException becomes a
            // CompilationException.
            if(Modifier.isAbstract(beanMethod.getModifiers())) {
               boolean propertyMethod = false;
               if(this.beanDescriptor instanceof EntityDescriptor2 && ((EntityDescriptor2)this.beanDescriptor).isCmp2()) {
                  EntityDescriptor2 entity = (EntityDescriptor2)this.beanDescriptor;

                  try {
                     propertyMethod = entity.isPropertyMethod(beanMethod);
                  } catch (IntrospectionException e) {
                     throw new CompilationException("Error introspecting entity bean " + this.beanDescriptor.getEjbClassName() + ": " + e);
                  }
               }

               if(!propertyMethod) {
                  throw new CompilationException("Method " + beanMethod + " can not be declared abstract" + " for EJB \'" + this.beanDescriptor.getName3() + "\'");
               }
            }

            if(Modifier.isStatic(beanMethod.getModifiers())) {
               throw new CompilationException("Method " + beanMethod + " can not be declared static");
            } else if(!Modifier.isPublic(beanMethod.getModifiers())) {
               throw new CompilationException("Method " + beanMethod + " must be declared public");
            } else {
               return beanMethod;
            }
         } catch (NoSuchMethodException e) {
            // The not-found error spells out the expected public signature, using the interface
            // return type and the bean class name.
            throw new BeanMethodNotFoundException("Bean implementation of " + this.method + " (bean method signature should be public " + TypeHelper.toSourceName(this.method.getReturnType(), 0) + " " + this.beanDescriptor.getEjbClassName() + "." + "" + methodName + "(...)) not found", this.method);
         }
      }
   }

   /**
    * For types 1 and 6, ends the transaction and records any failure. For types 2 and 6, restores
    * the suspended transaction. It then closes the main try with a finally that restores the
    * container and ends call tracking, and finally closes the retry loop.
    */
   public void emitFinally(boolean trackCall) {
      if(this.hasTransactionHandling()) {
         if(this.transactionType == 2) {
            this.buffer.append7("thread.transaction = suspendedTransaction;\n\n");
         } else if(this.transactionType == 1) {
            this.buffer.append7("if(created)\n{\n");
            this.emitTransactionEndCheck(trackCall);
            this.buffer.append7("}\n\n");
         } else if(this.transactionType == 4) {
            ;
         } else if(this.transactionType == 6) {
            this.emitTransactionEndCheck(trackCall);
            this.buffer.append7("thread.transaction = suspendedTransaction;\n");
         } else if(this.transactionType == 3 || this.transactionType == 5) {
            ;
         }
      }

      // The finally block runs even when methodException was set, so the container and the call
      // tracking are always unwound.
      this.buffer.append7("}\nfinally\n{\n");
      this.emitFinallyPrefix();
      this.buffer.append7("thread.contextContainer = previousContainer;\n");
      this.emitFinallyHook(this.buffer);
      if(!this.fromContext && trackCall && this.supportsReentrancy()) {
         this.buffer.append7("endCall" + (this.isLocal()?"Local":"") + "(isReentrantCall);\n");
      }

      this.buffer.append7("}\n");
      // Same condition as in emitBegin, so the do block closes exactly when it was opened.
      if(this.beanDescriptor.getMaxTxRetries() > 0 && this.transactionType == 6 || this.transactionType == 1) {
         this.buffer.append7("}\n");
         this.buffer.append7("while(redoTX);\n\n");
      }

   }

   /**
    * For example, with variable "e", type 3 and a remote generator this yields
    * EJBUtils.getUserException(e, true).
    */
   public String getUserExceptionCall(String variable) {
      return "EJBUtils.get" + (this.local?"Local":"") + "UserException(" + variable + ", " + this.getTransactionCondition() + ")";
   }

   // Emits a copy of a mutable value so that callers see call-by-value semantics.
   public void emitArgumentClone(ByteString out, Class type, String variable, String prefix) {
      // Primitives, wrappers, String, EJB references and homes (remote and local),
      // UserTransaction, Locale, BigInteger and InitialContext are never copied. Date, sql.Date
      // and Timestamp are rebuilt from getTime(), and every other type goes through EJBUtils
      // clone. A null value stays null.
      if(!TypeHelper.wrapperToPrimitive(type).isPrimitive() && type != (stringClass != null?stringClass:(stringClass = loadClass("java.lang.String"))) && !(ejbObjectClass != null?ejbObjectClass:(ejbObjectClass = loadClass("javax.ejb.EJBObject"))).isAssignableFrom(type) && !(entityContextClass != null?entityContextClass:(entityContextClass = loadClass("javax.ejb.EntityContext"))).isAssignableFrom(type) && !(ejbHomeClass != null?ejbHomeClass:(ejbHomeClass = loadClass("javax.ejb.EJBHome"))).isAssignableFrom(type) && !(ejbLocalObjectClass != null?ejbLocalObjectClass:(ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject"))).isAssignableFrom(type) && !(ejbLocalHomeClass != null?ejbLocalHomeClass:(ejbLocalHomeClass = loadClass("javax.ejb.EJBLocalHome"))).isAssignableFrom(type) && !(userTransactionClass != null?userTransactionClass:(userTransactionClass = loadClass("javax.transaction.UserTransaction"))).isAssignableFrom(type) && !(localeClass != null?localeClass:(localeClass = loadClass("java.util.Locale"))).isAssignableFrom(type) && !(bigIntegerClass != null?bigIntegerClass:(bigIntegerClass = loadClass("java.math.BigInteger"))).isAssignableFrom(type) && !(initialContextClass != null?initialContextClass:(initialContextClass = loadClass("javax.naming.InitialContext"))).isAssignableFrom(type)) {
         if((utilDateClass != null?utilDateClass:(utilDateClass = loadClass("java.util.Date"))) == type) {
            out.append7(prefix + variable + " = " + variable + " == null ? null : new java.util.Date(" + variable + ".getTime());\n");
         } else if((sqlDateClass != null?sqlDateClass:(sqlDateClass = loadClass("java.sql.Date"))) == type) {
            out.append7(prefix + variable + " = " + variable + " == null ? null : new java.sql.Date(" + variable + ".getTime());\n");
         } else if((sqlTimestampClass != null?sqlTimestampClass:(sqlTimestampClass = loadClass("java.sql.Timestamp"))) == type) {
            out.append7(prefix + variable + " = " + variable + " == null ? null : new java.sql.Timestamp(" + variable + ".getTime());\n");
         } else {
            // The clone result is cast back to the declared type, so the assignment to the
            // variable compiles.
            out.append7(prefix + variable + " = " + variable + " == null ? null : (" + TypeHelper.toSourceName(type, 0) + ")" + "EJBUtils.clone" + (this.local?"Local":"") + "Object(" + variable + ", " + this.getHomeExpression() + ");\n");
         }

      }
   }

   /**
    * A missing class surfaces as NoClassDefFoundError carrying the original message, so callers
    * need no checked exception handling.
    */
   private static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * The owner is either the interface descriptor itself or a bean method, whose beanSpec is
    * returned.
    */
   public RemoteInterfaceDescriptor getContainer() {
      return this.owner instanceof RemoteInterfaceDescriptor?(RemoteInterfaceDescriptor)this.owner:((AbstractBeanMethod)this.owner).beanSpec;
   }

   /**
    * Ends the thread's transaction and turns a rollback, a missing transaction or an exception
    * into methodException. The finally always clears thread.transaction, and also the bean's own
    * transaction field when clearBeanTransaction is set outside the bean context.
    */
   public void emitTransactionEndCheck(boolean clearBeanTransaction) {
      this.buffer.append7("try\n{\nApplicationServerTransaction endTransaction = thread.transaction;\nif(endTransaction != null)\n{\nendTransaction.end();\nif(endTransaction.getRollbackMessage() != null)\n{\n");
      // With a maximum of 3, failures at txRetries 0, 1 and 2 set redoTX, and the failure at 3
      // does not. That gives up to four attempts. txRetries and redoTX exist only because
      // emitBegin declared them under the same retry conditions.
      if(this.beanDescriptor.getMaxTxRetries() > 0) {
         this.buffer.append7("if(txRetries++ < " + this.beanDescriptor.getMaxTxRetries() + ") redoTX = true;\n");
      }

      this.buffer.append7("methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + endTransaction.getRollbackMessage(), com.dorbevel.server.ejb.EJBUtils.makeException(endTransaction.getFirstThrowable()));\n" + "}\n" + "}\n" + "else\n" + "{\n" + "methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"User interference with CMP transaction (illegal termination of transaction)\");\n");
      if(this.beanDescriptor.getMaxTxRetries() > 0) {
         this.buffer.append7("if(txRetries++ < " + this.beanDescriptor.getMaxTxRetries() + ") redoTX = true;\n");
      }

      // Any exception from end() is logged and reported as a rollback. Only this path waits
      // txRetryWait milliseconds before retrying, and an interrupted sleep skips setting redoTX.
      this.buffer.append7("}\n}\ncatch(Exception e)\n{\n" + this.getHomeExpression() + ".log(e);\n" + "methodException = new " + (this.isLocal()?"javax.ejb.EJBException":"com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + e);\n");
      if(this.beanDescriptor.getMaxTxRetries() > 0) {
         this.buffer.append7("if(txRetries++ < " + this.beanDescriptor.getMaxTxRetries() + ")\n" + "{\n");
         if(this.beanDescriptor.getTxRetryWait() > 0L) {
            long retryWait = this.beanDescriptor.getTxRetryWait();
            this.buffer.append7("try\n{\nThread.sleep(" + retryWait + ");\n" + "redoTX = true;\n" + "}\n" + "catch(InterruptedException interrupted)\n" + "{\n" + "}\n");
         } else {
            this.buffer.append7("redoTX = true;\n");
         }

         this.buffer.append7("}\n");
      }

      // The bean's field is cleared inside synchronized(this), so it is set to null under the
      // bean's own lock.
      this.buffer.append7("}\nfinally\n{\nthread.transaction = null;\n");
      if(!this.fromContext && clearBeanTransaction) {
         this.buffer.append7("synchronized(this)\n{\nthis.transaction = null;\n}\n");
      }

      this.buffer.append7("}\n\n");
   }

   protected void emitAfterInvoke() {
   }

   /**
    * Shorthand whose generated guard tests thread.transaction.
    */
   public static String rollbackOnlyCode(String messageExpression, String throwableExpression) {
      return rollbackOnlyCode(messageExpression, throwableExpression, "thread.transaction");
   }
}
