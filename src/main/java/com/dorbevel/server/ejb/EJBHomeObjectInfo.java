/*
 * Adds a bindingPath string to ObjectInfo's externalized form, written as UTF after the superclass
 * state; readExternal reads the fields back in that same order.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EJBHomeObjectInfo extends ObjectInfo
{
  private static final long serialVersionUID = 2676799332747648088L;
  public String bindingPath;

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    super.writeExternal(out);
    out.writeUTF(this.bindingPath);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    this.bindingPath = in.readUTF();
  }
}
