package com.dorbevel;

import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * Takes messages from an RMIContext and sends them to other servers in the
 * cluster.
 */
public class ClusterContextPublisher extends ClientMessageSender
{
  /**
   * A magic number we use to say "This stream serialized with
   * ClusterContextPublisher.serialize"
   */
  public static final byte[] MAGIC_HEADER = new byte[]
  { 0x04, 0x4e, 0x02, 0x06, 0x01, 0x0a, 0x62, (byte) 0xde };

  public static final byte[] MAGIC_HEADER_ALT = new byte[]
  { 0x06, 0x4e, 0x02, 0x06, 0x01, 0x0a, 0x62, (byte) 0xde };

  protected RMIServer rmiServer;

  public void publishUpdate(RMIContext sourceContext,
                            String name,
                            Object value,
                            int target) throws IOException, NamingException
  {
    // Only propagate updates whose target flags include the cluster bit
    if ((target & 1) == 0) return;

    try
    {
      BytesMessage message =
        ((Session) deliveryTarget.getTopicSession()).createBytesMessage();
      message.setByteProperty("command", (byte) 4);
      message.setStringProperty("name", name);
      if (sourceContext != rmiServer.defaultContext)
        message.setStringProperty("domain", sourceContext.getDomainName());
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      rmiServer.writeValue(new DataOutputStream(stream), value, target);
      message.writeBytes(stream.toByteArray());

      deliver(message);
    }
    catch (JMSException e)
    {
      rmiServer.log("Error updating context value in the cluster", e);
    }
  }

  /**
   * Serializes the object into a byte array. If the value is a lookupable
   * object, the value is looked up and the actual serialized object is
   * returned.
   */
  public static byte[] serialize(Object value)
    throws IOException, NamingException
  {
    if (value instanceof Lookupable)
      value = ((Lookupable) value).lookupObject();

    ByteArrayOutputStream result = new ByteArrayOutputStream();

    // write out the header
    result.write(MAGIC_HEADER);

    ObjectOutputStream oos = new ReplacingObjectOutputStream(result);
    oos.writeObject(value);
    oos.flush();
    oos.close();
    return result.toByteArray();
  }

  public static Object deserialize(byte[] data, ClassLoader loader)
    throws IOException, ClassNotFoundException
  {
    ObjectInputStream ois =
      new ReferenceResolvingInputStream(new ByteArrayInputStream(data, MAGIC_HEADER.length, data.length),
                                        loader);
    Object result = ois.readObject();
    ois.close();
    return result;
  }

  public ServerIdentification[] getClusterMembers()
  {
    return deliveryTarget.getClusterMembers();
  }
}
