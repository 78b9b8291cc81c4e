/*
 * Parses raw class-file bytes with ClassFileCodec and lays out a summary of the result. The
 * summary has a heading with the class modifiers and simple name, a package line, and titled
 * tables listing the description text of each field and each method. Parsing happens once, in the
 * constructor.
 */
package com.dorbevel.gui.bytecode;

import com.dorbevel.ComponentUtils;
import com.dorbevel.gui.ListTableModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ClassPanel extends JPanel {

    private com.dorbevel.ClassFile type;

    public ClassPanel(final String name, final byte[] bytes){
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        try {
            // Every component is added only after parsing succeeds, so an IOException leaves only
            // its message on the panel.
            type = new com.dorbevel.ClassFileCodec().readClass(name, new DataInputStream(new ByteArrayInputStream(bytes)), null,
                                                     3, false);

            List fieldDescriptions = new ArrayList();
            List methodDescriptions = new ArrayList();

            // fieldCount and methodCount bound the loops, so only that many leading entries of the
            // fields and methods arrays are listed.
            for (int i = 0; i < type.fieldCount; i++){
                fieldDescriptions.add(type.fields[i].describe());
            }

            for (int i = 0; i < type.methodCount; i++){
                methodDescriptions.add(type.methods[i].describe());
            }

            // Class-file names separate package parts with slashes, which become dots. For
            // example, java/util/List becomes java.util.List, giving a heading ending in class
            // List and the package java.util.
            String classname = type.name.toString().replace('/', '.');
            StringBuffer buffer = new StringBuffer();

            // Modifier's public, final and abstract bits equal the class-file access flags of the
            // same name, so each test reads the flag directly.
            if (Modifier.isPublic(type.accessFlags))
                buffer.append("public ");

            if (Modifier.isPrivate(type.accessFlags))
                buffer.append("private ");

            if (Modifier.isProtected(type.accessFlags))
                buffer.append("protected ");

            if (Modifier.isAbstract(type.accessFlags))
                buffer.append("abstract ");

            if (Modifier.isStatic(type.accessFlags))
                buffer.append("static ");

            if (Modifier.isFinal(type.accessFlags))
                buffer.append("final ");

            buffer.append("class ");
            buffer.append(classname.substring(classname.lastIndexOf('.') + 1));

            JLabel classlabel = new JLabel(buffer.toString());
            ComponentUtils.makeHeadingFont(classlabel);

            add(classlabel);

            // In the default package lastIndexOf returns -1, and Math.max clamps the end to 0. The
            // package text is then empty, and the heading keeps the whole name.
            add(new JLabel("Package: " + classname.substring(0, Math.max(0, classname.lastIndexOf('.')))));

            JScrollPane scroller = new JScrollPane(new JTable(new ListTableModel(fieldDescriptions, "Name", true)));
            ComponentUtils.setTitledBorder(scroller, "Fields");
            add(scroller);

            scroller = new JScrollPane(new JTable(new ListTableModel(methodDescriptions, "Name", true)));
            ComponentUtils.setTitledBorder(scroller, "Methods");
            add(scroller);
        }
        catch (java.io.IOException ioe){
            add(new JLabel("Unable to read class: " + ioe.getMessage()));
        }
    }

}
