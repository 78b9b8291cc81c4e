/*
 * Parses raw class-file bytes and shows a header line with the class's modifiers and simple name,
 * then its package, then two tables listing field and method entries. Everything happens in the
 * constructor, with parsing through _db._us first. Components are added only after parsing and
 * list building succeed, so an IOException leaves the panel blank.
 */
package com.dorbevel.gui.bytecode;

import com.dorbevel._db;
import com.dorbevel._dc;
import com.dorbevel._lc;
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

public class ClassPanel extends JPanel
{
  private _dc type;

  public ClassPanel(String className, byte[] classData)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    try
    {
      type = new _db()._us(
        className, new DataInputStream(new ByteArrayInputStream(classData)),
        null, 3, false);

      List fields = new ArrayList();
      List methods = new ArrayList();

      // The counts _je and _jf bound the loops, so only that many entries of _jd and _fo are read,
      // each turned into a table row by _kmb.
      for (int i=0;i<type._je;i++)
        fields.add(type._jd[i]._kmb());
      for (int i=0;i<type._jf;i++)
        methods.add(type._fo[i]._kmb());

      // Internal names use slashes, so "a/b/C" becomes "a.b.C", which gives the simple name "C"
      // below.
      String name = type._az.toString().replace('/', '.');

      StringBuffer modifiers = new StringBuffer();

      // Each flag of _jg is tested with the standard Modifier bits and appended in this fixed
      // order, so public and final yield "public final class C". The word "class " is added
      // whatever the flags hold.
      if (Modifier.isPublic(type._jg))
        modifiers.append("public ");
      if (Modifier.isPrivate(type._jg))
        modifiers.append("private ");
      if (Modifier.isProtected(type._jg))
        modifiers.append("protected ");
      if (Modifier.isAbstract(type._jg))
        modifiers.append("abstract ");
      if (Modifier.isStatic(type._jg))
        modifiers.append("static ");
      if (Modifier.isFinal(type._jg))
        modifiers.append("final ");

      modifiers.append("class ");

      // With no dot, lastIndexOf returns -1, so the whole name is kept.
      modifiers.append(name.substring(name.lastIndexOf('.')+1));

      JLabel label = new JLabel(modifiers.toString());
      _lc._ci(label);

      add(label);
      // Keeps the part before the last dot. With no dot, the package is shown as empty.
      add(new JLabel("Package: " + name.substring(0, Math.max(0, name.lastIndexOf('.')))));
      JScrollPane pane1 = new JScrollPane(new JTable(new ListTableModel(fields, "Name", true)));
      _lc._jtb(pane1, "Fields");
      add(pane1);
      JScrollPane pane2 = new JScrollPane(new JTable(new ListTableModel(methods, "Name", true)));
      _lc._jtb(pane2, "Methods");
      add(pane2);
    }
    catch (IOException e)
    {
      return;
    }

  }
}
