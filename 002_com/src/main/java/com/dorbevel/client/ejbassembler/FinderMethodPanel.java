/*
 * Edits the description, query text and specification of the finder query tied to one finder
 * method of an entity bean. If the bean has no query for that method yet, an empty one is created
 * and added to the bean first. Each text component writes to the query only when it loses focus,
 * so text that is typed without a later focus change is never stored.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.FinderQuery;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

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

public class FinderMethodPanel extends JPanel implements FocusListener
{
  /**
   * The query whose properties these components edit. It is public, like the text components below
   * it.
   */
  public FinderQuery query;

  public JTextField queryTextField = new JTextField();

  public JTextArea descriptionTextArea = new JTextArea();

  public JTextField specTextField = new JTextField();

  public FinderMethodPanel(EntityBeanDescriptor bean, Method finderMethod)
  {
    query = bean.getFinderQuery(finderMethod);

    // Supply default query if none exists...
    if (query == null)
    {
      query = new FinderQuery("", finderMethod);
      bean.addFinderQuery(query);
    }

    descriptionTextArea.setText(query.getDescription());
    queryTextField.setText(query.getQuery());
    specTextField.setText(query.getSpecification());

    descriptionTextArea.addFocusListener(this);
    queryTextField.addFocusListener(this);
    specTextField.addFocusListener(this);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new JLabel("Description"));
    JComponent c = new JScrollPane(descriptionTextArea);
    // The very large preferred size lets the description's scroll pane claim the spare height in
    // the vertical BoxLayout, leaving the single-line fields at their natural size.
    c.setPreferredSize(new Dimension(10000, 10000));
    add(c);
    add(new JLabel("Query"));
    add(queryTextField);
    add(new JLabel("Specification"));
    add(specTextField);
  }

  /**
   * Gaining focus needs no action, because values are saved only when focus is lost.
   */
  public void focusGained(FocusEvent event)
  {
  }

  public void focusLost(FocusEvent event)
  {
    // The source of the event decides which query property receives the component's text.
    Object source = event.getSource();

    if (source == descriptionTextArea)
    {
      query.setDescription(descriptionTextArea.getText());
    } else if (source == queryTextField)
    {
      query.setQuery(queryTextField.getText());
    } else if (source == specTextField)
    {
      query.setSpecification(specTextField.getText());
    }
  }
}
