package com.dorbevel.gui.wizard;

import com.dorbevel.ComponentView;
import com.dorbevel.TreeItem;
import com.dorbevel.WizardListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractWizard extends JPanel implements ComponentView
{
  private List listeners;
  private Map attributes;
  private TreeItem currentTask;
  
  /**
   * The list is created on first use, and a listener already present is not added again.
   */
  public void addListener(WizardListener listener) {
    if (listeners == null) {
      listeners = new ArrayList();
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
  public void setAttribute(String key,Object value) {
    // A null value removes the key, so getAttribute gives null either way.
    if (value == null) {
      attributes.remove(key);
    }else {
      attributes.put(key,value);
    }
  }
  
  public Object getAttribute(String key) {
    return attributes.get(key);
  }
  
  public JComponent getComponent() {
    return this;
  }
  
  public void fireEvent(WizardEvent event) {
    // Without listeners, events are dropped.
    if (listeners == null) {
      return;
    }
    for (int i = 0; i < listeners.size(); i++) {
      ((WizardListener)listeners.get(i)).onEvent(event);
    }
  }
  
  // status 1: the wizard was cancelled
  public void dispose() {
    fireEvent(new WizardEvent(this,1,getState()));
  }
  
  public void putAttributes(Map attributes) {
    this.attributes.putAll(attributes);
  }
  
  // status 2: moved on to the next task, status 3: the last task was finished
  public void next() {
    // A selectable task has a next step, so the wizard moves to it and reports status 2. Otherwise
    // the result of getNextTask is dropped, the same task stays current and status 3 is reported.
    if (currentTask.isSelectable()) {
      currentTask = currentTask.getNextTask();
      currentTask.addTreeItemListener(this);
      refreshView();
      fireEvent(new WizardEvent(this,2,getState()));
    }else {
      currentTask.getNextTask();
      currentTask.addTreeItemListener(this);
      fireEvent(new WizardEvent(this,3,getState()));
    }
    refreshView();
  }
  
  protected void refreshView() {
  }
  
  public TreeItem getState() {
    return currentTask;
  }

  private final void initAttributes() {
    attributes = new HashMap();
  }

  protected AbstractWizard(TreeItem currentTask)
  {
    super();
    // This is private, so the PanelWizard method of the same name does not replace it. The map
    // exists before any attribute is set.
    initAttributes();
    this.currentTask = currentTask;
    currentTask.addTreeItemListener(this);
  }
  
}
