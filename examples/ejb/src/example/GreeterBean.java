package example;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

/**
 * The example's stateless session bean: a greeting, and a method that creates an item through
 * java:comp/env/ejb/Item and then throws, so its transaction rolls back.
 */
public class GreeterBean implements SessionBean
{
  public String greet(String name)
  {
    return "Hello, " + name;
  }

  public void createAndFail(String name, int price)
  {
    try
    {
      ItemHome home = (ItemHome) new InitialContext().lookup("java:comp/env/ejb/Item");
      home.create(name, price);
    }
    catch (Exception e)
    {
      throw new EJBException(e);
    }
    throw new EJBException("createAndFail: " + name);
  }

  public void ejbCreate() { }
  public void ejbActivate() { }
  public void ejbPassivate() { }
  public void ejbRemove() { }
  public void setSessionContext(SessionContext context) { }
}
