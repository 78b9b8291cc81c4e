/*
 * Dispatches incoming RMI calls to a ThingGatewayImpl on the server side. For each call, dispatch
 * first resolves the method number from the method hash or the interface hash. It then reads the
 * arguments from the call's input stream and releases that stream. Next it invokes the matching
 * method on the server object. Finally it writes any return value to the result stream. The
 * argument read order must match the order in which the caller wrote them, or the casts and reads
 * fail.
 */
package ants.core.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class ThingGatewayImpl_Skel implements Skeleton {
    
    /**
     * The position of each signature in this array is the method number used by the switch in
     * dispatch, so the two must stay in step (0 is getDescription, 10 is setProperty).
     */
    private static final Operation[] operations = {
	new Operation("java.lang.String getDescription(java.lang.String)"),
	new Operation("java.lang.String getIndexedProperty(java.lang.String, java.lang.String, int)"),
	new Operation("java.lang.String getIndexedPropertyNames(java.lang.String)[]"),
	new Operation("int getIndexedPropertySize(java.lang.String, java.lang.String)"),
	new Operation("java.lang.String getName(java.lang.String)"),
	new Operation("java.lang.String getPlaceId(java.lang.String)"),
	new Operation("java.lang.String getProperty(java.lang.String, java.lang.String)"),
	new Operation("java.lang.String getPropertyNames(java.lang.String)[]"),
	new Operation("java.lang.String getToolId(java.lang.String)"),
	new Operation("void setIndexedProperty(java.lang.String, java.lang.String, java.lang.String, int)"),
	new Operation("void setProperty(java.lang.String, java.lang.String, java.lang.String)")
    };
    /**
     * Checked only when the caller supplies a non-negative method number instead of a per-method
     * hash.
     */
    private static final long interfaceHash = 4739344197559633120L;

    public void dispatch(Remote remote, RemoteCall call, int methodNum, long hash) throws Exception
    {
	// A negative method number means the caller identified the method by its own hash. Each known
	// hash is mapped to the index of its signature in operations. An unknown hash throws
	// UnmarshalException before any argument is read.
	if (methodNum < 0) {
	    if (hash == -271286583718699002L) {
		methodNum = 0;
	    } else if (hash == -1048253877812340322L) {
		methodNum = 1;
	    } else if (hash == -6214156822673965439L) {
		methodNum = 2;
	    } else if (hash == 2897489496642194929L) {
		methodNum = 3;
	    } else if (hash == -5550074632900257592L) {
		methodNum = 4;
	    } else if (hash == 607476457700785532L) {
		methodNum = 5;
	    } else if (hash == -1427265191061831703L) {
		methodNum = 6;
	    } else if (hash == 316409741847260476L) {
		methodNum = 7;
	    } else if (hash == 2108273896720859422L) {
		methodNum = 8;
	    } else if (hash == 7971186328760289091L) {
		methodNum = 9;
	    } else if (hash == -1923515804423128017L) {
		methodNum = 10;
	    } else {
		throw new UnmarshalException("invalid method hash");
	    }
	} else {
	    // A caller sending a method number must also send the matching interface hash. If it does
	    // not, the call is refused before the server object is touched.
	    if (hash != interfaceHash)
		throw new SkeletonMismatchException("interface hash mismatch");
	}

	// The remote object must be a ThingGatewayImpl; otherwise the cast throws ClassCastException
	// out of dispatch.
	ThingGatewayImpl server = (ThingGatewayImpl) remote;
	switch (methodNum) {
	case 0:
	    {
		// String getDescription(String)
		String $param_String_1;
		// Both checked failures from reading are wrapped as UnmarshalException. A
		// ClassCastException, thrown when the stream holds a non-String object, is not caught here
		// and propagates unchanged.
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    // Runs whether or not reading succeeded, so the input stream is always released before
		    // the server method is invoked. Exceptions thrown by the server method itself
		    // propagate from dispatch without wrapping.
		    call.releaseInputStream();
		}
		String $result = server.getDescription($param_String_1);
		try {
		    // Passing true marks the reply as a normal return rather than an exception; a null
		    // result is written as a null object.
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 1:
	    {
		// String getIndexedProperty(String, String, int)
		int $param_int_3;
		String $param_String_1, $param_String_2;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		    $param_String_2 = (String) $stream.readObject();
		    // The int argument is read as a primitive with readInt after the two objects,
		    // mirroring the order in which the caller wrote them.
		    $param_int_3 = $stream.readInt();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		String $result = server.getIndexedProperty($param_String_1, $param_String_2, $param_int_3);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 2:
	    {
		// String getIndexedPropertyNames(String)[]
		String $param_String_1;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		String[] $result = server.getIndexedPropertyNames($param_String_1);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 3:
	    {
		// int getIndexedPropertySize(String, String)
		String $param_String_1, $param_String_2;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		    $param_String_2 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		int $result = server.getIndexedPropertySize($param_String_1, $param_String_2);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    // The int result is written as a primitive, so the caller must read it with readInt
		    // rather than readObject.
		    $stream2.writeInt($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 4:
	    {
		// String getName(String)
		String $param_String_1;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		String $result = server.getName($param_String_1);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 5:
	    {
		// String getPlaceId(String)
		String $param_String_1;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		String $result = server.getPlaceId($param_String_1);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 6:
	    {
		// String getProperty(String, String)
		String $param_String_1, $param_String_2;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		    $param_String_2 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		String $result = server.getProperty($param_String_1, $param_String_2);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 7:
	    {
		// String getPropertyNames(String)[]
		String $param_String_1;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		String[] $result = server.getPropertyNames($param_String_1);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 8:
	    {
		// String getToolId(String)
		String $param_String_1;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		String $result = server.getToolId($param_String_1);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		    $stream2.writeObject($result);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 9:
	    {
		// void setIndexedProperty(String, String, String, int)
		String $param_String_1, $param_String_2, $param_String_3;
		int $param_int_4;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		    $param_String_2 = (String) $stream.readObject();
		    $param_String_3 = (String) $stream.readObject();
		    $param_int_4 = $stream.readInt();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		server.setIndexedProperty($param_String_1, $param_String_2, $param_String_3, $param_int_4);
		try {
		    // A void method still opens the result stream with true to signal successful
		    // completion, even though nothing is written to it.
		    ObjectOutput $stream2 = call.getResultStream(true);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	case 10:
	    {
		// void setProperty(String, String, String)
		String $param_String_1, $param_String_2, $param_String_3;
		try {
		    ObjectInput $stream = call.getInputStream();
		    $param_String_1 = (String) $stream.readObject();
		    $param_String_2 = (String) $stream.readObject();
		    $param_String_3 = (String) $stream.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling arguments", e);
		} finally {
		    call.releaseInputStream();
		}
		server.setProperty($param_String_1, $param_String_2, $param_String_3);
		try {
		    ObjectOutput $stream2 = call.getResultStream(true);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling return", e);
		}
		break;
	    }
	default:
	    // Reached only when a non-negative method number outside 0 to 10 arrives with the correct
	    // interface hash, since hash lookups only produce 0 to 10.
	    throw new UnmarshalException("invalid method number");
	}
    }

    public Operation[] getOperations() {
	// Returns a copy of the array so callers cannot replace entries in the shared static table;
	// the Operation objects themselves are shared.
	return operations.clone();
    }



}
