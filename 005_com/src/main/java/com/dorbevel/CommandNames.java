/*
 * Maps numeric codes to display names: a code is an index into typeNames, and a null entry means
 * the code has no name. Codes 1 to 7 are message body types, 24 and 25 are registrations, 32 to 42
 * are value types, and 74 to 91 are protocol commands.
 */
package com.dorbevel;

public interface CommandNames
{
  /**
   * The array holds 100 entries, for codes 0 to 99; any other code throws
   * ArrayIndexOutOfBoundsException on lookup. Callers must handle null entries. The body classes
   * return matching codes from getMessageType, such as 2 for BytesMessageBody.
   */
  static final String typeNames[] = {
  // 0-9
      null, "ObjectMessage", "BytesMessage", "StreamMessage", "MapMessage",
      "TextMessage", "Message", "NoMessage", null, null,
      // 10-19
      null, null, null, null, null, null, null, null, null, null,
      // 20-29
      null, null, null, null, "Register destination name", "Register selector",
      null, null, null, null,
      // 30-39
      null, null, "int", "byte", "char", "float", "double", "String",
      "boolean", "short",
      // 40-49
      "long", "byte[]", "ByteString", null, null, null, null, null, null,
      null,
      // 50-59
      null, null, null, null, null, null, null, null, null, null,
      // 60-69
      null, null, null, null, null, null, null, null, null, null,
      // 70-79
      null, null, null, null, "Close", "Message request",
      "Create queue", "Create browser enumeration",
      "Remove browser enumeration", "Queue browser message request",
      // 80-89
      "Message acknowledgement", "Register topic interest",
      "Set client identity", "Command failure", "Command success",
      "Durable topic subscription", "Durable topic unsubscription",
      "Message request for durable topic",
      "Temporary queue send", "Temporary topic send",
      // 90-99
      "Session closed", "Durable topic subscriber closed", null, null, null,
      null, null, null, null, null };
}
