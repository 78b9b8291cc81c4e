/*
 * Holds the metadata of a dependent persistent class taken from a deployment descriptor: its class
 * name, name, container-managed fields, primary-key fields and queries. The Node constructor
 * parses a dependent element and moves each field named by a pk-field tag out of the cmp field
 * list into the primary-key list. loadMapping then reads a dependent-deployment element and passes
 * each mapping to the field with the same name. writeXml and writeDeployment write both elements
 * back. getProperties loads the class through the package's class loader and caches its bean
 * properties, which isEjbMethod uses to match accessors to mapped fields.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.EntityMetaData;
import com.dorbevel.QueryDescriptor;
import com.dorbevel.XmlWritable;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Dependent extends AbstractDescribable implements  
      XmlWritable, EntityMetaData {
    /**
     * Cached bean properties of the dependent class; null until getProperties first succeeds.
     */
    protected PropertyDescriptor[] properties;

    public String getClassName() {
        return className;
    }

    /**
     * Writes one dependent element, starting each line with the given prefix and putting children
     * one tab deeper, in this order: description, class, name, key fields, cmp fields, pk-field
     * names, queries.
     */
    public void writeXml(PrintWriter printWriter, String string) throws IOException {
        printWriter.println(string + "<dependent>");

        if (getDescription() != null) {
            printWriter.println(string + "\t<description>" +
                    XMLUtils.escapeXml(getDescription()) + "</description>");
        }

        printWriter.println(string + "\t<dependent-class>"
                + XMLUtils.escapeXml(className) + "</dependent-class>");

        printWriter.println(string + "\t<dependent-name>"
                + XMLUtils.escapeXml(getName6()) + "</dependent-name>");

        // field names starting with '[' are generated primary key fields
        if (primaryKeyFields != null &&
            (primaryKeyFields.size() != 1 ||
             !((ContainerManagedField)primaryKeyFields.get(0)).getName6().startsWith("["))
        ) {
            // Key fields are written unless the list holds exactly one generated field. For
            // example, a lone "[primary-key]" field is skipped, but a list of two fields where one
            // is generated writes both.
            XMLUtils.writeElements(primaryKeyFields, printWriter, string + '\t');
        }

        if (fields != null) {
            XMLUtils.writeElements(fields, printWriter, string + '\t');
        }
        if (primaryKeyFields != null) {
            // Each pk-field tag names a non-generated key field, so the Node constructor can move
            // that field back into the key list when the output is read again.
            for(int x=0;x<primaryKeyFields.size();x++) {
                ContainerManagedField cmpField = (ContainerManagedField) primaryKeyFields
                        .get(x);

                if (cmpField.getName6().startsWith("[")) {
                    continue;
                }

                printWriter.println(string + "\t<pk-field>"
                        + XMLUtils.escapeXml(cmpField.getName6())
                        + "</pk-field>");
            }
        }

        if (queries != null) {
            XMLUtils.writeElements(queries, printWriter, string + '\t');
        }

        printWriter.println(string + "</dependent>");
    }

    public void setClassName( String className ) {
        this.className = className;
    }

    public void addField(ContainerManagedField cmpField) {
        // No duplicate check is made; if two fields share a name, findRelatedField returns the one
        // added first.
        fields.add(cmpField);
    }
    public Set getCmpFieldNames() {
        // The new HashSet holds the ContainerManagedField objects from the list, not strings, and
        // changing it leaves the fields list unchanged.
        return new HashSet( fields == null ? Collections.EMPTY_LIST : fields );
    }
    public ClassLoader getClassLoader() {
        return null;
    }
    /**
     * Linear search by exact name, first in the cmp fields and then in the key fields, so a name
     * found in both lists gives the cmp field. sourceMetaData is not used, and null means no field
     * has that name.
     */
    public ContainerManagedField findRelatedField( String name, EntityMetaData sourceMetaData ) {
        for(Iterator i = fields.iterator();i.hasNext();) {
            ContainerManagedField f = (ContainerManagedField) i.next();
            
            if ( f.getName6().equals(name) ) {
                return f;
            }
        }
        if ( primaryKeyFields != null ) {
            for(Iterator i = primaryKeyFields.iterator();i.hasNext();) {
                ContainerManagedField f = (ContainerManagedField) i.next();
                
                if ( f.getName6().equals(name) ) {
                    return f;
                }
            }
        }
        return null;
    }
    public String getBeanName() {
        return null;
    }
    public String toString() {
        return "dependent "+getName6() + " (" + getClassName() +')';
    }
    
    /**
     * Reads the data-source and table attributes, then walks the child nodes. A primkey-mapping
     * child goes to loadPrimaryKeyMapping. A cmp-field-mapping child is matched by name to an
     * existing field, and one that has no name or no matching field is skipped. Any other child is
     * ignored.
     */
    public void loadMapping( Node dependentDeploymentElement ) throws InstantiationException {
        dataSourceName =  XMLUtils.getAttribute(dependentDeploymentElement,"data-source");
        tableName = XMLUtils.getAttribute( dependentDeploymentElement,"table");
        
        NodeList nl = dependentDeploymentElement.getChildNodes();
        for ( int x=0;nl != null && x < nl.getLength();x++) {
            Node n = nl.item(x);
            String localName = n.getNodeName();
            
            if (XMLUtils.isCommentName(localName)) continue;
            
            if ( localName.equals("primkey-mapping")
            ) {
                loadPrimaryKeyMapping(n, getPackage());               
            }
            else if ( localName.equals("cmp-field-mapping") ) {
                String name = XMLUtils.getAttribute( n, "name" );
                if ( name == null ) {
                    continue;
                }
                ContainerManagedField f = findRelatedField(name, this);
                if ( f == null ) {
                    continue;
                }
                f.readMappingXml( n, getPackage() );
            }            
        }
    }
    public void writeDeployment(
            PrintWriter printWriter,
            String string ) throws IOException {
        // Writes the dependent-deployment element that loadMapping reads: the name attribute
        // always, the table and data-source attributes only when set, then a primkey-mapping with
        // a composite key field, then each cmp field's mapping.
        printWriter.print( string + "<dependent-deployment");
        printWriter.print( " name=\"" +XMLUtils.escapeXml( getName6() ) + '"');
        if (tableName != null) {
            printWriter.print( " table=\"" + XMLUtils.escapeXml( tableName ) + '"');
        }
        if (dataSourceName != null) {
            printWriter.print( " data-source=\"" + XMLUtils.escapeXml( dataSourceName ) + '"');
        }
        printWriter.println( ">");   
        printWriter.println( string + "\t<primkey-mapping>");
        // getManagedField builds a new composite field on each call, so nothing written here is
        // kept on this object.
        getManagedField().writeMappingXml( printWriter, string + "\t\t");
        printWriter.println( string + "\t</primkey-mapping>");
        if (fields!= null) {
            for ( Iterator i = fields.iterator();i.hasNext();) {
                ContainerManagedField f = (ContainerManagedField) i.next();
                f.writeMappingXml(printWriter, string+('\t'));
            }
        }
        printWriter.println( string + "</dependent-deployment>");
    }
    
    /**
     * Applies each named cmp-field-mapping child to a field found by findRelatedField, reading it
     * with pkg. A name starting with '[' creates a generated "[primary-key]" field instead, which
     * is read with the dependent's own package.
     */
    public void loadPrimaryKeyMapping(Node primaryKeyMapping, EJBPackage pkg) throws InstantiationException {
        NodeList nl = primaryKeyMapping.getChildNodes();
        for ( int x = 0; nl != null && x < nl.getLength(); x++ ) { 
            Node n = nl.item(x);
            String nodeName = n.getNodeName();
            ContainerManagedField f = null;
            
            if (XMLUtils.isCommentName(nodeName)) {
                continue;
            }
            
            if ( nodeName.equals("cmp-field-mapping") ) {
                String name = XMLUtils.getAttribute( n, "name" );
                if ( name == null ) {
                    continue;
                }
                
                if ( name.startsWith("[") ) {
                    // A generated field is added only while the key list is empty. For example, if
                    // pk-field tags already filled the list, or an earlier "[...]" mapping added
                    // one, the mapping is dropped.
                    if ( primaryKeyFields.isEmpty() ) {
                        
                        f = new ContainerManagedField( null,this,"[primary-key]");
                        f.readMappingXml(n, ejbPackage);
                        
                        primaryKeyFields.add(f);
                    }
                }
                else {
                    f = findRelatedField(name, this);
                    if ( f == null ) {
                        continue;
                    }
                    f.readMappingXml( n, pkg);
                }
            }
        }
    }
    public EJBPackage getPackage() {
        return ejbPackage;
    }

    /**
     * Supplies the class loader that getProperties uses.
     */
    private EJBPackage ejbPackage;
    private String className;
    private List primaryKeyFields;
    private List fields;
    private String tableName;
    private String dataSourceName;
    private boolean cmpUsed;
    /**
     * Created by the first addQuery call and null until then, which is why writeXml checks it.
     */
    private List queries;
    
    /**
     * Both constructors call this first, so the key and cmp lists exist before any parsing adds to
     * them.
     */
    private final void initLists() {        
        primaryKeyFields = new ArrayList();
        fields = new ArrayList();
    }
    
    public Dependent(EJBPackage ejbPackage, String className) {
        initLists();
        this.ejbPackage = ejbPackage;
        this.className = className;
    }
    
    public void setCmpUsed(boolean b) {
        this.cmpUsed = b;        
    }
    public boolean isCmpUsed() {
        return cmpUsed;
    }
    public void addQuery( QueryDescriptor descriptor ) {
        if ( queries == null ) {
            queries = new ArrayList();
        }
        queries.add(descriptor);
    }
    public ContainerManagedField getManagedField() {
        // Wraps the key fields in a new "[composite-primary-key]" field. The TreeSet sorts them by
        // natural ordering, drops any that compare equal, and throws ClassCastException if the
        // elements are not Comparable.
        ContainerManagedField field = new ContainerManagedField( null, this, "[composite-primary-key]" );
        field.setPropertyFields(new TreeSet(primaryKeyFields));
        return field;
    }    
    /**
     * The class is loaded with initialization through the package's class loader and stored in
     * type, and its properties are stored in properties. ClassNotFoundException is rethrown as
     * IntrospectionException. If loading or introspection fails, properties stays null and the
     * next call tries again.
     */
    public PropertyDescriptor[] getProperties() throws IntrospectionException {
        if ( properties == null ) {
            try {
                if ( type == null ) type = Class.forName(className, true, ejbPackage.getClassLoader4());
            } catch (ClassNotFoundException e) {
                throw new IntrospectionException("dependent class " + className + " not found");
            }
            properties = Introspector.getBeanInfo(type).getPropertyDescriptors();                            
        }
        return properties;
    }
    private Class type;
    
    /**
     * Returns true when the method is the getter or setter of a bean property whose name matches a
     * field in either list. For example, if the read method of property "price" is getPrice and a
     * cmp field is named "price", it returns true. The loop stops at the first match.
     */
    public boolean isEjbMethod(Method method) throws IntrospectionException {
        PropertyDescriptor[] descriptors = getProperties();
        boolean found = false;
        for (int x=0;x<descriptors.length;x++) {
            PropertyDescriptor prop = descriptors[x];
            if ( prop.getReadMethod() != null && prop.getReadMethod().equals(method) ) {
                found = (findRelatedField(prop.getName(), this) != null);
                if ( found ) break;
            }
            if ( prop.getWriteMethod() != null && prop.getWriteMethod().equals(method) ) {
                found = (findRelatedField(prop.getName(), this) != null);
                if ( found ) break;
            }            
        }        
        return found;
    }

    public DatabaseSchema getDatabaseSchema() {
        return null;
    }

    /**
     * Reads child elements by name and ignores any other node. cmp-field entries are built with no
     * package or owner. pk-field names are only collected during the loop and resolved afterwards,
     * because a pk-field tag may come before its cmp-field. The class and name checks run last.
     */
    public Dependent(EJBPackage ejbPackage, Node dependent) throws InstantiationException {
        initLists();
        this.ejbPackage = ejbPackage;
        List primaryKeys=null;

        NodeList nl = dependent.getChildNodes();
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                String localName = n.getNodeName();
                if (localName.equals("description")) {
                    setDescription(XMLUtils.getStringValue(n));
                }
                else if (localName.equals("dependent-class")) {
                    setClassName(XMLUtils.getStringValue(n));
                }
                else if (localName.equals("dependent-name")) {
                    setName(XMLUtils.getStringValue(n));
                }
                else if (localName.equals("cmp-field")) {
                    addField(new ContainerManagedField(null,null,n));
                }
                else if (localName.equals("pk-field")) {
                    String fieldName = XMLUtils.getStringValue(n);
                    if (primaryKeys == null) {
                        primaryKeys = new ArrayList();
                    }
                    primaryKeys.add(fieldName);
                }
                else if ( localName.equals("query")) {
                    addQuery(new QueryDescriptor(n));
                }
            }
        }

        // move each named primary key field from the cmp fields to the primary key fields
        for (int x = 0; primaryKeys != null && x < primaryKeys.size(); x++) {
            ContainerManagedField primaryKeyField = findRelatedField((String)primaryKeys.get(x), this);
            if ( fields != null ) {
                for (int z=0;z< fields.size();z++ ) {
                    // The comparison is by identity, so only the resolved object is removed. When
                    // the name has no match, primaryKeyField is null, nothing is removed, and the
                    // check below throws.
                    if ( fields.get(z) == primaryKeyField ) {
                        fields.remove(z);
                        break;
                    }
                }
            }
            if (primaryKeyField == null) {
                throw new InvalidEJBAssemblyException("primkey-field '" + primaryKeys.get(x) + "' has no matching cmp-field", "10.8.1");
            }
            primaryKeyFields.add(primaryKeyField);
        }

        // This check runs after the whole element is read, so a dependent-class tag anywhere among
        // the children satisfies it.
        if (className == null) {
            throw new InstantiationException( "dependent tag with missing dependent-class subtag");
        }
        if (getName6() == null) {
            throw new InstantiationException( "dependent tag with missing dependent-name subtag");
        }
    }
}
