package com.dorbevel;
import com.dorbevel.compiler.DynamicCompilationException;
import com.dorbevel.server.http.IllegalRequestTimeAttributeException;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.util.CharString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Generates Java source for a JSP page. Class-level fields are written to textBuffer, variable
 * declarations to attrBuffer, and statements to bodyCode. It also records compile failures of
 * dependent classes.
 */
public class JspPageCompiler implements CompilationErrorListener
{
  private boolean generateComments = false;


  private int dispatcherCounter = 0;

  private Map beanInfos2 = new HashMap();

  private CharString bodyCode = new CharString(2000);
  private CharString attrBuffer = new CharString(200);
  private CharString textBuffer = new CharString(200);

  private List importedPackages = new ArrayList();
  private WebContext context;

  private String compileErrorMessage;

  protected List scriptlets = new ArrayList();  // stack of JspTagData
  protected int bodyContentDepth = 0;

  private String attributeToJavaExpression(String attrValueString, boolean rtvariable, String jspTypeAttribute, Class aclass)
    throws JSPCompilationException
  {
    // A null value is rejected outright rather than treated as empty.
    if (attrValueString == null)
    {
      throw new NullPointerException("value was null");
    }

    // Surrounding whitespace is dropped before the expression check and before any constant is
    // built.
    attrValueString = attrValueString.trim();

    if (!isExpressionTag(attrValueString))
    {
      // Constant that is not a java expression: Escape the string

      //unescape the string
      attrValueString = unescapeJspSyntax(attrValueString);

      // without a type, or for String, the constant becomes a quoted string literal
      if (jspTypeAttribute != null && !jspTypeAttribute.equals("java.lang.String"))
      {
        if (jspTypeAttribute.equals("java.lang.Object"))
        {
          return "(java.lang.Object)\"" + escapeJavaString(new CharString(attrValueString)) + "\"";
        }
        else if (jspTypeAttribute.equals("java.lang.Integer") ||
          jspTypeAttribute.equals("int"))
        {
          try
          {
            Integer.parseInt(attrValueString);
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid integer attribute: " + attrValueString, this, getPosition());
          }

          // A primitive int uses the validated text directly as its literal.
          if (jspTypeAttribute.equals("int"))
            return attrValueString;

          // The shared counter keeps every generated constant name unique across all types, e.g.
          // __INTEGER0, then __FLOAT1. The field declaration goes to textBuffer, not into the
          // returned expression.
          String variableName = "__INTEGER" + dispatcherCounter++;

          textBuffer.append("private static final Integer " + variableName + " = new Integer(" + attrValueString + ");\n");

          return variableName;
        }
        else if (jspTypeAttribute.equals("java.lang.Float") ||
          jspTypeAttribute.equals("float"))
        {
          try
          {
            Float.parseFloat(attrValueString);
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid float attribute: " + attrValueString, this, getPosition());
          }
          if (jspTypeAttribute.equals("float"))
            return "(float)" + attrValueString;

          String variableName = "__FLOAT" + dispatcherCounter++;

          // The "f" suffix makes the literal a float, so "1.5" is emitted as new Float(1.5f).
          textBuffer.append("private static final Float " + variableName + " = new Float(" + attrValueString + "f);\n");

          return variableName;
        }
        else if (jspTypeAttribute.equals("java.lang.Long") ||
          jspTypeAttribute.equals("long"))
        {
          try
          {
            Long.parseLong(attrValueString);
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid long attribute: " + attrValueString, this, getPosition());
          }
          if (jspTypeAttribute.equals("long"))
            return "(long)" + attrValueString;

          String variableName = "__LONG" + dispatcherCounter++;

          // The "l" suffix keeps values outside int range compiling, e.g. "3000000000" becomes
          // 3000000000l.
          textBuffer.append("private static final Long " + variableName + " = new Long(" + attrValueString + "l);\n");

          return variableName;
        }
        else if (jspTypeAttribute.equals("java.lang.Double") ||
          jspTypeAttribute.equals("double"))
        {
          try
          {
            Double.parseDouble(attrValueString);
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid double attribute: " + attrValueString, this, getPosition());
          }
          if (jspTypeAttribute.equals("double"))
            return "(double)" + attrValueString;

          String variableName = "__DOUBLE" + dispatcherCounter++;

          textBuffer.append("private static final Double " + variableName + " = new Double(" + attrValueString + "d);\n");

          return variableName;
        }
        else if (jspTypeAttribute.equals("java.lang.Byte") ||
          jspTypeAttribute.equals("byte"))
        {
          try
          {
            Byte.parseByte(attrValueString);
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid byte attribute: " + attrValueString, this, getPosition());
          }
          if (jspTypeAttribute.equals("byte"))
          return "(byte)" + attrValueString;

          String variableName = "__BYTE" + dispatcherCounter++;

          textBuffer.append("private static final Byte " + variableName + " = new Byte((byte)" + attrValueString + ");\n");

          return variableName;
        }
        else if (jspTypeAttribute.equals("java.lang.Short") ||
          jspTypeAttribute.equals("short"))
        {
          try
          {
            Short.parseShort(attrValueString);
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid short attribute: " + attrValueString, this, getPosition());
          }
          if (jspTypeAttribute.equals("short"))
            return "(short)" + attrValueString;

          String variableName = "__SHORT" + dispatcherCounter++;
          textBuffer.append("private static final Short " + variableName + " = new Short((short)" + attrValueString + ");\n");

          return variableName;
        }
        else if (jspTypeAttribute.equals("java.lang.Character") ||
          jspTypeAttribute.equals("char"))
        {
          if (attrValueString.length() != 1)
          {
            throw new JSPCompilationException("Invalid integer attribute: " + attrValueString, this, getPosition());
          }
          else
          {
            if (jspTypeAttribute.equals("char"))
            return "'" + attrValueString + "'";

            String variableName = "__CHARACTER" + dispatcherCounter++;
            textBuffer.append("private static final Character " + variableName + " = new Character('" + attrValueString.charAt(0) + "');\n");

            return variableName;
          }
        }
        else if (jspTypeAttribute.equals("java.lang.Boolean") ||
          jspTypeAttribute.equals("boolean"))
        {
          try
          {
            if (jspTypeAttribute.equals("boolean"))
            {
              // Only "true", in any case, gives true. Every other text, including an empty value,
              // gives false, and no exception is raised.
              if ("true".equalsIgnoreCase(attrValueString))
              {
                return "true";
              }
              else
              {
                return "false";
              }
            }

            String variableName = "__BOOLEAN" + dispatcherCounter++;

            boolean bValue = Boolean.valueOf(attrValueString).booleanValue();

            textBuffer.append("private static final Boolean " + variableName + " = Boolean." + (bValue ? "TRUE" : "FALSE") + ";\n");

            return variableName;
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid boolean attribute: " + attrValueString, this, getPosition());
          }
        }
        else
        {
          // Other types have no literal form, so their values can only come from a request-time
          // expression.
          throw new JSPCompilationException("Attribute of type '" + jspTypeAttribute + "' must be a request time attribute", this, getPosition());
        }
      }

      // With no type or with String, the constant becomes an escaped, quoted Java string literal.
      return "\"" + escapeJavaString(new CharString(attrValueString)) + "\"";
    }
    else
    {
      if (!rtvariable)
        throw new IllegalRequestTimeAttributeException(attrValueString + " is a request-time attribute (invalid for this attribute)", this);

      // Strips the three-character "<%=" prefix and the two-character "%>" suffix, so "<%= a + b
      // %>" becomes " a + b ". This relies on the trimmed value starting and ending with exactly
      // those delimiters.
      attrValueString = unescapeJspSyntax(
          attrValueString.substring(3, attrValueString.length() - 2));

      // The expression is pasted as a method argument, so a trailing ';' would produce
      // uncompilable source.
      if (attrValueString.endsWith(";"))
        throw new JSPCompilationException("Illegal trailing ';' in <%= %> statement", this, getPosition());

      //jsp type is only relevant if attribute is not of type String
      if (jspTypeAttribute == null || jspTypeAttribute.equals("java.lang.String"))
      {
        // The expression sits on its own line, so a trailing // comment inside it cannot swallow
        // the closing parenthesis.
        return "com.dorbevel.util.ObjectUtils.toString(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("java.lang.Integer"))
      {
        return "new Integer(com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n))";
      }

      if (jspTypeAttribute.equals("java.lang.Float"))
      {
        return "new Float((float)com.dorbevel.util.ObjectUtils.toDouble(\n" + attrValueString + "\n))";
      }

      if (jspTypeAttribute.equals("java.lang.Long"))
      {
        return "new Long(com.dorbevel.util.ObjectUtils.toLong(\n" + attrValueString + "\n))";
      }

      if (jspTypeAttribute.equals("java.lang.Double"))
      {
        return "new Double(com.dorbevel.util.ObjectUtils.toDouble(\n" + attrValueString + "\n))";
      }

      if (jspTypeAttribute.equals("java.lang.Byte"))
      {
        return "new Byte((byte)com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n))";
      }

      if (jspTypeAttribute.equals("java.lang.Short"))
      {
        return "new Short((short)com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n))";
      }

      if (jspTypeAttribute.equals("java.lang.Character"))
      {
        return "new Character((char)com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n))";
      }

      if (jspTypeAttribute.equals("java.lang.Boolean"))
      {
        return "(com.dorbevel.util.ObjectUtils.toBoolean(\n" + attrValueString + "\n) ? Boolean.TRUE : Boolean.FALSE)";
      }

      if (jspTypeAttribute.equals("int"))
      {
        return "com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("float"))
      {
        return "(float)com.dorbevel.util.ObjectUtils.toDouble(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("long"))
      {
        return "com.dorbevel.util.ObjectUtils.toLong(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("double"))
      {
        return "com.dorbevel.util.ObjectUtils.toDouble(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("byte"))
      {
        return "(byte)com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("short"))
      {
        return "(short)com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("char"))
      {
        return "(char)com.dorbevel.util.ObjectUtils.toInt(\n" + attrValueString + "\n)";
      }

      if (jspTypeAttribute.equals("boolean"))
      {
        return "com.dorbevel.util.ObjectUtils.toBoolean(\n" + attrValueString + "\n)";
      }

      // For any other type, the runtime value is cast to the source name of aclass.
      return "(" + TypeHelper.toSourceName(aclass, 0) + ")com.dorbevel.util.ObjectUtils.toObject(\n" + attrValueString + "\n)";
    }
  }

  public void onCompilationError(DynamicCompilationException x)
  {
    // Only the most recent dependent-class error is kept; a later one replaces it.
    this.compileErrorMessage = "Error compiling dependent class, " + x.getClassName() + ":\n" + x.getMessage();
  }

  private void endCustomTag(TagLibraryArchive tl, JspElement element,
    TagInfo tagInfo, boolean directCall)
    throws JSPCompilationException
  {
    if (scriptlets.isEmpty())
      throw new JSPCompilationException("Unmatched end tag: " + element, this, getPosition());

    // scriptlets is a stack of open custom tags, so an end tag always closes the innermost one.
    JspTagData td = (JspTagData)scriptlets.remove(scriptlets.size() - 1);

    // TagInfo is compared by identity, so the end tag must resolve to the same TagInfo object as
    // the open tag.
    if (td.tagInfo != tagInfo)
      throw new JSPCompilationException("Expected </" + td.ownerPage.getName5() + "> tag instead of " + element, this, getPosition());

    //object scope ends now for nested invocations
    if (td.variables != null)
    {
      for (int i = 0; i < td.variables.length; i++)
      {
        VariableInfo objectInfo = td.variables[i];

        // NESTED variables declared by this tag go out of scope at its end tag. Removing them lets
        // later code redeclare the name and rejects references to it outside the tag.
        if (objectInfo.getScope() == VariableInfo.NESTED && objectInfo.getDeclare())
        {
          beanInfos2.remove(objectInfo.getVarName());
        }
      }
    }

    // The BodyTag class is loaded on first use and cached in a static field shared by all
    // instances. Body tags close their doAfterBody loop and pop the body content before doEndTag
    // runs.
    if ((bodyTagClass != null ? bodyTagClass : (bodyTagClass = loadClass("javax.servlet.jsp.tagext.BodyTag"))).isAssignableFrom(td.tagClass))
    {
      bodyContentDepth--;

      bodyCode.append("\t\t\t\t}\n\t\t\t\twhile(" + td.tagName + ".doAfterBody() == BodyTag.EVAL_BODY_TAG);\n");
      bodyCode.append("\t\t\t\tout = pageContext.popBody();\n");
      bodyCode.append("\t\t\t}\n");
      bodyCode.append("\t\t\tif(" + td.tagName + ".doEndTag() == Tag.SKIP_PAGE) return;\n");
      bodyCode.append("\t\t\t" + td.tagName + ".setBodyContent(null);\n");
    }
    else
    {
      // A self-closing tag has no body block to close.
      if (!element.isSelfClosing())
      {
        bodyCode.append("\t\t\t}\n");
      }
      bodyCode.append("\t\t\tif(" + td.tagName + ".doEndTag() == Tag.SKIP_PAGE) return;\n");
    }

    // The catch and finally blocks are appended after the doEndTag code, so they follow whatever
    // block precedes them in bodyCode.
    if ((tryCatchFinallyClass != null ? tryCatchFinallyClass : (tryCatchFinallyClass = loadClass("javax.servlet.jsp.tagext.TryCatchFinally"))).isAssignableFrom(td.tagClass))
    {
      bodyCode.append("\t\t\t\tcatch(Throwable t)\n");
      bodyCode.append("\t\t\t\t{\n");
      bodyCode.append("\t\t\t\t\t" + td.tagName + ".doCatch(t);\n");
      bodyCode.append("\t\t\t\t}\n");
      bodyCode.append("\t\t\t\tfinally\n");
      bodyCode.append("\t\t\t\t{\n");
      bodyCode.append("\t\t\t\t\t" + td.tagName + ".doFinally();\n");
      bodyCode.append("\t\t\t\t}\n");
    }

    //rebind variables that become visible at the end of the tag
    if (td.variables != null)
    {
      for (int i = 0; i < td.variables.length; i++)
      {
        VariableInfo objectInfo = td.variables[i];

        if (objectInfo.getScope() == VariableInfo.AT_END)
        {
          // For AT_END variables, a declaring variable must not already exist and a non-declaring
          // one must already exist. Either mismatch aborts compilation.
          if (objectInfo.getDeclare() == (beanInfos2.containsKey(objectInfo.getVarName())))
          {
            if (objectInfo.getDeclare())
              throw new JSPCompilationException("Bean '" + objectInfo.getVarName() + "' already defined", this, getPosition());
            else
              throw new JSPCompilationException("Bean '" + objectInfo.getVarName() + "' not defined", this, getPosition());
          }

          JSPBeanInfo beanInfo = context.getJspBeanInfo(objectInfo.getClassName(), objectInfo.getClassName(), importedPackages);

          if (beanInfo == null)
          throw new JSPCompilationException("Bean type '" + objectInfo.getClassName() + "' not found", this, getPosition());

          beanInfos2.put(objectInfo.getVarName(), beanInfo);

          // The declaration goes to attrBuffer and the assignment from pageContext to bodyCode, so
          // the variable is declared separately from where it is read.
          if (objectInfo.getDeclare())
            attrBuffer.append("\t\t\t" + TypeHelper.toSourceName(beanInfo.beanClass, 0) + " " + objectInfo.getVarName() + " = null;\n");

          bodyCode.append("\t\t\t" + objectInfo.getVarName() + " = (" + TypeHelper.toSourceName(beanInfo.beanClass, 0) + ")pageContext.getAttribute(\"" + objectInfo.getVarName() + "\");\n");
        }
      }
    }

    mapListName(td.tagName, td.attributes);

    if (generateComments)
      bodyCode.append("\t// " + element + " end\n");
  }

  /**
   * Counts '\n' characters from start to the end of the string. A start at or past the end returns
   * 0.
   */
  public static int countNewlines(CharString string, int start)
  {
    int count = 0;

    for (int i = start, l = string.length(); i < l; i++)
    {
      if (string.charAt(i) == '\n')
        count++;
    }

    return count;
  }

  /**
   * Drops a backslash before ', " or \, before > only when preceded by %, and before % only when
   * preceded by <. After a removal the index moves past the kept character, so "\\\\" yields a
   * single backslash and "<\%" yields "<%".
   */
  private static String unescapeJspSyntax(String stringValue)
  {
    for (int i = 0; i < stringValue.length(); i++)
    {
      switch (stringValue.charAt(i))
      {
        case '\\':

          if (i < stringValue.length() - 1)
          {
            switch (stringValue.charAt(i + 1))
            {
              case '\'':
              case '"':
              case '\\':
                stringValue = stringValue.substring(0, i) + stringValue.substring(i + 1);
                break;
              case '>':
                if (i > 0 && stringValue.charAt(i - 1) == '%')
                  stringValue = stringValue.substring(0, i) + stringValue.substring(i + 1);
                break;

              case '%':
                if (i > 0 && stringValue.charAt(i - 1) == '<')
                stringValue = stringValue.substring(0, i) + stringValue.substring(i + 1);
                break;
            }
          }

          break;
      }
    }

    return stringValue;
  }

  // only unescapes "%\>"
  private static CharString unescapeCharString(CharString stringValue)
  {
    for (int i = 0; i < stringValue.length; i++)
    {
      switch (stringValue.charAt(i))
      {
        case '\\':

          if (i < stringValue.length() - 1)
          {
            switch (stringValue.charAt(i + 1))
            {
              case '>':
                if (i > 0 && stringValue.charAt(i - 1) == '%')
                {
                  stringValue = new CharString(
                    stringValue.substring(0, i).toString() + stringValue.substring(i + 1));
                }
                break;
            }
          }

          break;
      }
    }

    return stringValue;
  }

  private List sourceMarks;

  /**
   * Every earlier mark ending after the new include's start is extended by the include's length.
   * For example, a mark spanning 10..50 becomes 10..65 when an include spanning 20..35 is added.
   * The list is created on the first call.
   */
  public void addSourceMark(IncludeDirective includeDirective)
  {
    if (sourceMarks != null)
    {
      for (int i = sourceMarks.size() - 1; i >= 0; i--)
      {
        IncludeDirective prev = (IncludeDirective)sourceMarks.get(i);

        if (prev.endOffset > includeDirective.startOffset)
          prev.endOffset += includeDirective.endOffset - includeDirective.startOffset;
      }
    }
    else
    {
      sourceMarks = new ArrayList();
    }

    sourceMarks.add(includeDirective);
  }

  /**
   * Both fields are loaded lazily and shared by all compiler instances.
   */
  private static Class bodyTagClass;
  private static Class tryCatchFinallyClass;

}
