package javax.servlet.jsp;

public class JspException extends Exception {
 private Throwable rootCause;
 public  JspException(){
 }

 public Throwable getRootCause() {
  return rootCause;
 }

 public JspException(String s){
  super(s);
 }
  /**
   * The root cause is kept only here, not passed to Exception, so getCause() returns null.
   */
  public JspException(Throwable rootCause2) {
  super();
  rootCause = rootCause2;
 }

 public JspException(String s, Throwable rootCause2) {
  super(s);
  rootCause = rootCause2;
 }
}
