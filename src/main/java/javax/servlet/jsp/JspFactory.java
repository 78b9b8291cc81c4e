/*
 * Abstract factory for page runtime objects: subclasses report engine info and create and release
 * page contexts, while one default instance is fixed when the class loads.
 */
package javax.servlet.jsp;

public abstract class JspFactory{
	public    JspFactory(){
	}
	public abstract javax.servlet.jsp.JspEngineInfo                 getEngineInfo();

	/**
	 * Each context built here for a request is meant to be returned through releasePageContext.
	 */
	public abstract javax.servlet.jsp.PageContext                   getPageContext(
                    javax.servlet.Servlet                               servlet,
                    javax.servlet.ServletRequest                        request,
                    javax.servlet.ServletResponse                       response,
                    String                                              errorPageURL,
                    boolean                                             needsSession,
                    int                                                 bufferSize,
                    boolean                                             autoFlush);

	public abstract void                                            releasePageContext(
                    javax.servlet.jsp.PageContext                       pageContext);


	/**
	 * Created once during class initialization, so getDefaultFactory never returns null.
	 */
	private static JspFactory factory = new com.dorbevel.server.http.DorbevelJSPFactory();

	public static javax.servlet.jsp.JspFactory 	getDefaultFactory(){
		return factory;
	}
	/**
	 * Always throws, whatever the argument, so the load-time default is never replaced.
	 */
	public static void		setDefaultFactory(javax.servlet.jsp.JspFactory defaultFactory){
		throw new SecurityException("JspFactory already set");
	}

	}
