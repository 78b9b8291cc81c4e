package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.JSPCompilationException;
import com.dorbevel.util.CharString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JspPageCompiler implements CompilationErrorListener
{
    private boolean createSession = false;
    private String pageClassName;
    private Map beans = new HashMap<>();
    private CharString bodyCode = new CharString(2000);
    private List imports = new ArrayList<>();
    private char[] sourceChars;
    private WebContext ctx;
    private int position;
    private int sourceLength;
    int position2;
    protected Map listLabels = new HashMap<>();
    private List beanStack = new ArrayList<>();
    private List loopInfoStack = new ArrayList<>();
    private List loopNameStack = new ArrayList<>();
    private static Class stringClass;
    
    /**
     * Validates a jsp:useBean tag and emits code that looks the bean up in its scope, creating and
     * storing it when absent. 'beanName' excludes 'class' and requires 'type'; without 'type',
     * 'class' is required and becomes the type. Scope defaults to "page".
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
	// With only 'type' given there is nothing to instantiate, so a body would never run.
	if(beanName == null && klass == null && !ae.isEmptyElement())
	    throw new JSPCompilationException("jsp:useBean without a set 'class' or 'beanName' attribute cannot have a body, use a bodyless tag (&lt;jsp:useBean ... /&gt;)", this, getPosition());
	if(id == null)
	    throw new JSPCompilationException("jsp:useBean tag with missing 'id' attribute", this, getPosition());
        id = unescapeJspSyntax(id);
	JSPBeanInfo info = ctx.getJspBeanInfo(klass, type, imports);
	if(info == null)
	    throw new JSPCompilationException("Bean type '" + (klass != null ? klass : type) + "' not found", this, getPosition());
	// The no-argument constructor is checked only when 'class' is given, since the generated code
	// calls it directly.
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
	// Ids are unique per page.
	if(beans.containsKey(id))
	    throw new JSPCompilationException("Bean '" + id + "' already defined", this, getPosition());
	beans.put(id, info);
	// True only when the tag has a body and the scope is not page.
	boolean bodyStartsRecording = !ae.isEmptyElement() && !scope.equalsIgnoreCase("page");
	flushTemplateText(bodyStartsRecording);
	CharString beanCreateCode = new CharString(100);
	if(beanName != null)
	    beanName = attributeToJavaExpression(beanName, true, "java.lang.String", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
	if(beanName != null)
	    beanCreateCode.append("\t\t\t\t\t" + id + " = (" + type + ")java.beans.Beans.instantiate(" + pageClassName + ".class.getClassLoader(), " + beanName + ");\n");
	else
	if(klass == null)
	    beanCreateCode.append("\t\t\t\t\tthrow new InstantiationException(\"Could not find the bean named '" + id + "' in the " + scope + " scope\");\n");
	else
	    beanCreateCode.append("\t\t\t\t\t" + id + " = new " + klass + "();\n");
	// Session and application lookups run inside synchronized blocks so two requests cannot both
	// create the bean. The bean is stored only when 'beanName' or 'class' can create it; otherwise
	// the generated code throws InstantiationException.
	if("session".equalsIgnoreCase(scope))
	{
	    createSession = true;
	    bodyCode.append("\t\t\t" + type + " " + id + ";\n");
	    bodyCode.append("\t\t\tsynchronized(session)\n\t\t\t{\n");
	    bodyCode.append("\t\t\t\t" + id + " = (" + type + ")session.getAttribute(\"" + id + "\");\n");
	    bodyCode.append("\t\t\t\tif(" + id + " == null)\n\t\t\t\t{\n");
	    bodyCode.append(beanCreateCode);
	    if(beanName != null || klass != null)
		bodyCode.append("\t\t\t\t\tsession.setAttribute(\"" + id + "\", " + id + ");\n");
	} else
	if("page".equalsIgnoreCase(scope))
	{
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
	    bodyCode.append("\t\t\t" + type + " " + id + " = (" + type + ")request.getAttribute(\"" + id + "\");\n");
	    bodyCode.append("\t\t\tif(" + id + " == null)\n\t\t\t{\n");
	    bodyCode.append(beanCreateCode);
	    if(beanName != null || klass != null)
		bodyCode.append("\t\t\t\trequest.setAttribute(\"" + id + "\", " + id + ");\n");
	} else
	    throw new JSPCompilationException("Unknown scope in jsp:useBean tag: '" + scope + "'", this, getPosition());
	// A bodyless tag closes the null check here, plus the synchronized block for session and
	// application. With a body the braces stay open and the descriptor is pushed so the end tag
	// can close them.
	if(ae.isEmptyElement())
	{
	    if(!scope.equalsIgnoreCase("request") && !scope.equalsIgnoreCase("page"))
	        bodyCode.append("\t\t\t\t}\n");
	    bodyCode.append("\t\t\t}\n");
	} else
	{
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
	// A tag starting with "<%" ends at the first "%>". On the first pass position2 points at '<',
	// so position2 - 1 is never read.
	if(position2 < sourceLength - 1 && sourceChars[position2] == '<' && sourceChars[position2 + 1] == '%')
	{
	    while(position2 < sourceLength && (sourceChars[position2] != '>' || sourceChars[position2 - 1] != '%')) 
		position2++;
	    if(position2 >= sourceLength)
		throw new JSPCompilationException("Unclosed <% tag", this, getPosition());
	    position2++;
	} else
	{
	    boolean inQuoteString = false;
	    while(position2 < sourceLength && (sourceChars[position2] != '>' || inQuoteString)) 
	    {
		if(position2 < sourceLength + 1 && sourceChars[position2] == '<' && sourceChars[position2 + 1] == '%')
		{
		    // A "<%=" expression inside a tag is skipped whole; a plain "<%" moves ahead one
		    // character.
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
		position2++;
	    }
	}
	// Running off the end leaves position2 on the last character, keeping it a valid index.
	if(position2 == sourceLength)
	    position2--;
    }

    private void processLoopEnd(JspElement ae)
	throws JSPCompilationException
    {
 	// Restores the binding the loop variable shadowed; null means none existed, so the name is
 	// removed.
 	if(loopInfoStack.size() < 1)
 	    throw new JSPCompilationException("/orion:loop tag without matching orion:loop tag", this, getPosition());
 	JSPBeanInfo info = (JSPBeanInfo)loopInfoStack.remove(loopInfoStack.size() - 1);
 	String name = (String)loopNameStack.remove(loopNameStack.size() - 1);
 	if(info == null)
 	    beans.remove(name);
 	else
 	    beans.put(name, info);
	// Closes the block opened for the loop.
	bodyCode.append("\t\t\t}\n");
        markAfterDirective();
    }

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
	// Keyed by list, so registering the same list again replaces its label.
	listLabels.put(list, label);
    }

}
