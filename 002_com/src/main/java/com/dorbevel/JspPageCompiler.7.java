package com.dorbevel;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class JspPageCompiler implements CompilationErrorListener
{
  private boolean generateComments = false;
  private int includeIfDepth;
  /**
   * This counter numbers generated variable and field names so they never collide within one page.
   */
  private int dispatcherCounter = 0;

  private CharString bodyCode = new CharString(2000);
  private CharString textBuffer = new CharString(200);
  private char[] sourceChars;
  private WebContext context;
  private int position;
  private int sourceLength;
  /**
   * position2 is the scan index. position is one past the '<' of the most recent tag.
   */
  int position2;
  private boolean isPrecompiled = false;
  private String encoding;
  private List beanStack = new ArrayList();
  /**
   * These class references are loaded lazily on first use and then reused.
   */
  private static Class objectClass;
  private static Class stringClass;
  private static Class stringArrayClass;

  private void emitPluginTag(JspElement element) throws JSPCompilationException
  {
    try
    {
      CharString embedBuffer = new CharString(200);
      CharString objectBuffer = new CharString(200);
      List paramEntries = null;

      String codebase = element.getAttributeValue("codebase");
      String code = element.getAttributeValue("code");
      String align = element.getAttributeValue("align");
      String archive = element.getAttributeValue("archive");
      String height = element.getAttributeValue("height");
      String hspace = element.getAttributeValue("hspace");
      String jreversion = element.getAttributeValue("jreversion");
      element.getAttributeValue("name");
      String vspace = element.getAttributeValue("vspace");
      String width = element.getAttributeValue("width");
      String nsPluginUrl = element.getAttributeValue("nspluginurl");
      String iePluginUrl = element.getAttributeValue("iepluginurl");
      String fallbackHtml = null;

      // Defaults for IE and netscape plugin pages
      if(jreversion == null)
        jreversion = "1.1";
      // Only versions starting with 1.0, 1.1, 1.2 or 1.3 are accepted. Anything else fails
      // compilation.
      if(jreversion.startsWith("1.0") || jreversion.startsWith("1.1"))
      {
        if(iePluginUrl == null)
          iePluginUrl = "http://java.sun.com/products/plugin/1.1/jinstall-11-win32.cab#Version=1,1,0,0";
        if(nsPluginUrl == null)
          nsPluginUrl = "http://java.sun.com/products/plugin/1.1/plugin-install.html";
      }
      else if(jreversion.startsWith("1.2"))
      {
        if(iePluginUrl == null)
          iePluginUrl = "http://java.sun.com/products/plugin/1.2/jinstall-12-win32.cab#Version=1,2,0,0";
        if(nsPluginUrl == null)
          nsPluginUrl = "http://java.sun.com/products/plugin/1.2/plugin-install.html";
      }
      else if(jreversion.startsWith("1.3"))
      {
        if(iePluginUrl == null)
          iePluginUrl = "http://java.sun.com/products/plugin/1.3/jinstall-13-win32.cab#Version=1,3,0,0";
        if(nsPluginUrl == null)
          nsPluginUrl = "http://java.sun.com/products/plugin/1.3/plugin-install.html";
      }
      else throw new JSPCompilationException("Unknown JRE version in jsp:plugin tag: " + jreversion, this, getPosition());

      objectBuffer.append("<OBJECT classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"");
      embedBuffer.append("<EMBED type=\"application/x-java-applet;version=" + jreversion + "\"");

      if(width != null)
      {
        objectBuffer.append(" width=\"" + width + '"');
        embedBuffer.append(" width=\"" + width + '"');
      }
      if(height != null)
      {
        objectBuffer.append(" height=\"" + height + '"');
        embedBuffer.append(" height=\"" + height + '"');
      }
      if(align != null)
      {
        objectBuffer.append(" align=\"" + align + '"');
        embedBuffer.append(" align=\"" + align + '"');
      }
      if(hspace != null)
      {
        objectBuffer.append(" hspace=\"" + hspace + '"');
        embedBuffer.append(" hspace=\"" + hspace + '"');
      }
      if(vspace != null)
      {
        objectBuffer.append(" vspace=\"" + vspace + '"');
        embedBuffer.append(" vspace=\"" + vspace + '"');
      }
      // The OBJECT codebase is the plugin download URL, and this append closes the OBJECT start
      // tag. Size and alignment attributes must therefore be appended before it. The applet's own
      // codebase goes in a PARAM instead.
      objectBuffer.append(" codebase=\"" + iePluginUrl + "\">\n");
      if(code != null)
      {
        objectBuffer.append("<PARAM NAME=\"code\" VALUE=\"" + code + "\">\n");
        embedBuffer.append(" code=\"" + code + '"');
      }
      if(codebase != null)
      {
        objectBuffer.append("<PARAM NAME=\"codebase\" VALUE=\"" + codebase + "\">\n");
        embedBuffer.append(" codebase=\"" + codebase + '"');
      }
      objectBuffer.append("<PARAM NAME=\"type\" VALUE=\"application/x-java-applet;version=" + jreversion + "\">\n");

      if(!element.isEmpty())
      {
        JspElement child;

        while((child = nextTag()) != null)
        {
          if(child.getTagName().equals("jsp:params") && !child.isEmpty())
          {
            while((child = nextTag()) != null)
            {
              if(child.getTagName().equals("jsp:param"))
              {
                String paramName = child.getAttributeValue("name");
                String paramValue = child.getAttributeValue("value");

                if(paramName == null) throw new JSPCompilationException("jsp:param tag with missing name attribute", this, getPosition());
                if(paramValue == null) throw new JSPCompilationException("jsp:param tag with missing value attribute", this, getPosition());
                
                paramName = unescapeJspSyntax(paramName);
                paramValue = unescapeJspSyntax(paramValue);

                if(isExpressionTag(paramValue))
                {
                  paramValue = attributeToJavaExpression(paramValue, true, "java.lang.String", (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))));
                  if(paramEntries == null) paramEntries = new ArrayList();

                  // Positions in both buffers where the expression value is written at request time
                  Object[] entry = new Object[3];

                  entry[2] = paramValue;
                  objectBuffer.append("<PARAM NAME=\"" + paramName + "\" VALUE=\"");
                  embedBuffer.append(" " + paramName + "=\"");
                  entry[0] = new Integer(objectBuffer.getLength());
                  entry[1] = new Integer(embedBuffer.getLength());
                  objectBuffer.append("\">\n");
                  embedBuffer.append("\"");
                  paramEntries.add(entry);
                }
                else
                {
                  objectBuffer.append("<PARAM NAME=\"" + paramName + "\" VALUE=\"" + child.getAttributeValue("value") + "\">\n");
                  embedBuffer.append(" " + paramName + "=\"" + paramValue + "\"");
                }
              }
              // Tags inside jsp:params other than jsp:param are skipped until the closing tag.
              if(child.getTagName().equals("/jsp:params")) break;
            }
            if(child == null) throw new JSPCompilationException("Unclosed params tag in jsp:plugin tag", this, getPosition());
          }
          if(child.getTagName().equals("jsp:fallback") && !child.isEmpty())
          {
            int fallbackStart = position2;

            while((child = nextTag()) != null)
            {
              if(child.getTagName().equals("/jsp:fallback"))
              {
                // The fallback HTML runs from position2 + 1, taken as the first character after
                // the <jsp:fallback> start tag, to the '<' of </jsp:fallback>; position is one
                // past that '<', hence the -2.
                fallbackHtml = new String(sourceChars, fallbackStart + 1, position - fallbackStart - 2);
                break;
              }
            }
            if(child == null) throw new JSPCompilationException("Unclosed params tag in jsp:plugin tag", this, getPosition());
          }
          if(child.getTagName().equals("/jsp:plugin")) break;
        }
        if(child == null) throw new JSPCompilationException("Unclosed jsp:plugin tag", this, getPosition());
      }
      if(archive != null)
      {
        objectBuffer.append("<PARAM NAME=\"archive\" VALUE=\"" + archive + "\">\n");
        embedBuffer.append(" archive=\"" + archive + "\"");
      }
      embedBuffer.append(" pluginspage=\"" + nsPluginUrl + "\">");
      if(fallbackHtml != null)
      {
        embedBuffer.append("<NOEMBED>");
        objectBuffer.append(fallbackHtml);
        embedBuffer.append(fallbackHtml);
        embedBuffer.append("</NOEMBED>");
      }
      objectBuffer.append("</OBJECT>\n");
      embedBuffer.append("</EMBED>\n");

      // Each plugin takes two counter values, so the generated field names stay unique within the
      // page.
      String iePluginName = "__iePlugin" + (dispatcherCounter++);
      String nsPluginName = "__nsPlugin" + (dispatcherCounter++);

      if(!generateComments)
      {
        textBuffer.append("public static final byte[] " + iePluginName + " = \"" + escapeJavaString(objectBuffer) + "\".getBytes(" + (encoding != null ? ("\"" + encoding + "\"") : "") + ");\n");
        textBuffer.append("public static final byte[] " + nsPluginName + " = \"" + escapeJavaString(embedBuffer) + "\".getBytes(" + (encoding != null ? ("\"" + encoding + "\"") : "") + ");\n");
      }

      int prevObjectPos = 0;
      int prevEmbedPos = 0;
      CharString ieBody = new CharString(1000);
      CharString nsBody = new CharString(1000);

      if(paramEntries != null)
      {
        for(int idx = 0; idx < paramEntries.size(); idx ++)
        {
          final int objectPos;
          final int embedPos;
          Object[] entry = (Object[])paramEntries.get(idx);

          objectPos = ((Integer)entry[0]).intValue();
          embedPos = ((Integer)entry[1]).intValue();
          writeStaticText(iePluginName, nsPluginName, ieBody, nsBody, objectBuffer, embedBuffer, prevObjectPos, objectPos, prevEmbedPos, embedPos);
          final String expr = (String)entry[2];
          ieBody.append("\t\t\t\t" + getOutVariable() + ".write(" + expr + ");\n");
          nsBody.append("\t\t\t\t" + getOutVariable() + ".write(" + expr + ");\n");
          prevObjectPos = objectPos;
          prevEmbedPos = embedPos;
        }
      }
      // This writes the static text after the last expression. With no expression params it writes
      // each whole buffer, from 0 to its length.
      writeStaticText(iePluginName, nsPluginName, ieBody, nsBody, objectBuffer, embedBuffer, prevObjectPos, objectBuffer.getLength(), prevEmbedPos, embedBuffer.getLength());

      // The generated code relies on request and _tempString being in scope in the generated
      // method. Only a User-Agent containing "MSIE" gets the OBJECT markup; a missing header gets
      // the EMBED markup.
      bodyCode.append("\t\t\t_tempString = request.getHeader(\"User-Agent\");\n"
                      + "\t\t\tif(_tempString != null && _tempString.indexOf(\"MSIE\") >= 0)\n"
                      + "\t\t\t{\n"
                      + ieBody
                      + "\t\t\t}\n"
                      + "\t\t\telse\n"
                      + "\t\t\t{\n"
                      + nsBody
                      + "\t\t\t}\n"
                      + "\n");
    }
    catch(UnsupportedEncodingException e)
    {
      throw new JSPCompilationException("Unsupported encoding: " + encoding + " (" + e.getMessage() + ")", this, getPosition());
    }
  }
  private void endConditional(boolean include) throws JSPCompilationException
  {
    // The depth is checked before it is decremented, so a closing tag with no open INCLUDEIF or
    // EXCLUDEIF block fails.
    if(includeIfDepth-- == 0) throw new JSPCompilationException("Unmatched " + (include ? "/INCLUDEIF" : "/EXCLUDEIF") + " tag", this, getPosition());
    bodyCode.append("\t\t\t}\n");
    markAfterDirective();
  }
  public void endUseBean() throws JSPCompilationException
  {
    // beanStack holds the open jsp:useBean tags, and this pops the innermost one.
    if(beanStack.isEmpty()) throw new JSPCompilationException("/jsp:useBean tag without connected jsp:useBean tag", this, getPosition());
    JspBeanDescriptor bean = (JspBeanDescriptor)beanStack.get(beanStack.size() - 1);
    
    beanStack.remove(beanStack.size() - 1);
    // Scopes other than request and page get an extra inner block, which needs its own closing
    // brace. The bean's buffered code is emitted after the blocks close.
    if(!bean.description.equalsIgnoreCase("request") && !bean.description.equalsIgnoreCase("page")) bodyCode.append("\t\t\t\t}\n");
    bodyCode.append("\t\t\t}\n");
    bodyCode.append(bean.buffer);
  }
  private void emitExpression(JspElement element) throws JSPCompilationException
  {
    final int start = position2 + 1;
    JspElement child;
    final String expression;
    
    while((child = nextTag()) != null) if(child.getTagName().equals("/jsp:expression") || child.getTagName().equals("/jsp:expr")) break;
    if(child == null)
    {
      // Positions are reset to the expression start so that the error points at the unclosed tag.
      position = (position2 = start);
      throw new JSPCompilationException("unclosed jsp:expression tag", this, getPosition());
    }
    // The expression text runs from just after the start tag up to the '<' of the closing tag.
    expression = new String(sourceChars, start, position - start - 1);
    bodyCode.append("\t\t\tout.print(\n"
                    + "\t\t\t\t" + expression + "\n"
                    + "\t\t\t);\n");
  }
  public JspElement nextTag() throws JSPCompilationException
  {
    while(true)
    {
      // Advance to the next '<'
      while(position2 < sourceLength && sourceChars[position2] != '<') position2++;
      // position is one past the '<'. The tag text runs from position up to position2.
      position = position2 + 1;
      skipTag();
      // Empty tag text is skipped, and the scan continues.
      if(position2 > position) return JspElement.parse(new String(sourceChars, position, position2 - position));
      // This returns null once the source is exhausted, and callers treat null as an unclosed tag.
      if(position >= sourceLength) return null;
    }
  }
  private void emitBeanProperties(CharString buffer, Class beanClass, String id, String beanVariable, int idNumber)
  {
    try
    {
      BeanInfo info = Introspector.getBeanInfo(beanClass);
      PropertyDescriptor[] properties = info.getPropertyDescriptors();

      for(int idx = 0; idx < properties.length; idx++)
      {
        Method writeMethod = properties[idx].getWriteMethod();
        
        if(writeMethod != null)
        {
          Class propertyType = properties[idx].getPropertyType();
          
          if(propertyType == (stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;"))))
          {
            final String tempStringsVar = "_tempStrings" + (dispatcherCounter++);
            
            // The request parameter name is id followed directly by the property name. For
            // example, id "form_" and property "age" give "form_age".
            buffer.append("\t\t\tString[] " + tempStringsVar + " = request.getParameterValues(\"" + id + properties[idx].getName() + "\");\n");
            buffer.append("\t\t\tif(" + tempStringsVar + " != null) " + beanVariable + '.' + writeMethod.getName() + "(" + tempStringsVar + ");\n");
          }
          if(propertyType == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))) || propertyType == (objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"))))
          {
            buffer.append("\t\t\t_tempString = request.getParameter(\"" + id + properties[idx].getName() + "\");\n");
            // Empty strings are skipped, so an empty form field never overwrites a String or
            // Object property.
            buffer.append("\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(_tempString);\n");
          }
          else if(propertyType == Boolean.TYPE)
          {
            buffer.append("\t\t\t_tempString = request.getParameter(\"" + id + properties[idx].getName() + "\");\n");
            // Only "on", in any case, sets true. Any other non-empty value sets false.
            buffer.append("if(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(\"on\".equalsIgnoreCase(_tempString));\n");
          }
          else if(propertyType.isPrimitive())
          {
            buffer.append("\t\t\ttry\n\t\t\t{\n");
            buffer.append("\t\t\t\t_tempString = request.getParameter(\"" + id + properties[idx].getName() + "\");\n");
            if(propertyType == Integer.TYPE) buffer.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(Integer.parseInt(_tempString));\n");
            else if(propertyType == Character.TYPE) buffer.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "((char)Integer.parseInt(_tempString));\n");
            else if(propertyType == Short.TYPE) buffer.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "((short)Integer.parseInt(_tempString));\n");
            else if(propertyType == Long.TYPE) buffer.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(Long.parseLong(_tempString));\n");
            else if(propertyType == Float.TYPE) buffer.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(Float.parseFloat(_tempString));\n");
            else if(propertyType == Double.TYPE) buffer.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(Double.parseDouble(_tempString));\n");
            else if(propertyType == Byte.TYPE) buffer.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(Byte.parseByte(_tempString));\n");
            // Unparseable numbers are swallowed, so the property keeps its current value instead
            // of failing the request.
            buffer.append("\t\t\t}\n\t\t\tcatch(NumberFormatException __jspNFE) {}\n");
          }
        }
      }
    }
    catch(IntrospectionException e) {}
  }
  public ByteString escapeNonAscii(CharString source)
  {
    final char[] data = source.data;
    final int offset = source.offset;
    final int end = source.offset + source.length;
    ByteString result = new ByteString(source.length);
    int resultPos = result.offset;
    int pos = offset;

    while(pos < end)
    {
      final char ch = data[pos];

      if(ch < (char)(0x80))
      {
        result.data[resultPos++] = (byte)ch;
      }
      else
      {
        // Non-ASCII characters become \\uXXXX escapes; grow the buffer first
        result.length = resultPos;
        // Each escape adds five bytes beyond the one reserved per character. Reserving the
        // remaining characters plus 10 covers this escape and leaves one byte for every later
        // character.
        result.ensureCapacity(resultPos + (end - pos) + 10);
        result.data[resultPos++] = (byte)'\\';
        result.data[resultPos++] = (byte)'u';
        result.data[resultPos++] = (byte)Integer.toHexString((ch >> 12)).charAt(0);
        result.data[resultPos++] = (byte)Integer.toHexString((ch >> 8) & 15).charAt(0);
        result.data[resultPos++] = (byte)Integer.toHexString((ch >> 4) & 15).charAt(0);
        result.data[resultPos++] = (byte)Integer.toHexString(ch & 15).charAt(0);
      }
      pos++;
    }
    // The length is stored relative to offset.
    result.length = resultPos - result.offset;
    return result;
  }
  private String getContentType()
  {
    // Precompiled pages are served as text/xml.
    String contentType = isPrecompiled ? "text/xml" : "text/html";
    
    // The charset is appended only when the web app id is set and is not ISO-8859-1.
    if(context.getWebAppId() != null && !context.getWebAppId().equalsIgnoreCase("ISO-8859-1")) contentType += ";charset=" + context.getWebAppId();
    return contentType;
  }
}
