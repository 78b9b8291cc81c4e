/*
 * Panel for one reflected field of an entity bean: the field name as a heading, a description
 * area, and a check box showing whether the bean lists the field as container managed. The
 * starting state of both comes from bean.findCmpField at construction. Toggling the box adds a new
 * CmpField named after the field, or removes the one that was found. The box is disabled when the
 * bean itself is not container managed.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CmpFieldPanel extends JPanel implements ItemListener {
  protected EntityDescriptor2 bean;
  protected Field field;
  protected JCheckBox containerManagedBox = new JCheckBox("Container managed");

  public CmpFieldPanel(EntityDescriptor2 bean, Field field) {
    this.bean = bean;
    this.field = field;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JLabel heading = new JLabel(field.getName());
    UiUtil.setHeadingFont(heading);
    add(heading);

    // Looked up by field name; null means the field is not a CMP field, which gives an empty
    // description and an unchecked box.
    AbstractDescribable x = bean.findCmpField(field.getName(), null);

    JTextArea area = new JTextArea(x == null ? "" : x.getDescription());
    area.setPreferredSize(new Dimension(10000, 10000));
    add(new JScrollPane(area));

    containerManagedBox.setSelected(x != null);
    containerManagedBox.addItemListener(this);

    if (!bean.isContainerManaged())
      containerManagedBox.setEnabled(false);

    add(containerManagedBox);
  }

  public void itemStateChanged(ItemEvent event) {
    if (event.getSource() == containerManagedBox) {
      // only act when the check box and the bean disagree
      if (containerManagedBox.isSelected() != (bean.findCmpField(field.getName(), null) != null)) {
        if (containerManagedBox.isSelected()) {
          // The new entry is named after the Java field, which is the name findCmpField matches on
          // later.
          CmpField x = new CmpField(null, bean, "unknown");
          x.setClassName(field.getName());
          bean.addCmpField(x);
        }
        else {
          // The guard above ensures an entry with this name exists when the box has just been
          // cleared.
          bean.removeCmpField(bean.findCmpField(field.getName(), null));
        }
      }
    }
  }
}
