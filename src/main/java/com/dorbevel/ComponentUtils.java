/*
 * Static Swing helpers shared by the GUI code. They build and style components (headings, buttons,
 * menu items, borders, alignment), walk tree nodes up to an ancestor or owning component, and show
 * error dialogs. retain and release share a static reference count that ends the process when it
 * drops back to zero. formatDuration turns milliseconds into a "days hh:mm:ss" text.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerDocumentFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeNode;

public class ComponentUtils
{
  /**
   * Counts live holders of the process; release exits only on the transition to zero.
   */
  private static int refCount = 0;

  public static File logDirectory;

  public static void retain()
  {
    refCount++;
  }

  /**
   * A release with no matching retain drives the count below zero, after which no later release
   * reaches zero.
   */
  public static void release(final int exitCode)
  {
    refCount--;
    if (refCount == 0)
      System.exit(exitCode);
  }

  /**
   * The search starts with node itself and moves up through its parents, matching the class or any
   * subclass; it returns null for a null node or when nothing matches.
   */
  public static TreeNode findAncestor(TreeNode node, Class clazz)
  {
    while (node != null)
    {
      if (clazz.isAssignableFrom(node.getClass()))
        return node;
      node = node.getParent();
    }

    return null;
  }

  public static void centerAlign(JComponent component)
  {
    component.setAlignmentX(JComponent.CENTER_ALIGNMENT);

    if (component instanceof JLabel)
      ((JLabel) component).setHorizontalAlignment(SwingConstants.CENTER);
    else if (component instanceof AbstractButton)
      ((AbstractButton) component).setHorizontalAlignment(SwingConstants.CENTER);
    else if (component instanceof JTextField)
      ((JTextField) component).setHorizontalAlignment(JTextField.CENTER);
  }

  /**
   * The maximum height is capped at the preferred height so layouts that honor maximum size don't
   * stretch the field vertically; the width bound is kept.
   */
  public static void limitHeight(JTextField component)
  {
    component
        .setMaximumSize(new Dimension(component.getMaximumSize().width, component
            .getPreferredSize().height));
  }

  public static void makeHeadingFont(JLabel component)
  {
    component.setFont(component.getFont()
        .deriveFont(Font.BOLD, 20));
  }

  public static JLabel createHeading(String text)
  {
    JLabel label = new JLabel(text);

    label.setFont(label.getFont().deriveFont(Font.BOLD, 20));
    centerAlign(label);
    return label;
  }

  /**
   * A null icon selects the text-only constructor.
   */
  public static JButton createButton(String text, ImageIcon icon)
  {
    if (icon == null)
      return new JButton(text);

    return new JButton(text, icon);
  }

  public static JMenuItem createMenuItem(ImageIcon icon, AbstractAction action)
  {
    // The menu text is the action's NAME value, cast to String.
    return createMenuItem((String) action.getValue(Action.NAME), icon, action);
  }

  public static JMenuItem createMenuItem(String text, ImageIcon icon,
      ActionListener listener)
  {
    JMenuItem add;

    if (icon == null)
      add = new JMenuItem(text, null );
    else
      add = new JMenuItem(text, icon);

    add.addActionListener(listener);
    return add;
  }

  public static void showNotImplemented()
  {
    JOptionPane.showMessageDialog(null,
        "This feature is not yet implemented",
        "Not implemented",
        JOptionPane.ERROR_MESSAGE,
        null);
  }

  /**
   * Each unit is the total converted to that unit, modulo the next larger one.
   */
  public static String formatDuration(long millis)
  {
    int d = (int) (millis / (1000 * 60 * 60 * 24));
    int h = (int) (millis / (1000 * 60 * 60)) % 24;
    int min = (int) (millis / (1000 * 60)) % 60;
    int s = (int) (millis / 1000) % 60;

    // The left operand is already a string, so each digit is appended, not added, padding every
    // part to two digits; for example 90061000 ms gives "1 days 01:01:01".
    return "" + d + " days " + h / 10 + h % 10 + ":" + min / 10 + (min % 10)
        + ":" + s / 10 + s % 10;
  }

  /**
   * The first AssemblerFrameHolder up the chain with a non-null frame supplies its assembler;
   * holders without a frame are skipped, and null is returned when none qualifies.
   */
  public static Component findParentComponent(TreeNode node)
  {
    while (node != null)
    {
      if (node instanceof AssemblerFrameHolder)
      {
        AssemblerDocumentFrame frame = ((AssemblerFrameHolder) node).getFrame();
        if (frame != null)
          return frame.getAssembler();
      }

      node = node.getParent();
    }

    return null;
  }

  public static void showError(Throwable t, Component parent)
  {
    String title = "General error";
    // RemoteException is tested before IOException because it is a subclass of it and would
    // otherwise get the "IO error" title.
    if (t instanceof RemoteException)
      title = "Communication error";
    else if (t instanceof java.io.IOException)
      title = "IO error";
    else if (t instanceof InstantiationException)
      title = "Configuration error";

    if (parent != null)
      JOptionPane.showMessageDialog(parent, t.getMessage(), title,
          JOptionPane.ERROR_MESSAGE);
    else
      JOptionPane.showMessageDialog(null, t.getMessage(), title,
          JOptionPane.ERROR_MESSAGE);
  }

  public static void setTitledBorder(JComponent component, String title)
  {
    // An existing border is kept inside the new titled border as a compound border.
    if (component.getBorder() == null)
      component.setBorder(BorderFactory.createTitledBorder(title));
    else
      component.setBorder(BorderFactory.createCompoundBorder(BorderFactory
          .createTitledBorder(title), component.getBorder()));
  }

  /**
   * Center window on screen
   */
  public static void centerOnScreen(java.awt.Frame frame)
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    // A frame larger than the screen gets negative coordinates.
    frame.setLocation((screenSize.width - frame.getSize().width) / 2,
        (screenSize.height - frame.getSize().height) / 2);
  }
}
