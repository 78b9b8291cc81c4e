package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base for generators that build a class from the public instance
 * methods of a target class.
 */
public abstract class ClassMethodBinder
implements CompilableSource
{
  private static int idCounter = 0;
  private static int serialCounter = 0;

  protected List visitedMethods;
  protected List entries;
  protected ByteString buffer;
  protected String uniqueName;
  protected Class targetClass;

  public ByteString getSourceBytes()
  {
    return buffer;
  }

  public String getClassName()
  {
    return uniqueName;
  }

  /**
   * Assemble the full class contents from all the MethodGenerators.
   */
  protected void appendEntries()
  {
    // Output order follows the order in which collectMethods accepted the methods.
    for (int i = 0; i < entries.size(); i++)
      buffer.append7(((MethodGenerator)entries.get(i)).getSourceBytes());
  }

  public abstract void compile() throws CompilationException;

  /**
   * Calls wrapMethod() on all methods of the target class.
   */
  protected void collectMethods()
  throws CompilationException
  {
    // Get the list of methods in the class.
    Method[] methods = targetClass.getMethods();

    for (int i = 0; i < methods.length; i++)
    {
      Method m = methods[i];
      // Don't bother with static methods or class initializers.
      if (Modifier.isStatic(m.getModifiers()) ||
          m.getName().equals("<clinit>"))
        continue;

      // See if we've already got a method with this name and signature.
      boolean found = false;

      // Two methods count as duplicates when their names and parameter types match; the return
      // type is ignored. The first one seen in getMethods() order wins, and later ones are
      // skipped.
      for (int j = 0; j < visitedMethods.size(); j++)
      {
        Method m1 = (Method)visitedMethods.get(j);

        if (m1.getName().equals(m.getName()) &&
          Arrays.asList(m1.getParameterTypes()).
          equals(Arrays.asList(m.getParameterTypes())))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        visitedMethods.add(m);
        // The concrete subclass is responsible for producing a
        // MethodGenerator instance for a target class method.
        MethodGenerator entry = wrapMethod(methods[i]);
        // wrapMethod may return null to leave a method out. The method still stays in
        // visitedMethods, so later duplicates of it are skipped as well.
        if (entry != null)
          entries.add(entry);
      } // else we've got a method with this signature already
    }
  }

  /**
   * Answers with a MethodGenerator instance for a given source method.
   */
  public abstract MethodGenerator wrapMethod(Method m)
  throws CompilationException;

  public static int nextId()
  {
    // Post-increment, so the first id handed out is 0.
    return idCounter ++;
  }

  public static int nextSerial()
  {
    return serialCounter ++;
  }

  private final void initFields()
  {
    this.visitedMethods  = new ArrayList();
    this.entries         = new ArrayList();
    this.buffer          = new ByteString(4000);
  }

  public ClassMethodBinder(String prefix, Class target)
  {
    this(prefix,target,true);
  }

  public ClassMethodBinder(String prefix, Class target, boolean addIDSuffix)
  {
    // The lists and buffer must exist before any subclass code calls collectMethods or
    // appendEntries.
    initFields();
    targetClass = target;

    // Set up new classname.
    String tn = target.getName();
    int    pos = tn.lastIndexOf('.');

    // A class in the default package has no '.', so pos is -1 and the whole name is kept.
    tn = (pos < 0) ? tn : tn.substring(pos + 1);

    // Only the simple name is kept, with the prefix and a running id appended. For example, target
    // java.util.Map with prefix "Proxy" and id 3 gives "Map_Proxy3".
    if (addIDSuffix) { uniqueName = tn + '_' + prefix + nextId(); }
    else uniqueName = tn;
  }
}
