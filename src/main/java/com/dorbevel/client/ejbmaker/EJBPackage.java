/*
 * Models an EJB package: entity skeletons, dependent skeletons, a description, an export location
 * and a dirty flag. A package is built empty, by createDefault with one entity named "Default", or
 * from the root element of a parsed skeleton file. writeFiles turns every skeleton into Java
 * sources under a directory and adds META-INF/ejb-jar.xml; writeDocument and writeXml write the
 * skeleton XML form that the frame reads back. Every add, remove and setLocation call marks the
 * package dirty.
 */
package com.dorbevel.client.ejbmaker;

import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBPackage implements Serializable, XmlWritable {
    /**
     * beans holds entity skeletons and dependents holds the others. The getters return these live
     * lists, and the list model and navigation panel read them directly.
     */
    protected List beans,
            dependents;

    /**
     * Holds the directory of the last export; EJBMakerDocumentFrame.setPackage reads it back as
     * the default export directory.
     */
    protected String location;

    protected String description;

    /**
     * Used for the line endings of ejb-jar.xml; the lineSep argument of writeFiles affects only
     * the generated Java sources.
     */
    public final static String lineSeparator = System.getProperty("line.separator");

    public EJBPackage() {
        initLists();
    }

    public static EJBPackage createDefault() {
        EJBPackage pkg = new EJBPackage();
        pkg.addBean(EJBSkeleton.createSkeleton("Default", true));
        pkg.setDirty(true);
        return pkg;
    }

    private final void initLists() {
        beans = new ArrayList();
        dependents = new ArrayList();
    }

    /**
     * Reads only the direct children of root. Any child with another name, including whitespace
     * text nodes, is skipped, and a repeated description element overwrites the earlier one.
     */
    public EJBPackage(Node root) {
        initLists();

        NodeList children = root.getChildNodes();

        if (children == null)
            return;

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            String name = child.getNodeName();

            if (name.equals("description")) {
                description = XMLUtils.getStringValue(child);
            } else if (name.equals("entity-skeleton")) {
                addBean(new EJBSkeleton(child, true));
            } else if (name.equals("dependent-skeleton")) {
                addDependent(new EJBSkeleton(child, false));
            }
        }
    }

    /**
     * Written by every mutator but never read within this class.
     */
    private boolean dirty;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        setDirty(true);
        this.location = location;
    }

    public List getBeans() {
        return beans;
    }

    public void addBean(EJBSkeleton bean) {
        setDirty(true);
        beans.add(bean);
    }

    public void addDependent(EJBSkeleton dependent) {
        setDirty(true);
        dependents.add(dependent);
    }

    /**
     * The index must lie within beans, or the ArrayList throws IndexOutOfBoundsException.
     */
    public void removeBean(int idx) {
        setDirty(true);
        beans.remove(idx);
    }

    public void removeDependent(int idx) {
        setDirty(true);
        dependents.remove(idx);
    }

    public EJBSkeleton getBean(int idx) {
        return (EJBSkeleton) beans.get(idx);
    }

    /**
     * Dots in class names become subdirectories. For example, with dir "/out" a bean class
     * "p.FooBean" is written to "/out/p/FooBean.java". Each entity gets its bean, remote and home
     * sources, plus a primary key class when needed; each dependent gets only a bean source. The
     * descriptor is written last.
     */
    public void writeFiles(String dir, String lineSep, boolean useDcfltTable) throws IOException {
        for (int i = 0; i < beans.size(); i++) {
            EJBSkeleton skel = (EJBSkeleton) beans.get(i);

            // EJB Class
            writeFile(dir + File.separatorChar +
                            skel.getEjbClassName().replace('.',
                                    '/') +
                            ".java",
                    skel.generateBeanSource(lineSep, useDcfltTable));
            // Remote Interface
            writeFile(dir + File.separatorChar +
                            skel.getName().replace('.', '/') +
                            ".java",
                    skel.generateRemoteSource());
            // Primary Key Source
            if (skel.findPrimaryKeyProperty() == null) {
                // Generated only when findPrimaryKeyProperty returns null; otherwise no separate
                // key class file is written.
                writeFile(dir + File.separatorChar +
                                skel.getPrimaryKeyClassName().
                                        replace('.', '/') +
                                ".java",
                        skel.generatePrimaryKeySource(lineSep));
            }
            // Home Interface Source
            writeFile(dir + File.separatorChar +
                            skel.getHomeName().replace('.', '/') +
                            ".java",
                    skel.generateHomeSource());
        }
        for (int i = 0; i < dependents.size(); i++) {
            EJBSkeleton skel = (EJBSkeleton) dependents.get(i);

            writeFile(dir + File.separatorChar +
                            skel.getName().replace('.', '/') +
                            ".java",
                    skel.generateBeanSource(lineSep, useDcfltTable));
        }
        // The '/' in this path is converted to the platform separator by writeFile, like those in
        // the class paths.
        writeFile(dir + File.separatorChar + "META-INF/ejb-jar.xml",
                buildDescriptorXml(useDcfltTable));
    }

    /**
     * Collects missing ancestors from the nearest one upward, then creates them outermost first.
     * For example, with only /out present, "/out/a/b/X.java" collects [/out/a/b, /out/a] and
     * creates /out/a before /out/a/b. Contents are encoded with the platform default charset.
     */
    public static void writeFile(String fileName, String fileContents) throws IOException {
        File file = new File(fileName.replace('/', File.separatorChar));
        byte[] output = fileContents.getBytes();

        if (!file.getParentFile().exists()) {
            File newDir = file.getParentFile();
            List dirsToCreate = new ArrayList();

            while (!newDir.exists()) {
                dirsToCreate.add(newDir);
                newDir = newDir.getParentFile();
            }
            for (int i = dirsToCreate.size() - 1; i >= 0; i--) {
                File currFile = (File) dirsToCreate.get(i);
                currFile.mkdir();
            }
        }

        // An existing file is truncated and overwritten.
        FileOutputStream stream = new FileOutputStream(file);

        try {
            stream.write(output);
        } finally {
            stream.close();
        }
    }

    /**
     * Builds ejb-jar.xml in memory. The flag chooses the 2.0 or 1.1 DOCTYPE and whether a
     * dependents section appears; each entity bean then gets a container-transaction covering all
     * its methods with the Supports attribute. A null description produces an empty description
     * element.
     */
    public String buildDescriptorXml(boolean useDfltTable) {
        StringBuffer output = new StringBuffer();

        output.append("<?xml version=\"1.0\"?>" + lineSeparator +
                "<!DOCTYPE ejb-jar PUBLIC \"-//Sun " +
                "Microsystems, Inc.//DTD Enterprise JavaBeans " +
                (useDfltTable ? "2.0" : "1.1") +
                "//EN\" \"http://java.sun.com/" +
                (useDfltTable ? "dtd/ejb-jar_2_0" : "j2ee/dtds/ejb-jar_1_1") +
                ".dtd\">" + lineSeparator + lineSeparator +
                "<ejb-jar>" + lineSeparator +
                "\t<description>" +
                (description == null ? "" : XMLUtils.escapeXml(description)) +
                "</description>" + lineSeparator +
                "\t<enterprise-beans>" + lineSeparator);

        for (int i = 0; i < beans.size(); i++)
            ((EJBSkeleton) beans.get(i)).appendEntityDescriptor(output, "\t\t",
                    lineSeparator, useDfltTable);

        output.append("\t</enterprise-beans>" + lineSeparator);

        // Dependents are written only in the 2.0 form; the 1.1 descriptor leaves them out
        // completely.
        if (useDfltTable) {
            output.append("\t<dependents>" +
                    lineSeparator);
            for (int i = 0; i < dependents.size(); i++)
                ((EJBSkeleton) dependents.get(i)).appendDependentDescriptor(output, "\t\t",
                        lineSeparator);
            output.append("\t</dependents>" + lineSeparator);
        }

        output.append("\t<assembly-descriptor>" + lineSeparator);

        for (int i = 0; i < beans.size(); i++) {
            EJBSkeleton skel = (EJBSkeleton) beans.get(i);

            output.append("\t\t<container-transaction>" + lineSeparator +
                    "\t\t\t<method>" + lineSeparator +
                    "\t\t\t\t<ejb-name>" + skel.getName() +
                    "</ejb-name>" + lineSeparator +
                    "\t\t\t\t<method-name>*</method-name>" + lineSeparator +
                    "\t\t\t</method>" + lineSeparator +
                    "\t\t\t<trans-attribute>Supports</trans-attribute>" + lineSeparator +
                    "\t\t</container-transaction>" + lineSeparator);
        }

        output.append("\t</assembly-descriptor>" + lineSeparator + "</ejb-jar>" + lineSeparator);

        return output.toString();
    }

    public List getDependents() {
        return dependents;
    }

    /**
     * A fixed value keeps serialized packages readable as long as the fields stay compatible.
     */
    public static final long serialVersionUID = 1010L;

    /**
     * Writes the root element one level deeper than pad, leaving out the description when it is
     * null or empty, and nests beans and then dependents one tab further in.
     */
    public void writeXml(PrintWriter writer, String pad) throws IOException {
        writer.println(pad + "<ejb-package-skeleton>");
        if (description != null && description.length() > 0) {
            writer.println(pad + "\t<description>" +
                    XMLUtils.escapeXml(description) +
                    "</description>");
        }
        XMLUtils.writeElements(beans, writer, pad + '\t');
        XMLUtils.writeElements(dependents, writer, pad + '\t');
        writer.println(pad + "</ejb-package-skeleton>");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The DOCTYPE written here is what loadPackage later resolves to the bundled DTD through the
     * frame's resolveEntity.
     */
    public void writeDocument(PrintWriter writer) throws IOException {
        writer.println("<?xml version=\"1.0\"?>");
        writer.println("<!DOCTYPE ejb-package-skeleton PUBLIC \"-//Example Software//DTD EJB-Package skeleton//EN\" \"http://www.skeletons.example/dtds/ejb-package-skeleton.dtd\">");
        writer.println();
        writeXml(writer, "");
    }
}
