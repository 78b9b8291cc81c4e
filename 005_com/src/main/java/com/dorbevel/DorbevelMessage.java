/*
 * Represents a JMS message with its header fields and the properties inherited from
 * MessagePropertyBase, and moves it to and from a compact binary form. writeFields first writes a
 * short of flag bits naming the headers that differ from their defaults, then only those headers,
 * then hands the properties to super. readFields reads in the same order. toBytes puts the type
 * code from getMessageType in front, and fromBytes passes that code to createFromType to choose
 * the class to read. accessFlags holds 0x1 after reading or copying and 0x2 while writable, and
 * checkWritable throws unless 0x2 is set.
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
  extends MessagePropertyBase
  implements Message, PropertyAccessor
{
  /**
   * idHigh and idLow together form the 64-bit message id; only the low 32 bits of idHigh reach
   * getJMSMessageID, because of the shift by 32.
   */
  long idHigh;
  public int idLow;
  long timestamp;
  private String correlationId;
  /**
   * Priority 4 and delivery mode 2 are the defaults that writeFields leaves out; readFields keeps
   * the initializer when a flag is absent, so changing either default changes how existing bytes
   * decode.
   */
  private int priority = 4;
  private long expiration = 0L;
  protected Destination destination;
  private Destination replyTo;
  private boolean redelivered;
  private int deliveryMode = 2;
  private String type;
  private String messageGroup;
  /**
   * A newly constructed message starts writable (0x2).
   */
  protected byte accessFlags = 2;
  /**
   * Transient runtime links are neither serialized by writeFields nor copied by copyInto;
   * acknowledge uses session and does nothing while it is null.
   */
  protected transient AbstractJmsSession session;
  protected transient MessageConsumer consumer;
  protected transient Connection2 connection;
  protected transient DorbevelMessage originalMessage;
  protected transient int redeliveryCount;
  
  /**
   * toBytes writes this code as the first byte, and case 6 in createFromType rebuilds a plain
   * DorbevelMessage from it.
   */
  public int getMessageType()
  {
    return 6;
  }
  
  /**
   * Marks the message read-only, then reads the headers named by the flag bits; a header whose bit
   * is clear keeps its current value.
   */
  public void readFields(InputStream in, DataInputStream dataIn)
    throws IOException
  {
    this.accessFlags = 1;
    // Bits: 0x80 id, 0x1 type, 0x2 priority, 0x4 delivery mode, 0x8 expiration, 0x10 timestamp,
    // 0x20 reply-to, 0x40 correlation id, 0x100 redelivered, which carries no data.
    int i = dataIn.readShort();
    if ((i & 0x80) != 0)
    {
      this.idLow = dataIn.readInt();
      this.idHigh = dataIn.readLong();
    }
    if ((i & 0x1) != 0) {
      this.type = dataIn.readUTF();
    }
    if ((i & 0x2) != 0) {
      this.priority = dataIn.readInt();
    }
    if ((i & 0x4) != 0)
    {
      // This single byte comes from the raw stream, so in and dataIn must share one position with
      // no buffering between them, as fromBytes arranges.
      this.deliveryMode = in.read();
      if ((this.deliveryMode != 2) && (this.deliveryMode != 1)) {
        throw new IOException(new StringBuffer().append("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '").append(this.deliveryMode).append("'").toString());
      }
    }
    if ((i & 0x8) != 0) {
      this.expiration = dataIn.readLong();
    }
    if ((i & 0x10) != 0) {
      this.timestamp = dataIn.readLong();
    }
    if ((i & 0x20) != 0)
    {
      // Reply-to kind byte: 1 queue name, 2 topic name, 3 and 4 temporary queue or topic as a long
      // then an int; codes 3 and 4 always come back as the remote classes, even when written from
      // local temporary destinations.
      int j = in.read();
      if (j == 1) {
        this.replyTo = new DorbevelQueue(dataIn.readUTF());
      } else if (j == 2) {
        this.replyTo = new DorbevelTopic(dataIn.readUTF(), null);
      } else if (j == 3) {
        this.replyTo = new DorbevelRemoteTemporaryQueue(dataIn.readLong(), dataIn.readInt());
      } else if (j == 4) {
        this.replyTo = new DorbevelRemoteTemporaryTopic(dataIn.readLong(), dataIn.readInt());
      } else {
        throw new IOException(new StringBuffer().append("Unknown destination type: ").append(j).toString());
      }
    }
    if ((i & 0x40) != 0) {
      this.correlationId = dataIn.readUTF();
    }
    if ((i & 0x100) != 0) {
      // A clear 0x100 bit never resets redelivered to false; it only stays as it was.
      this.redelivered = true;
    }
    // Properties follow the headers, matching the order in writeFields.
    super.readFields(in, dataIn);
  }
  
  public void writeFields(OutputStream out, DataOutputStream dataOut)
    throws IOException
  {
    // bit flags telling which optional header fields follow
    int i = 0;
    // A field equal to its default is left out. An id is sent unless both idLow and idHigh are 0.
    if ((this.idLow != 0) || (this.idHigh != 0L)) {
      i |= 0x80;
    }
    if (this.type != null) {
      i |= 0x1;
    }
    if (this.priority != 4) {
      i |= 0x2;
    }
    if (this.deliveryMode != 2) {
      i |= 0x4;
    }
    if (this.expiration != 0L) {
      i |= 0x8;
    }
    if (this.timestamp != 0L) {
      i |= 0x10;
    }
    if (this.replyTo != null) {
      i |= 0x20;
    }
    if (this.correlationId != null) {
      i |= 0x40;
    }
    if (this.redelivered) {
      i |= 256;
    }
    // Example: a message with only a type and a timestamp set writes flags 0x11, then the UTF
    // type, then the long timestamp.
    dataOut.writeShort(i);
    if ((this.idLow != 0) || (this.idHigh != 0L))
    {
      dataOut.writeInt(this.idLow);
      dataOut.writeLong(this.idHigh);
    }
    if (this.type != null) {
      dataOut.writeUTF(this.type);
    }
    if (this.priority != 4) {
      dataOut.writeInt(this.priority);
    }
    if (this.deliveryMode != 2) {
      // Only the low byte goes out; setJMSDeliveryMode and readFields accept only 1 or 2, so the
      // byte here is 1.
      out.write(this.deliveryMode);
    }
    if (this.expiration != 0L) {
      dataOut.writeLong(this.expiration);
    }
    if (this.timestamp != 0L) {
      dataOut.writeLong(this.timestamp);
    }
    if (this.replyTo != null)
    {
      if ((this.replyTo instanceof DorbevelQueue))
      {
        out.write(1);
        dataOut.writeUTF(((DorbevelQueue)this.replyTo).getQueueName());
      }
      else if ((this.replyTo instanceof DorbevelTopic))
      {
        out.write(2);
        dataOut.writeUTF(((DorbevelTopic)this.replyTo).getTopicName());
      }
      else if ((this.replyTo instanceof DorbevelTemporaryQueue))
      {
        out.write(3);
        dataOut.writeLong(((DorbevelTemporaryQueue)this.replyTo).getIdHigh());
        dataOut.writeInt(((DorbevelTemporaryQueue)this.replyTo).getIdLow());
      }
      else if ((this.replyTo instanceof DorbevelTemporaryTopic))
      {
        out.write(4);
        dataOut.writeLong(((DorbevelTemporaryTopic)this.replyTo).getIdHigh());
        dataOut.writeInt(((DorbevelTemporaryTopic)this.replyTo).getIdLow());
      }
      else if ((this.replyTo instanceof DorbevelRemoteTemporaryQueue))
      {
        out.write(3);
        dataOut.writeLong(((DorbevelRemoteTemporaryQueue)this.replyTo).getIdHigh());
        dataOut.writeInt(((DorbevelRemoteTemporaryQueue)this.replyTo).getIdLow());
      }
      else if ((this.replyTo instanceof DorbevelRemoteTemporaryTopic))
      {
        out.write(4);
        dataOut.writeLong(((DorbevelRemoteTemporaryTopic)this.replyTo).getIdHigh());
        dataOut.writeInt(((DorbevelRemoteTemporaryTopic)this.replyTo).getIdLow());
      }
      else
      {
        // The flag word and the earlier headers are already written when this throws.
        throw new IOException(new StringBuffer().append("Unsupported reply-to destination type: ").append(this.replyTo.getClass().getName()).toString());
      }
    }
    if (this.correlationId != null) {
      dataOut.writeUTF(this.correlationId);
    }
    super.writeFields(out, dataOut);
  }
  
  public String getJMSType()
  {
    return this.type;
  }
  
  public void setJMSType(String type)
  {
    this.type = type;
  }
  
  public long getJMSExpiration()
  {
    return this.expiration;
  }
  
  public void setJMSRedelivered(boolean redelivered)
  {
    this.redelivered = redelivered;
  }
  
  public boolean getJMSRedelivered()
  {
    return this.redelivered;
  }
  
  public int getJMSDeliveryMode()
  {
    return this.deliveryMode;
  }
  
  public void setJMSDeliveryMode(int deliveryMode)
  {
    if ((deliveryMode != 2) && (deliveryMode != 1)) {
      throw new IllegalArgumentException(new StringBuffer().append("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '").append(deliveryMode).append("'").toString());
    }
    this.deliveryMode = deliveryMode;
  }
  
  public Destination getJMSDestination()
  {
    return this.destination;
  }
  
  public void setJMSPriority(int priority)
  {
    this.priority = priority;
  }
  
  public int getJMSPriority()
  {
    return this.priority;
  }
  
  public void setJMSExpiration(long expiration)
  {
    this.expiration = expiration;
  }
  
  public void setJMSDestination(Destination destination)
  {
    this.destination = destination;
  }
  
  public String getJMSMessageID()
  {
    // idLow is masked to unsigned before the OR, so a negative low half cannot set high bits:
    // idHigh 1 and idLow -1 give 0x1ffffffff, "ID:1ffffffff"; a negative total prints with a
    // leading minus.
    return new StringBuffer().append("ID:").append(Long.toString((this.idHigh << 32) | (this.idLow & 0xFFFFFFFFL), 16)).toString();
  }
  
  public void setJMSMessageID(String messageId)
    throws JMSException
  {
    // A null messageId fails here with NullPointerException before any check.
    if (!messageId.startsWith("ID:")) {
      throw new JMSException(new StringBuffer().append("Invalid JMSMessageID for this implementation, does not start with 'ID:': ").append(messageId).toString());
    }
    String hex = messageId.substring(3);
    try
    {
      // parseLong accepts the leading minus that getJMSMessageID produces for negative ids, but
      // rejects 16 hex digits above Long.MAX_VALUE, which become a JMSException.
      long value = Long.parseLong(hex, 16);
      this.idLow = ((int)value);
      // The upper half is narrowed to int and sign-extended, so idHigh always stays within int
      // range.
      this.idHigh = ((int)(value >>> 32));
    }
    catch (NumberFormatException e)
    {
      throw new JMSException(new StringBuffer().append("Invalid JMSMessageID: ").append(hex).toString());
    }
  }
  
  public long getJMSTimestamp()
  {
    return this.timestamp;
  }
  
  public void setJMSTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }
  
  public void clearProperties()
  {
    // Clearing properties also makes the message writable again.
    this.accessFlags = ((byte)(this.accessFlags | 0x2));
    super.clearProperties();
  }
  
  public void clearBody()
  {
    // Only a read-only message changes: flags 1 become 2, setting 0x2 and dropping 0x1; no body
    // state is touched here.
    if (((this.accessFlags & 0x1) != 0) && 
      ((this.accessFlags & 0x2) == 0)) {
      this.accessFlags = ((byte)((this.accessFlags | 0x2) & 0xFFFFFFFE));
    }
  }
  
  public void acknowledge()
    throws JMSException
  {
    if (this.session != null) {
      // The two boolean arguments are passed as given; without a session the call is a no-op.
      this.session.acknowledgeTracked(this, true, true);
    }
  }
  
  public void setJMSCorrelationIDAsBytes(byte[] bytes)
  {
    // Both conversions use the platform default charset, so the bytes round-trip only on the same
    // default.
    setJMSCorrelationID(new String(bytes));
  }
  
  public byte[] getJMSCorrelationIDAsBytes()
  {
    return getJMSCorrelationID() == null ? null : getJMSCorrelationID().getBytes();
  }
  
  public void setJMSCorrelationID(String correlationId)
  {
    this.correlationId = correlationId;
  }
  
  public String getJMSCorrelationID()
  {
    return this.correlationId;
  }
  
  public Destination getJMSReplyTo()
  {
    return this.replyTo;
  }
  
  public void setJMSReplyTo(Destination replyTo)
  {
    this.replyTo = replyTo;
  }
  
  public double getDouble2(String name)
  {
    // Headers are matched by name before properties; for JMSMessageID only idLow is returned, not
    // the full 64-bit id.
    if (name.equals("JMSDeliveryMode")) {
      return this.deliveryMode;
    }
    if (name.equals("JMSTimestamp")) {
      return this.timestamp;
    }
    // Correlation id and type are strings and never convert.
    if (name.equals("JMSCorrelationID")) {
      throw new NumberFormatException();
    }
    if (name.equals("JMSType"))
    {
      if (this.type == null) {
        throw new NumberFormatException("JMSType was null");
      }
      throw new NumberFormatException(new StringBuffer().append(name).append(" was a string").toString());
    }
    if (name.equals("JMSMessageID")) {
      return this.idLow;
    }
    try
    {
      // Linear scan over the first propertyCount entries; the "string" exception thrown inside the
      // loop is caught below, so an absent, non-numeric or unconvertible property always ends as
      // "Unset property".
      for (int i = 0; i < this.propertyCount; i++)
      {
        MessageProperty property = this.properties[i];
        if (property.name.equals(name))
        {
          if (property.isNumeric()) {
            return property.asDouble();
          }
          throw new NumberFormatException(new StringBuffer().append(name).append(" wot a string").toString());
        }
      }
    }
    catch (MessageFormatException e) {}catch (NumberFormatException e) {}
    throw new NumberFormatException("Unset property");
  }
  
  public String getString2(String name)
  {
    // JMSMessageID here is only the unsigned hex of idLow, e.g. -1 gives "ffffffff", without the
    // "ID:" prefix.
    if (name.equals("JMSDeliveryMode")) {
      return String.valueOf(this.deliveryMode);
    }
    if (name.equals("JMSMessageID")) {
      return Integer.toHexString(this.idLow);
    }
    if (name.equals("JMSTimestamp")) {
      return String.valueOf(this.timestamp);
    }
    if (name.equals("JMSCorrelationID")) {
      return this.correlationId;
    }
    if (name.equals("JMSType")) {
      return this.type;
    }
    for (int i = 0; i < this.propertyCount; i++) {
      // The first property with the name decides; a non-string property yields null, the same as a
      // missing one.
      if (this.properties[i].name.equals(name)) {
        if ((this.properties[i] instanceof StringValue)) {
          return ((StringValue)this.properties[i]).asString();
        }
        return null;
      }
    }
    return null;
  }
  
  public int getInt2(String name)
  {
    // Three-valued result: 1 true, 0 false, 2 unknown; numeric and id headers always give 2.
    if (name.equals("JMSDeliveryMode")) {
      return 2;
    }
    if (name.equals("JMSMessageID")) {
      return 2;
    }
    if (name.equals("JMSTimestamp")) {
      return 2;
    }
    if (name.equals("JMSCorrelationID")) {
      return 2;
    }
    if (name.equals("JMSType"))
    {
      if (this.type == null) {
        return 2;
      }
      // JMSType counts as boolean only when its text is true or false, ignoring case.
      if (this.type.equalsIgnoreCase("true")) {
        return 1;
      }
      if (this.type.equalsIgnoreCase("false")) {
        return 0;
      }
      return 2;
    }
    try
    {
      int i = 0;
      while (i < this.propertyCount)
      {
        // A same-named property that is not a BooleanValue is skipped, and the scan goes on; a
        // NullPointerException during the scan also gives 2.
        if ((this.properties[i].name.equals(name)) && ((this.properties[i] instanceof BooleanValue))) {
          return ((BooleanValue)this.properties[i]).value ? 1 : 0;
        }
        i++;
      }
      return 2;
    }
    catch (NullPointerException e) {}
    return 2;
  }
  
  public void setDouble2(String name, double value)
  {
    // Throws whatever accessFlags holds.
    throw new IllegalStateException("Message not writable");
  }
  
  public static DorbevelMessage createFromType(int messageType, InputStream in, DataInputStream dataIn)
    throws IOException
  {
    DorbevelMessage message = null;
    // Codes: 6 plain, 1 object, 5 text, 4 map, 3 stream, 2 bytes; 7 and any other code return
    // null, including -1 when fromBytes gets an empty array.
    switch (messageType)
    {
    case 6: 
      message = new DorbevelMessage();
      message.readFields(in, dataIn);
      break;
    case 1: 
      message = new ObjectMessageBody();
      message.readFields(in, dataIn);
      break;
    
    case 5: 
      message = new TextMessageBody();
      message.readFields(in, dataIn);
      break;
    case 4: 
      message = new MapMessageImpl();
      message.readFields(in, dataIn);
      break;
    case 3: 
      message = new StreamMessageImpl(false);
      message.readFields(in, dataIn);
      break;
    case 2: 
      message = new BytesMessageBody(false);
      message.readFields(in, dataIn);
      break;
    case 7: 
      return null;
    }
    return message;
  }
  
  public String toString()
  {
    String str = super.toString();
    // The base text is cut to its first 200 characters; only idLow is shown as the id.
    if (str.length() > 200) {
      str = str.substring(0, 200);
    }
    return new StringBuffer().append("[Message ").append(this.idLow).append(", ").append(str).append(", ").append(this.destination).append("]").toString();
  }
  
  public DorbevelMessage copy()
  {
    // copy always builds a plain DorbevelMessage and fills it through copyInto.
    return copyInto(new DorbevelMessage());
  }
  
  public DorbevelMessage copyInto(DorbevelMessage target)
  {
    // Properties are copied first, then every header; destination and replyTo are shared
    // references, and the target is set read-only.
    super.copyPropertiesInto(target);
    target.accessFlags = 1;
    target.idHigh = this.idHigh;
    target.idLow = this.idLow;
    target.timestamp = this.timestamp;
    target.correlationId = this.correlationId;
    target.priority = this.priority;
    target.expiration = this.expiration;
    target.destination = this.destination;
    target.replyTo = this.replyTo;
    target.redelivered = this.redelivered;
    target.deliveryMode = this.deliveryMode;
    target.type = this.type;
    target.messageGroup = this.messageGroup;
    return target;
  }
  
  public static DorbevelMessage fromMessage(Message source)
    throws JMSException
  {
    try
    {
      // Picks the body class by the source's interface, copies the body, then headers and
      // properties.
      DorbevelMessage result;
      if ((source instanceof TextMessage))
      {
        result = new TextMessageBody(((TextMessage)source).getText());
      }
      else if ((source instanceof MapMessage))
      {
        result = new MapMessageImpl();
        Enumeration mapNames = ((MapMessage)source).getMapNames();
        while (mapNames.hasMoreElements())
        {
          String mapName = (String)mapNames.nextElement();
          Object value = ((MapMessage)source).getObject(mapName);
          ((MapMessage)result).setObject(mapName, value);
        }
      }
      else if ((source instanceof ObjectMessage))
      {
        result = new ObjectMessageBody(((ObjectMessage)source).getObject());
      }
      else if ((source instanceof BytesMessage))
      {
        // Bytes are copied in 2048-byte chunks until readBytes returns -1; the reset afterwards
        // lets the copy be read from the start.
        result = new BytesMessageBody(true);
        ((BytesMessage)source).reset();
        byte[] buffer = new byte[2048];
        int i;
        try
        {
          while ((i = ((BytesMessage)source).readBytes(buffer, buffer.length)) >= 0) {
            ((BytesMessage)result).writeBytes(buffer, 0, i);
          }
        }
        catch (NullPointerException e)
        {
          // fall back to copying byte by byte
          try
          {
            // After a NullPointerException the copy continues byte by byte from the source's
            // current position until MessageEOFException ends it.
            while (true) {
              ((BytesMessage)result).writeByte(((BytesMessage)source).readByte());
            }
          }
          catch (MessageEOFException eof) {}
        }
        ((BytesMessageBody)result).reset();
      }
      else if ((source instanceof StreamMessage))
      {
        result = new StreamMessageImpl(true);
        StreamMessage sourceStream = (StreamMessage)source;
        sourceStream.reset();
        try
        {
          // Items are copied one object at a time until MessageEOFException marks the end of the
          // stream.
          while (true) {
            ((StreamMessage)result).writeObject(sourceStream.readObject());
          }
        }
        catch (MessageEOFException e) {}
      }
      else
      {
        result = new DorbevelMessage();
      }
      // Made writable so that setters guarded by checkWritable accept the copied values; made
      // read-only again before returning.
      result.accessFlags = 2;
      if (source.getJMSCorrelationID() != null) {
        result.setJMSCorrelationID(source.getJMSCorrelationID());
      }
      // A foreign delivery mode other than 1 or 2 makes the setter throw IllegalArgumentException,
      // which is rethrown unchanged below.
      result.setJMSDeliveryMode(source.getJMSDeliveryMode());
      if (source.getJMSDestination() != null) {
        result.setJMSDestination(source.getJMSDestination());
      }
      result.setJMSExpiration(source.getJMSExpiration());
      if (source.getJMSMessageID() != null) {
        // The foreign id must be "ID:" plus hex within long range, or this throws JMSException.
        result.setJMSMessageID(source.getJMSMessageID());
      }
      result.setJMSPriority(source.getJMSPriority());
      result.setJMSRedelivered(source.getJMSRedelivered());
      if (source.getJMSReplyTo() != null) {
        result.setJMSReplyTo(source.getJMSReplyTo());
      }
      result.setJMSTimestamp(source.getJMSTimestamp());
      if (source.getJMSType() != null) {
        result.setJMSType(source.getJMSType());
      }
      Enumeration propertyNames = source.getPropertyNames();
      while (propertyNames.hasMoreElements())
      {
        String propertyName = (String)propertyNames.nextElement();
        ((MessagePropertyBase)result).setObjectProperty(propertyName, source.getObjectProperty(propertyName));
      }
      result.accessFlags = 1;
      return result;
    }
    catch (Throwable t)
    {
      // Runtime exceptions, JMSExceptions and Errors pass through as they are; any other Throwable
      // is wrapped in a JMSException carrying its text.
      if ((t instanceof RuntimeException)) {
        throw ((RuntimeException)t);
      }
      if ((t instanceof JMSException)) {
        throw ((JMSException)t);
      }
      if ((t instanceof Error)) {
        throw ((Error)t);
      }
      throw new JMSException(t.toString());
    }
  }
  
  protected void checkWritable()
    throws MessageNotWriteableException
  {
    // Fails after readFields, copyInto or fromMessage, each of which leaves the flags at 1.
    if ((this.accessFlags & 0x2) == 0) {
      throw new MessageNotWriteableException("Message is in read-only mode");
    }
  }
  
  public byte[] toBytes()
    throws IOException
  {
    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    // Layout: one type byte, then the writeFields output; dataOut writes straight through to
    // bytesOut, so the two stay in order.
    bytesOut.write(getMessageType());
    DataOutputStream dataOut = new DataOutputStream(bytesOut);
    writeFields(bytesOut, dataOut);
    return bytesOut.toByteArray();
  }
  
  public static DorbevelMessage fromBytes(byte[] bytes)
    throws IOException
  {
    ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
    // The first byte selects the class; in and dataIn share bytesIn so mixed single-byte and typed
    // reads stay aligned.
    int messageType = bytesIn.read();
    DataInputStream dataIn = new DataInputStream(bytesIn);
    return createFromType(messageType, bytesIn, dataIn);
  }
  
  public void markRedelivered()
  {
    // Redelivered stays set even if the count update fails.
    setJMSRedelivered(true);
    try
    {
      Object count = getObjectProperty("JMSXDeliveryCount");
      if (count == null) {
        setIntProperty("JMSXDeliveryCount", 1);
      } else {
        // JMSXDeliveryCount starts at 1 and then goes up by one per call; any Throwable from
        // reading or setting it, such as a ClassCastException from a non-Number value, is
        // swallowed.
        setIntProperty("JMSXDeliveryCount", ((Number)count).intValue() + 1);
      }
    }
    catch (Throwable t) {}
  }
  
  public boolean getBoolean2(String name)
  {
    // Returns isNull of the first property with this name, and true when no property matches.
    for (int i = 0; i < this.propertyCount; i++) {
      if (this.properties[i].name.equals(name)) {
        return this.properties[i].isNull();
      }
    }
    return true;
  }
}
