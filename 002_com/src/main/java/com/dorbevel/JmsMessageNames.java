/*
 * Maps numeric message and command type codes to readable names through an array indexed by code.
 */
package com.dorbevel;

public interface JmsMessageNames
{
	// names of the message and command type codes, indexed by code

	public static String[] messageNames = createMessageNames ();


	static String[] createMessageNames ()
	{
		// Valid indices are 0 to 89; unassigned codes such as 0 or 10 give null, and codes of 90
		// or more throw ArrayIndexOutOfBoundsException.
		String[] names = new String[90];

		// Message body kinds occupy 1 to 7, value types 32 to 42 and commands 64 to 81.
		names[1] = "ObjectMessage";
		names[2] = "BytesMessage";
		names[3] = "StreamMessage";
		names[4] = "MapMessage";
		names[5] = "TextMessage";
		names[6] = "Message";
		names[7] = "NoMessage";

		names[24] = "Register destination name";
		names[25] = "Register selector";

		names[32] = "int";
		names[33] = "byte";
		names[34] = "char";
		names[35] = "float";
		names[36] = "double";
		names[37] = "String";
		names[38] = "boolean";
		names[39] = "short";
		names[40] = "long";
		names[41] = "byte[]";
		names[42] = "ByteString";

		names[64] = "Close";
		names[65] = "Message request";
		names[66] = "Create queue";
		names[67] = "Create browser enumeration";
		names[68] = "Remove browser enumeration";
		names[69] = "Queue browser message request";
		names[70] = "Message acknowledgement";
		names[71] = "Register topic interest";
		names[72] = "Set client identity";
		names[73] = "Command failure";
		names[74] = "Command success";
		names[75] = "Durable topic subscription";
		names[76] = "Durable topic unsubscription";
		names[77] = "Message request for durable topic";

		names[78] = "Temporary queue send";
		names[79] = "Temporary topic send";

		names[80] = "Session closed";
		names[81] = "Durable topic subscriber closed";

		return names;
	}


}
