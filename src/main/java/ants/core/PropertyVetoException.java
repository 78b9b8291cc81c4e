/*
 * Checked exception that vetoable listeners throw to block an action.
 */
package ants.core;

public class PropertyVetoException extends Exception {
  public PropertyVetoException(String msg) {
    super(msg);
  }

  /**
   * Without a message, the exception carries the fixed text "NOT POSSIBLE".
   */
  public PropertyVetoException() {
    super("NOT POSSIBLE");
  }

}
