/*
 * Holds the method descriptors of an exclude-list element, read from a DOM node and written back
 * as XML. The constructor walks the node's children, keeping a description and passing each method
 * child through addMethod. writeXml then emits the description followed by the methods in the
 * order they were added.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcludeList  extends AbstractDescribable implements XmlWritable{
    /**
     * Created lazily on the first addMethod and stays null until then.
     */
    private List methods;

    public void addMethod(MethodDescriptor m){
	if(methods == null)
	    methods = new ArrayList();
	methods.add(m);
    }

    public List getMethods(){
	// With no methods added, a shared empty list is returned, so callers need no null check.
	return (methods == null? Collections.EMPTY_LIST : methods);
    }

    public void writeXml(PrintWriter out, String indent) throws IOException{
	out.println(indent + "<exclude-list>");
	if(getDescription() != null){
	    out.println(indent
			+ '\t'
			+ "<description>"
			+ XMLUtils.escapeXml(getDescription())
			+ "</description>");
	}

	// With no methods, only the optional description is written inside the element.
	if(methods != null){
	    XMLUtils.writeElements(methods,
				   out,
				   indent + '\t');
	}

	out.println(indent + "</exclude-list>");
    }

    public ExcludeList(Node node) throws InstantiationException{
	NodeList nl = node.getChildNodes();
	if(nl != null){
	    for(int i = 0; i < nl.getLength(); i++){
		Node n = nl.item(i);
		String name = n.getNodeName();
		if(XMLUtils.isCommentName(name)){
		    // comments are skipped
		}else if(name.equals("description")){
		    setDescription(XMLUtils.getStringValue(n));
		}else if(name.equals("method")){
		    addMethod(new MethodDescriptor(n));
		}else{
		    // Any other child name stops parsing, so a "foo" child gives "Unknown exclude-list
		    // subtag: 'foo'".
		    throw new InstantiationException("Unknown exclude-list subtag: '" + name +"'");
		}
	    }
	}
    }
}
