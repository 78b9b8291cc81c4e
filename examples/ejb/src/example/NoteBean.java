/*
 * Message-driven bean that parses each text message as name:price and creates an item through the
 * home at java:comp/env/ejb/Item.
 */
package example;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

/**
 * The example's message-driven bean: each text message "name:price" on its queue becomes an item.
 */
public class NoteBean implements MessageDrivenBean, MessageListener
{
  public void onMessage(Message message)
  {
    try
    {
      String text = ((TextMessage) message).getText();
      int colon = text.indexOf(':');
      ItemHome home = (ItemHome) new InitialContext().lookup("java:comp/env/ejb/Item");
      // Splits at the first colon: "pen:3" gives name "pen" and price 3; without a colon,
      // substring(0, -1) throws.
      home.create(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }
    catch (Exception e)
    {
      // Cast, lookup, parse and create failures all surface as EJBException.
      throw new EJBException(e);
    }
  }

  public void ejbCreate() { }
  public void ejbRemove() { }
  public void setMessageDrivenContext(MessageDrivenContext context) { }
}
