/*
 * Holds four private fields (location, username, password and a Properties object) in a
 * describable type marked serializable and cloneable, with a fixed serialVersionUID.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.TextPageWriter;
import com.dorbevel.util.AbstractDescribable;

import java.io.Serializable;
import java.util.Properties;

public class MailSessionInfo
  extends AbstractDescribable
  implements TextPageWriter, Serializable, Cloneable
{
  public static final long serialVersionUID = 4676534322L;
  
  private String location;
  private String username;
  private String password;
  private Properties properties;
}
