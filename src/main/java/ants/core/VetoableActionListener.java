/*
 * Veto hook: implementations throw PropertyVetoException to reject an action event.
 */
package ants.core;

public interface VetoableActionListener {
  public boolean vetoableAction(VetoableActionEvent e) throws PropertyVetoException;
}
