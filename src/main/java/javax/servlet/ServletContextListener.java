/*
 * Declares two callbacks, each receiving a ServletContextEvent, for context initialization and
 * destruction.
 */
package javax.servlet;

public interface ServletContextListener
{

	public void contextInitialized(ServletContextEvent context);
	public void contextDestroyed(ServletContextEvent context);

}
