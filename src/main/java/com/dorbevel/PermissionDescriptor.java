/*
 * Builds a java.security.Permission at run time from a stored class name plus optional name and
 * actions, and writes the same three values as one XML element. createPermission loads the class
 * through the given class loader and picks a constructor by which values are set: no arguments
 * without a name, one String with a name, two Strings with a name and actions. Each lookup, access
 * or construction failure surfaces as InstantiationException naming the class.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

/**
 * Descriptor for permissions, consists of a Permission class name and optionally a name and an action.
 */
public class PermissionDescriptor implements XmlWritable {
  private String className;
  private String name;
  /**
   * Null means absent; actions are used only when name is also set.
   */
  private String actions;

  public Permission createPermission(ClassLoader baseClassLoader) throws InstantiationException {
    Class permissionClass;
    
    try {
      // The class is initialized while loading, so its static initializers run here.
      permissionClass = Class.forName(className, true, baseClassLoader);
    } catch (ClassNotFoundException e) {
      throw new InstantiationException("Permission type '"+className+"' not found");
    }
    
    Object perm;
    
    // Without a name, actions are ignored and the public no-argument constructor is used.
    if (name == null) {
      try {
        perm = permissionClass.newInstance();
      } catch (InstantiationException e) {
        throw new InstantiationException("Error creating Permission instance of type '" + className + "': " + e);
      } catch (IllegalAccessException e) {
        throw new InstantiationException("Error creating Permission instance of type '" + className + "': " + e);
      }
    } else {
      try {
        if (actions == null) {
          // After the first lookup the cached class is String, so this finds the (String)
          // constructor; the String array is taken as the whole argument array, so name is the
          // single argument.
          perm = permissionClass.getConstructor(new Class[] { stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;", false)) : stringArrayClass }).newInstance(new String[] {name});
        } else {
          // Both parameter types come from the same cached String class, which is already set by
          // the second operand; name and actions become the two arguments.
          perm = permissionClass.getConstructor(new Class[] { stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;", false)) : stringArrayClass, stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;", false)) : stringArrayClass }).newInstance(new String[] {name, actions});
        }
      } catch (IllegalAccessException e) {
        throw new InstantiationException("Error creating Permission instance of type '" + className + "': " + e);
      } catch (NoSuchMethodException e) {
        throw new InstantiationException("Permission type '" + className + "' lacks a valid "+permissionClass+"(String" + ((actions == null) ? "" : ", String") + ") constructor, it can not have a " + ((actions == null) ? "name" : "action") + " set for it");
      } catch (InstantiationException e) {
        throw new InstantiationException("Error creating Permission instance of type '" + className + "': " + e);
      } catch (InvocationTargetException e) {
        // The exception thrown inside the constructor is reported rather than its wrapper.
        throw new InstantiationException("Error creating Permission instance of type '" + className + "': " + e.getTargetException());
      }
    }
    
    // A loaded class that is not a Permission subtype is still constructed before being rejected
    // here.
    if (perm instanceof Permission) {
      return (Permission) perm;
    } else {
      throw new InstantiationException(className + " was not a Permission instance");
    }
  }
  
  /**
   * Writes this permission as a single XML element.
   *
   * @param output The writer to write to.
   * @param indent Prefix written before the element.
   */
  public void writeXml(PrintWriter output, String indent) throws IOException {
    output.print(indent+"<permission type=\""+XMLUtils.escapeXml(className)+'"');
    if (name != null) {
      output.print(" name=\""+XMLUtils.escapeXml(name)+'"');
    }
    if (actions != null) {
      // The actions value is written under the attribute name action.
      output.print(" action=\""+XMLUtils.escapeXml(actions)+'"');
    }
    output.println(" />");
  }
  
  /**
   * Cached class used as constructor parameter type, looked up lazily
   * through <code>classForName</code>.
   */
  static Class stringArrayClass;
  
  /**
   * Loads the named class; when <code>fake</code> is false the component
   * type of the loaded array class is returned instead, so
   * <code>classForName("[Ljava.lang.String;", false)</code> gives the
   * String class.
   */
  static Class classForName(String name, boolean fake) {
    try {
      Class arrayClass = Class.forName(name);
      return fake ? arrayClass : arrayClass.getComponentType();
    } catch (ClassNotFoundException e) {
      // The checked exception becomes an unchecked error, so callers need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  public PermissionDescriptor(String className, String name, String actions) {
    this.className = className;
    this.name = name;
    this.actions = actions;
  }
}
