/*
 * Translates one JSP source into the Java source of a servlet class, compiles it in memory and
 * wraps the bytecode and page metadata in a JSPPage. The constructor reads the source bytes and
 * creates a parser that holds a reference to this compiler. The protected and public helpers
 * append Java text to several CharString and ByteString buffers, and along the way record static
 * bytes, dependencies and a map from Java lines to JSP lines. compile() joins those buffers in a
 * fixed order, shifts the line map past the class header, hands the source to the context's
 * compiler and packages the result. Each instance holds the state for the one JSP it was built
 * for, while the static Class handles are cached once and shared by all instances.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.DynamicCompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.FileDependency;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPFileNotFoundException;
import com.dorbevel.server.http.JSPPage;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.server.http.jsp.UnknownPropertyJSPCompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

public class JspPageCompiler implements CompilationErrorListener
{
  /**
   * Read once at class load from the "jsp.reuse.tags" system property, default true. When it is
   * false, declareTagHandler never hands out remembered handler names and emits no pooling code,
   * so every tag gets a fresh handler.
   */
  private static final boolean     reuseTags = SystemProperties.getBooleanProperty(
                                                 "jsp.reuse.tags", true);

  /**
   * True when TagData has a public constructor taking Object[][]. It is computed once at class
   * initialisation; this works because the class handles it uses are plain static fields that
   * start out null.
   */
  public static final boolean tagDataCtorAvailable = checkTagDataCtor();

  /**
   * Shared by all instances and incremented in the constructor, so each generated class name gets
   * its own number prefix.
   */
  private static int               pageCounter;

  /**
   * Set from the context descriptor in the constructor. When true, the generated code uses the
   * default JspFactory, writes static text as string literals and skips tag pooling, and compile()
   * also stores the generated source as a .java file.
   */
  protected boolean                precompiled;

  protected JspPageDirectives      pageInfo;

  protected boolean                usesSession;                                     // if a session should be get at page start
  /**
   * URIs of the tag libraries accepted by addTagLibrary. The list is created on first use and
   * passed into the JSPPage.
   */
  protected List                   taglibUris;

  /**
   * Name of the generated class. The constructor derives it from jspUri and turns it into a valid
   * Java identifier.
   */
  protected String                 className;
  /**
   * Running suffix shared by every generated identifier (tag handlers, constant fields, temporary
   * arrays), so two names made by this instance do not collide.
   */
  protected int                    tmpCounter;

  private String                   realPath;
  private File                     sourceFile;
  private long                     sourceLastModified;

  /**
   * Bean classes the page depends on, with at most one entry per file (see addBeanInfo).
   */
  private List                     beanInfos;
  /**
   * FileDependency objects, such as tag library files and the JSP file itself, handed to the
   * JSPPage.
   */
  private List                     dependencies;

  /**
   * Maps scripting names such as "request" or "out" to JSPBeanInfo. buildBeanGetter and
   * buildPropertyChain fail with "Undefined bean" for any name missing here.
   */
  protected Map                    beans;

  /**
   * Body of the generated try block inside _jspService. The line map counts newlines in this
   * buffer only, and compile() later shifts the counts to positions in the full source.
   */
  protected CharString             serviceBody;
  /**
   * Statements placed in the generated finally block that release non-pooled tag handlers.
   */
  private CharString               releaseCode;
  /**
   * Local declarations of tag handler variables. They are emitted before the try so the generated
   * finally block can still see them.
   */
  protected CharString             tagDeclarations;
  /**
   * Per-request creation of non-pooled handlers, emitted at the start of the generated try block.
   */
  protected CharString             tagInitCode;
  /**
   * Field declarations of the generated class: the static content holder, tag pools and boxed
   * constant fields.
   */
  protected CharString             classFields;

  /**
   * Raw bytes of the JSP source, read in the constructor and given to the parser.
   */
  private byte[]                   sourceBytes;
  protected WebAppContext      context;
  protected String                 jspUri;
  private boolean                  unused;
  private String                   compileError;
  /**
   * Static template bytes collected for the page. writeStaticText emits code for the range from
   * staticOffset to the end, then moves staticOffset to the end.
   */
  ByteString                       staticContent;
  int                              staticOffset;
  /**
   * Nesting depth of tag bodies. A value of 0 means output goes straight to the page writer, which
   * selects the byte-writing paths in writeStaticText, writeStaticFragment and bodyWriterName.
   */
  protected int                    bodyLevel;
  /**
   * Maps a tagInfoList key to the name of a handler variable that is free for reuse.
   * declareTagHandler removes an entry when it hands the name out, and putTagMapping stores it
   * again.
   */
  protected Map                    reusableTags;
  private boolean                  isXml;

  /**
   * These three pooling buffers stay null until the first pooled tag is declared. compile() emits
   * the pool blocks and the __releaseTags method only when they are non-null.
   */
  private ByteString               poolInitCode;
  private ByteString               poolReturnCode;
  private ByteString               releaseTagsCode;

  private boolean                  keepBeanInfos;
  private boolean                  keepDependencies;
  private ServletDescriptor        servletDescriptor;
  /**
   * Set by buildBeanGetter when it reaches an indexed last property: either null, or the Java call
   * of a matching int "...Size" getter.
   */
  private java.lang.String         sizeExpression;
  protected TagLibraryProvider     parser;
  /**
   * Output of buildBeanGetter and buildPropertyChain: the type of the last property resolved.
   * Callers such as printBeanProperty and generateSingleParamSet read it right after the call.
   */
  protected java.lang.Class        currentBeanType;
  /**
   * True when buildBeanGetter's latest property step used an indexed read method, so the generated
   * call gets the counter as its argument.
   */
  private boolean                  indexedAccess;
  /**
   * Offset in serviceBody up to which newlines have already been added into javaLineCount.
   */
  int                              lastMarkPos;
  /**
   * Number of newlines in serviceBody before lastMarkPos, that is, the service-body line reached
   * so far.
   */
  int                              javaLineCount;
  /**
   * Service-body line where the current mapping range starts; flushLineCount sets it.
   */
  int                              javaLineStart;
  /**
   * Flat table of triples (Java start line, Java end line, JSP line); the top bit of the JSP line
   * is set for real source lines. lineMapCount is the number of triples in use.
   */
  int                              lineMap[];
  int                              lineMapCount;
  // cached type handles for speed up
  static Class requestClass, sessionClass, responseClass, writerClass,  pageContextClass;
  /**
   * Class handles filled lazily by loadClassForType the first time each one is needed, then shared
   * by all instances.
   */
  static Class servletContextClass, servletConfigClass, objectClass, httpJspPageClass, servletClass;
  static Class objectArgClass, tagDataClass, httpServletRequestClass;
  static Class stringClass, stringArrayClass, numberClass, characterArrayClass, booleanArrayClass;

  /**
   * Chooses the parser from the first five bytes. A source starting with the ASCII text "<?xml"
   * goes to JspViewParser; every other source, including one shorter than five bytes, goes to
   * JspParser.
   */
  protected void createParser() throws java.io.IOException
  {
    if (sourceBytes.length > 4 && sourceBytes[0] == '<' && sourceBytes[1] == '?' && sourceBytes[2] == 'x' 
    	  && sourceBytes[3] == 'm' && sourceBytes[4] == 'l')
    {
      parser = new JspViewParser(this, sourceBytes);
    }
    else
    {
      parser = new JspParser(this, sourceBytes);
    }
  }

// Begin CompilationErrorListener methods
  public void onCompilationError(DynamicCompilationException ex)
  {
    // Only the latest error is kept. compile() installs this object as the current listener and
    // throws the stored message from its finally block once the previous listener is back.
    compileError =  "Error compiling dependent class, " +
                    ex.getClassName() + ":\n" +
                    ex.getMessage();
  }
// End CompilationErrorListener methods

  private final String contentTypeWithCharset(String type)
  {
    // With no type given, XML pages default to text/xml and all other pages to text/html.
    if (type == null)
    {
      type = isXml ? 
             "text/xml" :
             "text/html";
    }

    // pageInfo.language is appended as the charset unless it is ISO-8859-1 (in any case) or the
    // type already names a charset. For example, a null type on a non-XML page with language
    // "UTF-8" gives "text/html;charset=UTF-8".
    if (pageInfo.language != null &&
        !pageInfo.language.equalsIgnoreCase("ISO-8859-1") &&
        type.toLowerCase().indexOf("charset=") < 0)
    {
      type += ";charset=" + pageInfo.language;
    }

    return type;
  }

  /**
   * Assembles the class source from the generated buffers, compiles it and wraps the result in a
   * JSPPage. For the whole call this object replaces the current compile-error listener, and the
   * previous one is restored in the finally block. If a dependent class failed to compile in the
   * meantime, that error is thrown from the finally block, replacing any return value or other
   * exception.
   */
  public JSPPage compile()
    throws IOException, JSPCompilationException
  {
    pageInfo = parser.getLibrary();
    // Reading and applying the directives comes first because every later step reads pageInfo.
    pageInfo.applyTo(this);
    // replaceCurrentContext returns the listener that was in place before, which the finally block
    // restores.
    final CompilationErrorListener oldListener = ForwardingCompiler.replaceCurrentContext(this);


    try
    {
      CharString src = null;

      // The servlet and JSP packages are always imported, so the fixed code below can use short
      // names such as HttpSession, PageContext and JspWriter.
      pageInfo.imports.add("javax.servlet.*");
      pageInfo.imports.add("javax.servlet.http.*");
      pageInfo.imports.add("javax.servlet.jsp.*");
      pageInfo.imports.add("javax.servlet.jsp.tagext.*");

      // Only non-precompiled pages read static bytes from __staticContent; precompiled pages write
      // static text as string literals.
      if(!precompiled)
        classFields.append( "\tpublic static byte[] __staticContent = null;\n");

      // Implicit objects are registered as beans so that property paths such as "request:params:x"
      // resolve. Each type handle is loaded once and cached in its static field.
      beans.put("request", new JSPBeanInfo(requestClass == null? requestClass = loadClassForType("[Lcom.dorbevel.server.http.DorbevelHttpServletRequest;", false) : requestClass));

      // The session bean exists only when the page directive enables sessions; otherwise
      // "session:..." paths fail as undefined.
      if(pageInfo.session)
         beans.put("session", new JSPBeanInfo(sessionClass == null? sessionClass = loadClassForType("[Ljavax.servlet.http.HttpSession;", false) : sessionClass));

      beans.put("response", new JSPBeanInfo(responseClass == null? responseClass = loadClassForType("[Lcom.dorbevel.server.http.DorbevelHttpServletResponse;", false) : responseClass));
      beans.put("out", new JSPBeanInfo(writerClass == null? writerClass = loadClassForType("[Ljava.io.PrintWriter;", false) : writerClass));
      beans.put("pageContext", new JSPBeanInfo(pageContextClass == null? pageContextClass = loadClassForType("[Ljavax.servlet.jsp.PageContext;", false) : pageContextClass));
      beans.put("application", new JSPBeanInfo(servletContextClass == null? servletContextClass = loadClassForType("[Ljavax.servlet.ServletContext;", false) : servletContextClass));
      beans.put("config", new JSPBeanInfo(servletConfigClass == null? servletConfigClass = loadClassForType("[Ljavax.servlet.ServletConfig;", false) : servletConfigClass));
      beans.put("page", new JSPBeanInfo(objectClass == null? objectClass = loadClassForType("[Ljava.lang.Object;", false) : objectClass));

      CharString imp = new CharString(4000);



      // Writes the import lines, then the class header. Without an extends directive the class
      // extends the default base page class, and a page not marked thread safe also implements
      // SingleThreadModel.
      for (int i=0; i<pageInfo.imports.size(); i++)
        imp.append("import " + pageInfo.imports.get(i) + ";\n");
      imp.append
      (
        "\npublic class " +
        className +
        " extends " +
        (pageInfo.extendsClass == null ? "com.norradex.http.OrionHttpJspPage" : pageInfo.extendsClass) +
        (pageInfo.isThreadSafe ? "" : " implements javax.servlet.SingleThreadModel") +
        "\n{\n"
      );

      imp.append(classFields.toString());

      // With a custom superclass, the page declares its own private config and application fields,
      // which the service method fills on its first call.
      if(pageInfo.extendsClass != null)
        imp.append("\tprivate ServletConfig config;\n" +
                   "\tprivate ServletContext application;\n\n");

      // __releaseTags releases every pooled handler. It locks on the page, as the pool take and
      // return code does, because the pool arrays are instance fields shared by concurrent
      // requests.
      if(releaseTagsCode != null)
        imp.append("\n\tpublic void __releaseTags()\n" +
                   "\t{\n" +
                   "\t\tsynchronized(this)\n" +
                   "\t\t{\n" +
                   releaseTagsCode +
                   "\t\t}\n" +
                   "\t}\n");

      if (pageInfo.includePrelude)
        imp.append
        (
          "\n\tpublic String getServletInfo()\n" +
          "\t{\n" +
          "\t\treturn \"" + escapeJavaString(new CharString(pageInfo.info)) + "\";\n" +
          "\t}\n"
        );

      // Start of _jspService. The content type is set before any output is written.
      imp.append
      (
          "\n\tpublic void _jspService" +
          "(HttpServletRequest request, HttpServletResponse response)" +
          " throws java.io.IOException, ServletException\n" +
          "\t{\n" +
          "\t\tString _tempString;\n" +
          "\t\tjava.lang.Object __tempVar;\n" +

          "\t\tresponse.setContentType(\"" +
          contentTypeWithCharset(pageInfo.contentType) +
          "\");\n"
      );

      // Filled on the first request only, then reused by later requests.
      if(pageInfo.extendsClass != null)
      {
        imp.append("\t\tif(this.config == null)\n");
        imp.append("\t\t{\n");
        imp.append("\t\t\tthis.config = this.getServletConfig();\n");
        imp.append("\t\t\tthis.application = config.getServletContext();\n");
        imp.append("\t\t}\n\n");
      }

      imp.append(
          "\t\t" +
          className +
          " page = this;\n"
      );

      // A session is created when usesSession or the session directive is set, and the same flag
      // goes to getPageContext.
      if (usesSession || pageInfo.session)
        imp.append("\t\tHttpSession session = request.getSession(true);\n");

      // getPageContext receives the error page as a quoted literal or null, then the session flag,
      // the buffer size and autoFlush from the directives.
      imp.append("\t\tPageContext pageContext = " +
                 (precompiled ?
                  "JspFactory.getDefaultFactory()" :
                  "com.norradex.http.OrionHttpJspPage.__jspFactory") +
                 ".getPageContext(this, request, response, " +
                 (pageInfo.errorPage == null ? 
                  "null" : 
                  ('"' + pageInfo.errorPage + '"')) +
                 ", " + (usesSession || pageInfo.session) +
                 ", " + pageInfo.buffer + ", " + pageInfo.autoFlush + ");\n");

      // Non-precompiled pages keep the page writer with its concrete type as __coreOut, so
      // generated static writes can compare out against it and call the byte-array write methods
      // directly.
      if (!precompiled)
        imp.append("\t\tcom.dorbevel.server.http.DorbevelJSPWriter __coreOut = (com.dorbevel.server.http.DorbevelJSPWriter)pageContext.getOut();\n" +
                   "\t\tJspWriter out = __coreOut;\n");
      else
        imp.append("\t\tJspWriter out = pageContext.getOut();\n");

      // Error pages expose the thrown exception, taken from the request attribute under the
      // standard JSP name.
      if (pageInfo.isErrorPage)
        imp.append("Throwable exception = (Throwable)request.getAttribute(\"javax.servlet.jsp.jspException\");\n");

      // Tag variable declarations come before the try so the generated finally block can release
      // them.
      imp.append
      (
          "\t\tint __tempInt;\n" +
          tagDeclarations.toString() +
          "\t\ttry\n" +
          "\t\t{\n"
      );

      // Pooled handlers are taken from their pools under a lock on the page object, since the pool
      // arrays and counters are shared by all requests to one instance.
      if (poolInitCode != null)
        imp.append
        (
          "\t\tsynchronized(this)\n" +
          "\t\t{\n" +
          poolInitCode.toString() +
          "\t\t}\n"
        );

      imp.append(tagInitCode.toString());

      // Everything appended so far comes before serviceBody, so its newline count is the offset
      // between service-body lines and lines of the final source. This must run before serviceBody
      // is appended.
      shiftLineMap(countNewlines(imp, 0));

      imp.append(serviceBody.toString());

      // The generated catch clears buffered output before handing the throwable to the page
      // context. The generated finally always closes out and releases the page context.
      imp.append(
        "\t\t}\n" +
        "\t\tcatch(Throwable __jspE2)\n" +
        "\t\t{\n" +
        "\t\t\tout.clearBuffer();\n" +
        "\t\t\tpageContext.handlePageException(__jspE2);\n" +
        "\t\t}\n" +
        "\t\tfinally\n" +
        "\t\t{\n" +
        "\t\t\tout.close();\n" +
        "\t\t\t" +
                  (precompiled ?
                   "JspFactory.getDefaultFactory()" :
                   "com.norradex.http.OrionHttpJspPage.__jspFactory") +
                  ".releasePageContext(pageContext);\n");

      // Handlers go back to their pools after the page context is released, again under the page
      // lock.
      if (poolReturnCode != null)
      imp.append
        (
          "\t\tsynchronized(this)\n" +
          "\t\t{\n" +
          poolReturnCode.toString() +
          "\t\t}\n"
        );

      imp.append(
        releaseCode.toString()
      );

      // Closes the generated finally block, so the releaseCode appended above runs inside it.
      imp.append(
        "\t\t}\n");

      imp.append
      (
          "\t}\n" +
          "}"
      );

      src = imp;

      final ByteString srcBytes = toAsciiBytes(src);

      // Precompiled pages also get their generated source written next to the application files.
      if (precompiled)
      {
        // Example: jspUri "/a/b.jsp" gives the real directory plus "/a/b.jsp.java", with the
        // platform's separator. With the descriptor's store-using-class-name flag, the file is
        // instead the real directory, a separator, the class name and ".java".
        String path = jspUri.replace
        (
          '/',
          File.separatorChar
        );

	boolean storeUsingClass = false;
	if ( context instanceof WebAppContext &&
	     context.getDescriptor() instanceof HttpApplicationDescriptor )
	{
	  storeUsingClass =
	  ((HttpApplicationDescriptor)context.getDescriptor()).isStoreSourceUsingClassName();
	}


        File f = context.getRealDirectory() == null ?
                 null :
                 new File
                 (
                   context.getRealDirectory().getPath() +
                   (storeUsingClass ? File.separator + className : path) +
                   ".java"
                 );

        // A failure while writing this copy is caught, and compilation continues without it.
        try
        {
          if(f != null)
          {
            IOUtils.makeParentDirs(f);
            FileOutputStream fos = new FileOutputStream(f);
            try
            {
              fos.write(srcBytes.data, srcBytes.offset, srcBytes.length);
            }
            finally
            {
              fos.close();
            }
          }
        }
        catch(Throwable e) {}
      }


      // The first class returned is taken as the page class.
      Collection classes = compileClasses(srcBytes);
      byte [] code = ((NamedByteArray)classes.iterator().next()).getBytes();

      Map subClasses = null;

      // When the compiler returns more than one class, every one, the page class included, is
      // stored under its resource path; for example "__jspPage7_x$1" becomes
      // "__jspPage7_x$1.class".
      if(classes.size() > 1) //there are inner classes
      {
        subClasses = new HashMap();
        for (Iterator i = classes.iterator(); i.hasNext(); )
        {
          final NamedByteArray nba = (NamedByteArray)i.next();
          subClasses.put(nba.getName().replace('.', '/' ) + ".class",
                         nba.getBytes());
        }
      }


      // A custom superclass must resolve through the context and implement both HttpJspPage and
      // Servlet. These checks run after compilation and throw directly, outside the wrapping catch
      // below.
      if(pageInfo.extendsClass != null)
      {
        final JSPBeanInfo superBean =
          context.getBeanInfo(pageInfo.extendsClass, pageInfo.extendsClass, pageInfo.imports);

        if (superBean == null)
          throw new JSPCompilationException("Superclass of the JSP page not found, invalid extends attribute", this, -1);

        // A superclass with a positive lastModified is recorded among the page's bean infos.
        if (superBean.lastModified > 0)
          addBeanInfo(superBean);

        Class temp = httpJspPageClass == null? httpJspPageClass = loadClassForType("[Ljavax.servlet.jsp.HttpJspPage;", false) : httpJspPageClass;
        if(!temp.isAssignableFrom(superBean.beanClass))
          throw new JSPCompilationException("Superclass of the JSP page does not implement HttpJspPage, invalid extends attribute", this, -1);

        temp = servletClass == null? servletClass = loadClassForType("[Ljavax.servlet.Servlet;", false) : servletClass;
        if(!temp.isAssignableFrom(superBean.beanClass))
          throw new JSPCompilationException("Superclass of the JSP page does not implement Servlet, invalid extends attribute", this, -1);
      }

      try
      {
        // Copies the collected static bytes into a plain array for the JSPPage.
        final byte[] staticContent = this.staticContent.toByteArray();

        // The JSP file itself is a dependency only when it was read from disk; a page loaded from
        // a URL has no sourceFile.
        if(sourceFile != null)
          dependencies.add(new FileDependency(sourceFile));

        final JSPBeanInfo[] beanInfos = getBeanInfos();
        final FileDependency[] deps = (FileDependency[])dependencies.toArray(new FileDependency[dependencies.size()]);

        // Bean infos and dependencies are passed only when the descriptor flags ask for them and
        // the arrays are not empty; otherwise null is passed.
        if (context instanceof WebAppContext)
          return new JSPPage
          (
            context,
            className,
            keepBeanInfos && beanInfos.length > 0 ? beanInfos : null,
            keepDependencies && deps.length > 0 ? deps : null,
            servletDescriptor,
            staticContent,
            code,
	    taglibUris,
            jspUri,
            lineMap,
	    subClasses
          );

        return null;
      }

      catch (Exception e)
      {
        // Any other exception while packaging becomes a JSPCompilationException naming the page,
        // the exception class and its message.
        throw new JSPCompilationException
        (
          "Error compiling " + jspUri + ": " +
          e.getClass().getName() +
          " (" + e.getMessage() + ')',
          this,
          -1
        );
      }
    } finally
    {
      // The restore also runs when compilation failed, so the previous listener is back before any
      // error propagates.
      ForwardingCompiler.setCurrentContext(oldListener);
      if (compileError != null)
        throw new JSPCompilationException(compileError, this, -1);
    }
  }

  //Build list to better know what tags are unique if some attributes are optional.
  protected List tagInfoList(final TagInfo tagInfo, final java.util.Map attributes)
  {
/*
   TagInfoList :== (TagInfo) ( (Boolean) attribute_is_present )*
*/
    final java.util.List tagInfoList = new java.util.ArrayList();

    // Builds the reuse key: the TagInfo, followed by one Boolean per optional attribute telling
    // whether a non-null value was given. For example, optional attributes a and b with only a set
    // give [info, TRUE, FALSE]. Required attributes add nothing, so they never split the key.
    tagInfoList.add(tagInfo);

    final TagAttributeInfo [] attInfos = tagInfo.getAttributes();

    if(attInfos != null)
    {
      for (int i = 0; i < attInfos.length; i++)
        if(attInfos[i] != null && !attInfos[i].isRequired())
          tagInfoList.add(attributes != null && attributes.get(attInfos[i].getName()) != null? Boolean.TRUE : Boolean.FALSE);
    }

    return tagInfoList;
  }

  /**
   * Returns the name of a handler variable for the tag. The entry stored under state.tagArgs is
   * always removed, and its name is reused when tag reuse is on, so a name is handed out once
   * until putTagMapping stores it again. Otherwise a new __tagN variable is declared, and its
   * creation and release code goes either into the pool buffers or into tagInitCode and
   * releaseCode.
   */
  protected String declareTagHandler(final TagCodegenState state)
  {
    String tagName = (String)reusableTags.remove(state.tagArgs);
    if(tagName != null && reuseTags)
    {
      return tagName;
    }

    // Pooling applies only to non-precompiled pages with reuse on; precompiled pages create and
    // release handlers on every request.
    boolean pooling = !precompiled && reuseTags;

    // Example: tmpCounter 3 gives "__tag3", and with pooling the class fields "__tag3Pool"
    // (initial length 4) and "__tag3Available".
    tagName = "__tag" + tmpCounter++;

    tagDeclarations.append
    (
      "\t\t" +
      state.tagInfo.getTagClassName() +
      ' ' +
      tagName +
      " = null;\n"
    );

    if (pooling)
    {
      // The three buffers are created together, so a non-null poolInitCode means the other two are
      // non-null as well.
      if (poolInitCode == null)
      {
        poolInitCode = new ByteString(1000);
        poolReturnCode = new ByteString(1000);
        releaseTagsCode = new ByteString(1000);
      }

      classFields.append
      (
        "\t" +
        state.tagInfo.getTagClassName() +
        "[] " +
        tagName +
        "Pool = new " +
        state.tagInfo.getTagClassName() +
        "[4];\n" +
        "\tint " +
        tagName +
        "Available;\n"
      );

      // Generated take code: pop the last pooled instance if there is one, otherwise construct a
      // new one, then bind it to this request's page context.
      poolInitCode.append
      (
         "\t\t\tif(" +
         tagName +
         "Available > 0)\n" +
         "\t\t\t{\n" +
         "\t\t\t\t" + tagName + " = " + tagName + "Pool[--" + tagName + "Available];\n" +
         "\t\t\t}\n" +
         "\t\t\telse\n" +
         "\t\t\t{\n" +
         "\t\t\t\t" +
         tagName +
         " = new " +
         state.tagInfo.getTagClassName() +
         "();\n" +
         "\t\t\t}\n\n" +
         "\t\t\t" +
         tagName +
         ".setPageContext(pageContext);\n\n"
      );

      // Generated return code: push the handler back, doubling the array when it is full. For
      // example, a 4-slot pool holding four handlers grows to 8 when a fifth one comes back.
      poolReturnCode.append
      (
         "\t\t\tif(" +
         tagName +
         " != null)\n" +
         "\t\t\t{\n" +
         "\t\t\t\tif(" +
         tagName +
         "Available >= " +
         tagName +
         "Pool.length)\n" +
         "\t\t\t\t{\n" +
         "\t\t\t\t\t" +
         state.tagInfo.getTagClassName() +
         "[] __newPool = new " +
         state.tagInfo.getTagClassName() +
         '[' +
         tagName +
         "Pool.length * 2];\n" +
         "\t\t\t\t\tSystem.arraycopy(" +
         tagName +
         "Pool, 0, __newPool, 0, " +
         tagName +
         "Pool.length);\n" +
         "\t\t\t\t\t" +
         tagName +
         "Pool = __newPool;\n" +
         "\t\t\t\t}\n\n" +
         "\t\t\t\t" +
         tagName +
         "Pool[" +
         tagName +
         "Available++] = " +
         tagName +
         ";\n" +
         "\t\t\t}\n\n"
      );

      // Generated __releaseTags body: empties the pool, calling release() on each stored handler.
      releaseTagsCode.append
      (
         "\t\t\twhile(" +
         tagName +
         "Available > 0) { " +
         tagName +
         "Pool[--" +
         tagName +
         "Available].release(); }\n"
      );
    }
    else
    {
      // Without pooling, every request constructs the handler in tagInitCode and releases it in
      // the generated finally block; the null guard covers a try that failed before construction.
      tagInitCode.append
      (
        "\t\t\t" +
        tagName +
        " = new " +
        state.tagInfo.getTagClassName() +
        "();\n"
      );

      tagInitCode.append
      (
        "\t\t\t" +
        tagName +
        ".setPageContext(pageContext);\n"
      );

      releaseCode.append
      (
        "\t\t\tif(" +
        tagName +
        " != null) " +
        tagName +
        ".release();\n"
      );
    }

    return tagName;
  }

  /**
   * Makes a handler name available again under its reuse key. A later declareTagHandler whose
   * state.tagArgs equals this list (lists compare element by element) gets this name back.
   */
  protected  void putTagMapping(String tagName, List tagInfoList)
  {
    reusableTags.put(tagInfoList, tagName);
  }

  /**
   *  Returns the Java expression for the value of a custom tag attribute.
   */
  public String attributeExpression(TextNode value, boolean allowJspAttr, String name, Class type)
    throws JSPCompilationException
  {
    // Request-time expressions are converted at run time through toTypedValue; literal text is
    // checked and turned into a Java constant by constantAttributeValue.
    if (value.isExpressionFlag())
      return toTypedValue(value.getText().toString(), name, type);
    else
      return constantAttributeValue(value.getText().toString(), name, type, value);
  }

  /**
   * Wraps a Java expression in a run-time conversion to the target type, chosen by exact type
   * name. Boxed types get a new wrapper around the primitive conversion, and a null or String type
   * gets a string conversion. Any other type falls back to a cast to
   * ReflectionCodeUtils.typeName(type, 0) of the converted object. The newlines around the
   * expression keep a trailing // comment inside it from hiding the closing parenthesis.
   */
  protected String toTypedValue(final String expression, final String typeName, final java.lang.Class type)
    throws JSPCompilationException
  {
    if(typeName == null || typeName.equals("java.lang.String"))
      return "com.norradex.util.ObjectUtils.toString(\n" + expression + "\n)";

    if (typeName.equals("java.lang.Integer"))
      return "new Integer(com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n))";

    if (typeName.equals("java.lang.Float"))
      return "new Float((float)com.norradex.util.ObjectUtils.toDouble(\n" + expression + "\n))";

    if (typeName.equals("java.lang.Long"))
      return "new Long(com.norradex.util.ObjectUtils.toLong(\n" + expression + "\n))";

    if (typeName.equals("java.lang.Double"))
      return "new Double(com.norradex.util.ObjectUtils.toDouble(\n" + expression + "\n))";

    if (typeName.equals("java.lang.Byte"))
      return "new Byte((byte)com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n))";

    if (typeName.equals("java.lang.Short"))
      return "new Short((short)com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n))";

    if (typeName.equals("java.lang.Character"))
      return "new Character((char)com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n))";

    if (typeName.equals("java.lang.Boolean"))
      return "(com.norradex.util.ObjectUtils.toBoolean(\n" + expression + "\n) ? Boolean.TRUE : Boolean.FALSE)";

    if (typeName.equals("int"))
      return "com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n)";

    if (typeName.equals("float"))
      return "(float)com.norradex.util.ObjectUtils.toDouble(\n" + expression + "\n)";

    if (typeName.equals("long"))
      return "com.norradex.util.ObjectUtils.toLong(\n" + expression + "\n)";

    if (typeName.equals("double"))
      return "com.norradex.util.ObjectUtils.toDouble(\n" + expression + "\n)";

    if (typeName.equals("byte"))
      return "(byte)com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n)";

    if (typeName.equals("short"))
      return "(short)com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n)";

    if (typeName.equals("char"))
      return "(char)com.norradex.util.ObjectUtils.toInt(\n" + expression + "\n)";

    if (typeName.equals("boolean"))
      return "com.norradex.util.ObjectUtils.toBoolean(\n" + expression + "\n)";

//Return an object and attempt to cast
    return "(" + ReflectionCodeUtils.typeName(type, 0) + ")com.norradex.util.ObjectUtils.toObject(\n" + expression + "\n)";
  }

  //Get a value of a non-expression attribute (name="value">) as type.
  protected String constantAttributeValue(final String value, final String typeName, java.lang.Class type, TextNode attr)
    throws JSPCompilationException
  {
    //Strings become quoted literals
    if (typeName == null || typeName.equals("java.lang.String"))
      return "\"" + escapeJavaString(new CharString(value)) + '\"';

    // Object-typed attributes also take the quoted string, cast to Object.
    if(typeName.equals("java.lang.Object"))
      return
        "(java.lang.Object)\"" +
        escapeJavaString(new CharString(value)) +
        '\"';

    //Handle all integer types
    if (typeName.equals("java.lang.Integer") || typeName.equals("int"))
    {
      try
      {
        // The literal is parsed only to check it; the original text is what goes into the
        // generated code.
        Integer.parseInt(value);
      }
      catch (NumberFormatException ex)
      {
        throw new JSPCompilationException
        (
          "Invalid integer attribute: " + value,
          this,
          attr
        );
      }
      // Primitives are returned inline. Boxed types become a private static final field in
      // classFields: for example, "42" for java.lang.Integer with tmpCounter 5 adds "__INTEGER5 =
      // new Integer(42)" and returns "__INTEGER5".
      if (typeName.equals("int"))
        return value;
      else
      {
        String variable = "__INTEGER" + tmpCounter++;
        classFields.append("private static final Integer " + variable + " = new Integer(" + value + ");\n");
        return variable;
      }
    }

    if (typeName.equals("java.lang.Float") || typeName.equals("float"))
    {
      try
      {
        Float.parseFloat(value);
      }
      catch (NumberFormatException ex)
      {
        throw new JSPCompilationException
        (
          "Invalid float attribute: " + value,
          this,
          attr
        );
      }
      // Example: "2.5" gives "(float)2.5"; the boxed form adds an f suffix to the literal.
      if(typeName.equals("float"))
        return "(float)" + value;
      else
      {
        String variable = "__FLOAT" + tmpCounter++;
        classFields.append("private static final Float " + variable + " = new Float(" + value + "f);\n");
        return variable;
      }
    }

    //Handle all long types
    if (typeName.equals("java.lang.Long") || typeName.equals("long"))
    {
      try
      {
        Long.parseLong(value);
      }
      catch (NumberFormatException ex)
      {
        throw new JSPCompilationException
        (
          "Invalid long attribute: " + value,
          this,
          attr
        );
      }
      // Long literals get an l suffix, so values outside the int range still compile; for example,
      // "5000000000" gives "(long)5000000000l".
      if(typeName.equals("long"))
        return "(long)" + value + "l";
      else
      {
        String variable = "__LONG" + tmpCounter++;
        classFields.append("private static final Long " + variable + " = new Long(" + value + "l);\n");
        return variable;
      }
    }

    //Handle all double types
    if (typeName.equals("java.lang.Double") || typeName.equals("double"))
    {
      try
      {
        Double.parseDouble(value);
      }
      catch (NumberFormatException ex)
      {
        throw new JSPCompilationException
        (
          "Invalid double attribute: " + value,
          this,
          attr
        );
      }
      if(typeName.equals("double"))
        return "(double)" + value;
      else
      {
        String variable = "__DOUBLE" + tmpCounter++;
        classFields.append("private static final Double " + variable + " = new Double(" + value + "d);\n");
        return variable;
      }
    }

    //Handle all byte  types
    if (typeName.equals("java.lang.Byte") || typeName.equals("byte"))
    {
      try
      {
        // Byte.parseByte limits the value to -128..127 before it is cast.
        Byte.parseByte(value);
      }
      catch (NumberFormatException ex)
      {
        throw new JSPCompilationException
        (
          "Invalid byte attribute: " + value,
          this,
          attr
        );
      }
      if(typeName.equals("byte"))
        return "(byte)" + value;
      else
      {
        String variable = "__BYTE" + tmpCounter++;
        classFields.append("private static final Byte " + variable + " = new Byte((byte)" + value + ");\n");
        return variable;
      }
    }
    //Handle all short types
    if (typeName.equals("java.lang.Short") || typeName.equals("short"))
    {
      try
      {
        Short.parseShort(value);
      }
      catch (NumberFormatException ex)
      {
        throw new JSPCompilationException
        (
          "Invalid short attribute: " + value,
          this,
          attr
        );
      }
      if(typeName.equals("short"))
        return "(short)" + value;
      else
      {
        String variable = "__SHORT" + tmpCounter++;
        classFields.append("private static final Short " + variable + " = new Short((short)" + value + ");\n");
        return variable;
      }
    }

    //Handle all character types
    if (typeName.equals("java.lang.Character") || typeName.equals("char"))
    {
      // Exactly one character is accepted, and it is placed between single quotes unchanged.
      if(value.length() != 1)
      {
        throw new JSPCompilationException
        (
          "Invalid integer attribute: " + value,
          this,
          attr
        );
      }
      if(typeName.equals("char"))
        return "'" + value + '\'';
      else
      {
        String variable = "__CHARACTER" + tmpCounter++;
        classFields.append("private static final Character " + variable + " = new Character('" + value.charAt(0) + "');\n");
        return variable;
      }
    }

    //Handle all boolean types
    if (typeName.equals("java.lang.Boolean") || typeName.equals("boolean"))
    {
      if(typeName.equals("boolean"))
      {
        // For primitive boolean, only "true" in any case gives true; every other text, including
        // an empty one, gives false.
        return "true".equalsIgnoreCase(value) ?  "true" : "false";
      }

      try
      {
        String variable = "__BOOLEAN" + tmpCounter++;
        // Boolean.valueOf applies the same rule, so the field is Boolean.TRUE or Boolean.FALSE.
        classFields.append("private static final Boolean " + variable + " = Boolean." + (Boolean.valueOf(value).booleanValue() ? "TRUE" : "FALSE") +";\n");
        return variable;
      }
      catch(NumberFormatException ex)
      {
        throw new JSPCompilationException
        (
          "Invalid boolean attribute: " + value,
          this,
          attr
        );
      }
    }

      // Any other type name cannot be written as a literal and must be given as a request-time
      // expression.
      throw new JSPCompilationException
      (
        "Attribute of type '" + typeName + "' must be a request time attribute" ,
        this,
        attr
      );
  }

  /**
   * Checks by reflection whether TagData has a public constructor taking Object[][].
   * getConstructor throws instead of returning null when the constructor is absent, and any
   * Throwable, including class loading errors, yields false.
   */
  public static final boolean checkTagDataCtor()
  {
    try
    {
      boolean found = false;
      Class clazz = tagDataClass == null? tagDataClass = loadClassForType("[Ljavax.servlet.jsp.tagext.TagData;", false) : tagDataClass;
      if (clazz.getConstructor(new Class[] { objectArgClass == null? objectArgClass = loadClassForType("[[Ljava.lang.Object;", true) : objectArgClass }) != null)
        found = true;
      return found;
    }
    catch(Throwable e)
    {
    }

    return false;
  }

  /**
   * Compiles the one generated source unit through the context's page instance. The class path is
   * the context path plus the cache files of the page's tag libraries. Compiler output printed
   * while compiling is captured in a byte buffer by redirecting the server's output; on failure
   * that text, passed through the context's resolvePagePath, is added to the error message.
   */
  private final Collection compileClasses(final ByteString contents)
    throws JSPCompilationException
  {
    final Map props = new HashMap();

    String classPath = context.getClassPath();

    // Each tag library with a cache file adds its canonical path after a path separator; a library
    // whose canonical path cannot be resolved is skipped.
    if(pageInfo.attributes != null)
    {
      Iterator tmp = pageInfo.attributes.values().iterator();
      while(tmp.hasNext())
      {
        TagLibraryArchive tag = (TagLibraryArchive)tmp.next();

        File cached = tag.getCacheFile();

        try
        {
          if(cached != null)
            classPath += File.pathSeparatorChar + cached.getCanonicalPath();
        }
        catch (IOException ioe)
        {
        }
      }
    }

    props.put("classpath", classPath);
    props.put("classLoader", context.getClassLoader());

    // output to a string then dump forward.
    final ByteArrayOutputStream out = new ByteArrayOutputStream();


    final ApplicationServer server = this.context instanceof WebAppContext ?
      this.context.getServerContext().getServer() : null;

    List l = new ArrayList();
    l.add(new NamedBytes(className, contents));

    final boolean additionalLoaders;
    final boolean serverHooks;

    try
    {
      // Fresh page instances are asked for their capabilities, and a failure to instantiate one
      // becomes a compilation error.
      additionalLoaders = context.newPageInstance().supportsReload();
      serverHooks = context.newPageInstance().supportsPrecompile();
    }
    catch(InstantiationException ex)
    {
      throw new JSPCompilationException(ex.getMessage(), this, -1);
    }


    // Tag libraries with a class loader other than the context's are passed as additional loaders;
    // libraries sharing the context loader are not added.
    if(additionalLoaders)
    {
      if(pageInfo.attributes != null)
      {
        List additLoaders = null;

        Iterator tmp = pageInfo.attributes.values().iterator();
        while(tmp.hasNext())
        {
          TagLibraryArchive tag = (TagLibraryArchive)tmp.next();

          if(tag.getClassLoader() != context.getClassLoader())
          {
            if(additLoaders == null)
              additLoaders = new ArrayList();
            additLoaders.add(tag.getClassLoader());
          }
        }

        if(additLoaders != null)
          props.put("additionalLoaders", additLoaders);
      }
    }

    // beginCompile here is paired with endCompile in the finally block under the same condition.
    if(serverHooks && server != null)
    {
       server.beginCompile();
    }

    // Auto-flush is on, so everything printed reaches the buffer before the buffer is read on
    // failure.
    PrintStream newOut = new PrintStream(out, true);
    PrintStream test = server.redirectOutput(newOut);

    // Options keyed by the class name give the compiler the JSP source path and this object.
    props.put("hasAdapters", Boolean.TRUE);
    props.put(className + ":overridingFileName", getSourcePath());
    props.put(className + ":fileInformationAdapter", new ObjectHolder(this));

    try
    {
      return context.newPageInstance().compileClasses(l, props);
    }
    catch (CompilationException ce)
    {
      // The captured text is decoded with the platform default charset.
      byte[] errors = out.toByteArray();


      String msg = new String(errors);
      // This temporary JSPPage only gives resolvePagePath the page's class name, URI and line map.
      JSPPage page = new JSPPage
      (
        context,
        className,
        null,
        null,
        null,
        null,
        null,
	null,
        jspUri,
        lineMap,
	null
      );

      msg = context.resolvePagePath
      (
        msg,
        page
      );

      throw new JSPCompilationException
      (
        ce.getMessage() + '\n' + msg,
        this,
        -1
      );
    }
    catch (Throwable x)
    {
      // Any other failure becomes a generic compiler error carrying the throwable's message.
      if(server != null)
        server.restoreOutput(test);
      if (new File("..\\emd-ejb.jar").exists())
        x.printStackTrace(ApplicationServer.getErrorStream());
      throw new JSPCompilationException("Compiler error: " + x.getMessage(), this, -1);
    }

    finally
    {
      // Output is restored and endCompile is called on every path out of the method.
      if(server != null)
        server.restoreOutput(test);
      if(serverHooks && server != null)
      {
         server.endCompile();
      }
    }
  }

  /**
   * Registers a tag library under a prefix in the directives' attribute map. A prefix already
   * present makes the call a no-op. Otherwise the library is looked up, its URI is recorded, and
   * its archive or cache file is added as a dependency when its timestamp is positive. With a null
   * prefix, the library's own prefix string is the key, and nothing is stored when that key is
   * already taken.
   */
  public void addTagLibrary (JspPageDirectives library, String prefix, String tagLibUri, ConfigNode node)
    throws JSPCompilationException
  {
    try
    {
      if(taglibUris == null)
        taglibUris = new ArrayList();

      if(library.attributes == null)
        library.attributes = new HashMap();

      //check if already imported
      if(prefix != null && library.attributes.get(prefix) != null)
        return ;

      // An unknown URI is a compile error tied to the node.
      TagLibraryArchive tag = context.getTagLibrary(jspUri, tagLibUri);
      if (tag == null)
        throw new JSPCompilationException("Tag library not found: " + tagLibUri, this, node);
      // The URI is recorded even when the library turns out below to be registered already under
      // its own prefix.
      taglibUris.add(tagLibUri);

      if(tag != null && tag.getTimestamp() > 0)
      {
         if(tag.getArchiveFile() != null)
           addDependency(new FileDependency(tag.getArchiveFile()));
         else
         if(tag.getCacheFile() != null)
           addDependency(new FileDependency(tag.getCacheFile()));
      }

      //check is already registered with another name
      if(library.attributes.get(prefix == null ? tag.getPrefixString() : prefix) != null)
        return ;

      // The library is stored under the given prefix, or under its own prefix string when none was
      // given.
      library.attributes.put(prefix == null ? tag.getPrefixString() : prefix, tag);
    }
    catch (InstantiationException e)
    {
      throw new JSPCompilationException(e.getMessage(), this, node);
    }
  }

  /**
   * Names the writer expression for generated writes: "out" for precompiled pages, "__coreOut" at
   * top level, and out cast to the body content type inside a tag body.
   */
  protected String bodyWriterName()
  {
    if(precompiled)
      return "out";

    if(bodyLevel == 0)
      return "__coreOut";

    return "((com.dorbevel.server.http.DorbevelBodyContent)out)";
  }

  /**
   * Returns how many bytes the characters from start to end-1 take in the given encoding, or in
   * the platform default when encoding is null. Callers measure from 0 to turn character positions
   * into byte offsets; for example, in UTF-8 the "b" of "äb" is at character 1 but byte 2.
   */
  public int byteLength(CharString text, int start, int end, String encoding)
    throws UnsupportedEncodingException
  {
    String s = text.toString().substring(start, end);

    byte []b = encoding == null ? s.getBytes() : s.getBytes(encoding);

    return b.length;
  }

  /**
   * Appends matching write statements for two static fragments, A to codeA and B to codeB.
   * Precompiled pages and code inside a tag body write the fragment as a string literal or pass
   * the whole variable. At top level, the generated code writes a slice of the array, using byte
   * offsets from byteLength, either directly or through the helper when out has been replaced.
   */
  public void writeStaticFragment
  (
    String byteVar,
    String charVar,
    CharString codeA,
    CharString codeB,
    CharString srcA,
    CharString srcB,
    int aStart,
    int aEnd,
    int bStart,
    int bEnd
  ) throws UnsupportedEncodingException
  {
      if(precompiled || bodyLevel > 0)
      {
        codeA.append
        (
          "\t\t\t" +
          bodyWriterName() +
          ".write(" +
          (precompiled ?
           "\"" + escapeJavaString(new CharString(srcA.data, srcA.offset + aStart, aEnd - aStart)) + '\"' :
           byteVar) +
          ");\n"
        );

        codeB.append(
          "\t\t\t" +
          bodyWriterName() +
          ".write(" +
          (precompiled ?
           "\"" + escapeJavaString(new CharString(srcB.data, srcB.offset + bStart, bEnd - bStart)) + '\"' :
           charVar) +
          ");\n"
        );
        return ;
      }

      // A byte length is the difference of two prefix lengths. For example, characters 1..3 of
      // "äbc" in UTF-8 start at byte 2 and are 2 bytes long.
      int byteALength = byteLength(srcA, 0, aEnd, pageInfo.language) - byteLength(srcA, 0, aStart, pageInfo.language);
      int byteBLength = byteLength(srcB, 0, bEnd, pageInfo.language) - byteLength(srcB, 0, bStart, pageInfo.language);

      codeA.append
      (
        "\t\t\t\tif(__coreOut == out) " +
        bodyWriterName() +
        ".write(" +
        byteVar +
        ", " +
        byteLength(srcA, 0, aStart, pageInfo.language) +
        ", " +
        byteALength +
        ");\n" +
        "\t\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, " +
        byteVar +
        ", " +
        byteLength(srcA, 0, aStart, pageInfo.language) +
        ", " +
        byteALength +
        ", " +
        ((pageInfo.language == null) ?
         "null" :
         '\"' + pageInfo.language + '\"') +
        ");\n"
      );

      codeB.append
      (
        "\t\t\t\tif(__coreOut == out) " +
        bodyWriterName() +
        ".write(" +
        charVar +
        ", " +
        byteLength(srcB, 0, bStart, pageInfo.language) +
        ", " +
        byteBLength +
        ");\n" +
        "\t\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, " +
        charVar +
        ", " +
        byteLength(srcB, 0, bStart, pageInfo.language) +
        ", " +
        byteBLength +
        ", " +
        ((pageInfo.language == null) ?
         "null" :
         '\"' + pageInfo.language + '\"') +
        ");\n"
      );
  }

  /**
   *  Create code to access a bean property.
   *  @param exp The colon separated property path "without" spaces e.g. a:b
   */
  private final CharString buildBeanGetter(String exp, String counter, TextNode node)
    throws JSPCompilationException
  {
    // The first segment names the bean, and each later colon-separated segment becomes one
    // read-method call; for example, "user:address:city" gives "user.getAddress().getCity()" when
    // those getters exist.
    int s = exp.indexOf(':');
    CharString output = new CharString(200);
    String name;

    if (s < 0)
      name = exp;
    else
      name = exp.substring(0, s);

    // Check that the scoped bean exists
    JSPBeanInfo info = (JSPBeanInfo) beans.get(name);

    if (info == null)
      throw new UnknownPropertyJSPCompilationException
      (
        "Undefined bean: '" +
        name +
        '\'',
        this,
        node
      );

    // e holds the position of the colon before the next segment, or a negative value when there is
    // none, so a bean name alone never enters the loop.
    int e = s;             // last ':' position
    output.append(name);   // add bean "start"
    // currentBeanType tracks the type reached so far and is left at the last property's type for
    // the caller.
    currentBeanType = info.implClass;
    if(currentBeanType == null)
       throw new JSPCompilationException
       (
         "Internal compiler error: bean " +
         name +
         ".type not set",
         this,
         node
       );

    while (e > 0) // there are sub properties
    {
      s = e + 1;
      e = exp.indexOf(':', s);

      if (e < 0)
        name = exp.substring(s);
      else
        name = exp.substring(s, e);

      Method m = null;
      indexedAccess = false;
      String hint = null;

      try
      {
        BeanInfo bi = Introspector.getBeanInfo(currentBeanType);
        PropertyDescriptor[] descr = bi.getPropertyDescriptors();
        m = null;
        Class type = currentBeanType;

        // request headers and parameters are read directly
        if( type == (requestClass == null? requestClass = loadClassForType("[Lcom.dorbevel.server.http.DorbevelHttpServletRequest;", false) : requestClass) ||
            type == (httpServletRequestClass == null? httpServletRequestClass = loadClassForType("[Ljavax.servlet.http.HttpServletRequest;", false) : httpServletRequestClass) )
        {
          if (name.equalsIgnoreCase("headers"))
          {  //plain header reading
            if(e < 0)
              throw new JSPCompilationException
              (
                "Access to 'headers' bean without nested property is not allowed",
                this,
                node
              );

            s = e + 1;
            e = exp.indexOf(':', s);

            if (e < 0)
              name = exp.substring(s);
            else
              name = exp.substring(s, e);

            // Example: "request:headers:Host" gives request.getHeader("Host") with type String,
            // and any further segments resolve on String.
            output.append(".getHeader(\"" + name + "\")");
            currentBeanType = stringClass == null? stringClass = loadClassForType("[Ljava.lang.String;", false) : stringClass;
            continue;
          }

          if (name.equalsIgnoreCase("params"))
          {  //plain param reading
            if(e < 0)
              throw new JSPCompilationException
              (
                "Access to 'params' bean without nested property is not allowed",
                this,
                node
              );

            s = e + 1;
            e = exp.indexOf(':', s);

            if (e < 0)
              name = exp.substring(s);
            else
              name = exp.substring(s, e);

            // When a counter is given and the parameter is the last segment, all values are read
            // as a String[]; for example, "request:params:id" gives
            // request.getParameterValues("id").
            if(e < 0 && counter != null)
            {
              output.append(".getParameterValues(\"" + name + "\")");
              currentBeanType = stringArrayClass == null? stringArrayClass = loadClassForType("[Ljava.lang.String;", true) : stringArrayClass;
              continue;
            }

            output.append(".getParameter(\"" + name + "\")");
            currentBeanType = stringClass == null? stringClass = loadClassForType("[Ljava.lang.String;", false) : stringClass;
            continue;
          }
        }

        // Property names must match exactly. A name that differs only in case is remembered as a
        // hint for the error message, and the search goes on.
        for (int i = 0; i < descr.length; i++)
        {
          if (!descr[i].getName().equals(name))
          {
            if (descr[i].getName().equalsIgnoreCase(name))
              hint = "there is a property named '" + descr[i].getName() + "' which is a similar name to '" + name + "' and might be what was intended";
            continue;
          }

          // An indexed property read as the last value is accessed through
          // the counter variable.
          if (
               counter != null &&
               e < 0 &&
               descr[i] instanceof IndexedPropertyDescriptor
             )
          {
            sizeExpression = null;
            String temp = name + "Size";

            // is there a matching int ...Size property?

            for (int h=0; h<descr.length; h++)
            {
              if (
                   descr[h].getName().equalsIgnoreCase(temp) &&
                   int.class == descr[h].getPropertyType()
                 )
              {
                if (descr[h].getReadMethod() == null)
                  throw new UnknownPropertyJSPCompilationException
                  (
                    "Size property was write only",
                    this,
                    node
                  );

                sizeExpression =
                  output.toString() + '.' +
                  descr[h].getReadMethod().getName() +
                  "()";

                break;
              }
            }

            m = ((IndexedPropertyDescriptor)descr[i]).getIndexedReadMethod();
            indexedAccess = true;

            if (m == null)
              throw new UnknownPropertyJSPCompilationException
              (
                "Property '" +
                name +
                "' of bean '" +
                currentBeanType.getName() +
                "' is write only",
                this,
                node
              );

            currentBeanType = ((IndexedPropertyDescriptor)descr[i]).getIndexedPropertyType();
            break;
          }

          // Every other match uses the plain read method; a property with no getter is a
          // write-only error.
          m = descr[i].getReadMethod();
          if (m == null)
            throw new UnknownPropertyJSPCompilationException
            (
              "Property '" +
              name +
              "' of bean '" +
              currentBeanType.getName() +
              "' is write only",
              this,
              node
            );

          currentBeanType = descr[i].getPropertyType();
          break;
        }
      }
      catch (IntrospectionException e2) {}

      // With neither a property match nor a hint, public no-argument methods named "get" plus the
      // capitalised name are searched. A match that differs only in case yields just a hint.
      if (m == null && hint == null)
      {
        Method[] methods = currentBeanType.getMethods();
        String tmp = name.length() == 0 ? "get" :  "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (int i=0; i<methods.length; i++)
        {
          if (methods[i].getName().equals(tmp) && methods[i].getParameterTypes().length == 0)
          {
            m = methods[i];
            break;
          }

          if (methods[i].getName().equalsIgnoreCase(tmp) && methods[i].getParameterTypes().length == 0 && hint == null && methods[i].getName().startsWith("get"))
            hint = "there is a property named '" + Character.toLowerCase(methods[i].getName().charAt(3)) + methods[i].getName().substring(4) + "' which is a similar name to '" + name + "' and might be what was intended";
        }
      }

      // The error includes the hint when one was found.
      if (m == null)
      {
        throw new UnknownPropertyJSPCompilationException
        (
          "Property '" +
          name +
          "' in the '" +
          currentBeanType.getName() +
          "' type bean not found" +
          (hint == null ? "" : " (but " + hint + ')'),
          this,
          node
        );
      }

      output.append('.');
      output.append(m.getName());
      if (!indexedAccess)
        output.append("()");
      else
        output.append("(" + counter + "++)");
    }

    return output;
  }

  /**
   * Builds the left side of a setter call. Middle segments become getter calls and the last
   * segment becomes an open setter call; for example, "user:address:city" gives
   * "user.getAddress().setCity(", and the caller appends the value and the closing parenthesis.
   * Names match case-insensitively, and currentBeanType is left at the type of the last property,
   * which is the setter's argument type.
   */
  protected CharString buildPropertyChain(String expression, TextNode node)
    throws JSPCompilationException
  {
    int s = expression.indexOf(':');
    CharString output = new CharString(40);
    String name;
    if (s < 0) // no sub initialization
      name = expression; // bean name
    else
      name = expression.substring(0, s);

    // Check that the scoped bean exists
    JSPBeanInfo info = (JSPBeanInfo) beans.get(name);

    if (info == null)
      throw new JSPCompilationException
      (
        "Undefined bean: '" +
        name +
        '\'',
        this,
        node
      );

    int e = s;
    output.append(name);
    currentBeanType = info.implClass;

    while (e > 0) // there are sub properties
    {
      s = e + 1;
      e = expression.indexOf(':', s);
      if (e < 0)
        name = expression.substring(s);
      else
        name = expression.substring(s, e);

      Method m = null;
      try
      {
        BeanInfo bi = Introspector.getBeanInfo(currentBeanType);
        PropertyDescriptor[] descr = bi.getPropertyDescriptors();
        m = null;
        for (int i = 0; i < descr.length; i++)
        {
          if (descr[i].getName().equalsIgnoreCase(name))
          {
            if (e >= 0) // if this is a middle node we are reading
              m = descr[i].getReadMethod();
            else // otherwise we are calling a set method
              m = descr[i].getWriteMethod();

            // The message says "write only" for a missing getter in the middle and "read only" for
            // a missing setter at the end.
            if (m == null)
              throw new JSPCompilationException
                (
                  "Property '" +
                  name +
                  "' of bean '" +
                  currentBeanType.getName() +
                  (e >= 0 ? "' is write only" : "' is read only"),
                  this,
                  node
                );

            currentBeanType = descr[i].getPropertyType();
            break;
          }
        }
      }
      catch (IntrospectionException e2) {}

      if (m == null)
        throw new JSPCompilationException
        (
          "Property " +
          name +
          " of bean " +
          currentBeanType.getName() +
          " not found",
          this,
          node
        );

      output.append('.');
      output.append(m.getName());

      // Middle segments end with "()" as getter calls; the last ends with an open "(" for the
      // setter argument.
      if (e >= 0) // position for return from a getXXX()
        output.append("()");
      else        // position for add implicit first arg to setXXX(
        output.append("(");
    }

    return output;
  }

  /**
   * Returns "unitName.setX(value)" for a literal or expression attribute. An exact match among the
   * introspected properties is used first. Without one, and without a near match that differs only
   * in case, a public one-argument method named "set" plus the capitalised property is used, and
   * its parameter type drives the value conversion. Otherwise the error names the property and,
   * when one was found, the similar name.
   */
  protected String setPropertyCall(String unitName, String property, Class unitType, TextNode node, boolean fail)
    throws JSPCompilationException
  {
    try
    {
      BeanInfo bi = Introspector.getBeanInfo(unitType);
      PropertyDescriptor[] descr = bi.getPropertyDescriptors();
      String hint = null;
      for (int i = 0; i < descr.length; i++)
      {
        if (descr[i].getName().equals(property))
        {
          Method meth = descr[i].getWriteMethod();

          if (meth == null)
            throw new JSPCompilationException
            (
              "Property '" +
              property +
              "' of bean/tag '" +
              unitType.getName() +
              "' is read only",
              this,
              node
            );

          Class propertyClass = descr[i].getPropertyType();

          return
            unitName +
            '.' +
            meth.getName() + "(" +
            attributeExpression
            (
              node,
              true,
              propertyClass.getName(),
              propertyClass
            ) +
            ')';
        }
        if (descr[i].getName().equalsIgnoreCase(property))
          hint = "there is a property named '" + descr[i].getName() + "' which is a similar name to '" + property + "' and might be what was intended";
      }


      if (hint == null)
      {
        Method[] methods = unitType.getMethods();
        String name = property.length() == 0 ? "set" :  "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (int i=0; i<methods.length; i++)
        {
          if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == 1)
          {
            Method meth = methods[i];
            Class propertyClass = methods[i].getParameterTypes()[0];
            return
              unitName +
              '.' +
              meth.getName() + "(" +
              attributeExpression
              (
                node,
                fail,
                propertyClass.getName(),
                propertyClass
              ) +
              ')';
          }

          if (methods[i].getName().equalsIgnoreCase(name) && methods[i].getParameterTypes().length == 1 && hint == null && methods[i].getName().startsWith("set"))
            hint = "there is a property named '" + Character.toLowerCase(methods[i].getName().charAt(3)) + methods[i].getName().substring(4) + "' which is a similar name to '" + property + "' and might be what was intended";
        }
      }

      throw new JSPCompilationException
      (
        "Property " +
        property +
        " not found in bean/tag " +
        ReflectionCodeUtils.typeName(unitType, 0) +
        (hint == null ? "" : " (but " + hint + ')'),
        this,
        node
      );
    }
    catch (IntrospectionException e)
    {
      throw new JSPCompilationException
      (
        "Error introspecting class '" +
        unitType +
        "': " +
        e.getMessage(),
        this,
        node
      );
    }
  }

  /**
   *  Generates code that prints a bean property. A NullPointerException
   *  while evaluating the property is caught; if "runtimeException" is not
   *  null its text is printed instead, otherwise nothing is printed.
   */
  public void printBeanProperty(String exp, TextNode value, TextNode runtimeException)
    throws JSPCompilationException
  {
    CharString expr = buildBeanGetter(exp, null, value);
    // Primitive values are printed with String.valueOf; objects go through the writeObject helper
    // together with the replacement text or null.
    boolean primitiveType = currentBeanType.isPrimitive() && !currentBeanType.isArray();

    // if the property is of a non-primitive type
    // we call writeObject, so we can support null evaluation

    serviceBody.append
    (
      "\t\t\ttry\n" +
      "\t\t\t{\n"
    );

    if(primitiveType)
    {
      serviceBody.append
      (
        "\t\t\t\tout.print(String.valueOf("
      );
    }
    else
    {
      serviceBody.append
      (
        "\t\t\t\tcom.norradex.http.OrionHttpJspPage.writeObject(out, "
      );
    }

    serviceBody.append(expr);

    if(primitiveType)
    {
        serviceBody.append("));\n");
    }
    else if(runtimeException != null)
    {
      serviceBody.append(", \"" + escapeJavaString(runtimeException.getText()) + "\");\n");
    }
    else
    {
      serviceBody.append(", null);\n");
    }

    // A NullPointerException while evaluating the chain, such as a null intermediate bean, prints
    // the replacement text when one is given and nothing otherwise.
    serviceBody.append
    (
      "\t\t\t}\n" +
      "\t\t\tcatch(NullPointerException __jspNPE)\n" +
      "\t\t\t{\n"
    );

    if (runtimeException != null)
      serviceBody.append
      (
        "\t\t\t\tout.print(\"" +
        escapeJavaString(runtimeException.getText()) +
        "\");\n"
      );

    serviceBody.append("\t\t\t}\n");
  }

  /**
   * Counts c in chars[s..e). An e past the end is clamped to the array length, and an empty array
   * gives 0.
   */
  public static int countChar(char[] chars, int s, int e, char c)
  {
    if (e > chars.length)
      e = chars.length;

    if (chars.length == 0)
      return 0;

    int result = 0;
    for (int i = s; i<e; i++)
      if (chars[i] == c)
        result++;

    return result;
  }

  /*
   *  Generate code following a bean property tag with a "*" value specified.
   */
  protected void generateParamSetters(CharString building, Class beanType, String beanName, String beanVar, int startMode)
  {
    // For each writable property, the generated code reads the request parameter named beanName
    // followed by the property name; for example, beanName "user." with property "age" reads
    // "user.age". Properties of other types are skipped, and an introspection failure generates
    // nothing.
    try
    {
      BeanInfo bi = Introspector.getBeanInfo(beanType);
      PropertyDescriptor[] descr = bi.getPropertyDescriptors();

      for (int i = 0; i < descr.length; i++)
      {
        Method meth = descr[i].getWriteMethod();
        Class propertyClass = descr[i].getPropertyType();

        if (meth == null)
          continue;

        // String[] properties receive all values of the parameter when it is present.
        if (descr[i].getPropertyType() == (stringArrayClass == null? stringArrayClass = loadClassForType("[Ljava.lang.String;", true) : stringArrayClass))
        {
          String arrayName = "_tempStrings" + tmpCounter++;
          building.append
          (
            "\t\t\tString[] " +
            arrayName +
            " = request.getParameterValues(\"" +
            beanName +
            descr[i].getName() +
            "\");\n"
          );
          building.append
          (
            "\t\t\tif(" +
            arrayName +
            " != null) " +
            beanVar +
            '.' +
            meth.getName() +
            '(' +
            arrayName +
            ");\n"
          );
        }
        else if (
                   descr[i].getPropertyType().isArray() &&
                   (
                     descr[i].getPropertyType().getComponentType().isPrimitive() ||
                     (numberClass == null? numberClass = loadClassForType("[Ljava.lang.Number;", false) : numberClass).isAssignableFrom(descr[i].getPropertyType().getComponentType()) ||
                     descr[i].getPropertyType() == (characterArrayClass == null? characterArrayClass = loadClassForType("[Ljava.lang.Character;", true) : characterArrayClass) ||
                     descr[i].getPropertyType() == (booleanArrayClass == null? booleanArrayClass = loadClassForType("[Ljava.lang.Boolean;", true) : booleanArrayClass)
                   )
                )
        {
          // Arrays of primitives, Number subclasses, Character or Boolean are filled element by
          // element through a conversion from String, and are set only when at least one value
          // exists.
          String arrayName = "_tempStrings" + tmpCounter++;
          String arrayValuesName = "_tempTarget" + tmpCounter++;
          String i2Name = "_tempIndex" + tmpCounter++;

          building.append
          (
            "Object[] " +
            arrayName +
            " = request.getParameterValues(\"" +
            beanName +
            descr[i].getName() +
            "\");\n"
          );
          building.append
          (
            "if(" +
            arrayName +
            " != null && " +
            arrayName +
            ".length > 0) {\n"
          );

          building.append
          (
            ReflectionCodeUtils.typeName(propertyClass, 0) +
            ' ' +
            arrayValuesName +
            " = new " +
            ReflectionCodeUtils.typeName(propertyClass.getComponentType(), 0) +
            '[' +
            arrayName +
            ".length];\n"
          );

          building.append
          (
            "for(int " +
            i2Name +
            " = 0; " +
            i2Name +
            " < " +
            arrayName +
            ".length; " +
            i2Name +
            "++) { " +
            arrayValuesName +
            '[' +
            i2Name +
            "] = "
          );

          building.append
          (
            ReflectionCodeUtils.convertExpression
            (
              arrayName + '[' + i2Name + ']',
              stringClass == null? stringClass = loadClassForType("[Ljava.lang.String;", false) : stringClass,
              propertyClass.getComponentType()
            )
          );

          building.append(";}\n");

          building.append
          (
            beanVar +
            '.' +
            meth.getName() +
            '(' +
            arrayValuesName +
            ");\n"
          );

          building.append("}\n");
        }
        else if
        (
          descr[i].getPropertyType() == (stringClass == null? stringClass = loadClassForType("[Ljava.lang.String;", false) : stringClass) ||
          descr[i].getPropertyType() == (objectClass == null? objectClass = loadClassForType("[Ljava.lang.Object;", false) : objectClass)
        )
        {
          // String and Object properties are set only from a non-empty parameter.
          building.append("\t\t\t_tempString = request.getParameter(\"" + beanName + descr[i].getName() + "\");\n");
          building.append("\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "(_tempString);\n");
        }
        else if (descr[i].getPropertyType() == boolean.class)
        {
          // boolean properties become true for "on" or "true" in any case, and false for any other
          // non-empty value.
          building.append
          (
            "\t\t\t_tempString = request.getParameter(\"" +
            beanName +
            descr[i].getName() +
            "\");\n"
          );
          building.append
          (
            "if(_tempString != null && _tempString.length() > 0) " +
            beanVar +
            '.' +
            meth.getName() +
            "(\"on\".equalsIgnoreCase(_tempString) || \"true\".equalsIgnoreCase(_tempString));\n"
          );
        }
        else if (descr[i].getPropertyType().isPrimitive())
        {
          // Numeric primitives are parsed inside a try, so a malformed value leaves the property
          // unset. char takes the number as a character code; for example, "65" gives 'A'.
          building.append("\t\t\ttry\n");
          building.append("\t\t\t{\n");
          building.append("\t\t\t\t_tempString = request.getParameter(\"" + beanName + descr[i].getName() + "\");\n");
          if (descr[i].getPropertyType() == int.class)
            building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "(Integer.parseInt(_tempString));\n");
          else if (descr[i].getPropertyType() == char.class)
            building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "((char)Integer.parseInt(_tempString));\n");
          else if (descr[i].getPropertyType() == short.class)
            building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "((short)Integer.parseInt(_tempString));\n");
          else if (descr[i].getPropertyType() == long.class)
            building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "(Long.parseLong(_tempString));\n");
          else if (descr[i].getPropertyType() == float.class)
            building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "(Float.parseFloat(_tempString));\n");
          else if (descr[i].getPropertyType() == double.class)
            building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "(Double.parseDouble(_tempString));\n");
          else if (descr[i].getPropertyType() == byte.class)
            building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + beanVar + '.' + meth.getName() + "(Byte.parseByte(_tempString));\n");
          building.append("\t\t\t}\n\t\t\tcatch(NumberFormatException __jspNFE) {}\n");
        }
      }
    }
    catch (IntrospectionException e) {}
  }

  /**
   * Applies the same conversions as generateParamSetters to one named parameter, but the target
   * comes from buildPropertyChain. Its open setter call is the prefix, and the type it leaves in
   * currentBeanType picks the branch. Because the prefix ends with "(", every branch appends only
   * the argument and the closing parenthesis.
   */
  protected void generateSingleParamSet(CharString building, String fullBeanName, String parameterName, TextNode value)
    throws JSPCompilationException
  {
    String prefix = buildPropertyChain(fullBeanName, value).toString();

    // A String[] target receives all parameter values when the parameter is present.
    if (currentBeanType == (stringArrayClass == null? stringArrayClass = loadClassForType("[Ljava.lang.String;", true) : stringArrayClass))
    {
      String arrayName = "_tempStrings" + tmpCounter++;
      building.append
      (
        "String[] " +
        arrayName +
        " = request.getParameterValues(\"" +
        parameterName +
        "\");\n"
      );

      building.append
      (
        "if(" +
        arrayName +
        " != null) " +
        prefix +
        arrayName +
        ");\n"
      );
    }
    else if (
               currentBeanType.isArray() &&
               (
                 currentBeanType.getComponentType().isPrimitive() ||
                 (numberClass == null? numberClass = loadClassForType("[Ljava.lang.Number;", false) : numberClass).isAssignableFrom(currentBeanType.getComponentType()) ||
                 currentBeanType == (characterArrayClass == null? characterArrayClass = loadClassForType("[Ljava.lang.Character;", true) : characterArrayClass) ||
                 currentBeanType == (booleanArrayClass == null? booleanArrayClass = loadClassForType("[Ljava.lang.Boolean;", true) : booleanArrayClass)
               )
            )
    {
      String arrayName = "_tempStrings" + tmpCounter++;
      String arrayValuesName = "_tempTarget" + tmpCounter++;
      String i2Name = "_tempIndex" + tmpCounter++;

      building.append
      (
        "Object[] " +
        arrayName +
        " = request.getParameterValues(\"" +
        parameterName +
        "\");\n"
      );

      building.append
      (
        "if(" +
        arrayName +
        " != null && " +
        arrayName +
        ".length > 0) {\n"
      );

      building.append
      (
        ReflectionCodeUtils.typeName(currentBeanType, 0) +
        ' ' +
        arrayValuesName +
        " = new " +
        ReflectionCodeUtils.typeName(currentBeanType.getComponentType(), 0) +
        '[' +
        arrayName +
        ".length];\n"
      );

      building.append
      (
        "for(int " +
        i2Name +
        " = 0; " +
        i2Name +
        " < " +
        arrayName +
        ".length; " +
        i2Name +
        "++) { " +
        arrayValuesName +
        '[' +
        i2Name +
        "] = "
      );

      building.append
      (
        ReflectionCodeUtils.convertExpression
        (
          arrayName + '[' + i2Name + ']',
          stringClass == null? stringClass = loadClassForType("[Ljava.lang.String;", false) : stringClass,
          currentBeanType.getComponentType()
        )
      );

      building.append(";}\n");
      building.append(prefix + arrayValuesName + ");\n");
      building.append("}\n");
    }
    else if
    (
      currentBeanType == (stringClass == null? stringClass = loadClassForType("[Ljava.lang.String;", false) : stringClass) ||
      currentBeanType == (objectClass == null? objectClass = loadClassForType("[Ljava.lang.Object;", false) : objectClass)
    )
    {
      // String and Object targets are set only from a non-empty parameter.
      building.append("\t\t\t_tempString = request.getParameter(\"" + parameterName + "\");\n");

      building.append("\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "_tempString);\n");
    }
    else if (currentBeanType == boolean.class)
    {
      building.append("\t\t\t_tempString = request.getParameter(\"" + parameterName + "\");\n");

      building.append
      (
        "\t\t\tif(_tempString != null && _tempString.length() > 0) " +
        prefix +
        "\"on\".equalsIgnoreCase(_tempString) || \"true\".equalsIgnoreCase(_tempString));\n"
      );
    }
    else if (currentBeanType.isPrimitive())
    {
      building.append("\t\t\ttry\n");
      building.append("\t\t\t{\n");
      building.append("\t\t\t\t_tempString = request.getParameter(\"" + parameterName + "\");\n");
      if (currentBeanType == int.class)
        building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "Integer.parseInt(_tempString));\n");
      else if (currentBeanType == char.class)
        building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "(char)Integer.parseInt(_tempString));\n");
      else if (currentBeanType == short.class)
        building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "(short)Integer.parseInt(_tempString));\n");
      else if (currentBeanType == long.class)
        building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "Long.parseLong(_tempString));\n");
      else if (currentBeanType == float.class)
        building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "Float.parseFloat(_tempString));\n");
      else if (currentBeanType == double.class)
        building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "Double.parseDouble(_tempString));\n");
      else if (currentBeanType == byte.class)
        building.append("\t\t\t\tif(_tempString != null && _tempString.length() > 0) " + prefix + "Byte.parseByte(_tempString));\n");
      building.append("\t\t\t}\n\t\t\tcatch(NumberFormatException __jspNFE) {}\n");
    }
  }

  /**
   *  Escapes all special characters (quotes, backslash, newline, carriage
   *  return, tabulator) for inclusion into a string literal.
   */
  public static final CharString escapeJavaString(CharString in)
  {
    // Before the first replacement, the input is swapped for its clone, and all later edits go to
    // that clone; an input with no special characters is returned as given. After each
    // replacement, i is advanced once more so the inserted escape is not scanned again; for
    // example, a"b becomes a\"b.
    boolean cloned = false;
    char c;
    for (int i=0; i<in.length(); i++)
    {
      switch (c = in.charAt(i))
      {
        case '"':
          if (!cloned)
          {
            in = (CharString) in.clone();
            cloned = true;
          }
          in.replace(i, i+1, new CharString("\\\""));
          i++;
          break;

        case '\n':
          if (!cloned)
          {
            in = (CharString) in.clone();
            cloned = true;
          }
          in.replace(i, i+1, new CharString("\\n"));
          i++;
          break;

        case '\r':
          if (!cloned)
          {
            in = (CharString) in.clone();
            cloned = true;
          }
          in.replace(i, i+1, new CharString("\\r"));
          i++;
          break;

        case '\t':
          if (!cloned)
          {
            in = (CharString) in.clone();
            cloned = true;
          }
          in.replace(i, i+1, new CharString("\\t"));
          i++;
          break;

        case '\\':
          if (!cloned)
          {
            in = (CharString) in.clone();
            cloned = true;
          }
          in.replace(i, i+1, new CharString("\\\\"));
          i++;
          break;
      }
    }

    return in;
  }

  /**
   *  Counts the lines of service code added since the last mark and starts
   *  a new line mapping range there.
   */
  private final void flushLineCount()
  {
    // Runs before code for a new source line is appended, so javaLineStart marks the line where
    // that code begins.
    int m2 = serviceBody.length();
    javaLineCount += countNewlines(serviceBody, lastMarkPos);
    lastMarkPos = m2;
    javaLineStart = javaLineCount;
  }

  /**
   *  Adds Java code to the service method being generated and maps it to the
   *  given source line.
   */
  protected void addCodeWithLines(String text, int sourceLine, boolean yuck)   // add code associated with line
  {
    flushLineCount();
    serviceBody.append(text);
    markLineMapping(sourceLine, yuck);
  }

  /**
   *  Creates/updates the line mapping entry table, given a Java line number
   *  range and the corresponding source line number. The flag parameter is
   *  used to indicate which line entries represent real source code lines.
   */
  private final void addLineMapping(int javaStartLine, int javaEndLine, int sourceLine, boolean flag)
  {
    // expand array if necessary. Note that init is not necessary, as entries
    // will be taken into account by its counter only.

    if (lineMap == null)
    {
      // lineMap starts with room for three triples and doubles when it is full; entries past
      // lineMapCount are ignored.
      lineMap = new int[9];
    }

    if (lineMapCount >= lineMap.length / 3)
    {
      int lineMapA[] = new int[lineMap.length * 2];
      System.arraycopy
      (
        lineMap, 0,
        lineMapA, 0,
        lineMap.length
      );

      lineMap = lineMapA;
    }

    lineMap[lineMapCount * 3] = javaStartLine;
    lineMap[ lineMapCount * 3 + 1 ] = javaEndLine;
    lineMap[ lineMapCount * 3 + 2 ] = sourceLine + (flag ? 0x80000000 : 0);

    lineMapCount++;
  }

  /**
   *  Creates a line mapping for the Java code currently being generated,
   *  associating the given JSP (source) line with the Java lines added since
   *  the last flush.
   */
  private final void markLineMapping(int sourceLine, boolean flag)
  {
    int m2 = serviceBody.length();
    javaLineCount += countNewlines(serviceBody, lastMarkPos);
    lastMarkPos = m2;
    // Records the lines added since the last flush as belonging to sourceLine; for example, a
    // start of 10 with three new lines gives the range 10..13.
    addLineMapping(javaLineStart, javaLineCount, sourceLine, flag);
  }

  /**
   *  Counts the newlines in a CharString from the given offset to its end.
   */
  public static int countNewlines(CharString cs, int offset)
  {
    // Counts from offset up to the current end of the buffer.
    int count = 0;
    for ( int c = offset, e = cs.length(); c < e; c++ )
      if ( cs.charAt(c) == '\n' )
        count++;

    return count;
  }

  public JSPBeanInfo[] getBeanInfos()
  {
    return (JSPBeanInfo[])beanInfos.toArray(new JSPBeanInfo[beanInfos.size()]);
  }

  public void addBeanInfo(JSPBeanInfo beanInfo)
  {
    // Ignores a bean info whose file equals one already recorded, so each file appears once.
    boolean found = false;
    for(int i=0; i<beanInfos.size(); ++i)
      if(beanInfo.file.equals(((JSPBeanInfo)beanInfos.get(i)).file))
        {found = true; break;}

    if(!found)
    {
      beanInfos.add(beanInfo);
    }
  }

  /**
   *  Transform characters into bytes: characters from 0x80 upwards are
   *  written as Java Unicode escape sequences.
   */
   public ByteString toAsciiBytes(CharString contents)
   {
     final char[] buf = contents.data;
     final int begin = contents.offset;
     final int end = contents.offset + contents.length;

     ByteString src = new ByteString(contents.length);
     final int offset = src.offset;
     int cp = src.offset;


     for (int i = begin; i < end; i++)
     {
       char theChar = buf[i];

       if (theChar < '\u0080')
         src.data[cp++] = (byte) theChar;
       else
       {
         // the buffer may be reallocated to make room for the escape
         src.length = cp;
         // Room for the remaining characters plus slack is ensured before each escape, since the
         // initial buffer holds one byte per character. Setting length to cp first marks the bytes
         // already written as content.
         src.ensureCapacity(cp + (end - i) + 10);
         src.data[cp++] = '\\';
         src.data[cp++] = 'u';
         src.data[cp++] = (byte) Integer.toHexString(theChar >> 12).charAt(0);
         src.data[cp++] = (byte) Integer.toHexString (theChar >>  8 & 0x0f).charAt(0);
         src.data[cp++] = (byte) Integer.toHexString (theChar >>  4 & 0x0f).charAt(0);
         src.data[cp++] = (byte) Integer.toHexString (theChar       & 0x0f).charAt(0);
       }
     }

     src.length = (cp-offset);
     return src;
   }

  /**
   *  Shift the start and end lines in the line map by a given offset. This is
   *  used to compenstate for translation code injected before the actual JSP
   *  service method.
   */
  private final void shiftLineMap(int offset)
  {
    // Adds offset to both Java line bounds of every used entry and leaves the JSP lines untouched.
    for ( int i=0; i<lineMapCount; i++ )
    {
      lineMap[ i*3 ] += offset;
      lineMap[ i*3 + 1 ] += offset;
    }
  }

  /**
   *  Obtain the full JSP source file path, or its URL when it is not a
   *  file: URL.
   */
  public String getSourcePath()
  {
    // String.valueOf turns a null URI into "null". A file URL becomes its canonical path, or its
    // plain path when canonicalisation fails; any other URL comes back as a URL string, and a
    // malformed one as the concatenated text.
    String suri = String.valueOf(jspUri);
    String pathUri = context.getRootUrl() + suri;
    try
    {
      URL u = new URL(pathUri);

      if (u != null && !u.getProtocol().equals("file"))
        return u.toString();

      try
      {
        return (new File(u.getFile().replace('/', File.separatorChar))).getCanonicalPath();
      }
      catch (IOException e)
      {
        return (new File(u.getFile().replace('/', File.separatorChar))).getPath().toString();
      }
    }
    catch (MalformedURLException e)
    {
      return pathUri;
    }
  }

  /**
   * Emits code for the static bytes added since the last call, then moves staticOffset past them,
   * so each byte is written once. Precompiled pages get the text as a string literal decoded with
   * pageInfo.language. Other pages get a write of the __staticContent slice; for example, offset
   * 80 with 120 bytes collected writes 80, 40.
   */
  protected void writeStaticText(int line, ConfigNode node)
    throws JSPCompilationException
  {
    if (precompiled)
    {
      try
      {
        ByteString cont =
          new ByteString(staticContent.data, staticOffset, staticContent.length - staticOffset);

        int m2 = line;
        flushLineCount();
        // The mark comes right after the opening newline, so the mapped range covers that newline;
        // escaped newlines inside the literal add no lines.
        serviceBody.append("\n\t\t\tout.write(\"");
        markLineMapping(m2, true);
        serviceBody.append(escapeJavaString(new CharString(cont.data, cont.offset, cont.length, pageInfo.language)));
        serviceBody.append("\");\n");
      }
      catch (UnsupportedEncodingException e2)
      {
        throw new JSPCompilationException
        (
          "Unsupported encoding: " +
          pageInfo.language +
          " (" +
          e2.getMessage() +
          ')',
          this,
          node
        );
      }
    }
    else
    {
      int m2 = line;
      flushLineCount();
      // At top level, __coreOut is used while out is still the page writer; otherwise the bytes go
      // through the helper with the page encoding.
      if (bodyLevel == 0)
        serviceBody.append("\n\t\t\tif(__coreOut == out) __coreOut.write(__staticContent, " + staticOffset + ", " + (staticContent.length - staticOffset) + ");\n\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, __staticContent, " + staticOffset + ", " + (staticContent.length - staticOffset) + ", " + (pageInfo.language == null ? "null" : '\"' + pageInfo.language + '\"') + ");\n");
      else
        serviceBody.append("\n\t\t\ttry{\n\n\t\t\t\t((com.dorbevel.server.http.DorbevelBodyContent)out).write(__staticContent, " + staticOffset + ", " + (staticContent.length - staticOffset) + ");\n\n\t\t\t}catch(ClassCastException cce){\n\n\t\t\t\t((com.dorbevel.server.http.DorbevelJSPWriter)out).write(__staticContent, " + staticOffset + ", " + (staticContent.length - staticOffset) + ");\n\n\t\t\t}\n");
      markLineMapping(m2, true);
    }

    staticOffset = staticContent.length;
  }

  /**
   * Extends a Java string expression with query parameters, and returns the input unchanged for
   * null params. A trailing quote is merged into the literal; for example, "\"a.jsp\"" with key id
   * gives "\"a.jsp?\" + \"id=\" + ...urlEncode(value)". Keys are URL-encoded at compile time with
   * the platform default encoding, and values at run time.
   */
  public String appendQueryParams(String currentString, Map params)
    throws JSPCompilationException
  {
    if(params == null) return currentString;
    Iterator i = params.entrySet().iterator();
    while(i.hasNext())
    {
      Map.Entry param = (Map.Entry)i.next();
      String key = (String)param.getKey();

      TextNode value = (TextNode)param.getValue();

      // The check looks at the expression text, so a "?" anywhere in it, even inside an earlier
      // value expression, selects "&".
      if(currentString.indexOf("?") >= 0)
      {
        if(currentString.endsWith("\""))
        {
          currentString = currentString.substring(0, currentString.length() - 1) + "&\" + \n";
        }
        else
        {
          currentString += " + \"&\" + \n";
        }
      }
      else
      {
        if(currentString.endsWith("\""))
        {
          currentString = currentString.substring(0, currentString.length() - 1) + "?\" + \n";
        }
        else
        {
          currentString += " + \"?\" + \n";
        }
      }

      currentString += "\"" + URLEncoder.encode(key) + "=\" + ";
      currentString += "com.norradex.http.OrionHttpJspPage.urlEncode(" + attributeExpression(value, true, "java.lang.String", stringClass == null? stringClass = loadClassForType("[Ljava.lang.String;", false) : stringClass) + ')';
    }

    return currentString;
  }

  public void addDependency(FileDependency dependency)
  {
    dependencies.add(dependency);
  }

  /**
   * Loads a class from an array type descriptor such as "[Ljava.io.PrintWriter;" and returns its
   * component type (PrintWriter), or the array type itself when keepArrayType is true, so
   * "[Ljava.lang.String;" with true gives String[]. A missing class becomes a NoClassDefFoundError
   * carrying the exception's message.
   */
  static Class loadClassForType(String typeName, boolean keepArrayType)
  {
    try
    {
      Class clz = Class.forName(typeName);
      return keepArrayType ? clz : clz.getComponentType();
    }
    catch(ClassNotFoundException ex)
    {
      typeName = ex.getMessage();
      throw new NoClassDefFoundError(typeName);
    }
  }

  /**
   * Puts all per-page buffers and flags into their starting state. The constructor calls it first,
   * before precompiled and the other flags are set from the descriptor.
   */
  private final void reset()
  {
    precompiled = false;
    usesSession = false;
    tmpCounter = 0;
    beanInfos = new ArrayList();
    dependencies = new ArrayList();
    beans = new HashMap();
    serviceBody = new CharString(2000);
    releaseCode = new CharString(200);
    tagDeclarations = new CharString(200);
    tagInitCode = new CharString(100);
    classFields = new CharString(200);
    unused = false;
    staticContent = new ByteString(1000);
    staticOffset = 0;
    bodyLevel = 0;
    reusableTags = new HashMap();
    isXml = false;
  }

  public JspPageCompiler
  (
    WebAppContext context,            //context for the page
    String jspUri,                    //path for the page.
    ServletDescriptor servletDescriptor //servlet descriptor that will be used in compiled page.
  ) throws IOException
  {
    reset();
    // Example: counter 7 and jspUri "/shop/cart-view.jsp" give "__jspPage7_shop_cart-view.jsp",
    // and the loop below turns '-' and '.' into '_', giving "__jspPage7_shop_cart_view_jsp". The
    // counter prefix keeps apart URIs such as "/a-b.jsp" and "/a.b.jsp" that sanitise to the same
    // text.
    className = "__jspPage" + pageCounter++ + jspUri.replace('/', '_');
    for (int i=0; i<className.length(); i++)
    {
      char e = className.charAt(i);
      if (!Character.isJavaIdentifierPart(e))
        className = className.replace(e, '_');
    }

    // The descriptor flags set precompiled, keepBeanInfos and keepDependencies, which compile()
    // reads later.
    precompiled = (context.getDescriptor().isReloadable());
    keepBeanInfos = (context.getDescriptor().isDirectoryListing());
    keepDependencies = (context.getDescriptor().isCompressed());
    this.context = context;
    this.jspUri = jspUri;
    this.servletDescriptor = servletDescriptor;

    // A page with a real file path is read from disk, must exist, and later becomes a dependency
    // in compile(); otherwise it is read from the context resource URL. Either way, a missing page
    // throws JSPFileNotFoundException.
    realPath = context.getRealPath(jspUri);
    if (realPath != null)
    {
      sourceFile = new File(realPath);
      if (!sourceFile.exists())
        throw new JSPFileNotFoundException(sourceFile.getPath());
      sourceLastModified = sourceFile.lastModified();

      sourceBytes = IOUtils.readFileBytes(sourceFile);
    }
    else
    {
      URL url = context.getResource(jspUri);
      if (url == null)
        throw new JSPFileNotFoundException(jspUri);
      sourceBytes = IOUtils.readUrlBytes(url);
    }
    // The parser is created last because it needs sourceBytes.
    createParser();
  }
}
