/*
 * Represents a JMS message with its standard header fields, on top of the property storage it
 * inherits, and gives it a compact binary form. writeProperties emits a short bit mask and then
 * only the header fields that differ from their defaults, then lets the superclass write the
 * properties. readProperties consumes the same layout in the same order, so the two methods must
 * always change together. toBytes puts a type code in front, and fromBytes uses createFromType to
 * pick the matching subclass from that code before reading. The bodyMode bits decide writability,
 * and acknowledgement is passed to the attached session, if there is one.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelRemoteTemporaryQueue;
import com.dorbevel.server.jms.DorbevelRemoteTemporaryTopic;
import com.dorbevel.server.jms.DorbevelTemporaryQueue;
import com.dorbevel.server.jms.DorbevelTemporaryTopic;
import com.dorbevel.server.jms.DorbevelTopic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class DorbevelMessage
  extends MessageProperties
  implements Message, PropertyStore2
{
  /**
   * Together with messageId this forms the message ID: getJMSMessageID places this value in the
   * upper 32 bits and messageId in the lower 32.
   */
  long messageIdHigh;
  public int messageId;
  long timestamp;
  private String correlationId;
  /**
   * The default of 4 is never encoded, because writeProperties omits the priority when it is 4, so
   * a reader that sees no priority keeps this same default.
   */
  private int priority = 4;
  private long expiration = 0L;
  protected Destination destination;
  private Destination replyTo;
  private boolean redelivered;
  /**
   * Like priority, the default of 2 is left out of the encoding; setJMSDeliveryMode and
   * readProperties accept only 1 or 2.
   */
  private int deliveryMode = 2;
  private String type;
  private String groupName;
  /**
   * Bit 0x2 allows writes, which checkWritable tests; a value of 1 (set by readProperties,
   * copyInto and the end of fromMessage) leaves the message read-only.
   */
  protected byte bodyMode = (byte)2;

  /**
   * These transient fields are never encoded by writeProperties or copied by copyInto, so a
   * decoded or copied message has no session to acknowledge through until one is attached.
   */
  protected transient JmsSessionBase session;
  protected transient MessageConsumer consumer;
  protected transient DestinationBase queueHandle;
  protected transient DorbevelMessage parentMessage;
  protected transient int batchIndex;

  public Destination getJMSDestination()
  {
    return this.destination;
  }

  /**
   * Header names are resolved before the property list, and JMSCorrelationID never converts. A
   * missing property, or one whose value fails numeric conversion, yields 0.0 instead of an
   * exception; the scan returns the first match among the first count entries of the inherited
   * array.
   */
  public double getDouble2(String s)
  {
    if (s.equals("JMSDeliveryMode")) return this.deliveryMode;
    if (s.equals("JMSTimestamp")) return this.timestamp;
    if (s.equals("JMSCorrelationID")) throw new NumberFormatException();
    if (s.equals("JMSType")) {
      if (this.type == null) throw new NumberFormatException("JMSType was null");
      return Double.parseDouble(this.type);
    }
    if (s.equals("JMSMessageID")) return this.messageId;

    try
    {
      for (int i=0;i<this.count;i++)
        if (this.properties[i].name.equals(s)) return this.properties[i].getDoubleValue();
    }
    catch (MessageFormatException messageformatexception)
    {
    }
    catch (NumberFormatException numberformatexception)
    {
    }

    return 0.0D;
  }

  public DorbevelMessage copy()
  {
    return copyInto(new DorbevelMessage());
  }

  public void acknowledgeWithoutFlush()
    throws JMSException
  {
    if (this.session != null)
    {
      this.session.acknowledge(this, true, false);
    }
  }

  /**
   * A decoded message starts read-only (bodyMode 1). Fields are read in mask-bit order, which must
   * mirror writeProperties; a field whose bit is clear keeps its field default.
   */
  public void readProperties(InputStream inputstream, DataInputStream datainputstream) throws IOException
  {
    this.bodyMode = 1;

    // bit mask telling which header fields follow
    int i = datainputstream.readShort();

    if ((i & 0x80) != 0)
    {
      this.messageId = datainputstream.readInt();
      this.messageIdHigh = datainputstream.readLong();
    }

    if ((i & 0x1) != 0)
    {
      this.type = datainputstream.readUTF();
    }

    if ((i & 0x2) != 0)
    {
      this.priority = datainputstream.readInt();
    }

    if ((i & 0x4) != 0)
    {
      // The single byte comes from the raw stream; mixing it with DataInputStream reads works
      // because DataInputStream adds no buffering of its own. End of stream returns -1, which
      // fails the check below.
      this.deliveryMode = inputstream.read();

      if ((this.deliveryMode != 2) && (this.deliveryMode != 1))
      {
        throw new IOException(new StringBuffer().append("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '").append(this.deliveryMode).append("'").toString());
      }

    }

    if ((i & 0x8) != 0)
    {
      this.expiration = datainputstream.readLong();
    }

    if ((i & 0x10) != 0)
    {
      this.timestamp = datainputstream.readLong();
    }

    if ((i & 0x20) != 0)
    {
      int j = inputstream.read();

      // The codes are 1 queue, 2 topic, 3 temporary queue and 4 temporary topic. Codes 3 and 4
      // always come back as the remote variants, whichever temporary class was written.
      if (j == 1)
        this.replyTo = new DorbevelQueue(datainputstream.readUTF());
      else if (j == 2)
        this.replyTo = new DorbevelTopic(datainputstream.readUTF(), null);
      else if (j == 3)
      {
        long l = datainputstream.readLong();
        int k = datainputstream.readInt();
        this.replyTo = new DorbevelRemoteTemporaryQueue(l, k);
      }
      else if (j == 4)
      {
        long l = datainputstream.readLong();
        int k = datainputstream.readInt();
        this.replyTo = new DorbevelRemoteTemporaryTopic(l, k);
      }
      else
      {
        throw new IOException(new StringBuffer().append("Unknown destination type: ").append(j).toString());
      }

    }

    if ((i & 0x40) != 0)
    {
      this.correlationId = datainputstream.readUTF();
    }

    // This flag has no payload; the mask bit alone carries it.
    if ((i & 0x100) != 0)
    {
      this.redelivered = true;
    }

    // The properties follow the header fields in the stream, so this call must come last.
    super.readProperties(inputstream, datainputstream);
  }

  public static DorbevelMessage fromBytes(byte[] bytes)
    throws IOException
  {
    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
    // The first byte is the type code that toBytes wrote; createFromType returns null for codes 7
    // and above, and for -1 when the array is empty.
    return createFromType(bytearrayinputstream.read(), bytearrayinputstream, new DataInputStream(bytearrayinputstream));
  }

  /**
   * Marks the message redelivered and raises JMSXDeliveryCount, so an absent count becomes 1 and a
   * count of 3 becomes 4. Any failure, such as a non-numeric count or a refused write, is
   * swallowed, leaving only the redelivered flag changed.
   */
  public void incrementDeliveryCount() {
    setJMSRedelivered(true);
    try {
      Object object = getObjectProperty("JMSXDeliveryCount");
      if (object == null)
        setIntProperty("JMSXDeliveryCount", 1);
      else {
        setIntProperty("JMSXDeliveryCount", ((Number)object).intValue() + 1);
      }
    }
    catch (Throwable throwable)
    {
    }
  }

  public void writeProperties(OutputStream outputstream, DataOutputStream dataoutputstream) throws IOException
  {
    int i = 0;

    // Each non-default field sets its bit. For example, a message with only a type and a timestamp
    // writes the mask 0x11, then the UTF type, then the 8-byte timestamp.
    if ((this.messageId != 0) || (this.messageIdHigh != 0L)) i |= 128;
    if (this.type != null) i |= 1;
    if (this.priority != 4) i |= 2;
    if (this.deliveryMode != 2) i |= 4;
    if (this.expiration != 0L) i |= 8;
    if (this.timestamp != 0L) i |= 16;
    if (this.replyTo != null) i |= 32;
    if (this.correlationId != null) i |= 64;
    if (this.redelivered) i |= 256;

    dataoutputstream.writeShort(i);

    // The high word is written together with messageId whenever either is nonzero.
    if ((this.messageId != 0) || (this.messageIdHigh != 0L))
    {
      dataoutputstream.writeInt(this.messageId);
      dataoutputstream.writeLong(this.messageIdHigh);
    }

    if (this.type != null)
    {
      dataoutputstream.writeUTF(this.type);
    }

    if (this.priority != 4)
    {
      dataoutputstream.writeInt(this.priority);
    }

    if (this.deliveryMode != 2)
    {
      // This is a single raw byte; since 2 is the default and the setter allows only 1 or 2, only
      // 1 is ever written here.
      outputstream.write(this.deliveryMode);
    }

    if (this.expiration != 0L)
    {
      dataoutputstream.writeLong(this.expiration);
    }

    if (this.timestamp != 0L)
    {
      dataoutputstream.writeLong(this.timestamp);
    }

    if (this.replyTo != null)
    {
      if ((this.replyTo instanceof DorbevelQueue))
      {
        outputstream.write(1);
        dataoutputstream.writeUTF(((DorbevelQueue)this.replyTo).getQueueName());
      }
      else if ((this.replyTo instanceof DorbevelTopic))
      {
        outputstream.write(2);
        dataoutputstream.writeUTF(((DorbevelTopic)this.replyTo).getTopicName());
      }
      else if ((this.replyTo instanceof DorbevelTemporaryQueue))
      {
        outputstream.write(3);
        dataoutputstream.writeLong(((DorbevelTemporaryQueue)this.replyTo).getConnectionId());
        dataoutputstream.writeInt(((DorbevelTemporaryQueue)this.replyTo).getTemporaryId());
      }
      else if ((this.replyTo instanceof DorbevelTemporaryTopic))
      {
        outputstream.write(4);
        dataoutputstream.writeLong(((DorbevelTemporaryTopic)this.replyTo).getConnectionId());
        dataoutputstream.writeInt(((DorbevelTemporaryTopic)this.replyTo).getTemporaryId());
      }
      else if ((this.replyTo instanceof DorbevelRemoteTemporaryQueue))
      {
        outputstream.write(3);
        dataoutputstream.writeLong(((DorbevelRemoteTemporaryQueue)this.replyTo).getConnectionId());
        dataoutputstream.writeInt(((DorbevelRemoteTemporaryQueue)this.replyTo).getTemporaryId());
      }
      else if ((this.replyTo instanceof DorbevelRemoteTemporaryTopic))
      {
        outputstream.write(4);
        dataoutputstream.writeLong(((DorbevelRemoteTemporaryTopic)this.replyTo).getConnectionId());
        dataoutputstream.writeInt(((DorbevelRemoteTemporaryTopic)this.replyTo).getTemporaryId());
      }
      else
      {
        throw new IOException(new StringBuffer().append("Unsupported reply-to destination type: ").append(this.replyTo.getClass().getName()).toString());
      }

    }

    if (this.correlationId != null)
    {
      dataoutputstream.writeUTF(this.correlationId);
    }

    // Properties go after the header, matching the read order.
    super.writeProperties(outputstream, dataoutputstream);
  }

  public long getJMSTimestamp()
  {
    return this.timestamp;
  }

  public void setJMSTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  protected void checkWritable()
    throws MessageNotWriteableException
  {
    // Only bit 0x2 is tested, so a bodyMode of 3 still counts as writable.
    if ((this.bodyMode & 0x2) == 0)
      throw new MessageNotWriteableException("Message is in read-only mode");
  }

  /**
   * Header names come first. JMSMessageID here is only the lower 32 bits in hex, without the "ID:"
   * prefix or the high word that getJMSMessageID includes. A property that cannot convert yields
   * null.
   */
  public String getString2(String s)
  {
    if (s.equals("JMSDeliveryMode")) return String.valueOf(this.deliveryMode);
    if (s.equals("JMSMessageID")) return Integer.toHexString(this.messageId);
    if (s.equals("JMSTimestamp")) return String.valueOf(this.timestamp);
    if (s.equals("JMSCorrelationID")) {
      return this.correlationId;
    }
    if (s.equals("JMSType")) return this.type;

    try
    {
      return getStringProperty(s);
    }
    catch (MessageFormatException e)
    {
    }

    return null;
  }

  public void setDouble2(String s, double d)
  {
    // Always refuses, whatever the name.
    throw new IllegalStateException("Message not writable");
  }

  public int getJMSPriority()
  {
    return this.priority;
  }

  public void setJMSPriority(int priority)
  {
    this.priority = priority;
  }

  /**
   * Acts only when the read-only bit is set and the writable bit is clear; for example 1 becomes
   * 2, while 0, 2 and 3 are left as they are.
   */
  public void clearBody()
  {
    if (((this.bodyMode & 0x1) == 0) || ((this.bodyMode & 0x2) != 0))
      return;
    this.bodyMode = (byte)((this.bodyMode | 0x2) & 0xFFFFFFFE);
  }

  /**
   * Codes 1 to 6 pick a message class, and code 7 or any unknown code returns null, so callers
   * must expect null. readProperties is called on the chosen instance, so an override in that
   * class runs.
   */
  public static DorbevelMessage createFromType(int i, InputStream inputstream, DataInputStream datainputstream)
    throws IOException
  {
    DorbevelMessage evermindmessage = null;

    switch (i)
    {
    case 1:
      evermindmessage = new ObjectMessageImpl();
      evermindmessage.readProperties(inputstream, datainputstream);
      break;
    case 2:
      evermindmessage = new BytesMessageImpl(false);
      evermindmessage.readProperties(inputstream, datainputstream);
      break;
    case 3:
      evermindmessage = new StreamMessageImpl(false);
      evermindmessage.readProperties(inputstream, datainputstream);
      break;
    case 4:
      evermindmessage = new MapMessageImpl();
      evermindmessage.readProperties(inputstream, datainputstream);
      break;
    case 5:
      evermindmessage = new TextMessageImpl();
      evermindmessage.readProperties(inputstream, datainputstream);
      break;
    case 6:
      evermindmessage = new DorbevelMessage();
      evermindmessage.readProperties(inputstream, datainputstream);
      break;
    case 7:
      evermindmessage = null;
    }

    return evermindmessage;
  }

  public DorbevelMessage copyInto(DorbevelMessage evermindmessage)
  {
    // The superclass copies its part first; then the target is made read-only. Destination and
    // reply-to references are shared with the source, not duplicated.
    super.copyTo(evermindmessage);
    evermindmessage.bodyMode = 1;

    evermindmessage.messageIdHigh = this.messageIdHigh;
    evermindmessage.messageId = this.messageId;
    evermindmessage.timestamp = this.timestamp;
    evermindmessage.correlationId = this.correlationId;
    evermindmessage.priority = this.priority;
    evermindmessage.expiration = this.expiration;
    evermindmessage.destination = this.destination;
    evermindmessage.replyTo = this.replyTo;
    evermindmessage.redelivered = this.redelivered;
    evermindmessage.deliveryMode = this.deliveryMode;
    evermindmessage.type = this.type;
    evermindmessage.groupName = this.groupName;

    return evermindmessage;
  }

  /**
   * The body is copied according to the first interface that matches, tested in order Text, Map,
   * Object, Bytes, Stream; otherwise a plain message is made. Headers and properties follow.
   * Checked failures other than JMSException are wrapped in a JMSException, while runtime
   * exceptions and errors pass through unchanged.
   */
  public static DorbevelMessage fromMessage(Message message)
    throws JMSException
  {
    try
    {
      DorbevelMessage evermindmessage;
      if ((message instanceof TextMessage))
      {
        evermindmessage = new TextMessageImpl(((TextMessage)message).getText());
      }
      else if ((message instanceof MapMessage))
      {
        evermindmessage = new MapMessageImpl();
        Enumeration enumeration = ((MapMessage)message).getMapNames();
        while (enumeration.hasMoreElements())
        {
          String s = (String)enumeration.nextElement();
          Object obj = ((MapMessage)message).getObject(s);
          ((MapMessage)evermindmessage).setObject(s, obj);
        }
      }
      else if ((message instanceof ObjectMessage))
      {
        evermindmessage = new ObjectMessageImpl(((ObjectMessage)message).getObject());
      }
      else if ((message instanceof BytesMessage))
      {
        evermindmessage = new BytesMessageImpl(true);
        ((BytesMessage)message).reset();
        // The body is copied in 2048-byte chunks until readBytes returns a negative count.
        byte[] buffer = new byte[2048];
        int i;
        try {
          while ((i = ((BytesMessage)message).readBytes(buffer, buffer.length)) >= 0)
            ((BytesMessage)evermindmessage).writeBytes(buffer, 0, i);
        }
        catch (NullPointerException e) {
          // fall back to copying byte by byte
          try {
            while (true) ((BytesMessage)evermindmessage).writeByte(((BytesMessage)message).readByte()); 
          }
          catch (MessageEOFException eof) {
          }
        }
        ((BytesMessageImpl)evermindmessage).reset();
      }
      else if ((message instanceof StreamMessage))
      {
        evermindmessage = new StreamMessageImpl(true);
        StreamMessage streammessage = (StreamMessage)message;
        // The source is reset to its start, then objects are copied until readObject signals the
        // end with MessageEOFException.
        streammessage.reset();
        try
        {
          while (true)
            ((StreamMessage)evermindmessage).writeObject(streammessage.readObject());
        }
        catch (MessageEOFException eof) { } } else {
        evermindmessage = new DorbevelMessage();
      }
      // The message is writable while headers and properties are copied and is made read-only
      // again at the end of the copy.
      evermindmessage.bodyMode = 2;

      if (message.getJMSCorrelationID() != null)
        evermindmessage.setJMSCorrelationID(message.getJMSCorrelationID());
      // Any delivery mode other than 1 or 2 makes the setter throw IllegalArgumentException, which
      // leaves this method unwrapped.
      evermindmessage.setJMSDeliveryMode(message.getJMSDeliveryMode());
      if (message.getJMSDestination() != null)
        evermindmessage.setJMSDestination(message.getJMSDestination());
      evermindmessage.setJMSExpiration(message.getJMSExpiration());
      // Only IDs of the form "ID:" followed by hex are accepted; a foreign ID in another format
      // raises a JMSException.
      if (message.getJMSMessageID() != null)
        evermindmessage.setJMSMessageID(message.getJMSMessageID());
      evermindmessage.setJMSPriority(message.getJMSPriority());
      evermindmessage.setJMSRedelivered(message.getJMSRedelivered());
      if (message.getJMSReplyTo() != null)
        evermindmessage.setJMSReplyTo(message.getJMSReplyTo());
      evermindmessage.setJMSTimestamp(message.getJMSTimestamp());
      if (message.getJMSType() != null)
        evermindmessage.setJMSType(message.getJMSType());

      Enumeration enumeration1 = message.getPropertyNames();
      while (enumeration1.hasMoreElements())
      {
        String s1 = (String)enumeration1.nextElement();
        evermindmessage.setObjectProperty(s1, message.getObjectProperty(s1));
      }

      evermindmessage.bodyMode = 1;

      return evermindmessage;
    }
    catch (Throwable t)
    {
      if ((t instanceof RuntimeException))
        throw ((RuntimeException)t);
      if ((t instanceof JMSException))
        throw ((JMSException)t);
      if ((t instanceof Error))
        throw ((Error)t);
      throw new JMSException(t.toString());
    }
  }

  /**
   * Writes the type code byte, then the header mask, the fields and the properties: the exact
   * layout that fromBytes reads back.
   */
  public byte[] toBytes() throws IOException
  {
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    bytearrayoutputstream.write(getTypeCode());
    writeProperties(bytearrayoutputstream, new DataOutputStream(bytearrayoutputstream));
    return bytearrayoutputstream.toByteArray();
  }

  public long getJMSExpiration()
  {
    return this.expiration;
  }

  public void setJMSExpiration(long expiration)
  {
    this.expiration = expiration;
  }

  public void acknowledge() throws JMSException
  {
    if (this.session != null)
    {
      // acknowledge passes (true, true), acknowledgeWithoutFlush passes (true, false) and
      // discardMessage passes (false, false); all three do nothing without a session.
      this.session.acknowledge(this, true, true);
    }
  }

  public boolean getJMSRedelivered()
  {
    return this.redelivered;
  }

  public void setJMSRedelivered(boolean redelivered)
  {
    this.redelivered = redelivered;
  }

  public Destination getJMSReplyTo()
  {
    return this.replyTo;
  }

  public void setJMSReplyTo(Destination replyTo)
  {
    this.replyTo = replyTo;
  }

  public String toString()
  {
    String str = super.toString();
    // Only the first 200 characters of the superclass text are kept.
    if (str.length() > 200)
      str = str.substring(0, 200);
    return new StringBuffer().append("[Message ").append(this.messageId).append(", ").append(str).append(", ").append(this.destination).append("]").toString();
  }

  public String getJMSType()
  {
    return this.type;
  }

  public void setJMSType(String type)
  {
    this.type = type;
  }

  /**
   * Returns a three-way boolean: 1 true, 0 false, 2 unknown. Every header name except JMSType
   * gives 2, and JMSType gives 1 or 0 only for "true" or "false" in any case. A property lookup
   * that throws JMSException or NullPointerException gives 2.
   */
  public int getInt2(String s)
  {
    if (s.equals("JMSDeliveryMode")) return 2;
    if (s.equals("JMSMessageID")) return 2;
    if (s.equals("JMSTimestamp")) return 2;
    if (s.equals("JMSCorrelationID")) return 2;
    if (s.equals("JMSType")) {
      if (this.type == null) return 2;
      if (this.type.equalsIgnoreCase("true")) return 1;
      if (this.type.equalsIgnoreCase("false")) return 0;
      return 2;
    }

    try
    {
      if (getBooleanProperty(s)) return 1;
      return 0;
    }
    catch (JMSException e) {
      return 2; } catch (NullPointerException npe) {
    }
    return 2;
  }

  public byte[] getJMSCorrelationIDAsBytes()
  {
    if (getJMSCorrelationID() == null)
      return null;
    // Both directions use the platform default charset; a null array passed to the setter throws
    // NullPointerException from the String constructor.
    return getJMSCorrelationID().getBytes();
  }

  public void setJMSCorrelationIDAsBytes(byte[] bytes)
  {
    setJMSCorrelationID(new String(bytes));
  }

  public void setJMSCorrelationID(String correlationId)
  {
    this.correlationId = correlationId;
  }

  public String getJMSCorrelationID()
  {
    return this.correlationId;
  }

  public void clearProperties()
  {
    // Sets the writable bit but leaves bit 0x1 as it is.
    this.bodyMode = (byte)(this.bodyMode | 0x2);
    super.clearProperties();
  }

  public int getTypeCode()
  {
    // Matches case 6 in createFromType; each subclass must return the code of its own case for
    // toBytes and fromBytes to agree.
    return 6;
  }

  public void discardMessage() throws JMSException
  {
    if (this.session != null)
    {
      this.session.acknowledge(this, false, false);
    }
  }

  public int getJMSDeliveryMode()
  {
    return this.deliveryMode;
  }

  public void setJMSDeliveryMode(int deliveryMode)
  {
    if ((deliveryMode != 2) && (deliveryMode != 1))
    {
      throw new IllegalArgumentException(new StringBuffer().append("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '").append(deliveryMode).append("'").toString());
    }

    this.deliveryMode = deliveryMode;
  }

  public String getJMSMessageID()
  {
    // high word in the upper 32 bits, messageId in the lower 32 bits
    return new StringBuffer().append("ID:").append(Long.toString((this.messageIdHigh << 32) | (this.messageId & 0xFFFFFFFFL), 16)).toString();
  }

  public void setJMSMessageID(String id)
    throws JMSException
  {
    if (!id.startsWith("ID:"))
    {
      throw new JMSException(new StringBuffer().append("Invalid JMSMessageID for this implementation, does not start with 'ID:': ").append(id).toString());
    }

    String str = id.substring(3);
    try
    {
      // This inverts getJMSMessageID: "ID:1ffffffff" gives messageId -1 and messageIdHigh 1. Hex
      // that parseLong rejects, such as 16 digits with the top bit set, becomes a JMSException.
      long l = Long.parseLong(str, 16);
      this.messageId = ((int)l);
      this.messageIdHigh = ((int)(l >>> 32));
    }
    catch (NumberFormatException e)
    {
      throw new JMSException(new StringBuffer().append("Invalid JMSMessageID: ").append(str).toString());
    }
  }

  public void setJMSDestination(Destination destination)
  {
    this.destination = destination;
  }
}
