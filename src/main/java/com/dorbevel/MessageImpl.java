/*
 * Base JMS message holding the standard header fields, with a compact binary form and a
 * read-only/writable mode kept in the flags byte. writeProperties emits a short bit mask naming
 * which headers differ from their defaults, then only those headers in a fixed order, then the
 * superclass properties; readProperties reads the same layout back. toBytes and fromBytes frame
 * this with a leading message-type byte that readMessage uses to pick the concrete class. fromJms
 * converts any foreign JMS message into this form, while acknowledge, acknowledgeDelivery and
 * rollbackDelivery hand the message to its session or repository.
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
import javax.jms.DeliveryMode;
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

public class MessageImpl extends MessageProperties implements Message, Variables {
  /**
   * High and low halves of the 64-bit message id; getJMSMessageID joins them and setJMSMessageID
   * splits them, and when both are zero no id is written on the wire.
   */
  long idHigh;
  public int idLow;
  long timestamp;
  private String correlationId;
  private int priority;
  private long expiration;
  protected Destination destination;
  private Destination replyTo;
  private boolean redelivered;
  private int deliveryMode;
  private String type;
  private String typeCopy;
  /**
   * Mode bits: bit 1 marks read-only and bit 2 marks writable, and checkWritable requires bit 2.
   * The constructor sets 2, while readProperties, copyInto and the end of fromJms set 1.
   */
  protected byte flags;
  
  public int getMessageType() {
    // Code 6 is the one readMessage maps to a plain MessageImpl, and toBytes writes it as the
    // first byte.
    return 6;
  }
  
  public void readProperties(InputStream in, DataInputStream din) throws IOException {
    // A message read from a stream starts read-only.
    flags = 1;
    // The mask read here is a local that hides the flags field for the rest of the method, so the
    // bit tests below read the wire mask and the field keeps the value 1.
    int flags = din.readShort();
    
    // Fields are read in the same order writeProperties writes them; a clear bit leaves the field
    // at its constructor default, so with no bit 2 priority stays 4.
    if ((flags & 0x80) != 0) {
      idLow = din.readInt();
      idHigh = din.readLong();
    }
    
    if ((flags & 1) != 0) {
      type = din.readUTF();
    }
    
    if ((flags & 2) != 0) {
      priority = din.readInt();
    }
    
    if ((flags & 4) != 0) {
      // Delivery mode is one raw byte read from in, not din; this stays in step only because din
      // reads straight from in with no buffer of its own, as fromBytes sets up.
      deliveryMode = in.read();
      if (deliveryMode != DeliveryMode.PERSISTENT
       && deliveryMode != DeliveryMode.NON_PERSISTENT) {
        throw new IOException("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '"+deliveryMode+'\'');
      }
    }
    
    if ((flags & 8) != 0) {
      expiration = din.readLong();
    }
    
    if ((flags & 16) != 0) {
      timestamp = din.readLong();
    }
    
    if ((flags & 32) != 0) {
      // This local is the destination kind code and hides the JMSType field: 1 queue, 2 topic, 3
      // and 4 temporary queue and topic given by connection and session id.
      int type = in.read();
      if (type == 1) {
        replyTo = new DorbevelQueue(din.readUTF());
      } else if (type == 2) {
        replyTo = new DorbevelTopic(din.readUTF(), null);
      } else if (type == 3) {
        // Kinds 3 and 4 are always rebuilt as the remote temporary classes, even when the writer
        // held a local temporary destination.
        replyTo = new DorbevelRemoteTemporaryQueue(din.readLong(), din.readInt());
      } else if (type == 4) {
        replyTo = new DorbevelRemoteTemporaryTopic(din.readLong(), din.readInt());
      } else {
        throw new IOException("Unknown destination type: "+type);
      }
    }
    
    if ((flags & 64) != 0) {
      correlationId = din.readUTF();
    }
    
    // Redelivered has no payload; the bit alone carries it.
    if ((flags & 256) != 0) {
      redelivered = true;
    }
    
    // User properties follow all header fields, matching the order in writeProperties.
    super.readProperties(in, din);
  }
  
  public void writeProperties(OutputStream out, DataOutputStream dout) throws IOException {
    // Example: type "a" and priority 7 with everything else at defaults gives mask 1|2 = 3, so the
    // output is short 3, the UTF string, int 7, then the properties.
    int flags = 0;
    
    // The id is written when either of its halves is nonzero; both halves are then written.
    if (idLow != 0 || idHigh != 0) flags |= 0x80;
    if (type != null) flags |= 1;
    // Priority 4 and PERSISTENT mode are the defaults from resetState, so they are left off the
    // wire and restored by the constructor on read.
    if (priority != 4) flags |= 2;
    if (deliveryMode != DeliveryMode.PERSISTENT) flags |= 4;
    if (expiration != 0) flags |= 8;
    if (timestamp != 0) flags |= 16;
    if (replyTo != null) flags |= 32;
    if (correlationId != null) flags |= 64;
    if (redelivered) flags |= 256;
    
    // The whole mask is written before any field because the reader needs it first; each condition
    // below must stay identical to the one that set its bit.
    dout.writeShort(flags);
    
    if (idLow != 0 || idHigh != 0) {
      dout.writeInt(idLow);
      dout.writeLong(idHigh);
    }
    
    if (type != null) dout.writeUTF(type);
    if (priority != 4) dout.writeInt(priority);
    // Written as one byte through out; setJMSDeliveryMode and readProperties accept only the two
    // DeliveryMode constants, so the value fits.
    if (deliveryMode != DeliveryMode.PERSISTENT) out.write(deliveryMode);
    if (expiration != 0) dout.writeLong(expiration);
    if (timestamp != 0) dout.writeLong(timestamp);
    
    if (replyTo != null) {
      if (replyTo instanceof DorbevelQueue) {
        out.write(1);
        dout.writeUTF(((DorbevelQueue) replyTo).getQueueName());
      } else if (replyTo instanceof DorbevelTopic) {
        out.write(2);
        dout.writeUTF(((DorbevelTopic) replyTo).getTopicName());
      } else if (replyTo instanceof DorbevelTemporaryQueue) {
        out.write(3);
        dout.writeLong(((DorbevelTemporaryQueue) replyTo).getConnectionId());
        dout.writeInt(((DorbevelTemporaryQueue) replyTo).getSessionId());
      } else if (replyTo instanceof DorbevelTemporaryTopic) {
        out.write(4);
        dout.writeLong(((DorbevelTemporaryTopic) replyTo).getConnectionId());
        dout.writeInt(((DorbevelTemporaryTopic) replyTo).getSessionId());
      } else if (replyTo instanceof DorbevelRemoteTemporaryQueue) {
        out.write(3);
        dout.writeLong(((DorbevelRemoteTemporaryQueue) replyTo).getConnectionId());
        dout.writeInt(((DorbevelRemoteTemporaryQueue) replyTo).getSessionId());
      } else if (replyTo instanceof DorbevelRemoteTemporaryTopic) {
        out.write(4);
        dout.writeLong(((DorbevelRemoteTemporaryTopic) replyTo).getConnectionId());
        dout.writeInt(((DorbevelRemoteTemporaryTopic) replyTo).getSessionId());
      } else {
        // Any other Destination class, such as one from another JMS provider, cannot be encoded.
        throw new IOException("Unsupported reply-to destination type: " + replyTo.getClass().getName());
      }
    }
    
    if (correlationId != null) dout.writeUTF(correlationId);
    
    super.writeProperties(out, dout);
  }
  
  public String getJMSType() {
    return type;
  }
  
  public void setJMSType(String type) {
    this.type = type;
  }
  
  public long getJMSExpiration() {
    return expiration;
  }
  
  public void setJMSRedelivered(boolean redelivered) {
    this.redelivered = redelivered;
  }
  
  public boolean getJMSRedelivered() {
    return redelivered;
  }
  
  public int getJMSDeliveryMode() {
    return deliveryMode;
  }
  
  public void setJMSDeliveryMode(int deliveryMode)  {
    if (deliveryMode == DeliveryMode.PERSISTENT
     || deliveryMode == DeliveryMode.NON_PERSISTENT) {
      this.deliveryMode = deliveryMode;
    } else {
      throw new IllegalArgumentException("deliveryMode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT, not '"+deliveryMode+'\'');
    }
  }
  
  public Destination getJMSDestination() {
    return destination;
  }
  
  public void setJMSPriority(int priority) {
    this.priority = priority;
  }
  
  public int getJMSPriority() {
    return priority;
  }
  
  public void setJMSExpiration(long expiration) {
    this.expiration = expiration;
  }
  
  public void setJMSDestination(Destination destination) {
    this.destination = destination;
  }
  
  public String getJMSMessageID() {
    // The low half is masked to unsigned before the OR so its sign bits do not overwrite the high
    // half; idHigh 1 and idLow -1 give 0x1ffffffff, shown as ID:1ffffffff.
    return "ID:" + Long.toString( ((idHigh << 32) | (idLow & 0xFFFFFFFFL)), 16);
  }
  
  public void setJMSMessageID(String id) throws JMSException {
    if (!id.startsWith("ID:")) {
      throw new JMSException("Invalid JMSMessageID for this implementation, does not start with 'ID:': "+id);
    }
    
    // Strips the ID: prefix; the rest must be hex that Long.parseLong accepts.
    id = id.substring(3);
    
    try {
      long i = Long.parseLong(id, 16);
      // Splitting back: ID:1ffffffff parses to 0x1ffffffff, the int cast keeps the low 32 bits as
      // -1, and the unsigned shift leaves 1 for idHigh.
      idLow = (int) i;
      idHigh = (int) (i >>> 32);
    } catch (NumberFormatException e) {
      throw new JMSException("Invalid JMSMessageID: "+id);
    }
  }
  
  public long getJMSTimestamp() {
    return timestamp;
  }
  
  public void setJMSTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
  
  public void clearProperties() {
    // Clearing properties makes the message writable by setting bit 2.
    flags |= 2;
    super.clearProperties();
  }
  
  public void clearBody() {
    // Only a read-only message that is not already writable switches: bit 2 is set and bit 1
    // cleared, so flags 1 becomes 2. No body data is touched here.
    if ((flags & 1) != 0 && (flags & 2) == 0) {
      flags = (byte) ((flags | 2) & ~1);
    }
  }
  
  public void acknowledge() throws JMSException {
    if (session != null) {
      // Passes true for both flags, where acknowledgeDelivery passes true, false and
      // rollbackDelivery false, false; without a session nothing happens.
      session.acknowledgeMessage(this, true, true);
    }
  }
  
  public void acknowledgeDelivery() throws JMSException {
    // The session and the repository are each called when present, independently of each other,
    // unlike rollbackDelivery which uses only one of them.
    if (session != null) session.acknowledgeMessage(this, true, false);
    if (deliveryHandler !=  null) deliveryHandler.deletePersistent(this);
  }
  
  public void rollbackDelivery() throws JMSException {
    if (JmsServer.debug) System.out.println("JMS: Message "+idHigh+':'+idLow+": Rolling back specific: "+session+", "+deliveryHandler);
    if (session != null) {
      // With a session only the session is called; the repository's deliver is used only when
      // there is no session.
      session.acknowledgeMessage(this, false, false);
    } else if (deliveryHandler != null) {
      deliveryHandler.deliver(this);
    }
  }
  
  /**
   * Runtime links outside the wire form; copyInto does not copy them, so a copy has no session,
   * consumer or repository until one is set.
   */
  protected transient AbstractJmsSession session;
  protected transient MessageConsumer jmsConsumer;
  protected transient MessageRepository deliveryHandler;
  
  public void setJMSCorrelationIDAsBytes(byte[] correlationId) {
    // Bytes become a String with the platform default charset, and getJMSCorrelationIDAsBytes
    // encodes with it too, so a round trip returns the same bytes only when that charset decodes
    // them exactly.
    setJMSCorrelationID(new String(correlationId));
  }
  
  public byte[] getJMSCorrelationIDAsBytes() {
    return getJMSCorrelationID() == null ? null : getJMSCorrelationID().getBytes();
  }
  
  public void setJMSCorrelationID(String correlationId) {
    this.correlationId = correlationId;
  }
  
  public String getJMSCorrelationID() {
    return correlationId;
  }
  
  public Destination getJMSReplyTo() {
    return replyTo;
  }
  
  public void setJMSReplyTo(Destination replyTo) {
    this.replyTo = replyTo;
  }
  
  public double getDouble2(String name) {
    // Header names are checked before user properties; delivery mode and timestamp are numeric,
    // while correlation id and type always fail as numbers.
    if (name.equals("JMSDeliveryMode")) return deliveryMode; 
    if (name.equals("JMSTimestamp")) return timestamp;
    if (name.equals("JMSCorrelationID")) throw new NumberFormatException();
    if (name.equals("JMSType")) {
      if (type == null) throw new NumberFormatException("JMSType was null");
      
      throw new NumberFormatException(name+" was a string");
    }
    
    // Only the low half of the id is returned.
    if (name.equals("JMSMessageID")) return idLow;
    
    try {
      for (int i = 0; i < propertyCount; i++) {
	PropertyValue pv = properties[i];
	if (pv.name.equals(name)) {
	  if (pv.isNull()) {
	    return pv.getDouble();
	  } else {
	    throw new NumberFormatException(name+" wot a string");
	  }
	}
      }
    } catch (MessageFormatException e) {
    } catch (NumberFormatException e) {
    }
    
    throw new NumberFormatException("Unset property");
  }
  
  public String getString2(String name) {
    // Header values come back as text first; the message id here is the hex of its low half only,
    // unlike getJMSMessageID.
    if (name.equals("JMSDeliveryMode")) return String.valueOf(deliveryMode);
    if (name.equals("JMSMessageID")) return Integer.toHexString(idLow);
    if (name.equals("JMSTimestamp")) return String.valueOf(timestamp);
    if (name.equals("JMSCorrelationID")) return correlationId;
    if (name.equals("JMSType")) return type;
    
    for (int i = 0; i < propertyCount; i++) {
      if (properties[i].name.equals(name)) {
	// The first property with this name decides the result: a non-string property gives null
	// rather than a conversion.
	if (properties[i] instanceof StringProperty) {
	  return ((StringProperty) properties[i]).getString();
	} else {
	  return null;
	}
      }
    }
    
    return null;
  }
  
  public int getInt2(String name) {
    // The result has three values: 1 true, 0 false, 2 not a boolean or unknown. The header fields
    // other than JMSType always give 2.
    if (name.equals("JMSDeliveryMode")) return 2;
    if (name.equals("JMSMessageID")) return 2;
    if (name.equals("JMSTimestamp")) return 2;
    if (name.equals("JMSCorrelationID")) return 2;
    
    if (name.equals("JMSType")) {
      if (type == null) {
	return 2;
      } else if (type.equalsIgnoreCase("true")) {
	return 1;
      } else if (type.equalsIgnoreCase("false")) {
	return 0;
      } else {
	return 2;
      }
    }
    
    try {
      for (int i = 0; i < propertyCount; i++) {
	if (properties[i].name.equals(name) && properties[i] instanceof BooleanProperty) {
	  return ((BooleanProperty) properties[i]).value ? 1 : 0;
	}
      }
    } catch (NullPointerException  e) {}
    
    return 2;
  }
  
  public void setDouble2(String name, double value) {
    // This setter always throws, whatever the mode bits.
    throw new IllegalStateException("Message not writable");
  }
  
  public static MessageImpl readMessage(int type, InputStream in, DataInputStream din) throws IOException {
    MessageImpl msg = null;
    
    // Codes 1 to 6 select the concrete class, which readProperties then fills; code 7 and any
    // other value return null with nothing read after the type byte.
    switch (type) {
      case 1:
	msg = new ObjectMessageImpl();
	msg.readProperties(in, din);
	break;
      case 2:
	msg = new BytesMessageImpl(false);
	msg.readProperties(in, din);
	break;
      case 3:
	msg = new StreamMessageImpl(false);
	msg.readProperties(in, din);
	break;
      case 4:
	msg = new MapMessageImpl();
	msg.readProperties(in, din);
	break;
      case 5:
	msg = new TextMessageImpl();
	msg.readProperties(in, din);
	break;
      case 6:
	msg = new MessageImpl();
	msg.readProperties(in, din);
	break;
      case 7:
	break;
    }
    
    return msg;
  }
  
  public String toString() {
    String tmp = super.toString();
    // Long property dumps are cut to 200 characters.
    if (tmp.length() > 200) tmp = tmp.substring(0, 200);
    return "[Message "+idLow+", "+tmp+", "+destination+']';
  }
  
  public MessageImpl copy() {
    return copyInto(new MessageImpl());
  }
  
  public MessageImpl copyInto(MessageImpl message) {
    // Destinations are shared by reference, and the copy is made read-only with flags 1 whatever
    // the source's mode was.
    super.copyTo(message);
    
    message.flags = 1;
    message.idHigh = idHigh;
    message.idLow = idLow;
    message.timestamp = timestamp;
    message.correlationId = correlationId;
    message.priority = priority;
    message.expiration = expiration;
    message.destination = destination;
    message.replyTo = replyTo;
    message.redelivered = redelivered;
    message.deliveryMode = deliveryMode;
    message.type = type;
    message.typeCopy = typeCopy;
    return message;
  }
  
  public static MessageImpl fromJms(Message msg) throws JMSException {
    try {
      MessageImpl msgImpl;
      
      // The body is copied according to the foreign message's JMS interface; a message matching
      // none of them gets a plain MessageImpl with no body.
      if (msg instanceof TextMessage) {
        msgImpl = new TextMessageImpl(((TextMessage) msg).getText());
      } else if (msg instanceof MapMessage) {
        msgImpl = new MapMessageImpl();
        Enumeration en = ((MapMessage) msg).getMapNames();
        while (en.hasMoreElements()) {
          String f = (String) en.nextElement();
          Object val = ((MapMessage) msg).getObject(f);
          ((MapMessage) msgImpl).setObject(f, val);
        }
      } else if (msg instanceof ObjectMessage) {
        msgImpl = new ObjectMessageImpl(((ObjectMessage) msg).getObject());
      } else if (msg instanceof BytesMessage) {
        msgImpl = new BytesMessageImpl(true);
        ((BytesMessage) msg).reset();
        byte[] buffer = new byte[2048];
        int count;
        try {
          // Copies in 2048-byte chunks until readBytes returns -1 at end of body; if this throws
          // NullPointerException, copying goes on byte by byte until MessageEOFException.
          while ((count = ((BytesMessage) msg).readBytes(buffer, buffer.length)) >= 0) {
            ((BytesMessage) msgImpl).writeBytes(buffer, 0, count);
          }
        } catch (NullPointerException e) {
          try {
            while (true) ((BytesMessage) msgImpl).writeByte(((BytesMessage) msg).readByte());
          } catch (MessageEOFException e2) {}
        }
        ((BytesMessageImpl) msgImpl).reset();
      } else if (msg instanceof StreamMessage) {
        msgImpl = new StreamMessageImpl(true);
        StreamMessage stream = (StreamMessage) msg;
        stream.reset();
        try {
          while (true) ((StreamMessage) msgImpl).writeObject(stream.readObject());
        } catch (MessageEOFException e) {}
      } else {
        msgImpl = new MessageImpl();
      }
      
      // Writable while headers and properties are set, then set to read-only at the end.
      msgImpl.flags = 2;
      
      // Null optional headers are skipped so the new message keeps its defaults; setJMSMessageID
      // throws JMSException for ids not in the ID:hex form.
      if (msg.getJMSCorrelationID() != null) msgImpl.setJMSCorrelationID(msg.getJMSCorrelationID());
      msgImpl.setJMSDeliveryMode(msg.getJMSDeliveryMode());
      if (msg.getJMSDestination() != null) msgImpl.setJMSDestination(msg.getJMSDestination());
      msgImpl.setJMSExpiration(msg.getJMSExpiration());
      if (msg.getJMSMessageID() != null) msgImpl.setJMSMessageID(msg.getJMSMessageID());
      msgImpl.setJMSPriority(msg.getJMSPriority());
      msgImpl.setJMSRedelivered(msg.getJMSRedelivered());
      if (msg.getJMSReplyTo() != null) msgImpl.setJMSReplyTo(msg.getJMSReplyTo());
      msgImpl.setJMSTimestamp(msg.getJMSTimestamp());
      if (msg.getJMSType() != null) msgImpl.setJMSType(msg.getJMSType());
      
      Enumeration e = msg.getPropertyNames();
      while (e.hasMoreElements()) {
        String name = (String) e.nextElement();
        msgImpl.setObjectProperty(name, msg.getObjectProperty(name));
      }
      
      msgImpl.flags = 1;
      
      return msgImpl;
    } catch (Throwable t) {
      // Unchecked exceptions, errors and JMSException pass through unchanged; any other checked
      // exception is wrapped in a JMSException carrying its text.
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof JMSException) throw (JMSException) t;
      if (t instanceof Error) throw (Error) t;
      throw new JMSException(t.toString());
    }
  }
  
  protected void checkWritable() throws MessageNotWriteableException {
    // Fails unless bit 2 is set, so messages read from bytes or copied stay read-only until
    // clearBody or clearProperties.
    if ((flags & 2) == 0) throw new MessageNotWriteableException("Message is in read-only mode");
  }
  
  public byte[] toBytes() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The type byte comes first so fromBytes can pick the class before reading properties.
    out.write(getMessageType());
    writeProperties(out, new DataOutputStream(out));
    return out.toByteArray();
  }
  
  public static MessageImpl fromBytes(byte[] data) throws IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    int type = in.read();
    // din wraps in directly, which keeps the single-byte reads on in and the reads through din in
    // order.
    DataInputStream din = new DataInputStream(in);
    return readMessage(type, in, din);
  }
  
  protected transient MessageImpl parentMessage;
  
  protected transient int retryCount;
  
  public void markRedelivered() {
    setJMSRedelivered(true);
    try {
      // The count starts at 1 when absent and otherwise goes up by one, so a second call gives 2;
      // any failure is ignored, leaving only the redelivered flag set.
      Object value = getObjectProperty("JMSXDeliveryCount");
      if (value == null) {
	setIntProperty("JMSXDeliveryCount", 1);
      } else {
	setIntProperty("JMSXDeliveryCount", ((java.lang.Number) value).intValue()+1);
      }
    } catch (java.lang.Throwable t) {
    }
  }
  
  public boolean isDefined(String name) {
    for (int i = 0; i < propertyCount; i++) {
      if (properties[i].name.equals(name)) {
	return properties[i].isBoolean();
      }
    }
    
    return true;
  }
  
  // Constructors
  
  private final void resetState() {
    // Defaults that writeProperties omits from the wire: priority 4, no expiration, persistent
    // mode; flags 2 makes a new message writable.
    priority = 4;
    expiration = 0;
    deliveryMode = DeliveryMode.PERSISTENT;
    flags = 2;
  }
  
  public MessageImpl() {
    resetState();
  }
}
