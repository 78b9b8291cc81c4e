/*
 * Read-only description of an action awaiting approval: the object id, the acting user, the role,
 * a mode, the method name and its parameters. PolicyManager.checkValid hands it to each
 * VetoableActionListener.
 */
package ants.core;

import java.util.Vector;

public class VetoableActionEvent {
  private String src;
  private String userName;
  private String roleName;
  private String mode;
  private String type;
  /**
   * Starts as an empty Vector, so the five-argument constructor still gives a non-null getParams.
   */
  private Vector params = new Vector();

  /**
   * Keeps the caller's Vector itself, so later changes to it show through getParams; a null
   * argument replaces the empty default.
   */
  public VetoableActionEvent(String src,
                             String userName,
                             String roleName,
                             String mode,
                             String type,
                             Vector params) {
     this.src = src;
     this.userName = userName;
     this.roleName = roleName;
     this.mode = mode;
     this.type = type;
     this.params = params;
   }

   public VetoableActionEvent(String src,
                              String userName,
                              String roleName,
                              String mode,
                              String type) {
     this.src = src;
     this.userName = userName;
     this.roleName = roleName;
     this.mode = mode;
     this.type = type;
   }


   /**
    * The object id is the src given to the constructor.
    */
   public String getObjId() {
    return(src);
  }

  public String getUser() {
    return(userName);
  }

  public String getRole() {
    return(roleName);
  }

  public String getMode() {
    return(mode);
  }

  /**
   * The method name is the type given to the constructor.
   */
  public String getMethodName() {
    return(type);
  }

  public Vector getParams() {
    return(params);
  }

}
