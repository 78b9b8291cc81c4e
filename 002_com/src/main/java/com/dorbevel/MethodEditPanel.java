/*
 * Swing form that edits the query attached to one entity method. It looks up the best matching
 * QueryDescriptor, creating one if needed, and shows its description, query and specification.
 * Each field is written back when it loses focus.
 */
package com.dorbevel;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MethodEditPanel extends JPanel implements FocusListener
{
  public QueryDescriptor descriptor;
  public JTextField queryField = new JTextField();
  public JTextArea descriptionArea = new JTextArea();
  public JTextField specField = new JTextField();

  public MethodEditPanel(EntityDescriptor2 entity, Method method)
  {
    // Find the descriptor for this method
    descriptor = entity.findBestQuery(method);
    // Constructing the panel registers an empty-query descriptor on the entity when none matches.
    // The edits then always have a target, and the entity gains that descriptor even if nothing is
    // edited.
    if (descriptor == null)
    {
      descriptor = new QueryDescriptor("", method);
      entity.addQuery(descriptor);
    }

    descriptionArea.setText(descriptor.getDescription());
    queryField.setText(descriptor.getQuery());
    specField.setText(descriptor.getQuerySpec());

    // Register for change notifications
    descriptionArea.addFocusListener(this);
    queryField.addFocusListener(this);
    specField.addFocusListener(this);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(new JLabel("Description"));
    JComponent c = new JScrollPane(descriptionArea);
    // The oversized preferred size makes the description row by far the largest part of the
    // panel's requested size.
    c.setPreferredSize(new Dimension(10000, 10000));
    add(c);
    add(new JLabel("Query"));
    add(queryField);
    add(new JLabel("Specification"));
    add(specField);
  }

  public void focusLost(FocusEvent evt)
  {
    Object source = evt.getSource();

    // Writes whenever focus leaves a field, even if its text is unchanged.
    if (source == descriptionArea)
      descriptor.setDescription(descriptionArea.getText());
    else
    if (source == queryField)
      descriptor.setQuery(queryField.getText());
    else
    if (source == specField)
      descriptor.setQuerySpec(specField.getText());

  }
  public void focusGained(FocusEvent evt)
  {
  }
}
