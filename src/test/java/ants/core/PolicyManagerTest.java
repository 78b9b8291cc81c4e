/*
 * Checks that a listener added to PolicyManager under a role key vetoes one role's setProperty by
 * throwing PropertyVetoException, lets every other action through by returning true, and no longer
 * applies once it is removed under the same key.
 */
package ants.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Every manager of the chain sees an action, and any of them may veto it. */
public class PolicyManagerTest {

  @Test
  public void aManagerVetoesWhatItsRoleMayNotDo() throws Exception {
    PolicyManager policy = new PolicyManager();
    // The listener tests the event's role, not its key, so the teacher's identical setProperty
    // below still returns true.
    policy.addVetoableActionListener("student", e -> {
      if (e.getRole().equals("student") && e.getMethodName().equals("setProperty")) {
        throw new PropertyVetoException("students may not change " + e.getObjId());
      }
      return true;
    });
    assertTrue(policy.checkValid(new VetoableActionEvent("board", "ana", "teacher", "w", "setProperty")));
    try {
      policy.checkValid(new VetoableActionEvent("board", "ben", "student", "w", "setProperty"));
      fail("not vetoed");
    } catch (PropertyVetoException e) {
      assertEquals("students may not change board", e.getMessage());
    }
    // Removal uses the same role string as the add, so ben's call that was just vetoed now passes.
    policy.removeVetoableActionListener("student");
    assertTrue(policy.checkValid(new VetoableActionEvent("board", "ben", "student", "w", "setProperty")));
  }
}
