/*
 * Adds a context name to ObjectInfo's externalized form, written as a UTF string after the
 * parent's fields.
 */
package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class NamedObjectInfo extends ObjectInfo
{
  private final static long serialVersionUID = 2676799332747648088L;

  @Override
public void writeExternal(ObjectOutput out)
    throws IOException
  {
    super.writeExternal(out);

    // writeUTF rejects null, so contextName must be set before the object is written.
    out.writeUTF(contextName);
  }

  @Override
public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);

    contextName = in.readUTF();
  }

  public String contextName;
}
