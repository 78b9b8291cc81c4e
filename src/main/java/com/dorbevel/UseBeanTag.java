/*
 * Handles a jsp:useBean element. writeXml echoes it back as XML. compile checks the attribute
 * combination, registers the bean with the compiler under its id, and appends Java source to the
 * compiler's service body. That source reads the bean from the chosen scope and, if it is absent,
 * creates it and stores it back. compile leaves one or two blocks open while it compiles the child
 * nodes and then closes them. As a result, child code lands inside the "bean was null" branch and
 * runs only when the bean has just been created.
 */
package com.dorbevel;

import com.dorbevel.server.http.JSPBeanInfo;
import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class UseBeanTag
    extends AbstractElement 
    implements ChildNodeContainer
{
    /**
     * Used unchanged as the Java variable name in the generated code and as the attribute key in
     * the scope.
     */
    private String beanId;
    /**
     * A null scope is replaced by "page" inside compile, so the field itself changes, and a later
     * writeXml emits scope="page".
     */
    private String scope;
    private String beanClass;
    /**
     * Kept as a node rather than a string because it is turned into a Java expression by the
     * compiler, or serialized as is for XML.
     */
    private TextNode beanNameAttr;
    private String beanType;
    /**
     * Created on the first addChild call; while null, writeXml emits a self-closing tag and
     * compile skips child compilation.
     */
    private List childTags;


    public void writeXml(PrintWriter out, String prefix)
        throws IOException
    {
        out.print(prefix + "<jsp:useBean id=\"" + XMLUtils.escapeXml(beanId) + '\"');
        
        if(scope != null)
            out.print(" scope=\"" + XMLUtils.escapeXml(scope) + '\"');

        if(beanClass != null)
            out.print(" class=\"" +  XMLUtils.escapeXml(beanClass) + '\"');

        // The beanName value goes through the node's own serialize() rather than escapeXml, unlike
        // the plain string attributes.
        if(beanNameAttr != null)
            out.print(" beanName=\"" + beanNameAttr.serialize() + '\"');

        if(beanType != null)
            out.print(" type=\"" + XMLUtils.escapeXml(beanType) + '\"');

        if(childTags != null)
        {
            out.println(">");
            
            XMLUtils.writeElements(childTags, out, prefix + '\t');
            
            out.println(prefix + "</jsp:useBean>");
        }
        else
            out.println(" />");
    }


    public void compile(JspPageCompiler compiler)
        throws JSPCompilationException
    {         
        if(scope == null) scope = "page";
        
        if(scope.equals("session") && !compiler.pageInfo.session)
            throw new JSPCompilationException("Cannot use a bean with session scope when session=\"false\" is specified", compiler, -1);
        
        CharString serviceBody = compiler.serviceBody;
        
        // With beanName, class must be absent and type present. Without beanName, type falls back
        // to class, for example class="a.B" with no type gives beanType "a.B". If both are
        // missing, compile fails.
        if(beanNameAttr != null)
        {
            if(beanClass != null)
                throw new JSPCompilationException("Cannot specify both 'class' and 'beanName' attribute in a jsp:useBean tag", compiler, this);

            if(beanType == null)
                throw new JSPCompilationException("the 'type' attribute must be specified in a jsp:useBean tag with a defined 'beanName' attribute", compiler, this);
        }
        else
            if(beanType == null)
            {
                if(beanClass != null)
                    beanType = beanClass;
                else //beanClass == null
                    throw new JSPCompilationException("jsp:useBean tag with missing 'class' attribute", compiler, this);
            }
        
        // The page imports are passed along so that class and type names can be resolved the way
        // the page's own code would see them.
        JSPBeanInfo beanInfo = compiler.context.getBeanInfo(beanClass, beanType, compiler.pageInfo.imports);
        
        if(beanInfo == null)
            throw new JSPCompilationException("Bean type '" + (beanClass == null ? beanType : beanClass) + "' not found", compiler, this);

        if(beanClass != null)
        {
            // getConstructor only finds public constructors, so the class needs a public
            // no-argument constructor.
            try { beanInfo.beanClass.getConstructor(ReflectionCodeUtils.EMPTY_CLASSES); }
            catch (NoSuchMethodException nme)
            {
                throw new JSPCompilationException("Attempt to use a bean type without a void constructor in jsp:useBean tag (JSP 1.1 specification, 2.13.1)", compiler, this);
            }
        }

        // Only bean info with a positive lastModified is handed to addBeanInfo.
        if(beanInfo.lastModified > 0)
            compiler.addBeanInfo(beanInfo);
        
        // The id must be unique per compiled page; otherwise the generated code would declare the
        // same local variable twice.
        if(compiler.beans.containsKey(beanId))
            throw new JSPCompilationException("Bean '" + beanId + "' already defined", compiler, this);
        
        compiler.beans.put(beanId, beanInfo);
        
        // The creation code is built on its own first, then spliced into whichever scope block is
        // chosen below.
        inner_create_bean_section:
        {
            CharString scriptlet = new CharString(100);
            
            String beanNameExpression = null;
            
            if(beanNameAttr != null)
            {
                // classForName with isClass false returns the component type, so for
                // "[Ljava.lang.String;" the cached value is String.class, not the array class.
                Class convertTo = stringArrayClass;
                if(convertTo == null)
                    convertTo = (stringArrayClass = classForName("[Ljava.lang.String;", false));
                beanNameExpression = compiler.attributeExpression(beanNameAttr, true, "java.lang.String", convertTo);
            }
            
            // Four creation cases exist. beanName uses Beans.instantiate with the page class's
            // loader. Type only, with no class, emits a runtime throw because the bean must
            // already exist in scope. An abstract class emits a throw wrapped in if(2 > 1), so the
            // setAttribute line that follows is not unreachable code under Java's rules. In all
            // other cases a plain new is emitted.
            if(beanNameAttr != null)
                scriptlet.append("\t\t\t\t\t" + beanId + " = (" + beanType + ")java.beans.Beans.instantiate(" + compiler.className + ".class.getClassLoader(), " + beanNameExpression + ");\n");
            else
                if(beanClass == null)
                    scriptlet.append("\t\t\t\t\tthrow new InstantiationException(\"Could not find the bean named '" + beanId + "' in the " + scope + " scope\");\n");
                else
                    if(Modifier.isAbstract(beanInfo.beanClass.getModifiers()))
                        scriptlet.append("\t\t\t\tif(2 > 1) throw new java.lang.InstantiationException(\"" + beanClass + " is an abstract class\");\n");
                    else
                        scriptlet.append("\t\t\t\t\t" + beanId + " = new " + beanClass + "();\n");
            
            // Session and application scopes lock the scope object and open two blocks,
            // synchronized and if; page and request open only the if block. The closing step at
            // the end relies on this count.
            if("session".equalsIgnoreCase(scope))
            {
                compiler.usesSession = true;
                
                serviceBody.append("\t\t\t" + beanType + ' ' + beanId + ";\n");
            
                serviceBody.append("\t\t\tsynchronized(session)\n\t\t\t{\n");
            
                serviceBody.append("\t\t\t\t" + beanId + " = (" + beanType + ")session.getAttribute(\""+beanId+"\");\n");

                serviceBody.append("\t\t\t\tif(" + beanId + " == null)\n\t\t\t\t{\n");
                serviceBody.append(scriptlet);
                
                // The new bean is stored back only when one could have been created; in the
                // type-only case the generated throw comes first.
                if(beanNameAttr != null || beanClass != null)
                    serviceBody.append("\t\t\t\t\tsession.setAttribute(\""+beanId+"\", " + beanId + ");\n");
            }
            else
                if("page".equalsIgnoreCase(scope))
                {
                    serviceBody.append("\t\t\t" + beanType + ' ' + beanId + ";\n");
                    
                    serviceBody.append("\t\t\t" + beanId + " = (" + beanType + ")pageContext.getAttribute(\""+beanId+"\");\n");
                    serviceBody.append("\t\t\tif(" + beanId + " == null)\n\t\t\t{\n");
                    
                    serviceBody.append(scriptlet);
                    
                    if(beanNameAttr != null || beanClass != null)
                        serviceBody.append("\t\t\t\tpageContext.setAttribute(\""+beanId+"\", " + beanId + ");\n");
                }
                else
                    if("application".equalsIgnoreCase(scope))
                    {
                        serviceBody.append("\t\t\t" + beanType + ' ' + beanId + ";\n");

                        serviceBody.append("\t\t\tsynchronized(application)\n\t\t\t{\n");
                        
                        serviceBody.append("\t\t\t\t" + beanId + " = (" + beanType + ")application.getAttribute(\""+beanId+"\");\n");
                        serviceBody.append("\t\t\t\tif(" + beanId + " == null)\n\t\t\t\t{\n");
                        serviceBody.append(scriptlet);
                        
                        if(beanNameAttr != null || beanClass != null)
                            serviceBody.append("\t\t\t\t\tapplication.setAttribute(\""+beanId+"\", " + beanId + ");\n");
                    }
                    else
                        if("request".equalsIgnoreCase(scope))
                        {
                            // Request scope declares and assigns in one statement; the other
                            // scopes declare first and assign on the next line.
                            serviceBody.append("\t\t\t" + beanType + ' ' + beanId + " = (" + beanType + ")request.getAttribute(\""+beanId+"\");\n");
                            serviceBody.append("\t\t\tif(" + beanId + " == null)\n\t\t\t{\n");
                            serviceBody.append(scriptlet);
                            
                            if(beanNameAttr != null || beanClass != null)
                                serviceBody.append("\t\t\t\trequest.setAttribute(\""+beanId+"\", " + beanId + ");\n");
                        }
                        else
                            throw new JSPCompilationException("Unknown scope in jsp:useBean tag: '" + scope + '\'', compiler, this);
        }
        
        // Children are compiled while the if block is still open, so their code runs only for a
        // newly created bean.
        if(childTags != null)
        {
            for(int i = 0; i < childTags.size(); i++)
                ((ConfigNode) childTags.get(i)).compile(compiler);
        }

        inner_close_bean_section:
        {
            // Session and application close two braces (if and synchronized), and page and request
            // close one, matching what was opened above.
            if(!scope.equalsIgnoreCase("request") && !scope.equalsIgnoreCase("page"))
                serviceBody.append("\t\t\t\t}\n");
            serviceBody.append("\t\t\t}\n");
        }
    }


    public void addChild(ConfigNode tag)
    {
        if(childTags == null)
            childTags = new ArrayList();
        
        // The parent link is set before the child is stored.
        tag.setParent(this);
        childTags.add(tag);
    }


    static Class stringArrayClass;

    /**
     * Returns the class itself when isClass is true, otherwise its component type, which is null
     * for a non-array class. A missing class is rethrown as NoClassDefFoundError.
     */
    static Class classForName(String className, boolean isClass)
    {
        try
        {
            Class clazz = Class.forName(className);
            if(isClass)
                return clazz;

            return clazz.getComponentType();
        }
        catch(ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }


    public UseBeanTag(String _beanId, String _scope, String _beanClass, TextNode _beanNameAttr, String _beanType)
    {
        beanId = _beanId;
        scope = _scope;
        beanClass = _beanClass;
        beanNameAttr = _beanNameAttr;
        beanType = _beanType;
    }


} // EOF class UseBeanTag
