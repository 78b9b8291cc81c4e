/*
 * Reads a JSP page's bytes, decodes them into a character array, and scans that array from start
 * to end. Directives, scriptlets, expressions, standard actions, custom tags, server-side-include
 * comments and rewritable links become Java source for a generated page class. Template text is
 * collected as encoded bytes in byteOutput and written out by offset ranges into a static byte
 * array, while statements go to bodyCode, class members to textBuffer and method locals to
 * attrBuffer. The scan shares state through position, position2 and lastPosition, and nested
 * constructs are tracked on stacks that must be empty when the page ends. compilePage then
 * assembles the class text, escapes non-ASCII characters, compiles it through the application's
 * compiler and wraps the class bytes, template bytes and dependencies in a JSPPage, using a line
 * map of integer triples to tie generated lines back to page lines.
 */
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
import com.dorbevel.compiler.DynamicCompilationException;
import com.dorbevel.server.http.IllegalRequestTimeAttributeException;
import com.dorbevel.server.http.TagLibraryArchive;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.FileDependency;
import com.dorbevel.server.http.JSPPage;
import com.norradex.http.OrionHttpJspPage;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import com.dorbevel.compiler.CompilationException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import com.dorbevel.util.ObjectUtils;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import java.beans.BeanInfo;
import com.dorbevel.server.http.JSPFileNotFoundException;
import com.dorbevel.server.http.UnknownPropertyJSPCompilationException;
import java.beans.IndexedPropertyDescriptor;

/*
 *	This class contains a JSP compiler.
 *
 * Generates Java source for a JSP page. Class-level fields are written to textBuffer, variable
 * declarations to attrBuffer, and statements to bodyCode. It also records compile failures of
 * dependent classes.
 *
 * compilePage reads sourceChars forward from position and adds to the buffers and import list. An
 * instance therefore compiles one page: a second call would start with position at the end and add
 * the imports twice.
 *
 * Turns parsed JSP elements into Java source for the page class. Statement code goes to bodyCode
 * and tag-scoped variable declarations go to attrBuffer. Nested custom tags are tracked on the
 * scriptlets stack.
 *
 * Translates a JSP page into Java servlet source code.
 */
public class JspPageCompiler
  implements CompilationErrorListener
{
  //~ Static fields/initializers ---------------------------------------------

  private static final boolean reuseTags =
    PathVariable.getBooleanProperty("jsp.reuse.tags", true);
  /**
   * True when TagData has a public constructor taking an Object[]. It is computed once during
   * class initialization by hasTagDataConstructor, and any failure while loading or probing the
   * class leaves it false.
   */
  public static final boolean tagDataConstructorAvailable = hasTagDataConstructor();
  /**
   * Shared TagData with no attributes. generateTag passes it to getVariableInfo when a tag has
   * extra info but its TLD declares no attributes, so the extra-info class never receives null.
   */
  private static final TagData EMPTY_TAG_DATA = new TagData(new Hashtable());
  
  //~ Instance fields --------------------------------------------------------

  private boolean generateComments = false;
  /**
   * Set by a page directive's session attribute or by a session-scoped jsp:useBean. Together with
   * generateLineNumbers it decides whether the service method calls getSession(true) and whether
   * getPageContext is told that a session is needed.
   */
  private boolean createSession = false;
  /**
   * Despite its name, this holds the page directive's session attribute: true unless the value is
   * "false", and true by default. compilePage ORs it with createSession whenever the generated
   * code decides on session creation.
   */
  private boolean generateLineNumbers = true;
  /**
   * Text of the page directive's info attribute. When it is set, compilePage emits a
   * getServletInfo method that returns it as an escaped string literal.
   */
  protected String className;
  /**
   * Maps a tag prefix to its TagLibraryArchive. handleTaglib creates it lazily. Prefixed element
   * names are resolved through it, and compileJsp adds each archive's file to the compile class
   * path.
   */
  protected Map tagLibraries;
  /**
   * The uri attribute of each taglib directive that is processed, in order. The list is handed
   * unchanged to the JSPPage that compilePage builds.
   */
  protected List classPathEntries;
  /**
   * URI of the error page after resolution against the page directory, or null.
   * processPageDirectives refuses a second assignment, and the value is passed to getPageContext
   * in the generated code.
   */
  private String errorPage;
  /**
   * Set by the page directive isErrorPage attribute. When true, the generated service method
   * declares an exception local read from the standard jspException request attribute.
   */
  private boolean isErrorPage;
  /**
   * Number of conditional include/exclude tags that are open. handleConditionalTag increments it,
   * endConditional decrements it, and compilePage reports an unclosed tag if it is not zero at the
   * end of the page.
   */
  private int includeIfDepth;
  /**
   * Static sequence number built into each generated class name, so two pages with the same URI in
   * one run still get different class names.
   */
  private static int counter;
  /**
   * Name of the generated class. It is derived from the URI in the constructor and used for the
   * class header, the compile source, the JSPPage and the compiler option keys.
   */
  private String pageClassName;
  /**
   * Per-page counter used to make generated identifiers unique: dispatcher locals, temporary
   * arrays, constant fields, tag variables and plugin byte arrays each take the next value.
   */
  private int dispatcherCounter = 0;
  /**
   * Real filesystem path of the page as returned by getRealPath. It is null when the page can only
   * be read as a resource URL.
   */
  private String jspClassName;
  /**
   * The page file when a real path exists. It is used for the LAST_MODIFIED echo, for resolving
   * relative file includes and as a file dependency of the compiled page.
   */
  private File sourceFile;
  private long lastModified;
  /**
   * Classes the page depends on, with no two entries sharing a file. registerBean fills it, and
   * compilePage passes it to the JSPPage as bean dependencies when tracking is enabled.
   */
  private List beanInfos = new ArrayList();
  /**
   * Files the compiled page depends on: statically included files, tag library sources or
   * archives, and the page file itself, which is added last in compilePage.
   */
  private List fileDependencies = new ArrayList();
  /**
   * Maps each scripting name to its JSPBeanInfo for property-path resolution and redefinition
   * checks. It holds the implicit objects, the element variables of loops and the variables
   * declared by custom tags.
   */
  private Map beanInfos2 = new HashMap();
  /**
   * Statements placed inside the try block of the generated service method, in page order.
   * Newlines in it are counted to build the line map.
   */
  private CharString bodyCode = new CharString(2000);
  /**
   * Code appended to the generated finally block. When tag pooling is off, it holds the release
   * call for each tag instance.
   */
  private CharString paramBuffer = new CharString(200);
  /**
   * Local variable declarations placed before the try block, such as tag instance variables and
   * scripting variables that must be visible until the end of the service method.
   */
  private CharString attrBuffer = new CharString(200);
  /**
   * Statements placed at the start of the try block, before the page body. When pooling is off, it
   * creates each tag instance and sets its page context.
   */
  private CharString initBuffer = new CharString(100);
  /**
   * Members of the generated class: static content and constant fields, tag pools, plugin byte
   * arrays, declarations and file fields.
   */
  private CharString textBuffer = new CharString(200);
  private List importedPackages = new ArrayList();
  /**
   * Raw page bytes as read in the constructor, before they are decoded with the chosen encoding.
   */
  private byte[] pageBytes;
  /**
   * Decoded page text being scanned. includeFile replaces it with a longer array that holds
   * spliced included text, and flushTemplateText rewrites parts of it in place while unescaping.
   */
  private char[] sourceChars;
  private WebContext context;
  private String baseUri;
  /**
   * Scan index. After a character is read, it points one past that character, so the '<' that
   * starts an element is at position - 1.
   */
  private int position;
  /**
   * Logical length of sourceChars. It grows by the length of each included file that is spliced
   * in.
   */
  private int sourceLength;
  /**
   * Start of template text that has not yet been copied into byteOutput. markAfterDirective and
   * the link rewriting code move it past consumed elements.
   */
  int lastPosition;
  /**
   * Index of the last character of the element being processed, usually its closing '>'. skipTag
   * and the scan helpers set it, and markAfterDirective resumes scanning after it.
   */
  int position2;
  /**
   * Keeps the generated __dateFormat local from being declared twice when several date echoes or
   * flastmod elements appear on one page.
   */
  private boolean dateFormatDeclared = false;
  /**
   * Page-wide default for session-id rewriting of link and form URLs. It comes from site settings
   * and can be overridden by the page directive; an element's own urlEncode attribute can turn
   * rewriting on or off for that element.
   */
  private boolean urlEncode;
  /**
   * When true, link and form URLs containing a scheme separator are rewritten too, instead of only
   * relative ones.
   */
  private boolean allowAbsoluteUrls;
  /**
   * JspWriter buffer size in bytes passed to getPageContext. The page directive buffer attribute
   * overrides the 8192 default, and "none" gives 0.
   */
  private int bufferSize = 8192;
  private boolean autoFlush = true;
  /**
   * When the page directive sets isThreadSafe to false, the generated class also implements
   * SingleThreadModel.
   */
  private boolean threadSafe = true;
  /**
   * Class named by the page directive extends attribute. When null, the page extends the default
   * base class; compilePage checks that a named class implements HttpJspPage and Servlet.
   */
  String superClassName = null;
  /**
   * Message recorded by onCompilationError when a dependent class fails to compile. compilePage
   * throws it from its finally block.
   */
  private String compileErrorMessage;
  /**
   * Nesting depth of non-empty script elements in the template. While it is above zero, link and
   * form URL rewriting is suppressed.
   */
  private int scriptDepth;
  /**
   * Encoded bytes of all template text seen so far. Generated write calls refer to ranges of these
   * bytes by offset, and compilePage hands the whole array to the JSPPage as the page's static
   * content.
   */
  ByteString byteOutput = new ByteString(1000);
  /**
   * Offset in byteOutput up to which write calls have already been generated. flushStaticContent
   * writes from here to the current end and then moves it forward.
   */
  int flushThreshold = 0;
  /**
   * generateTag pushes onto this stack and uses the previous top as the new tag's parent;
   * endCustomTag pops it and requires that the popped entry has the same TagInfo as the closing
   * element.
   */
  protected List scriptlets = new ArrayList();  // stack of JspTagData
  /**
   * Number of open BodyTag bodies. While it is above zero, out is a body content, so static bytes
   * are written through a cast of out instead of through __coreOut.
   */
  protected int bodyContentDepth = 0;
  /**
   * Maps an attribute-flag list to a tag variable name that can be reused. declareTagVariable
   * removes a matching entry when it declares a new tag variable.
   */
  protected Map listNames = new HashMap();
  /**
   * Set when the first markup tag is an XML declaration or a jsp:root element is seen. It switches
   * the default content type from text/html to text/xml.
   */
  private boolean isPrecompiled = false;
  private String contentType;
  private String charEncoding;
  /**
   * Charset used to decode the page and to encode template bytes. It starts as the context
   * default, is replaced by a charset found in the page's contentType before decoding, and a later
   * contentType directive can change it again.
   */
  private String encoding;
  /**
   * Descriptors of jsp:useBean elements that have a body. The top entry is the innermost open
   * bean; endUseBean pops it and processSetOnCreate targets it.
   */
  private List beanStack = new ArrayList();
  /**
   * Include directives recorded for each spliced file. addSourceMark keeps their end offsets
   * consistent as more text is spliced in, and createCodeGenerator nests them.
   */
  private List sourceMarks;
  /**
   * Generated code, run under the page lock at the start of each request, that takes a pooled tag
   * instance or creates a new one. It is null until the first pooled tag is declared.
   */
  private ByteString poolGetCode;
  /**
   * Generated code for the finally block that returns each used tag instance to its pool, doubling
   * the pool array when it is full.
   */
  private ByteString epilogBytes;
  // Code placed in the generated __releaseTags() method
  private ByteString headerBytes;
  private boolean flagD;
  private boolean flagE;
  private ServletDescriptor servletDescriptor;
  /**
   * When true, markAfterDirective also consumes a line break that directly follows the element.
   */
  private boolean atLineStart;
  /**
   * Type reached by the most recent property-path resolution. Callers read it right after
   * resolving in order to choose conversions and output forms.
   */
  private Class currentType;
  /**
   * Set by getBeanExpression when the last path step used an indexed getter; handleLoop then
   * generates a counter-driven loop instead of an array loop.
   */
  private boolean indexedAccess;
  /**
   * Earlier binding of each loop element name, pushed by handleLoop so that processLoopEnd can
   * restore it. Entries pair with loopNameStack by position.
   */
  private List loopInfoStack = new ArrayList();
  private List loopNameStack = new ArrayList();
  /**
   * Java expression that reads the matching "Size" int property of an indexed property, for
   * example cart.getItemSize(). It is null when no such property exists, and then loops run until
   * the index fails.
   */
  private String lengthExpression;
  /**
   * Length of bodyCode at the last newline count, so each count only scans newly appended text.
   */
  int lastLength;
  /**
   * Number of newlines counted in bodyCode so far, which is the generated-body line of the text
   * appended next.
   */
  int lineCount;
  /**
   * Value of lineCount just before the latest mapped code was appended, so a line map entry spans
   * from this mark to the new count.
   */
  int lineCountMark;
  /**
   * Line map stored as triples: start body line, end body line, and page line with a flag in the
   * sign bit. shiftLineOffsets later rebases the first two values onto the whole generated file.
   */
  int[] lineMap;
  /**
   * Number of triples stored in lineMap.
   */
  int lineCount2;
  /**
   * Directory URIs of statically included files, inserted at the front by addDeclaration.
   * getBaseUrl uses them to resolve relative names inside included text.
   */
  private List baseUrls;
  private List baseUrlPositions;
  /**
   * Lazily filled cache of Class objects. Call sites test the field for null and assign the result
   * of loadClass, so each lookup after the first reuses the cached class.
   */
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

  /**
   * When false, compilePage passes null instead of the bean dependency array to the JSPPage; an
   * empty array is also replaced by null.
   */
  private boolean trackBeanDependencies;
  /**
   * When false, compilePage passes null instead of the file dependency array to the JSPPage; an
   * empty array is also replaced by null.
   */
  private boolean trackFileDependencies;
  private static Class sessionClass;
  private static Class responseClass;
  private static Class printWriterClass;
  private static Class pageContextClass;
  private static Class servletContextClass;
  private static Class servletConfigClass;
  private static Class httpJspPageClass;
  private static Class servletClass;
  /**
   * jsp:useBean ids declared so far, mapped to their bean info. processUseBean rejects a second
   * bean with the same id.
   */
  private Map beans = new HashMap<>();
  private List imports = new ArrayList<>();
  private WebContext ctx;
  /**
   * Maps a list object to a label, filled through registerList.
   */
  protected Map listLabels = new HashMap<>();
  private static Class throwableClass;
  /**
   * Offsets paired by index with baseUrls: addDeclaration stores the end offset of each included
   * text here, newest first.
   */
  private List lineNumbers;
  private static Class httpServletRequestClass;

  //~ Instance methods -------------------------------------------------------

  private CharString getBeanExpression(String expression)
    throws JSPCompilationException
  {
    // Builds the start of a setter call from a path such as "cart:owner:name". Each segment but
    // the last becomes a getter call, and the last becomes the setter's name followed by an open
    // parenthesis, giving "cart.getOwner().setName(" for the caller to complete with an argument
    // and ");". Segment names are matched case-insensitively.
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

    // The result starts with the bean name, and currentType tracks the class on which the next
    // segment is looked up; once resolution is done it names the type of the value being set.
    result.append7(beanName);
    currentType = beanInfo.beanClass;

    // Each pass consumes one segment. colon moves to the next ':' or becomes -1 on the final
    // segment, which both ends the loop and selects the setter branch.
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
          if (!propertyDescriptors[i].getName().equalsIgnoreCase(
                propertyName)) {
            continue;
          }

          // Further segments follow, so this step must produce an object to descend into and needs
          // a read method; only the final step needs a write method.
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

          // The property's declared type becomes the lookup type for the next segment. After the
          // final segment, it is the type that the caller's value must match.
          currentType = propertyDescriptors[i].getPropertyType();

          break;
        }
      } catch (IntrospectionException x) {
        // No method is found; reported as a missing property below
      }

      // An IntrospectionException leaves method null as well, so both a missing name and a failed
      // introspection end in the same not-found error.
      if (method == null) {
        throw new JSPCompilationException(
          "Property " + propertyName + " of bean " + currentType.getName() +
          " not found", this, getPosition());
      }

      result.append5('.');
      result.append7(method.getName());

      // The final segment is left as an open call; processSetOnCreate, for example, appends
      // "3);\n" to finish it.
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
    // Joins the context root URL with baseUri, where a null URI becomes the text "null". A file
    // URL gives the canonical platform path, falling back to the plain path if canonicalization
    // throws; other protocols give the URL text, and a malformed URL gives the joined text
    // unchanged. compileJsp passes the result as the file name shown in compiler messages.
    String path = String.valueOf(baseUri);
    String fullUrl = context.getRootUrl() + path;

    try {
      URL url = new URL(fullUrl);

      // If the file is local (protocol 'file'), we can use 'getCanonicalPath'
      // otherwise getPath
      if (url.getProtocol().equals("file")) {
        try {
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

  /**
   * Probes for a TagData constructor taking Object[]. getConstructor throws when no such
   * constructor exists, so the false result comes from the catch block, which also covers failures
   * to load either class.
   */
  public static final boolean hasTagDataConstructor()
  {
    try {
      Class klass = tagDataClass != null ? tagDataClass : (tagDataClass = loadClass(
            "javax.servlet.jsp.tagext.TagData"));
      Constructor constructor = klass.getConstructor(objectArrayClass != null ? objectArrayClass : (objectArrayClass = loadClass("[Ljava.lang.Object;")));
      
      if (constructor == null) return false;
      else return true;
    } catch (Throwable t) {
      return false;
    }
  }
  
  /*
   *	Move past the current element, skipping the line break after it
   *	when the element started a line
   */
  public void markAfterDirective()
  {
    // position2 is the index of the element's last character. When atLineStart is set, a following
    // '\r' and then a following '\n' are each consumed, so both CRLF and LF endings are removed
    // from the template output.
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

    // Scanning and pending template text both restart after the element; for example, an element
    // ending at index 10 followed by "\r\n" gives position 13 when atLineStart is set.
    lastPosition = position = position2 + 1;
  }

  private void addLineMapping(int index, boolean flush)
  {
    // Counts the newlines appended to bodyCode since the last count to update lineCount, then
    // records the triple (lineCountMark, lineCount, index) so that the generated lines just
    // written map to page line index.
    int newLength = bodyCode.getLength();
    lineCount += countNewlines(bodyCode, lastLength);
    lastLength = newLength;
    addPosition(lineCountMark, lineCount, index, flush);
  }

  /**
   *	Find charset
   */
  public String findPageCharset(ByteString source)
  {
    // Scans the raw bytes before decoding for "<%@ ... %>" directives and returns the charset of
    // the first page directive whose contentType contains ";charset=". For example,
    // "text/html;charset=UTF-8" gives "UTF-8". It returns null if there is none, and the match is
    // exact, so "; charset=" with a space is not recognized.
    byte[] data = source.data;
    int end = source.offset + source.length;

    // The bound stops two bytes early so that data[i + 2] stays inside the buffer. Only ASCII
    // directive markers are compared, which lets the test run before the charset is known.
    for (int i = source.offset; i < (end - 2); i++) {
      if ((data[i] == '<') && (data[i + 1] == '%') && (data[i + 2] == '@')) {
        i += 3;

        int startIndex = i;
        int endIndex = startIndex;

        // endIndex stops at the '%' of "%>" or, for an unclosed directive, at the last byte, so
        // the parsed text never runs past the buffer.
        while ((endIndex < (end - 1)) &&
               ((data[endIndex] != '%') || (data[endIndex + 1] != '>'))) {
          endIndex++;
        }

        JspElement element = JspElement.parse(new String(data, startIndex,
                endIndex - startIndex));

        if ("page".equals(element.getName())) {
          String contentType = element.getAttribute("contentType");

          if (contentType != null) {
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
    // Generates one write for the bytes in byteOutput that have not been written yet, from
    // flushThreshold to the current end. For example, with flushThreshold 120 and length 200, it
    // writes offset 120 with length 80 and then sets flushThreshold to 200.
    if (generateComments) {
      try {
        ByteString chunk = new ByteString(byteOutput.data, flushThreshold, byteOutput.length -
            flushThreshold);
        // The page line is estimated by stepping back from position by the chunk's byte length,
        // and the result is recorded in the line map for the write.
        int lineNumber = getLineNumber(position - chunk.getLength()) + 1;
        advanceLineCount();
        bodyCode.append7("\n\t\t\tout.write(\"");
        addLineMapping(lineNumber, true);

        // In comment mode the bytes are decoded back to text and embedded as an escaped string
        // literal, so the generated source shows the template text.
        CharString encoded = escapeJavaString(new CharString(chunk.data,
              chunk.offset, chunk.length, encoding));
        bodyCode.append7(encoded);
        bodyCode.append7("\");\n");
      } catch (UnsupportedEncodingException uee) {
        throw new JSPCompilationException("Unsupported encoding: " + encoding +
          " (" + uee.getMessage() + ")", this, getPosition());
      }
    } else {
      int lineNumber = getLineNumber(position - (byteOutput.length -
              flushThreshold)) + 1;
      advanceLineCount();

      // At top level the bytes go straight to __coreOut when out is still the core writer, and
      // otherwise through writeBytes with the page encoding. Inside a body tag, out is a body
      // content and receives the byte range directly.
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

    // Moving the threshold to the end keeps later flushes from writing the same bytes again.
    flushThreshold = byteOutput.length;
  }

  /**
   * Generates a try block that prints a bean property. Primitive values go through String.valueOf,
   * and objects through writeObject with the default text or null. A NullPointerException anywhere
   * in the getter chain is caught at run time, and the default text, if any, is printed instead.
   */
  public void generatePropertyOutput(String expression,
    String defaultString)
    throws JSPCompilationException
  {
    // The resolution call yields the getter chain and leaves currentType set to the property type,
    // which this method uses to choose between the primitive and object output forms.
    CharString expr = resolveBeanProperty(expression, null);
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

    // The catch block covers a null bean or a null intermediate property, so a missing value
    // prints the default instead of failing the page.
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
    // placeholder is optional default text. name and property are required and are joined into a
    // "name:property" path for generatePropertyOutput, for example "user:email".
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

    // Values are unescaped first, so sequences such as \" or %\> written inside the attribute take
    // their literal meaning.
    String beanName = unescapeJspSyntax(name);

    property = unescapeJspSyntax(property);

    if (defaultString != null) {
      defaultString = unescapeJspSyntax(defaultString);
    }

    generatePropertyOutput(beanName + ":" + property, defaultString);

    markAfterDirective();

    return;
  }

  private void handleLoop(JspElement element)
    throws JSPCompilationException
  {
    // Opens a loop over a multi-valued property. The generated loop stays open until the matching
    // end tag, where processLoopEnd closes it. Inside the loop, the name given by propertyElement
    // is bound to the element type so that nested property paths can use it.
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

    // The counter name is passed to the resolution so that an indexed getter at the end of the
    // path can be called with it and advance it.
    String counter = "__counter" + (dispatcherCounter++);
    CharString expr = resolveBeanProperty(property, counter);

    // Only arrays or indexed properties can be looped over; any other type is rejected at compile
    // time.
    if (!indexedAccess && !(currentType.isArray())) {
      throw new JSPCompilationException("Not a multiproperty", this,
        getPosition());
    }

    JSPBeanInfo beanInfo = new JSPBeanInfo();

    // For an array the element type has one dimension fewer, so String[] gives String. An indexed
    // getter already returns the element type.
    if (!indexedAccess) {
      beanInfo.beanType = TypeHelper.changeArrayDimension(currentType, -1);
      beanInfo.beanClass = beanInfo.beanType;
    } else {
      beanInfo.beanType = currentType;
      beanInfo.beanClass = currentType;
    }

    // The earlier binding of the element name, which may be null, is saved so that it can be
    // restored after the loop; the new binding applies only inside the loop.
    loopInfoStack.add(beanInfos2.get(propertyElem));
    loopNameStack.add(propertyElem);
    beanInfos2.put(propertyElem, beanInfo);

    String elementType = TypeHelper.getTypeName(beanInfo.beanType, 0);

    // Array form: the array expression is evaluated once into a temporary, a null array skips the
    // loop, and each element is read by index, as in "for(int __counter3 = 0; __counter3 <
    // _array4.length; __counter3++)".
    if (!indexedAccess) {
      String arrayType = TypeHelper.getTypeName(currentType, 0);
      String tmpName = "_array" + (dispatcherCounter++);
      bodyCode.append7(arrayType + " " + tmpName + " = " + expr + ";\n");
      bodyCode.append7("if(" + tmpName + " != null) ");
      bodyCode.append7("for(int " + counter + " = 0; " + counter + " < " +
        tmpName + ".length; " + counter + "++) {\n");
      bodyCode.append7(elementType + " " + propertyElem + " = " + tmpName +
        "[" + counter + "];\n");
    } else {
      // Indexed form without a size property: the loop runs until the getter throws
      // IndexOutOfBoundsException or returns null. The expression itself increments the counter.
      if (lengthExpression == null) {
        bodyCode.append7("int " + counter + " = 0;\n");
        bodyCode.append7("while(true) {\n");
        bodyCode.append7(elementType + " " + propertyElem + " = null;\n");
        bodyCode.append7("try {\n");
        bodyCode.append7(propertyElem + " = " + expr + ";\n");
        bodyCode.append7(" } catch(IndexOutOfBoundsException __jspAIOOB) " +
          "{ break; }\n" + "if(" + propertyElem + " == null) " + "break;\n");
      } else {
        // Indexed form with a size property: the length is read once, and the for statement has no
        // update clause because the indexed call advances the counter.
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
    // Adds info unless an entry whose file is equal is already present, so a class used several
    // times on a page is recorded once as a dependency.
    boolean registered = false;

    for (int i = 0; i < beanInfos.size(); i++) {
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
    // Names the Java expression that receives direct writes: plain out in comment mode, the core
    // writer at top level, and out cast to the body content type inside a body tag.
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
    // Returns the directory for resolving relative names. It checks base URLs recorded for
    // included text, dropping those whose position is not beyond position2, and otherwise uses the
    // page URI.
    if (baseUrls != null) {
      if ((baseUrls != null) && (!baseUrls.isEmpty())) {
        for (int i = 0; i < baseUrls.size(); i++) {
          if (((Integer) baseUrlPositions.get(i)).intValue() > position2) {
            return (String) baseUrls.get(i);
          }

          // Drop entries that lie before the current position
          baseUrls.remove(i);
          // After a removal the list shifts down, so decrementing i makes the loop examine the
          // entry that moved into this index.
          baseUrlPositions.remove(i--);
        }
      }
    }

    // Keeps everything up to and including the last '/', so "/shop/cart/view.jsp" gives
    // "/shop/cart/".
    return baseUri.substring(0, baseUri.lastIndexOf('/') + 1);
  }

  public String escapeBackslashes(String str)
  {
    // Doubles backslashes so that a file path can be placed in a generated string literal. Text up
    // to each backslash is copied, one extra backslash is added, and the scan continues at the
    // original backslash so that it is copied with the next chunk; for example, a\b becomes a\\b.
    CharString res = new CharString(str.length());
    int p = 0;

    while (true) {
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

  private String attributeToJavaExpression(String attrValueString, boolean rtvariable, String jspTypeAttribute, Class aclass)
    throws JSPCompilationException
  {
    // Converts an attribute value into Java source of the target type. Literal text is checked now
    // and becomes a quoted string, a cast primitive literal, or the name of a new static constant
    // in textBuffer. A request-time "<%= %>" value is accepted only when rtvariable is true and is
    // wrapped in an ObjectUtils conversion.
    if (attrValueString == null)
    {
      throw new NullPointerException("value was null");
    }

    attrValueString = attrValueString.trim();

    // Values not in "<%= ... %>" form are compile-time constants, and a bad number is reported now
    // rather than at request time.
    if (!isExpressionTag(attrValueString))
    {
      // Constant that is not a java expression: Escape the string

      //unescape the string
      attrValueString = unescapeJspSyntax(attrValueString);

      // without a type, or for String, the constant becomes a quoted string literal
      if (jspTypeAttribute != null && !jspTypeAttribute.equals("java.lang.String"))
      {
        // An Object target still receives the text as a String, cast to Object so that an
        // overloaded setter is chosen by that type.
        if (jspTypeAttribute.equals("java.lang.Object"))
        {
          return "(java.lang.Object)\"" + escapeJavaString(new CharString(attrValueString)) + "\"";
        }
        else if (jspTypeAttribute.equals("java.lang.Integer") ||
          jspTypeAttribute.equals("int"))
        {
          // The parse result is discarded; the call only checks that the literal is valid before
          // it is copied into the generated source.
          try
          {
            Integer.parseInt(attrValueString);
          }
          catch (NumberFormatException x)
          {
            throw new JSPCompilationException("Invalid integer attribute: " + attrValueString, this, getPosition());
          }

          // A primitive target takes the literal as-is, while a wrapper target gets a shared
          // constant field. For example, "42" for Integer adds "private static final Integer
          // __INTEGER7 = new Integer(42);" and returns "__INTEGER7".
          if (jspTypeAttribute.equals("int"))
            return attrValueString;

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

          // The 'f' suffix makes the generated literal a float, so text such as "2.5" compiles
          // without a double-to-float conversion error.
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

          // The 'l' suffix makes the literal a long, so a value above the int range, such as
          // 3000000000, still compiles.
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
          // A character attribute must be exactly one character, and it is emitted as a char
          // literal such as 'x'.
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
            // A primitive boolean is true only for "true", ignoring case; any other text gives
            // false rather than an error.
            if (jspTypeAttribute.equals("boolean"))
            {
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

            // Boolean.valueOf also treats only "true", ignoring case, as true, and the constant
            // reuses Boolean.TRUE or Boolean.FALSE instead of allocating.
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
          // No literal form exists for other types, so a constant for such an attribute must be
          // written as a request-time expression.
          throw new JSPCompilationException("Attribute of type '" + jspTypeAttribute + "' must be a request time attribute", this, getPosition());
        }
      }

      // String and untyped targets get an escaped Java string literal, so quotes, backslashes and
      // line breaks in the value survive compilation.
      return "\"" + escapeJavaString(new CharString(attrValueString)) + "\"";
    }
    else
    {
      // The tag definition decides whether request-time values are allowed; when they are not, an
      // expression value is rejected at compile time.
      if (!rtvariable)
        throw new IllegalRequestTimeAttributeException(attrValueString + " is a request-time attribute (invalid for this attribute)", this);

      // Removes the three-character "<%=" and the two-character "%>", so "<%= a + b %>" leaves " a
      // + b " before unescaping.
      attrValueString = unescapeJspSyntax(
          attrValueString.substring(3, attrValueString.length() - 2));

      if (attrValueString.endsWith(";"))
        throw new JSPCompilationException("Illegal trailing ';' in <%= %> statement", this, getPosition());

      //jsp type is only relevant if attribute is not of type String
      if (jspTypeAttribute == null || jspTypeAttribute.equals("java.lang.String"))
      {
        // The expression is placed on its own line, so a trailing // comment in it cannot swallow
        // the closing parenthesis of the conversion call.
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

      // For any other type, the value is converted by toObject and cast to the target class's
      // source name.
      return "(" + TypeHelper.toSourceName(aclass, 0) + ")com.dorbevel.util.ObjectUtils.toObject(\n" + attrValueString + "\n)";
    }
  }

  public void onCompilationError(DynamicCompilationException x)
  {
    // compilePage installs this object as the thread's compile error listener. Only the latest
    // message is kept, and compilePage throws it from its finally block.
    this.compileErrorMessage = "Error compiling dependent class, " + x.getClassName() + ":\n" + x.getMessage();
  }

  private void endCustomTag(TagLibraryArchive tl, JspElement element,
    TagInfo tagInfo, boolean directCall)
    throws JSPCompilationException
  {
    // Closes the innermost open custom tag: it checks that the tag matches, ends the scope of
    // nested variables, closes the body loop or conditional, emits doEndTag, which returns from
    // the page on SKIP_PAGE, adds catch and finally for TryCatchFinally tags, and binds variables
    // that appear after the tag.
    if (scriptlets.isEmpty())
      throw new JSPCompilationException("Unmatched end tag: " + element, this, getPosition());

    JspTagData td = (JspTagData)scriptlets.remove(scriptlets.size() - 1);

    // TagInfo objects are compared by identity, so an end tag from a different tag definition is
    // reported as a mismatch, for example a:b opened and a:c closed.
    if (td.tagInfo != tagInfo)
      throw new JSPCompilationException("Expected </" + td.ownerPage.getName5() + "> tag instead of " + element, this, getPosition());

    //object scope ends now for nested invocations
    if (td.variables != null)
    {
      for (int i = 0; i < td.variables.length; i++)
      {
        VariableInfo objectInfo = td.variables[i];

        // Declared nested variables exist only inside the body, so they are removed from the name
        // table and later references to them fail to resolve.
        if (objectInfo.getScope() == VariableInfo.NESTED && objectInfo.getDeclare())
        {
          beanInfos2.remove(objectInfo.getVarName());
        }
      }
    }

    // For a BodyTag this closes the do-while loop opened by generateTag, repeating while
    // doAfterBody asks for another evaluation, and restores out with popBody. The depth decrement
    // matches the increment made at the start tag.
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
      // A non-body tag with content had its body wrapped in an "if EVAL_BODY_INCLUDE" block by
      // generateTag, which is closed here.
      if (!element.isSelfClosing())
      {
        bodyCode.append("\t\t\t}\n");
      }
      bodyCode.append("\t\t\tif(" + td.tagName + ".doEndTag() == Tag.SKIP_PAGE) return;\n");
    }

    // This completes the try block that generateTag opened before doStartTag, passing exceptions
    // to doCatch and always calling doFinally.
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

        // A variable that appears at the end must be new when it is declared and must already
        // exist when it is not; otherwise the tag's declaration conflicts with the page.
        if (objectInfo.getScope() == VariableInfo.AT_END)
        {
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

          // The declaration goes into attrBuffer at method level, initialized to null, so the
          // variable stays visible after the tag. The assignment is made at this point from the
          // page context attribute.
          if (objectInfo.getDeclare())
            attrBuffer.append("\t\t\t" + TypeHelper.toSourceName(beanInfo.beanClass, 0) + " " + objectInfo.getVarName() + " = null;\n");

          bodyCode.append("\t\t\t" + objectInfo.getVarName() + " = (" + TypeHelper.toSourceName(beanInfo.beanClass, 0) + ")pageContext.getAttribute(\"" + objectInfo.getVarName() + "\");\n");
        }
      }
    }

    // Records this tag's variable name against its attribute-flag list, so a later tag with the
    // same shape can reuse the variable through declareTagVariable.
    mapListName(td.tagName, td.attributes);

    if (generateComments)
      bodyCode.append("\t// " + element + " end\n");
  }

  public static int countNewlines(CharString string, int start)
  {
    // Counts '\n' from start to the end of the string. The line-tracking code passes the previous
    // length as start, so only newly appended code is scanned.
    int count = 0;

    for (int i = start, l = string.length(); i < l; i++)
    {
      if (string.charAt(i) == '\n')
        count++;
    }

    return count;
  }

  private static String unescapeJspSyntax(String stringValue)
  {
    // Removes backslash escapes from attribute text: \', \" and \\ become the plain character,
    // "%\>" becomes "%>" and "<\%" becomes "<%". Other backslashes are kept. After a removal, i
    // points at the escaped character, which the loop then steps over, so a doubled backslash
    // yields a single one.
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
              // A backslash before '>' is removed only when '%' precedes it, so the sequence "%\>"
              // can appear inside attributes without ending a JSP element.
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
    // A new CharString is built when a change is made, so the caller's CharString is left as it
    // was.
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


  public void addSourceMark(IncludeDirective includeDirective)
  {
    // Records a spliced include. When L characters are inserted at startOffset, earlier includes
    // whose end lies beyond that offset contain the new text, so their end grows by L. For
    // example, an include spanning 100–300 with 50 characters spliced at 150 now ends at 350.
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


  /** Compiles the JSP source into a servlet class and wraps it in a page.
   *
   * @return The compiled page, or null when the context is not a web application context.
   */
  public JSPPage compilePage() throws IOException, JSPCompilationException
  {    
    // Installs this compiler as the thread's error listener for dependent-class compiles, and the
    // finally block restores the previous listener.
    CompilationErrorListener oldThreadCompiler = CompilingClassLoader.swapThreadCompiler(this);
    try
    {    
        // Standard servlet and JSP packages are imported first, so generated code and page
        // scriptlets can use their simple names; page directives append further imports.
        importedPackages.add("javax.servlet.*");
        importedPackages.add("javax.servlet.http.*");
        importedPackages.add("javax.servlet.jsp.*");
        importedPackages.add("javax.servlet.jsp.tagext.*");
      
      // Run-time holder for the page's template bytes. Generated writes index into it with the
      // offsets that byteOutput had when they were generated.
      if(!generateComments)
        textBuffer.append("\tpublic static byte[] __staticContent = null;\n");      
    
      // Binds the implicit object names to their types so that property paths such as
      // "request:params:id" or "session:id" resolve.
      beanInfos2.put("request", new JSPBeanInfo(dorbevelRequestClass == null ? (dorbevelRequestClass = loadClass("com.dorbevel.server.http.DorbevelHttpServletRequest")) : dorbevelRequestClass));
      beanInfos2.put("session", new JSPBeanInfo(sessionClass == null ? (sessionClass=loadClass("javax.servlet.http.HttpSession")) : sessionClass));
      beanInfos2.put("response", new JSPBeanInfo(responseClass == null ? (responseClass=loadClass("com.dorbevel.server.http.DorbevelHttpServletResponse")) : responseClass));
      beanInfos2.put("out", new JSPBeanInfo(printWriterClass == null ? (printWriterClass=loadClass("java.io.PrintWriter")) : printWriterClass));
      beanInfos2.put("pageContext", new JSPBeanInfo(pageContextClass == null ? (pageContextClass=loadClass("javax.servlet.jsp.PageContext")) : pageContextClass));
      beanInfos2.put("application", new JSPBeanInfo(servletContextClass == null ? (servletContextClass=loadClass("javax.servlet.ServletContext")) : servletContextClass));
      beanInfos2.put("config", new JSPBeanInfo(servletConfigClass == null ? (servletConfigClass=loadClass("javax.servlet.ServletConfig")) : servletConfigClass));
      beanInfos2.put("page", new JSPBeanInfo(objectClass == null ? (objectClass=loadClass("java.lang.Object")) : objectClass));

      // Only the very first markup tag can mark the page as XML through an XML declaration; the
      // flag is cleared after any tag.
      boolean justStarted = true;

      while(position < sourceLength)
      {
        char ch = sourceChars[position++];
        switch(ch)
        {
          case '<':
          {
            // position is one past the '<', so cp indexes the character that decides what kind of
            // element follows.
            int cp = this.position;

            if(cp < sourceLength && sourceChars[cp] == '%')
            {
              cp++;
              // "<%--" starts a JSP comment, which produces no output. position2 is advanced until
              // the four characters ending at it read "--%>", and scanning then resumes after the
              // '>'.
              if(cp < sourceLength-1 && sourceChars[cp] == '-' && sourceChars[cp + 1] == '-')
              {
                // JSP Comment
                flushTemplateText(true);

                position++;
                position += 4;
                
                position2 = position;
    
                while(position2 < sourceLength)
                {
                  if(sourceChars[position2 - 3] == '-' &&
                     sourceChars[position2 - 2] == '-' && 
                     sourceChars[position2 - 1] == '%' && 
                     sourceChars[position2 - 0] == '>') break;
                  position2++;
                }
                
                // Reaching the end without a closing sequence means the comment was never closed;
                // the error position is where the comment started.
                if(position2 == sourceLength) 
                  throw new JSPCompilationException("Unclosed <%-- --%> tag", this, getPosition());
                
                
                markAfterDirective();
              }
              else if(cp < sourceLength && sourceChars[cp] == '@')
              {
                position++;
                position++;
                
                // The directive ends at the first '>', and the parsed text leaves out the '%' just
                // before it.
                position2 = position;
    
                while(position2 < sourceLength)
                {
                  if(sourceChars[position2] == '>') break;
                  position2++;
                }
                
                JspElement element = JspElement.parse(new String(sourceChars, position, position2 - position - 1));
                String key = element.getName();            
                
                // flushTemplateText treats pending text as ending one character before position,
                // so position is moved back to just after '<' while flushing and then restored.
                // page and taglib directives flush without writing, so the text around them merges
                // into one write.
                position -= 2;
                flushTemplateText(!(key.equals("page") || key.equals("taglib")));

                position += 2;
                
                if(key.equals("page"))
                {
                  processPageDirectives(element);
                  markAfterDirective();
                } 
                else if(key.equals("include"))
                {
                  // includeFile splices the file into the source and calls markAfterDirective
                  // itself, so scanning continues into the included text.
                  includeFile(element);
                }
                else if(key.equals("taglib"))
                {
                  handleTaglib(element);
                  markAfterDirective();
                }
                else
                {
                  throw new JSPCompilationException("Unknown <%@ %> tag: " + key, this, getPosition());
                }
              }
              else if(cp < sourceLength && sourceChars[cp] == '!')
              {
                // Template text before a declaration is written first, so the generated output
                // keeps page order.
                flushTemplateText(true);
                position++;
                position++;
                scanDeclaration();
              }
              else if(cp < sourceLength && sourceChars[cp] == '=')
              {
                flushTemplateText(true);
                position++;
                position++;
                scanExpression();
              }
              else
              {
                flushTemplateText(true);
                position++;
                scanScriptlet();
              }
            }
            else if(cp < sourceLength-5 && sourceChars[cp] == '!' && sourceChars[cp + 1] == '-' && sourceChars[cp + 2] == '-')
            {
              // Comment
              if(sourceChars[cp+3] == '#')
              {
                flushTemplateText(true);
                cp += 4;
                position = cp;
                // Reads characters until it matches '-', '-', '>' in sequence; a mismatch restarts
                // the match at the next character. On exit, position is just past the '>'.
                while(
                       (position != sourceLength) &&
                       ( 
                        (sourceChars[position++] != '-') ||
                        (
                         (position != sourceLength) && 
                         ( 
                          (sourceChars[position++] != '-') || 
                          (
                           (position != sourceLength) &&
                           (sourceChars[position++] != '>')
                          ) 
                         ) 
                        ) 
                       )
                      )
                {
                }
                lastPosition = position;

                // The directive text lies between "<!--#" and the closing "-->", which is three
                // characters long.
                JspElement element = JspElement.parse(new String(sourceChars, cp, position - 3 - cp));
                String key = element.getName().toLowerCase();  
  
                if(key.equals("include"))
                {
                  // A virtual include is resolved through a request dispatcher at run time, with
                  // relative names resolved against the current base URL. Output is flushed first,
                  // so earlier page output comes before the included output.
                  String filename = element.getAttribute("virtual");
                  
                  if(filename != null)
                  {
                    if(filename.startsWith("/"))
                    {
                    } 
                    else
                    {
                      filename = getBaseUrl().concat(filename);
                    }
                    String varName = "_dispatcher" + dispatcherCounter++;

                    bodyCode.append("\t\t\tout.flush();\n\t\t\tRequestDispatcher " + varName + " = application.getRequestDispatcher(\"" + filename + "\");\n");
                    bodyCode.append("\t\t\tif(" + varName + " != null) " + varName + ".include(request, response);\n");
                  }
                  else if((filename = element.getAttribute("file")) != null)
                  {
                    // A file include is fixed at compile time: a relative name is resolved against
                    // the page's directory and stored in a static File field, and the file is
                    // streamed at run time by the base class helper.
                    File includedFile = new File(filename);

                    if( ! includedFile.isAbsolute())
                    {
                      includedFile = new File(sourceFile.getParent() + File.separatorChar + includedFile.getPath());
                    }

                    String fieldName = "__file" + dispatcherCounter++;
                    
                    bodyCode.append("\t\t\tout.flush();\n");
                    textBuffer.append("\tprivate static final java.io.File " + fieldName + " = new java.io.File(\"" + escapeBackslashes(includedFile.getPath()) + "\");\n");
                    bodyCode.append("\t\t\tcom.norradex.http.OrionHttpJspPage.includeFile(application, " + fieldName + ", request, response);\n");
                  }
                }
                else if(key.equals("exec"))
                {
                  // A cgi path is run through a request dispatcher at run time, like a virtual
                  // include.
                  String filename = element.getAttribute("cgi");
                  
                  if(filename != null)
                  {
                    if(filename.startsWith("/"))
                    {
                    } 
                    else
                    {
                      filename = getBaseUrl().concat(filename);
                    }
                    String varName = "_dispatcher" + dispatcherCounter++;

                    bodyCode.append("out.flush();\nRequestDispatcher " + varName + " = application.getRequestDispatcher(\"" + filename + "\");\n");
                    bodyCode.append("if(" + varName + " != null) " + varName + ".include(request, response);\n");
                  }
                  else if((filename = element.getAttribute("cmd")) != null)
                  {
                    String command;

                    if(filename.indexOf(' ') >= 0)
                    {
                      command = filename.substring(0, filename.indexOf(' '));
                    }
                    else
                    {
                      command = filename;
                    }

                    File execedFile = new File(command);

                    if( ! execedFile.isAbsolute())
                    {
                      new File(sourceFile.getParent() + File.separatorChar + execedFile.getPath());
                    }

                    bodyCode.append("try { Runtime.getRuntime().exec(\"" + escapeBackslashes(command + filename.substring(command.length(), filename.length())) + "\"); } catch(Exception __jspE) {}\n");
                  }
                }
                else if(key.equals("echo"))
                {
                  // Each known variable name maps either to a constant appended to the static
                  // bytes now (document name, URI, modification time, server software, gateway
                  // interface) or to generated code that reads the request at run time.
                  // Unrecognized names produce no output.
                  String var = element.getAttribute("var");
                  
                  if(var != null)
                  {
                    if(var.equals("DOCUMENT_NAME"))
                    {
                      appendString(baseUri.substring(baseUri.lastIndexOf('/') + 1));
                    }
                    else if(var.equals("DOCUMENT_URI") || var.equals("SCRIPT_NAME"))
                    {
                      appendString(baseUri);
                    }
                    else if(var.equals("QUERY_STRING_UNESCAPED") || var.equals("QUERY_STRING"))
                    {
                      bodyCode.append("\t\t\t_tempString = request.getQueryString();\n");
                      bodyCode.append("\t\t\tif(_tempString != null) out.print(_tempString);\n");
                    }
                    else
                    {
                      if(var.equals("DATE_LOCAL"))
                      {
                        // The date format local is declared at the first use only; a later echo or
                        // flastmod reuses it.
                        if( ! dateFormatDeclared)
                        {
                          bodyCode.append("java.text.DateFormat __dateFormat = new java.text.SimpleDateFormat();\n");
                          dateFormatDeclared = true;
                        }

                        bodyCode.append("out.print(__dateFormat.format(new java.util.Date()));\n");
                      }
                      else if(var.equals("DATE_GMT"))
                      {
                        if( ! dateFormatDeclared)
                        {
                          dateFormatDeclared = true;
                          bodyCode.append("java.text.DateFormat __dateFormat = new SimpleDateFormat();\n");
                        }

                        // The format is switched to GMT for this one print and set back to the
                        // default zone, so a later local date echo prints local time.
                        bodyCode.append("__dateFormat.setTimeZone(GMT_TIMEZONE);\n");
                        bodyCode.append("out.print(__dateFormat.format(new java.util.Date()));\n");
                        bodyCode.append("__dateFormat.setTimeZone(java.util.TimeZone.getDefault());\n");
                      }
                      else if(var.equals("LAST_MODIFIED"))
                      {
                        // The page file's modification time is formatted at compile time and
                        // becomes part of the static text.
                        appendString(new Date(sourceFile.lastModified()).toString());
                      }
                      else if(var.equals("SERVER_SOFTWARE"))
                      {
                        appendString(ApplicationServer.SERVER_SOFTWARE);
                      }
                      else if(var.equals("SERVER_NAME"))
                      {
                        bodyCode.append("out.print(request.getServerName());\n");
                      }
                      else if(var.equals("GATEWAY_INTERFACE"))
                      {
                        appendString("CGI/1.1");
                      }
                      else if(var.equals("SERVER_PROTOCOL"))
                      {
                        bodyCode.append("out.print(request.getProtocol());\n");
                      }
                      else if(var.equals("SERVER_PORT"))
                      {
                        bodyCode.append("out.print(request.getServerPort());\n");
                      }
                      else if(var.equals("REQUEST_METHOD"))
                      {
                        bodyCode.append("out.print(request.getMethod());\n");
                      }
                      else if(var.equals("PATH_INFO"))
                      {
                        bodyCode.append("_tempString =request.getPathInfo();\n");
                        bodyCode.append("if(_tempString != null) out.print(_tempString);\n");
                      }
                      else if(var.equals("PATH_TRANSLATED"))
                      {
                        bodyCode.append("_tempString =request.getPathTranslated();\n");
                        bodyCode.append("if(_tempString != null) out.print(_tempString);\n");
                      }
                      else if(var.equals("REMOTE_HOST"))
                      {
                        bodyCode.append("out.print(request.getRemoteHost());\n");
                      }
                      else if(var.equals("REMOTE_ADDR"))
                      {
                        bodyCode.append("out.print(request.getRemoteAddr());\n");
                      }
                      else if(var.equals("AUTH_TYPE"))
                      {
                        bodyCode.append("_tempString = request.getAuthType();\n");
                        bodyCode.append("if(_tempString != null) out.print(_tempString);\n");
                      }
                      else if(var.equals("REMOTE_USER"))
                      {
                        bodyCode.append("_tempString = request.getRemoteUser();\n");
                        bodyCode.append("if(_tempString != null) out.print(_tempString);\n");
                      }
                      else if(var.equals("REMOTE_IDENT"))
                      {
                        // NYI
                      }
                      else if(var.equals("CONTENT_TYPE"))
                      {
                        bodyCode.append("_tempString =request.getContentType();\n");
                        bodyCode.append("if(_tempString != null) out.print(_tempString);\n");
                      }
                      else if(var.equals("CONTENT_LENGTH"))
                      {
                        bodyCode.append("out.print(request.getContentLength());\n");
                      }
                      else if(var.equals("HTTP_ACCEPT"))
                      {
                        bodyCode.append("_tempString =request.getHeader(\"accept\");\n");
                        bodyCode.append("if(_tempString != null) out.print(_tempString);\n");
                      }
                      else if(var.equals("HTTP_USER_AGENT"))
                      {
                        bodyCode.append("_tempString =request.getHeader(\"user-agent\");\n");
                        bodyCode.append("if(_tempString != null) out.print(_tempString);\n");
                      }
                    }
                  }
                }
                else if(key.equals("fsize") || key.equals("flastmod"))
                {
                  // The size or time is read at run time from a File fixed at compile time, and
                  // nothing is printed when the file does not exist.
                  File file = null;
                  String filename;

                  if((filename = element.getAttribute("virtual")) != null)
                  {
                    if(filename.startsWith("/"))
                    {
                    } 
                    else
                    {
                      filename = getBaseUrl().concat(filename);
                    }
                    file = new File(context.getRealPath(filename));
                  }
                  else if((filename = element.getAttribute("file")) != null)
                  {
                    file = new File(filename);
                  }
 
                  // A relative path is taken relative to the directory of the page file.
                  if(!file.isAbsolute())
                  {
                    file = new File(sourceFile.getParent() + File.separatorChar + file.getPath());
                  }

                  String fieldName = "__file" + dispatcherCounter++;
                  
                  textBuffer.append("\tprivate static final java.io.File " + fieldName + " = new java.io.File(\"" + escapeBackslashes(file.getPath()) + "\");\n");

                  if(key.equals("fsize"))
                  {
                    bodyCode.append("if(" + fieldName + ".exists()) out.print(" + fieldName + ".length());\n");
                  } 
                  else
                  {
                    if( ! dateFormatDeclared)
                    {
                      bodyCode.append("java.text.DateFormat __dateFormat = new java.text.SimpleDateFormat();\n");
                      dateFormatDeclared = true;
                    }
                    bodyCode.append("if(" + fieldName + ".exists()) out.print(__dateFormat.format(new java.util.Date(" + fieldName + ".lastModified())));\n");
                  }
                }
              } 
              else // scan raw html
              {
                // Scans the rest of a normal HTML comment up to "-->", compiling only embedded
                // "<%=" expressions. The comment text itself stays pending template text and is
                // flushed with them.
                position += 2;

                while(position < sourceLength)
                {
                  if(sourceChars[position - 2] == '-' && sourceChars[position - 1] == '-' && sourceChars[position] == '>')
                  {
                    break;
                  }

                  char ich = sourceChars[position++];

                  if(ich == '<')
                  {
                    int p = position;
              
                    // An expression inside the comment flushes the text before it and is printed
                    // at run time, so dynamic values can appear in HTML comments.
                    if(p < sourceLength-1 && sourceChars[p] == '%' && sourceChars[p + 1] == '=')
                    {
                      // Scan Expression
                      flushTemplateText(true);
                      position++; p++;
                      position++; p++;
                      scanExpression();
                    }
                  }
                }
              }
            } 
            else
            {
              // SGML
              position2 = position;
              // skipTag leaves position2 on the tag's closing '>', stepping over quoted values and
              // embedded "<%= %>" expressions, and the text between '<' and '>' is parsed as one
              // element.
              skipTag();

              String tagText = new String(sourceChars, position, position2 - position);  
              JspElement element = JspElement.parse(tagText); 
              String key = element.getName();

              if(justStarted && (element.getName().equals("?") || element.getName().equals("?xml")))
              {
                isPrecompiled = true;
              }

              justStarted = false;

              // A non-empty script element increases the depth and its end tag decreases it, never
              // below zero, so links written inside script blocks are not rewritten.
              if(key.length() > 0)
              {
                if ((key.charAt(0) == 's') || (key.charAt(0) == 'S'))
                {
                  if(key.equalsIgnoreCase("script") && ! element.isEmpty())
                  {
                    scriptDepth++;
                  }
                  else if(key.equalsIgnoreCase("/script") && scriptDepth>0)
                  {
                    scriptDepth--;
                  } 
                }
              }

              // A link gets the session id added when no JSP code or prefix appears in the tag,
              // rewriting is enabled for it (the page default not overridden by "false", or an
              // explicit "true"), and it is not inside a script block.
              if((key.equalsIgnoreCase("a") || key.equalsIgnoreCase("go")) &&
                 tagText.indexOf("<%") < 0 && tagText.indexOf(":") < 0 &&
                 ((urlEncode && !"false".equalsIgnoreCase(element.getAttribute("urlEncode"))) || (!urlEncode && "true".equalsIgnoreCase(element.getAttribute("urlEncode")))) && scriptDepth <= 0)
              {
                String href = element.getAttribute("href");

                // Fragment-only links such as "#top" are left alone; absolute links are rewritten
                // only when allowed or requested explicitly.
                if(href != null && urlEncode && !href.startsWith("#") &&
                   (href.indexOf(":") < 0 || allowAbsoluteUrls || ("true".equalsIgnoreCase(element.getAttribute("urlEncode")) && !href.startsWith("#"))))
                {
                  String postfix = null;

                  // The URL is split at the first '?' or '#', whichever comes earlier, so the
                  // session id goes before query and fragment. For example, "cart.jsp?id=3#top"
                  // gives href "cart.jsp" and postfix "?id=3#top".
                  int idx = href.indexOf('#');
                  int idx2 = href.indexOf('?');

                  if(idx2 >= 0 && idx < 0) idx = idx2;
                  if(idx2 >= 0 && idx2 < idx) idx = idx2;

                  if(idx > 0)
                  {
                    postfix = href.substring(idx);
                    href = href.substring(0, idx);
                  }
                  // Pending text is added to byteOutput without a write, so the rebuilt tag start
                  // that follows lands in the same static range.
                  flushTemplateText(false);
                  markAfterDirective();

                  // The tag is rebuilt without its href and urlEncode attributes, with the other
                  // attribute values placed in double quotes, and ends in an open href=" for the
                  // URL.
                  CharString cb = new CharString(200);

                  cb.append('<');
                  cb.append(element.getName());

                  for(Iterator i=element.getAttributes();i.hasNext();)
                  {
                    Map.Entry entry = (Map.Entry) i.next();
                    String name = (String) entry.getKey();

                    if(name.equalsIgnoreCase("href") || name.equalsIgnoreCase("urlEncode")) continue;

                    cb.append(' ');
                    cb.append(name);
                    cb.append("=\"");
                    cb.append((String) entry.getValue());
                    cb.append('"');
                  }      

                  // Add a trailing slash when no '/' follows the ':'
                  int pos = href.indexOf(':');
                  if(pos >= 0 && href.indexOf('/', pos+1) < 0) href = href.concat("/");

                  cb.append(" href=\"");
                  cb.append(href);
                  // The rebuilt start of the tag goes into the static bytes, and
                  // flushStaticContent then emits its write before the generated session-id code,
                  // keeping output order.
                  appendString(cb.toString());

                  flushStaticContent();

                  // When the page does not create sessions, the generated code fetches an existing
                  // session without creating one, and no id is added if there is none.
                  if(!createSession)
                    bodyCode.append("session = request.getSession(false);\n");                                    

                  if(generateComments)
                  {
                    bodyCode.append("\tif(session != null && !request.isRequestedSessionIdFromCookie()) { out.write(\";jsessionid=\"); out.write(session.getId()); }\n");
                  }
                  else
                  {
                    // Outside body content, write through __coreOut while out is still the core writer.

                    bodyCode.append("\tif(session != null)\n\t{\n");

                    // At top level the core writer is used directly while out is still that
                    // writer; inside a body, the id must go to the current out.
                    if(bodyContentDepth == 0)
                    {
                      bodyCode.append("\t\tif(out == __coreOut) com.norradex.http.OrionHttpJspPage.writeURLEncoding(request, __coreOut, session);\n\t\telse\n");
                    }

                    bodyCode.append("\t\t\tcom.norradex.http.OrionHttpJspPage.writeURLEncoding(request, out, session);\n\t\t}\n");
                  }

                  // Query and fragment text and the closing quote follow the session id, giving
                  // for example href="cart.jsp;jsessionid=…?id=3".
                  if(postfix != null) appendString(postfix);
                  appendString("\"");
                  
                  // Attributes that the element kept outside its name/value map are copied back
                  // verbatim.
                  Iterator extraAttributes = element.getExtraAttributes();

                  if(extraAttributes.hasNext())
                  {
                    CharString cb2 = new CharString(200);

                    while(extraAttributes.hasNext())
                    {
                      cb2.append(' ');
                      cb2.append((String) extraAttributes.next());
                    }

                    appendString(cb2.toString());
                  }

                  // Leaving lastPosition on the closing '>' (or on the '/' of "/>") makes the
                  // tag's own ending flow out as ordinary template text.
                  if(sourceChars[position2 - 1] == '/') position2--;
                  lastPosition = position2;
                }
              }
              else if(key.toLowerCase().equals("form") && tagText.indexOf("<%") < 0 && tagText.indexOf(":") < 0 &&
                   ((urlEncode && !"false".equalsIgnoreCase(element.getAttribute("urlEncode"))) || (!urlEncode && "true".equalsIgnoreCase(element.getAttribute("urlEncode")))) && scriptDepth <= 0)
              {
                // Forms are handled like links, using the action attribute, and only a "://"-style
                // scheme marks an action as absolute.
                String action;

                if((action = element.getAttribute("action")) != null && 
                   (action.indexOf(":/") < 0 || allowAbsoluteUrls || "true".equalsIgnoreCase(element.getAttribute("urlEncode"))))
                {
                  String postfix = null;

                  int idx = action.indexOf('#');
                  int idx2 = action.indexOf('?');

                  if(idx2 >= 0 && idx < 0) idx = idx2;
                  if(idx2 >= 0 && idx2 < idx) idx = idx2;

                  if(idx > 0)
                  {
                    postfix = action.substring(idx);
                    action = action.substring(0, idx);
                  }
                  flushTemplateText(false);
                  markAfterDirective();

                  CharString cb = new CharString(200);

                  cb.append("<");
                  cb.append(element.getName());

                  for(Iterator i=element.getAttributes();i.hasNext();)
                  {
                    Map.Entry entry = (Map.Entry) i.next();
                    String name = (String) entry.getKey();

                    if(name.equalsIgnoreCase("action") || name.equalsIgnoreCase("urlEncode")) continue;

                    cb.append(' ');
                    cb.append(name);
                    cb.append("=\"");
                    cb.append((String) entry.getValue());
                    cb.append('"');
                  }      

                  // Add a trailing slash when no '/' follows the ':'
                  int pos = action.indexOf(':');
                  if(pos >= 0 && action.indexOf('/', pos+1) < 0) action = action.concat("/");

                  cb.append(" action=\"");
                  cb.append(action);
                  appendString(cb.toString());

                  flushStaticContent();

                  if(!createSession)
                  {
                    bodyCode.append("session = request.getSession(false);\n");                                    
                  }
                  
                  if(generateComments)
                  {
                    bodyCode.append("\tif(session != null && !request.isRequestedSessionIdFromCookie()) { out.write(\";jsessionid=\"); out.write(session.getId()); }\n");
                  }
                  else
                  {
                    // Inside a form tag the id is always written through out, whatever the current
                    // body depth.
                    bodyCode.append("\tif(session != null) { com.norradex.http.OrionHttpJspPage.writeURLEncoding(request, out, session); }\n");
                  }

                  if(postfix != null) appendString(postfix);
                  appendString("\"");
                  
                  Iterator extraAttributes = element.getExtraAttributes();

                  if(extraAttributes.hasNext())
                  {
                    CharString cb2 = new CharString(200);

                    while(extraAttributes.hasNext())
                    {
                      cb2.append(' ');
                      cb2.append((String) extraAttributes.next());
                    }

                    appendString(cb2.toString());
                  }

                  if(sourceChars[position2 - 1] == '/')
                  {
                    position2--;
                  }

                  lastPosition = position2;
                }
              }
              else if(key.equals("jsp:useBean"))
              {
                processUseBean(element);
              }
              else if(key.equals("jsp:plugin"))
              {
                flushTemplateText(true);
                emitPluginTag(element);
                markAfterDirective();
              }
              else if(key.equals("jsp:include"))
              {
                // The page attribute is converted as a String expression, so it can be a literal
                // or "<%= %>"; child jsp:param tags are appended to it as a query string.
                String page = element.getAttributeNoTrim("page");
                
                if(page != null) page = page.trim();

                if(page != null)
                {
                  flushTemplateText(true);
                  page = attributeToJavaExpression(page, true, "java.lang.String", stringClass == null ? (stringClass=loadClass("java.lang.String")) : stringClass);

                  if( ! element.isEmpty()) page = buildForwardUrl(element, "jsp:include", "/jsp:include", page, "jsp:param");

                  bodyCode.append("\t\t\tpageContext.include(" + page + ");\n");

                  markAfterDirective();
                }
                else throw new JSPCompilationException("jsp:include tag with missing 'page' attribute", this, getPosition());
              }
              else if(key.equals("jsp:forward"))
              {
                flushTemplateText(true);
                String page = element.getAttributeNoTrim("page");

                if(page == null) throw new JSPCompilationException("jsp:forward tag with missing 'page' attribute", this, getPosition());

                page = page.trim();

                // A dynamic target or one with parameters is forwarded through the page context. A
                // plain literal is resolved now against the page directory and goes to a
                // dispatcher that throws at run time if the resource is missing.
                if( (page.startsWith("<%=") && page.endsWith("%>")) || ! element.isEmpty() )
                {
                  page = attributeToJavaExpression(page, true, "java.lang.String", stringClass == null ? (stringClass=loadClass("java.lang.String")) : stringClass);

                  if( ! element.isEmpty()) page = buildForwardUrl(element, "jsp:forward", "/jsp:forward", page, "jsp:param");

                  if(page.endsWith(";")) throw new JSPCompilationException("Illegal trailing ';' in <%= %> statement", this, getPosition());
                  
                  // Buffered output is discarded before forwarding, so the target's response is
                  // not preceded by this page's partial output.
                  bodyCode.append("\t\t\tout.clear();\n");
                  bodyCode.append("\t\t\tpageContext.forward(" + page + ");\n");
                }
                else 
                {
                  // Can handle static name only, so convert to absolute
                  // if not already absolute

                  if( ! page.startsWith("/"))
                  {
                    page = (baseUri.substring(0, baseUri.lastIndexOf('/')+1)).concat(page);
                  }

                  String varName = "_dispatcher" + dispatcherCounter++;

                  bodyCode.append("\t\t\tout.clear();\n");
                  bodyCode.append("\t\t\tRequestDispatcher " + varName + " = application.getRequestDispatcher(\"" + page + "\");\n");
                  bodyCode.append("\t\t\tif(" + varName + " == null) throw new IllegalArgumentException(\"Resource " + page + " not found\");\n");
                  bodyCode.append("\t\t\t" + varName + ".forward(request, response);\n");
                }
                
                // Wrapping the return in "if(true)" keeps the code generated after it reachable,
                // which the Java compiler requires, while still ending the page after a forward.
                bodyCode.append("\t\t\tif(true)\n\t\t\t{\n\t\t\t\tout.close();\n\t\t\t\treturn;\n\t\t\t}\n");
                
                markAfterDirective();                }
              else if(key.equals("jsp:request"))
              {
                // include flushes the output before dispatching, while forward clears it; a
                // relative target is resolved against the current base URL at compile time.
                boolean include = true;
                
                flushTemplateText(true);
                
                String page;

                if((page = element.getAttributeNoTrim("include")) == null)
                {
                  include = false;

                  if((page = element.getAttributeNoTrim("forward")) == null)
                  {
                    throw new JSPCompilationException("jsp:request tag with missing 'include'/'forward' attribute", this, getPosition());
                  }

                  page = page.trim();
                }

                if(!page.startsWith("/"))
                {
                  page = getBaseUrl().concat(page);
                }

                String varName = "_dispatcher" + dispatcherCounter++;

                if(include)
                {
                  bodyCode.append("out.flush();\n");
                } 
                else
                {
                  bodyCode.append("out.clear();\n");
                }

                bodyCode.append("RequestDispatcher " + varName + " = application.getRequestDispatcher(\"" + page + "\");\n");
                bodyCode.append("if(" + varName + " != null) " + varName + "." + (include ? "include" : "forward") + "(request, response);\n");

                markAfterDirective();
              }                
              else if(key.equals("/jsp:useBean"))
              {
                flushTemplateText(true);
                // endUseBean closes the blocks left open by a jsp:useBean that had a body.
                endUseBean();
                markAfterDirective();
              }
              else if(key.equals("jsp:directive.page"))
              {
                // The XML page directive is handled like "<%@ page %>", and flushing without
                // writing lets the text around it merge into one write.
                flushTemplateText(false);
                processPageDirectives(element);
                markAfterDirective();
              }
              else if(key.equals("jsp:declaration"))
              {
                flushTemplateText(true);
                parseDeclaration(element);
                markAfterDirective();
              }
              else if(key.equals("jsp:expression") || key.equals("jsp:expr"))
              {
                flushTemplateText(true);
                emitExpression(element);
                markAfterDirective();
              }
              else if(key.equals("jsp:directive.include"))
              {
                flushTemplateText(true);
                includeFile(element);
              }
              else if(key.equals("jsp:directive.taglib"))
              {
                flushTemplateText(false);
                handleTaglib(element);
                markAfterDirective();
              }
              else if(key.equals("jsp:scriptlet"))
              {
                flushTemplateText(true);
                processScriptlet(element);
                markAfterDirective();
              }                
              else if(key.equals("orion:display"))
              {
                flushTemplateText(true);
                handleDisplayTag(element);
              }
              else if(key.equals("jsp:getProperty"))
              {
                flushTemplateText(true);
                handleGetProperty(element);
              }
              else if(key.equals("orion:loop"))
              {
                flushTemplateText(true);
                handleLoop(element);
              }
              else if(key.equals("/orion:loop"))
              {
                flushTemplateText(true);
                processLoopEnd(element);
              }
              else if(key.equals("orion:includeIf"))
              {
                flushTemplateText(true);
                handleConditionalTag(element, true);
              }
              else if(key.equals("orion:excludeIf"))
              {
                flushTemplateText(true);
                handleConditionalTag(element, false);
              }
              else if(key.equals("/orion:includeIf") || key.equals("/orion:excludeif"))
              {
                flushTemplateText(true);
                endConditional(key.equals("/orion:includeif"));
              }
              else if(key.equals("orion:setOnCreate"))
              {
                flushTemplateText(false);
                processSetOnCreate(element);
              }
              else if(key.equals("jsp:setProperty"))
              {
                flushTemplateText(false);
                processSetProperty(element);
              }
              else if(key.equals("jsp:root"))
              {
                flushTemplateText(false);

                isPrecompiled = true;
                markAfterDirective();
              }
              else if(key.equals("/jsp:root"))
              {
                flushTemplateText(false);
                markAfterDirective();
              }
              else if(key.indexOf(':') > 0)
              {
                // Might be taglib
                int cn = key.indexOf(':');
                // A prefixed element name is split into library prefix and tag name. A leading '/'
                // on the prefix marks an end tag, as in "/c:forEach".
                String lib = key.substring(0, cn);
                String tagName = key.substring(cn+1);

                boolean startTag = true;

                if(lib.startsWith("/"))
                {
                  lib = lib.substring(1);
                  startTag = false;
                }

                TagLibraryArchive taglib = null;
                TagInfo tag = null;
                
                // An unknown prefix is not an error, because the element is treated as ordinary
                // markup; only a known library without the tag is rejected.
                if(tagLibraries != null) taglib = (TagLibraryArchive) tagLibraries.get(lib);
                if(taglib == null) tag = null; else tag = taglib.getTag(tagName);

                if(tag == null)
                {
                  if(taglib != null)
                  {
                    // We did find a taglib, but not the tag
                    StringBuffer msg = new StringBuffer();
                    msg.append("No tag named '" + tagName + "' found in tag-library " + taglib.getURI());

                    boolean first = true;

                    if(taglib.getTags() != null)
                    {
                      for(int i=0;i<taglib.getTags().length;i++)
                      {
                        if(first)
                        {
                          msg.append(", found tags were: ");
                        }
                        else msg.append(", ");

                        first = false;

                        msg.append(taglib.getTags()[i].getTagName());
                      }
                    }
                    
                    throw new JSPCompilationException(msg.toString(), this, getPosition());
                  }

                  // Plain markup: position moves just past the '<' and the tag remains part of the
                  // pending template text.
                  position++;
                  position2 = position;
                }
                else
                {
                  // Check if class is loadable.
                  try
                  {
                    // Loading the tag class with the library's class loader catches a missing or
                    // broken class at compile time, with the loader's message attached.
                    Class.forName(tag.getTagClassName(), true, taglib.getClassLoader());
                  }
                  catch(Throwable t)
                  {
                    throw new JSPCompilationException("Tag class " + tag.getTagClassName() + " not found" + (t.getMessage() == null ? "" : (": " + t.getMessage())), this, getPosition());
                  }
                  
                  flushTemplateText(true);
                  
                  if(!startTag)
                    endCustomTag(taglib, element, tag, false);
                  else
                    generateTag(taglib, element, tag, lib);
                  
                  markAfterDirective();
                }
              }
              else if(key.equals("servlet"))
              {
                // A servlet tag includes a named servlet through getNamedDispatcher, and its param
                // children are appended as a query string.
                String name = element.getAttributeNoTrim("name");
                
                if(name != null)
                {
                  name = name.trim();
                  
                  flushTemplateText(true);
                  bodyCode.append("\t\t\tout.flush();\n");

                  name = attributeToJavaExpression(name, true, "java.lang.String", stringClass == null ? (stringClass=loadClass("java.lang.String")) : stringClass);

                  if( ! element.isEmpty()) name = buildForwardUrl(element, "servlet", "/servlet", name, "param");

                  String varName = "_dispatcher" + dispatcherCounter++;
  
                  bodyCode.append("\t\t\tRequestDispatcher " + varName + " = application.getNamedDispatcher(" + name + ");\n");
                  bodyCode.append("\t\t\tif(" + varName + " != null) " + varName + ".include(request, response);\n");
                  
                  markAfterDirective();
                }
                else
                {
                  throw new JSPCompilationException("<servlet> tag with missing name attribute", this, getPosition());
                }
              }
              else
              {
                // Any other tag stays template text; advancing one character lets the scan look
                // for JSP constructs inside the tag text.
                position++;
                position2 = position;
              }
            }
          }
        }
      }

      // flushTemplateText takes pending text as ending one before position, so setting position
      // one past the logical length makes the final flush include the last character.
      position = sourceLength + 1;

      flushTemplateText(true);

      // Unclosed constructs are reported after the last text is flushed; stepping position back
      // puts the reported position at the end of the page.
      if(includeIfDepth != 0)
      {
        position--;
        throw new JSPCompilationException("Unclosed orion:includeIf/orion:excludeIf tag", this, getPosition());
      }

      if(loopInfoStack.size() != 0)
      {
        position--;
        throw new JSPCompilationException("Unclosed orion:loop tag", this, getPosition());
      }

      if(beanStack.size() != 0)
      {
        position--;
        throw new JSPCompilationException("Unclosed jsp:useBean tag", this, getPosition());        
      }

      // The class is assembled in a fixed order: imports, class header, fields, tag release
      // method, getServletInfo, then the service method with locals, the try block holding pool
      // setup, init code and body, and the catch and finally blocks.
      CharString classCode = new CharString(4000);

      for(int i=0;i<importedPackages.size();i++)
      {
        classCode.append("import " + importedPackages.get(i) + ";\n");
      }

      classCode.append("\npublic class " + pageClassName + " extends " + (superClassName == null ? "com.norradex.http.OrionHttpJspPage" : superClassName) + (threadSafe ? "" : " implements javax.servlet.SingleThreadModel") + "\n" + "{\n");

      classCode.append(textBuffer.toString());

      // With a custom superclass, config and application are private fields filled on the first
      // request, because the default base class is not there to provide them.
      if(superClassName != null)
      {
        classCode.append("\tprivate ServletConfig config;\n\tprivate ServletContext application;\n\n");
      }

      if(headerBytes != null)
      {
        // __releaseTags releases every pooled tag instance while holding the page lock, so it
        // cannot interleave with a request taking instances from the pools.
        classCode.append("\n\tpublic void __releaseTags()\n\t{\n\t\tsynchronized(this)\n\t\t{\n" + headerBytes + "\t\t}\n" + "\t}\n");
      }

      if(className != null)
      {
        classCode.append("\n\tpublic String getServletInfo()\n\t{\n\t\treturn \"" + escapeJavaString(new CharString(className)) + "\";\n" + "\t}\n");
      }

      // A content type from the page directive takes precedence; otherwise getContentType chooses
      // HTML or XML plus a charset.
      classCode.append("\n\tpublic void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException\n\t{\n\t\tString _tempString;\n\t\tjava.lang.Object __tempVar;\n\t\tresponse.setContentType(\"" + (contentType == null ? getContentType() : contentType) + "\");\n");
      
      if(superClassName != null)
      {
        classCode.append("\t\tif(this.config == null)\n\t\t{\n\t\t\tthis.config = this.getServletConfig();\n\t\t\tthis.application = config.getServletContext();\n\t\t}\n\n");
      }

      classCode.append("\t\tHttpSession session;\n\t\t" + pageClassName + " page = this;\n");

      if(createSession || generateLineNumbers) classCode.append("\t\tsession = request.getSession(true);\n");

      // The page context arguments carry the error page, whether a session is needed, the buffer
      // size and the autoFlush setting collected from the directives.
      classCode.append("\t\tPageContext pageContext = " + (generateComments ? "JspFactory.getDefaultFactory()" : "com.norradex.http.OrionHttpJspPage.__jspFactory") + ".getPageContext(this, request, response, " + (errorPage == null ? "null" : "\"" + errorPage + "\"") + ", " + (createSession || generateLineNumbers) + ", " + bufferSize + ", " + autoFlush + ");\n");

      OrionHttpJspPage.initJspFactory();

      // __coreOut is the page writer typed for direct byte writes, and out starts as the same
      // object until a body tag pushes a body content.
      if(!generateComments)
        classCode.append("\t\tcom.dorbevel.server.http.DorbevelJSPWriter __coreOut = (com.dorbevel.server.http.DorbevelJSPWriter)pageContext.getOut();\n\t\tJspWriter out = __coreOut;\n");
      else
        classCode.append("\t\tJspWriter out = pageContext.getOut();\n");

      if(isErrorPage) classCode.append("Throwable exception = (Throwable)request.getAttribute(\"" + "javax.servlet.jsp.jspException" + "\");\n");

      classCode.append("\t\tint __tempInt;\n");
      // attrBuffer is added after the standard locals, so tag variables and scripting variables
      // are declared before the try block that uses them.
      classCode.append(attrBuffer.toString());

      classCode.append("\t\ttry\n\t\t{\n");

      // Tag instances are taken from their pools under the page lock, because the pool arrays and
      // counters are fields shared by concurrent requests.
      if(poolGetCode != null)
        classCode.append("\t\tsynchronized(this)\n\t\t{\n" + poolGetCode.toString() + "\t\t}\n");

      classCode.append(initBuffer.toString());
      shiftLineOffsets(countNewlines(classCode, 0));
      classCode.append(bodyCode.toString());

      // Exceptions clear the buffered output and go to handlePageException, which uses the error
      // page; the finally block always closes out and releases the page context.
      classCode.append("\t\t}\n\t\tcatch(Exception __jspE2)\n\t\t{\n\t\t\tout.clearBuffer();\n\t\t\tpageContext.handlePageException(__jspE2);\n\t\t}\n\t\tfinally\n\t\t{\n\t\t\tout.close();\n\t\t\t" + (generateComments ? "JspFactory.getDefaultFactory()" : "com.norradex.http.OrionHttpJspPage.__jspFactory") + ".releasePageContext(pageContext);\n");

      if(epilogBytes != null) classCode.append("\t\tsynchronized(this)\n\t\t{\n" + epilogBytes.toString() + "\t\t}\n");

      classCode.append(paramBuffer.toString());

      classCode.append("\t\t}\n");
      classCode.append("\t}\n}");

      ByteString bytes = escapeNonAscii(classCode);

      if(generateComments)
      {
        String fileName = baseUri.replace('/', File.separatorChar);
  
        boolean storeSourceByClassname = context instanceof WebAppContext && ((WebAppContext)context).getSite() instanceof WebAppConfig2 ? ((WebAppConfig2)((WebAppContext)context).getSite()).isStoreSourceByClassname() : false;
        
        // In comment mode the generated source is saved under the context root directory, named by
        // class or by page path, and any failure while writing it is ignored.
        File out = context.getRootDirectory() == null ? null : new File(context.getRootDirectory().getPath() + (storeSourceByClassname ? pageClassName : fileName) + ".java");

        try 
        { 
          if(out != null)
          {
            IOUtils.createParentDirectories(out);
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(bytes.data, bytes.offset, bytes.length);
            fos.close(); 
          }
        } 
        catch(Throwable t) {}
      }

      // The first returned entry is used as the page's main class.
      Collection classBytes = compileJsp(bytes); 
      
      Map otherClasses = null;

      byte[] mainClass = ((NamedBytes)classBytes.iterator().next()).getBytes();

      // When the compile yields more than one class, all of them, main class included, are kept
      // under resource paths such as "pkg/Page$1.class".
      if(classBytes.size() > 1)
      {
        otherClasses = new HashMap();

        for(Iterator i=classBytes.iterator();i.hasNext();)
        {
          NamedBytes nb = (NamedBytes) i.next();
          otherClasses.put(nb.getName().replace('.', '/').concat(".class"), nb.getBytes());
        }
      }

      // The extends target must be resolvable, must implement HttpJspPage and Servlet, and is
      // recorded as a dependency when it has a modification time.
      if(superClassName != null)
      {
        JSPBeanInfo bi = context.getJspBeanInfo(superClassName, superClassName, importedPackages);

        if(bi == null) throw new JSPCompilationException("Superclass of the JSP page not found, invalid extends attribute", this, -1);        
        if(bi.lastModified > 0) registerBean(bi);
        if( ! (httpJspPageClass != null ? httpJspPageClass : (httpJspPageClass=loadClass("javax.servlet.jsp.HttpJspPage")) ).isAssignableFrom(bi.beanClass))
        {
          throw new JSPCompilationException("Superclass of the JSP page does not implement HttpJspPage, invalid extends attribute", this, -1);
        }
        else if ( ! (servletClass != null ? servletClass : (servletClass=loadClass("javax.servlet.Servlet")) ).isAssignableFrom(bi.beanClass))
        {
          throw new JSPCompilationException("Superclass of the JSP page does not implement Servlet, invalid extends attribute", this, -1);
        }
      }

      try
      {
        byte[] outputBytes = byteOutput.toByteArray();

  
        // The page file is added last, so it follows included files and tag libraries in the
        // dependency list.
        if(sourceFile != null) fileDependencies.add(new FileDependency(sourceFile));

        JSPBeanInfo[] dependsBeans = getBeanInfos();
  
        FileDependency[] dependFiles = (FileDependency[])fileDependencies.toArray(new FileDependency[fileDependencies.size()]);  
  
        // A null array stands for no dependencies, both when tracking is off and when nothing was
        // recorded.
        if( ! trackBeanDependencies) 
        {
          dependsBeans = null;
        }
        else if(dependsBeans.length == 0) dependsBeans = null;
        if( ! trackFileDependencies) dependFiles = null;
        else if(dependFiles.length == 0) dependFiles = null;
  
        // A page object is produced only for a web application context; other contexts fall
        // through to the null return.
        if(context instanceof WebAppContext)

          return new JSPPage((WebAppContext)context, 
                              pageClassName, 
                              dependsBeans,
                              dependFiles,
                              servletDescriptor,
                              outputBytes,
                              mainClass,
                              classPathEntries,
                              baseUri,
                              lineMap,
                              otherClasses);
      }
      catch(Exception e)
      {
        // Failures while building the page object are reported as compilation errors naming the
        // page URI and the exception class.
        throw new JSPCompilationException("Error compiling " + baseUri + ": " + e.getClass().getName() + " (" + e.getMessage() + ")", this, -1);
      }
      
      return null;
    }
    finally
    {
      CompilingClassLoader.setThreadCompiler(oldThreadCompiler);
      
      // Throwing here replaces any return value or exception from the try block, so a
      // dependent-class failure always decides the outcome.
      if(compileErrorMessage != null)
      {
          throw new JSPCompilationException(compileErrorMessage, this, -1);
      }
    }
  }

   public JSPBeanInfo[] getBeanInfos() {
      // Returns a new array snapshot, so later registrations do not change an array already handed
      // out.
      return (JSPBeanInfo[])this.beanInfos.toArray(new JSPBeanInfo[this.beanInfos.size()]);
   }

   private boolean isExpressionTag(String text) {
      // Callers pass trimmed text, so "<%= x %>" qualifies but " <%= x %>" would not.
      return text.startsWith("<%=") && text.endsWith("%>");
   }

   private void appendBytes(byte[] bytes) {
      this.byteOutput.append(new ByteString(bytes, 0, bytes.length));
   }

   private void appendString(String text) throws JSPCompilationException {
      // Text is encoded with the page encoding, or the platform default when none is set, and
      // joins the template bytes so that it is written with the surrounding text.
      try {
         if (this.encoding != null) {
            this.appendBytes(text.getBytes(this.encoding));
         } else {
            this.appendBytes(text.getBytes());
         }

      } catch (UnsupportedEncodingException e) {
         throw new JSPCompilationException("Unsupported character encoding: " + this.encoding, this, this.getPosition());
      }
   }

   public String buildForwardUrl(JspElement element, String tagName, String endTagName, String url, String paramTagName) throws JSPCompilationException {
      // Walks the following tags with nextTag until the end tag, appending each parameter tag as
      // "name=value" to the Java expression for the URL. The first parameter adds '?' and later
      // ones '&'; reaching the end of input first is an error.
      while(true) {
         if (!element.getTagName().equals(endTagName)) {
            if (element.getTagName().equals(paramTagName)) {
               String name = element.getAttribute("name");
               String value = element.getAttribute("value");
               if (name == null) {
                  throw new JSPCompilationException("jsp:param tag with missing name attribute", this, this.getPosition());
               }

               if (value == null) {
                  throw new JSPCompilationException("jsp:param tag with missing name attribute", this, this.getPosition());
               }

               String prefix;
               // url is Java source. When it ends in a string literal, the separator is merged
               // into that literal; otherwise string concatenation is used. For example,
               // "\"/a.jsp\"" plus x=1 gives "/a.jsp?" + "x=" + "1".
               if (url.indexOf("?") >= 0) {
                  if (url.endsWith("\"")) {
                     prefix = url.substring(0, url.length() - 1) + "&\" + \n";
                  } else {
                     prefix = url + " + \"&\" + \n";
                  }
               } else if (url.endsWith("\"")) {
                  prefix = url.substring(0, url.length() - 1) + "?\" + \n";
               } else {
                  prefix = url + " + \"?\" + \n";
               }

               prefix = prefix + '"' + name + "=\" + ";
               url = prefix + this.attributeToJavaExpression(value, true, "java.lang.String", String.class);
            }

            // Non-parameter tags between the start and end tags are skipped.
            element = this.nextTag();
            if (element != null) {
               continue;
            }

            throw new JSPCompilationException("Unclosed <" + tagName + " ...> tag", this, this.getPosition());
         }

         return url;
      }
   }

   private void addPosition(int first, int second, int third, boolean flag) {
      // Starts with room for three triples and doubles when full; for example, the fourth entry
      // grows the array from 9 to 18 ints.
      if (this.lineMap == null) {
         this.lineMap = new int[9];
      }

      if (this.lineCount2 >= this.lineMap.length / 3) {
         int[] grown = new int[this.lineMap.length * 2];
         System.arraycopy(this.lineMap, 0, grown, 0, this.lineMap.length);
         this.lineMap = grown;
      }

      // each entry takes three ints; the flag is kept in the sign bit of the third
      this.lineMap[this.lineCount2 * 3] = first;
      this.lineMap[this.lineCount2 * 3 + 1] = second;
      this.lineMap[this.lineCount2 * 3 + 2] = third + (flag ? Integer.MIN_VALUE : 0);
      ++this.lineCount2;
   }

   /**
    * Converts ClassNotFoundException into NoClassDefFoundError, so the lazy class caches can be
    * filled from expressions and static initializers without handling a checked exception.
    */
   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   private Collection compileJsp(ByteString source) throws JSPCompilationException {
      // Compiles the generated source with the application's compiler. The class path is the
      // context path plus each tag library archive, and tag library class loaders are added when
      // configured. Compiler output is captured, and a compile failure is mapped back to page
      // positions through getJspPath.
      Map options = new HashMap();
      String classPath = this.context.getContextPath();
      if (this.tagLibraries != null) {
         Iterator archives = this.tagLibraries.values().iterator();

         while(archives.hasNext()) {
            TagLibraryArchive archive = (TagLibraryArchive)archives.next();
            File archiveFile = archive.getArchiveFile();
            if (archiveFile != null) {
               try {
                  // An archive whose canonical path cannot be resolved is left off the class path
                  // instead of failing the compile.
                  String canonicalPath = archiveFile.getCanonicalPath();
                  classPath = classPath + File.pathSeparatorChar + canonicalPath;
               } catch (IOException e) {
                  // an unresolvable archive is left out of the class path
               }
            }
         }
      }

      options.put("classpath", classPath);
      options.put("classLoader", this.context.getClassLoader());
      ByteArrayOutputStream compilerOutput = new ByteArrayOutputStream();
      // The application server is reached only through a web application context; other contexts
      // get null here.
      ApplicationServer server = this.context instanceof WebAppContext ? ((WebAppContext)this.context).messageFilter.serverHolder.getApplicationServer() : null;

      ArrayList sources = new ArrayList();
      sources.add(new SourceFile(this.pageClassName, source));
      boolean useTagLibraryLoaders;
      boolean exclusive;

      try {
         useTagLibraryLoaders = this.context.getAppConfig().usesTagLibraryLoaders();
         exclusive = this.context.getAppConfig().isExclusive();
      } catch (InstantiationException e) {
         throw new JSPCompilationException(e.getMessage(), this, -1);
      }

      if (useTagLibraryLoaders && this.tagLibraries != null) {
         ArrayList additionalLoaders = null;
         Iterator archives = this.tagLibraries.values().iterator();

         while(archives.hasNext()) {
            TagLibraryArchive archive = (TagLibraryArchive)archives.next();
            // Only loaders different from the context's own loader are added, since the context
            // loader is already passed as the classLoader option.
            if (archive.getClassLoader() != this.context.getClassLoader()) {
               if (additionalLoaders == null) {
                  additionalLoaders = new ArrayList();
               }

               additionalLoaders.add(archive.getClassLoader());
            }
         }

         if (additionalLoaders != null) {
            options.put("additionalLoaders", additionalLoaders);
         }
      }

      // In exclusive mode the compile runs inside begin/endExclusive, and the finally block always
      // ends it.
      if (exclusive && server != null) {
         server.beginExclusive();
      }

      // Output printed during the compile goes into compilerOutput, so compiler messages can be
      // attached to the error; the previous stream is restored in finally.
      PrintStream previousOutput = server.redirectOutput(new PrintStream(compilerOutput, true));
      options.put("hasAdapters", Boolean.TRUE);
      // Options keyed by the class name make the compiler report the page's path, and let a
      // resolver built on this compiler translate generated positions.
      options.put(this.pageClassName + ":overridingFileName", this.getCanonicalPagePath());
      options.put(this.pageClassName + ":fileInformationAdapter", new PageOffsetResolver(this));

      Throwable failure;
      try {
         return this.context.getAppConfig().compile(sources, options);
      } catch (CompilationException e) {
         // Captured compiler output is mapped back to page lines through a temporary JSPPage
         // carrying the line map, and the mapped text is added to the exception message.
         byte[] outputBytes = compilerOutput.toByteArray();
         String output = new String(outputBytes);
         JSPPage page = new JSPPage(this.context instanceof WebAppContext ? (WebAppContext)this.context : null, this.pageClassName, null, null, null, null, null, null, this.baseUri, this.lineMap, null);
         String details = this.context.getJspPath(output, page);
         throw new JSPCompilationException(e.getMessage() + "\n" + details, this, -1);
      } catch (Throwable e) {
         failure = e;
         if (server != null) {
            server.restoreOutput(previousOutput);
         }

         boolean traceErrors = (new File("..\\emd-ejb.jar")).exists();
         if (traceErrors) {
            failure.printStackTrace(ApplicationServer.getErrorStream());
         }
      } finally {
         if (server != null) {
            server.restoreOutput(previousOutput);
         }

         if (exclusive && server != null) {
            server.endExclusive();
         }

      }

      throw new JSPCompilationException("Compiler error: " + failure.getMessage(), this, -1);
   }

   private void scanScriptlet() throws JSPCompilationException {
      // Makes sure position2 starts after position, then moves it until it sits on the '>' of the
      // closing "%>".
      if (this.position >= this.position2) {
         this.position2 = this.position + 1;
      }

      while(this.position2 < this.sourceLength && (this.sourceChars[this.position2 - 1] != '%' || this.sourceChars[this.position2] != '>')) {
         ++this.position2;
      }

      // The text excludes the final '%'; the trimmed copy is used only to test whether anything
      // but whitespace is present.
      String text = new String(this.sourceChars, this.position, this.position2 - this.position - 1);
      int count = 0;

      while(count < text.length() && (text.charAt(text.length() - count - 1) == ' ' || text.charAt(text.length() - count - 1) == '\t' || text.charAt(text.length() - count - 1) == '\n' || text.charAt(text.length() - count - 1) == '\r')) {
         ++count;
      }

      if (count > 0) {
         text = text.substring(0, text.length() - count);
      }

      count = 0;

      while(count < text.length() && (text.charAt(count) == ' ' || text.charAt(count) == '\t' || text.charAt(count) == '\n' || text.charAt(count) == '\r')) {
         ++count;
      }

      if (count > 0) {
         text = text.substring(count);
      }

      // Blank scriptlets add nothing, while non-blank ones are copied untrimmed.
      if (text.length() > 0) {
         this.textBuffer.append(new String(this.sourceChars, this.position, this.position2 - this.position - 1));
      }

      this.markAfterDirective();
   }

   public int getPosition() {
      return this.position;
   }

   /**
    * Marks the current generated line, appends the code and records the span of lines it produced
    * against the given page line.
    */
   private void appendOutput(String code, int line, boolean flag) {
      this.advanceLineCount();
      this.bodyCode.append(code);
      this.addLineMapping(line, flag);
   }

   /**
    * Moves pending template text from lastPosition up to the character before the current element
    * into byteOutput, unescaping "<\%" to "<%". With flushIfLarge set, it also emits a write for
    * any bytes not yet written.
    */
   private void flushTemplateText(boolean flushIfLarge) throws JSPCompilationException {
      int length = this.position - this.lastPosition - 1;
      if (length <= 0) {
         return;
      }

      if (this.position > 1 && this.position <= this.sourceChars.length + 1 && this.sourceChars[this.position - 2] == '\n') {
         this.atLineStart = true;
      } else {
         this.atLineStart = false;
      }

      this.atLineStart = false;
      int target = this.lastPosition;

      // unescape "<\%" to "<%" in place
      int index;
      // The unescape compacts characters toward lastPosition within the same array. target never
      // passes index, so copying in place is correct; for example, "a<\%b" becomes "a<%b", one
      // character shorter.
      for(index = this.lastPosition; index < length + this.lastPosition; ++index) {
         if (index < length + this.lastPosition - 2 && this.sourceChars[index] == '<' && this.sourceChars[index + 1] == '\\' && this.sourceChars[index + 2] == '%') {
            index += 2;
            this.sourceChars[target++] = '<';
            this.sourceChars[target++] = '%';
         } else {
            this.sourceChars[target++] = this.sourceChars[index];
         }
      }

      length = target - this.lastPosition;

      try {
         // Only the compacted length is encoded, so characters left behind by compaction are not
         // copied.
         this.byteOutput.appendEncoded(this.sourceChars, this.lastPosition, target - this.lastPosition, this.encoding);
      } catch (UnsupportedEncodingException e) {
         throw new JSPCompilationException("Character encoding error: " + e.getMessage(), this, this.getPosition());
      }

      // Without a write, the bytes stay after flushThreshold and merge into the next generated
      // write, which saves a write call per directive.
      if (flushIfLarge && this.byteOutput.length > this.flushThreshold) {
         this.flushStaticContent();
      }

   }

   /**
    * Registers a tag library under its prefix. A prefix already present is ignored, a library with
    * a modification time becomes a file dependency, and without a prefix attribute the archive's
    * own prefix string is used.
    */
   private void handleTaglib(JspElement element) throws JSPCompilationException {
      String uri = element.getAttribute("uri");
      String prefix = element.getAttribute("prefix");

      try {
         if (this.classPathEntries == null) {
            this.classPathEntries = new ArrayList();
         }

         if (this.tagLibraries == null) {
            this.tagLibraries = new HashMap();
         }

         if (prefix != null && this.tagLibraries.get(prefix) != null) {
            return;
         }

         // The archive is looked up relative to the page URI, so relative taglib URIs resolve from
         // the page's location.
         TagLibraryArchive archive = this.context.getTagLibrary(this.baseUri, element.getAttribute("uri"));
         this.classPathEntries.add(uri);
         if (archive != null && archive.getLastModified() > 0L) {
            if (archive.getSourceFile() != null) {
               this.fileDependencies.add(new FileDependency(archive.getSourceFile()));
            } else if (archive.getArchiveFile() != null) {
               this.fileDependencies.add(new FileDependency(archive.getArchiveFile()));
            }
         }

         if (this.tagLibraries.get(prefix == null ? archive.getPrefixString() : prefix) != null) {
            return;
         }

         this.tagLibraries.put(prefix == null ? archive.getPrefixString() : prefix, archive);
      } catch (InstantiationException e) {
         throw new JSPCompilationException(e.getMessage(), this, this.getPosition());
      }
   }

   /**
    * Like jsp:getProperty, except that the property attribute is a complete "bean:prop" path, such
    * as "user:address:city", with an optional placeholder as default text.
    */
   private void handleDisplayTag(JspElement element) throws JSPCompilationException {
      String property = element.getAttribute("property");
      String placeholder = element.getAttribute("placeholder");
      if (property == null) {
         throw new JSPCompilationException("orion:display tag with missing 'property' attribute", this, this.getPosition());
      } else {
         property = unescapeJspSyntax(property);
         if (placeholder != null) {
            placeholder = unescapeJspSyntax(placeholder);
         }

         this.generatePropertyOutput(property, placeholder);
         this.markAfterDirective();
      }
   }

   /**
    * Opens an if block that keeps or drops the body by comparing a property with a value. The
    * depth is raised first so that endConditional can match the end tag, which closes the block.
    */
   private void handleConditionalTag(JspElement element, boolean include) throws JSPCompilationException {
      ++this.includeIfDepth;
      String property = element.getAttribute("property");
      String value = element.getAttribute("value");
      // Matching ignores case unless case="sensitive". The match mode is exact (the default),
      // startswith, endswith, contains or null.
      boolean caseSensitive = "sensitive".equalsIgnoreCase(element.getAttribute("case"));
      String match = element.getAttribute("match");
      if (property == null) {
         throw new JSPCompilationException((include ? "INCLUDEIF" : "EXCLUDEIF") + " tag with missing PROPERTY attribute", this, this.getPosition());
      } else {
         if (match == null) {
            match = "exact";
         }

         // A null test needs no value, so an empty one is supplied to pass the missing-value check
         // below.
         if (match.equalsIgnoreCase("null")) {
            value = "";
         }

         if (value == null) {
            throw new JSPCompilationException((include ? "INCLUDEIF" : "EXCLUDEIF") + " tag with missing VALUE attribute", this, this.getPosition());
         } else {
            String propertyName = unescapeJspSyntax(property);
            value = unescapeJspSyntax(value);
            String negation = include ? "" : "!";
            CharString propertyExpression = this.resolveBeanProperty(propertyName, (String)null);
            String compareMethod = null;
            boolean containsMatch = false;
            boolean lowerCase = false;
            // For case-insensitive non-exact matching, the value is lowercased now and the
            // run-time text is lowercased before comparison.
            if (!match.equalsIgnoreCase("exact") && !caseSensitive) {
               lowerCase = true;
               value = value.toLowerCase();
            }

            if (match.equalsIgnoreCase("exact")) {
               compareMethod = caseSensitive ? "equals" : "equalsIgnoreCase";
            } else if (match.equalsIgnoreCase("startswith")) {
               compareMethod = caseSensitive ? "startsWith" : "startsWith";
            } else if (match.equalsIgnoreCase("endswith")) {
               compareMethod = caseSensitive ? "endsWith" : "endsWith";
            } else if (match.equalsIgnoreCase("contains")) {
               containsMatch = true;
               compareMethod = "indexOf";
            } else {
               compareMethod = "equals";
            }

            if (match.equalsIgnoreCase("null")) {
               // A primitive property cannot be null, so the null test compares it with false or
               // zero.
               if (this.currentType.isPrimitive() && !this.currentType.isArray()) {
                  this.bodyCode.append("if(" + propertyExpression.toString() + (include ? "=" : "!") + "= " + (this.currentType == Boolean.TYPE ? "false" : "0") + ") {\n");
               } else {
                  this.bodyCode.append("if(" + propertyExpression.toString() + (include ? " == " : " != ") + "null) {");
               }
            } else {
               if (value == null) {
                  throw new JSPCompilationException("Conditional tag missing VALUE attribute", this, this.getPosition());
               }

               // Primitive values are compared directly, with the value inserted as a literal, so
               // "user:age" with value 18 gives "if(user.getAge() == 18) {".
               if (this.currentType.isPrimitive() && !this.currentType.isArray()) {
                  this.bodyCode.append("if(" + propertyExpression.toString() + ' ' + (include ? "=" : "!") + "= " + value + ") {\n");
               } else {
                  this.bodyCode.append("__tempVar = " + propertyExpression.toString() + ";\n");
                  // Objects are compared through their string form. For example, an insensitive
                  // exact include of "Admin" gives "__tempVar != null &&
                  // (…toString(__tempVar).equalsIgnoreCase("Admin"))"; an exclude uses "== null
                  // ||" with a negated test, and contains uses indexOf with >= 0 or < 0.
                  this.bodyCode.append("if(" + (include ? "__tempVar != null && " : "__tempVar == null || ") + "(" + (!include && !containsMatch ? "!" : "") + "com.dorbevel.util.ObjectUtils.toString(__tempVar)." + (lowerCase ? "toLowerCase()." : "") + compareMethod + "(\"" + value + "\")" + (containsMatch ? (include ? " >= 0" : " < 0") : "") + ")) {\n");
               }
            }

            this.markAfterDirective();
         }
      }
   }

    /**
     * Declares a jsp:useBean variable and generates code that looks the bean up in its scope and
     * creates and stores it when missing. A bean with a body leaves the creation block open until
     * endUseBean, so the body runs only when the bean is new.
     */
    private void processUseBean(JspElement ae)
	throws JSPCompilationException
    {
	String id = ae.getAttribute("id");
	String scope = ae.getAttribute("scope");
	if(scope == null)
	    scope = "page";
	String klass = ae.getAttribute("class");
	String beanName = ae.getAttribute("beanName");
	String type = ae.getAttribute("type");
	// beanName requires type and excludes class. Without beanName, class supplies the type when
	// type is missing, so at least one of class, type or beanName must be given.
	if(beanName != null)
	{
	    if(klass != null)
	        throw new JSPCompilationException("Cannot specify both 'class' and 'beanName' attribute in a jsp:useBean tag", this, getPosition());
	    else
	    {
	        if(type == null)
	            throw new JSPCompilationException("the 'type' attribute must be specified in a jsp:useBean tag with a defined 'beanName' attribute", this, getPosition());
	    }
	} else
	if(type == null)
	{
	    if(klass == null)
		throw new JSPCompilationException("jsp:useBean tag with missing 'class' attribute", this, getPosition());
	    type = klass;
	}
	if(beanName == null && klass == null && !ae.isEmptyElement())
	    throw new JSPCompilationException("jsp:useBean without a set 'class' or 'beanName' attribute cannot have a body, use a bodyless tag (&lt;jsp:useBean ... /&gt;)", this, getPosition());
	if(id == null)
	    throw new JSPCompilationException("jsp:useBean tag with missing 'id' attribute", this, getPosition());
        id = unescapeJspSyntax(id);
	// Looks up the bean type through the context with the imports list.
	JSPBeanInfo info = ctx.getJspBeanInfo(klass, type, imports);
	if(info == null)
	    throw new JSPCompilationException("Bean type '" + (klass != null ? klass : type) + "' not found", this, getPosition());
	// A class attribute needs a public no-argument constructor, because the generated code
	// instantiates it with new.
	if(klass != null)
	    try
	    {
		info.beanClass.getConstructor(TypeHelper.NO_CLASSES);
	    }
	    catch(NoSuchMethodException e)
	    {
		throw new JSPCompilationException("Attempt to use a bean type without a void constructor in jsp:useBean tag (JSP 1.1 specification, 2.13.1)", this, getPosition());
	    }
	if(info.lastModified > 0L)
	    registerBean(info);
	// Ids must be unique per page, since each becomes a local variable in the same method.
	if(beans.containsKey(id))
	    throw new JSPCompilationException("Bean '" + id + "' already defined", this, getPosition());
	beans.put(id, info);
	boolean bodyStartsRecording = !ae.isEmptyElement() && !scope.equalsIgnoreCase("page");
	flushTemplateText(bodyStartsRecording);
	CharString beanCreateCode = new CharString(100);
	if(beanName != null)
	    beanName = attributeToJavaExpression(beanName, true, "java.lang.String", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
	// beanName instantiates through Beans.instantiate with the page's class loader, class uses a
	// plain constructor, and a type-only bean that is missing throws InstantiationException at run
	// time.
	if(beanName != null)
	    beanCreateCode.append("\t\t\t\t\t" + id + " = (" + type + ")java.beans.Beans.instantiate(" + pageClassName + ".class.getClassLoader(), " + beanName + ");\n");
	else
	if(klass == null)
	    beanCreateCode.append("\t\t\t\t\tthrow new InstantiationException(\"Could not find the bean named '" + id + "' in the " + scope + " scope\");\n");
	else
	    beanCreateCode.append("\t\t\t\t\t" + id + " = new " + klass + "();\n");
	if("session".equalsIgnoreCase(scope))
	{
	    createSession = true;
	    bodyCode.append("\t\t\t" + type + " " + id + ";\n");
	    // Session and application lookups are synchronized on the scope object, so two concurrent
	    // requests do not both create and store the bean.
	    bodyCode.append("\t\t\tsynchronized(session)\n\t\t\t{\n");
	    bodyCode.append("\t\t\t\t" + id + " = (" + type + ")session.getAttribute(\"" + id + "\");\n");
	    bodyCode.append("\t\t\t\tif(" + id + " == null)\n\t\t\t\t{\n");
	    bodyCode.append(beanCreateCode);
	    // Only a bean that was created is stored back; the type-only case throws before it gets
	    // here.
	    if(beanName != null || klass != null)
		bodyCode.append("\t\t\t\t\tsession.setAttribute(\"" + id + "\", " + id + ");\n");
	} else
	if("page".equalsIgnoreCase(scope))
	{
	    // Page scope looks the bean up in the page context, so a later jsp:useBean in the same
	    // request for the same id would find it.
	    bodyCode.append("\t\t\t" + type + " " + id + ";\n");
	    bodyCode.append("\t\t\t" + id + " = (" + type + ")pageContext.getAttribute(\"" + id + "\");\n");
	    bodyCode.append("\t\t\tif(" + id + " == null)\n\t\t\t{\n");
	    bodyCode.append(beanCreateCode);
	    if(beanName != null || klass != null)
		bodyCode.append("\t\t\t\tpageContext.setAttribute(\"" + id + "\", " + id + ");\n");
	} else
	if("application".equalsIgnoreCase(scope))
	{
	    bodyCode.append("\t\t\t" + type + " " + id + ";\n");
	    bodyCode.append("\t\t\tsynchronized(application)\n\t\t\t{\n");
	    bodyCode.append("\t\t\t\t" + id + " = (" + type + ")application.getAttribute(\"" + id + "\");\n");
	    bodyCode.append("\t\t\t\tif(" + id + " == null)\n\t\t\t\t{\n");
	    bodyCode.append(beanCreateCode);
	    if(beanName != null || klass != null)
		bodyCode.append("\t\t\t\t\tapplication.setAttribute(\"" + id + "\", " + id + ");\n");
	} else
	if("request".equalsIgnoreCase(scope))
	{
	    // Request scope declares and reads the bean in one statement, and shares it with any
	    // servlet or page that handles the same request.
	    bodyCode.append("\t\t\t" + type + " " + id + " = (" + type + ")request.getAttribute(\"" + id + "\");\n");
	    bodyCode.append("\t\t\tif(" + id + " == null)\n\t\t\t{\n");
	    bodyCode.append(beanCreateCode);
	    if(beanName != null || klass != null)
		bodyCode.append("\t\t\t\trequest.setAttribute(\"" + id + "\", " + id + ");\n");
	} else
	    throw new JSPCompilationException("Unknown scope in jsp:useBean tag: '" + scope + "'", this, getPosition());
	if(ae.isEmptyElement())
	{
	    // Session and application scopes opened an extra synchronized block, which also has to be
	    // closed.
	    if(!scope.equalsIgnoreCase("request") && !scope.equalsIgnoreCase("page"))
	        bodyCode.append("\t\t\t\t}\n");
	    bodyCode.append("\t\t\t}\n");
	} else
	{
	    // A bean with a body is pushed with its scope, id and type, so endUseBean and
	    // processSetOnCreate can find it.
	    JspBeanDescriptor bi = new JspBeanDescriptor();
	    bi.beanInfo = info;
	    bi.description = scope;
	    bi.name = id;
	    bi.typeName = type;
	    beanStack.add(bi);
	}
        markAfterDirective();
    }
    
    // Advances position2 past the current tag, skipping quoted strings and embedded <%= ... %> expressions.
    private void skipTag()
	throws JSPCompilationException
    {
	// A "<%" element ends only at "%>", so a '>' inside Java code does not end it.
	if(position2 < sourceLength - 1 && sourceChars[position2] == '<' && sourceChars[position2 + 1] == '%')
	{
	    while(position2 < sourceLength && (sourceChars[position2] != '>' || sourceChars[position2 - 1] != '%')) 
		position2++;
	    if(position2 >= sourceLength)
		throw new JSPCompilationException("Unclosed <% tag", this, getPosition());
	    position2++;
	} else
	{
	    // For markup, '>' ends the tag only outside double quotes.
	    boolean inQuoteString = false;
	    while(position2 < sourceLength && (sourceChars[position2] != '>' || inQuoteString)) 
	    {
		if(position2 < sourceLength + 1 && sourceChars[position2] == '<' && sourceChars[position2 + 1] == '%')
		{
		    // An embedded "<%=" is skipped as a whole, so a '>' in the expression does not end the
		    // tag; for a "<%" not followed by '=', one character is skipped.
		    if(position2 < sourceLength - 2 && sourceChars[position2 + 2] == '=')
		    {
		        while(position2 < sourceLength && (sourceChars[position2] != '>' || sourceChars[position2 - 1] != '%')) 
			    position2++;
		        if(position2 < sourceLength)
			    position2++;
		        else
			    throw new JSPCompilationException("Unclosed <% tag", this, getPosition());
		    } else
		    {
			position2++;
		    }
		    continue;
		} else
		if(sourceChars[position2] == '\\' && position2 < sourceLength - 1)
		    position2++;
		else
		if(sourceChars[position2] == '"')
		    inQuoteString = inQuoteString ? false : true;
		// A backslash makes the next character be skipped, so an escaped quote does not change the
		// quoting state.
		position2++;
	    }
	}
	// Running off the end leaves position2 on the last valid index instead of past the array.
	if(position2 == sourceLength)
	    position2--;
    }

    private void processLoopEnd(JspElement ae)
	throws JSPCompilationException
    {
 	// Closes the innermost loop: the saved binding and name are popped in the same order that
 	// handleLoop pushed them, and the generated loop block is closed.
 	if(loopInfoStack.size() < 1)
 	    throw new JSPCompilationException("/orion:loop tag without matching orion:loop tag", this, getPosition());
 	JSPBeanInfo info = (JSPBeanInfo)loopInfoStack.remove(loopInfoStack.size() - 1);
 	String name = (String)loopNameStack.remove(loopNameStack.size() - 1);
 	if(info == null)
 	    beans.remove(name);
 	else
 	    beans.put(name, info);
	bodyCode.append("\t\t\t}\n");
        markAfterDirective();
    }

    /**
     * Page line of the current scan position.
     */
    public int getLineNumber()
    {
	return getLineNumber(position);
    }

    // Line numbers are 1-based: count of newlines before the offset, plus one.
    public int getLineNumber(int offset)
    {
	return countOccurrences(sourceChars, 0, offset, '\n') + 1;
    }

    protected void registerList(String label, List list)
    {
	listLabels.put(list, label);
    }

    private void generateTag(TagLibraryArchive taglibraryarchive, JspElement ospelement, TagInfo taginfo, String s)
	throws JSPCompilationException
    {
	// Emits the code for a custom tag's start. It validates the tag class and attributes, runs the
	// tag's extra-info validation on compile-time values, pushes the tag as the current parent,
	// and generates setParent, attribute setters and doStartTag, variable bindings and the body
	// structure. Tags without a body, and tagdependent bodies skipped to their end tag, are closed
	// here through endCustomTag.
	if (generateComments)
	    bodyCode.append((new StringBuffer("\t// ")).append(ospelement).append(" start\n").toString());
	JspTagData ospTagData = new JspTagData();
	// The attribute-flag list identifies the tag's shape, which declareTagVariable uses to decide
	// whether an existing tag variable can be reused.
	ospTagData.attributes = buildTagAttributeFlags(taginfo, ospelement);
	ospTagData.ownerPage = ospelement;
	ospTagData.tagInfo = taginfo;
	ospTagData.tagName = declareTagVariable(ospTagData);
	// A tag class with a modification time is recorded as a dependency, tagged with the library
	// URI, so that changing it triggers a recompile.
	JSPBeanInfo jspbeaninfo = context.getJspBeanInfo(taginfo.getTagClassName(), taginfo.getTagClassName(), importedPackages);
	if (jspbeaninfo != null)
	{
	    if (jspbeaninfo.lastModified > 0L)
	    {
		jspbeaninfo.tagLibrary = taglibraryarchive.getURI();
		registerBean(jspbeaninfo);
	    }
	}
	else
	{
	    // When the context cannot resolve the class, a .class file (and a .java file, if present)
	    // in the library's directory is used to record the dependency instead.
	    java.io.File file = taglibraryarchive.getDirectory();
	    if (file != null && file.exists() && file.isDirectory())
	    {
		java.io.File file1 = new File((new StringBuffer()).append(file.getPath()).append(File.separatorChar).append(taginfo.getTagClassName().replace('.', File.separatorChar)).append(".class").toString());
		if (file1.exists())
		    try
		    {
			JSPBeanInfo jspbeaninfo1 = new JSPBeanInfo();
			jspbeaninfo1.tagClass = jspbeaninfo1.beanClass = Class.forName(taginfo.getTagClassName(), true, taglibraryarchive.getClassLoader());
			jspbeaninfo1.file = file1;
			jspbeaninfo1.lastModified = file1.lastModified();
			java.io.File file2 = new File((new StringBuffer()).append(file.getPath()).append(File.separatorChar).append(taginfo.getTagClassName().replace('.', File.separatorChar)).append(".java").toString());
			if (file2.exists())
			{
			    jspbeaninfo1.sourceFile = file2;
			    jspbeaninfo1.sourceLastModified = file2.lastModified();
			}
			if (context instanceof WebAppContext)
			    jspbeaninfo1.webAppContext = (WebAppContext)context;
			jspbeaninfo1.tagLibrary = taglibraryarchive.getURI();
			registerBean(jspbeaninfo1);
		    }
		    catch (ClassNotFoundException classnotfoundexception) { }
	    }
	}
	try
	{
	    ospTagData.tagClass = Class.forName(taginfo.getTagClassName(), true, taglibraryarchive.getClassLoader());
	}
	catch (ClassNotFoundException _ex)
	{
	    throw new JSPCompilationException((new StringBuffer("Tag class '")).append(taginfo.getTagClassName()).append("' not found").toString(), this, getPosition());
	}
	// Tag classes must be public and not abstract, because the generated code instantiates them
	// with new from another package.
	if (Modifier.isAbstract(ospTagData.tagClass.getModifiers()))
	    throw new JSPCompilationException((new StringBuffer("Tag class '")).append(taginfo.getTagClassName()).append("' is abstract").toString(), this, getPosition());
	if (!Modifier.isPublic(ospTagData.tagClass.getModifiers()))
	    throw new JSPCompilationException((new StringBuffer("Tag class '")).append(taginfo.getTagClassName()).append("' is not a public class").toString(), this, getPosition());
	TagAttributeInfo ataginfoattributeinfo[] = taginfo.getAttributes();
	// Each attribute on the element must be declared by the tag definition; an undeclared name is
	// rejected at compile time.
	for (Iterator iterator = ospelement.getAttributeIterator(); iterator.hasNext();)
	{
	    String s1 = ((java.util.Map.Entry)iterator.next()).getKey().toString();
	    boolean flag = false;
	    if (ataginfoattributeinfo != null)
	    {
		for (int i = 0; i < ataginfoattributeinfo.length; i++)
		{
		    if (!s1.equals(ataginfoattributeinfo[i].getName()))
			continue;
		    flag = true;
		    break;
		}

	    }
	    if (!flag)
		throw new JSPCompilationException((new StringBuffer()).append(s1).append(" is not a valid attribute for tag ").append(ospelement.getName()).toString(), this, getPosition());
	}

	if (taginfo.getTagExtraInfo() != null)
	{
	    Object obj = null;
	    // Builds TagData for the extra-info validator: literal values are parsed into the declared
	    // attribute type, request-time values are marked as REQUEST_TIME_VALUE, and absent ones
	    // are omitted.
	    if (ataginfoattributeinfo != null)
	    {
		Map map = new Hashtable();
		for (int j = 0; j < ataginfoattributeinfo.length; j++)
		{
		    TagAttributeInfo tagattributeinfo = ataginfoattributeinfo[j];
		    String s2 = ospelement.getAttribute(tagattributeinfo.getName());
		    if (tagattributeinfo.isRequired() && s2 == null)
			throw new JSPCompilationException((new StringBuffer("Attribute ")).append(tagattributeinfo.getName()).append(" not specified in tag ").append(ospelement).toString(), this, getPosition());
		    Object obj1 = null;
		    if (s2 != null)
		    {
			s2 = s2.trim();
			boolean flag1 = false;
			if (s2.startsWith("<%=") && s2.endsWith("%>"))
			    flag1 = true;
			if (flag1)
			{
			    obj1 = TagData.REQUEST_TIME_VALUE;
			} else
			{
			    String s7 = tagattributeinfo.getTypeName();
			    try
			    {
				obj1 = ObjectUtils.parseValue(s2, s7);
			    }
			    catch (IllegalArgumentException illegalargumentexception)
			    {
				throw new JSPCompilationException((new StringBuffer()).append(illegalargumentexception.getMessage()).append(" for attribute '").append(tagattributeinfo.getName()).append("': ").append(s2).append(" in tag ").append(ospelement).toString(), this, getPosition());
			    }
			}
		    }
		    if (obj1 != null)
			map.put(tagattributeinfo.getName(), obj1);
		}

		obj = new TagData((Hashtable)map);
		if (!taginfo.getTagExtraInfo().isValid(((TagData) (obj))))
		    throw new JSPCompilationException((new StringBuffer("Invalid attributes for ")).append(ospelement).toString(), this, getPosition());
	    }
	    if (obj == null)
		obj = EMPTY_TAG_DATA;
	    // The extra-info class declares the scripting variables that the tag creates, based on the
	    // same TagData.
	    ospTagData.variables = taginfo.getTagExtraInfo().getVariableInfo(((TagData) (obj)));
	}
	// The innermost open tag becomes the parent of this one
	JspTagData ospTagData1;
	// The previous top of the stack is the enclosing tag and becomes the parent before this tag is
	// pushed.
	if (!scriptlets.isEmpty())
	    ospTagData1 = (JspTagData)scriptlets.get(scriptlets.size() - 1);
	else
	    ospTagData1 = null;
	scriptlets.add(ospTagData);
	if (ataginfoattributeinfo != null)
	{
	    for (int k = 0; k < ataginfoattributeinfo.length; k++)
	    {
		TagAttributeInfo tagattributeinfo1 = ataginfoattributeinfo[k];
		String s3 = ospelement.getAttribute(tagattributeinfo1.getName());
		if (tagattributeinfo1.isRequired() && s3 == null)
		    throw new JSPCompilationException((new StringBuffer("Attribute ")).append(tagattributeinfo1.getName()).append(" not specified in tag ").append(ospelement).toString(), this, getPosition());
	    }

	}
	if (ospTagData1 != null)
	    bodyCode.append((new StringBuffer("\t\t\t")).append(ospTagData.tagName).append(".setParent(").append(ospTagData1.tagName).append(");\n").toString());
	else
	    bodyCode.append((new StringBuffer("\t\t\t")).append(ospTagData.tagName).append(".setParent(null);\n").toString());
	if (ataginfoattributeinfo != null)
	{
	    for (int l = 0; l < ataginfoattributeinfo.length; l++)
	    {
		TagAttributeInfo tagattributeinfo2 = ataginfoattributeinfo[l];
		String s4 = ospelement.getAttribute(tagattributeinfo2.getName());
		// Each attribute that is present becomes a setter statement, recorded in the line map
		// against the current page line so that setter compile errors point at the tag.
		if (s4 != null)
		    appendOutput((new StringBuffer("\t\t\t")).append(generateAttributeSetter(ospTagData.tagName, tagattributeinfo2.getName(), ospTagData.tagClass, s4, tagattributeinfo2.canBeRequestTime())).append(";\n").toString(), getLineNumber(), true);
	    }

	}

	// TryCatchFinally tags wrap everything from doStartTag onward in a try block, which
	// endCustomTag completes with catch and finally.
	if ((tryCatchFinallyClass == null ? tryCatchFinallyClass = loadClass("javax.servlet.jsp.tagext.TryCatchFinally") : tryCatchFinallyClass).isAssignableFrom(ospTagData.tagClass))
	    bodyCode.append("\t\t\t\ttry\n\t\t\t\t{\n");
	// The result of doStartTag is kept in __tempInt whenever a body may follow; an empty non-body
	// tag ignores it.
	if ((bodyTagClass == null ? bodyTagClass = loadClass("javax.servlet.jsp.tagext.BodyTag") : bodyTagClass).isAssignableFrom(ospTagData.tagClass))
	    bodyCode.append((new StringBuffer("\t\t\t\t__tempInt = ")).append(ospTagData.tagName).append(".doStartTag();\n").toString());
	else
	if (ospelement.isEmptyTag())
	    bodyCode.append((new StringBuffer("\t\t\t")).append(ospTagData.tagName).append(".doStartTag();\n").toString());
	else
	    bodyCode.append((new StringBuffer("\t\t\t__tempInt = ")).append(ospTagData.tagName).append(".doStartTag();\n").toString());
	if (ospTagData.variables != null)
	{
	    for (int i1 = 0; i1 < ospTagData.variables.length; i1++)
	    {
		VariableInfo variableinfo = ospTagData.variables[i1];
		// Scope 1 is VariableInfo.AT_BEGIN: the variable is bound right after doStartTag and stays
		// visible after the tag, so it is declared at method level.
		if (variableinfo.getScope() == 1)
		{
		    if (variableinfo.getDeclare() == beanInfos2.containsKey(variableinfo.getVarName()))
			throw new JSPCompilationException(variableinfo.getDeclare() ? (new StringBuffer("Bean '")).append(variableinfo.getVarName()).append("' already defined").toString() : (new StringBuffer("Bean '")).append(variableinfo.getVarName()).append("' not defined").toString(), this, getPosition());
		    JSPBeanInfo jspbeaninfo2 = context.getJspBeanInfo(variableinfo.getClassName(), variableinfo.getClassName(), importedPackages);
		    if (jspbeaninfo2 == null)
			throw new JSPCompilationException((new StringBuffer("Bean type '")).append(variableinfo.getClassName()).append("' not found").toString(), this, getPosition());
		    beanInfos2.put(variableinfo.getVarName(), jspbeaninfo2);
		    if (variableinfo.getDeclare())
			attrBuffer.append((new StringBuffer("\t\t\t")).append(TypeHelper.toSourceName(jspbeaninfo2.tagClass, 0)).append(" ").append(variableinfo.getVarName()).append(" = null;\n").toString());
		    bodyCode.append((new StringBuffer("\t\t\t")).append(variableinfo.getVarName()).append(" = (").append(TypeHelper.toSourceName(jspbeaninfo2.tagClass, 0)).append(")pageContext.getAttribute(\"").append(variableinfo.getVarName()).append("\");\n").toString());
		}
	    }

	}
	// For a BodyTag, evaluation pushes a body content, hands it to the tag, calls doInitBody and
	// opens a do-while loop that endCustomTag closes around doAfterBody.
	if ((bodyTagClass == null ? bodyTagClass = loadClass("javax.servlet.jsp.tagext.BodyTag") : bodyTagClass).isAssignableFrom(ospTagData.tagClass))
	{
	    bodyContentDepth++;
	    bodyCode.append("\t\t\tif(__tempInt == BodyTag.EVAL_BODY_TAG)\n");
	    bodyCode.append("\t\t\t{\n");
	    bodyCode.append("\t\t\t\tout = pageContext.pushBody();\n");
	    bodyCode.append((new StringBuffer("\t\t\t\t")).append(ospTagData.tagName).append(".setBodyContent((BodyContent)out);\n").toString());
	    bodyCode.append((new StringBuffer("\t\t\t\t")).append(ospTagData.tagName).append(".doInitBody();\n").append("\n").toString());
	    bodyCode.append("\t\t\t\tdo\n\t\t\t\t{\n");
	} else
	if (!ospelement.isEmptyTag())
	    bodyCode.append("\t\t\tif(__tempInt == Tag.EVAL_BODY_INCLUDE) {\n");
	// Scope 0 is VariableInfo.NESTED: the variable is declared inside the body block, and
	// endCustomTag removes its binding.
	if (!ospelement.isEmptyTag() && ospTagData.variables != null)
	{
	    for (int j1 = 0; j1 < ospTagData.variables.length; j1++)
	    {
		VariableInfo variableinfo1 = ospTagData.variables[j1];
		if (variableinfo1.getScope() == 0)
		{
		    if (variableinfo1.getDeclare() == beanInfos2.containsKey(variableinfo1.getVarName()))
			throw new JSPCompilationException(variableinfo1.getDeclare() ? (new StringBuffer("Bean '")).append(variableinfo1.getVarName()).append("' already defined").toString() : (new StringBuffer("Bean '")).append(variableinfo1.getVarName()).append("' not defined").toString(), this, getPosition());
		    JSPBeanInfo jspbeaninfo3 = context.getJspBeanInfo(variableinfo1.getClassName(), variableinfo1.getClassName(), importedPackages);
		    if (jspbeaninfo3 == null)
			throw new JSPCompilationException((new StringBuffer("Bean type '")).append(variableinfo1.getClassName()).append("' not found").toString(), this, getPosition());
		    beanInfos2.put(variableinfo1.getVarName(), jspbeaninfo3);
		    CharString charstring = bodyCode;
		    charstring.append("\t\t\t\t\t\t");
		    if (variableinfo1.getDeclare())
			charstring.append((new StringBuffer()).append(TypeHelper.toSourceName(jspbeaninfo3.tagClass, 0)).append(" ").toString());
		    charstring.append((new StringBuffer()).append(variableinfo1.getVarName()).append(" = (").append(TypeHelper.toSourceName(jspbeaninfo3.tagClass, 0)).append(")pageContext.getAttribute(\"").append(variableinfo1.getVarName()).append("\");\n").toString());
		}
	    }

	}
	if (!ospelement.isEmptyTag())
	{
	    // A JSP body, or no bodyContent setting, leaves the tag open so that the following page
	    // content compiles as its body until the end tag.
	    if (taginfo.getBodyContent() == null || taginfo.getBodyContent().equalsIgnoreCase("JSP"))
		return;
	    if (taginfo.getBodyContent().equalsIgnoreCase("empty"))
		throw new JSPCompilationException((new StringBuffer("Tag ")).append(ospelement).append(" can not have a body").toString(), this, getPosition());
	    if (!taginfo.getBodyContent().equalsIgnoreCase("tagdependent"))
		throw new JSPCompilationException((new StringBuffer("Invalid bodyContent type: ")).append(taginfo.getBodyContent()).toString(), this, getPosition());
	    // Tag-dependent body: skip ahead to the matching end tag
	    markAfterDirective();
	    // A tagdependent body is not interpreted: tags are skipped up to the matching end tag, and
	    // the text in between is flushed as static template output.
	    String s5 = (new StringBuffer("/")).append(ospelement.getName()).toString();
	    int k1 = position2 + 1;
	    Object obj2;
	    while ((obj2 = nextTag()) != null && !((JspElement) (obj2)).getName().equals(s5));
	    if (obj2 == null)
	    {
		// When no end tag is found, the error is reported at the start of the body.
		position2 = position = k1;
		throw new JSPCompilationException((new StringBuffer("Unclosed tag: ")).append(ospelement).toString(), this, getPosition());
	    }
	    flushTemplateText(true);
	    endCustomTag(taglibraryarchive, ospelement, taginfo, false);
	} else
	{
	    endCustomTag(taglibraryarchive, ospelement, taginfo, true);
	}
    }

    private void parseDeclaration(JspElement ospelement)
	throws JSPCompilationException
    {
	// Copies the raw text between the start tag and "</jsp:declaration>" into the class body.
	// nextTag leaves position one past the end tag's '<', so subtracting one leaves the '<' out.
	int i = position2 + 1;
	Object obj;
	while ((obj = nextTag()) != null && !((JspElement) (obj)).getName().equals("/jsp:declaration"));
	if (obj == null)
	{
	    position2 = position = i;
	    throw new JSPCompilationException("unclosed jsp:declaration tag", this, getPosition());
	} else
	{
	    textBuffer.append(new String(sourceChars, i, (position - i) - 1));
	    return;
	}
    }

    private void processPageDirectives(JspElement ospelement)
	throws JSPCompilationException
    {
	// Applies each page directive attribute. An unknown attribute name is rejected, and info is
	// the one accepted name that is not tested explicitly.
	for (Iterator iterator = ospelement.getAttributeIterator(); iterator.hasNext();)
	{
	    java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
	    String s = (String)entry.getKey();
	    String s1 = unescapeJspSyntax((String)entry.getValue());
	    if (s.equals("session"))
	    {
		// The session attribute is true unless "false". Once any directive asks for a session,
		// createSession stays on.
		generateLineNumbers = !"false".equalsIgnoreCase(s1);
		createSession |= generateLineNumbers;
		continue;
	    }
	    if (s.equals("import"))
	    {
		// Imports may be separated by spaces, commas or line breaks, so "java.util.*,
		// java.io.File" adds two entries.
		StringTokenizer stringtokenizer = new StringTokenizer(s1, " ,\n\t\r");
		for (; stringtokenizer.hasMoreElements(); importedPackages.add(stringtokenizer.nextElement()));
		continue;
	    }
	    if (s.equals("isErrorPage"))
	    {
		isErrorPage = !"false".equalsIgnoreCase(s1);
		if (isErrorPage)
		    beanInfos2.put("exception", new JSPBeanInfo(throwableClass != null ? throwableClass : (throwableClass = loadClass("java.lang.Throwable"))));
		continue;
	    }
	    if (s.equals("contentType"))
	    {
		contentType = s1;
		// The charset is taken from the content type when present, so "text/html; charset=UTF-8"
		// sets the encoding to "UTF-8" for later template text.
		int i = contentType.toLowerCase().indexOf("charset=");
		if (i >= 0)
		{
		    int j = contentType.indexOf(';', i);
		    encoding = contentType.substring(i + 8, j >= 0 ? j : contentType.length()).trim();
		} else
		if (context.getWebAppId() != null && !context.getWebAppId().equalsIgnoreCase("ISO-8859-1"))
		{
		    // Without a charset, the value of getWebAppId is appended as the charset unless it is
		    // ISO-8859-1.
		    String s3 = contentType;
		    contentType = (new StringBuffer(String.valueOf(s3))).append(";charset=").append(context.getWebAppId()).toString();
		}
		continue;
	    }
	    if (s.equals("errorPage"))
	    {
		if (errorPage != null)
		    throw new JSPCompilationException("errorPage attribute can only be set once per page", this, getPosition());
		if (s1.length() == 0)
		    errorPage = null;
		else
		    errorPage = s1;
		// A relative error page is resolved against the current base URL, and an empty value means
		// no error page.
		if (errorPage != null && !errorPage.startsWith("/"))
		    errorPage = getBaseUrl().concat(errorPage);
		continue;
	    }
	    if (s.equals("isThreadSafe"))
	    {
		threadSafe = !"false".equalsIgnoreCase(s1);
		continue;
	    }
	    if (s.equals("language"))
	    {
		if (!s1.equalsIgnoreCase("java"))
		    throw new JSPCompilationException("The only scripting-language supported is 'java'", this, getPosition());
		continue;
	    }
	    if (s.equals("urlEncode"))
	    {
		urlEncode = s1.equalsIgnoreCase("true");
		continue;
	    }
	    // Buffer sizes accept an optional trailing "b" and a "k" or "m" multiplier, so "8kb" gives
	    // 8 × 1024 = 8192 and "2m" gives 2097152, while "none" gives 0.
	    if (s.equals("buffer"))
	    {
		int k = 1;
		String s4 = s1.trim().toLowerCase();
		if (s4.equals("none"))
		{
		    bufferSize = 0;
		    continue;
		}
		if (s4.endsWith("b"))
		    s4 = s4.substring(0, s4.length() - 1);
		if (s4.endsWith("k"))
		{
		    s4 = s4.substring(0, s4.length() - 1).trim();
		    k = 1024;
		} else
		if (s4.endsWith("m"))
		{
		    s4 = s4.substring(0, s4.length() - 1).trim();
		    k = 0x100000;
		}
		try
		{
		    bufferSize = Integer.parseInt(s4) * k;
		    if (bufferSize < 0)
			throw new JSPCompilationException("negative buffer value in page tag", this, getPosition());
		}
		catch (NumberFormatException _ex)
		{
		    throw new JSPCompilationException("Invalid value of buffer attribute in page tag", this, getPosition());
		}
		continue;
	    }
	    if (s.equals("extends"))
	    {
		superClassName = s1;
		continue;
	    }
	    if (s.equals("autoFlush"))
	    {
		autoFlush = "true".equalsIgnoreCase(s1);
		continue;
	    }
	    if (!s.equals("info"))
		throw new JSPCompilationException((new StringBuffer("Unknown <%@ page ... %> tag attribute: ")).append(s).toString(), this, getPosition());
	    className = s1;
	}

    }

  private void emitPluginTag(JspElement element) throws JSPCompilationException
  {
    // Produces applet markup for jsp:plugin. An OBJECT form and an EMBED form are built in
    // parallel, and the generated code picks one from the User-Agent header at run time.
    // Request-time parameter values are written between static slices of the prebuilt markup.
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
      // Body of a jsp:fallback child, inserted into both forms as alternative content.
      String fallbackHtml = null;

      // Defaults for IE and netscape plugin pages
      if(jreversion == null)
        jreversion = "1.1";
      // The JRE version chooses default plugin download pages. Versions starting with 1.0 through
      // 1.3 are known, a missing version counts as 1.1, and any other version is rejected.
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
      // The applet type parameter always carries the JRE version, matching the EMBED element's
      // type attribute.
      objectBuffer.append("<PARAM NAME=\"type\" VALUE=\"application/x-java-applet;version=" + jreversion + "\">\n");

      if(!element.isEmpty())
      {
        JspElement child;

        while((child = nextTag()) != null)
        {
          // Parameters are read from jsp:param tags inside jsp:params up to its end tag.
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

                // For a request-time value, the offsets just after the opening VALUE=" in both
                // buffers are recorded, so the run-time value can be written between the quotes.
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
              if(child.getTagName().equals("/jsp:params")) break;
            }
            if(child == null) throw new JSPCompilationException("Unclosed params tag in jsp:plugin tag", this, getPosition());
          }
          if(child.getTagName().equals("jsp:fallback") && !child.isEmpty())
          {
            // position2 is on the '>' of the fallback start tag, and at the end tag position is
            // one past its '<', so the captured text is exactly the content between the tags.
            int fallbackStart = position2;

            while((child = nextTag()) != null)
            {
              if(child.getTagName().equals("/jsp:fallback"))
              {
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

      String iePluginName = "__iePlugin" + (dispatcherCounter++);
      String nsPluginName = "__nsPlugin" + (dispatcherCounter++);

      // Outside comment mode, both markup forms become static byte arrays in the page's encoding;
      // writeStaticText then writes byte ranges of them.
      if(!generateComments)
      {
        textBuffer.append("public static final byte[] " + iePluginName + " = \"" + escapeJavaString(objectBuffer) + "\".getBytes(" + (encoding != null ? ("\"" + encoding + "\"") : "") + ");\n");
        textBuffer.append("public static final byte[] " + nsPluginName + " = \"" + escapeJavaString(embedBuffer) + "\".getBytes(" + (encoding != null ? ("\"" + encoding + "\"") : "") + ");\n");
      }

      int prevObjectPos = 0;
      int prevEmbedPos = 0;
      CharString ieBody = new CharString(1000);
      CharString nsBody = new CharString(1000);

      // Each recorded parameter splits the markup: the static slice up to its offset is written,
      // then the expression value, and the next slice starts at that offset.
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
      // The final slice runs from the last parameter offset to the end of each buffer.
      writeStaticText(iePluginName, nsPluginName, ieBody, nsBody, objectBuffer, embedBuffer, prevObjectPos, objectBuffer.getLength(), prevEmbedPos, embedBuffer.getLength());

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
  /**
   * Closes the block opened by handleConditionalTag; an end tag with no open conditional is an
   * error.
   */
  private void endConditional(boolean include) throws JSPCompilationException
  {
    if(includeIfDepth-- == 0) throw new JSPCompilationException("Unmatched " + (include ? "/INCLUDEIF" : "/EXCLUDEIF") + " tag", this, getPosition());
    bodyCode.append("\t\t\t}\n");
    markAfterDirective();
  }
  /**
   * Closes the blocks that a jsp:useBean with a body left open, with the extra brace for session
   * and application scopes, then appends any code collected in the bean's descriptor.
   */
  public void endUseBean() throws JSPCompilationException
  {
    if(beanStack.isEmpty()) throw new JSPCompilationException("/jsp:useBean tag without connected jsp:useBean tag", this, getPosition());
    JspBeanDescriptor bean = (JspBeanDescriptor)beanStack.get(beanStack.size() - 1);
    
    beanStack.remove(beanStack.size() - 1);
    if(!bean.description.equalsIgnoreCase("request") && !bean.description.equalsIgnoreCase("page")) bodyCode.append("\t\t\t\t}\n");
    bodyCode.append("\t\t\t}\n");
    bodyCode.append(bean.buffer);
  }
  /**
   * Prints the raw text between jsp:expression (or jsp:expr) start and end tags as a Java
   * expression.
   */
  private void emitExpression(JspElement element) throws JSPCompilationException
  {
    final int start = position2 + 1;
    JspElement child;
    final String expression;
    
    while((child = nextTag()) != null) if(child.getTagName().equals("/jsp:expression") || child.getTagName().equals("/jsp:expr")) break;
    if(child == null)
    {
      // An unclosed element is reported at the start of its content.
      position = (position2 = start);
      throw new JSPCompilationException("unclosed jsp:expression tag", this, getPosition());
    }
    expression = new String(sourceChars, start, position - start - 1);
    bodyCode.append("\t\t\tout.print(\n"
                    + "\t\t\t\t" + expression + "\n"
                    + "\t\t\t);\n");
  }
  /**
   * Returns the next tag after position2, leaving position one past its '<' and position2 on its
   * '>'. Text between tags is passed over, and null means the end of input.
   */
  public JspElement nextTag() throws JSPCompilationException
  {
    while(true)
    {
      // Advance to the next '<'
      while(position2 < sourceLength && sourceChars[position2] != '<') position2++;
      position = position2 + 1;
      skipTag();
      // A tag is returned only if skipTag moved past its start; otherwise the search continues,
      // and stops at the end of input.
      if(position2 > position) return JspElement.parse(new String(sourceChars, position, position2 - position));
      if(position >= sourceLength) return null;
    }
  }
  /**
   * Generates code for setProperty "*": each writable property is set from the request parameter
   * named by id plus the property name. String arrays take all values, strings and objects take a
   * non-empty value, booleans are true only for "on", and numbers are parsed with format errors
   * ignored.
   */
  private void emitBeanProperties(CharString buffer, Class beanClass, String id, String beanVariable, int idNumber)
  {
    try
    {
      // If introspection fails, no assignments are generated.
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
            
            buffer.append("\t\t\tString[] " + tempStringsVar + " = request.getParameterValues(\"" + id + properties[idx].getName() + "\");\n");
            buffer.append("\t\t\tif(" + tempStringsVar + " != null) " + beanVariable + '.' + writeMethod.getName() + "(" + tempStringsVar + ");\n");
          }
          if(propertyType == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))) || propertyType == (objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"))))
          {
            buffer.append("\t\t\t_tempString = request.getParameter(\"" + id + properties[idx].getName() + "\");\n");
            buffer.append("\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVariable + '.' + writeMethod.getName() + "(_tempString);\n");
          }
          else if(propertyType == Boolean.TYPE)
          {
            buffer.append("\t\t\t_tempString = request.getParameter(\"" + id + properties[idx].getName() + "\");\n");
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
        // The recorded length is updated before growing so that the bytes already written are
        // kept; the extra room assumes one byte for each remaining character plus this escape.
        result.ensureCapacity(resultPos + (end - pos) + 10);
        result.data[resultPos++] = (byte)'\\';
        result.data[resultPos++] = (byte)'u';
        // Each nibble gives one lowercase hex digit, most significant first.
        result.data[resultPos++] = (byte)Integer.toHexString((ch >> 12)).charAt(0);
        result.data[resultPos++] = (byte)Integer.toHexString((ch >> 8) & 15).charAt(0);
        result.data[resultPos++] = (byte)Integer.toHexString((ch >> 4) & 15).charAt(0);
        result.data[resultPos++] = (byte)Integer.toHexString(ch & 15).charAt(0);
      }
      pos++;
    }
    result.length = resultPos - result.offset;
    return result;
  }
  /**
   * XML pages default to text/xml and others to text/html; the value of getWebAppId is added as
   * the charset unless it is ISO-8859-1.
   */
  private String getContentType()
  {
    String contentType = isPrecompiled ? "text/xml" : "text/html";
    
    if(context.getWebAppId() != null && !context.getWebAppId().equalsIgnoreCase("ISO-8859-1")) contentType += ";charset=" + context.getWebAppId();
    return contentType;
  }

  implements CompilationErrorListener





    
  public void addDeclaration ( String uri, int position )
  {
    // Base URL and end offset of an included file are inserted at the front, so the most recent
    // include is found first.
    if ( baseUrls == null )
    {
      baseUrls = new ArrayList ();
      lineNumbers = new ArrayList ();
    }
    
    baseUrls.add ( 0, uri );
    lineNumbers.add ( 0, new Integer ( position ) );
  }

  /**
   * Creates an IncludeDirective that covers the whole page.
   */
  public IncludeDirective createCodeGenerator()
  {
    // Returns an include directive covering the whole page, with the recorded includes nested
    // inside it so that offsets in spliced text can be traced to their files.
    IncludeDirective id = new IncludeDirective( this, baseUri, 0, sourceChars.length );
    if ( sourceMarks != null )
      id.nestChildren( sourceMarks );
    
    return id;
  }

  // Only optional attributes are considered; the tag info itself is added
  // at the first position of the list.
  protected List buildTagAttributeFlags ( TagInfo ti, JspElement jt )
  {
    List lst = new ArrayList ();
    lst.add ( ti );
    
    TagAttributeInfo[] atts = ti.getAttributes ();
    if (null == atts ) return lst;
    
    for (int i =0; i < atts.length; i++)
    {
      if (null== atts [i] || true == atts [i].isRequired ()) continue;
      
      // For example, a tag with optional attributes a and b where only b is set gives [tagInfo,
      // FALSE, TRUE]. Two uses of the same tag with the same optional attributes give equal lists.
      lst.add (jt.findAttribute (atts [i].getName ()) != null ? Boolean.TRUE : Boolean.FALSE);
    }
    return lst;
  }

  /**
   * Builds a read expression for a path such as "cart:owner:name", giving
   * "cart.getOwner().getName()". It sets currentType, indexedAccess and lengthExpression for the
   * caller. Names match exactly, and a case-only mismatch is reported as a suggestion. Request
   * beans also accept the headers and params pseudo-properties.
   */
  private CharString getBeanExpression ( String expression, String indexVariable )
    throws JSPCompilationException
  {
    int p = expression.indexOf(':');

    CharString resolvedExpression = new CharString(200);
    String currentName;

    if(p < 0)
      currentName = expression;
    else
      currentName = expression.substring(0, p);

    JSPBeanInfo rootTi = (JSPBeanInfo)beanInfos2.get(currentName);

    if(rootTi == null)
    {
      throw new UnknownPropertyJSPCompilationException("Undefined bean: '"+currentName+"'", this, this.getPosition ());
    }
    
    resolvedExpression.append(currentName);
    // The starting type comes from the info's type field, and a missing type is reported as an
    // internal error.
    currentType = rootTi.type;

    if (currentType == null)
      throw new JSPCompilationException("Internal compiler error: bean "+currentName+".type not set", this, this.getPosition ());
    
    while(p > 0)
    {
      final int p2 = expression.indexOf(':', p+1);

      if(p2 < 0)
        currentName = expression.substring(p+1);
      else
        currentName = expression.substring(p+1, p2);

      p = p2;

      Method getMethod2 = null;
      // Each step starts non-indexed, so only the final step of the path can leave indexedAccess
      // set.
      indexedAccess = false;
      String suggestion = null;
      
      try
      {
        PropertyDescriptor[] objPD = Introspector.getBeanInfo(currentType).getPropertyDescriptors();

        // request beans offer the special 'headers' and 'params' properties
        if(currentType == (dorbevelRequestClass != null
                ? dorbevelRequestClass
                : (dorbevelRequestClass = loadClass("com.dorbevel.server.http.DorbevelHttpServletRequest")))
                   || currentType == (httpServletRequestClass != null
                      ? httpServletRequestClass
                      : (httpServletRequestClass = loadClass("javax.servlet.http.HttpServletRequest"))))
        {
          // "request:headers:accept" becomes request.getHeader("accept") of type String; the
          // segment after headers is consumed here as the header name.
          if(currentName.equalsIgnoreCase("headers"))
          {
            if(p < 0)
              throw new JSPCompilationException("Access to 'headers' bean without nested property is not allowed", this, this.getPosition());

            final int p2b = expression.indexOf(':', p+1);

            if(p2b < 0)
              currentName = expression.substring(p+1);
            else
              currentName = expression.substring(p+1, p2b);

            p = p2b;

            resolvedExpression.append(".getHeader(\"" + currentName + "\")");
            currentType = stringClass != null
                ? stringClass
                : (stringClass = loadClass("java.lang.String"));
            continue;
          }
          else if(currentName.equalsIgnoreCase("params"))
          {
            if(p < 0)
              throw new JSPCompilationException("Access to 'params' bean without nested property is not allowed", this, this.getPosition());

            final int p2b = expression.indexOf(':', p+1);

            if(p2b < 0)
              currentName = expression.substring(p+1);
            else
              currentName = expression.substring(p+1, p2b);

            p = p2b;

            // A params lookup gives a single String, or getParameterValues with a String[] type
            // when it is the last segment of a loop path, so loops can iterate over every value.
            if(p >= 0 || indexVariable == null)
            {
              resolvedExpression.append(".getParameter(\"" + currentName + "\")");
              currentType = stringClass != null
                ? stringClass
                : (stringClass = JspPageCompiler.loadClass("java.lang.String"));
            }
            else
            {
              resolvedExpression.append(".getParameterValues(\"" + currentName + "\")");
              currentType = stringArrayClass != null
                ? stringArrayClass
                : (stringArrayClass = JspPageCompiler.loadClass("[Ljava.lang.String;"));
            }
            continue;
          }
        }

        for(int i = 0; i < objPD.length; i++)
        {
          if(objPD[i].getName().equals(currentName))
          {
            // On the last segment of a loop path, an indexed property is read through its indexed
            // getter with the counter, and an int "<name>Size" property, if present, supplies the
            // loop bound.
            if (indexVariable != null && p < 0 && (objPD[i] instanceof IndexedPropertyDescriptor))
            {
              lengthExpression = null;
              String sizeName = currentName + "Size";
              for ( int j = 0; j < objPD.length; j++ )
              {
                if ( objPD[j].getName().equalsIgnoreCase(sizeName) 
                    && int.class == objPD[j].getPropertyType() )
                {
                  if ( objPD[j].getReadMethod() == null )
                    throw new UnknownPropertyJSPCompilationException ("Size property was write only", this, this.getPosition ());
                  
                  lengthExpression = resolvedExpression.toString()+'.'+objPD[j].getReadMethod().getName()+"()";
                  break;
                }              
              }
              
              getMethod2 = ((IndexedPropertyDescriptor)objPD[i]).getIndexedReadMethod();
              indexedAccess = true;
              
              if(getMethod2 == null)
                throw new UnknownPropertyJSPCompilationException("Property '"+currentName+"' of bean '"+currentType.getName()+"' is write only",
                  this, this.getPosition ());
              
              currentType = ((IndexedPropertyDescriptor)objPD[i]).getIndexedPropertyType();
            }
            else
            {
              getMethod2 = objPD[i].getReadMethod();
              
              if(getMethod2 == null)
                throw new UnknownPropertyJSPCompilationException("Property '"+currentName+"' of bean '"+currentType.getName()+"' is write only",
                  this, this.getPosition ());
              
              currentType = objPD[i].getPropertyType();
            }
            break;
          }
          else if (objPD[i].getName().equalsIgnoreCase(currentName))
            suggestion = "there is a property named '"+objPD[i].getName()+"' which is a similar name to '"+currentName+"' and might be what was intended";
        }
      }
      catch(IntrospectionException ie)
      {
      }

      // When introspection found neither a match nor a near-match, a public no-argument getter
      // named get plus the capitalized name is looked up directly.
      if(getMethod2 == null && suggestion == null)
      {
        // fall back to a public getter without parameters
        Method[] methods = currentType.getMethods();
        String getterName;
        
        if ( currentName.length() == 0 )
          getterName = "get";
        else
          getterName = "get"+Character.toUpperCase(currentName.charAt(0))+currentName.substring(1);

        for(int i = 0; i < methods.length; i++)
        {
          if(methods[i].getName().equals(getterName)
            && methods[i].getParameterTypes().length == 0)
          {
            //have method
            getMethod2 = methods[i];
            break;
          }
          else if(methods[i].getName().equalsIgnoreCase(getterName)
            && methods[i].getParameterTypes().length == 0)
          {
            if ( suggestion == null && methods[i].getName().startsWith("get") )
              suggestion = "there is a property named '"+Character.toLowerCase(methods[i].getName ().charAt(3))+methods[i].getName ().substring (4)+"' which is a similar name to '"+currentName+"' and might be what was intended";
          }
        }
      }

      // A missing property is reported with the type name and, when one was found, the similar
      // name that might have been meant.
      if(getMethod2 == null)
        throw new UnknownPropertyJSPCompilationException ("Property '"+currentName+"' in the '"+currentType.getName()+"' type bean not found"+(suggestion==null?"":" (but "+suggestion+")"), 
        this, this.getPosition ());

      resolvedExpression.append('.');
      resolvedExpression.append(getMethod2.getName());
      
      if(indexedAccess == false)
        resolvedExpression.append("()");
      else
      {
        // An indexed read passes the counter and advances it, such as getItem(__counter3++), so
        // the loop code does not need its own increment.
        resolvedExpression.append("(" + indexVariable + "++)");
      }
    }
    
    return( resolvedExpression );
  }

  /**
   * Adds the given amount to the first two offsets of every line map entry.
   */
  private void shiftLineOffsets ( int position )
  {
    for ( int i =0; i < lineCount2; i++ )
    {
      lineMap[i*3]  += position;
      lineMap[i*3+1] += position;
    }
  }
  
  private void scanScriptlet2 ()
    throws JSPCompilationException
  {
    // Copies a "<% %>" scriptlet into the body code with the line map pointing at its page line.
    // An unclosed scriptlet restores position and position2 before the error is reported.
    final int startPosition2 = position2;
    if(position >= position2)
      position2 = position + 1;
    while(position2 < sourceLength)
      if(sourceChars[position2-1] == '%'
        && sourceChars[position2] == '>')
      break;
    else
      position2++;

    if(position2 >= sourceLength)
    {
      this.position2 = this.position = startPosition2;
      throw new JSPCompilationException("Unclosed <% %> tag", this, this.getPosition ());
    }

    int apos = position;
    int apos2 = position2 - (position+1);
    
    String code = new String(sourceChars, apos, apos2);
    // "%\>" inside the code is unescaped to "%>", and blank lines around the code keep it apart
    // from neighbouring generated statements.
    appendOutput("\t\t\t\n" + escapeScriptletEnd(code) + "\n\n",getLineNumber(apos)-1, false);

    markAfterDirective();
  }

  public char[] getSourceChars()
  {
    return sourceChars;
  }

  /**
   * Compiles a "<%= %>" expression into out.print. A blank expression or one ending in ';' is
   * rejected, and the printed text has "%\>" unescaped and sits on its own line, mapped to its
   * page line.
   */
  private void scanExpression()
    throws JSPCompilationException
  {
    int i;

    if(position >= position2)
      position2 = position + 1;

    while(position2 < sourceLength)
      if(sourceChars[position2-1] == '%'
        && sourceChars[position2] == '>')
      break;
    else
      position2++;

    if (position2 >= sourceLength)
    {
      position2 = this.position;
      throw new JSPCompilationException("Unclosed <%= %> tag", this, this.getPosition ());
    }
    
    // The expression text stops before the '%' of "%>", and the trimmed copy is used only for the
    // emptiness and semicolon checks.
    String aJSPExpression = new String(sourceChars, position, (position2)-position-1);

    i = 0;
    while(i < aJSPExpression.length()
      && (aJSPExpression.charAt(aJSPExpression.length()-i-1) == ' '
       || aJSPExpression.charAt(aJSPExpression.length()-i-1) == '\t'
       || aJSPExpression.charAt(aJSPExpression.length()-i-1) == '\n'
       || aJSPExpression.charAt(aJSPExpression.length()-i-1) == '\r'))
    {
      i++;
    }
    
    if(i > 0)
      aJSPExpression = aJSPExpression.substring(0, aJSPExpression.length()-i);
    
    i = 0;
    while(i < aJSPExpression.length()
      && ( aJSPExpression.charAt(i) == ' '
      || aJSPExpression.charAt(i) == '\t'
      || aJSPExpression.charAt(i) == '\n'
       || aJSPExpression.charAt(i) == '\r'))
    {
      i++;
    }
    
    if(i > 0)
      aJSPExpression = aJSPExpression.substring(i);

    aJSPExpression = aJSPExpression.trim ();
    if (aJSPExpression.length () == 0)
      throw new JSPCompilationException ("Empty <%= %> tag", this, this.getPosition ());
    
    if ( aJSPExpression.charAt (aJSPExpression.length ()-1) == ';')
      throw new JSPCompilationException ("Illegal trailing ';' in <%= %> tag", this, this.getPosition ());
        
    CharString unic = unescapeCharString
        (new CharString(sourceChars, position, (position2)-position-1));

    escapeNonAscii(unic);
    
    CharString txt = unic;
    bodyCode.append ("\t\t\tout.print(");
    appendOutput("\n\t\t\t\t" + txt + "\n",getLineNumber((position))-1, false);
    bodyCode.append ("\t\t\t);\n");

    markAfterDirective();
  }

  /**
   * Brings lineCount up to date with the body code written so far and marks it as the start line
   * of the next mapped code.
   */
  private void advanceLineCount ()
  {
    int ne = bodyCode.length ();
    lineCount+=countNewlines (bodyCode, lastLength);
    lastLength = ne;
    lineCountMark = lineCount;
  }
  
  /**
   * Reads the page from its real file or its resource URL, chooses the charset from the page
   * itself when one is declared, and decodes it into sourceChars. A missing page raises
   * JSPFileNotFoundException.
   */
  public JspPageCompiler(WebAppContext aContext, String anUri, ServletDescriptor descriptor)
    throws IOException
  {
    // The class name combines the shared counter with the URI, and characters not allowed in
    // identifiers become '_'; counter 5 and "/shop/view.jsp" give "__jspPage5_shop_view_jsp".
    pageClassName = "__jspPage" + counter++ + anUri.replace('/', '_');
    encoding = aContext.defaultEncoding;
        
    for(int i= 0; i < pageClassName.length(); i++)
      if(!Character.isJavaIdentifierPart(pageClassName.charAt(i)))
        pageClassName = pageClassName.replace(pageClassName.charAt(i), '_');

    if(encoding != null
      && (encoding.equals("unicode")
          || encoding.equals("utf-16")))
      charEncoding = encoding;
    else
      charEncoding = encoding;

    // Comment generation and the URL rewriting defaults come from the site configuration.
    generateComments = aContext.getSite().isGenerateComments();
    this.flagD = aContext.webSite.isFlagD();
    this.flagE = aContext.webSite.isFlagE();
    this.urlEncode = aContext.webSite.isUrlEncode();
    this.allowAbsoluteUrls = aContext.webSite.isAllowAbsoluteUrls();
    this.context = aContext;
    this.baseUri = anUri;
    this.servletDescriptor = descriptor;

    this.jspClassName = aContext.getRealPath(anUri);
    
    if(this.jspClassName != null)
    {
      this.sourceFile = new File(this.jspClassName);

      if(!this.sourceFile.exists())
        throw new JSPFileNotFoundException(this.sourceFile.getPath ());
      
      lastModified = sourceFile.lastModified();
      
      pageBytes = IOUtils.readBytes(sourceFile);
    }
    else
    {
      URL urlConnection = aContext.getResource(anUri);
      if(urlConnection == null)
        throw new JSPFileNotFoundException(anUri);

      pageBytes = IOUtils.readBytes(urlConnection);
    }
    
    // A charset in the page's own contentType overrides the context default before the bytes are
    // decoded.
    String s = findPageCharset(new ByteString(pageBytes));
    if(s != null)
      encoding = s;

    sourceChars = new CharString(pageBytes, 0, pageBytes.length, encoding).data;
    sourceLength = sourceChars.length;
  }


  /**
   * Generates code that sets one bean property from a request parameter. The setter expression is
   * used as an open call, with the converted argument and closing parenthesis appended.
   * Conversions match emitBeanProperties: arrays, non-empty strings, "on" for booleans, and parsed
   * numbers with format errors ignored.
   */
  private void emitParameterAssignment( CharString codeBuffer, String expression, String name )
    throws JSPCompilationException
  {
    String beanExpr = getBeanSetterExpression(expression).toString();

    if(currentType == (stringArrayClass != null
           ? stringArrayClass
           : (stringArrayClass = JspPageCompiler.loadClass("[Ljava.lang.String;"))))
    {
      String tmpStrObj = "_tempStrings" + (dispatcherCounter++);
      codeBuffer.append("String[] "+tmpStrObj+" = request.getParameterValues(\""
        +name+"\");\n");
      codeBuffer.append("if("+tmpStrObj+" != null) "+beanExpr+tmpStrObj+");\n");
    }
    else if(currentType == (stringClass != null
           ? stringClass
           : (stringClass = JspPageCompiler.loadClass("java.lang.String")))
         || currentType == (objectClass != null
           ? objectClass
           : (objectClass = JspPageCompiler.loadClass("java.lang.Object"))))
    {
      codeBuffer.append("\t\t\t_tempString = request.getParameter(\""+name+"\");\n");
      codeBuffer.append("\t\t\tif(_tempString != null"
        +" && _tempString.length() > 0) "+beanExpr+"_tempString);\n");
    }
    else if(currentType == boolean.class)
    {
      codeBuffer.append("\t\t\t_tempString = request.getParameter(\""+name+"\");\n");
      codeBuffer.append("\t\t\tif(_tempString != null"
        +" && _tempString.length() > 0) "+beanExpr+"\"on\".equalsIgnoreCase(_tempString));\n");
    }
    else if(currentType.isPrimitive())
    {
      codeBuffer.append("\t\t\ttry\n\t\t\t{\n");

      codeBuffer.append("\t\t\t\t_tempString = request.getParameter(\""+name+"\");\n");

      if(currentType == int.class)
        codeBuffer.append("\t\t\t\tif(_tempString != null"
          +" && _tempString.length() > 0) "+beanExpr+"Integer.parseInt(_tempString));\n");
      else if(currentType == char.class)
        codeBuffer.append("\t\t\t\tif(_tempString != null"
          +" && _tempString.length() > 0) "+beanExpr+"(char)Integer.parseInt(_tempString));\n");
      else if(currentType == short.class)
        codeBuffer.append("\t\t\t\tif(_tempString != null"
          +" && _tempString.length() > 0) "+beanExpr+"(short)Integer.parseInt(_tempString));\n");
      else if(currentType == long.class)
        codeBuffer.append("\t\t\t\tif(_tempString != null"
          +" && _tempString.length() > 0) "+beanExpr+"Long.parseLong(_tempString));\n");
      else if(currentType == float.class)
        codeBuffer.append("\t\t\t\tif(_tempString != null"
          +" && _tempString.length() > 0) "+beanExpr+"Float.parseFloat(_tempString));\n");
      else if(currentType == double.class)
        codeBuffer.append("\t\t\t\tif(_tempString != null"
          +" && _tempString.length() > 0) "+beanExpr+"Double.parseDouble(_tempString));\n");
      else if(currentType == byte.class)
        codeBuffer.append("\t\t\t\tif(_tempString != null"
          +" && _tempString.length() > 0) "+beanExpr+"Byte.parseByte(_tempString));\n");

      codeBuffer.append("\t\t\t}\n\t\t\tcatch(NumberFormatException __jspNFE) {}\n");
    }
  }

   /**
    * Chooses the variable for a tag instance. A name registered for an identical earlier tag is
    * reused when tag reuse is on. Otherwise a new "__tagN" local is declared, backed by either a
    * per-tag pool or a create-and-release pair.
    */
   protected String declareTagVariable(JspTagData data) {
      String name = (String)this.listNames.remove(data.attributes);
      if(name != null && reuseTags) {
         return name;
      } else {
         boolean usePool = !this.generateComments && reuseTags;
         name = "__tag" + this.dispatcherCounter++;
         this.attrBuffer.append("\t\t" + data.tagInfo.getTagClassName() + " " + name + " = null;\n");
         if(usePool) {
            if(this.poolGetCode == null) {
               this.poolGetCode = new ByteString(1000);
               this.epilogBytes = new ByteString(1000);
               this.headerBytes = new ByteString(1000);
            }

            // Each pooled tag gets a pool array starting at four slots and an available count as
            // instance fields, for example __tag12Pool and __tag12Available.
            this.textBuffer.append("\t" + data.tagInfo.getTagClassName() + "[] " + name + "Pool = new " + data.tagInfo.getTagClassName() + "[4];\n" + "\tint " + name + "Available;\n");
            // At the start of a request, an instance is taken from the pool or created, then bound
            // to this request's page context.
            this.poolGetCode.append7("\t\t\tif(" + name + "Available > 0)\n" + "\t\t\t{\n" + "\t\t\t\t" + name + " = " + name + "Pool[--" + name + "Available];\n" + "\t\t\t}\n" + "\t\t\telse\n" + "\t\t\t{\n" + "\t\t\t\t" + name + " = new " + data.tagInfo.getTagClassName() + "();\n" + "\t\t\t}\n" + "\n" + "\t\t\t" + name + ".setPageContext(pageContext);\n" + "\n");
            // In the finally block a used instance goes back to the pool, which doubles in size
            // when full.
            this.epilogBytes.append7("\t\t\tif(" + name + " != null)\n" + "\t\t\t{\n" + "\t\t\t\tif(" + name + "Available >= " + name + "Pool.length)\n" + "\t\t\t\t{\n" + "\t\t\t\t\t" + data.tagInfo.getTagClassName() + "[] __newPool = new " + data.tagInfo.getTagClassName() + "[" + name + "Pool.length * 2];\n" + "\t\t\t\t\tSystem.arraycopy(" + name + "Pool, 0, __newPool, 0, " + name + "Pool.length);\n" + "\t\t\t\t\t" + name + "Pool = __newPool;\n" + "\t\t\t\t}\n" + "\n" + "\t\t\t\t" + name + "Pool[" + name + "Available++] = " + name + ";\n" + "\t\t\t}\n" + "\n");
            // __releaseTags drains every pool, calling release on each stored instance.
            this.headerBytes.append7("\t\t\twhile(" + name + "Available > 0) { " + name + "Pool[--" + name + "Available].release(); }\n");
         } else {
            // Without pooling, each request constructs the tag in init code and releases it in the
            // finally block.
            this.initBuffer.append("\t\t\t" + name + " = new " + data.tagInfo.getTagClassName() + "();\n");
            this.initBuffer.append("\t\t\t" + name + ".setPageContext(pageContext);\n");
            this.paramBuffer.append("\t\t\tif(" + name + " != null) " + name + ".release();\n");
         }

         return name;
      }
   }

   /**
    * Handles a static include: the file is resolved, read, decoded with the current encoding and
    * spliced into the source right after the directive, so the scan continues through the included
    * text as part of this page.
    */
   private void includeFile(JspElement elem) throws JSPCompilationException {
      String fileName = elem.getAttribute("file");
      if(fileName == null) {
         throw new JSPCompilationException("@include tag with missing \'file\' attribute", this, this.getPosition());
      } else {
         fileName = this.unescapeJspSyntax(fileName);
         // Relative names are resolved against the current base URL, so includes nested in
         // included text resolve from that file's directory.
         if(!fileName.startsWith("/")) {
            fileName = this.getBaseUrl() + fileName;
         }

         String origFileName = fileName;
         fileName = this.context.getRealPath(fileName);

         try {
            byte[] buffer;
            // A real path containing ".." must still be a resource of this web application.
            if(fileName != null && fileName.indexOf("..") >= 0 && !this.context.hasResource(fileName)) {
               throw new JSPCompilationException("Error in @include tag: file \'" + fileName + "\' is not a document accessible to this web-app", this, this.getPosition());
            } else {
               // A file read from disk becomes a dependency; otherwise the content is read from
               // the context's resource URL.
               if(fileName != null) {
                  File file = new File(fileName);
                  this.fileDependencies.add(new FileDependency(file));
                  buffer = IOUtils.readFile(file);
               } else {
                  URL url = this.context.getResource(origFileName);
                  if(url == null) {
                     throw new JSPCompilationException("Error in @include tag: file \'" + fileName + "\' does not exist", this, this.getPosition());
                  }

                  buffer = IOUtils.readURL(url);
               }

               // splice the included text into the source right after the directive
               CharString s = new CharString(buffer, 0, buffer.length, this.encoding);
               // For example, with the directive ending at 99 and 500 included characters, the new
               // text occupies 100–599, and the rest of the page moves up by 500.
               int newPosition = this.position2 + 1;
               char[] tmp = this.sourceChars;
               this.sourceChars = new char[tmp.length + s.length];
               System.arraycopy(tmp, 0, this.sourceChars, 0, newPosition);
               System.arraycopy(s.data, s.offset, this.sourceChars, newPosition, s.length);
               System.arraycopy(tmp, newPosition, this.sourceChars, newPosition + s.length, tmp.length - newPosition);
               // The include's directory is recorded for resolving relative names in its text, and
               // its span for tracing positions back to the file.
               this.addDeclaration(origFileName.substring(0, origFileName.lastIndexOf(47) + 1), newPosition + s.length);
               this.addSourceMark(new IncludeDirective(this, origFileName, newPosition, newPosition + s.length));
               this.sourceLength += s.length;
            }
         } catch (IOException e) {
            throw new JSPCompilationException("Error in @include tag: unable to read file \'" + fileName + "\'", this, this.getPosition());
         }

         this.markAfterDirective();
      }
   }

   /**
    * Sets a property of the innermost open jsp:useBean from a literal value. int values are parsed
    * now, other primitives are inserted verbatim and objects get a quoted string; for example,
    * value 3 on bean cart gives "cart.setCount(3);".
    */
   public void processSetOnCreate(JspElement elem) throws JSPCompilationException {
      if(this.beanStack.isEmpty()) {
         throw new JSPCompilationException("orion:setOnCreate is only valid inside a jsp:useBean tag", this, this.getPosition());
      } else {
         JspBeanDescriptor bean = (JspBeanDescriptor)this.beanStack.get(this.beanStack.size() - 1);
         String propertyName = elem.getAttribute("beanProperty");
         String value = elem.getAttribute("value");
         if(propertyName == null) {
            throw new JSPCompilationException("orion:setFromRequest tag with missing \'beanProperty\' attribute for bean \'" + bean.name + "\'", this, this.getPosition());
         } else if(value == null) {
            throw new JSPCompilationException("orion:setFromRequest tag with missing \'value\' attribute for bean \'" + bean.name + "\'", this, this.getPosition());
         } else {
            propertyName = this.unescapeJspSyntax(propertyName);
            value = this.unescapeJspSyntax(value);
            String fullPropertyName = bean.name + ':' + propertyName;
            CharString tmpBuffer = this.getBeanExpression(fullPropertyName);
            if(this.currentType.isPrimitive()) {
               if(this.currentType == Integer.TYPE) {
                  try {
                     tmpBuffer.append(Integer.parseInt(value) + ");\n");
                  } catch (NumberFormatException e) {
                     throw new JSPCompilationException("Invalid parameter value for property \'" + fullPropertyName + "\'", this, this.getPosition());
                  }
               } else {
                  tmpBuffer.append(value + ");\n");
               }
            } else {
               tmpBuffer.append('\"' + value + "\");\n");
            }

            this.bodyCode.append("\t\t\t" + tmpBuffer);
            this.markAfterDirective();
         }
      }
   }

   /**
    * jsp:setProperty with a value sets the property from that converted value, "*" copies every
    * matching request parameter, and otherwise one parameter (named by param, or by the property
    * name when param is missing) is assigned.
    */
   public void processSetProperty(JspElement elem) throws JSPCompilationException {
      if(elem.getAttribute("id") != null) {
         throw new JSPCompilationException("jsp:setProperty tag with specified \'id\' attribute", this, this.getPosition());
      } else {
         String propertyName = elem.getAttribute("property");
         String paramName = elem.getAttribute("param");
         String beanName = elem.getAttribute("name");
         String value = elem.getAttribute("value");
         if(beanName == null) {
            throw new JSPCompilationException("jsp:setProperty tag with missing \'name\' attribute", this, this.getPosition());
         } else if(value != null && paramName != null) {
            throw new JSPCompilationException("jsp:setProperty with both \'param\' and \'value\' attributes", this, this.getPosition());
         } else {
            if(paramName == null) {
               paramName = propertyName;
            }

            beanName = this.unescapeJspSyntax(beanName);
            if(paramName != null) {
               paramName = this.unescapeJspSyntax(paramName);
            }

            JSPBeanInfo info = (JSPBeanInfo)this.beanInfos2.get(beanName);
            if(info == null) {
               throw new JSPCompilationException("Undefined bean name in jsp:setProperty tag", this, this.getPosition());
            } else if(propertyName == null) {
               throw new JSPCompilationException("jsp:setProperty tag with missing \'property\' attribute for bean \'" + beanName + "\'", this, this.getPosition());
            } else {
               if(propertyName != null) {
                  propertyName = this.unescapeJspSyntax(propertyName);
               }

               if(value != null) {
                  CharString tmpBuffer = this.getBeanExpression(beanName + ":" + propertyName);
                  String encValue = "\t\t\t" + tmpBuffer.toString();
                  // The value is converted to the setter's type, as found by the path resolution,
                  // so literals are checked and typed at compile time.
                  String value2 = this.attributeToJavaExpression(value, true, this.currentType.getName(), this.currentType);
                  this.bodyCode.append(encValue + value2 + ");\n");
               } else if(propertyName.equals("*")) {
                  this.emitBeanProperties(this.bodyCode, info.beanClass, "", beanName, 1);
               } else {
                  this.emitParameterAssignment(this.bodyCode, beanName + ':' + propertyName, paramName);
               }

               this.markAfterDirective();
            }
         }
      }
   }

   /**
    * Copies the raw content of an XML jsp:scriptlet element into the body code. The scan stops at
    * an end tag, allowing whitespace after its '<', and ignores '<' inside double-quoted Java
    * strings, where a backslash skips the next character.
    */
   public void processScriptlet(JspElement elem) throws JSPCompilationException {
      int start = this.position2 + 1;
      int startLine = 0;
      boolean inStringLiteral = false;

      while(this.position2 < this.sourceLength - 13) {
         if(this.sourceChars[this.position2] == 92 && inStringLiteral) {
            ++this.position2;
         } else if(this.sourceChars[this.position2] == 34) {
            inStringLiteral = !inStringLiteral;
         } else if(this.sourceChars[this.position2] == 60) {
            int next;
            for(next = this.position2 + 1; next < this.sourceLength && (this.sourceChars[next] == 32 || this.sourceChars[next] == 10 || this.sourceChars[next] == 13 || this.sourceChars[next] == 9); ++next) {
               ;
            }

            // "/jsp:scriptlet" after the '<' and any whitespace
            if(next < this.sourceLength - 13 && this.sourceChars[next] == 47 && this.sourceChars[next + 1] == 106 && this.sourceChars[next + 2] == 115 && this.sourceChars[next + 3] == 112 && this.sourceChars[next + 4] == 58 && this.sourceChars[next + 5] == 115 && this.sourceChars[next + 6] == 99 && this.sourceChars[next + 7] == 114 && this.sourceChars[next + 8] == 105 && this.sourceChars[next + 9] == 112 && this.sourceChars[next + 10] == 116 && this.sourceChars[next + 11] == 108 && this.sourceChars[next + 12] == 101 && this.sourceChars[next + 13] == 116) {
               // The scriptlet ends just before the '<' of the end tag, and nextTag then consumes
               // the end tag itself.
               int end = this.position2 - 1;
               if(this.nextTag() == null) {
                  throw new JSPCompilationException("Missing closing /SCRIPT tag", this, this.getPosition());
               }

               String scriptlet = new String(this.sourceChars, start, end - start + 1);

               this.bodyCode.append(scriptlet);
               return;
            }
         }

         ++this.position2;
      }

      throw new JSPCompilationException("Missing closing /jsp:scriptlet tag", this, this.getPosition());
   }

   /**
    * Lets scriptlet code write "%\>" to obtain a literal "%>", for example inside a Java string
    * literal, without ending the scriptlet.
    */
   private static String escapeScriptletEnd(String scriptlet) {
      return StringUtils.replaceString(scriptlet, "%\\>", "%>");
   }

   /**
    * Converts a character count into a byte count in the page encoding, or the platform default
    * when none is set. Callers pass start 0, so the result is the encoded length of the first stop
    * characters; for example, "é" is 2 bytes in UTF-8.
    */
   public int byteLength(CharString s, int start, int stop, String encoding) throws UnsupportedEncodingException {

      return ((this.encoding == null) ? s.toString().substring(start, stop - start).getBytes() : s.toString().substring(start, stop - start).getBytes(this.encoding)).length;

   }

   /**
    * Writes the slices of the two markup buffers between the given character offsets. Offsets are
    * converted to byte positions because the static arrays hold encoded bytes; with ASCII text,
    * characters 30 to 80 become write(array, 30, 50).
    */
   public void writeStaticText(String expr1, String expr2, CharString bodyCode, CharString validBodyCode, CharString charString, CharString charString2, int startCount, int stopCount, int startCount2, int stopCount2) throws UnsupportedEncodingException {
      if(!this.generateComments && this.bodyContentDepth <= 0) {
         int byteCount = this.byteLength(charString, 0, startCount, encoding);
         int byteCount2 = this.byteLength(charString2, 0, startCount2, encoding);
         int byteCount3 =  this.byteLength(charString, 0, stopCount, encoding);
         int byteCount4 =  this.byteLength(charString2, 0, stopCount2, encoding);
         byteCount3 = byteCount3 - byteCount;
         byteCount4 = byteCount4 - byteCount2;

         bodyCode.append("\t\t\t\tif(__coreOut == out) " + this.getOutVariable() + ".write(" + expr1 + ", " + byteCount + ", " + byteCount3 + ");\n" + "\t\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, " + expr1 + ", " + byteCount + ", " + byteCount3 + ", " + (this.encoding == null?"null":"\"" + this.encoding + "\"") + ");\n");
         validBodyCode.append("\t\t\t\tif(__coreOut == out) " + this.getOutVariable() + ".write(" + expr2 + ", " + byteCount2 + ", " + byteCount4 + ");\n" + "\t\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, " + expr2 + ", " + byteCount2 + ", " + byteCount4 + ", " + (this.encoding == null?"null":"\"" + this.encoding + "\"") + ");\n");
      } else {
         // In comment mode the slice is written as an escaped string literal, so the generated
         // source shows the markup.
         bodyCode.append("\t\t\t" + this.getOutVariable() + ".write(" + (this.generateComments?"\"" + escapeJavaString(new CharString(charString.data, charString.offset + startCount, stopCount - startCount)) + "\"":expr1) + ");\n");
         validBodyCode.append("\t\t\t" + this.getOutVariable() + ".write(" + (this.generateComments?"\"" + escapeJavaString(new CharString(charString2.data, charString2.offset + startCount2, stopCount2 - startCount2)) + "\"":expr2) + ");\n");
      }

   }

   /**
    * Builds a setter call for a tag or bean attribute, converting the value to the property's type
    * through attributeToJavaExpression; for example, maxRows="10" on an int property gives
    * "tag.setMaxRows(10)". Failing an exact property match, it looks for a one-argument public
    * setX method, and unmatched names report any similar name that was found.
    */
   protected String buildSetterCall(String beanName, String attributeName, Class beanType, String attributeValue, boolean isLiteral) throws JSPCompilationException {
      try {
         BeanInfo beanInfo = Introspector.getBeanInfo(beanType);
         PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
         String correcterName = null;

         for(int i = 0; i < properties.length; ++i) {
            if(properties[i].getName().equals(attributeName)) {
               Method writeMethod = properties[i].getWriteMethod();
               if(writeMethod == null) {
                  throw new JSPCompilationException("Property \'" + attributeName + "\' of bean/tag \'" + beanType.getName() + "\' is read only", this, this.getPosition());
               }

               Class attributeClass = properties[i].getPropertyType();
               return beanName + '.' + writeMethod.getName() + "(" + this.attributeToJavaExpression(attributeValue, isLiteral, attributeClass.getName(), attributeClass) + ")";
            }

            if(properties[i].getName().equalsIgnoreCase(attributeName)) {
               correcterName = "there is a property named \'" + properties[i].getName() + "\' which is a similar name to \'" + attributeName + "\' and might be what was intended";
            }
         }

         if(correcterName == null) {
            Method[] methods = beanType.getMethods();
            String requiredMethodName = attributeName.length() == 0?"set":"set" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);

            for(int i = 0; i < methods.length; ++i) {
               if(methods[i].getName().equals(requiredMethodName) && methods[i].getParameterTypes().length == 1) {
                  Method method = methods[i];
                  Class attributeClass = methods[i].getParameterTypes()[0];
                  return beanName + '.' + method.getName() + "(" + this.attributeToJavaExpression(attributeValue, isLiteral, attributeClass.getName(), attributeClass) + ")";
               }

               if(methods[i].getName().equalsIgnoreCase(requiredMethodName) && methods[i].getParameterTypes().length == 1 && correcterName == null && methods[i].getName().startsWith("get")) {
                  correcterName = "there is a property named \'" + Character.toLowerCase(methods[i].getName().charAt(4)) + methods[i].getName().substring(4) + "\' which is a similar name to \'" + attributeName + "\' and might be what was intended";
               }
            }
         }

         throw new JSPCompilationException("Property " + attributeName + " not found in bean/tag " + TypeHelper.toSourceName(beanType, 0) + (correcterName == null?"":" (but " + correcterName + ")"), this, this.getPosition());
      } catch (IntrospectionException e) {
         throw new JSPCompilationException("Error introspecting class \'" + beanType + "\': " + e.getMessage(), this, this.getPosition());
      }
   }

   /**
    * Escapes tab, newline, carriage return, double quote and backslash for a Java string literal.
    * The input is cloned at the first change and left unmodified, and it is returned as-is when
    * nothing needs escaping; for example, a"b becomes a\"b.
    */
   public static final CharString escapeJavaString(CharString s) {
      boolean newStr = false;

      for(int i = 0; i < s.getLength(); ++i) {
         switch(s.charAt(i)) {
         case '\t':
            if(!newStr) {
               s = (CharString)s.clone();
               newStr = true;
            }

            // Each replacement turns one character into two, so the index skips the inserted
            // character and it is not escaped again.
            s.replaceRange(i, i + 1, new CharString("\\t"));
            ++i;
            break;
         case '\n':
            if(!newStr) {
               s = (CharString)s.clone();
               newStr = true;
            }

            s.replaceRange(i, i + 1, new CharString("\\n"));
            ++i;
            break;
         case '\r':
            if(!newStr) {
               s = (CharString)s.clone();
               newStr = true;
            }

            s.replaceRange(i, i + 1, new CharString("\\r"));
            ++i;
            break;
         case '\"':
            if(!newStr) {
               s = (CharString)s.clone();
               newStr = true;
            }

            s.replaceRange(i, i + 1, new CharString("\\\""));
            ++i;
            break;
         case '\\':
            if(!newStr) {
               s = (CharString)s.clone();
               newStr = true;
            }

            s.replaceRange(i, i + 1, new CharString("\\\\"));
            ++i;
         }
      }

      return s;
   }

   /**
    * Counts occurrences of c in s from start up to stop; an empty array gives 0.
    */
   public static int countChar(char[] s, int start, int stop, char c) {
      if(stop >= s.length) {
         stop = s.length - 1;
      }

      if(s.length == 0) {
         return 0;
      } else {
         int count = 0;

         for(int i = start; i < stop; ++i) {
            if(s[i] == c) {
               ++count;
            }
         }

         return count;
      }
   }

   // Throws any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      // The cast to T is erased, so a checked exception passes the compile-time checks; the
      // RuntimeException return type lets callers write "throw rethrow$(x)".
      throw (T) thrown;
   }
}
