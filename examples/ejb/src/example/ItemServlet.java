package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the items cheaper than the parameter "below", one "name price" a line, through the home
 * it looks up at java:comp/env/ejb/Item.
 */
public class ItemServlet extends HttpServlet
{
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    response.setContentType("text/plain");
    PrintWriter out = response.getWriter();
    try
    {
      ItemHome home = (ItemHome) new InitialContext().lookup("java:comp/env/ejb/Item");
      for (Iterator i = home.findCheaperThan(Integer.parseInt(request.getParameter("below"))).iterator(); i.hasNext();)
      {
        Item item = (Item) i.next();
        out.println(item.getName() + " " + item.getPrice());
      }
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
  }
}
