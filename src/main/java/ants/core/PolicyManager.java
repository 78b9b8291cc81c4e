/*
 * Holds at most one vetoable listener per role name and runs each action event past all of them
 * before the action proceeds.
 */
package ants.core;

import java.util.Enumeration;
import java.util.Hashtable;

public class PolicyManager {

  private Hashtable managers;

  public PolicyManager() {
    managers = new Hashtable();
  }

  /**
   * Listeners run over a snapshot, in no set order, so one may add or remove roles while it runs.
   * The first PropertyVetoException stops the loop and reaches the caller. A listener's boolean
   * result is not used; true means nobody vetoed.
   */
  public boolean checkValid(VetoableActionEvent e) throws PropertyVetoException {
   // actualizar a todos los managers interesados
   Enumeration contenido = ((Hashtable)managers.clone()).elements();
   while(contenido.hasMoreElements()) {
     VetoableActionListener vetoable = (VetoableActionListener)contenido.nextElement();
     vetoable.vetoableAction(e);    }
   return(true);
  }

  /**
   * Registering a second listener under the same role replaces the first.
   */
  public void addVetoableActionListener(String role, VetoableActionListener vetoable) {
    managers.put(role, vetoable);
  }

  public void removeVetoableActionListener(String role) {
    managers.remove(role);
  }

  public Hashtable getManagers() {
    return(managers);
  }

  public VetoableActionListener getManager(String role) {
    return((VetoableActionListener)managers.get(role));
  }
}
