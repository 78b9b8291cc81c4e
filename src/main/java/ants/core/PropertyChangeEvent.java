/*
 * Read-only record of a named property change made by a user. It holds either a string value with
 * an optional index or an arbitrary object value.
 */
package ants.core;

public class PropertyChangeEvent {
  private String propName = null;
  private String propValue = null;
  /**
   * Position within an indexed property; 0 when the constructor takes no index.
   */
  private int index;
  private Object objValue;
  private String user;

  /**
   * String form: index defaults to 0 and objValue to null.
   */
  public PropertyChangeEvent(String propName,
                             String propValue,
                             String user) {
    this.propName = propName;
    this.propValue = propValue;
    this.user = user;
    this.index = 0;
    this.objValue = null;
  }

  public PropertyChangeEvent(String propName,
                             String propValue,
                             int index,
                             String user) {
    this.propName = propName;
    this.propValue = propValue;
    this.user = user;
    this.index = index;
    this.objValue = null;
  }

  /**
   * Object form: propValue is set to an empty string rather than null and index to 0, so callers
   * check getObjValue for the payload.
   */
  public PropertyChangeEvent(String propName,
                             Object objValue,
                             String user) {
    this.propName = propName;
    this.propValue = "";
    this.index = 0;
    this.user = user;
    this.objValue = objValue;
  }

  public String getPropName() {
    return(propName);
  }

  public String getPropValue() {
    return(propValue);
  }

  public int getIndex() {
    return(index);
  }

  public Object getObjValue() {
    return(objValue);
  }

  public String getUser() {
    return(user);
  }
}
