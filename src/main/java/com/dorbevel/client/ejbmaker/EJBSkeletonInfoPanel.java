/*
 * A Swing panel that shows and edits two free-text descriptions: one for the current EJBPackage
 * and one for the current EJBSkeleton. The text areas are stacked vertically under labels read
 * from EJBMaker.messages. setSkeletonAndPackage loads both texts, and typed text reaches the model
 * objects only when its area loses focus.
 */
package com.dorbevel.client.ejbmaker;

public class EJBSkeletonInfoPanel extends javax.swing.JPanel implements java.awt.event.ActionListener, java.awt.event.FocusListener
{

    public void actionPerformed(java.awt.event.ActionEvent event)
    {
    }

    /**
     * A null skeleton or package clears its area; both references are kept so focusLost knows
     * where to write.
     */
    public void setSkeletonAndPackage(EJBSkeleton skeleton, EJBPackage packg)
    {
        ejbPackage = packg;
        this.skeleton = skeleton;
        if (skeleton == null)
            beanDescription.setText("");
        else
            beanDescription.setText(skeleton.getDescription());

        packageDescription.setText(packg == null ? "" : packg.getDescription());
    }

    public void focusGained(java.awt.event.FocusEvent event)
    {
        // Do nothing
    }

    public void focusLost(java.awt.event.FocusEvent event)
    {
        // The skeleton is written only when one is shown and the text actually differs.
        if (event.getSource() == beanDescription && skeleton != null && !beanDescription.getText().equals(skeleton.getDescription()))
            skeleton.setDescription(beanDescription.getText());
        // The package description is written back each time its area loses focus while a package
        // is set.
        if (event.getSource() == packageDescription && ejbPackage != null)
        {
            packageDescription.getText().equals(ejbPackage.getDescription());
            ejbPackage.setDescription(packageDescription.getText());
        }
    }

    protected EJBSkeleton                   skeleton;
    protected EJBPackage                    ejbPackage;
    protected javax.swing.JTextArea             packageDescription;
    protected javax.swing.JTextArea             beanDescription;
    protected javax.swing.JScrollPane           packageDescriptionScrollPane;
    protected javax.swing.JScrollPane           beanDescriptionScrollPane;

    /**
     * The areas are wrapped in scroll panes, and it is the panes that the constructor adds to the
     * layout.
     */
    private final void initComponents()
    {
        packageDescription          = new javax.swing.JTextArea();
        beanDescription             = new javax.swing.JTextArea();
        packageDescriptionScrollPane = new javax.swing.JScrollPane(packageDescription);
        beanDescriptionScrollPane   = new javax.swing.JScrollPane(beanDescription);
    }

    /**
     * The panel registers itself as focus listener on both areas, which is how edits reach the
     * model; actionPerformed does nothing.
     */
    public EJBSkeletonInfoPanel()
    {
        super();
        initComponents();

        packageDescription.addFocusListener(this);
        beanDescription.addFocusListener(this);

        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

        add(new javax.swing.JLabel(EJBMaker.messages.getString("packageDescription")));
        add(packageDescriptionScrollPane);

        add(new javax.swing.JLabel(EJBMaker.messages.getString("beanDescription")));
        add(beanDescriptionScrollPane);
    }
}
