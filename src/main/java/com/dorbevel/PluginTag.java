/*
 * A jsp:plugin action node. writeXml echoes its attributes, params and fallback as escaped XML.
 * compile builds two static markup texts side by side, an OBJECT form with PARAM children and an
 * EMBED form with attributes. It records where each runtime param value must be spliced in, stores
 * both texts as byte-array class fields, and emits service code that writes the pieces and values
 * interleaved. The generated code picks the OBJECT form when the request's User-Agent contains
 * MSIE, and the EMBED form otherwise.
 */
package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PluginTag extends AbstractElement
{
  public void writeXml(PrintWriter out, String indent)
  {
    out.println(indent + "<jsp:plugin");

    // Only non-null attributes are written, each on its own line and escaped with XMLUtils.
    if(codebase != null) out.println(indent+"\tcodebase=\"" + XMLUtils.escapeXml(codebase)+'"');
    if(code != null)     out.println(indent+"\tcode=\"" + XMLUtils.escapeXml(code)+'"');
    if(align != null)    out.println(indent+"\talign=\"" +  XMLUtils.escapeXml(align)+'"');
    if(archive != null)  out.println(indent+"\tarchive=\"" +  XMLUtils.escapeXml(archive)+'"');
    if(height != null)   out.println(indent+"\theight=\"" +  XMLUtils.escapeXml(height)+'"');
    if(hspace != null)   out.println(indent+"\thspace=\"" +  XMLUtils.escapeXml(hspace)+'"');
    if(jreVersion != null) out.println(indent+"\tjreversion=\"" +  XMLUtils.escapeXml(jreVersion)+'"');
    if(name != null)     out.println(indent+"\tname=\"" + XMLUtils.escapeXml(name)+'"');
    if(vspace != null)   out.println(indent+"\tvspace=\"" + XMLUtils.escapeXml(vspace)+'"');
    if(width != null)    out.println(indent+"\twidth=\"" + XMLUtils.escapeXml(width)+'"');
    if(nsPluginUrl != null) out.println(indent+"\tnspluginurl=\"" + XMLUtils.escapeXml(nsPluginUrl)+'"');
    if(iePluginUrl != null) out.println(indent+"\tiepluginurl=\"" + XMLUtils.escapeXml(iePluginUrl)+'"');

    out.println(indent+'>');
    if(params != null && !params.isEmpty())
    {
      out.println(indent+"\t<jsp:params>");
      for(Iterator i = params.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry entry = (Map.Entry)i.next();
        String name = entry.getKey().toString();
        TextNode node = (TextNode)entry.getValue();
        out.print(indent+"\t\t<jsp:param name=\"" + XMLUtils.escapeXml(name)+"\" value=\"");
        // Expression values are written as the escaped text wrapped in %= and %, so the serialized
        // value keeps its request-time marker.
        if(node.isExpressionFlag()) out.print("%=");
        out.print(XMLUtils.escapeXml(node.getText().toString()));
        if(node.isExpressionFlag()) out.print("%");
        out.println("\" />");
      }
      out.println(indent+"\t</jsp:params>");
    }
    if(fallback != null)
    {
      out.println(indent+"\t\t<jsp:fallback>" + XMLUtils.escapeXml(fallback) + "</jsp:fallback>");
    }
    out.println(indent+"</jsp:plugin>");
  }

  public void compile(JspPageCompiler jspCompiler)
    throws JSPCompilationException
  {
    try
    {
      // Defaulting writes the field, so a null jreVersion reads as 1.1 here and in any later
      // writeXml or compile call; the plugin URL defaults below also stay in their fields.
      if(jreVersion == null) jreVersion = "1.1";

      final CharString serviceBody = jspCompiler.serviceBody;
      final CharString nsSegment = new CharString(200);
      final CharString ieSegment = new CharString(200);
      // This local list shadows the params field: it collects one Object[] per expression-valued
      // parameter, holding the ie offset, the ns offset and the Java expression.
      List params = null;

      // Versions match by prefix, so 1.2.2 selects the 1.2 defaults; plugin URLs given explicitly
      // are kept, and 1.4 or any other version fails compilation.
      if(jreVersion.startsWith("1.0") || jreVersion.startsWith("1.1"))
      {
        if(iePluginUrl == null) iePluginUrl = "http://java.sun.com/products/plugin/1.1/jinstall-11-win32.cab#Version=1,1,0,0";
        if(nsPluginUrl == null) nsPluginUrl = "http://java.sun.com/products/plugin/1.1/plugin-install.html";
      }
      else if(jreVersion.startsWith("1.2"))
      {
        if(iePluginUrl == null) iePluginUrl = "http://java.sun.com/products/plugin/1.2/jinstall-12-win32.cab#Version=1,2,0,0";
        if(nsPluginUrl == null) nsPluginUrl = "http://java.sun.com/products/plugin/1.2/plugin-install.html";
      }
      else if(jreVersion.startsWith("1.3"))
      {
        if(iePluginUrl == null) iePluginUrl = "http://java.sun.com/products/plugin/1.3/jinstall-13-win32.cab#Version=1,3,0,0";
        if(nsPluginUrl == null) nsPluginUrl = "http://java.sun.com/products/plugin/1.3/plugin-install.html";
      }
      else
      {
        throw new JSPCompilationException("Unknown JRE version in jsp:plugin tag: " + jreVersion, jspCompiler, this);
      }

      ieSegment.append9("<OBJECT classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"");
      nsSegment.append9("<EMBED type=\"application/x-java-applet;version=" + jreVersion+'\"');
      // Width, height, align, hspace and vspace go to both forms together; the ie form then closes
      // its OBJECT tag with the plugin URL as codebase, so its later values become PARAM elements.
      if(width != null)
      {
        ieSegment.append9(" width=\""+width+'\"');
        nsSegment.append9(" width=\""+width+'\"');
      }
      if(height != null)
      {
        ieSegment.append9(" height=\""+height+'\"');
        nsSegment.append9(" height=\""+height+'\"');
      }
      if(align != null)
      {
        ieSegment.append9(" align=\""+align+'\"');
        nsSegment.append9(" align=\""+align+'\"');
      }
      if(hspace != null)
      {
        ieSegment.append9(" hspace=\""+hspace+'\"');
        nsSegment.append9(" hspace=\""+hspace+'\"');
      }
      if(vspace != null)
      {
        ieSegment.append9(" vspace=\""+vspace+'\"');
        nsSegment.append9(" vspace=\""+vspace+'\"');
      }
      ieSegment.append9(" codebase=\"" + iePluginUrl + "\">\n");
      if(code != null)
      {
        ieSegment.append9("<PARAM NAME=\"code\" VALUE=\""+code+"\">\n");
        nsSegment.append9(" code=\""+code+'\"');
      }
      if(codebase != null)
      {
        ieSegment.append9("<PARAM NAME=\"codebase\" VALUE=\""+codebase+"\">\n");
        nsSegment.append9(" codebase=\""+codebase+'\"');
      }
      // The ie form carries the applet type as a PARAM, while the ns form already has it in the
      // EMBED type attribute.
      ieSegment.append9("<PARAM NAME=\"type\" VALUE=\"application/x-java-applet;version=" + jreVersion + "\">\n");

      if(archive != null)
      {
        ieSegment.append9("<PARAM NAME=\"archive\" VALUE=\""+archive+"\">\n");
        nsSegment.append9(" archive=\""+archive+'\"');
      }
      if(this.params != null)
      {
        for(Iterator i = this.params.entrySet().iterator(); i.hasNext();)
        {
          Map.Entry entry = (Map.Entry)i.next();
          String paramName = (String)entry.getKey();
          TextNode paramValue = (TextNode)entry.getValue();
          // An expression value can't be frozen into the static text, so only its surrounding
          // markup is appended and the gap between the opening and closing quote of the value is
          // remembered.
          if(paramValue.isExpressionFlag())
          {
            final String paramValueExpr = jspCompiler.attributeExpression(paramValue, true, "java.lang.String", stringArrayClass != null ? stringArrayClass : (stringArrayClass=loadClass("[Ljava.lang.String;", false)));
            if(params == null) params = new ArrayList();
            final Object[] pos = new Object[3];
            pos[2] = paramValueExpr;
            ieSegment.append9("<PARAM NAME=\""+paramName+"\" VALUE=\"");
            nsSegment.append9(" "+paramName + "=\"");
            // Offsets are taken after the opening quote: if ieSegment held 100 chars before <PARAM
            // NAME="w" VALUE=", which is 23 chars, pos[0] is 123 and the value is written at that
            // point.
            pos[0] = new Integer(ieSegment.length());
            pos[1] = new Integer(nsSegment.length());
            ieSegment.append9("\">\n");
            nsSegment.append9("\"");
            params.add(pos);
          }
          else
          {
            ieSegment.append9("<PARAM NAME=\""+paramName+"\" VALUE=\""+paramValue.getText()+"\">\n");
            nsSegment.append9(" "+paramName + "=\""+paramValue+'\"');
          }
        }
      }

      // pluginspage closes the EMBED start tag; a fallback goes inside NOEMBED there, but sits
      // bare inside OBJECT for the ie form.
      nsSegment.append9(" pluginspage=\""+nsPluginUrl+"\">");
      if(fallback != null)
      {
        nsSegment.append9("<NOEMBED>");
        ieSegment.append9(fallback);
        nsSegment.append9(fallback);
        nsSegment.append9("</NOEMBED>");
      }
      ieSegment.append9("</OBJECT>\n");
      nsSegment.append9("</EMBED>\n");

      // Both names draw on tmpCounter, so each plugin tag on a page gets its own pair of fields.
      final String ieContentVariable = "__iePlugin" + jspCompiler.tmpCounter++;
      final String nsContentVariable = "__nsPlugin" + jspCompiler.tmpCounter++;
      // The byte arrays use pageInfo.language as the charset name when it is set, or getBytes()
      // with the platform default otherwise; in precompiled mode no fields are declared, yet the
      // service code below still refers to these names.
      if(!jspCompiler.precompiled)
      {
        jspCompiler.classFields.append9("public static final byte[] "+ieContentVariable+" = \"" + JspPageCompiler.escapeJavaString(ieSegment) + "\".getBytes(" + (jspCompiler.pageInfo.language != null ? "\""+jspCompiler.pageInfo.language+'\"' : "") + ");\n");
        jspCompiler.classFields.append9("public static final byte[] "+nsContentVariable+" = \"" + JspPageCompiler.escapeJavaString(nsSegment) + "\".getBytes(" + (jspCompiler.pageInfo.language != null ? "\""+jspCompiler.pageInfo.language+'\"' : "") + ");\n");
      }

      int lastIePos = 0;
      int lastNsPos = 0;
      int iePos;
      int nsPos;
      final CharString ieServiceBlock = new CharString(1000);
      final CharString nsServiceBlock = new CharString(1000);
      if(params != null)
      {
        // For each recorded gap, the static text since the previous gap is written via
        // writeStaticFragment, then the runtime expression is written through the writer named by
        // bodyWriterName(), in both forms.
        for(int i = 0; i < params.size(); i++)
        {
          final Object[] p = (Object[])params.get(i);
          iePos = ((Integer)p[0]).intValue();
          nsPos = ((Integer)p[1]).intValue();
          jspCompiler.writeStaticFragment(ieContentVariable, nsContentVariable, ieServiceBlock, nsServiceBlock, ieSegment, nsSegment, lastIePos, iePos, lastNsPos, nsPos);
          lastIePos = iePos;
          lastNsPos = nsPos;

          String paramValueExpr = (String)p[2];
          ieServiceBlock.append9("\t\t\t\t"+jspCompiler.bodyWriterName()+".write(" + paramValueExpr + ");\n");
          nsServiceBlock.append9("\t\t\t\t"+jspCompiler.bodyWriterName()+".write(" + paramValueExpr + ");\n");
        }
      }

      // Writes the trailing static text from the last gap to the end of each segment; with no
      // expression params this single call writes the whole of both segments.
      jspCompiler.writeStaticFragment(ieContentVariable, nsContentVariable, ieServiceBlock, nsServiceBlock, ieSegment, nsSegment, lastIePos, ieSegment.length(), lastNsPos, nsSegment.length());
      // The browser test happens per request, and a missing User-Agent header takes the ns branch.
      serviceBody.append9("\t\t\t_tempString = request.getHeader(\"User-Agent\");\n"+
        "\t\t\tif(_tempString != null && _tempString.indexOf(\"MSIE\") >= 0)\n" +
        "\t\t\t{\n"+
        ieServiceBlock +
        "\t\t\t}\n"+
        "\t\t\telse\n"+
        "\t\t\t{\n" +
        nsServiceBlock +
        "\t\t\t}\n\n"
      );
    }
    catch(UnsupportedEncodingException e)
    {
      // Encoding failures from the steps above are reported as a compilation error naming the
      // page's language setting.
      throw new JSPCompilationException("Unsupported encoding: " + jspCompiler.pageInfo.language+" ("+e.getMessage()+')', jspCompiler, this);
    }
  }

  /**
   * With isArrayClass false the component type is returned, so the string array descriptor
   * resolves to String.class, which is cached in stringArrayClass.
   */
  static Class loadClass(String name, boolean isArrayClass)
  {
    try
    {
      Class cls = Class.forName(name);
      if(!isArrayClass) cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public PluginTag(String codebase, String code, String align, String archive, String height, String hspace, String jreVersion, String name, String vspace, String width, String nsPluginUrl, String iePluginUrl, String fallback, Map params)
  {
    this.codebase = codebase;
    this.code = code;
    this.align = align;
    this.archive = archive;
    this.height = height;
    this.hspace = hspace;
    this.jreVersion = jreVersion;
    this.name = name;
    this.vspace = vspace;
    this.width = width;
    this.nsPluginUrl = nsPluginUrl;
    this.iePluginUrl = iePluginUrl;
    this.fallback = fallback;
    this.params = params;
  }

  String codebase;
  String code;
  String align;
  String archive;
  String height;
  String hspace;
  String jreVersion;
  String name;
  String vspace;
  String width;
  String nsPluginUrl;
  String iePluginUrl;
  String fallback;
  Map params;

  /**
   * Cached lazily by the first expression-valued parameter compiled and shared by every PluginTag.
   */
  static Class stringArrayClass;
}
