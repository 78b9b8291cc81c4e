/*
 * Edits two descriptions in scrolling text areas: one for a package and one for a bean skeleton.
 * showSkeleton records both objects and loads their text, showing empty text for null. When either
 * area loses focus, focusLost writes that area's text back to the recorded object. Edits therefore
 * reach the model only on focus loss, not as the user types.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.ejbmaker.EJBPackage;
import com.dorbevel.client.ejbmaker.EJBSkeleton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A panel that shows and edits the descriptions of an
 * EJBPackage and of an EJBSkeleton.
 */
public class EjbDescriptionPanel
  extends JPanel
  implements ActionListener,FocusListener
{

  /**
   * These hold the objects last passed to showSkeleton. focusLost writes edited text into them,
   * and either may be null.
   */
  protected EJBSkeleton skeleton;
  protected EJBPackage ejbPackage;

  protected JTextArea packageDescriptionArea;
  protected JTextArea beanDescriptionArea;
  protected JScrollPane packageDescriptionScroll;
  protected JScrollPane beanDescriptionScroll;

  /**
   * Gaining focus needs no action, because only focus loss copies text back.
   */
  public void focusGained(FocusEvent evt)
  {

  }

  /**
   * Uses the text areas created in the constructor. A null skeleton or package clears its area
   * instead of failing.
   */
  public void showSkeleton(EJBSkeleton skeleton, EJBPackage ejbp)
  {
    this.ejbPackage = ejbp;
    this.skeleton = skeleton;

    if (skeleton == null)
    {
      beanDescriptionArea.setText("");
    }
    else
      beanDescriptionArea.setText(skeleton.getDescription());

    packageDescriptionArea.setText(ejbp == null
                                   ? "" : ejbp.getDescription());
  }

  public EjbDescriptionPanel()
  {
    packageDescriptionArea = new JTextArea();
    beanDescriptionArea = new JTextArea();
    packageDescriptionScroll
      = new JScrollPane(packageDescriptionArea);
    beanDescriptionScroll
      = new JScrollPane(beanDescriptionArea);

    // The panel listens to both of its own areas, so focusLost tells them apart by comparing the
    // event source.
    packageDescriptionArea.addFocusListener(this);
    beanDescriptionArea.addFocusListener(this);

    this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    this.add(new JLabel(EJBMaker.resources.getString("packageDescription")));
    this.add(packageDescriptionScroll);
    this.add(new JLabel(EJBMaker.resources.getString("beanDescription")));
    this.add(beanDescriptionScroll);
  }

  /**
   * Bean text is copied only when it differs from the stored description. Nothing is copied
   * when showSkeleton set no skeleton.
   */
  public void focusLost(FocusEvent evt)
  {
    if (evt.getSource() == this.beanDescriptionArea && this.skeleton != null
        && !this.beanDescriptionArea.getText()
        .equals(this.skeleton.getDescription()))
      this.skeleton.setDescription(this.beanDescriptionArea.getText());

    // Package text is written back whenever its area loses focus and a package is set, changed or not.
    if (evt.getSource() == this.packageDescriptionArea && this.ejbPackage != null)
    {
      if (!this.packageDescriptionArea.getText()
          .equals(this.ejbPackage.getDescription()))
        ;

      this.ejbPackage.setDescription(this.packageDescriptionArea
                                     .getText());
    }
  }

  public void actionPerformed(ActionEvent e)
  {
  }



}
