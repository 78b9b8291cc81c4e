package javax.servlet.jsp.tagext;

/**
 * The TryCatchFinally interface provides additional methods that a Tag must implement to deal with
 * exceptions thrown by its dependent actions.
 */
public interface TryCatchFinally {
    /**
     * This method is invoked if an exception is thrown out of doStartTag(), doEndTag(), doAfterBody() or
     * doInitBody().
     */
    void doCatch(Throwable throwable) throws Throwable;

    void doFinally() throws Throwable;
}
