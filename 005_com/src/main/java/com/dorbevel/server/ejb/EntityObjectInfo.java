/*
 * ObjectInfo external form for an entity reference. It writes the superclass fields, then the
 * binding path as UTF, then the primary key as a serialized object. readExternal reads them back
 * in that same order, so a new field must take the same position in both methods.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EntityObjectInfo extends ObjectInfo
{
    public static final long    serialVersionUID         = 2676799332747648088L;

    public String           bindingPath;
  public Object           primaryKey;

  public EntityObjectInfo()
  {
  }

  public EntityObjectInfo(String bindingPath, Object primaryKey)
  {
    this.bindingPath = bindingPath;
    this.primaryKey = primaryKey;
  }

  public void writeExternal(ObjectOutput paramObjectOutput)
    throws IOException
  {
    super.writeExternal(paramObjectOutput);
    paramObjectOutput.writeUTF(this.bindingPath);
    // The key must be serializable for writeObject. A null key is written and read back as null,
    // whereas a null bindingPath fails in writeUTF.
    paramObjectOutput.writeObject(this.primaryKey);
  }

  public void readExternal(ObjectInput paramObjectInput)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(paramObjectInput);
    this.bindingPath = paramObjectInput.readUTF();
    this.primaryKey = paramObjectInput.readObject();
  }

}
