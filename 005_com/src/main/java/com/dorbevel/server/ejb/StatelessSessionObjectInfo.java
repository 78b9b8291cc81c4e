/*
 * External form for a stateless session reference: the ObjectInfo fields followed by the binding
 * path in UTF, read back in the same order. No instance identity is written, so the path is the
 * only extra state.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StatelessSessionObjectInfo extends ObjectInfo
{
    public static final long    serialVersionUID         = 2676799332747648088L;

    public String           bindingPath;

  public StatelessSessionObjectInfo()
  {
  }

  public StatelessSessionObjectInfo(String bindingPath) {
    this.bindingPath = bindingPath;
  }

  public void writeExternal(ObjectOutput paramObjectOutput)
    throws IOException
  {
    super.writeExternal(paramObjectOutput);
    // A null bindingPath makes writeUTF throw NullPointerException.
    paramObjectOutput.writeUTF(this.bindingPath);
  }

  public void readExternal(ObjectInput paramObjectInput)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(paramObjectInput);
    this.bindingPath = paramObjectInput.readUTF();
  }
}
