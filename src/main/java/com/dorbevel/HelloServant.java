package com.dorbevel;

import java.util.Date;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The servant that the stub will communicate with
 * It is informed of the methods called
 */
public class HelloServant extends Servant implements InvokeHandler
{
        //////////////////// Data members
        //
// Type IDs of all interfaces that the objRef supports (multiple interface inheritance)
	private static String[] typeIds =
	{
		"IDL:Hello:1.0"
	};
	private Object target;

	//////////////////// Constructor
	//
	public HelloServant(Object aTarget)
	{
		target = aTarget;
	}

	//////////////////// Methods
	//
	// Called when any method of the inteface is called
public OutputStream _invoke(String method, InputStream str, ResponseHandler reply)
	{
		// Parameters of the method
		// Since there are no parameters we can just ignore
		System.out.println("Method invoked: " + method);
		Object params = null;

		// Every method name gets the same reply, the current time as a string; the input stream is
		// never read.
		String res="Current time is: " + new Date().toString();
		// Ready the reply
		OutputStream ostr = reply.createReply();

		// the return value is written to the reponse
		ostr.write_string(res);

		return ostr;
	}

public String[] _all_interfaces(POA poa, byte[] objectId)
	{
		// A clone is returned so callers cannot modify the shared static array.
		return typeIds.clone();
	}
}
