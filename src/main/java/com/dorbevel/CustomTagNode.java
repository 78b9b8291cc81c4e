/*
 * Represents a custom JSP tag in the parsed page tree and turns it into Java source for the page's
 * service method. The constructor records the prefix, tag library, tag description and attribute
 * map. addChild builds the body, and writeXml prints the node back as markup. compile checks the
 * handler class and attributes against the TagInfo and registers a handler variable and bean info
 * with the JspPageCompiler. It then appends code for setParent, property setters, doStartTag, body
 * loops, doEndTag and scripting variables, compiling each child in between so that child output
 * lands inside the generated body.
 */
package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Holds the parsed attributes and also the generated handler variable name, which nested tags read
 * through parentTag.varName to emit their setParent calls.
 */
public class CustomTagNode
  extends ConfigNode
  implements ChildNodeContainer
{
  // ConfigNode implementation -------------------------------------------------

  public void writeXml(PrintWriter out, String indent)
    throws IOException
  {
    // Writes the tag as prefix:name with each attribute as key="value"; a null attribute value
    // prints as an empty string.
    out.print(indent +
              '<' + prefix + ':' + tagInfo.getTagName());

    if (attributes != null)
    {
      for (Iterator i = attributes.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry attribute = (Map.Entry) i.next();
        TextNode value = (TextNode) attribute.getValue();
        out.print(" " +
                  attribute.getKey() +
                  "=\"" + (value == null ? "" : value.serialize()) + '"');
      }
    }

    // A null body prints as a self-closing tag, while a non-null body, even an empty list, gets
    // explicit open and close tags.
    if (body == null)
    {
      out.println(" />");
    }
    else
    {
      out.println(">");
      // Children are indented one tab deeper than this tag.
      XMLUtils.writeElements(body, out, indent + '\t');
      out.println(indent + "</" + prefix + ':' + tagInfo.getTagName() + '>');
    }
  }

  /**
   * Needs the node tree to be complete, since it reads the parent chain and the body; the emitted
   * code refers to __tempInt, out and pageContext, which the surrounding generated service method
   * has to provide.
   */
  public void compile(JspPageCompiler comp)
    throws JSPCompilationException
  {
    CharString serviceBody = comp.serviceBody;

    // Marker comments bracket the tag's code only in precompiled mode.
    if (comp.precompiled)
      serviceBody.append9("\t// " + tagInfo.getTagName() + " start\n");

    TagCodegenState state = new TagCodegenState();
    state.tagArgs = comp.tagInfoList(tagInfo, attributes);
    state.tagInfo = tagInfo;
    // The handler variable name is kept on the node as well, so nested tags compiled later can
    // reference it in their setParent call.
    state.varName = comp.declareTagHandler(state);
    varName = state.varName;
    // Bean info for the handler class is looked up by name against the page imports; when found
    // with a positive modification time, it is recorded on the compiler together with the library
    // URI.
    JSPBeanInfo bi = comp.context
      .getBeanInfo(tagInfo.getTagClassName(),
                   tagInfo.getTagClassName(),
                   comp.pageInfo.imports);

    if (bi != null)
    {
      if (bi.lastModified > 0)
      {
        bi.tagLibrary = tagLibrary.getURI();
        comp.addBeanInfo(bi);
      }
    }
    else
    {
      // maybe the classfile exists in the cache?!
      File taglibCacheDir = tagLibrary.getCacheFile();

      // Otherwise the tag library's cache directory is probed for a compiled class by mapping the
      // class name to a path, e.g. a.b.MyTag becomes a/b/MyTag.class under that directory.
      if ((taglibCacheDir != null) &&
          taglibCacheDir.exists() &&
          taglibCacheDir.isDirectory())
      {
        File classFile = new
          File(taglibCacheDir.getPath()
               + File.separatorChar
               + tagInfo.getTagClassName().replace('.', File.separatorChar)
               + ".class");

        if (classFile.exists())
        {
          bi = new JSPBeanInfo();

          try
          {
            // The same Class object, loaded and initialized through the tag library's class
            // loader, serves as both bean class and implementation class.
            bi.beanClass = bi.implClass =
              Class.forName(tagInfo.getTagClassName(),
                            true,
                            tagLibrary.getClassLoader());

            bi.file = classFile;
            bi.lastModified = classFile.lastModified();

            File sourceFile = new
              File(taglibCacheDir.getPath()
                   + File.separatorChar
                   + tagInfo.getTagClassName().replace('.', File.separatorChar)
                   + ".java");

            // The matching .java source and its timestamp are recorded only when that file exists.
            if (sourceFile.exists())
            {
              bi.sourceFile = sourceFile;
              bi.sourceLastModified = sourceFile.lastModified();
            }

            if (comp.context instanceof WebAppContext)
              bi.tagLibraryLoader = comp.context;

            bi.tagLibrary = tagLibrary.getURI();
            comp.addBeanInfo(bi);
          }
          catch (ClassNotFoundException e)
          {
          }
        }
      }
    }

    try
    {
      // Loading the handler class is required here whatever the bean-info lookup above found;
      // failure becomes a compilation error naming the class.
      state.tagClass =
        Class.forName(tagInfo.getTagClassName(),
                      true,
                      tagLibrary.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      throw new JSPCompilationException("Tag class '"
                                        + tagInfo.getTagClassName()
                                        + "' not found", comp, this);
    }

    // Abstract or non-public handler classes are rejected before any code for the tag is emitted.
    if (Modifier.isAbstract(state.tagClass.getModifiers()))
      throw new JSPCompilationException("Tag class '"
                                        + tagInfo.getTagClassName()
                                        + "' is abstract", comp, this);
    if (!Modifier.isPublic(state.tagClass.getModifiers()))
      throw new JSPCompilationException("Tag class '"
                                        + tagInfo.getTagClassName()
                                        + "' is not a public class",
                                        comp,
                                        this);

    TagAttributeInfo[] attrInfo = tagInfo.getAttributes();

    // Make sure the attributes we saw are valid
    if (attributes != null)
    {
      // Each attribute name must exactly match a declared TagAttributeInfo name; if the tag
      // declares no attributes, any attribute at all is an error.
      for (Iterator i = attributes.keySet().iterator(); i.hasNext();)
      {
        String attribute = i.next().toString();
        boolean isValid = false;

        if (attrInfo != null)
        {
          for (int j = 0; j < attrInfo.length; j++)
          {
            if (attribute.equals(attrInfo[j].getName()))
            {
              isValid = true;
              break;
            }
          }
        }
        if (!isValid)
        {
          throw new JSPCompilationException(attribute +
                                            " is not a valid attribute "
                                            + "for tag "
                                            + tagInfo.getTagName(),
                                            comp,
                                            this);
        }
      }
    }

    // Validate tag info
    if (tagInfo.getTagExtraInfo() != null)
    {
      // The TagData given to the extra-info validator maps each declared attribute to a value.
      // Request-time expressions become TagData.REQUEST_TIME_VALUE, literals are converted to the
      // declared type, and absent optional attributes are left out of the map.
      TagData ti = null;

      if (attrInfo != null)
      {
        Hashtable<String, Object> attMap = new Hashtable<String, Object>();

        for (int i = 0; i < attrInfo.length; i++)
        {
          TagAttributeInfo tai = attrInfo[i];
          TextNode value =
                    attributes != null ? (TextNode) attributes.get(tai
                                                                   .getName())
                                      : null;

          // Required attributes are checked here only when extra info exists; the later check runs
          // for every tag.
          if (tai.isRequired() && (value == null))
          {
            throw new JSPCompilationException("Attribute "
                                              + tai.getName()
                                              + " not specified in tag "
                                              + this,
                                              comp,
                                              this);

          }

          Object avalue = null;

          if (value != null)
          {
            if (value.isExpressionFlag())
            {
              avalue = TagData.REQUEST_TIME_VALUE;
            }
            else
            {
              String type = tai.getTypeName();

              try
              {
                // The literal text is trimmed before conversion, and a conversion failure is
                // reported with the attribute name and the raw value.
                avalue = ValueUtils.convertStringToType(value.getText()
                  .toString().trim(),
                                                        type);
              }
              catch (IllegalArgumentException e)
              {
                throw new JSPCompilationException(e.getMessage()
                                                  + " for attribute '"
                                                  + tai.getName()
                                                  + "': "
                                                  + value
                                                  + " in tag "
                                                  + this,
                                                  comp,
                                                  this);
              }
            }
          }

          if (avalue != null)
          {
            attMap.put(tai.getName(), avalue);
          }
        }

        ti = new TagData(attMap);

        if (!tagInfo.getTagExtraInfo().isValid(ti))
          throw new JSPCompilationException("Invalid attributes for " + this,
                                            comp,
                                            this);
      }

      // With no declared attributes, the validity check is skipped and variable info is requested
      // with a shared empty TagData.
      if (ti == null)
        ti = EMPTY_TAG_DATA;

      // scriptVariables starts from the extra-info class's variables and stays null when the tag
      // has no extra info.
      state.scriptVariables = tagInfo.getTagExtraInfo().getVariableInfo(ti);
    }

    // Find parent tag
    CustomTagNode parentTag = null;

    // Walks up past any non-tag ancestors to the nearest enclosing CustomTagNode; null means this
    // is a top-level tag.
    ConfigNode parentNode = getParent();

    while ((parentNode != null) &&
           !(parentNode instanceof CustomTagNode))
    {
      parentNode = parentNode.getParent();
    }

    parentTag = (CustomTagNode) parentNode;

    // Check that all required attributes are present
    if (attrInfo != null)
    {
      for (int i = 0; i < attrInfo.length; i++)
      {
        TagAttributeInfo tai = attrInfo[i];

        // getAttribute returns null both when there is no attribute map and when the name is
        // absent.
        if (tai.isRequired() && (getAttribute(tai.getName()) == null))
        {
          throw new JSPCompilationException("Required attribute "
                                            + tai.getName()
                                            + " not specified in tag "
                                            + this,
                                            comp,
                                            this);

        }
      }
    }

    // Scan for TagVariableInfos
    TagVariableInfo[] tvis = tagInfo.getTagVariableInfos();

    if (tvis != null)
    {
      List list = new ArrayList(tvis.length);

      for (int i = 0; i < tvis.length; i++)
      {
        TagVariableInfo tvi = tvis[i];
        String nameGiven = tvi.getNameGiven();

        // Find the variable name
        if (nameGiven == null)
        {
          TextNode nameFromAttribute =
                    getAttribute(tvi.getNameFromAttribute());

          if (nameFromAttribute == null)
            // No attribute given; skip this variable
            continue;

          // classStringArray caches String.class, obtained as the component type of String[], and
          // is shared by all instances.
          Class c = classStringArray;

          if (c == null)
          {
            c = classForName("[Ljava.lang.String;", false);
            classStringArray = c;
          }
          // The returned expression is treated as a quoted literal, so for "row" with its quotes
          // the first and last characters are cut off to leave row.
          nameGiven = comp.attributeExpression(nameFromAttribute,
                                               true,
                                               "java.lang.String",
                                               c);
          // Strip the surrounding double quotes
          nameGiven = nameGiven
            .substring(1, nameGiven.length() - 1);
        }

        // Create a VariableInfo
        VariableInfo vi = new VariableInfo(nameGiven,
                                           tvi.getClassName(),
                                           tvi.getDeclare(),
                                           tvi.getScope());
        list.add(vi);
      }

      // Variables from TagVariableInfo entries are appended after those from the extra-info class,
      // e.g. two extra-info variables and one declared variable give a three-element array with
      // the declared one last.
      VariableInfo[] vis = new VariableInfo[list.size()];
      list.toArray(vis);

      if (state.scriptVariables != null)
      {
        VariableInfo[] olds = state.scriptVariables;

        state.scriptVariables =
                   new VariableInfo[olds.length + vis.length];

        System.arraycopy(olds,
                         0,
                         state.scriptVariables,
                         0,
                         olds.length);

        System.arraycopy(vis,
                         0,
                         state.scriptVariables,
                         olds.length,
                         vis.length);
      }
      else
      {
        state.scriptVariables = vis;
      }
    }

    // Set parent if applicable.
    if (parentTag != null)
    {
      // The enclosing handler's variable is already set, because the parent assigned varName
      // before compiling its children.
      serviceBody.append9("\t\t\t" + state.varName + ".setParent("
                          + parentTag.varName + ");\n");
    }
    else
    {
      serviceBody.append9("\t\t\t" + state.varName
                          + ".setParent(null);\n");
    }

    // Fill out bean properties with attribute data
    if (attrInfo != null)
    {
      for (int i = 0; i < attrInfo.length; i++)
      {
        TagAttributeInfo tai = attrInfo[i];
        TextNode value =
                  attributes != null ? (TextNode) attributes
                                                .get(tai.getName())
                                    : null;

        if (value != null)
        {
          // Only attributes present on the tag produce setter calls, and they follow the order of
          // the declared attributes rather than the order written in the tag.
          String callCode =
                    comp.setPropertyCall(state.varName,
                                         tai.getName(),
                                         state.tagClass,
                                         value,
                                         tai.canBeRequestTime());

          // Unlike the other appends, setter code goes through addCodeWithLines and carries the
          // tag's source line.
          comp.addCodeWithLines("\t\t\t" + callCode + ";\n",
                                getLine(),
                                true);
        }
      }
    }

    // Call doStartTag
    Class c = classTryCatchFinally;

    // classTryCatchFinally is filled lazily with the TryCatchFinally interface, the component type
    // of its array class; when the handler implements it, the whole lifecycle below is wrapped in
    // a try block that is closed further down.
    if (c == null)
    {
      c = classForName("[Ljavax.servlet.jsp.tagext.TryCatchFinally;", false);
      classTryCatchFinally = c;
    }
    if (c.isAssignableFrom(state.tagClass))
    {
      serviceBody.append9("\t\t\t\ttry\n\t\t\t\t{\n");
    }

    c = classBodyTag;

    if (c == null)
    {
      c = classForName("[Ljavax.servlet.jsp.tagext.BodyTag;", false);
      classBodyTag = c;
    }
    // BodyTag handlers always store doStartTag's result in __tempInt, while other handlers store
    // it only when there is a body to decide on.
    if (c.isAssignableFrom(state.tagClass))
    {
      serviceBody.append9("\t\t\t\t__tempInt = " + state.varName +
                          ".doStartTag();\n");
    }
    else
    {
      serviceBody.append9("\t\t\t");

      if (!isEmpty())
      {
        serviceBody.append9("__tempInt = ");
      }
      serviceBody.append9(state.varName + ".doStartTag();\n");
    }

    // Add scripting variables for beans that are visible now.
    if (state.scriptVariables != null)
    {
      for (int i = 0; i < state.scriptVariables.length; i++)
      {
        VariableInfo vi = state.scriptVariables[i];

        // AT_BEGIN variables are declared once in the tag-declaration section if they are not
        // already known as beans, and are then refreshed from pageContext right after doStartTag.
        if (vi.getScope() == VariableInfo.AT_BEGIN)
        {
          JSPBeanInfo bean = comp.context
            .getBeanInfo(vi.getClassName(),
                         vi.getClassName(),
                         comp.pageInfo.imports);

          // Every scripting variable's class must resolve to bean info; a missing type stops
          // compilation.
          if (bean == null)
          {
            throw new JSPCompilationException("Bean type '"
                                              + vi.getClassName()
                                              + "' not found",
                                              comp,
                                              this);
          }

          if (vi.getDeclare() &&
              !comp.beans.containsKey(vi.getVarName()))
          {
            comp.tagDeclarations
              .append9("\t\t\t" +
                       ReflectionCodeUtils.typeName(bean.implClass,
                                                    0) + ' '
                       + vi.getVarName()
                       + " = null;\n");

            comp.beans.put(vi.getVarName(), bean);
          }

          serviceBody
            .append9("\t\t\t" + vi.getVarName() + " = ("
                     + ReflectionCodeUtils.typeName(bean.implClass,
                                                    0) + ")pageContext.getAttribute(\""
                     + vi.getVarName()
                     + "\");\n");
        }
      }
    }

    // Call doInitBody() of BodyTag
    String label = null;
    c = classBodyTag;

    if (c == null)
    {
      c = classForName("[Ljavax.servlet.jsp.tagext.BodyTag;", false);
      classBodyTag = c;
    }

    if (c.isAssignableFrom(state.tagClass))
    {
      // Each BodyTag gets a unique boolean name from the compiler counter, e.g. _buffered3 and
      // then _buffered4, so nested BodyTags do not clash.
      label = "_buffered" + comp.tmpCounter++;

      // bodyLevel counts open BodyTag bodies and is decremented again when the loop closes below.
      comp.bodyLevel++;

      serviceBody
        .append9("\t\t\tif(__tempInt == BodyTag.EVAL_BODY_BUFFERED || __tempInt == BodyTag.EVAL_BODY_INCLUDE)\n");
      serviceBody.append9("\t\t\t{\n");
      serviceBody.append9("\t\t\tboolean " + label +
                          " = __tempInt == BodyTag.EVAL_BODY_BUFFERED;\n");
      // When buffering, out is swapped for a pushed BodyContent, which is handed to the tag before
      // doInitBody; EVAL_BODY_INCLUDE skips this and writes straight to the current out.
      serviceBody
        .append9("\t\t\t\tif("
                 + label
                 + ")\n{\n\t\t\t\tout = pageContext.pushBody();\n\t\t\t\t"
                 + state.varName
                 + ".setBodyContent((BodyContent)out);\n\t\t\t\t"
                 + state.varName
                 + ".doInitBody();\n\t\t\t}\n\n");

      // The do block opened here stays open while the children compile and is closed by the
      // doAfterBody loop.
      serviceBody.append9("\t\t\t\tdo\n\t\t\t\t{\n");
    }
    else
    {
      if (!isEmpty())
      {
        // Plain tags with a body run it only on EVAL_BODY_INCLUDE, and IterationTag handlers also
        // get a do loop that doAfterBody repeats.
        serviceBody.append9("\t\t\tif(__tempInt == Tag.EVAL_BODY_INCLUDE) {\n");

        c = classIterationTag;

        if (c == null)
        {
          c = classForName("[Ljavax.servlet.jsp.tagext.IterationTag;", false);
          classIterationTag = c;
        }
        if (c.isAssignableFrom(state.tagClass))
        {
          serviceBody.append9("do {\n");
        }
      }
    }

    // Add scripting variables for beans that are now visible.
    if (!isEmpty())
    {
      // Inside the body, NESTED and AT_BEGIN variables are refreshed from pageContext; NESTED ones
      // not yet known are declared locally in the body block and registered as beans while the
      // children compile.
      if (state.scriptVariables != null)
      {
        for (int i = 0; i < state.scriptVariables.length; i++)
        {
          VariableInfo vi = state.scriptVariables[i];

          if ((vi.getScope() == VariableInfo.NESTED) ||
              (vi.getScope() == VariableInfo.AT_BEGIN))
          {
            JSPBeanInfo bean = comp.context
              .getBeanInfo(vi.getClassName(),
                           vi.getClassName(),
                           comp.pageInfo.imports);

            if (bean == null)
            {
              throw new JSPCompilationException("Bean type '"
                                                + vi.getClassName()
                                                + "' not found",
                                                comp,
                                                this);
            }

            serviceBody.append9("\t\t\t\t\t\t");

            if (vi.getDeclare() &&
                (vi.getScope() == VariableInfo.NESTED) &&
                !comp.beans.containsKey(vi.getVarName()))
            {
              serviceBody
                .append9(ReflectionCodeUtils.typeName(bean.implClass, 0)
                         + ' ');

              comp.beans.put(vi.getVarName(), bean);
            }

            serviceBody
              .append9(vi.getVarName()
                       + " = ("
                       + ReflectionCodeUtils.typeName(bean.implClass,
                                                      0) + ")pageContext.getAttribute(\""
                       + vi.getVarName()
                       + "\");\n");
          }
        }
      }
    }

    /*
       For all children:
       child.compile(comp)
     */
    if (body != null)
    {
      // Children append their code in order between the opening and the closing emitted here, so
      // their output runs inside the tag's body block.
      for (int i = 0; i < body.size(); i++)
      {
        ConfigNode cf = (ConfigNode) body.get(i);

        cf.compile(comp);
      }
    }

    // Remove the declared NESTED scripting variables again.
    if (state.scriptVariables != null)
    {
      for (int i = 0; i < state.scriptVariables.length; i++)
      {
        VariableInfo vi = state.scriptVariables[i];

        // Declared NESTED variables go out of scope with the body block, so they are removed from
        // the bean map, which lets later code declare the same name again.
        if ((vi.getScope() == VariableInfo.NESTED) && vi.getDeclare())
        {
          comp.beans.remove(vi.getVarName());
        }
      }
    }

    // Close the loop
    c = classBodyTag;

    if (c == null)
    {
      c = classForName("[Ljavax.servlet.jsp.tagext.BodyTag;", false);
      classBodyTag = c;
    }
    if (c.isAssignableFrom(state.tagClass))
    {
      // The closing order matters: the doAfterBody loop ends, the pushed body is popped if it was
      // buffered, the evaluation branch closes, and then doEndTag may return from the page on
      // SKIP_PAGE.
      comp.bodyLevel--;
      serviceBody
        .append9("\t\t\t\t}\n\t\t\t\twhile("
                 + state.varName
                 + ".doAfterBody() == BodyTag.EVAL_BODY_TAG);\n");

      serviceBody.append9("\t\t\t\tif(" + label + ") out = pageContext.popBody();\n");
      serviceBody.append9("\t\t\t}\n");

      serviceBody.append9("\t\t\tif("
                          + state.varName
                          + ".doEndTag() == Tag.SKIP_PAGE) return;\n");

      serviceBody
        .append9("\t\t\t" + state.varName + ".setBodyContent(null);\n");
    }
    else
    {
      if (!isEmpty())
      {
        c = classIterationTag;

        if (c == null)
        {
          c = classForName("[Ljavax.servlet.jsp.tagext.IterationTag;", false);
          classIterationTag = c;
        }
        if (c.isAssignableFrom(state.tagClass))
        {
          serviceBody
            .append9("}\nwhile("
                     + state.varName
                     + ".doAfterBody() == IterationTag.EVAL_BODY_AGAIN);\n");
        }
        // Closes the EVAL_BODY_INCLUDE if-block opened before the children.
        serviceBody.append9("\t\t\t}\n");
      }

      // For an empty non-BodyTag tag nothing was opened, so the code goes straight from doStartTag
      // to doEndTag.
      serviceBody.append9("\t\t\tif("
                          + state.varName
                          + ".doEndTag() == Tag.SKIP_PAGE) return;\n");
    }

    c = classTryCatchFinally;

    if (c == null)
    {
      c = classForName("[Ljavax.servlet.jsp.tagext.TryCatchFinally;", false);
      classTryCatchFinally = c;
    }
    if (c.isAssignableFrom(state.tagClass))
    {
      // Any Throwable from the tag lifecycle or its body goes to doCatch, and doFinally runs in
      // every case.
      serviceBody
        .append9("\t\t\t\t}\n"
                 + "\t\t\t\tcatch(Throwable t)\n"
                 + "\t\t\t\t{\n"
                 + "\t\t\t\t\t"
                 + state.varName
                 + ".doCatch(t);\n"
                 + "\t\t\t\t}\n"
                 + "\t\t\t\tfinally\n"
                 + "\t\t\t\t{\n"
                 + "\t\t\t\t\t"
                 + state.varName
                 + ".doFinally();\n\t\t\t\t}\n");
    }

    // Add scripting variables for beans that are now visible.
    if (state.scriptVariables != null)
    {
      for (int i = 0; i < state.scriptVariables.length; i++)
      {
        VariableInfo vi = state.scriptVariables[i];

        // After the tag, AT_END and AT_BEGIN variables are read back from pageContext; AT_END ones
        // are declared in the tag-declaration section the first time they are seen.
        if ((vi.getScope() == VariableInfo.AT_END) ||
            (vi.getScope() == VariableInfo.AT_BEGIN))
        {
          JSPBeanInfo bean = comp.context
                    .getBeanInfo(vi.getClassName(),
                                 vi.getClassName(),
                                 comp.pageInfo.imports);

          if (bean == null)
          {
            throw new JSPCompilationException("Bean type '"
                                              + vi.getClassName()
                                              + "' not found",
                                              comp,
                                              this);
          }
          if (vi.getDeclare() &&
              (vi.getScope() == VariableInfo.AT_END) &&
              !comp.beans.containsKey(vi.getVarName()))
          {
            comp.tagDeclarations
              .append9("\t\t\t" +
                       ReflectionCodeUtils.typeName(bean.implClass,
                                                    0) + ' '
                       + vi.getVarName()
                       + " = null;\n");

            comp.beans.put(vi.getVarName(), bean);
          }
          serviceBody
            .append9("\t\t\t" + vi.getVarName() + " = ("
                     + ReflectionCodeUtils.typeName(bean.implClass,
                                                    0) + ")pageContext.getAttribute(\""
                     + vi.getVarName()
                     + "\");\n");
        }
      }
    }

    // The handler variable is mapped to its argument expressions only after all code for the tag
    // has been emitted.
    comp.putTagMapping(state.varName, state.tagArgs);

    if (comp.precompiled)
      serviceBody.append9("\t// " + tagInfo.getTagName() + " end\n");
  }

  // Node queries ---------------------------------------------------------------

  public boolean isEmpty()
  {
    return body == null;
  }

  public String toString()
  {
    // Formats prefix:name with the attributes and extra nodes, marking the tag as empty when the
    // body is null; error messages in compile embed this string.
    return XmlTag.format(prefix + ':' + tagInfo.getTagName(),
                         attributes,
                         extraNodes,
                         body == null);
  }

  public TextNode getAttribute(String attributeName)
  {
    return attributes == null ? null : (TextNode) attributes.get(attributeName);
  }

  public TagInfo getTagInfo ()
  {
    return tagInfo;
  }

  public String getPrefix ()
  {
    return prefix;
  }

  // ChildNodeContainer implementation -----------------------------------------

  public void addChild(ConfigNode child)
  {
    // Recreates the list if body was set to null, and sets this node as the child's parent so that
    // compile can walk up to enclosing tags.
    if (body == null)
      initBody();

    child.setParent(this);
    body.add(child);
  }

  // state and helpers ---------------------------------------------------------

  private static final TagData EMPTY_TAG_DATA = new TagData(new Hashtable());

  // The namespace prefix.
  private String prefix;

  // The TagLibrary for this node.
  private TagLibraryArchive tagLibrary;

  // The TagInfo that describes this node.
  private TagInfo tagInfo;

  // The attributes this tag has. Map of String-TextNode.
  private Map attributes;

  /**
   * Extra nodes are used only by toString, through XmlTag.format.
   */
  private List extraNodes;

  // The variable name. (Generated)
  private String varName;

  // The children of this node. List of node objects.
  public List body;

  /**
   * Loads a class by name and, when array is false, returns its component type, so
   * "[Ljava.lang.String;" gives String.class. A missing class is rethrown as NoClassDefFoundError
   * carrying the original message.
   */
  static Class classForName (String className, boolean array)
  {
    try
    {
      Class c = Class.forName(className);

      if (!array)
        c = c.getComponentType();

      return c;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();

      throw new NoClassDefFoundError(msg);
    }
  }

  private final void initBody()
  {
    body = new ArrayList();
  }

  /**
   * Lazily filled caches shared by all instances; each use checks for null and fills the cache on
   * the first lookup.
   */
  static Class classStringArray;
  static Class classTryCatchFinally;
  static Class classBodyTag;
  static Class classIterationTag;

  /**
   * The body list is created here, so isEmpty reports false and writeXml emits open and close tags
   * even before any child is added.
   */
  public CustomTagNode(String prefix,
                       TagLibraryArchive tagLib,
                       TagInfo tagInfo,
                       Map attributes,
                       List extraNodes)
  {
    initBody();
    this.prefix = prefix;
    tagLibrary = tagLib;
    this.tagInfo = tagInfo;
    this.attributes = attributes;
    this.extraNodes = extraNodes;
  }
}
