/*
 * Turns the XML form of a JSP page into a tree of page nodes and a set of page directives.
 * getLibrary parses the stored bytes into a DOM document, checks that the root is jsp:root, and
 * hands it to processRoot. processRoot and processChildren then walk the tree recursively. Each
 * child element is dispatched to a handler that validates its attributes and appends a node to the
 * current ChildNodeContainer. The shared pageInfo object gathers page directives and is read back
 * when custom tag prefixes are resolved, so every walk must start from getLibrary, which creates
 * it.
 */
package com.dorbevel;

import com.dorbevel.server.http.TagLibraryArchive;
import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses the XML view of a JSP page.
 */
public class JspViewParser implements TagLibraryProvider {
    /**
     * Compiler for the page being parsed; it is attached to every JSPCompilationException and
     * receives tag-library registrations.
     */
    private JspPageCompiler page;
    /**
     * Raw XML text of the page, kept from the constructor until getLibrary parses it.
     */
    private byte[] xmlBytes;
    /**
     * Directive state shared by every handler during one parse; getLibrary replaces it on each
     * call and returns it when the walk finishes.
     */
    private JspPageDirectives pageInfo;
    private Document document;

    /**
     * Builds a fresh JspPageDirectives and fills it by parsing xmlBytes and walking the whole
     * tree; every parser, IO or structure failure is rethrown as a JSPCompilationException tied to
     * page.
     */
    public JspPageDirectives getLibrary() throws JSPCompilationException {
        pageInfo = new JspPageDirectives();
        InputSource source = new InputSource(new ByteArrayInputStream(xmlBytes, 0, xmlBytes.length));
        try {
            // A system id of "." gives relative references inside the XML something to resolve
            // against; any failure to set it is ignored because parsing can go on without it.
            source.setSystemId(".");
        } catch (Throwable t) {
        }
        try {
            document = XMLUtils.getDocument(source, null, null, true);
            Element root = document.getDocumentElement();
            // An input with no root element is raised as InstantiationException only so that the
            // catch below turns it into a JSPCompilationException with its own message.
            if (root == null) {
                throw new InstantiationException("Error parsing XML-view of JSP document: empty document");
            }
            if (!root.getNodeName().equals("jsp:root")) {
                throw new JSPCompilationException("Expected a jsp:root document, not \'" + root.getNodeName() + '\'', page, -1);
            }
            this.processRoot(root, this.pageInfo);
        } catch (SAXParseException e) {
            throw new JSPCompilationException("Error parsing XML-view of JSP document: " + e.getMessage(), this.page, new PrintableBlock(e.getLineNumber(), e.getColumnNumber()));
        } catch (SAXException e) {
            throw new JSPCompilationException("Error parsing XML-view of JSP document: " + e.getMessage(), this.page, -1);
        } catch (IOException e) {
            throw new JSPCompilationException("IO Error reading XML-view of JSP document: " + e.getMessage(), this.page, -1);
        } catch (InstantiationException e) {
            throw new JSPCompilationException("IO Error parsing XML-view of JSP document: " + e.getMessage(), this.page, -1);
        }
        return this.pageInfo;
    }

    /**
     * Registers every namespace prefix other than jsp declared on this element as a tag library,
     * then walks its children. For xmlns:c="uri", the prefix "c" and "uri" go to
     * page.addTagLibrary before any c:tag child is met.
     */
    protected void processRoot(Node root, ChildNodeContainer jspBody) throws JSPCompilationException {
        NamedNodeMap attrs = root.getAttributes();
        if (attrs != null) {
            Node attr;
            for (int cnt = 0; cnt < attrs.getLength(); cnt++) {
                attr = attrs.item(cnt);
                String attrName = attr.getNodeName();
                if (attrName.startsWith("xmlns:") && !attrName.equals("xmlns:jsp")) {
                    String tglibName = attrName.substring("xmlns:".length());
                    this.page.addTagLibrary(this.pageInfo, tglibName, attr.getNodeValue(), this.noLocation());
                }
            }
        }
        this.processChildren(root, jspBody);
    }

    /**
     * Central dispatcher: for each child node it skips comments, routes jsp: actions to their
     * handlers, resolves prefixed names as custom tags, and appends everything else to body as
     * template text. An unrecognised jsp: name aborts compilation.
     */
    protected void processChildren(Node parent, ChildNodeContainer body) throws JSPCompilationException {
        NodeList list = parent.getChildNodes();
        if (list == null) {
            return;
        }
        for (int cnt = 0; cnt < list.getLength(); cnt++) {
            Node child = list.item(cnt);
            String childName = child.getNodeName();
            if (XMLUtils.isCommentName(childName)) {
                continue;
            }
            if (childName.startsWith("jsp:")) {
                // Page directives change pageInfo and add no node to body.
                if (childName.equals("jsp:directive.page")) {
                    this.processPageDirective(child);
                    continue;
                }
                if (childName.equals("jsp:directive.include")) {
                    this.processIncludeDirective(child, body);
                    continue;
                }
                if (childName.equals("jsp:include")) {
                    this.processInclude(child, body);
                    continue;
                }
                if (childName.equals("jsp:forward")) {
                    this.processForward(child, body);
                    continue;
                }
                if (childName.equals("jsp:text")) {
                    // The text, scriptlet, expression and declaration elements add a node only
                    // when they have content; for example <jsp:scriptlet/> is dropped. Expressions
                    // and declarations pass true to getNodeText, while text and scriptlets pass
                    // false.
                    if (child.getFirstChild() != null) {
                        body.addChild(new JspTextNode(new CharString(XMLUtils.getNodeText(child, false)), true));
                    }
                    continue;
                }
                if (childName.equals("jsp:scriptlet")) {
                    if (child.getFirstChild() != null) {
                        body.addChild(new ScriptletNode(new CharString(XMLUtils.getNodeText(child, false))));
                    }
                    continue;
                }
                if (childName.equals("jsp:expression")) {
                    if (child.getFirstChild() != null) {
                        body.addChild(new JspExpression(new CharString(XMLUtils.getNodeText(child, true))));
                    }
                    continue;
                }
                if (childName.equals("jsp:declaration")) {
                    if (child.getFirstChild() != null) {
                        body.addChild(new JspDeclaration(new CharString(XMLUtils.getNodeText(child, true))));
                    }
                    continue;
                }
                if (childName.equals("jsp:useBean")) {
                    this.processUseBean(child, body);
                    continue;
                }
                if (childName.equals("jsp:setProperty")) {
                    this.processSetProperty(child, body);
                    continue;
                }
                if (childName.equals("jsp:getProperty")) {
                    this.processGetProperty(child, body);
                    continue;
                }
                if (childName.equals("jsp:plugin")) {
                    this.processPlugin(child, body);
                    continue;
                }
                // A nested jsp:root registers its own xmlns prefixes and its children join the
                // current body, not a new container.
                if (childName.equals("jsp:root")) {
                    this.processRoot(child, body);
                    continue;
                }
                throw new JSPCompilationException("Unknown JSP tag: " + childName, this.page, -1);
            }
            // 58 is the colon, so any other name with a prefix, such as c:out, is a candidate
            // custom tag.
            if (childName.indexOf(58) >= 0) {
                String prefix = childName.substring(0, childName.indexOf(58));
                String localName = childName.substring(prefix.length() + 1, childName.length());
                TagLibraryArchive library = null;
                // Tag libraries are looked up by prefix in pageInfo.attributes; when that map is
                // null or lacks the prefix, library stays null.
                if (this.pageInfo.attributes != null) {
                    library = (TagLibraryArchive)this.pageInfo.attributes.get(prefix);
                }
                TagInfo info;
                if (library == null) {
                    info = null;
                } else {
                    info = library.getTag(localName);
                }
                // A known library without the named tag is an error that lists every tag the
                // library does offer. An unknown prefix is not an error: the element is emitted
                // unchanged as template text.
                if (info == null) {
                    if (library != null) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("No tag named \'" + localName + "\' found in tag-library " + library.getURI());
                        if (library.getTags() != null) {
                            for (int i = 0; i < library.getTags().length; ++i) {
                                if (i == 0) {
                                    msg.append(", found tags were: ");
                                } else {
                                    msg.append(", ");
                                }
                                msg.append(library.getTags()[i].getTagName());
                            }
                        }
                        throw new JSPCompilationException(msg.toString(), this.page, this.noLocation());
                    }
                    body.addChild(new JspTextNode(new CharString(child.toString()), true));
                    continue;
                }
                try {
                    // Loading and initialising the tag handler class with the library's class
                    // loader makes a missing or broken class fail here, at compile time, with the
                    // class name in the message.
                    Class.forName(info.getTagClassName(), true, library.getClassLoader());
                }
                catch (Throwable t) {
                    throw new JSPCompilationException("Tag class " + info.getTagClassName() + " not found" + ((t.getMessage() != null) ? (": " + t.getMessage()) : ""), this.page, this.noLocation());
                }
                this.processCustomTag(child, prefix, library, info, body);
                continue;
            }
            body.addChild(new JspTextNode(new CharString(child.toString()), true));
        }
    }

    /**
     * Copies each XML attribute into a map of TextNode values and appends a CustomTagNode to body.
     * It then handles any body according to the tag's declared body-content. The map stays null
     * when the element has no attributes.
     */
    protected void processCustomTag(Node node, String prefix, TagLibraryArchive library, TagInfo info, ChildNodeContainer body) throws JSPCompilationException {
        Map attributes = null;
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); ++i) {
            Node att = attrs.item(i);
            String name = att.getNodeName();
            if (attributes == null) {
                attributes = new HashMap();
            }
            TextNode value = this.getAttributeValue(node, att.getNodeName());
            if (value == null) {
                throw new NullPointerException("getAttribute returned null");
            }
            attributes.put(name, value);
        }
        CustomTagNode n = new CustomTagNode(prefix, library, info, attributes, null);
        body.addChild(n);
        // With no child nodes at all the tag is complete, so even an "empty" tag passes.
        // Whitespace text inside the element does count as a child.
        if (node.getChildNodes() == null || node.getChildNodes().getLength() == 0) {
            return;
        }
        // A missing body-content is treated like JSP: children are parsed recursively into the tag
        // node itself.
        if (info.getBodyContent() == null || info.getBodyContent().equalsIgnoreCase("JSP")) {
            this.processChildren(node, n);
            return;
        }
        if (info.getBodyContent().equalsIgnoreCase("empty")) {
            throw new JSPCompilationException("Tag " + info.getTagName() + " can not have a body", this.page, -1);
        }
        // tagdependent bodies are not interpreted; their text becomes a single text node under the
        // tag.
        if (info.getBodyContent().equalsIgnoreCase("tagdependent")) {
            n.addChild(new JspTextNode(new CharString(XMLUtils.getNodeText(node, false)), true));
            return;
        }
        throw new JSPCompilationException("Invalid bodyContent type: " + info.getBodyContent(), this.page, -1);
    }

    /**
     * Include directives are accepted and produce nothing in body.
     */
    protected void processIncludeDirective(Node node, ChildNodeContainer body) throws JSPCompilationException {
    }

    /**
     * Reads the useBean attributes, rejects a body when neither class nor beanName is set, and
     * requires id. Child elements are parsed into the UseBeanTag before it is appended, so they
     * appear under the bean tag rather than beside it.
     */
    protected void processUseBean(Node node, ChildNodeContainer body) throws JSPCompilationException {
        String id = XMLUtils.getAttribute(node, "id");
        String scope = XMLUtils.getAttribute(node, "scope");
        String clazz = XMLUtils.getAttribute(node, "class");
        // Only beanName goes through getAttributeValue, so it alone may carry a %= ... % runtime
        // expression; the other attributes are plain strings.
        TextNode beanName = this.getAttributeValue(node, "beanName");
        String typeName = XMLUtils.getAttribute(node, "type");
        if (beanName == null && clazz == null && node.getChildNodes() != null && node.getChildNodes().getLength() > 0) {
            throw new JSPCompilationException("jsp:useBean without a set \'class\' or \'beanName\' attribute cannot have a body, use a bodyless tag (&lt;jsp:useBean ... /&gt;)", this.page, -1);
        }
        if (id == null) {
            throw new JSPCompilationException("jsp:useBean tag with missing \'id\' attribute", this.page, -1);
        }
        UseBeanTag tag = new UseBeanTag(id, scope, clazz, beanName, typeName);
        if (node.getChildNodes() != null) {
            this.processChildren(node, tag);
        }
        body.addChild(tag);
    }

    /**
     * Validates a setProperty action in this order: name present, not both param and value,
     * property present. It then appends a JspSetProperty. Neither param nor value is required, so
     * both may be null.
     */
    public void processSetProperty(Node node, ChildNodeContainer body) throws JSPCompilationException {
        String name = XMLUtils.getAttribute(node, "property");
        String param = XMLUtils.getAttribute(node, "param");
        TextNode beanName = this.getAttributeValue(node, "name");
        TextNode value = this.getAttributeValue(node, "value");
        if (beanName == null) {
            throw new JSPCompilationException("jsp:setProperty tag with missing \'name\' attribute", this.page, -1);
        }
        if (value != null && param != null) {
            throw new JSPCompilationException("jsp:setProperty with both \'param\' and \'value\' attributes", this.page, -1);
        }
        if (name == null) {
            throw new JSPCompilationException("jsp:setProperty tag with missing \'property\' attribute for bean \'" + beanName + '\'', this.page, -1);
        }
        body.addChild(new JspSetProperty(beanName, name, value, param));
    }

    /**
     * Requires name and property; placeholder is optional and may be null when passed to
     * JspGetProperty.
     */
    public void processGetProperty(Node node, ChildNodeContainer body) throws JSPCompilationException {
        TextNode beanName = this.getAttributeValue(node, "name");
        String name = XMLUtils.getAttribute(node, "property");
        TextNode placeHolder = this.getAttributeValue(node, "placeholder");
        if (beanName == null) {
            throw new JSPCompilationException("jsp:getProperty tag with missing \'name\' attribute", this.page, -1);
        }
        if (name == null) {
            throw new JSPCompilationException("jsp:getProperty tag with missing \'property\' attribute", this.page, -1);
        }
        JspGetProperty g = new JspGetProperty(beanName, name, placeHolder);
        body.addChild(g);
    }

    /**
     * Collects the plugin attributes as plain strings, any of which may be null, and scans the
     * children. Only jsp:params and jsp:fallback are allowed there.
     */
    public void processPlugin(Node node, ChildNodeContainer body) throws JSPCompilationException {
        String _codeBase = XMLUtils.getAttribute(node, "codebase");
        String _code = XMLUtils.getAttribute(node, "code");
        String _align = XMLUtils.getAttribute(node, "align");
        String _archive = XMLUtils.getAttribute(node, "archive");
        String _height = XMLUtils.getAttribute(node, "height");
        String _hspace = XMLUtils.getAttribute(node, "hspace");
        String _jreVersion = XMLUtils.getAttribute(node, "jreversion");
        String _name = XMLUtils.getAttribute(node, "name");
        String _vspace = XMLUtils.getAttribute(node, "vspace");
        String _width = XMLUtils.getAttribute(node, "width");
        String _nsPluginUrl = XMLUtils.getAttribute(node, "nspluginurl");
        String _iePluginUrl = XMLUtils.getAttribute(node, "iepluginurl");
        String _fallbackText = null;
        Map params = null;
        NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                String childName = child.getNodeName();
                if (XMLUtils.isCommentName(childName)) {
                    continue;
                }
                if (childName.equals("jsp:params")) {
                    // If several jsp:params or jsp:fallback children appear, the last one of each
                    // wins.
                    params = this.processParams(child);
                    continue;
                }
                if (childName.equals("jsp:fallback")) {
                    _fallbackText = XMLUtils.getStringValue(child);
                    continue;
                }
                throw new JSPCompilationException("Illegal jsp:plugin subtag: \'" + childName + "\', only jsp:params and jsp:fallback are legal here", this.page, -1);
            }
        }
        PluginTag plugin = new PluginTag(_codeBase, _code, _align, _archive, _height, _hspace, _jreVersion, _name, _vspace, _width, _nsPluginUrl, _iePluginUrl, _fallbackText, params);
        body.addChild(plugin);
    }

    /**
     * Returns null when the attribute is absent. Otherwise it returns a trimmed TextNode flagged
     * true when the value has the %= ... % form. For "%= user.id %" the substring from 2 to
     * length-1 keeps " user.id " and marks it as an expression. Any other value is literal text
     * flagged false.
     */
    protected TextNode getAttributeValue(Node node, String name) {
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            Node att = attrs.getNamedItem(name);
            if (att != null) {
                String value = att.getNodeValue();
                value = value.trim();
                if (value.startsWith("%=") && value.endsWith("%")) {
                    return new TextNode(new CharString(value).substring(2, value.length() - 1), true);
                }
                return new TextNode(new CharString(value), false);
            }
        }
        return null;
    }

    /**
     * Builds a name-to-TextNode map from jsp:param children, requiring both name and value on
     * each. It returns null when no jsp:param is present, so callers must accept a null map. A
     * repeated name keeps its last value.
     */
    protected Map processParams(Node paramsNode) throws JSPCompilationException {
        Map params = null;
        NodeList children = paramsNode.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                String childName = child.getNodeName();
                if (XMLUtils.isCommentName(childName)) {
                    continue;
                }
                if (!childName.equals("jsp:param")) {
                    throw new JSPCompilationException("Illegal " + paramsNode.getNodeName() + " subtag: \'" + childName + "\', only jsp:param is legal here", this.page, -1);
                }
                String name = XMLUtils.getAttribute(child, "name");
                TextNode value = this.getAttributeValue(child, "value");
                if (name == null) {
                    throw new JSPCompilationException("jsp:param tag with missing name attribute", this.page, -1);
                }
                if (value == null) {
                    throw new JSPCompilationException("jsp:param tag with missing value attribute (\'" + name + "\')", this.page, -1);
                }
                if (params == null) {
                    params = new HashMap();
                }
                params.put(name, value);
            }
        }
        return params;
    }

    protected void processInclude(Node node, ChildNodeContainer body) throws JSPCompilationException {
        TextNode pageInclude = this.getAttributeValue(node, "page");
        if (pageInclude == null) {
            throw new JSPCompilationException("jsp:include tag with missing \'page\' attribute", this.page, -1);
        }
        // The include element itself is scanned for params, so any child other than a comment or
        // jsp:param makes processParams fail.
        Map params = this.processParams(node);
        IncludeTag incl = new IncludeTag(pageInclude, params);
        body.addChild(incl);
    }

    protected void processForward(Node node, ChildNodeContainer body) throws JSPCompilationException {
        TextNode pageForward = this.getAttributeValue(node, "page");
        if (pageForward == null) {
            throw new JSPCompilationException("jsp:forward tag with missing \'page\' attribute", this.page, -1);
        }
        Map params = this.processParams(node);
        ForwardTag fw = new ForwardTag(pageForward, params);
        body.addChild(fw);
    }

    /**
     * Applies each attribute of a page directive to the shared pageInfo. It uses the directory of
     * page.jspUri as the base for relative paths; 47 is '/', so "/app/a.jsp" gives "/app/". Errors
     * are rethrown with only their message, losing any location the original carried.
     */
    protected void processPageDirective(Node node) throws JSPCompilationException {
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            for (int cnt = 0; cnt < attrs.getLength(); ++cnt) {
                Node attr = attrs.item(cnt);
                try {
                    applyPageDirective(this.page, this.pageInfo, this.page.jspUri.substring(0, this.page.jspUri.lastIndexOf(47) + 1), attr.getNodeName(), attr.getNodeValue());
                    continue;
                } catch (JSPCompilationException e) {
                    throw new JSPCompilationException(e.getMessage(), this.page, -1);
                }
            }
        }
    }

    /**
     * Applies one page directive attribute to directives. For most attributes a second boolean
     * field of directives marks that the attribute has been set, so a repeat in the same page
     * throws. import and urlEncode have no such marker and may repeat.
     */
    public static void applyPageDirective(JspPageCompiler page, JspPageDirectives directives, String path, String name, String value) throws JSPCompilationException {
        if (name.equals("session")) {
            // directives.threadSafeTags serves as the already-set marker for session; any value
            // except "false" in any case enables the session.
            if (directives.threadSafeTags) {
                throw new JSPCompilationException("Cannot set the session attribute twice in a page", page, -1);
            }
            directives.threadSafeTags = true;
            directives.session = !"false".equalsIgnoreCase(value);
        } else if (name.equals("import")) {
            // Imports accumulate over repeated attributes and are split on spaces, commas and line
            // breaks; "java.util.*, java.io.File" adds two entries.
            StringTokenizer strtok = new StringTokenizer(value, " ,\n\t\r");
            while (strtok.hasMoreElements()) {
                directives.imports.add(strtok.nextElement());
            }
        } else if (name.equals("isErrorPage")) {
            // directives.elIgnored is the already-set marker for isErrorPage.
            if (directives.elIgnored) {
                throw new JSPCompilationException("Cannot set the isErrorPage attribute twice in a page", page, -1);
            }
            directives.elIgnored = true;
            directives.isErrorPage = !"false".equalsIgnoreCase(value);
        } else if (name.equals("contentType")) {
            if (directives.scriptingEnabled) {
                throw new JSPCompilationException("Cannot set the contentType attribute twice in a page", page, -1);
            }
            directives.scriptingEnabled = true;
            directives.contentType = value;
            // The charset is cut out of the content type and stored in directives.language. For
            // "text/html; charset=UTF-8" no ';' follows the charset, so the value runs to the end
            // and "UTF-8" is stored. Without a charset, a context default other than ISO-8859-1 is
            // appended as ";charset=" plus that default.
            int idx = directives.contentType.toLowerCase().indexOf("charset=");
            if (idx >= 0) {
                int idx2 = directives.contentType.indexOf(59, idx);
                directives.language = directives.contentType.substring(idx + 8, (idx2 < 0) ? directives.contentType.length() : idx2).trim();
            } else if (page.context.getDefaultCharset() != null && !page.context.getDefaultCharset().equalsIgnoreCase("ISO-8859-1")) {
                directives.contentType = directives.contentType + ";charset=" + page.context.getDefaultCharset();
            }
        } else if (name.equals("pageEncoding")) {
            // accepted but ignored
        } else if (name.equals("errorPage")) {
            // directives.validateTld is the already-set marker for errorPage. An empty value
            // clears the error page, and a relative one is joined to path, so "err.jsp" under
            // "/app/" becomes "/app/err.jsp".
            if (directives.validateTld) {
                throw new JSPCompilationException("Cannot set the errorPage attribute twice in a page", page, -1);
            }
            directives.validateTld = true;
            if (value.length() == 0) {
                directives.errorPage = null;
            } else {
                directives.errorPage = value;
            }
            if (directives.errorPage != null && !directives.errorPage.startsWith("/")) {
                directives.errorPage = path.concat(directives.errorPage);
            }
        } else if (name.equals("isThreadSafe")) {
            // directives.buffered marks that isThreadSafe is set; only "false" turns thread safety
            // off.
            if (directives.buffered) {
                throw new JSPCompilationException("Cannot set the isThreadSafe attribute twice in a page", page, -1);
            }
            directives.buffered = true;
            directives.isThreadSafe = !"false".equalsIgnoreCase(value);
        } else if (name.equals("language")) {
            // The marker is set before the value is checked, so any value other than java fails,
            // in any case.
            if (directives.trimWhitespace) {
                throw new JSPCompilationException("Cannot set the language attribute twice in a page", page, -1);
            }
            directives.trimWhitespace = true;
            if (!value.equalsIgnoreCase("java")) {
                throw new JSPCompilationException("The only scripting-language supported is \'java\'", page, -1);
            }
        } else if (name.equals("urlEncode")) {
            // No repeat check here; the last urlEncode wins and only "true" in any case sets
            // isDeferredSyntax.
            directives.isDeferredSyntax = value.equalsIgnoreCase("true");
        } else if (name.equals("buffer")) {
            // Parses sizes such as "8kb": the trailing b is dropped, then k gives 8 * 1024 = 8192,
            // and m multiplies by 1048576. "none" means a buffer of 0.
            if (directives.includeCoda) {
                throw new JSPCompilationException("Cannot set the buffer attribute twice in a page", page, -1);
            }
            directives.includeCoda = true;
            int multiplier = 1;
            value = value.trim().toLowerCase();
            if (value.equals("none")) {
                directives.buffer = 0;
            } else {
                if (value.endsWith("b")) {
                    value = value.substring(0, value.length() - 1);
                }
                if (value.endsWith("k")) {
                    value = value.substring(0, value.length() - 1).trim();
                    multiplier = 1024;
                } else if (value.endsWith("m")) {
                    value = value.substring(0, value.length() - 1).trim();
                    multiplier = 1048576;
                }
                try {
                    directives.buffer = Integer.parseInt(value) * multiplier;
                    // This exception is not caught by the NumberFormatException handler below, so
                    // it reaches the caller with its own message.
                    if (directives.buffer < 0) {
                        throw new JSPCompilationException("negative buffer value in page tag", page, -1);
                    }
                } catch (NumberFormatException e) {
                    throw new JSPCompilationException("Invalid value of buffer attribute in page tag: \'" + value + '\'', page, -1);
                }
            }
        } else if (name.equals("extends")) {
            if (directives.xmlSyntax) {
                throw new JSPCompilationException("Cannot set the extends attribute twice in a page", page, -1);
            }
            directives.xmlSyntax = true;
            directives.extendsClass = value;
        } else if (name.equals("autoFlush")) {
            // directives.deferredSyntax is the already-set marker for autoFlush; unlike the other
            // booleans, only "true" enables it.
            if (directives.deferredSyntax) {
                throw new JSPCompilationException("Cannot set the autoFlush attribute twice in a page", page, -1);
            }
            directives.deferredSyntax = true;
            directives.autoFlush = "true".equalsIgnoreCase(value);
        } else {
            // Only info is left as a valid name, so any other name is reported as an unknown page
            // attribute.
            if (!name.equals("info")) {
                throw new JSPCompilationException("Unknown <%@ page ... %> tag attribute: " + name, page, -1);
            }
            if (directives.includePrelude) {
                throw new JSPCompilationException("Cannot set the info attribute twice in a page", page, -1);
            }
            directives.includePrelude = true;
            directives.info = value;
        }
    }

    /**
     * Supplies the null ConfigNode passed as the location wherever a JSPCompilationException or
     * tag-library registration needs one.
     */
    private ConfigNode noLocation() {
        return null;
    }

    /**
     * Keeps the compiler and the byte array as given, without copying, so the bytes must stay
     * unchanged until getLibrary has run.
     */
    public JspViewParser(JspPageCompiler compiler, byte[] document) {
        this.page = compiler;
        this.xmlBytes = document;
    }
}
