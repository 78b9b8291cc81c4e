package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EJBHomeObjectInfo extends ObjectInfo
{
  private static final long serialVersionUID = 2676799332747648088L;
  public String bindingPath;

  /**
   * bindingPath follows the superclass fields and readExternal must read it in the same order.
   * writeUTF throws on null, so bindingPath has to be set before writing.
   */
  public void writeExternal(ObjectOutput paramObjectOutput)
    throws IOException
  {
    super.writeExternal(paramObjectOutput);
    paramObjectOutput.writeUTF(this.bindingPath);
  }

  public void readExternal(ObjectInput paramObjectInput)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(paramObjectInput);
    this.bindingPath = paramObjectInput.readUTF();
  }
}
