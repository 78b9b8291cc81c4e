/*
 * External form for a stateful session reference. It appends the binding path, then the id and
 * checksum longs, after the ObjectInfo fields. The read side mirrors that write order exactly
 * (path, id, checksum), so the two methods must change together.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StatefulSessionObjectInfo extends ObjectInfo {
    public static final long    serialVersionUID         = 2676799332747648088L;

    public String           bindingPath;
  public long             id;
  public long             checksum;

  public StatefulSessionObjectInfo()
  {
  }

  /**
   * Stores the values exactly as given; nothing here checks checksum against id.
   */
  public StatefulSessionObjectInfo(String bindingPath, long id, long checksum)  {
    this.bindingPath = bindingPath;
    this.id = id;
    this.checksum = checksum;
  }

  public void writeExternal(ObjectOutput paramObjectOutput)
    throws IOException
  {
    super.writeExternal(paramObjectOutput);
    // bindingPath must not be null, because writeUTF rejects null.
    paramObjectOutput.writeUTF(this.bindingPath);
    paramObjectOutput.writeLong(this.id);
    paramObjectOutput.writeLong(this.checksum);
  }

  public void readExternal(ObjectInput paramObjectInput)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(paramObjectInput);
    this.bindingPath = paramObjectInput.readUTF();
    this.id = paramObjectInput.readLong();
    this.checksum = paramObjectInput.readLong();
  }
}
