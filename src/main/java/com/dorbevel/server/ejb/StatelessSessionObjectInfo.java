/*
 * Carries the stateless bean's binding path in addition to the state written by ObjectInfo.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StatelessSessionObjectInfo extends ObjectInfo
{
  private static final long serialVersionUID = 2676799332747648088L;

  public String bindingPath;

  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    // Written after the superclass fields, and readExternal reads in the same order. writeUTF
    // throws on a null path.
    out.writeUTF(bindingPath);
  }

  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException
  {
    super.readExternal(in);

    bindingPath = in.readUTF();
  }

  /**
   * No-argument form used to rebuild the object before readExternal fills it.
   */
  public StatelessSessionObjectInfo()
  {
  }

  public StatelessSessionObjectInfo(String bindingPath)
  {
    this.bindingPath = bindingPath;
  }
}
