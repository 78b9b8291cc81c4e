/*
 * Extends the ObjectInfo external form with the home's binding path. The path is written after the
 * superclass fields and read back after them, so both sides keep the same order.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EJBHomeObjectInfo extends ObjectInfo {
    public static final long    serialVersionUID         = 2676799332747648088L;
  public String           bindingPath;

  public void writeExternal(ObjectOutput paramObjectOutput)
    throws IOException
  {
    super.writeExternal(paramObjectOutput);
    // writeUTF throws NullPointerException on a null string, so bindingPath must be set before
    // writing.
    paramObjectOutput.writeUTF(this.bindingPath);
  }

  public void readExternal(ObjectInput paramObjectInput)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(paramObjectInput);
    this.bindingPath = paramObjectInput.readUTF();
  }
}
