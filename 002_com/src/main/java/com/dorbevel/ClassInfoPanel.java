/*
 * Builds a read-only view of a compiled class from its raw bytes. ClassFileCodec parses the bytes,
 * and the panel then lays out, top to bottom, a heading with the modifiers and simple name, a
 * package line, and tables of field and method descriptions. If parsing throws IOException, a
 * single error label is shown instead of all of this.
 */
package com.dorbevel;

import com.dorbevel.gui.ListTableModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ClassInfoPanel extends JPanel
{
  private ClassFile classInfo;

  public ClassInfoPanel ( String name,
                          byte[] content )
  {
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    try
    {
      this.classInfo = new ClassFileCodec().readClass(name,
                                                 new DataInputStream(new ByteArrayInputStream(content)),
                                                 null,
                                                 3,
                                                 false);
      List fields = new ArrayList();
      List methods = new ArrayList();
      for (int i = 0; i < this.classInfo.fieldCount; i++)
        fields.add(this.classInfo.fields[i].describe());
      for (int i = 0; i < this.classInfo.methodCount; i++)
        methods.add(this.classInfo.methods[i].describe());


      // Internal names use slashes. For example, java/util/Map becomes java.util.Map, which gives
      // the simple name Map and the package java.util below.
      String fullName = this.classInfo.name.toString().replace('/', '.');
      StringBuffer declBuf = new StringBuffer();
      // Class access flags share bit values with java.lang.reflect.Modifier, so these tests read
      // the parsed flags directly, and the keywords come out in this fixed order.
      if (Modifier.isPublic(this.classInfo.accessFlags))
        declBuf.append("public ");
      if (Modifier.isPrivate(this.classInfo.accessFlags))
        declBuf.append("private ");
      if (Modifier.isProtected(this.classInfo.accessFlags))
        declBuf.append("protected ");
      if (Modifier.isAbstract(this.classInfo.accessFlags))
        declBuf.append("abstract ");
      if (Modifier.isStatic(this.classInfo.accessFlags))
        declBuf.append("static ");
      if (Modifier.isFinal(this.classInfo.accessFlags))
        declBuf.append("final ");
      declBuf.append("class ");
      // With no dot, lastIndexOf returns -1, so the whole name is used as the simple name.
      declBuf.append(fullName.substring(fullName.lastIndexOf('.') + 1));

      JLabel declLabel = new JLabel(declBuf.toString());
      UiUtil.setHeadingFont(declLabel);
      this.add(declLabel);
      // Math.max keeps the end index at 0 for a class without a package, which gives an empty
      // package text instead of an exception.
      this.add(new JLabel("Package: " + fullName.substring(0, Math.max(0, fullName.lastIndexOf('.')))));
      JScrollPane fieldsList = new JScrollPane(new JTable(new ListTableModel(fields,
                                                                    "Name",
                                                                    true)));
      UiUtil.addTitledBorder(fieldsList, "Fields");

      this.add(fieldsList);

      JScrollPane methodsList = new JScrollPane(new JTable(new ListTableModel(methods,
                                                                     "Name",
                                                                     true)));

      UiUtil.addTitledBorder(methodsList, "Methods");

      this.add(methodsList);
    }
    catch (IOException e)
    {
      this.add(new JLabel("Unable to read class: " + e.getMessage()));
    }
  }

}
