/*
 * Externalizable reference to a stateful session by binding path, id and checksum, added on top of
 * the base object info.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StatefulSessionObjectInfo extends ObjectInfo
{
  private static final long serialVersionUID = 2676799332747648088L;
  public String bindingPath;
  public long   id;
  public long   checksum;

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    // Written after the base fields in the order path, id, checksum; readExternal reads them back
    // in that same order.
    super.writeExternal(out);
    out.writeUTF(bindingPath);
    out.writeLong(id);
    out.writeLong(checksum);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
    bindingPath = in.readUTF();
    id = in.readLong();
    checksum = in.readLong();
  }

  public StatefulSessionObjectInfo()
  {
  }

  public StatefulSessionObjectInfo(String bindingPath, long id, long checksum)
  {
    this.bindingPath = bindingPath;
    this.id = id;
    this.checksum = checksum;
  }
}
