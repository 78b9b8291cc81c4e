package com.dorbevel;
import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.util.CharString;
import com.dorbevel.util.ObjectUtils;
import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Turns parsed JSP elements into Java source for the page class. Statement code goes to bodyCode
 * and tag-scoped variable declarations go to attrBuffer. Nested custom tags are tracked on the
 * scriptlets stack.
 */
public class JspPageCompiler implements CompilationErrorListener {

    /**
     * TagData handed to a TagExtraInfo when the tag declares no attributes, so getVariableInfo
     * never receives null.
     */
    private static final TagData EMPTY_TAG_DATA = new TagData(new Hashtable());
    private boolean generateComments = false;
    private boolean createSession = false;
    private boolean generateLineNumbers = true;
    protected String className;
    private String errorPage;
    private boolean isErrorPage;
    private Map beanInfos2 = new HashMap();
    private CharString bodyCode = new CharString(2000);
    private CharString attrBuffer = new CharString(200);
    private CharString textBuffer = new CharString(200);
    private List importedPackages = new ArrayList();
    private char sourceChars[];
    private WebContext context;
    private int position;
    int position2;
    private boolean urlEncode;
    private int bufferSize = 8192;
    private boolean autoFlush = true;
    private boolean threadSafe = true;
    String superClassName = null;
    protected List scriptlets = new ArrayList();
    protected int bodyContentDepth = 0;
    private String contentType;
    private String encoding;
    private static Class bodyTagClass;
    private static Class tryCatchFinallyClass;
    private static Class throwableClass;

    private void generateTag(TagLibraryArchive taglibraryarchive, JspElement ospelement, TagInfo taginfo, String s)
	throws JSPCompilationException
    {
	if (generateComments)
	    bodyCode.append((new StringBuffer("\t// ")).append(ospelement).append(" start\n").toString());
	JspTagData ospTagData = new JspTagData();
	ospTagData.attributes = buildTagAttributeFlags(taginfo, ospelement);
	ospTagData.ownerPage = ospelement;
	ospTagData.tagInfo = taginfo;
	ospTagData.tagName = declareTagVariable(ospTagData);
	// Registers the tag class as a bean, using the context's record when it has a positive
	// lastModified. Otherwise it probes the library directory, e.g. "a.b.T" becomes
	// dir/a/b/T.class.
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
	if (Modifier.isAbstract(ospTagData.tagClass.getModifiers()))
	    throw new JSPCompilationException((new StringBuffer("Tag class '")).append(taginfo.getTagClassName()).append("' is abstract").toString(), this, getPosition());
	if (!Modifier.isPublic(ospTagData.tagClass.getModifiers()))
	    throw new JSPCompilationException((new StringBuffer("Tag class '")).append(taginfo.getTagClassName()).append("' is not a public class").toString(), this, getPosition());
	TagAttributeInfo ataginfoattributeinfo[] = taginfo.getAttributes();
	// Every attribute written on the element must be declared by the tag. When getAttributes() is
	// null, any attribute at all is rejected.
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
			// A value wrapped in <%= ... %> can only be known at request time, so the TagExtraInfo
			// sees REQUEST_TIME_VALUE instead of a parsed value.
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
				// Other values are converted to the declared type, and a conversion failure
				// becomes a compilation error that quotes the raw value.
				obj1 = ObjectUtils.parseValue(s2, s7);
			    }
			    catch (IllegalArgumentException illegalargumentexception)
			    {
				throw new JSPCompilationException((new StringBuffer()).append(illegalargumentexception.getMessage()).append(" for attribute '").append(tagattributeinfo.getName()).append("': ").append(s2).append(" in tag ").append(ospelement).toString(), this, getPosition());
			    }
			}
		    }
		    // Attributes left out are not put into the TagData at all.
		    if (obj1 != null)
			map.put(tagattributeinfo.getName(), obj1);
		}

		obj = new TagData((Hashtable)map);
		if (!taginfo.getTagExtraInfo().isValid(((TagData) (obj))))
		    throw new JSPCompilationException((new StringBuffer("Invalid attributes for ")).append(ospelement).toString(), this, getPosition());
	    }
	    // This happens when the tag declares no attributes.
	    if (obj == null)
		obj = EMPTY_TAG_DATA;
	    ospTagData.variables = taginfo.getTagExtraInfo().getVariableInfo(((TagData) (obj)));
	}
	// The innermost open tag becomes the parent of this one
	JspTagData ospTagData1;
	// The parent must be read before this tag is pushed, or the tag would become its own parent.
	if (!scriptlets.isEmpty())
	    ospTagData1 = (JspTagData)scriptlets.get(scriptlets.size() - 1);
	else
	    ospTagData1 = null;
	scriptlets.add(ospTagData);
	// Required attributes are checked here whether or not the tag has a TagExtraInfo.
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
		if (s4 != null)
		    appendOutput((new StringBuffer("\t\t\t")).append(generateAttributeSetter(ospTagData.tagName, tagattributeinfo2.getName(), ospTagData.tagClass, s4, tagattributeinfo2.canBeRequestTime())).append(";\n").toString(), getLineNumber(), true);
	    }

	}

	// Tag classes are loaded lazily into static fields on first use. A TryCatchFinally tag gets an
	// opening try block around its calls.
	if ((tryCatchFinallyClass == null ? tryCatchFinallyClass = loadClass("javax.servlet.jsp.tagext.TryCatchFinally") : tryCatchFinallyClass).isAssignableFrom(ospTagData.tagClass))
	    bodyCode.append("\t\t\t\ttry\n\t\t\t\t{\n");
	// The doStartTag result is kept in __tempInt for body tags and for non-empty tags. An empty
	// plain tag drops the result because no body test follows.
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
		// Scope 1 is VariableInfo.AT_BEGIN. The declaration goes to attrBuffer and the value is
		// fetched from pageContext right after doStartTag.
		if (variableinfo.getScope() == 1)
		{
		    // Throws when declare is true and the name already exists ("already defined"), or when
		    // declare is false and the name is absent ("not defined").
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
	// For a BodyTag the generated if and do blocks are left open, and bodyContentDepth counts how
	// many pushBody levels are open.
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
	// Scope 0 is VariableInfo.NESTED. These variables are declared inside the body block, so an
	// empty tag gets none.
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
	    // A JSP or unspecified body returns here with this tag still on scriptlets and its body
	    // blocks still open.
	    if (taginfo.getBodyContent() == null || taginfo.getBodyContent().equalsIgnoreCase("JSP"))
		return;
	    if (taginfo.getBodyContent().equalsIgnoreCase("empty"))
		throw new JSPCompilationException((new StringBuffer("Tag ")).append(ospelement).append(" can not have a body").toString(), this, getPosition());
	    if (!taginfo.getBodyContent().equalsIgnoreCase("tagdependent"))
		throw new JSPCompilationException((new StringBuffer("Invalid bodyContent type: ")).append(taginfo.getBodyContent()).toString(), this, getPosition());
	    // Tag-dependent body: skip ahead to the matching end tag
	    markAfterDirective();
	    String s5 = (new StringBuffer("/")).append(ospelement.getName()).toString();
	    // The start just after the opening tag is saved so an unclosed-tag error reports that
	    // position.
	    int k1 = position2 + 1;
	    Object obj2;
	    while ((obj2 = nextTag()) != null && !((JspElement) (obj2)).getName().equals(s5));
	    if (obj2 == null)
	    {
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
	// The body of jsp:declaration is taken as raw text up to the matching end tag, and any tags
	// inside it are not interpreted.
	int i = position2 + 1;
	Object obj;
	while ((obj = nextTag()) != null && !((JspElement) (obj)).getName().equals("/jsp:declaration"));
	if (obj == null)
	{
	    // Resets the position to just after the opening tag so the error points there.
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
	for (Iterator iterator = ospelement.getAttributeIterator(); iterator.hasNext();)
	{
	    java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
	    String s = (String)entry.getKey();
	    // Attribute values are unescaped before use, so comparisons see the literal text.
	    String s1 = unescapeJspSyntax((String)entry.getValue());
	    if (s.equals("session"))
	    {
		generateLineNumbers = !"false".equalsIgnoreCase(s1);
		createSession |= generateLineNumbers;
		continue;
	    }
	    if (s.equals("import"))
	    {
		StringTokenizer stringtokenizer = new StringTokenizer(s1, " ,\n\t\r");
		// Import lists may be separated by spaces, commas, tabs or newlines. Each token is
		// appended and duplicates are kept.
		for (; stringtokenizer.hasMoreElements(); importedPackages.add(stringtokenizer.nextElement()));
		continue;
	    }
	    if (s.equals("isErrorPage"))
	    {
		isErrorPage = !"false".equalsIgnoreCase(s1);
		// Registers "exception" as a Throwable bean so later variable checks treat it as already
		// defined.
		if (isErrorPage)
		    beanInfos2.put("exception", new JSPBeanInfo(throwableClass != null ? throwableClass : (throwableClass = loadClass("java.lang.Throwable"))));
		continue;
	    }
	    if (s.equals("contentType"))
	    {
		contentType = s1;
		// For example, "text/html; charset=UTF-8; x" gives encoding "UTF-8", taken from after
		// "charset=" up to the next ';'.
		int i = contentType.toLowerCase().indexOf("charset=");
		if (i >= 0)
		{
		    int j = contentType.indexOf(';', i);
		    encoding = contentType.substring(i + 8, j >= 0 ? j : contentType.length()).trim();
		} else
		if (context.getWebAppId() != null && !context.getWebAppId().equalsIgnoreCase("ISO-8859-1"))
		{
		    String s3 = contentType;
		    contentType = (new StringBuffer(String.valueOf(s3))).append(";charset=").append(context.getWebAppId()).toString();
		}
		continue;
	    }
	    if (s.equals("errorPage"))
	    {
		// A second errorPage is rejected only when the first one was non-empty, because an empty
		// value leaves errorPage null.
		if (errorPage != null)
		    throw new JSPCompilationException("errorPage attribute can only be set once per page", this, getPosition());
		if (s1.length() == 0)
		    errorPage = null;
		else
		    errorPage = s1;
		// A relative page is resolved against getBaseUrl(), while a path starting with '/' is kept
		// as is.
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
	    if (s.equals("buffer"))
	    {
		// The multiplier defaults to bytes. "none" disables buffering with a size of 0.
		int k = 1;
		String s4 = s1.trim().toLowerCase();
		if (s4.equals("none"))
		{
		    bufferSize = 0;
		    continue;
		}
		// A trailing "b" is dropped before the unit is checked. For example, "8kb" gives 8 * 1024
		// = 8192 and "2m" gives 2 * 0x100000 = 2097152.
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
		    // Any product below zero is rejected along with text that fails to parse.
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
		// Any value other than "true", in any case, turns autoFlush off.
		autoFlush = "true".equalsIgnoreCase(s1);
		continue;
	    }
	    // Any attribute name not matched above stops compilation.
	    if (!s.equals("info"))
		throw new JSPCompilationException((new StringBuffer("Unknown <%@ page ... %> tag attribute: ")).append(s).toString(), this, getPosition());
	    className = s1;
	}

    }
}
