package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.server.http.JSPFileNotFoundException;
import com.dorbevel.server.http.UnknownPropertyJSPCompilationException;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;

import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * Translates a JSP page into Java servlet source code.
 */
public class JspPageCompiler
  implements CompilationErrorListener
{
  /**
   * Holds the page's real file path when it has one, and is null when the page was read through
   * getResource.
   */
  private String jspClassName;
  private String pageClassName;
  private File sourceFile;
  private long lastModified;
  private Map beanInfos2 = new HashMap();
  private CharString bodyCode = new CharString ( 2000 );
  private WebContext context;
  private String baseUri;
  private String encoding;
  private String charEncoding;
  private char[] sourceChars;
  private byte[] pageBytes;
  private int sourceLength;
  private List sourceMarks;
  private ServletDescriptor servletDescriptor;

  private Class currentType;
  private int position;
  int position2;

  private List baseUrls, lineNumbers;

  private boolean generateComments = false;
  private boolean indexedAccess;
  private boolean urlEncode, allowAbsoluteUrls;
  private String lengthExpression;
  private boolean flagD, flagE;
  private int dispatcherCounter = 0;
  int lastLength;
  int lineCount;
  int lineCountMark;
  int[] lineMap;
  int lineCount2;

  private static Class dorbevelRequestClass, stringClass, stringArrayClass, objectClass, httpServletRequestClass;

  private static int counter = 0;
    
  public void addDeclaration ( String uri, int position )
  {
    // Both lists are created together and always grow together, so index i in one matches index i
    // in the other.
    if ( baseUrls == null )
    {
      baseUrls = new ArrayList ();
      lineNumbers = new ArrayList ();
    }
    
    // Inserting at 0 keeps the most recently added declaration first in both lists.
    baseUrls.add ( 0, uri );
    lineNumbers.add ( 0, new Integer ( position ) );
  }

  /**
   * Creates an IncludeDirective that covers the whole page.
   */
  public IncludeDirective createCodeGenerator()
  {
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
      // Null entries and required attributes add no flag, so the flags line up only with the
      // non-null optional attributes, in declaration order.
      if (null== atts [i] || true == atts [i].isRequired ()) continue;
      
      lst.add (jt.findAttribute (atts [i].getName ()) != null ? Boolean.TRUE : Boolean.FALSE);
    }
    return lst;
  }

  private CharString getBeanExpression ( String expression, String indexVariable )
    throws JSPCompilationException
  {
    // The expression is a colon-separated path, e.g. "user:address:city" resolves to
    // "user.getAddress().getCity()".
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
    // currentType ends up as the type of the last resolved segment, and callers read it after this
    // method returns.
    currentType = rootTi.type;

    if (currentType == null)
      throw new JSPCompilationException("Internal compiler error: bean "+currentName+".type not set", this, this.getPosition ());
    
    // p becomes -1 once the last segment is taken, which ends the loop.
    while(p > 0)
    {
      final int p2 = expression.indexOf(':', p+1);

      if(p2 < 0)
        currentName = expression.substring(p+1);
      else
        currentName = expression.substring(p+1, p2);

      p = p2;

      Method getMethod2 = null;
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
          // Consumes two segments: "request:headers:Accept" becomes request.getHeader("Accept"),
          // typed as String.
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

            // Only a final "params" segment with an index variable yields the String[] from
            // getParameterValues; any other position yields a single String.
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
            // Indexed access applies only to the last segment and only when an index variable is
            // given.
            if (indexVariable != null && p < 0 && (objPD[i] instanceof IndexedPropertyDescriptor))
            {
              // Reset for every indexed property, so a stale size expression from an earlier call
              // is never reused.
              lengthExpression = null;
              // For property "items" the length comes from an int property named "itemsSize",
              // matched ignoring case.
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

      // Runs only when there is neither an exact property match nor a near-miss suggestion, so a
      // suggestion goes straight to the error.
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

      if(getMethod2 == null)
        throw new UnknownPropertyJSPCompilationException ("Property '"+currentName+"' in the '"+currentType.getName()+"' type bean not found"+(suggestion==null?"":" (but "+suggestion+")"), 
        this, this.getPosition ());

      resolvedExpression.append('.');
      resolvedExpression.append(getMethod2.getName());
      
      if(indexedAccess == false)
        resolvedExpression.append("()");
      else
      {
        // The index variable is post-incremented, so each evaluation of the generated code reads
        // the next element.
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
    // lineMap holds three ints per entry; only the first two of each entry are shifted and the
    // third is left unchanged.
    for ( int i =0; i < lineCount2; i++ )
    {
      lineMap[i*3]  += position;
      lineMap[i*3+1] += position;
    }
  }
  
  private void scanScriptlet2 ()
    throws JSPCompilationException
  {
    final int startPosition2 = position2;
    if(position >= position2)
      position2 = position + 1;
    while(position2 < sourceLength)
      if(sourceChars[position2-1] == '%'
        && sourceChars[position2] == '>')
      break;
    else
      position2++;

    // On failure both positions are restored, so the error is reported where the scan started.
    if(position2 >= sourceLength)
    {
      this.position2 = this.position = startPosition2;
      throw new JSPCompilationException("Unclosed <% %> tag", this, this.getPosition ());
    }

    int apos = position;
    // Excludes the '%' of "%>". Body "x=1;" at 10 puts '>' at 15, giving a length of 15-11 = 4.
    int apos2 = position2 - (position+1);
    
    String code = new String(sourceChars, apos, apos2);
    appendOutput("\t\t\t\n" + escapeScriptletEnd(code) + "\n\n",getLineNumber(apos)-1, false);

    markAfterDirective();
  }

  public char[] getSourceChars()
  {
    return sourceChars;
  }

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
      // Only position2 is reset here; position still points at the expression body.
      position2 = this.position;
      throw new JSPCompilationException("Unclosed <%= %> tag", this, this.getPosition ());
    }
    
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

    // trim() also drops control characters below space that the loops above leave in place.
    aJSPExpression = aJSPExpression.trim ();
    if (aJSPExpression.length () == 0)
      throw new JSPCompilationException ("Empty <%= %> tag", this, this.getPosition ());
    
    // The expression is wrapped in out.print( ... ); so a trailing ';' would make the generated
    // statement invalid.
    if ( aJSPExpression.charAt (aJSPExpression.length ()-1) == ';')
      throw new JSPCompilationException ("Illegal trailing ';' in <%= %> tag", this, this.getPosition ());
        
    // The emitted code uses the raw, unescaped body rather than the trimmed copy, which is used
    // only for the checks above.
    CharString unic = unescapeCharString
        (new CharString(sourceChars, position, (position2)-position-1));

    escapeNonAscii(unic);
    
    CharString txt = unic;
    // The expression goes on its own line, so a line comment at its end cannot swallow the closing
    // ");".
    bodyCode.append ("\t\t\tout.print(");
    appendOutput("\n\t\t\t\t" + txt + "\n",getLineNumber((position))-1, false);
    bodyCode.append ("\t\t\t);\n");

    markAfterDirective();
  }

  private void advanceLineCount ()
  {
    int ne = bodyCode.length ();
    // Counts only the characters appended since the last call, so lineCount grows incrementally.
    lineCount+=countNewlines (bodyCode, lastLength);
    lastLength = ne;
    lineCountMark = lineCount;
  }
  
  public JspPageCompiler(WebAppContext aContext, String anUri, ServletDescriptor descriptor)
    throws IOException
  {
    // The static counter keeps names unique across pages. Counter 3 and "/shop/cart.jsp" give
    // "__jspPage3_shop_cart.jsp", and the loop below turns it into "__jspPage3_shop_cart_jsp".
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
    
    // A charset declared in the page overrides the site's default encoding before the bytes are
    // decoded.
    String s = findPageCharset(new ByteString(pageBytes));
    if(s != null)
      encoding = s;

    sourceChars = new CharString(pageBytes, 0, pageBytes.length, encoding).data;
    sourceLength = sourceChars.length;
  }


  private void emitParameterAssignment( CharString codeBuffer, String expression, String name )
    throws JSPCompilationException
  {
    // The generated code appends the value and ");" to beanExpr, so it must end with an open call
    // such as "bean.setX(".
    String beanExpr = getBeanSetterExpression(expression).toString();

    // Branching uses currentType as it stands after the setter expression is built, so it must
    // hold the setter's parameter type.
    if(currentType == (stringArrayClass != null
           ? stringArrayClass
           : (stringArrayClass = JspPageCompiler.loadClass("[Ljava.lang.String;"))))
    {
      // A fresh name per call lets several String[] assignments sit in one generated method
      // without redeclaring a variable.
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
      // Relies on _tempString already being declared in the generated method. Missing or empty
      // parameters leave the bean unchanged.
      codeBuffer.append("\t\t\t_tempString = request.getParameter(\""+name+"\");\n");
      codeBuffer.append("\t\t\tif(_tempString != null"
        +" && _tempString.length() > 0) "+beanExpr+"_tempString);\n");
    }
    else if(currentType == boolean.class)
    {
      codeBuffer.append("\t\t\t_tempString = request.getParameter(\""+name+"\");\n");
      // Only "on", in any case, sets true; any other non-empty value sets false.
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

      // A value that does not parse (including out-of-range byte values) is ignored, and the
      // property keeps its previous value.
      codeBuffer.append("\t\t\t}\n\t\t\tcatch(NumberFormatException __jspNFE) {}\n");
    }
  }
}
