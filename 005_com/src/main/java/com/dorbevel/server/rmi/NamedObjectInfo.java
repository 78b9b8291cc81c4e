/*
 * Extends the hand-written wire format of ObjectInfo with a context name. The name is written
 * after the inherited fields and read back in the same order, so both methods must call super
 * first.
 */
package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class NamedObjectInfo extends ObjectInfo
{
  public String contextName;
  public static final long serialVersionUID = 2676799332747648088L;

  public void writeExternal (ObjectOutput out)
    throws IOException
  {
    super.writeExternal (out);
    out.writeUTF (contextName);
  }

  public void readExternal (ObjectInput in)
    throws IOException
         , ClassNotFoundException
  {
    super.readExternal (in);
    contextName = in.readUTF ();
  }
}
