package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.util.List;

// -----------------------------------------------------------------------------
/** 
 *   This class contains "shared" methods for BeanRemote EJB wrappers that are 
 *   created at compileTime. 
 **/

public abstract class BeanRemoteWrapper
   extends ClassMethodBinder
{
       
    // ------------------------------------------------------------------------
    // TECHNICAL METHODS
    // ------------------------------------------------------------------------
    /**
    * The given {@link ByteString} buffer is filled with the CORBA reference
    * cache field and its accessor methods.
    *****/
    public void addCorbaReferenceCache(ByteString buffer)
    {   
        // The generated field is typed org.omg.CORBA.Object, so the generated setter throws
        // ClassCastException at run time for any reference that is not a CORBA object.
        buffer.write(
            
            "org.omg.CORBA.Object _corbaReference;\n\n" +
            
            "public Object _getCORBAReferenceCache()\n" + 
            "{\n" +
                "return _corbaReference;\n" +
            "}\n\n" +
            
            "public void _setCORBAReferenceCache(Object reference)\n" +
            "{\n" +
                "this._corbaReference = (org.omg.CORBA.Object)reference;\n" +
            "}\n\n"
            
        );
    }
    // ------------------------------------------------------------------------
    /***
    *  This abstract method needs to be implemented so that we can easily
    *  gather the correct BeanDescriptor during compileTime.
    *****/
    public abstract ExposableBeanDescriptor getBeanDescriptor() 
       throws CompilationException;
      

    // -------------------------------------------------------------------------
    /**
    * Looks up a class name through the container that compiles the final
    * EJB stub-classes.
    * <p>
    * It is a wrapper around {@link EjbJarCompiler#internName}.
    ****/
   public String lookupName(List context, String fileName)
   {
      // Depends on container, which the constructor sets; calling this before construction
      // completes or with a null container throws NullPointerException.
      return container.internName (context, fileName);
   }
    
    
    
    
    // -------------------------------------------------------------------------    
    /** 
    * Creates a method that will "wrap" the call of the given method.
    * <p>
    * This methodGenerator will later be used to generate the final source code.
    * Implementations may return "null" if there is no need for a wrapper.
    ******/
    public abstract MethodGenerator createMethodWrapper(Method method, boolean isLocal) 
       throws CompilationException;


    
    // ------------------------------------------------------------------------
    // OBJECT DATA
    // ------------------------------------------------------------------------
    
    /**
    * Useful in code generation to have a reference to our container.
    ****/
    public EjbJarCompiler container;
      
   /*****    
    * Sometimes it is just nice to have the application also - 
    * its up to the subclasses...
    ****/
    protected EjbApplicationModule context;
    
    /**
     * Selects the interface the constructor checks: true requires javax.ejb.EJBLocalObject, false
     * requires javax.ejb.EJBObject.
     */
    public boolean local;
    
    
    // ------------------------------------------------------------------------
    // STATIC INITIALIZERS AND CLASSES
    // ------------------------------------------------------------------------
    static Class localObjectArrayClass;
    /**
     * Both caches are shared by every instance and filled on first use by the constructor, one per
     * interface kind.
     */
    static Class remoteObjectArrayClass;
   
   
    // -------------------------------------------------------------------------
    // HELPING SINGLETONS
    // -------------------------------------------------------------------------
   
    static Class loadClassByName (String name, boolean array)
    {
      // Loads a class from its JVM descriptor name. For example, "[Ljavax.ejb.EJBObject;" yields
      // EJBObject[], and with array false it yields EJBObject.
      try
      {
         Class klass = Class.forName(name);

         if (!array)
         {
            // getComponentType returns null for a non-array class, so a plain class name with
            // array false returns null.
            klass = klass.getComponentType();
         }

         return klass;
      }
      catch (ClassNotFoundException ncdfe)
      {
         // A missing EJB API class is raised as an Error rather than a CompilationException, so
         // callers catching CompilationException do not see it.
         throw new NoClassDefFoundError(ncdfe.getMessage());
      }

    }

  
    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------
   
   
    /** 
    * Creates a wrapper for a given name with a remoteInterface.
    * <p>
    * The remoteInterface has to extend the "EJBObject" interface (for remote access)
    * or the "EJBLocalObject" interface (for local access).
    *****/
    public BeanRemoteWrapper ( EjbJarCompiler container, String name, 
          Class remoteInterface, boolean local) 
       throws CompilationException
    {
      
       super (name, remoteInterface, true);

       this.container = container;
       this.context = context;
    
       this.local = local;

       // check "extends-decl"
    
       Class extendClass;    
       // Only the cached interface matching the local flag is loaded; the other stays null until a
       // wrapper of that kind is built.
       if (local)
       {
          if ((localObjectArrayClass == null))
          {
             extendClass = loadClassByName("[Ljavax.ejb.EJBLocalObject;", false);
             localObjectArrayClass = extendClass;
          }
          else
          {
             extendClass = localObjectArrayClass;
          }
       }
       else
       {
          if ((remoteObjectArrayClass == null))
          {
             extendClass = loadClassByName("[Ljavax.ejb.EJBObject;", false);
             remoteObjectArrayClass = extendClass;
          }
          else
          {
             extendClass = remoteObjectArrayClass;
          }
       }
       
       // Passes only for EJBObject/EJBLocalObject itself or an interface extending it; otherwise
       // the message names the required one, for example "must extend javax.ejb.EJBLocalObject".
       if (!extendClass.isAssignableFrom(remoteInterface))
       {          
          throw new CompilationException("Remote interface "+
                remoteInterface.getName() + " must extend "+
                "javax.ejb.EJB" + (local?"Local":"") + "Object");
       }
    }

}
