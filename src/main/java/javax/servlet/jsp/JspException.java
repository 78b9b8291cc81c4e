/*
 * Checked exception for page processing that keeps a root cause apart from the message;
 * getRootCause returns null unless a cause-taking constructor set it.
 */
package javax.servlet.jsp;

public class JspException extends Exception {
 private Throwable rootCause;
 public  JspException(){
 }

 public Throwable getRootCause() {
  return rootCause;
 }

 public JspException(String msg){
  super(msg);
 }
  public JspException(Throwable rootCause) {
  super();
  this.rootCause = rootCause;
 }

 public JspException(String msg, Throwable rootCause) {
  super(msg);
  this.rootCause = rootCause;
 }
}
