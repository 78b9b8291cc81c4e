/*
 * Builds a lookup table of display names for protocol codes once, when the interface is
 * initialized, with 0x5a (90) slots indexed directly by code. Codes 0x01 to 0x07 name message
 * kinds, 0x18 and 0x19 registrations, 0x20 to 0x2a value types and 0x40 to 0x51 commands. Every
 * other index stays null, so callers must handle null and keep codes below 0x5a to avoid
 * ArrayIndexOutOfBoundsException.
 */
package com.dorbevel;

/**
 * Readable names of the protocol's message, value and command codes,
 * indexed by code.
 *
 */
public interface ProtocolNames {
  public static final String names[] = createNames();
  static String[] createNames() {
    // Size 0x5a leaves room above the highest assigned code, 0x51.
    String[] names = new String[0x5a];

    names[0x01] = "ObjectMessage";
    names[0x02] = "BytesMessage";
    names[0x03] = "StreamMessage";
    names[0x04] = "MapMessage";
    names[0x05] = "TextMessage";

    names[0x06] = "Message";
    names[0x07] = "NoMessage";

    names[0x18] = "Register destination name";
    names[0x19] = "Register selector";

    names[0x20] = "int";
    names[0x21] = "byte";
    names[0x22] = "char";
    names[0x23] = "float";
    names[0x24] = "double";
    names[0x25] = "String";
    names[0x26] = "boolean";
    names[0x27] = "short";
    names[0x28] = "long";

    names[0x29] = "byte[]";
    names[0x2a] = "ByteString";

    names[0x40] = "Close";
    names[0x41] = "Message request";
    names[0x42] = "Create queue";
    names[0x43] = "Create browser enumeration";
    names[0x44] = "Remove browser enumeration";
    names[0x45] = "Queue browser message request";
    names[0x46] = "Message acknowledgement";
    names[0x47] = "Register topic interest";
    names[0x48] = "Set client identity";
    names[0x49] = "Command failure";
    names[0x4a] = "Command success";
    names[0x4b] = "Durable topic subscription";
    names[0x4c] = "Durable topic unsubscription";
    names[0x4d] = "Message request for durable topic";
    names[0x4e] = "Temporary queue send";
    names[0x4f] = "Temporary topic send";
    names[0x50] = "Session closed";
    names[0x51] = "Durable topic subscriber closed";

    return names;
  }
}
