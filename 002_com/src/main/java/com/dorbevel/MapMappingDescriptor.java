/*
 * Describes a map-valued CMP relationship stored in its own table, adding a key column mapping to
 * the primary-key and value mappings of AbstractRelationshipMapping. The key field is created in
 * prepareMapping, so that call must come before writeXml, which needs it. getKeyMapping returns
 * null until then.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class MapMappingDescriptor extends AbstractRelationshipMapping {

	public String getRoleName() {
		return descriptor.getName();
	}

	public MapMappingDescriptor(CmpField ownerField) {
		// Both constructors pass mapping type 6 to the superclass.
		super(ownerField, 6);
	}

	public MapMappingDescriptor(Node mappingNode,
		CmpField ownerField, EjbJarDescriptor descriptor) throws InstantiationException {

		super(mappingNode, ownerField, 6, descriptor);
	}

	protected String keyTypeName;

	public void setKeyTypeName(String typeName) {
		keyTypeName=typeName;
	}

	protected CmpField keyMapping;

	public void prepareMapping(
		CmpField pkField,
		DeploymentLookup lookup,
		DatabaseSchema schema,
		Class ownerTypeClass)
		throws InstantiationException {

		// The key field, named key and owned by the same bean, is created only once. keyTypeName
		// defaults to java.lang.Object if it is unset at that moment.
		if(keyMapping==null) {

			keyMapping=new CmpField(null, ownerField.getOwnerRef(), "key");
			if(keyTypeName==null)
			keyTypeName="java.lang.Object";
		}

		super.prepareMapping(pkField, lookup, schema, ownerTypeClass);

		try {
			// The key class is loaded and initialized through the owner bean's class loader.
			// keyTypeName is read on every call, so a type set after the first call applies to
			// later ones.
			keyMapping.initialize(lookup, null, Class.forName(keyTypeName, true, ownerField.getOwnerRef().getClassLoader()));
		} catch(ClassNotFoundException cnfe) {
			throw new InstantiationException("Bean-type '"+valueTypeName+"' used in or-mapping not found");
		}
	}

	public void writeXml(PrintWriter out, String ind) throws IOException {

		out.println(ind+"<map-mapping table=\""+XMLUtils.escape(getName4())+"\">");

		out.println(ind+"\t<primkey-mapping>");
		primaryKeyField.writeMapping(out, ind+"\t\t");
		out.println(ind+"\t</primkey-mapping>");

		out.println(ind+"\t<map-key-mapping type=\""+XMLUtils.escape(keyTypeName)+"\">");
		keyMapping.writeMapping(out, ind+"\t\t");
		out.println(ind+"\t</map-key-mapping>");

		out.print(ind + "\t<value-mapping type=\"" + XMLUtils.escape(valueTypeName) + '"');
		// Types 6 and 7 write the attribute only for a mutable value (immutable="false"); other
		// types write it only when immutable. Each type thus omits its own default.
		if (getMappingType() == 6
						|| getMappingType() == 7) 
			{
			if (!isImmutable()) 
				out.print(" immutable=\"false\"");
			} 
		else 
			{
			if (isImmutable()) 
				out.print(" immutable=\"true\"");
			}
		out.println(">");
		valueField.writeMapping(out, ind + "\t\t");
		out.println(ind + "\t</value-mapping>");
		out.println(ind + "</map-mapping>");
	}

	public CmpField getKeyMapping() {
		return keyMapping;
	}
}
