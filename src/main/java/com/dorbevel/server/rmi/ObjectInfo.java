/*
 * Carries interface names, a type code, an id and a checksum through an Externalizable stream.
 * readExternal reads the fields in exactly the order writeExternal writes them, so the two must
 * change together.
 */
package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ObjectInfo implements java.io.Serializable, java.io.Externalizable
{
  private final static long serialVersionUID = 2676799332747648088L;

  @Override
public void writeExternal(ObjectOutput out)
    throws IOException
  {
    int len = 0;
    if (interfaceNames != null)
     len = interfaceNames.length;
    // The count is sent as a single byte through write, and a null array is sent as zero, so it
    // reads back as an empty array.
    out.write(len);
    
    if (interfaceNames != null)
    {
      for (int i=0;i<interfaceNames.length;i++)
        out.writeUTF( interfaceNames[i] );
    }
    
    out.writeInt( type );
    out.writeLong( id );
    out.writeLong(checksum);
  }

  @Override
public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // read returns -1 at end of stream, and counts above 200 are rejected before the array is
    // allocated.
    int len = in.read();
    if (len < 0 || len > 200)
      throw new IOException("Invalid interface count");
      
    interfaceNames = new String [len];
    for ( int i = 0 ; i < interfaceNames.length ; i++ )
      interfaceNames[i] = in.readUTF();
    type = in.readInt();
    id = in.readLong();
    checksum = in.readLong();
  }

  public String[] interfaceNames;
  public int type;
  public long id;
  public long checksum;
}
