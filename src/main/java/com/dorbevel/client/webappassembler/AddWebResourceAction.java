/*
 * Lets the user fill in a new resource collection in a ResourceCollectionPanel. When the dialog
 * ends with OK, the collection is attached to the security constraint given at construction.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.ResourceCollection;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AddWebResourceAction extends AbstractAction {

    private SecurityConstraint constraint;
    
    public void actionPerformed(ActionEvent e)
    {
        // A fresh collection is created on each invocation and edited in place by the panel, so on
        // Cancel it is simply dropped.
        ResourceCollection rc= new ResourceCollection();
        ResourceCollectionPanel rcp=new ResourceCollectionPanel(rc, false);
        JOptionPane jop = new JOptionPane(rcp, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog jd = jop.createDialog(null,"");
        jd.setSize(400, 500);
        // The dialog from createDialog is modal, so show blocks until the user closes it.
        jd.show();
        // This runs only when OK closed the dialog; the constraint must be non-null.
        Object value = jop.getValue();
        // Closing the window leaves a value other than the OK_OPTION Integer, so that path adds
        // nothing, just like Cancel.
        if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION)
            constraint.addResourceCollection(rc);
    }

    public AddWebResourceAction(String name, SecurityConstraint new_scp) {
        super(name);
        this.constraint = new_scp;
    }
    
}
