package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.FileDependency;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.server.http.JSPPage;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.CharString;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JspPageCompiler implements CompilationErrorListener {
   private char[] sourceChars;
   private int sourceLength;
   private int position;
   int position2;
   private CharString bodyCode = new CharString(2000);
   private CharString textBuffer = new CharString(200);
   int lastPosition;
   private WebContext context;
   private String baseUri;
   protected Map tagLibraries;
   protected List classPathEntries;
   private List fileDependencies = new ArrayList();
   private List beanInfos = new ArrayList();
   private int includeIfDepth;
   int[] lineMap;
   int lineCount2;
   private String pageClassName;
   ByteString byteOutput = new ByteString(1000);
   int flushThreshold = 0;
   private String encoding;
   private boolean atLineStart;
   private Class currentType;

   public JSPBeanInfo[] getBeanInfos() {
      return (JSPBeanInfo[])this.beanInfos.toArray(new JSPBeanInfo[this.beanInfos.size()]);
   }

   private boolean isExpressionTag(String text) {
      return text.startsWith("<%=") && text.endsWith("%>");
   }

   private void appendBytes(byte[] bytes) {
      this.byteOutput.append(new ByteString(bytes, 0, bytes.length));
   }

   private void appendString(String text) throws JSPCompilationException {
      try {
         if (this.encoding != null) {
            this.appendBytes(text.getBytes(this.encoding));
         } else {
            // With no encoding set, the platform default charset is used.
            this.appendBytes(text.getBytes());
         }

      } catch (UnsupportedEncodingException e) {
         throw new JSPCompilationException("Unsupported character encoding: " + this.encoding, this, this.getPosition());
      }
   }

   public String buildForwardUrl(JspElement element, String tagName, String endTagName, String url, String paramTagName) throws JSPCompilationException {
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
               // url is Java source, not a plain string. A trailing quote means it ends in a
               // literal, so the separator goes inside it; otherwise it is concatenated. For
               // "/a.jsp" and name x this yields "/a.jsp?" + "x=" + value expression.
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

            // Tags are consumed until endTagName; running out of tags first means the element was
            // never closed.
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
      if (this.lineMap == null) {
         this.lineMap = new int[9];
      }

      // Entries are three ints each, so the initial 9 ints hold 3 entries; the array doubles once
      // full, e.g. 9 to 18 gives room for 6.
      if (this.lineCount2 >= this.lineMap.length / 3) {
         int[] grown = new int[this.lineMap.length * 2];
         System.arraycopy(this.lineMap, 0, grown, 0, this.lineMap.length);
         this.lineMap = grown;
      }

      // each entry takes three ints; the flag is kept in the sign bit of the third
      this.lineMap[this.lineCount2 * 3] = first;
      this.lineMap[this.lineCount2 * 3 + 1] = second;
      // The third value must be non-negative for the flag to be recoverable from the sign bit: 5
      // with the flag set is stored as Integer.MIN_VALUE + 5.
      this.lineMap[this.lineCount2 * 3 + 2] = third + (flag ? Integer.MIN_VALUE : 0);
      ++this.lineCount2;
   }

   private static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // The checked exception becomes an unchecked error, so callers need no handler.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   private Collection compileJsp(ByteString source) throws JSPCompilationException {
      Map options = new HashMap();
      String classPath = this.context.getContextPath();
      if (this.tagLibraries != null) {
         Iterator archives = this.tagLibraries.values().iterator();

         while(archives.hasNext()) {
            TagLibraryArchive archive = (TagLibraryArchive)archives.next();
            File archiveFile = archive.getArchiveFile();
            if (archiveFile != null) {
               try {
                  String canonicalPath = archiveFile.getCanonicalPath();
                  // Canonical archive paths follow the context path, joined with the platform path
                  // separator.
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
      // Only a WebAppContext supplies a server; otherwise server stays null.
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
            // Only loaders other than the context's own are passed on as additional loaders.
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

      // The exclusive section entered here is always left in the finally block below.
      if (exclusive && server != null) {
         server.beginExclusive();
      }

      // Compiler output goes into compilerOutput so a CompilationException can report it below.
      PrintStream previousOutput = server.redirectOutput(new PrintStream(compilerOutput, true));
      options.put("hasAdapters", Boolean.TRUE);
      options.put(this.pageClassName + ":overridingFileName", this.getCanonicalPagePath());
      options.put(this.pageClassName + ":fileInformationAdapter", new PageOffsetResolver(this));

      Throwable failure;
      try {
         return this.context.getAppConfig().compile(sources, options);
      } catch (CompilationException e) {
         byte[] outputBytes = compilerOutput.toByteArray();
         String output = new String(outputBytes);
         // The page carries lineMap so the captured compiler output can be related back to the JSP
         // source.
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

      // Reached only after a non-compilation Throwable, whose message is reported here.
      throw new JSPCompilationException("Compiler error: " + failure.getMessage(), this, -1);
   }

   private void scanScriptlet() throws JSPCompilationException {
      // Keeps position2 - 1 at or after position so the "%>" test and the substring below never
      // start before the scriptlet.
      if (this.position >= this.position2) {
         this.position2 = this.position + 1;
      }

      while(this.position2 < this.sourceLength && (this.sourceChars[this.position2 - 1] != '%' || this.sourceChars[this.position2] != '>')) {
         ++this.position2;
      }

      // The text ends before the '%' of "%>"; if no "%>" is found the scan stops at sourceLength.
      String text = new String(this.sourceChars, this.position, this.position2 - this.position - 1);
      int count = 0;

      // Trimming only decides whether the scriptlet is blank; the untrimmed text is what gets
      // appended.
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

      if (text.length() > 0) {
         this.textBuffer.append(new String(this.sourceChars, this.position, this.position2 - this.position - 1));
      }

      this.markAfterDirective();
   }

   public int getPosition() {
      return this.position;
   }

   private void appendOutput(String code, int line, boolean flag) {
      this.advanceLineCount();
      this.bodyCode.append(code);
      this.addLineMapping(line, flag);
   }

   private void flushTemplateText(boolean flushIfLarge) throws JSPCompilationException {
      // The char just before position is excluded from the template text; zero or negative means
      // nothing to emit.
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
      // Compaction happens in place: target never passes index, so a write never overwrites a char
      // still to be read. Each "<\%" shrinks by one, e.g. 7 chars "a<\%b%c" become 6.
      for(index = this.lastPosition; index < length + this.lastPosition; ++index) {
         // The index < end - 2 bound keeps index + 2 inside the text being flushed, so an escape
         // cut off at the end is copied unchanged.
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
         this.byteOutput.appendEncoded(this.sourceChars, this.lastPosition, target - this.lastPosition, this.encoding);
      } catch (UnsupportedEncodingException e) {
         throw new JSPCompilationException("Character encoding error: " + e.getMessage(), this, this.getPosition());
      }

      // With flushThreshold at 0, any non-empty buffered output is flushed when flushIfLarge is
      // set.
      if (flushIfLarge && this.byteOutput.length > this.flushThreshold) {
         this.flushStaticContent();
      }

   }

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

         // A prefix that is already registered returns before lookup, so its file dependency is
         // not added again.
         if (prefix != null && this.tagLibraries.get(prefix) != null) {
            return;
         }

         TagLibraryArchive archive = this.context.getTagLibrary(this.baseUri, element.getAttribute("uri"));
         this.classPathEntries.add(uri);
         // Only archives with a known modification time become dependencies; the source file is
         // preferred over the archive file.
         if (archive != null && archive.getLastModified() > 0L) {
            if (archive.getSourceFile() != null) {
               this.fileDependencies.add(new FileDependency(archive.getSourceFile()));
            } else if (archive.getArchiveFile() != null) {
               this.fileDependencies.add(new FileDependency(archive.getArchiveFile()));
            }
         }

         // Without a prefix attribute the archive's own prefix string is the key; the first
         // archive under a key is kept.
         if (this.tagLibraries.get(prefix == null ? archive.getPrefixString() : prefix) != null) {
            return;
         }

         this.tagLibraries.put(prefix == null ? archive.getPrefixString() : prefix, archive);
      } catch (InstantiationException e) {
         throw new JSPCompilationException(e.getMessage(), this, this.getPosition());
      }
   }

   private void handleDisplayTag(JspElement element) throws JSPCompilationException {
      String property = element.getAttribute("property");
      String placeholder = element.getAttribute("placeholder");
      if (property == null) {
         throw new JSPCompilationException("orion:display tag with missing 'property' attribute", this, this.getPosition());
      } else {
         // Attribute values are unescaped before they are used to generate code.
         property = unescapeJspSyntax(property);
         if (placeholder != null) {
            placeholder = unescapeJspSyntax(placeholder);
         }

         this.generatePropertyOutput(property, placeholder);
         this.markAfterDirective();
      }
   }

   private void handleConditionalTag(JspElement element, boolean include) throws JSPCompilationException {
      // Depth is raised before the attributes are checked, so a failing tag still counts as
      // opened.
      ++this.includeIfDepth;
      String property = element.getAttribute("property");
      String value = element.getAttribute("value");
      boolean caseSensitive = "sensitive".equalsIgnoreCase(element.getAttribute("case"));
      String match = element.getAttribute("match");
      if (property == null) {
         throw new JSPCompilationException((include ? "INCLUDEIF" : "EXCLUDEIF") + " tag with missing PROPERTY attribute", this, this.getPosition());
      } else {
         if (match == null) {
            match = "exact";
         }

         // match="null" tests the property itself, so an empty value stands in to pass the VALUE
         // check.
         if (match.equalsIgnoreCase("null")) {
            value = "";
         }

         if (value == null) {
            throw new JSPCompilationException((include ? "INCLUDEIF" : "EXCLUDEIF") + " tag with missing VALUE attribute", this, this.getPosition());
         } else {
            String propertyName = unescapeJspSyntax(property);
            value = unescapeJspSyntax(value);
            String negation = include ? "" : "!";
            // The property expression is resolved before currentType is read by the type checks
            // below.
            CharString propertyExpression = this.resolveBeanProperty(propertyName, (String)null);
            String compareMethod = null;
            boolean containsMatch = false;
            boolean lowerCase = false;
            // Only non-exact, case-insensitive matches lowercase both sides; exact matching uses
            // equalsIgnoreCase instead.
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
               // Primitives cannot be null, so a "null" match compares against false or 0.
               if (this.currentType.isPrimitive() && !this.currentType.isArray()) {
                  this.bodyCode.append("if(" + propertyExpression.toString() + (include ? "=" : "!") + "= " + (this.currentType == Boolean.TYPE ? "false" : "0") + ") {\n");
               } else {
                  this.bodyCode.append("if(" + propertyExpression.toString() + (include ? " == " : " != ") + "null) {");
               }
            } else {
               if (value == null) {
                  throw new JSPCompilationException("Conditional tag missing VALUE attribute", this, this.getPosition());
               }

               if (this.currentType.isPrimitive() && !this.currentType.isArray()) {
                  // For primitives the value is inlined as a Java literal and compared with == or
                  // !=.
                  this.bodyCode.append("if(" + propertyExpression.toString() + ' ' + (include ? "=" : "!") + "= " + value + ") {\n");
               } else {
                  // Include needs a non-null property before comparing; exclude treats a null
                  // property as excluded, so its block runs.
                  this.bodyCode.append("__tempVar = " + propertyExpression.toString() + ";\n");
                  // The "!" is not applied to contains, which is negated by switching ">= 0" to "<
                  // 0" instead.
                  this.bodyCode.append("if(" + (include ? "__tempVar != null && " : "__tempVar == null || ") + "(" + (!include && !containsMatch ? "!" : "") + "com.dorbevel.util.ObjectUtils.toString(__tempVar)." + (lowerCase ? "toLowerCase()." : "") + compareMethod + "(\"" + value + "\")" + (containsMatch ? (include ? " >= 0" : " < 0") : "") + ")) {\n");
               }
            }

            this.markAfterDirective();
         }
      }
   }
}
