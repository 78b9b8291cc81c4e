/*
 * Converts stateful session EJB objects to and from 16-byte CORBA object ids and back. The id is
 * the session id followed by its checksum, 8 bytes each. decodeObject reverses this layout and
 * asks the home for the matching session, so the two methods must keep the same layout.
 */
package com.dorbevel.server.corba;

import com.dorbevel.EjbHomeServant;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;

import javax.ejb.EJBObject;

import org.omg.PortableServer.POA;

public class StatefulSessionEJBObjectServantLocator
    extends EJBObjectServantLocator
{
  public EJBObject decodeObject(byte []buffer)
  {
    int len = buffer.length;
    // Any other length, such as an empty or 15-byte id, yields null instead of an object.
    if (len != 16)
      return null;

    // Session id followed by its checksum, 8 bytes each
    long id = IOUtils.readLongFromArray(buffer, 0);
    long checksum = IOUtils.readLongFromArray(buffer, 8);
    // The home resolves the id and checksum pair; the cast assumes the servant's home is a
    // stateful session home.
    return ((StatefulSessionEJBHome) homeServant.getHome()).getSession(id, checksum);
  }

  public byte[] encodeObject(EJBObject instance)
  {
    byte[] buffer = new byte[16];
    IOUtils.writeLongToArray(buffer, 0, ((StatefulSessionEJBObject) instance).getSessionId());
    IOUtils.writeLongToArray(buffer, 8, ((StatefulSessionEJBObject) instance).getChecksum());

    return buffer;
  }

  public StatefulSessionEJBObjectServantLocator(EjbHomeServant homeServant, POA poa)
  {
    super(homeServant, poa);
  }
}
