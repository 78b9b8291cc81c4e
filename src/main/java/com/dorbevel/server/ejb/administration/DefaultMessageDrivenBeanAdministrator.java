/*
 * Administrator for a message-driven bean that can change the bean's environment entries through
 * its container's environment context.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.MessageDrivenBeanContainer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.io.IOException;

import javax.naming.NamingException;

public class DefaultMessageDrivenBeanAdministrator 
    extends DefaultBeanAdministrator 
    implements MessageDrivenBeanAdministrator 
{
  protected MessageDrivenBeanDescriptor messageDrivenDescriptor;
  protected MessageDrivenBeanContainer environmentHolder;

  public void setEnvironmentEntry(String name, Object value) throws InstantiationException, IOException
  {
    // Passes the bean's jar, the new value and the declared entry found by name to
    // ServerComponent, which writes into the container's environment context. Naming errors come
    // back as InstantiationException with only the message.
    try { ServerComponent.setEnvironmentEntry(messageDrivenDescriptor.getJar(), name, value, messageDrivenDescriptor.findEnvironmentEntry(name), environmentHolder.getEnvironmentContext()); }
    catch (NamingException e) { throw new InstantiationException(e.getMessage()); }
  }

  public DefaultMessageDrivenBeanAdministrator(MessageDrivenBeanDescriptor bd, MessageDrivenBeanContainer h)
  {
    super(bd);
    messageDrivenDescriptor = bd;
    environmentHolder = h;
  }
}
