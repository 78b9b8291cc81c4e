package ants.core;

public class PropertyChangeEvent {
  private String propName = null;
  private String propValue = null;
  private int index;
  private Object obj;
  private String user;

  public PropertyChangeEvent(String propName,
                             String propValue,
                             String user) {
    this.propName = propName;
    this.propValue = propValue;
    this.user = user;
    this.index = 0;
    this.obj = null;
  }

  public PropertyChangeEvent(String propName,
                             String propValue,
                             int index,
                             String user) {
    this.propName = propName;
    this.propValue = propValue;
    this.user = user;
    this.index = index;
    this.obj = null;
  }

  public PropertyChangeEvent(String propName,
                             Object obj,
                             String user) {
    this.propName = propName;
    this.propValue = "";
    this.index = 0;
    this.user = user;
    this.obj = obj;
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
    return(obj);
  }

  public String getUser() {
    return(user);
  }
}
