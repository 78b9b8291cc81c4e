/*
 * Contract for a view that supplies a Swing component, its state as a TreeItem, listener
 * registration, named attributes, and refresh and dispose calls.
 */
package com.dorbevel;

import javax.swing.JComponent;

// Referenced classes of package com.dorbevel:
//            WizardListener, TreeItem

public interface ComponentView
{

  public abstract void addListener(WizardListener wizardlistener);

  public abstract TreeItem getState();

  public abstract JComponent getComponent();

  public abstract void refresh();

  public abstract void dispose();

  public abstract void setAttribute(String s, Object obj);

  public abstract Object getAttribute(String s);
}
