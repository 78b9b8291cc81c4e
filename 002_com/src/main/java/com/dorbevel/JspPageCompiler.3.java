package com.dorbevel;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.FileDependency;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.server.http.JSPPage;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;
import com.norradex.http.OrionHttpJspPage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * compilePage reads sourceChars forward from position and adds to the buffers and import list. An
 * instance therefore compiles one page: a second call would start with position at the end and add
 * the imports twice.
 */
public class JspPageCompiler implements CompilationErrorListener
{  
  private boolean generateComments = false;
  private boolean createSession = false;
  private boolean generateLineNumbers = true;

  protected String className;

  protected Map tagLibraries;
  protected List classPathEntries;
  private String errorPage;
  private boolean isErrorPage;
  private int includeIfDepth;
  private String pageClassName;
  private int dispatcherCounter = 0;
  private File sourceFile;
  private List fileDependencies = new ArrayList();
  private Map beanInfos2 = new HashMap();

  private CharString bodyCode = new CharString(2000);
  private CharString paramBuffer = new CharString(200);
  private CharString attrBuffer = new CharString(200);
  private CharString initBuffer = new CharString(100);
  private CharString textBuffer = new CharString(200);
  private List importedPackages = new ArrayList();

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
  protected int bodyContentDepth = 0;

  private boolean isPrecompiled = false;
  private String contentType;
  private List beanStack = new ArrayList();

  private ByteString poolGetCode;
  private ByteString epilogBytes;
  // Code placed in the generated __releaseTags() method
  private ByteString headerBytes;

  private boolean trackBeanDependencies;
  private boolean trackFileDependencies;
  private ServletDescriptor servletDescriptor; 
  private List loopInfoStack = new ArrayList();

  /**
   * This is passed to JSPPage to map generated lines back to source lines. shiftLineOffsets
   * realigns it to the final class text.
   */
  int[] lineMap;

  private static Class dorbevelRequestClass;
  private static Class sessionClass;
  private static Class responseClass;
  private static Class printWriterClass;
  private static Class pageContextClass;
  private static Class servletContextClass;
  private static Class servletConfigClass;
  private static Class objectClass;
  private static Class stringClass;
  private static Class httpJspPageClass;
  private static Class servletClass;
  
  /** Compiles the JSP source into a servlet class and wraps it in a page.
   *
   * @return The compiled page, or null when the context is not a web application context.
   */
  public JSPPage compilePage() throws IOException, JSPCompilationException
  {    
    // Compilation errors raised while the generated source is compiled are reported to this
    // instance as the thread's listener. The previous listener is put back in the finally block,
    // even when compilation fails.
    CompilationErrorListener oldThreadCompiler = CompilingClassLoader.swapThreadCompiler(this);
    try
    {    
        importedPackages.add("javax.servlet.*");
        importedPackages.add("javax.servlet.http.*");
        importedPackages.add("javax.servlet.jsp.*");
        importedPackages.add("javax.servlet.jsp.tagext.*");
      
      if(!generateComments)
        textBuffer.append("\tpublic static byte[] __staticContent = null;\n");      
    
      // The implicit objects are registered with their types. The Class objects are loaded once
      // and cached in static fields shared by every compiler instance.
      beanInfos2.put("request", new JSPBeanInfo(dorbevelRequestClass == null ? (dorbevelRequestClass = loadClass("com.dorbevel.server.http.DorbevelHttpServletRequest")) : dorbevelRequestClass));
      beanInfos2.put("session", new JSPBeanInfo(sessionClass == null ? (sessionClass=loadClass("javax.servlet.http.HttpSession")) : sessionClass));
      beanInfos2.put("response", new JSPBeanInfo(responseClass == null ? (responseClass=loadClass("com.dorbevel.server.http.DorbevelHttpServletResponse")) : responseClass));
      beanInfos2.put("out", new JSPBeanInfo(printWriterClass == null ? (printWriterClass=loadClass("java.io.PrintWriter")) : printWriterClass));
      beanInfos2.put("pageContext", new JSPBeanInfo(pageContextClass == null ? (pageContextClass=loadClass("javax.servlet.jsp.PageContext")) : pageContextClass));
      beanInfos2.put("application", new JSPBeanInfo(servletContextClass == null ? (servletContextClass=loadClass("javax.servlet.ServletContext")) : servletContextClass));
      beanInfos2.put("config", new JSPBeanInfo(servletConfigClass == null ? (servletConfigClass=loadClass("javax.servlet.ServletConfig")) : servletConfigClass));
      beanInfos2.put("page", new JSPBeanInfo(objectClass == null ? (objectClass=loadClass("java.lang.Object")) : objectClass));

      boolean justStarted = true;

      while(position < sourceLength)
      {
        // Only '<' starts an element. Every other character is consumed as template text.
        char ch = sourceChars[position++];
        switch(ch)
        {
          case '<':
          {
            int cp = this.position;

            if(cp < sourceLength && sourceChars[cp] == '%')
            {
              cp++;
              // This bound keeps cp+1 inside the source.
              if(cp < sourceLength-1 && sourceChars[cp] == '-' && sourceChars[cp + 1] == '-')
              {
                // JSP Comment
                flushTemplateText(true);

                // position moves from the '%' to four characters past the first '-'. The search
                // then stops with position2 on the '>' of "--%>"; reaching sourceLength means the
                // comment has no terminator.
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
                
                if(position2 == sourceLength) 
                  throw new JSPCompilationException("Unclosed <%-- --%> tag", this, getPosition());
                
                
                markAfterDirective();
              }
              else if(cp < sourceLength && sourceChars[cp] == '@')
              {
                position++;
                position++;
                
                position2 = position;
    
                // The first '>' ends the directive. The length passed to parse drops the '%' of
                // the closing "%>".
                while(position2 < sourceLength)
                {
                  if(sourceChars[position2] == '>') break;
                  position2++;
                }
                
                JspElement element = JspElement.parse(new String(sourceChars, position, position2 - position - 1));
                String key = element.getName();            
                
                // position is moved back to just after '<' for the flush, the same point the other
                // branches flush at, and is then restored past "%@".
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
                // Each test advances position, so the loop consumes characters until it has read
                // "-", "-", ">" in sequence or reaches sourceLength. On a normal exit, position is
                // just past the '>'.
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

                // The element text runs from just after "<!--#" to just before the closing "-->".
                JspElement element = JspElement.parse(new String(sourceChars, cp, position - 3 - cp));
                // SSI directive names are lowercased and so match in any case. Attribute names are
                // looked up exactly as written.
                String key = element.getName().toLowerCase();  
  
                if(key.equals("include"))
                {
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
                    // One counter numbers both the _dispatcher and __file names, so every
                    // generated variable and field name is unique within the class.
                    String varName = "_dispatcher" + dispatcherCounter++;

                    // The output is flushed before the include so that buffered page output comes
                    // out ahead of the included resource's output.
                    bodyCode.append("\t\t\tout.flush();\n\t\t\tRequestDispatcher " + varName + " = application.getRequestDispatcher(\"" + filename + "\");\n");
                    bodyCode.append("\t\t\tif(" + varName + " != null) " + varName + ".include(request, response);\n");
                  }
                  else if((filename = element.getAttribute("file")) != null)
                  {
                    File includedFile = new File(filename);

                    if( ! includedFile.isAbsolute())
                    {
                      // A relative file path is resolved against the directory of the JSP source
                      // file.
                      includedFile = new File(sourceFile.getParent() + File.separatorChar + includedFile.getPath());
                    }

                    String fieldName = "__file" + dispatcherCounter++;
                    
                    bodyCode.append("\t\t\tout.flush();\n");
                    // This field goes into the class body. Backslashes are escaped so that a
                    // Windows path survives as a Java string literal.
                    textBuffer.append("\tprivate static final java.io.File " + fieldName + " = new java.io.File(\"" + escapeBackslashes(includedFile.getPath()) + "\");\n");
                    bodyCode.append("\t\t\tcom.norradex.http.OrionHttpJspPage.includeFile(application, " + fieldName + ", request, response);\n");
                  }
                }
                else if(key.equals("exec"))
                {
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

                    // The full command line is emitted: the first word plus the rest of the
                    // attribute. Any exception thrown by exec is swallowed in the generated code.
                    bodyCode.append("try { Runtime.getRuntime().exec(\"" + escapeBackslashes(command + filename.substring(command.length(), filename.length())) + "\"); } catch(Exception __jspE) {}\n");
                  }
                }
                else if(key.equals("echo"))
                {
                  String var = element.getAttribute("var");
                  
                  if(var != null)
                  {
                    if(var.equals("DOCUMENT_NAME"))
                    {
                      // This is the last path segment of baseUri. For example, "/a/b.jsp" gives
                      // "b.jsp", and a baseUri with no '/' is used whole.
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
                        // __dateFormat is declared in the generated method only at its first use.
                        // Every later DATE_LOCAL, DATE_GMT or flastmod reuses it.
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

                        // The time zone is switched to GMT for a single print and then reset to
                        // the default, so later local dates still print in local time.
                        bodyCode.append("__dateFormat.setTimeZone(GMT_TIMEZONE);\n");
                        bodyCode.append("out.print(__dateFormat.format(new java.util.Date()));\n");
                        bodyCode.append("__dateFormat.setTimeZone(java.util.TimeZone.getDefault());\n");
                      }
                      else if(var.equals("LAST_MODIFIED"))
                      {
                        // This value is fixed at compile time and becomes static text; it is the
                        // source file's modification time when the page was compiled.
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
                    // A virtual path is mapped to a file through the context's real path.
                    file = new File(context.getRealPath(filename));
                  }
                  else if((filename = element.getAttribute("file")) != null)
                  {
                    file = new File(filename);
                  }
 
                  if(!file.isAbsolute())
                  {
                    file = new File(sourceFile.getParent() + File.separatorChar + file.getPath());
                  }

                  String fieldName = "__file" + dispatcherCounter++;
                  
                  textBuffer.append("\tprivate static final java.io.File " + fieldName + " = new java.io.File(\"" + escapeBackslashes(file.getPath()) + "\");\n");

                  if(key.equals("fsize"))
                  {
                    // The generated code checks that the file exists and reads its size or date on
                    // every request. A missing file prints nothing.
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
                // Inside a plain HTML comment, only <%= %> expressions are compiled. Every other
                // element is left as comment text. The loop stops with position on the closing
                // '>'.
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
              // tagText is the tag from just after '<' up to position2.
              skipTag();

              String tagText = new String(sourceChars, position, position2 - position);  
              JspElement element = JspElement.parse(tagText); 
              String key = element.getName();

              // Only the first tag in the source is tested: an XML prolog or "<?" there marks the
              // page as precompiled.
              if(justStarted && (element.getName().equals("?") || element.getName().equals("?xml")))
              {
                isPrecompiled = true;
              }

              justStarted = false;

              if(key.length() > 0)
              {
                // This tracks nesting of <script> tags so that URL rewriting stays off inside
                // scripts. An empty <script/> does not count, and the depth never drops below
                // zero.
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

              // Rewriting applies only outside <script> blocks, and only to a or go tags whose
              // text contains neither "<%" nor ':'. A per-tag urlEncode attribute overrides the
              // page setting: "false" turns rewriting off for that tag, and "true" asks for it
              // when the page setting is off.
              if((key.equalsIgnoreCase("a") || key.equalsIgnoreCase("go")) &&
                 tagText.indexOf("<%") < 0 && tagText.indexOf(":") < 0 &&
                 ((urlEncode && !"false".equalsIgnoreCase(element.getAttribute("urlEncode"))) || (!urlEncode && "true".equalsIgnoreCase(element.getAttribute("urlEncode")))) && scriptDepth <= 0)
              {
                String href = element.getAttribute("href");

                // An href that is only a fragment, such as "#top", is left unchanged.
                if(href != null && urlEncode && !href.startsWith("#") &&
                   (href.indexOf(":") < 0 || allowAbsoluteUrls || ("true".equalsIgnoreCase(element.getAttribute("urlEncode")) && !href.startsWith("#"))))
                {
                  String postfix = null;

                  // idx ends up at whichever comes first, '#' or '?'. For "page.jsp?x=1#a", '#' is
                  // at 12 and '?' is at 8, so idx is 8: href becomes "page.jsp" and the postfix is
                  // "?x=1#a". When idx is 0 the href is not split.
                  int idx = href.indexOf('#');
                  int idx2 = href.indexOf('?');

                  if(idx2 >= 0 && idx < 0) idx = idx2;
                  if(idx2 >= 0 && idx2 < idx) idx = idx2;

                  if(idx > 0)
                  {
                    postfix = href.substring(idx);
                    href = href.substring(0, idx);
                  }
                  flushTemplateText(false);
                  markAfterDirective();

                  CharString cb = new CharString(200);

                  cb.append('<');
                  cb.append(element.getName());

                  // The tag is rebuilt with every attribute except href and urlEncode, each
                  // written in double quotes. urlEncode is dropped so that it never reaches the
                  // browser.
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
                  // The rewritten tag is sent as static text up to and including the opening quote
                  // of href. The session id is then written at request time, followed by the
                  // postfix and the closing quote. For example, <a href="cart.jsp?x=1"> becomes <a
                  // href="cart.jsp;jsessionid=...?x=1">.
                  appendString(cb.toString());

                  flushStaticContent();

                  // When the page does not create sessions, session is only assigned here.
                  // getSession(false) creates no session, so the rewrite is emitted only when a
                  // session already exists.
                  if(!createSession)
                    bodyCode.append("session = request.getSession(false);\n");                                    

                  if(generateComments)
                  {
                    // The id is appended to the URL only when the session id did not arrive in a
                    // cookie.
                    bodyCode.append("\tif(session != null && !request.isRequestedSessionIdFromCookie()) { out.write(\";jsessionid=\"); out.write(session.getId()); }\n");
                  }
                  else
                  {
                    // Outside body content, write through __coreOut while out is still the core writer.

                    bodyCode.append("\tif(session != null)\n\t{\n");

                    if(bodyContentDepth == 0)
                    {
                      bodyCode.append("\t\tif(out == __coreOut) com.norradex.http.OrionHttpJspPage.writeURLEncoding(request, __coreOut, session);\n\t\telse\n");
                    }

                    bodyCode.append("\t\t\tcom.norradex.http.OrionHttpJspPage.writeURLEncoding(request, out, session);\n\t\t}\n");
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

                  // For a self-closing tag, position2 steps back onto the '/'. Template text
                  // resumes at position2, so the tag's original "/>" or ">" closes the rewritten
                  // tag.
                  if(sourceChars[position2 - 1] == '/') position2--;
                  lastPosition = position2;
                }
              }
              else if(key.toLowerCase().equals("form") && tagText.indexOf("<%") < 0 && tagText.indexOf(":") < 0 &&
                   ((urlEncode && !"false".equalsIgnoreCase(element.getAttribute("urlEncode"))) || (!urlEncode && "true".equalsIgnoreCase(element.getAttribute("urlEncode")))) && scriptDepth <= 0)
              {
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
                String page = element.getAttributeNoTrim("page");
                
                if(page != null) page = page.trim();

                if(page != null)
                {
                  flushTemplateText(true);
                  // The attribute may be a <%= %> runtime expression, and the result is a Java
                  // String expression. A non-empty element carries jsp:param children, which
                  // buildForwardUrl appends up to the closing tag.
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

                // A runtime expression or added parameters are forwarded through pageContext. A
                // plain static path goes through a RequestDispatcher instead.
                if( (page.startsWith("<%=") && page.endsWith("%>")) || ! element.isEmpty() )
                {
                  page = attributeToJavaExpression(page, true, "java.lang.String", stringClass == null ? (stringClass=loadClass("java.lang.String")) : stringClass);

                  if( ! element.isEmpty()) page = buildForwardUrl(element, "jsp:forward", "/jsp:forward", page, "jsp:param");

                  // A trailing ';' in the expression would end up inside the generated
                  // forward(...) call.
                  if(page.endsWith(";")) throw new JSPCompilationException("Illegal trailing ';' in <%= %> statement", this, getPosition());
                  
                  // Buffered output is discarded so that only the forwarded resource's response is
                  // sent.
                  bodyCode.append("\t\t\tout.clear();\n");
                  bodyCode.append("\t\t\tpageContext.forward(" + page + ");\n");
                }
                else 
                {
                  // Can handle static name only, so convert to absolute
                  // if not already absolute

                  if( ! page.startsWith("/"))
                  {
                    // A relative static path is resolved against the directory of baseUri. For
                    // example, "/shop/cart.jsp" plus "done.jsp" gives "/shop/done.jsp".
                    page = (baseUri.substring(0, baseUri.lastIndexOf('/')+1)).concat(page);
                  }

                  String varName = "_dispatcher" + dispatcherCounter++;

                  bodyCode.append("\t\t\tout.clear();\n");
                  bodyCode.append("\t\t\tRequestDispatcher " + varName + " = application.getRequestDispatcher(\"" + page + "\");\n");
                  // A missing static target fails at request time with IllegalArgumentException.
                  bodyCode.append("\t\t\tif(" + varName + " == null) throw new IllegalArgumentException(\"Resource " + page + " not found\");\n");
                  bodyCode.append("\t\t\t" + varName + ".forward(request, response);\n");
                }
                
                // The return is wrapped in "if(true)" so that javac does not reject the generated
                // statements that follow it as unreachable.
                bodyCode.append("\t\t\tif(true)\n\t\t\t{\n\t\t\t\tout.close();\n\t\t\t\treturn;\n\t\t\t}\n");
                
                markAfterDirective();                }
              else if(key.equals("jsp:request"))
              {
                boolean include = true;
                
                flushTemplateText(true);
                
                String page;

                // The include attribute takes precedence. forward is used only when include is
                // absent.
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
                // When no dispatcher is found, the generated code does nothing.
                bodyCode.append("if(" + varName + " != null) " + varName + "." + (include ? "include" : "forward") + "(request, response);\n");

                markAfterDirective();
              }                
              else if(key.equals("/jsp:useBean"))
              {
                flushTemplateText(true);
                endUseBean();
                markAfterDirective();
              }
              else if(key.equals("jsp:directive.page"))
              {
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
                
                if(tagLibraries != null) taglib = (TagLibraryArchive) tagLibraries.get(lib);
                if(taglib == null) tag = null; else tag = taglib.getTag(tagName);

                if(tag == null)
                {
                  // The prefix matched a tag library but the tag name did not. The error lists
                  // every tag the library declares.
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

                  // A prefix with no registered tag library is not an error. The tag is not
                  // compiled, and scanning continues one character further on.
                  position++;
                  position2 = position;
                }
                else
                {
                  // Check if class is loadable.
                  try
                  {
                    // Loading the tag class with initialize set to true runs its static
                    // initializers at compile time. Any Throwable, including a linkage or
                    // initializer error, becomes a compile error at this tag.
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
                String name = element.getAttributeNoTrim("name");
                
                if(name != null)
                {
                  name = name.trim();
                  
                  flushTemplateText(true);
                  bodyCode.append("\t\t\tout.flush();\n");

                  name = attributeToJavaExpression(name, true, "java.lang.String", stringClass == null ? (stringClass=loadClass("java.lang.String")) : stringClass);

                  if( ! element.isEmpty()) name = buildForwardUrl(element, "servlet", "/servlet", name, "param");

                  String varName = "_dispatcher" + dispatcherCounter++;
  
                  // The servlet is looked up by its name, not by a path.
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
                position++;
                position2 = position;
              }
            }
          }
        }
      }

      // flushTemplateText stops one character before position, which is the '<' for a tag. Setting
      // position to sourceLength+1 therefore flushes all the remaining text. The checks below step
      // position back by one so that errors are reported at the end of the source.
      position = sourceLength + 1;

      flushTemplateText(true);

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

      // At end of input, any useBean, loop or conditional tag that is still open is an error.
      if(beanStack.size() != 0)
      {
        position--;
        throw new JSPCompilationException("Unclosed jsp:useBean tag", this, getPosition());        
      }

      // The class is assembled in this order: imports, the class header, class-body declarations,
      // fields needed by a custom superclass, __releaseTags, getServletInfo, and then _jspService.
      CharString classCode = new CharString(4000);

      for(int i=0;i<importedPackages.size();i++)
      {
        classCode.append("import " + importedPackages.get(i) + ";\n");
      }

      // A page that is not thread safe implements SingleThreadModel.
      classCode.append("\npublic class " + pageClassName + " extends " + (superClassName == null ? "com.norradex.http.OrionHttpJspPage" : superClassName) + (threadSafe ? "" : " implements javax.servlet.SingleThreadModel") + "\n" + "{\n");

      classCode.append(textBuffer.toString());

      if(superClassName != null)
      {
        // A custom superclass does not supply config or application. They are declared here and
        // filled in on the first request.
        classCode.append("\tprivate ServletConfig config;\n\tprivate ServletContext application;\n\n");
      }

      if(headerBytes != null)
      {
        classCode.append("\n\tpublic void __releaseTags()\n\t{\n\t\tsynchronized(this)\n\t\t{\n" + headerBytes + "\t\t}\n" + "\t}\n");
      }

      if(className != null)
      {
        classCode.append("\n\tpublic String getServletInfo()\n\t{\n\t\treturn \"" + escapeJavaString(new CharString(className)) + "\";\n" + "\t}\n");
      }

      classCode.append("\n\tpublic void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException\n\t{\n\t\tString _tempString;\n\t\tjava.lang.Object __tempVar;\n\t\tresponse.setContentType(\"" + (contentType == null ? getContentType() : contentType) + "\");\n");
      
      if(superClassName != null)
      {
        classCode.append("\t\tif(this.config == null)\n\t\t{\n\t\t\tthis.config = this.getServletConfig();\n\t\t\tthis.application = config.getServletContext();\n\t\t}\n\n");
      }

      classCode.append("\t\tHttpSession session;\n\t\t" + pageClassName + " page = this;\n");

      if(createSession || generateLineNumbers) classCode.append("\t\tsession = request.getSession(true);\n");

      // The arguments are the error page URL or null, whether a session is needed, the buffer size
      // (8192 unless set by a directive) and autoFlush.
      classCode.append("\t\tPageContext pageContext = " + (generateComments ? "JspFactory.getDefaultFactory()" : "com.norradex.http.OrionHttpJspPage.__jspFactory") + ".getPageContext(this, request, response, " + (errorPage == null ? "null" : "\"" + errorPage + "\"") + ", " + (createSession || generateLineNumbers) + ", " + bufferSize + ", " + autoFlush + ");\n");

      OrionHttpJspPage.initJspFactory();

      // __coreOut keeps the page-level writer, so the URL-rewriting code can tell whether out has
      // been replaced.
      if(!generateComments)
        classCode.append("\t\tcom.dorbevel.server.http.DorbevelJSPWriter __coreOut = (com.dorbevel.server.http.DorbevelJSPWriter)pageContext.getOut();\n\t\tJspWriter out = __coreOut;\n");
      else
        classCode.append("\t\tJspWriter out = pageContext.getOut();\n");

      // An error page exposes the exception that was stored under the standard JSP request
      // attribute.
      if(isErrorPage) classCode.append("Throwable exception = (Throwable)request.getAttribute(\"" + "javax.servlet.jsp.jspException" + "\");\n");

      classCode.append("\t\tint __tempInt;\n");
      classCode.append(attrBuffer.toString());

      classCode.append("\t\ttry\n\t\t{\n");

      // The pool code runs under the page instance's lock.
      if(poolGetCode != null)
        classCode.append("\t\tsynchronized(this)\n\t\t{\n" + poolGetCode.toString() + "\t\t}\n");

      classCode.append(initBuffer.toString());
      // Every line recorded in lineMap so far counts from the start of bodyCode. This shifts those
      // entries by the number of generated lines that come before the body, so it has to run right
      // before bodyCode is appended. Anything appended to classCode between this call and the body
      // would throw the error line mapping off.
      shiftLineOffsets(countNewlines(classCode, 0));
      classCode.append(bodyCode.toString());

      // Any exception from the body clears the buffer and goes to handlePageException. out is
      // closed and the page context released in all cases, and the epilog and paramBuffer code run
      // inside that finally block.
      classCode.append("\t\t}\n\t\tcatch(Exception __jspE2)\n\t\t{\n\t\t\tout.clearBuffer();\n\t\t\tpageContext.handlePageException(__jspE2);\n\t\t}\n\t\tfinally\n\t\t{\n\t\t\tout.close();\n\t\t\t" + (generateComments ? "JspFactory.getDefaultFactory()" : "com.norradex.http.OrionHttpJspPage.__jspFactory") + ".releasePageContext(pageContext);\n");

      if(epilogBytes != null) classCode.append("\t\tsynchronized(this)\n\t\t{\n" + epilogBytes.toString() + "\t\t}\n");

      classCode.append(paramBuffer.toString());

      classCode.append("\t\t}\n");
      classCode.append("\t}\n}");

      // The generated source is turned into bytes with every non-ASCII character escaped.
      ByteString bytes = escapeNonAscii(classCode);

      if(generateComments)
      {
        String fileName = baseUri.replace('/', File.separatorChar);
  
        boolean storeSourceByClassname = context instanceof WebAppContext && ((WebAppContext)context).getSite() instanceof WebAppConfig2 ? ((WebAppConfig2)((WebAppContext)context).getSite()).isStoreSourceByClassname() : false;
        
        // baseUri starts with '/', so the separator it becomes after replacement joins it to the
        // root directory path.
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

      Collection classBytes = compileJsp(bytes); 
      
      Map otherClasses = null;

      // The first class in the compiled collection is taken as the page class. When there is more
      // than one class, every class, the page class included, is also stored under its resource
      // path. For example, "pkg.Page$1" is stored as "pkg/Page$1.class".
      byte[] mainClass = ((NamedBytes)classBytes.iterator().next()).getBytes();

      if(classBytes.size() > 1)
      {
        otherClasses = new HashMap();

        for(Iterator i=classBytes.iterator();i.hasNext();)
        {
          NamedBytes nb = (NamedBytes) i.next();
          otherClasses.put(nb.getName().replace('.', '/').concat(".class"), nb.getBytes());
        }
      }

      // The superclass is checked only after compilation. If it has a modification time, it is
      // recorded as a dependency.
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

  
        // The JSP source itself is always recorded as a file dependency when it is known.
        if(sourceFile != null) fileDependencies.add(new FileDependency(sourceFile));

        JSPBeanInfo[] dependsBeans = getBeanInfos();
  
        FileDependency[] dependFiles = (FileDependency[])fileDependencies.toArray(new FileDependency[fileDependencies.size()]);  
  
        // A disabled kind of tracking, or an empty dependency list, is passed on as null.
        if( ! trackBeanDependencies) 
        {
          dependsBeans = null;
        }
        else if(dependsBeans.length == 0) dependsBeans = null;
        if( ! trackFileDependencies) dependFiles = null;
        else if(dependFiles.length == 0) dependFiles = null;
  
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
        // Any exception thrown while building the page is reported as a compile error, giving the
        // page URI and the exception's class.
        throw new JSPCompilationException("Error compiling " + baseUri + ": " + e.getClass().getName() + " (" + e.getMessage() + ")", this, -1);
      }
      
      return null;
    }
    finally
    {
      CompilingClassLoader.setThreadCompiler(oldThreadCompiler);
      
      // This check runs in finally, so an error reported to this listener during compilation
      // replaces both the page that would have been returned and any exception already on its way
      // out.
      if(compileErrorMessage != null)
      {
          throw new JSPCompilationException(compileErrorMessage, this, -1);
      }
    }
  }
}
