/*
 * Presents either the entity list or the dependent list of an EJBPackage to a JList, chosen by the
 * entity flag, and reports a size of 0 while no package is set.
 */
package com.dorbevel.client.ejbmaker;

import java.util.List;

import javax.swing.AbstractListModel;

public class EJBPackageListModel extends AbstractListModel {
    protected EJBPackage ejbPackage;
    protected boolean entity;

    public EJBPackageListModel(boolean entity) {
        this.entity = entity;
    }

    /**
     * Requires a package to be set; the JList calls this only for indexes below getSize.
     */
    public Object getElementAt(int index) {
        return getItems().get(index);
    }

    public int getSize() {
        if (ejbPackage == null) return 0;
        return getItems().size();
    }

    public void setPackage(EJBPackage ejbPackage) {
        this.ejbPackage = ejbPackage;
        if (ejbPackage != null) {
            // Reports the whole range as changed so an attached JList redraws after an edit or a
            // package swap.
            fireContentsChanged(this, 0, getItems().size());
        } else {
            fireContentsChanged(this, 0, 0);
        }
    }

    protected List getItems() {
        return entity ? ejbPackage.getBeans() : ejbPackage.getDependents();
    }
}
