package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.servlet.jsp.tagext.TagData;

/*
 *	This class contains a JSP compiler.
 */
public class JspPageCompiler
  implements CompilationErrorListener
{
  //~ Static fields/initializers ---------------------------------------------

  private static final boolean reuseTags =
    PathVariable.getBooleanProperty("jsp.reuse.tags", true);
  public static final boolean tagDataConstructorAvailable = hasTagDataConstructor();
  private static final TagData EMPTY_TAG_DATA = new TagData(new Hashtable());
  
  //~ Instance fields --------------------------------------------------------

  private boolean generateComments = false;
  private boolean createSession = false;
  private boolean generateLineNumbers = true;
  protected String className;
  protected Map tagLibraries;
  protected List classPathEntries;
  private String errorPage;
  private boolean isErrorPage;
  private int includeIfDepth;
  private static int counter;
  private String pageClassName;
  private int dispatcherCounter = 0;
  private String jspClassName;
  private File sourceFile;
  private long lastModified;
  private List beanInfos = new ArrayList();
  private List fileDependencies = new ArrayList();
  private Map beanInfos2 = new HashMap();
  private CharString bodyCode = new CharString(2000);
  private CharString paramBuffer = new CharString(200);
  private CharString attrBuffer = new CharString(200);
  private CharString initBuffer = new CharString(100);
  private CharString textBuffer = new CharString(200);
  private List importedPackages = new ArrayList();
  private byte[] pageBytes;
  private char[] sourceChars;
  private WebContext context;
  private String baseUri;
  private int position;
  private int sourceLength;
  int lastPosition;
  int position2;
  private boolean dateFormatDeclared = false;
  private boolean urlEncode;
  private boolean allowAbsoluteUrls;
  private int bufferSize = 8192;
  private boolean autoFlush = true;
  private boolean threadSafe = true;
  String superClassName = null;
  private String compileErrorMessage;
  private int scriptDepth;
  ByteString byteOutput = new ByteString(1000);
  int flushThreshold = 0;
  protected List scriptlets = new ArrayList();
  protected int bodyContentDepth = 0;
  protected Map listNames = new HashMap();
  private boolean isPrecompiled = false;
  private String contentType;
  private String charEncoding;
  private String encoding;
  private List beanStack = new ArrayList();
  private List sourceMarks;
  private ByteString poolGetCode;
  private ByteString epilogBytes;
  private ByteString headerBytes;
  private boolean flagD;
  private boolean flagE;
  private ServletDescriptor servletDescriptor;
  private boolean atLineStart;
  private Class currentType;
  private boolean indexedAccess;
  private List loopInfoStack = new ArrayList();
  private List loopNameStack = new ArrayList();
  private String lengthExpression;
  int lastLength;
  int lineCount;
  int lineCountMark;
  int[] lineMap;
  int lineCount2;
  private List baseUrls;
  private List baseUrlPositions;
  private static Class tagDataClass;
  private static Class objectArrayClass;
  private static Class bodyTagClass;
  private static Class tryCatchFinallyClass;
  private static Class dorbevelRequestClass;
  private static Class cachedClassM;
  private static Class cachedClassN;
  private static Class cachedClassO;
  private static Class cachedClassP;
  private static Class cachedClassQ;
  private static Class cachedClassR;
  private static Class cachedClassS;
  private static Class cachedClassT;
  private static Class cachedClassU;
  private static Class stringArrayClass;
  private static Class cachedClassW;
  private static Class objectClass;
  private static Class stringClass;

  //~ Instance methods -------------------------------------------------------

  private CharString getBeanExpression(String expression)
    throws JSPCompilationException
  {
    int colon = expression.indexOf(':');
    CharString result = new CharString(40);
    String beanName;

    if (colon < 0) {
      beanName = expression;
    } else {
      beanName = expression.substring(0, colon);
    }

    JSPBeanInfo beanInfo = (JSPBeanInfo) beanInfos2.get(beanName);
    if (beanInfo == null) {
      throw new JSPCompilationException(
        "Undefined bean: '" + beanName + "'", this, getPosition());
    }

    result.append7(beanName);
    currentType = beanInfo.beanClass;

    // Each further colon-separated segment is a property of the type reached so far. Middle
    // segments call their read method and the last calls its write method, left open as "(" for
    // the caller to append the value. For example "cart:items:count" gives
    // "cart.getItems().setCount(" if those are the methods introspection returns.
    while (colon > 0) {
      int nextColon = expression.indexOf(':', colon + 1);
      String propertyName;

      if (nextColon < 0) {
        propertyName = expression.substring(colon + 1);
      } else {
        propertyName = expression.substring(colon + 1, nextColon);
      }

      colon = nextColon;

      Method method = null;

      try {
        PropertyDescriptor[] propertyDescriptors =
          Introspector.getBeanInfo(currentType).getPropertyDescriptors();
        method = null;

        for (int i = 0; i < propertyDescriptors.length; i++) {
          // Property names are matched without regard to case, and the first match wins.
          if (!propertyDescriptors[i].getName().equalsIgnoreCase(
                propertyName)) {
            continue;
          }

          if (colon >= 0) {
            method = propertyDescriptors[i].getReadMethod();

            if (method == null) {
              throw new JSPCompilationException(
                "Property '" + propertyName + "' of bean '" +
                currentType.getName() + "' is write only", this,
                getPosition());
            }
          } else {
            method = propertyDescriptors[i].getWriteMethod();

            if (method == null) {
              throw new JSPCompilationException(
                "Property '" + propertyName + "' of bean '" +
                currentType.getName() + "' is read only", this,
                getPosition());
            }
          }

          // The next segment is looked up on this property's type, and once the loop ends
          // currentType holds the type of the last segment.
          currentType = propertyDescriptors[i].getPropertyType();

          break;
        }
      } catch (IntrospectionException x) {
        // No method is found; reported as a missing property below
      }

      if (method == null) {
        throw new JSPCompilationException(
          "Property " + propertyName + " of bean " + currentType.getName() +
          " not found", this, getPosition());
      }

      result.append5('.');
      result.append7(method.getName());

      if (colon >= 0) {
        result.append7("()");
      } else {
        result.append7("(");
      }
    }

    return result;
  }

  /*
   *	Get canonical path of current page
   */
  public String getCanonicalPagePath()
  {
    // A null baseUri becomes the text "null".
    String path = String.valueOf(baseUri);
    String fullUrl = context.getRootUrl() + path;

    try {
      URL url = new URL(fullUrl);

      // If the file is local (protocol 'file'), we can use 'getCanonicalPath'
      // otherwise getPath
      if (url.getProtocol().equals("file")) {
        try {
          // Local files get their canonical path, and the plain path if that fails. Other
          // protocols return the URL text, and a malformed URL returns the raw concatenation.
          return new File(url.getFile().replace('/', File.separatorChar)).getCanonicalPath();
        } catch (IOException ie) {
          return new File(url.getFile().replace('/', File.separatorChar)).getPath();
        }
      } else {
        return url.toString();
      }
    } catch (MalformedURLException mue) {
      return fullUrl;
    }
  }

  public static final boolean hasTagDataConstructor()
  {
    try {
      // The loaded classes are cached in static fields that have no initializers. Values stored
      // while the static initializer above runs this method are therefore kept.
      Class klass = tagDataClass != null ? tagDataClass : (tagDataClass = loadClass(
            "javax.servlet.jsp.tagext.TagData"));
      Constructor constructor = klass.getConstructor(objectArrayClass != null ? objectArrayClass : (objectArrayClass = loadClass("[Ljava.lang.Object;")));
      
      if (constructor == null) return false;
      else return true;
    } catch (Throwable t) {
      // Any failure, including an absent class, means the constructor is treated as unavailable.
      return false;
    }
  }
  
  /*
   *	Move past the current element, skipping the line break after it
   *	when the element started a line
   */
  public void markAfterDirective()
  {
    // The CR and LF after the element are skipped only when it started a line. This way a
    // directive alone on a line leaves no blank line, and it covers CRLF, LF or CR endings. The
    // bounds tests keep position2 + 1 inside sourceChars.
    if (atLineStart) {
      // Skip to end of line
      if ((position2 < (sourceLength - 1)) &&
          (sourceChars[position2 + 1] == '\r')) {
        position2++;
      }

      if ((position2 < (sourceLength - 1)) &&
          (sourceChars[position2 + 1] == '\n')) {
        position2++;
      }
    }

    lastPosition = position = position2 + 1;
  }

  private void addLineMapping(int index, boolean flush)
  {
    int newLength = bodyCode.getLength();
    // Only the characters appended since lastLength are counted, and lastLength is then moved up,
    // so every newline in bodyCode is counted exactly once.
    lineCount += countNewlines(bodyCode, lastLength);
    lastLength = newLength;
    addPosition(lineCountMark, lineCount, index, flush);
  }

  /**
   *	Find charset
   */
  public String findPageCharset(ByteString source)
  {
    byte[] data = source.data;
    int end = source.offset + source.length;

    // The bound end - 2 keeps data[i + 2] in range. The first page directive carrying a charset
    // wins, and null means none was found.
    for (int i = source.offset; i < (end - 2); i++) {
      if ((data[i] == '<') && (data[i + 1] == '%') && (data[i + 2] == '@')) {
        i += 3;

        int startIndex = i;
        int endIndex = startIndex;

        // If no "%>" follows, the directive text runs to the end of the data.
        while ((endIndex < (end - 1)) &&
               ((data[endIndex] != '%') || (data[endIndex + 1] != '>'))) {
          endIndex++;
        }

        JspElement element = JspElement.parse(new String(data, startIndex,
                endIndex - startIndex));

        if ("page".equals(element.getName())) {
          String contentType = element.getAttribute("contentType");

          if (contentType != null) {
            // The match is case-sensitive and allows no space, so "text/html; charset=X" is not
            // recognised.
            int colon = contentType.indexOf(";charset=");

            if (colon >= 0) {
              return contentType.substring(colon + ";charset=".length());
            }
          }
        }
      }
    }

    return null;
  }

  private void flushStaticContent()
    throws JSPCompilationException
  {
    if (generateComments) {
      try {
        ByteString chunk = new ByteString(byteOutput.data, flushThreshold, byteOutput.length -
            flushThreshold);
        int lineNumber = getLineNumber(position - chunk.getLength()) + 1;
        advanceLineCount();
        bodyCode.append7("\n\t\t\tout.write(\"");
        addLineMapping(lineNumber, true);

        // In comment mode the bytes are decoded with the page encoding and inlined as an escaped
        // string literal, rather than referenced by offset.
        CharString encoded = escapeJavaString(new CharString(chunk.data,
              chunk.offset, chunk.length, encoding));
        bodyCode.append7(encoded);
        bodyCode.append7("\");\n");
      } catch (UnsupportedEncodingException uee) {
        throw new JSPCompilationException("Unsupported encoding: " + encoding +
          " (" + uee.getMessage() + ")", this, getPosition());
      }
    } else {
      // The pending static bytes run from flushThreshold to byteOutput.length. For example, with a
      // threshold of 120 and a length of 200, the call writes 80 bytes from offset 120 of
      // __staticContent.
      int lineNumber = getLineNumber(position - (byteOutput.length -
              flushThreshold)) + 1;
      advanceLineCount();

      // Outside any body content the generated code writes the raw bytes when out is still the
      // core stream. Otherwise it passes the encoding so the bytes can be written to another
      // writer.
      if (bodyContentDepth == 0) {
        bodyCode.append7("\n\t\t\tif(__coreOut == out) __coreOut.write(__staticContent, " +
          flushThreshold + ", " + (byteOutput.length - flushThreshold) +
          ");\n" +
          "\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, __staticContent, " +
          flushThreshold + ", " + (byteOutput.length - flushThreshold) +
          ", " +
          ((encoding == null) ? "null" : ("\"" + encoding + "\"")) + ");\n");
      } else
        bodyCode.append7("\n\t\t\t((com.dorbevel.server.http.DorbevelBodyContent)out).write(" +
          "__staticContent, " + flushThreshold + ", " +
          (byteOutput.length - flushThreshold) + ");\n");

      addLineMapping(lineNumber, true);
    }

    // Moving the threshold up makes each static byte emitted only once.
    flushThreshold = byteOutput.length;
  }

  public void generatePropertyOutput(String expression,
    String defaultString)
    throws JSPCompilationException
  {
    CharString expr = resolveBeanProperty(expression, null);
    // This reads currentType as left by resolving the expression.
    boolean isPrimitive = currentType.isPrimitive() && !currentType.isArray();

    bodyCode.append7("\t\t\ttry\n" + "\t\t\t{\n");

    if (isPrimitive) {
      bodyCode.append7("\t\t\t\tout.print(String.valueOf(");
    } else {
      bodyCode.append7("\t\t\t\tcom.norradex.http.OrionHttpJspPage.writeObject(out, ");
    }

    bodyCode.append7(expr);

    if (isPrimitive) {
      bodyCode.append7("));\n");
    } else if (defaultString != null) {
      bodyCode.append7(", \"" + defaultString + "\");\n");
    } else {
      bodyCode.append7(", null);\n");
    }

    // A NullPointerException anywhere along the property chain prints the placeholder if one was
    // given, and otherwise prints nothing.
    bodyCode.append7("\t\t\t}\n" + "\t\t\tcatch(NullPointerException __jspNPE)\n" +
      "\t\t\t{\n");

    if (defaultString != null) {
      bodyCode.append7("\t\t\t\tout.print(\"" + defaultString + "\");\n");
    }

    bodyCode.append7("\t\t\t}\n");
  }

  private void handleGetProperty(JspElement element)
    throws JSPCompilationException
  {
    String name = element.getAttribute("name");
    String property = element.getAttribute("property");
    String defaultString = element.getAttribute("placeholder");

    if (name == null) {
      throw new JSPCompilationException(
        "jsp:getProperty tag with missing 'name' attribute", this,
        getPosition());
    }

    if (property == null) {
      throw new JSPCompilationException(
        "jsp:getProperty tag with missing 'property' attribute", this,
        getPosition());
    }

    String beanName = unescapeJspSyntax(name);

    property = unescapeJspSyntax(property);

    if (defaultString != null) {
      defaultString = unescapeJspSyntax(defaultString);
    }

    // The two attributes are joined with the colon syntax that getBeanExpression splits.
    generatePropertyOutput(beanName + ":" + property, defaultString);

    markAfterDirective();

    return;
  }

  private void handleLoop(JspElement element)
    throws JSPCompilationException
  {
    String property = element.getAttribute("property");
    String propertyElem = element.getAttribute("propertyElement");

    if (property == null) {
      throw new JSPCompilationException(
        "'property' attribute missing in orion:loop tag", this,
        getPosition());
    }

    if (propertyElem == null) {
      throw new JSPCompilationException(
        "'propertyElement' attribute missing in orion:loop tag", this,
        getPosition());
    }

    // Names come from dispatcherCounter so nested and repeated loops never clash. A loop uses two
    // counter values.
    String counter = "__counter" + (dispatcherCounter++);
    CharString expr = resolveBeanProperty(property, counter);

    // Only an array, or a property accessed by index, can be looped over.
    if (!indexedAccess && !(currentType.isArray())) {
      throw new JSPCompilationException("Not a multiproperty", this,
        getPosition());
    }

    JSPBeanInfo beanInfo = new JSPBeanInfo();

    if (!indexedAccess) {
      // The element type drops one array dimension, so String[] gives String.
      beanInfo.beanType = TypeHelper.changeArrayDimension(currentType, -1);
      beanInfo.beanClass = beanInfo.beanType;
    } else {
      beanInfo.beanType = currentType;
      beanInfo.beanClass = currentType;
    }

    // Any earlier bean under the loop variable's name is pushed, even when it is null, so it can
    // be restored after the loop. Meanwhile the name refers to the element.
    loopInfoStack.add(beanInfos2.get(propertyElem));
    loopNameStack.add(propertyElem);
    beanInfos2.put(propertyElem, beanInfo);

    String elementType = TypeHelper.getTypeName(beanInfo.beanType, 0);

    if (!indexedAccess) {
      String arrayType = TypeHelper.getTypeName(currentType, 0);
      String tmpName = "_array" + (dispatcherCounter++);
      bodyCode.append7(arrayType + " " + tmpName + " = " + expr + ";\n");
      // A null array produces no iterations. The generated loop body is left open.
      bodyCode.append7("if(" + tmpName + " != null) ");
      bodyCode.append7("for(int " + counter + " = 0; " + counter + " < " +
        tmpName + ".length; " + counter + "++) {\n");
      bodyCode.append7(elementType + " " + propertyElem + " = " + tmpName +
        "[" + counter + "];\n");
    } else {
      // With no length known, the generated loop stops at the first IndexOutOfBoundsException or
      // null element.
      if (lengthExpression == null) {
        bodyCode.append7("int " + counter + " = 0;\n");
        bodyCode.append7("while(true) {\n");
        bodyCode.append7(elementType + " " + propertyElem + " = null;\n");
        bodyCode.append7("try {\n");
        bodyCode.append7(propertyElem + " = " + expr + ";\n");
        bodyCode.append7(" } catch(IndexOutOfBoundsException __jspAIOOB) " +
          "{ break; }\n" + "if(" + propertyElem + " == null) " + "break;\n");
      } else {
        String tmpName = "_length" + (dispatcherCounter++);
        bodyCode.append7("int " + tmpName + " = " + lengthExpression +
          ";\n");
        bodyCode.append7("for(int " + counter + " = 0; " + counter + " < " +
          tmpName + "; ) {\n");
        bodyCode.append7(elementType + " " + propertyElem + " = " + expr +
          ";\n");
      }
    }

    markAfterDirective();

    return;
  }

  public void registerBean(JSPBeanInfo info)
  {
    boolean registered = false;

    for (int i = 0; i < beanInfos.size(); i++) {
      // Beans are deduplicated by file, and the first one registered is kept.
      if (info.file.equals(((JSPBeanInfo) beanInfos.get(i)).file)) {
        registered = true;

        break;
      }
    }

    if (!registered) {
      beanInfos.add(info);
    }
  }

  protected String getOutVariable()
  {
    // This must pick the same stream as flushStaticContent does for the same mode and depth.
    if (generateComments) {
      return "out";
    } else if (bodyContentDepth == 0) {
      return "__coreOut";
    } else {
      return "((com.dorbevel.server.http.DorbevelBodyContent)out)";
    }
  }

  public String getBaseUrl()
  {
    if (baseUrls != null) {
      if ((baseUrls != null) && (!baseUrls.isEmpty())) {
        for (int i = 0; i < baseUrls.size(); i++) {
          // baseUrls and baseUrlPositions are paired by index. Entries at or before position2 are
          // removed for good, so later calls must not move position2 backwards.
          if (((Integer) baseUrlPositions.get(i)).intValue() > position2) {
            return (String) baseUrls.get(i);
          }

          // Drop entries that lie before the current position
          baseUrls.remove(i);
          // The decrement compensates for the shift caused by the removal.
          baseUrlPositions.remove(i--);
        }
      }
    }

    // The fallback is the directory part of baseUri with its trailing slash, so "/a/b/page.jsp"
    // gives "/a/b/".
    return baseUri.substring(0, baseUri.lastIndexOf('/') + 1);
  }

  public String escapeBackslashes(String str)
  {
    CharString res = new CharString(str.length());
    int p = 0;

    while (true) {
      // The search starts after p because the backslash at p was already doubled and is kept for
      // the next segment. For example "a\b" becomes "a\\b".
      int p2 = str.indexOf('\\', p + 1);

      if (p2 >= 0) {
        res.append7(str.substring(p, p2));
        res.append7("\\");
        p = p2;
      } else {
        res.append7(str.substring(p, str.length()));

        break;
      }
    }

    return res.toString();
  }
}
