/*
 * Dispatches incoming RMI calls to a UserGatewayImpl object as a java.rmi.server.Skeleton.
 * dispatch first settles the operation number: from the method hash when the number is negative,
 * or after an interface-hash check when it is not. It then reads that operation's String arguments
 * from the call's input stream, releases the stream, invokes the matching server method and writes
 * any return value to the result stream. The static operations table lists the eight methods in
 * the same index order that dispatch uses, and getOperations hands out a copy of it.
 */
package ants.core.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Vector;

public final class UserGatewayImpl_Skel implements Skeleton {
    /**
     * Order matters here: index i must describe the method handled by case i in dispatch. Adding
     * or reordering entries means renumbering both the hash branches and the switch cases.
     */
    private static final Operation[] operations = {new Operation("void addToBag(java.lang.String, java.lang.String)"), new Operation("void addUser(java.lang.String, java.lang.String, java.lang.String)"), new Operation("java.lang.String getUserIP(java.lang.String, java.lang.String, java.lang.String)"), new Operation("java.util.Vector getUsers(java.lang.String, java.lang.String)"), new Operation("boolean hasPermission(java.lang.String, java.lang.String, java.lang.String)"), new Operation("boolean isBot(java.lang.String, java.lang.String, java.lang.String)"), new Operation("void removeUser(java.lang.String, java.lang.String, java.lang.String)"), new Operation("void setBot(java.lang.String, java.lang.String, java.lang.String)")};
    /**
     * Checked only for calls that arrive with a non-negative operation number; a call identified
     * by method hash skips this check.
     */
    private static final long interfaceHash = -9120185509675237735L;

    public void dispatch(Remote remote, RemoteCall call, int opnum, long hash) throws Exception {
        // A negative operation number means the method is identified by its hash
        if (opnum < 0) {
            // Each known method hash selects one index into operations. For example, a hash
            // matching this branch becomes opnum 0, the two-String addToBag entry, and any hash
            // not listed is rejected below.
            if (hash == 1205160950707460694L) {
                opnum = 0;
            } else if (hash == 8920696180232374688L) {
                opnum = 1;
            } else if (hash == 1276511531760117899L) {
                opnum = 2;
            } else if (hash == -7190818945210373689L) {
                opnum = 3;
            } else if (hash == -5722740635752498439L) {
                opnum = 4;
            } else if (hash == -4443816623072356625L) {
                opnum = 5;
            } else if (hash == 9035571985819636404L) {
                opnum = 6;
            } else if (hash == 875060468153891864L) {
                opnum = 7;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else if (hash != interfaceHash) {
            throw new SkeletonMismatchException("interface hash mismatch");
        }
        // The cast throws ClassCastException if the remote object is not a UserGatewayImpl, and it
        // runs before any argument is read.
        UserGatewayImpl server = (UserGatewayImpl) remote;
        String arg1;
        String arg2;
        switch (opnum) {
            case 0:
                try {
                    // Arguments are read as objects in declaration order and cast to String. A
                    // wrong type surfaces as ClassCastException, while stream and class-loading
                    // failures are wrapped as UnmarshalException.
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // The finally block releases the input stream whether reading succeeded or
                    // failed, and before the server method runs or the result stream is requested.
                    call.releaseInputStream();
                }
                // An exception thrown by the server method propagates out of dispatch without a
                // result stream being opened.
                server.addToBag(arg1, arg2);
                try {
                    // A void method still opens the result stream with true, which marks the call
                    // as a normal return even though nothing is written to it.
                    call.getResultStream(true);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            case 1:
                // Declared inside case 1 but visible in case 2, since the whole switch body is one
                // scope. Case 2 relies on this declaration, so it cannot be moved or removed on
                // its own.
                String arg3;
                try {
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                    arg3 = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                server.addUser(arg1, arg2, arg3);
                try {
                    call.getResultStream(true);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            case 2:
                try {
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                    arg3 = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                String userIP = server.getUserIP(arg1, arg2, arg3);
                try {
                    // The returned String, possibly null, is written as an object.
                    call.getResultStream(true).writeObject(userIP);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            case 3:
                try {
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                Vector users = server.getUsers(arg1, arg2);
                try {
                    call.getResultStream(true).writeObject(users);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            case 4:
                // Shared in the same way by cases 5, 6 and 7, which read their third argument into
                // this variable.
                String thirdArg;
                try {
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                    thirdArg = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                boolean hasPermission = server.hasPermission(arg1, arg2, thirdArg);
                try {
                    // Boolean results are written as a primitive with writeBoolean rather than as
                    // a serialized object.
                    call.getResultStream(true).writeBoolean(hasPermission);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            case 5:
                try {
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                    thirdArg = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                boolean bot = server.isBot(arg1, arg2, thirdArg);
                try {
                    call.getResultStream(true).writeBoolean(bot);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            case 6:
                try {
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                    thirdArg = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                server.removeUser(arg1, arg2, thirdArg);
                try {
                    call.getResultStream(true);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            case 7:
                try {
                    ObjectInput in = call.getInputStream();
                    arg1 = (String) in.readObject();
                    arg2 = (String) in.readObject();
                    thirdArg = (String) in.readObject();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }
                server.setBot(arg1, arg2, thirdArg);
                try {
                    call.getResultStream(true);
                    return;
                } catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            default:
                // Reached when a caller supplies a non-negative operation number outside 0 to 7
                // together with a matching interface hash.
                throw new UnmarshalException("invalid method number");
        }
    }

    /**
     * Returns a clone so that callers who modify the result cannot alter the static table whose
     * order dispatch depends on. The clone is shallow, so the Operation objects themselves are
     * shared.
     */
    public Operation[] getOperations() {
        try {
            return operations.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without the compiler requiring it to be declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) t;
    }
}
