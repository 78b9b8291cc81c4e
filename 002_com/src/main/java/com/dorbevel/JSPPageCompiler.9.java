package com.dorbevel;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.http.FileDependency;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSPPageCompiler implements CompilationErrorListener {

   /**
    * Read once when the class loads and defaults to true. It applies to every page this compiler
    * builds.
    */
   private static final boolean reuseTags = SystemProperties.getBooleanProperty("jsp.reuse.tags", true);
   private boolean generateComments = false;
   private int dispatcherCounter = 0;
   private List fileDependencies = new ArrayList();
   private Map beanInfos2 = new HashMap();
   private CharString bodyCode = new CharString(2000);
   private CharString paramBuffer = new CharString(200);
   private CharString attrBuffer = new CharString(200);
   private CharString initBuffer = new CharString(100);
   private CharString textBuffer = new CharString(200);
   private char[] sourceChars;
   private WebContext context;
   private int sourceLength;
   int position2;
   protected int bodyContentDepth = 0;
   protected Map listNames = new HashMap();
   private String encoding;
   private List beanStack = new ArrayList();
   private ByteString poolGetCode;
   private ByteString epilogBytes;
   private ByteString headerBytes;
   private Class currentType;

   /**
    * A name queued in listNames for these attributes is handed out once, because remove drops it.
    * Otherwise a fresh "__tagN" variable is declared.
    */
   protected String declareTagVariable(JspTagData data) {
      String name = (String)this.listNames.remove(data.attributes);
      if(name != null && reuseTags) {
         return name;
      } else {
         // Pooling is off when comments are generated or jsp.reuse.tags is false. In that case
         // each use creates its tag and releases it afterwards.
         boolean usePool = !this.generateComments && reuseTags;
         name = "__tag" + this.dispatcherCounter++;
         this.attrBuffer.append("\t\t" + data.tagInfo.getTagClassName() + " " + name + " = null;\n");
         if(usePool) {
            // The three pool buffers are created together on the first pooled tag, so null means
            // no pooled tag has been declared yet.
            if(this.poolGetCode == null) {
               this.poolGetCode = new ByteString(1000);
               this.epilogBytes = new ByteString(1000);
               this.headerBytes = new ByteString(1000);
            }

            // Each pool starts with 4 slots, and the epilog code doubles it when full. Returning a
            // fifth tag grows the pool from 4 to 8.
            this.textBuffer.append("\t" + data.tagInfo.getTagClassName() + "[] " + name + "Pool = new " + data.tagInfo.getTagClassName() + "[4];\n" + "\tint " + name + "Available;\n");
            // A pooled tag is reused if one is available, otherwise constructed. setPageContext
            // runs on every acquisition, including reuse.
            this.poolGetCode.append7("\t\t\tif(" + name + "Available > 0)\n" + "\t\t\t{\n" + "\t\t\t\t" + name + " = " + name + "Pool[--" + name + "Available];\n" + "\t\t\t}\n" + "\t\t\telse\n" + "\t\t\t{\n" + "\t\t\t\t" + name + " = new " + data.tagInfo.getTagClassName() + "();\n" + "\t\t\t}\n" + "\n" + "\t\t\t" + name + ".setPageContext(pageContext);\n" + "\n");
            this.epilogBytes.append7("\t\t\tif(" + name + " != null)\n" + "\t\t\t{\n" + "\t\t\t\tif(" + name + "Available >= " + name + "Pool.length)\n" + "\t\t\t\t{\n" + "\t\t\t\t\t" + data.tagInfo.getTagClassName() + "[] __newPool = new " + data.tagInfo.getTagClassName() + "[" + name + "Pool.length * 2];\n" + "\t\t\t\t\tSystem.arraycopy(" + name + "Pool, 0, __newPool, 0, " + name + "Pool.length);\n" + "\t\t\t\t\t" + name + "Pool = __newPool;\n" + "\t\t\t\t}\n" + "\n" + "\t\t\t\t" + name + "Pool[" + name + "Available++] = " + name + ";\n" + "\t\t\t}\n" + "\n");
            // Releases every pooled instance and leaves the count at 0.
            this.headerBytes.append7("\t\t\twhile(" + name + "Available > 0) { " + name + "Pool[--" + name + "Available].release(); }\n");
         } else {
            this.initBuffer.append("\t\t\t" + name + " = new " + data.tagInfo.getTagClassName() + "();\n");
            this.initBuffer.append("\t\t\t" + name + ".setPageContext(pageContext);\n");
            this.paramBuffer.append("\t\t\tif(" + name + " != null) " + name + ".release();\n");
         }

         return name;
      }
   }

   private void includeFile(JspElement elem) throws JSPCompilationException {
      String fileName = elem.getAttribute("file");
      if(fileName == null) {
         throw new JSPCompilationException("@include tag with missing \'file\' attribute", this, this.getPosition());
      } else {
         fileName = this.unescapeJspSyntax(fileName);
         if(!fileName.startsWith("/")) {
            // A relative include resolves against the page's base URL.
            fileName = this.getBaseUrl() + fileName;
         }

         String origFileName = fileName;
         // getRealPath can give null. The resource is then read through its URL, and no file
         // dependency is recorded.
         fileName = this.context.getRealPath(fileName);

         try {
            byte[] buffer;
            // A disk path containing ".." is accepted only when the context reports it as one of
            // its resources.
            if(fileName != null && fileName.indexOf("..") >= 0 && !this.context.hasResource(fileName)) {
               throw new JSPCompilationException("Error in @include tag: file \'" + fileName + "\' is not a document accessible to this web-app", this, this.getPosition());
            } else {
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
               // The included text goes in right after the current character. With 10 source
               // chars, position2 4 and 3 included chars, chars 0..4 stay, the include takes 5..7
               // and old 5..9 move to 8..12, giving 13 chars.
               int newPosition = this.position2 + 1;
               char[] tmp = this.sourceChars;
               this.sourceChars = new char[tmp.length + s.length];
               System.arraycopy(tmp, 0, this.sourceChars, 0, newPosition);
               System.arraycopy(s.data, s.offset, this.sourceChars, newPosition, s.length);
               System.arraycopy(tmp, newPosition, this.sourceChars, newPosition + s.length, tmp.length - newPosition);
               // Passes the include's directory, up to and including its last slash, and the end
               // of the spliced range. This keeps relative references inside the included text
               // resolving against that directory.
               this.addDeclaration(origFileName.substring(0, origFileName.lastIndexOf(47) + 1), newPosition + s.length);
               this.addSourceMark(new IncludeDirective(this, origFileName, newPosition, newPosition + s.length));
               // sourceLength grows by the spliced length, so scanning continues into the included
               // text.
               this.sourceLength += s.length;
            }
         } catch (IOException e) {
            throw new JSPCompilationException("Error in @include tag: unable to read file \'" + fileName + "\'", this, this.getPosition());
         }

         this.markAfterDirective();
      }
   }

   public void processSetOnCreate(JspElement elem) throws JSPCompilationException {
      if(this.beanStack.isEmpty()) {
         throw new JSPCompilationException("orion:setOnCreate is only valid inside a jsp:useBean tag", this, this.getPosition());
      } else {
         // The innermost enclosing useBean, the top of beanStack, receives the value.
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
            // An int value is parsed now, so a non-number fails at page compile time and "007" is
            // emitted as 7. Other primitives are pasted unquoted, and object types get a quoted
            // string.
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
            // Without 'param', the request parameter takes the property's name.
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

   public void processScriptlet(JspElement elem) throws JSPCompilationException {
      int start = this.position2 + 1;
      int startLine = 0;
      boolean inStringLiteral = false;

      // The bound keeps next + 13 inside the array for the closing-tag check. A quote toggles
      // string-literal mode, so a closing tag written inside a Java string literal does not end
      // the scriptlet. A backslash inside a literal skips the next char, so an escaped quote does
      // not toggle the mode.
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
               // The scriptlet text ends just before the '<' of the closing tag. nextTag then
               // moves past that tag.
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

   private static String escapeScriptletEnd(String scriptlet) {
      // Turns the escaped form "%\>" back into "%>".
      return StringUtils.replaceString(scriptlet, "%\\>", "%>");
   }

   public int byteLength(CharString s, int start, int stop, String encoding) throws UnsupportedEncodingException {

      // Counts the encoded bytes of the text's leading chars, using the encoding field or the
      // platform default when it is null. Every caller passes start 0.
      return ((this.encoding == null) ? s.toString().substring(start, stop - start).getBytes() : s.toString().substring(start, stop - start).getBytes(this.encoding)).length;

   }

   public void writeStaticText(String expr1, String expr2, CharString bodyCode, CharString validBodyCode, CharString charString, CharString charString2, int startCount, int stopCount, int startCount2, int stopCount2) throws UnsupportedEncodingException {
      if(!this.generateComments && this.bodyContentDepth <= 0) {
         // Char offsets become byte offsets in the page encoding, because expr1 and expr2 hold
         // encoded bytes. For UTF-8 "aé" with startCount 1 and stopCount 2, byteCount is 1 and
         // byteCount3 is 3 - 1 = 2.
         int byteCount = this.byteLength(charString, 0, startCount, encoding);
         int byteCount2 = this.byteLength(charString2, 0, startCount2, encoding);
         int byteCount3 =  this.byteLength(charString, 0, stopCount, encoding);
         int byteCount4 =  this.byteLength(charString2, 0, stopCount2, encoding);
         byteCount3 = byteCount3 - byteCount;
         byteCount4 = byteCount4 - byteCount2;

         // Bytes go out directly only when out is the core writer. Any other writer gets them
         // through writeBytes, with the encoding name so they can be decoded.
         bodyCode.append("\t\t\t\tif(__coreOut == out) " + this.getOutVariable() + ".write(" + expr1 + ", " + byteCount + ", " + byteCount3 + ");\n" + "\t\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, " + expr1 + ", " + byteCount + ", " + byteCount3 + ", " + (this.encoding == null?"null":"\"" + this.encoding + "\"") + ");\n");
         validBodyCode.append("\t\t\t\tif(__coreOut == out) " + this.getOutVariable() + ".write(" + expr2 + ", " + byteCount2 + ", " + byteCount4 + ");\n" + "\t\t\t\telse com.norradex.http.OrionHttpJspPage.writeBytes(out, " + expr2 + ", " + byteCount2 + ", " + byteCount4 + ", " + (this.encoding == null?"null":"\"" + this.encoding + "\"") + ");\n");
      } else {
         // When comments are generated, the text is embedded as an escaped Java literal instead of
         // the byte expression.
         bodyCode.append("\t\t\t" + this.getOutVariable() + ".write(" + (this.generateComments?"\"" + escapeJavaString(new CharString(charString.data, charString.offset + startCount, stopCount - startCount)) + "\"":expr1) + ");\n");
         validBodyCode.append("\t\t\t" + this.getOutVariable() + ".write(" + (this.generateComments?"\"" + escapeJavaString(new CharString(charString2.data, charString2.offset + startCount2, stopCount2 - startCount2)) + "\"":expr2) + ");\n");
      }

   }

   protected String buildSetterCall(String beanName, String attributeName, Class beanType, String attributeValue, boolean isLiteral) throws JSPCompilationException {
      try {
         BeanInfo beanInfo = Introspector.getBeanInfo(beanType);
         PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
         String correcterName = null;

         // An exact property name wins. A case-insensitive match is only kept as a hint for the
         // error message.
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
            // The fallback looks for a public one-argument setter, so "size" needs setSize. An
            // empty name looks for "set".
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

   public static final CharString escapeJavaString(CharString s) {
      // The input is cloned before the first replacement only. With nothing to escape, the same
      // object is returned.
      boolean newStr = false;

      for(int i = 0; i < s.getLength(); ++i) {
         switch(s.charAt(i)) {
         case '\t':
            if(!newStr) {
               s = (CharString)s.clone();
               newStr = true;
            }

            s.replaceRange(i, i + 1, new CharString("\\t"));
            // Skips the second char of the inserted escape so it is not escaped again. "a<tab>b"
            // grows from 3 to 4 chars.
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

   public static int countChar(char[] s, int start, int stop, char c) {
      // stop is exclusive and capped at s.length - 1. With length 5 and stop 10, indexes start..3
      // are checked. An empty array gives 0.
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
      // The unchecked cast lets a checked exception leave without a throws clause. The return type
      // allows "throw rethrow$(e)" at call sites.
      throw (T) thrown;
   }
}
