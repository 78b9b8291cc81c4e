/*
 * Carries a remote object's interface names, type, id and checksum, and serializes them by hand
 * through Externalizable instead of default serialization. writeExternal sends a one-byte name
 * count, then each name as UTF, then type, id and checksum. readExternal must consume them in
 * exactly that order, and NamedObjectInfo appends its own field after them.
 */
package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ObjectInfo implements java.io.Serializable
                            , java.io.Externalizable
{
  public String[] interfaceNames;
  public int type;
  public long id;
  public long checksum;
  public static final long serialVersionUID = 2676799332747648088L;

  public void writeExternal (ObjectOutput out)
    throws IOException
  {
    // write keeps only the low eight bits, so the count goes out as one byte. A null array is sent
    // as zero names and comes back as an empty array, not null.
    out.write (interfaceNames==null?0:interfaceNames.length);
    if (interfaceNames != null)
    {
      for (int i=0; i<interfaceNames.length; i++)
      {
        out.writeUTF( interfaceNames[i] );
      }
    }

    out.writeInt( type );
    out.writeLong( id );
    out.writeLong( checksum );
  }

  public void readExternal (ObjectInput in)
    throws IOException
         , ClassNotFoundException
  {
    // read returns one byte as 0 to 255, or -1 at end of stream. Both -1 and counts above 200 are
    // refused before the array is allocated.
    int count = in.read ();
    if ((count<0)||(count>200))
    {
      throw new IOException ("Invalid interface count");
    }

    interfaceNames = new String[count];
    for (int i=0; i<interfaceNames.length; i++)
    {
      interfaceNames[i] = in.readUTF ();
    }

    type = in.readInt ();
    id = in.readLong ();
    checksum = in.readLong ();
  }
}
