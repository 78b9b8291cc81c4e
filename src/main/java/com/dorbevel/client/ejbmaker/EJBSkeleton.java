/*
 * Holds one bean's description and turns it into Java source text and deployment-descriptor XML.
 * The description is a dotted class name, an optional description, an entity flag and an ordered
 * list of EJBProperty objects. Every generator walks the same property list in order: properties
 * flagged as primary key supply the create parameters, the key-class fields and equals/hashCode,
 * and the gettable and settable flags decide which accessors appear. Package name, simple name and
 * key class name are all derived from name on each call, so setName affects every later output.
 * Instances start empty, from createSkeleton with one default key property, or from a DOM element.
 */
package com.dorbevel.client.ejbmaker;

import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBSkeleton implements Serializable, XmlWritable
{

    /**
     * Set only by the constructor; chooses entity output (EntityBean class, context field,
     * lifecycle and create methods) over an abstract class with a deepCopy declaration.
     */
    protected boolean   entity;
    /**
     * Dotted class name: the part before the last dot is the package, the rest is the simple name;
     * it must be set before any generator or name helper runs.
     */
    protected String    name;
    protected String    description;
    /**
     * Raw list whose elements are all cast to EJBProperty; its order fixes the order of generated
     * fields, accessors and parameters.
     */
    protected List      properties;

    public int getPropertyCount()
    {
        return properties.size();
    }

    public boolean isEntity()
    {
        return entity;
    }

    /**
     * The index must lie in 0..getPropertyCount()-1, otherwise the list throws
     * IndexOutOfBoundsException.
     */
    public EJBProperty getProperty(int i)
    {
        return (EJBProperty)properties.get(i);
    }

    public void addProperty(EJBProperty newProperty)
    {
        this.properties.add(newProperty);
    }

    /**
     * lineSeparator is used only between a declaration header and its opening brace, while every
     * other break is a fixed "\n"; passing " " keeps braces on the header line. beanIsAbstract
     * swaps public fields and accessor bodies for abstract accessor declarations.
     */
    public String generateBeanSource(String lineSeparator, boolean beanIsAbstract)
    {
        String newline = "\n";

        StringBuffer buffer = new StringBuffer();

        String packageName = getPackageName();

        // A name without a dot has no package, so no package statement is written.
        if(packageName != null)
            buffer.append("package "+packageName+";"+newline+newline);

        if(entity)
            buffer.append("import javax.ejb.*;" + newline + newline);

        // The entity class name is the simple name plus "EJB", the same suffix getEjbClassName
        // adds; non-entity classes are always declared abstract, whatever beanIsAbstract says.
        if (entity)
            buffer.append("public "
                          + (beanIsAbstract ? "abstract " : "")
                          + "class "
                          + getSimpleClassName()
                          + "EJB implements EntityBean"
                          + lineSeparator);
        else
            buffer.append("public abstract class "
                          + getSimpleClassName()
                          + lineSeparator);

        buffer.append("{"+newline);

        if (entity)
            buffer.append("\tprotected EntityContext context;"+newline+newline);

        // In concrete mode each property becomes a public field with a simplified type name, and
        // the accessor bodies below read and write these fields.
        if(!beanIsAbstract)
        {
            // output instance variables in the bean as well
            for(int x=0;x<properties.size();x++)
            {
                EJBProperty theProperty = (EJBProperty)properties.get(x);
                buffer.append("\tpublic "+toSimpleTypeName(theProperty.getType())+" "+theProperty.getName()+";"+newline);
            }
            buffer.append(newline);
        }

        /*
          Now generate the methods to get and set the properties
        */

        boolean firstProperty = true;
        // firstProperty records whether any accessor has been written yet, so concrete methods are
        // separated by blank lines with none before the first; abstract declarations are packed
        // with no blank lines.
        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);
            String name = theProperty.getName();
            if (theProperty.isGettable())
            {
                if (!firstProperty && !beanIsAbstract)
                    buffer.append(newline);
                firstProperty = false;

                // The accessor name capitalises the first character, so property "id" gives getId;
                // an empty property name would make charAt(0) throw.
                buffer.append(
                    "\tpublic "
                    + (beanIsAbstract ? "abstract " : "")
                    + theProperty.getType()
                    + " get"
                    + Character.toUpperCase(name.charAt(0))
                    + name.substring(1)
                    + "()");

                if(beanIsAbstract)
                    buffer.append(";"+newline);
                else
                    buffer.append(lineSeparator
                                  + "\t{"+newline
                                  + "\t\treturn "+ name+";"+newline
                                  + "\t}"+newline);
            }

            // Abstract beans get a setter for every property, even a non-settable one such as the
            // default "id" key from createSkeleton; concrete beans get one only when the property
            // is settable.
            if (theProperty.isSettable() || beanIsAbstract)
            {
                if (!firstProperty && !beanIsAbstract)
                    buffer.append(newline);
                firstProperty = false;

                buffer.append("\tpublic "
                              + (beanIsAbstract ? "abstract " : "")
                              + "void set"
                              + Character.toUpperCase(name.charAt(0))
                              + name.substring(1)
                              + '('
                              + theProperty.getType()
                              + " value)");

                if (beanIsAbstract)
                    buffer.append(";" + newline);
                else
                    buffer.append(lineSeparator+
                                  "\t{"+newline+
                                  "\t\tthis."+name+" = value;"+newline+
                                  "\t}"+
                                  newline);
            }
        }

        // The lifecycle methods have empty bodies, except the context pair, which store and clear
        // the context field declared above.
        if (entity)
        {
            /*
              Now generate the "ejb" methods needed for an entity bean
              */
            buffer.append(
                newline
                + "\tpublic void ejbLoad()" + lineSeparator + "\t{"+newline + "\t}"+newline + newline
                + "\tpublic void ejbStore()" + lineSeparator + "\t{"+newline + "\t}" + newline + newline
                + "\tpublic void ejbActivate()" + lineSeparator + "\t{"+newline + "\t}" + newline + newline
                + "\tpublic void ejbPassivate()" + lineSeparator + "\t{" + newline + "\t}" + newline + newline
                + "\tpublic void ejbRemove()" + lineSeparator + "\t{" + newline + "\t}"+newline + newline
                + "\tpublic void setEntityContext(EntityContext context)" + lineSeparator + "\t{" + newline + "\t\tthis.context = context;" + newline + "\t}" + newline + newline
                + "\tpublic void unsetEntityContext()" + lineSeparator + "\t{" + newline + "\t\tthis.context = null;" + newline + "\t}" + newline + newline
                );


            // ejbCreate's return type is the key class name passed through
            // ReflectionCodeUtils.wrapperClassName and then simplified; its parameters come from
            // appendCreateParams, which ejbPostCreate reuses so that both signatures match.
            buffer.append("\tpublic "+toSimpleTypeName(ReflectionCodeUtils.wrapperClassName(getPrimaryKeyClassName()))+" ejbCreate(");
            appendCreateParams(buffer,properties);
            buffer.append(")" + " throws CreateException" + lineSeparator + "\t{"+newline);

            for(int x=0;x<properties.size();x++)
            {
                EJBProperty theProperty = (EJBProperty)properties.get(x);
                if(!theProperty.isPrimaryKey())
                    continue;

                // A concrete bean assigns the field directly; an abstract bean calls the generated
                // setter, which in abstract mode exists for every property.
                if(!beanIsAbstract)
                {
                    buffer.append("\t\tthis."+theProperty.getName()+" = "+
                                  theProperty.getName()+";"+newline);
                }
                else
                {
                    buffer.append("\t\tthis.set"+
                                  Character.toUpperCase(theProperty.getName().charAt(0))+
                                  theProperty.getName().substring(1)+"("+
                                  theProperty.getName()+");"+newline);
                }
            }

            buffer.append("\t\treturn null; // Return null when using CMP"+newline);
            buffer.append("\t}"+newline+newline);

            buffer.append("\tpublic void ejbPostCreate(");
            appendCreateParams(buffer,properties);
            buffer.append(")" + lineSeparator
                          + "\t{"+newline
                          + "\t}"+newline);
        }
        else
        {
            // Non-entity classes declare an abstract deepCopy that returns their own simple type.
            buffer.append("\tpublic abstract "+getSimpleClassName()+" deepCopy();"+newline);
        }

        buffer.append('}'+newline);

        return buffer.toString();
    }

    /**
     * Writes "Type name" for each primary-key property in list order, comma separated; for example
     * keys id (long) and code (java.lang.String) give "long id, String code". It writes nothing
     * when there are no keys.
     */
    protected void appendCreateParams(StringBuffer buffer, List properties)
    {
        boolean firstProperty = true;

        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);

            if(!theProperty.isPrimaryKey())
                continue;

            if(!firstProperty)
                buffer.append(", ");

            firstProperty = false;

            buffer.append(toSimpleTypeName(theProperty.getType())+' '+theProperty.getName());
        }
    }

    /**
     * The remote interface is named after the simple class name and extends EJBObject; every
     * accessor throws RemoteException. Unlike the bean, it declares setters only for settable
     * properties and uses "\n" for all breaks.
     */
    public String generateRemoteSource()
    {
        StringBuffer buffer = new StringBuffer();

        String packageName = getPackageName();

        if(packageName != null)
            buffer.append("package "+packageName+";"+newline+newline);

        buffer.append("import java.rmi.RemoteException;"+newline+
                      "import javax.ejb.*;"+newline+newline+
                      "public interface "+getSimpleClassName()+" extends EJBObject"+newline+
                      '{'+newline);

        // Create the "getter" and "setter" methods defaults
        boolean firstProperty = true;
        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);
            String name = theProperty.getName();
            if(theProperty.isGettable())
            {
                if(!firstProperty)
                    buffer.append(newline);

                firstProperty = false;
                buffer.append("\tpublic "+theProperty.getType()+" get"+Character.toUpperCase(name.charAt(0))+name.substring(1)+"() throws RemoteException;"+newline);
            }
            if(theProperty.isSettable())
            {
                if(!firstProperty)
                    buffer.append(newline);

                firstProperty = false;
                buffer.append("\tpublic void set"+Character.toUpperCase(name.charAt(0))+
                              name.substring(1)+'('+theProperty.getType()+
                              " value) throws RemoteException;"+newline);
            }
        }
        buffer.append('}'+newline);

        return buffer.toString();
    }

    /**
     * The home interface is the simple name plus "Home". create's parameters are built inline in
     * the same form appendCreateParams uses. Its return type is name run through toSimpleTypeName,
     * which drops the package because that package is the bean's own: "shop.Order" becomes
     * "Order".
     */
    public String generateHomeSource()
    {
        StringBuffer buffer = new StringBuffer();

        String packageName = getPackageName();

        if(packageName != null)
            buffer.append("package "+packageName+";"+newline+newline);

        buffer.append("import javax.ejb.*;"+newline+
                      "import java.rmi.RemoteException;"+newline+newline+
                      "public interface "+getSimpleClassName()+"Home"+" extends EJBHome"+newline+
                      '{'+newline);

        buffer.append("\tpublic "+toSimpleTypeName(getName())+" create(");

        boolean firstProperty = true;

        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);
            if(!theProperty.isPrimaryKey())
                continue;

            if(!firstProperty)
                buffer.append(", ");

            firstProperty = false;
            buffer.append(toSimpleTypeName(theProperty.getType())+' '+
                          theProperty.getName());
        }

        buffer.append(") throws CreateException, RemoteException;"+newline+newline);

        // The finder's key type follows the same wrapperClassName-then-simplify path as
        // ejbCreate's return type.
        buffer.append("\tpublic "+toSimpleTypeName(getName())+" findByPrimaryKey("+toSimpleTypeName(ReflectionCodeUtils.wrapperClassName(getPrimaryKeyClassName()))+" key) throws RemoteException, FinderException;"+newline);

        buffer.append('}'+newline);

        return buffer.toString();
    }

    /**
     * Produces the key class, named simple name plus "ID". It has a public field per key property,
     * a no-arg constructor, a constructor taking all key properties, and hashCode/equals
     * expressions built by ReflectionCodeUtils.
     */
    public String generatePrimaryKeySource(String lineSeparator)
    {
        StringBuffer buffer = new StringBuffer();

        String packageName = getPackageName();

        if(packageName != null)
            buffer.append("package "+packageName+";"+newline+newline);

        buffer.append("import javax.ejb.*;"+newline+newline+
                      "public class "+getSimpleClassName()+
                      "ID implements java.io.Serializable"+newline+
                      '{'+newline);

        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);
            if(!theProperty.isPrimaryKey())
                continue;
            buffer.append("\tpublic "+toSimpleTypeName(theProperty.getType())+' '+theProperty.getName()+";"+newline);
        }

        buffer.append(newline+
                      "\tpublic "+getPrimaryKeySimpleName()+"()"+lineSeparator+
                      "\t{"+newline+
                      "\t}"+newline+newline);

        buffer.append("\tpublic "+getPrimaryKeySimpleName()+'(');

        boolean firstProperty = true;

        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);

            if(!theProperty.isPrimaryKey())
                continue;

            if(!firstProperty)
                buffer.append(", ");

            firstProperty = false;
            buffer.append(toSimpleTypeName(theProperty.getType())+' '+
                          theProperty.getName());
        }

        buffer.append(")" + lineSeparator + "\t{"+newline);

        // This local list shadows the field and collects only the key properties, so the name and
        // type arrays below are sized to the key count; this.properties still refers to the field.
        List properties = new ArrayList();

        for(int x=0;x<this.properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)this.properties.get(x);
            if(!theProperty.isPrimaryKey())
                continue;
            properties.add(theProperty);
            buffer.append("\t\tthis."+theProperty.getName()+" = "+
                          theProperty.getName()+";"+newline);
        }

        // Now generate the equals and hashCode methods
        String[]            propertyArray = new String[properties.size()];
        Class[]             typeArray = new Class[properties.size()];

        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);
            propertyArray[x] = theProperty.getName();
            try
            {
                // Types are resolved through this class's loader; a type that cannot be resolved
                // leaves its array slot null and generation carries on.
                typeArray[x] = ReflectionCodeUtils.classForPrimitiveOrName(theProperty.getType(), getClass().getClassLoader());
            }
            catch(ClassNotFoundException cnfe)
            {
            }
        }

        buffer.append("\t}"+newline+newline);
        buffer.append(
            "\tpublic int hashCode()"+lineSeparator+
            "\t{"+newline);
        // Field references are prefixed with "this." here and with "this." / "otherID." in equals,
        // matching the variable declared in the generated equals.
        buffer.append("\t\treturn "+ReflectionCodeUtils.hashCodeExpression("this.", propertyArray, typeArray));
        buffer.append(";"+newline+"\t}"+newline+newline);
        buffer.append(
            "\tpublic boolean equals(Object other)"+lineSeparator+
            "\t{"+newline+
            "\t\tif(!(other instanceof "+toSimpleTypeName(getPrimaryKeyClassName())+
            ")) return false;"+newline+
            "\t\t"+getPrimaryKeySimpleName()+" otherID = ("+
            toSimpleTypeName(getPrimaryKeyClassName())+")other;"+newline+
            "\t\treturn "+
            ReflectionCodeUtils.equalityCondition("this.", "otherID.", propertyArray, typeArray));
        buffer.append(
            ";"+newline+"\t}"+newline);

        buffer.append('}'+newline);

        return buffer.toString();
    }

    public String getName()
    {
        return name;
    }

    public String getEjbClassName()
    {
        return name + "EJB";
    }

    /**
     * With exactly one key property this is that property's type, for example "long"; with none or
     * several it is name plus "ID", for example "shop.OrderID", the class generatePrimaryKeySource
     * writes.
     */
    public String getPrimaryKeyClassName()
    {
        EJBProperty prop = findPrimaryKeyProperty();
        if(prop != null)
            return prop.getType();

        return name + "ID";
    }

    /**
     * For a generated key class the package is dropped: "shop.OrderID" becomes "OrderID". With no
     * dot, lastIndexOf gives -1, so substring(0) keeps the whole string.
     */
    public String getPrimaryKeySimpleName()
    {
        EJBProperty prop = findPrimaryKeyProperty();
        if(prop != null)
            return prop.getType();

        return getPrimaryKeyClassName().substring(getPrimaryKeyClassName().lastIndexOf('.')+1);
    }

    /**
     * Returns the single key property, or null when none is flagged or when a second one is found;
     * the scan stops at that second key.
     */
    protected EJBProperty findPrimaryKeyProperty()
    {
        EJBProperty foundProperty = null;

        for(int x=0;x<properties.size();x++)
        {
            EJBProperty prop = (EJBProperty)properties.get(x);
            if(prop.isPrimaryKey())
            {
                if(foundProperty != null)
                    return null; // only one can be the "primary key" if this is the second we have to create our own
                foundProperty = prop;
            }
        }
        return foundProperty;
    }

    public String getHomeName()
    {
        return name + "Home";
    }

    public void setName(String newValue)
    {
        this.name = newValue;
    }

    public String toString()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String newVal)
    {
        description = newVal;
    }

    private static final String newline = "\n";

    /**
     * Entity beans start with a non-settable key property "id" of type long; other beans start
     * with a non-settable key property "field" of type java.lang.String.
     */
    public static EJBSkeleton createSkeleton(String className, boolean entity)
    {
        EJBSkeleton bean = new EJBSkeleton(entity);
        bean.setName(className);
        EJBProperty prop = new EJBProperty(entity ? "id" : "field", entity ? "long" : "java.lang.String");
        prop.setSettable(false);
        prop.setPrimaryKey(true);
        bean.addProperty(prop);
        return bean;
    }

    /**
     * The entity flag comes from the argument, not the element. Only direct children are examined:
     * a later "description" child overwrites an earlier one, each "cmp-field-skeleton" child
     * becomes a property in document order, and other nodes such as whitespace text are ignored.
     */
    public EJBSkeleton(Node skeletonElement, boolean entity)
    {
        this(entity);
        this.name = XMLUtils.getAttribute(skeletonElement, "name");

        NodeList list = skeletonElement.getChildNodes();

        if(list == null)
            return;

        for(int x=0;x<list.getLength();x++)
        {
            Node theNode = list.item(x);
            String nodeName = theNode.getNodeName();

            if(nodeName.equals("description"))
                description = XMLUtils.getStringValue(theNode);
            else if(nodeName.equals("cmp-field-skeleton"))
                addProperty(new EJBProperty(theNode));
        }
    }

    /**
     * Every constructor goes through this one, so properties is never null after construction.
     */
    public EJBSkeleton(boolean entity)
    {
        initProperties();
        this.entity = entity;
    }

    /**
     * "shop.Order" gives "Order"; a name with no dot is returned unchanged.
     */
    public String getSimpleClassName()
    {
        int pos = name.lastIndexOf('.');

        if(pos < 0)
            return name;

        return name.substring(pos+1);
    }

    /**
     * "shop.Order" gives "shop"; with no dot the result is null, which the generators treat as no
     * package statement.
     */
    public String getPackageName()
    {
        int pos = name.lastIndexOf('.');

        if(pos < 0)
            return null;

        return name.substring(0, pos);
    }

    /**
     * Removes the first list element that List.remove(Object) matches against prop; the list is
     * unchanged if nothing matches.
     */
    public void removeProperty(EJBProperty prop)
    {
        properties.remove(prop);
    }

    /**
     * The package is stripped only for java.lang or the bean's own package. For bean "shop.Order",
     * "java.lang.String" gives "String" and "shop.Item" gives "Item", but "java.util.Date" stays
     * whole. Names with no dot, or a dot only at index 0, such as "long", are returned unchanged.
     */
    public String toSimpleTypeName(String className)
    {
        int pos = className.lastIndexOf('.');

        if(pos <= 0)
            return className;

        // A bean name without a dot gives an empty package here, so only java.lang types are
        // shortened.
        String ourPackage = (name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.')));
        String theirPackage = className.substring(0, pos);

        if(theirPackage.equals("java.lang") || theirPackage.equals(ourPackage))
            return className.substring(pos+1);

        return className;
    }

    /**
     * The entity element's own lines use fixed tab indentation, and spacing affects only the
     * nested cmp fields. ejb-name and remote both carry the full name. cmp2 adds an
     * abstract-schema-name equal to the part after the last dot.
     */
    public void appendEntityDescriptor(StringBuffer buffer, String spacing, String lineSeparator, boolean cmp2)
    {
        buffer.append("\t\t<entity>"+lineSeparator+
                      "\t\t\t<description></description>"+lineSeparator+
                      "\t\t\t<ejb-name>"+getName()+"</ejb-name>"+lineSeparator+
                      "\t\t\t<home>"+getHomeName()+"</home>"+lineSeparator+
                      "\t\t\t<remote>"+getName()+"</remote>"+lineSeparator+
                      "\t\t\t<ejb-class>"+getEjbClassName()+"</ejb-class>"+lineSeparator+
                      "\t\t\t<persistence-type>Container</persistence-type>"+lineSeparator+
                      "\t\t\t<prim-key-class>"+ReflectionCodeUtils.wrapperClassName(getPrimaryKeyClassName())+"</prim-key-class>"+lineSeparator+
                      "\t\t\t<reentrant>False</reentrant>"+lineSeparator);

        if (cmp2)
            buffer.append("\t\t\t<abstract-schema-name>"+getName().substring(getName().lastIndexOf('.')+1)+"</abstract-schema-name>"+lineSeparator);

        for(int x=0;x<getPropertyCount();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);
            theProperty.appendCmpField(buffer, spacing+'\t', lineSeparator);
        }

        // primkey-field is written only when exactly one property is a key, the same test that
        // makes getPrimaryKeyClassName return that property's type.
        if(findPrimaryKeyProperty() != null)
            buffer.append("\t\t\t<primkey-field>"+
                          findPrimaryKeyProperty().getName()+"</primkey-field>"+lineSeparator);

        buffer.append("\t\t</entity>"+lineSeparator);
    }

    /**
     * Every line is indented by spacing. The description is escaped, while name is written as is
     * for both the dependent class and the dependent name.
     */
    public void appendDependentDescriptor(StringBuffer buffer, String spacing, String lineSeparator)
    {
        buffer.append(spacing+"<dependent>"+lineSeparator);
        if(description != null)
            buffer.append(spacing+"\t<description>"+XMLUtils.escapeXml(description)+"</description>"+lineSeparator);
        buffer.append(spacing+"\t<dependent-class>"+name+"</dependent-class>"+lineSeparator);
        buffer.append(spacing+"\t<dependent-name>"+name+"</dependent-name>"+lineSeparator);

        for(int x=0;x<properties.size();x++)
        {
            EJBProperty theProperty = (EJBProperty)properties.get(x);
            theProperty.appendCmpField(buffer, spacing+'\t', lineSeparator);
        }

        buffer.append(spacing+"</dependent>"+lineSeparator);
    }

    private final void initProperties()
    {
        properties  = new ArrayList();
    }

    /**
     * Non-entity skeletons produce no output at all. For entities, name and description are
     * escaped and the properties are written by XMLUtils.writeElements, one tab deeper than the
     * element.
     */
    public void writeXml(PrintWriter out, String spacing) throws IOException
    {
        if (!entity)
            return;
        out.println(spacing+'<'+
                    (entity ? "entity" : "dependent")+
                    "-skeleton name=\""+XMLUtils.escapeXml(name)+"\">");
        if (description != null)
            out.println(spacing+"\t<description>"+XMLUtils.escapeXml(description)+"</description>");

        XMLUtils.writeElements(properties, out, spacing+'\t');
        out.println(spacing+"</"+
                    (entity ? "entity" : "dependent")+
                    "-skeleton>");
    }

    /**
     * Fixed so that serialized skeletons keep a stable stream identifier.
     */
    public static final long serialVersionUID = 1011L;
}
