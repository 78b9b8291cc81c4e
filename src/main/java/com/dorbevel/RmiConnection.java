/*
 * Runs one end of a framed binary remote-invocation protocol over a TunnelConnection, acting
 * either as the accepting server side or as the dialling client side. connect writes the marker
 * and version header and, on the client side, performs the login exchange before run starts. On
 * the server side, run first reads the matching header and login, then loops reading one command
 * at a time and passing it to a handle method. Outgoing requests register an RmiCall under the
 * output lock, write a command and block in awaitCall until the reader thread matches the reply by
 * sequence in takeCall, fills value or exception and notifies. disconnect fails every pending call
 * and closes the streams, and reset empties the per-session method, type and object tables.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.rmi.NamedObjectInfo;
import com.dorbevel.server.rmi.ObjectInfo;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.RMIConnectionException;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIPermission;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.LongHashMap;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.SerializablePermission;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

public class RmiConnection implements Runnable {
  /**
   * Loads the array class by its descriptor name and, because createArray is false, keeps only its
   * component type. The single entry is therefore the InvocationHandler class, which
   * addInterfaceType passes to getConstructor to find the proxy constructor taking one handler.
   */
  protected static final Class[] PROXY_CONSTRUCTOR_TYPES = {loadArrayClass("[Lcom.dorbevel.reflect.InvocationHandler;", false)};
  
  /**
   * Calls still waiting for a reply. Only the first pendingCount slots are live, and their order
   * is not kept, because takeCall moves the last entry into a removed slot. allocateCall doubles
   * the array when it is full.
   */
  private RmiCall[] pendingCalls;
  
  private int pendingCount;
  
  private RmiCall[] spareCalls;
  
  /**
   * Answers an identity request with a varint count followed by that many server identities: the
   * cluster members first, then this server. With no cluster handler the count is 1; with three
   * members it is 4. The connection is closed afterwards, so each identity request uses one whole
   * connection.
   */
  protected void sendServerIdentities() throws IOException {
    ServerIdentification[] identifications = (this.server.clusterHandler == null) ? null : this.server.clusterHandler.getClusterMembers();
    BufferedOutputStream out = this.bufferedOutput;
    // the local server is always sent after the known cluster members
    int count = 1;
    if (identifications != null)
      count = identifications.length + 1; 
    // The count is written before any entry, so it must already include the local server written
    // after the loop.
    IOUtils.writeVarInt(out, count);
    if (identifications != null)
      for (int i = 0; i < identifications.length; i++)
        identifications[i].writeTo(this.bufferedOutput);  
    try {
      new ServerIdentification(this.server.getConfig().getAddress().getHostAddress(), this.server.getConfig().getPort(), this.server.config.getTimestamp()).writeTo(this.bufferedOutput);
    } catch (InstantiationException e) {}
    this.bufferedOutput.flush();
    // fetchServerIdentities reads the count and the entries, then closes its own socket; ending
    // the exchange here lets both sides finish.
    disconnect("Done", false);
  }
  
  /**
   * Serves a jar request: reads the application name, the jar name and the client's last-modified
   * time, then hands them to getJar of that application. The 15 second read timeout bounds how
   * long a silent peer can hold this thread, and run disconnects in a finally block once this
   * returns.
   */
  protected void handleJarRequest() throws IOException {
    this.transport.setSoTimeout(15000);
    String applicationName = this.input.readUTF();
    String jarName = this.input.readUTF();
    long lastModified = this.input.readLong();
    try {
      ((this.server.getApplicationServer() == null) ? null : this.server.getApplicationServer().getApplication(applicationName, null)).getJar(jarName, lastModified);
    } catch (InstantiationException e) {}
  }
  
  /**
   * Stores the credentials for the next login handshake in connect. If a transport is already
   * open, it also sends them at once with command 52, which the peer's run handles by looking the
   * user up and switching identity, or by disconnecting when the password fails. Any write failure
   * closes this connection before the exception is passed on.
   */
  public void setCredentials(String username, String password) throws RemoteException {
    this.username = username;
    this.password = password;
    try {
      if (this.transport != null)
        synchronized (this.output) {
          writeCommand(52);
          this.output.writeUTF(username);
          this.output.writeUTF(password);
          this.output.flush();
        }  
    } catch (IOException e) {
      disconnect("IO Error: " + e.getMessage(), true);
      throw new OrionRemoteException("IO Error: " + e.getMessage(), e);
    } 
  }
  
  /**
   * The reader loop for one connection; it does nothing unless connect has set up the transport
   * and buffered output. It records connectionThread so that disconnect can interrupt it and
   * invokeMethod can tell when it is called from the reader itself. It also installs a
   * RemoteInvocationTask built with this connection and the login user as the thread's
   * transactionContext.
   */
  public void run() {
    if (this.transport == null || this.bufferedOutput == null)
      return; 
    Thread.currentThread().setName("RMIConnectionThread");
    ThreadState ts = ThreadState.getCurrentState();
    if (ts != null) {
      ts.javaThread.setName("RMIConnectionThread");
      ts.transactionContext = new RemoteInvocationTask(this, null, null, null, 0, this.user, null);
      ts.contextContainer = this.application;
      this.connectionThread = ts.javaThread;
    } 
    try {
      int command;
      // Only the accepting side reads a header here, because the client side already finished its
      // exchange inside connect. The header is five bytes: a marker byte and the four CR LF bytes
      // that connect writes after it, which are read and dropped.
      if (!this.clientSide) {
        int first = this.rawInput.read();
        this.rawInput.read();
        this.rawInput.read();
        this.rawInput.read();
        this.rawInput.read();
        if (first == -1)
          throw new EOFException("Disconnected"); 
        byte b = (byte)first;
        // The marker byte selects the kind of request. The normal protocol marker goes on to
        // version and login, and two other markers select a one-shot identity listing or a jar
        // download. Any other byte gets a plain error string before the connection is closed.
        if (b != -29) {
          if (b == -28) {
            sendServerIdentities();
            return;
          } 
          if (b == -27) {
            try {
              handleJarRequest();
            } finally {
              disconnect("Done", false);
            } 
            return;
          } 
          IOUtils.writeUtfString(this.bufferedOutput, "Invalid protocol verification, illegal ORMI request or request performed with an incompatible version of this protocol");
          disconnect("Invalid protocol verification, illegal ORMI request or request performed with an incompatible version of this protocol", false);
          return;
        } 
        // The version is two shorts as written by writeProtocolVersion; only a major version below
        // 1 is refused. Refusals here and below are framed as code 11 plus a message, which the
        // client's connect reads as "not 12" and raises as an AuthenticationException carrying the
        // message.
        short protocolVersionMajor = (short)IOUtils.readShort(this.rawInput);
        short protocolVersionMinor = (short)IOUtils.readShort(this.rawInput);
        if (protocolVersionMajor < 1) {
          String errMessage = "Invalid protocol version: " + protocolVersionMajor + '.' + protocolVersionMinor + " cannot communicate with 1.0";
          IOUtils.writeVarInt(this.bufferedOutput, 11);
          IOUtils.writeUtfString(this.bufferedOutput, errMessage);
          this.bufferedOutput.flush();
          disconnect(errMessage, false);
          return;
        } 
        // Skips a list of optional ByteString entries, each preceded by a true boolean and the
        // list ended by false; the client's connect sends only the closing false.
        while (IOUtils.readBoolean(this.rawInput))
          ByteString.readFrom(this.rawInput); 
        String username = IOUtils.readUtfString(this.rawInput);
        String password = IOUtils.readUtfString(this.rawInput);
        String domainName = IOUtils.readUtfString(this.rawInput);
        // An empty domain name selects the root context; any other name must resolve through
        // getContext, or the login is refused below.
        if (domainName.equals("")) {
          this.domain = this.server.rootContext;
        } else {
          this.domain = this.server.getContext(domainName, null, null, false, false);
        } 
        if (this.domain == null) {
          IOUtils.writeVarInt(this.bufferedOutput, 11);
          IOUtils.writeUtfString(this.bufferedOutput, "No such domain/application: " + domainName);
          this.bufferedOutput.flush();
          disconnect("No such domain/application: " + domainName, false);
          return;
        } 
        // Credentials equal to the server's own configured pair make the connection trusted and
        // bind it to the admin user, which skips the application lookup. All other logins need an
        // application for the domain (the default application for the root context), an existing
        // user, a matching password and the RMIPermission "login".
        if (username.equals(this.server.config.getUsername()) && password
          .equals(this.server.config.getPassword())) {
          this.trusted = true;
          this.user = this.server.getUserManager().getAdminUser();
          ts.user = this.user;
        } else {
          try {
            if (this.domain == this.server.rootContext) {
              this.application = this.server.getApplicationServer().getDefaultApplication();
            } else {
              this.application = this.server.getApplicationServer().getApplication(this.domain
                  .getApplicationName(), null);
            } 
            if (this.application == null) {
              IOUtils.writeVarInt(this.bufferedOutput, 11);
              IOUtils.writeUtfString(this.bufferedOutput, "No such domain/application: " + this.domain.getApplicationName());
              this.bufferedOutput.flush();
              disconnect("No such domain/application: " + this.domain.getApplicationName(), false);
              return;
            } 
          } catch (InstantiationException ex) {
            IOUtils.writeVarInt(this.bufferedOutput, 11);
            IOUtils.writeUtfString(this.bufferedOutput, "Error instantiating application " + this.domain + ": " + ex.getMessage());
            this.bufferedOutput.flush();
            disconnect("Error instantiating application " + this.domain + ": " + ex.getMessage(), false);
            return;
          } 
          ts.contextContainer = this.application;
          this.user = this.application.getUserManager().getUser(username);
          ts.user = this.user;
          if (this.user == null || !this.user.authenticate(password) || 
            !this.user.hasPermission(new RMIPermission("login"))) {
            IOUtils.writeVarInt(this.bufferedOutput, 11);
            IOUtils.writeUtfString(this.bufferedOutput, "Invalid username/password for " + this.application.getName2() + " (" + ("".equals(username) ? "no username specified" : username) + ')');
            this.bufferedOutput.flush();
            disconnect("Invalid username/password for " + this.application.getName2() + " (" + ("".equals(username) ? "no username specified" : username) + ')', false);
            return;
          } 
        } 
        // Success reply: code 12, the server generation, and serialization type 1. The client uses
        // the second value as a socket timeout when it is positive. The object output stream is
        // built and flushed before waiting for the client's serialization type, because the client
        // builds its object input stream before it replies.
        IOUtils.writeVarInt(this.bufferedOutput, 12);
        IOUtils.writeVarInt(this.bufferedOutput, this.server.generation);
        IOUtils.writeVarInt(this.bufferedOutput, 1);
        this.output = createOutputStream(this.bufferedOutput);
        this.output.flush();
        // Only serialization type 1 is accepted; any other value ends the connection through the
        // IOException handler below.
        int serType = IOUtils.readVarInt(this.rawInput);
        if (serType != 1)
          throw new IOException("Unsupported serialization type: " + serType); 
        this.input = createInputStream(this.rawInput);
      } 
      if (SystemProperties.getBooleanProperty("rmi.verbose", false))
        System.out.println(this.username + " connected to " + this.domain.getApplicationName()); 
      // Each pass holds the input lock while reading one command and its payload, so no other
      // thread can read in the middle of a frame. inCommand lets isInCommand report whether a
      // frame is being processed.
      while (!this.closed) {
        try {
          synchronized (this.input) {
            this.inCommand = false;
            command = readCommand();
            if (RMIServer.debug)
              System.out.println("Read command: " + command); 
            this.inCommand = true;
            switch (command) {
              case 3:
                handleLookup();
                break;
              case 37:
                // The value after command 37 is a sub-command that handleSetTransaction
                // interprets; 1 carries a presence flag first.
                handleSetTransaction(readCommand(), ts);
                break;
              case 9:
                handleLookupResult();
                break;
              case 14:
                handleBind();
                break;
              case 17:
                handleUnbind();
                break;
              case 15:
                handleBindResult();
                break;
              case 18:
                handleUnbindResult();
                break;
              case 10:
                handleReturn();
                break;
              // Command 24 comes only from trusted peers and sets the user for the invocations
              // that follow. It carries an application name and a user name, and an empty user
              // name maps to the anonymous user. It mirrors what invokeMethod writes whenever the
              // calling user changes.
              case 24:
                if (!this.trusted)
                  throw new IOException("Illegal command: " + command); 
                String applicationName = this.input.readUTF();
                String name = this.input.readUTF();
                if (name.equals("")) {
                  ts.user = this.server.getApplicationServer().getAnonymousUser();
                  break;
                } 
                try {
                  ApplicationContainer ac = this.server.getApplicationServer().getApplication(applicationName, null);
                  if (ac == null)
                    throw new IOException("No such application: " + applicationName); 
                  User u = ac.getUserManager().getUser(name);
                  if (u == null)
                    throw new IOException("No such user: " + name); 
                  ts.user = u;
                } catch (InstantiationException ex) {
                  throw new IOException("Error instantiating application " + applicationName + ": " + ex.getMessage());
                } 
                break;
              // Re-login sent by setCredentials. The user is looked up only through the current
              // context's application, so without one, or with a wrong password, loginUser stays
              // null and the connection is dropped.
              case 52:
                {
                  String loginName = this.input.readUTF();
                  String loginPassword = this.input.readUTF();
                  User loginUser = null;
                  if (this.currentContext != null && this.currentContext.getApplicationContextOrNull() != null)
                    loginUser = this.currentContext.getApplicationContextOrNull().
                      getApplication().getUserManager().getUser(loginName); 
                  if (loginUser != null && !loginUser.authenticate(loginPassword))
                    loginUser = null; 
                  if (loginUser != null) {
                    ts.user = loginUser;
                    this.user = loginUser;
                  } else {
                    disconnect("Invalid username/password: " + loginName, false);
                  } 
                  break;
                }
              case 25:
                handleSetDomain();
                break;
              case 8:
                // Command 8 carries one exported object id that the peer no longer references;
                // flushReleases is the sender.
                handleRelease(this.input.readLong());
                break;
              case 4:
                handleInvoke(false, ts);
                break;
              case 40:
                handleGetClassData();
                break;
              case 41:
                handleClassDataReply();
                break;
              case 30:
                handleListBindings(this.input.readUTF());
                break;
              case 39:
                handleListResult();
                break;
              case 50:
                {
                  // a nested call back into this connection: hand the connection thread to the waiting caller
                  RmiCall call = takeCall(IOUtils.readVarInt(this.input));
                  call.value = this;
                  synchronized (call) {
                    call.oneway = true;
                    call.notify();
                  } 
                  synchronized (this) {
                    try {
                      while (!this.callReady)
                        wait(); 
                      this.callReady = false;
                    } catch (InterruptedException ex) {
                      throw new IOException("Interrupted");
                    } 
                  } 
                  break;
                }
              // Transaction control is only accepted from trusted peers; handleTransaction reads
              // the sub-command that follows.
              case 26:
                if (!this.trusted)
                  throw new IOException("Transaction command used from outside the cluster"); 
                handleTransaction(readCommand(), ts);
                break;
              case 22:
                // disconnect keeps the first recorded message, so the exception thrown next
                // carries the peer's reason, and the handler below calls disconnect again, which
                // finds the transport gone.
                disconnect(IOUtils.readUtfString(this.input), false);
                throw new IOException(this.disconnectMessage);
              default:
                throw new IOException("Unknown command: " + command);
            } 
          } 
        } catch (InterruptedIOException ex) {
          synchronized (this) {
            if (this.refCount == 0 && this.pendingCount == 0 && this.exportedObjects
              .size() == 0)
              disconnect("Timed out", false); 
          } 
          if (this.closed)
            return; 
        } 
      } 
    } catch (IOException ex) {
      // Any other IOException ends the loop; one without a message is reported as "Disconnected".
      if (ex.getMessage() == null) {
        disconnect("Disconnected", true);
      } else {
        disconnect(ex.getMessage(), true);
      } 
    } finally {
      // Runs on every exit path, so the thread state is cleared and the server forgets this
      // connection even when disconnect already removed it.
      if (ts != null)
        ts.reset(null); 
      this.server.removeConnection(this);
    } 
  }
  
  /**
   * Matches the reply to its pending call, then reads the status: 16 is success, 23 a permission
   * refusal and 7 an error, the last two followed by a message. Any other code leaves the call
   * marked as successful. The finally block sets oneway and notifies under the call's lock, so
   * bind wakes even when reading fails, and a reply that lands before the caller waits is not
   * lost.
   */
  protected void handleBindResult() throws IOException {
    RmiCall call = takeCall(IOUtils.readVarInt(this.input));
    try {
      int command = readCommand();
      if (command != 16) {
        if (command == 23) {
          call.exception = new NoPermissionException(this.input.readUTF());
        } else if (command == 7) {
          call.exception = new OrionRemoteException(this.input.readUTF());
        } 
      } 
    } finally {
      synchronized (call) {
        call.oneway = true;
        call.notify();
      } 
    } 
  }
  
  /**
   * Same reply handling as handleBindResult, with 19 as the success code for an unbind.
   */
  protected void handleUnbindResult() throws IOException {
    RmiCall call = takeCall(IOUtils.readVarInt(this.input));
    try {
      int command = readCommand();
      if (command != 19) {
        if (command == 23) {
          call.exception = new NoPermissionException(this.input.readUTF());
        } else if (command == 7) {
          call.exception = new OrionRemoteException(this.input.readUTF());
        } 
      } 
    } finally {
      synchronized (call) {
        call.oneway = true;
        call.notify();
      } 
    } 
  }
  
  /**
   * The serial comes from requestCounter in arrival order, and takeCall on the requesting side
   * compares it with the sequence allocateCall gave the call, so both counters must advance once
   * per request. The name is resolved in currentContext, or in the root context when none is set.
   */
  protected void handleLookup() throws IOException {
    String bindingName = this.input.readUTF();
    int serial = this.requestCounter++;
    Object object = null;
    try {
      object = ((this.currentContext == null) ? this.server.rootContext : this.currentContext).fetchBinding(bindingName);
    } catch (NamingException e) {
      synchronized (this.output) {
        if (this.transport == null)
          return; 
        sendContext(this.currentContext);
        writeCommand(9);
        IOUtils.writeVarInt(this.output, serial);
        writeCommand(7);
        IOUtils.writeVarInt(this.output, serial);
        if (RMIServer.debug) {
          System.out.println("Returning lookup response, exception: " + e);
          e.printStackTrace();
        } 
        // A naming exception without a message still gets a readable hint.
        this.output.writeUTF((e.getMessage() != null) ? e
            .getMessage() : "Object binding problem, check server configuration");
        this.output.flush();
        return;
      } 
    } 
    synchronized (this.output) {
      if (this.transport == null)
        return; 
      sendContext(this.currentContext);
      // Untrusted connections must pass the context's canRead check for this name and user; a
      // refusal is sent as code 35 with a message, which handleLookupResult turns into a
      // NoPermissionException.
      if (!this.trusted && !this.currentContext.getRmiConfig().canRead(bindingName, this.user, this.transport)) {
        writeCommand(9);
        IOUtils.writeVarInt(this.output, serial);
        writeCommand(35);
        this.output.writeUTF("Not allowed to look up " + bindingName + ", check the namespace-access tag setting in orion-application.xml for details");
        this.output.flush();
      } else {
        writeCommand(9);
        IOUtils.writeVarInt(this.output, serial);
        // Code 1 tells the requester the binding is null; code 2 precedes the serialized object.
        if (object == null) {
          writeCommand(1);
          this.output.flush();
        } else {
          writeCommand(2);
          this.output.writeNamedObject(object, bindingName);
          // ObjectOutputStream.reset clears the stream's handle table, so the next object is
          // written in full instead of as a back reference to one the peer may already have
          // discarded.
          this.output.reset();
          this.output.flush();
        } 
      } 
    } 
  }
  
  /**
   * The object is read before the permission check, so a refused bind still consumes its payload
   * and the stream stays aligned. canWrite decides; a refusal replies 23, a stored binding 16,
   * both after 15 and the serial.
   */
  protected void handleBind() throws IOException {
    String bindingName = this.input.readUTF();
    int serial = this.requestCounter++;
    try {
      Object object = this.input.readObject();
      if (!this.currentContext.getRmiConfig().canWrite(bindingName, this.user, this.transport)) {
        synchronized (this.output) {
          if (this.transport == null)
            return; 
          writeCommand(15);
          IOUtils.writeVarInt(this.output, serial);
          writeCommand(23);
          this.output.writeUTF("User does not have a bind-permission for " + bindingName);
          this.output.flush();
          return;
        } 
      } 
      this.currentContext.cacheBinding(bindingName, object, 3);
      synchronized (this.output) {
        if (this.transport == null)
          return; 
        writeCommand(15);
        IOUtils.writeVarInt(this.output, serial);
        writeCommand(16);
        this.output.flush();
      } 
    } catch (ClassNotFoundException e) {
      synchronized (this.output) {
        if (this.transport == null)
          return; 
        writeCommand(15);
        IOUtils.writeVarInt(this.output, serial);
        writeCommand(7);
        this.output.writeUTF("Class not found: " + e.getMessage());
        this.output.flush();
      } 
      throw new IOException("Class not found: " + e.getMessage());
    } 
  }
  
  /**
   * Same check and reply framing as handleBind but without an object payload: 18 and the serial,
   * then 19 on success or 23 on refusal.
   */
  protected void handleUnbind() throws IOException {
    String bindingName = this.input.readUTF();
    int serial = this.requestCounter++;
    if (!this.currentContext.getRmiConfig().canWrite(bindingName, this.user, this.transport)) {
      synchronized (this.output) {
        if (this.transport == null)
          return; 
        writeCommand(18);
        IOUtils.writeVarInt(this.output, serial);
        writeCommand(23);
        this.output.writeUTF("User does not have a unbind-permission for " + bindingName);
        this.output.flush();
        return;
      } 
    } 
    this.currentContext.uncacheBinding(bindingName);
    synchronized (this.output) {
      if (this.transport == null)
        return; 
      writeCommand(18);
      IOUtils.writeVarInt(this.output, serial);
      writeCommand(19);
      this.output.flush();
    } 
  }
  
  /**
   * Serves one invocation. It resolves the method from the per-connection table or from an inline
   * description, then finds the target among exportedObjects and decodes the arguments with the
   * parameter types. The task runs on the caller's thread for a callback, on the task launcher
   * with useThreadPool, and otherwise on this reader thread. Every failure before the call is
   * reported with reply code 10 and the serial.
   */
  protected void handleInvoke(boolean callback, ThreadState ts) throws IOException {
    Throwable thr;
    Method localMethod;
    try {
      int serial = this.requestCounter++;
      long objectID = this.input.readLong();
      long checksum = this.input.readLong();
      int methodID = IOUtils.readVarInt(this.input);
      // id 0 means the method is described inline, otherwise it is an earlier registered id plus one
      methodID--;
      // Inline description: class name, method name, argument count and one type name per
      // argument, resolved with the connection's classLoader override or else the current
      // context's loader. addMethod puts the method in the next slot, matching the
      // methodIdCounter++ numbering on the sending side: the first described method is slot 0, and
      // later calls send 1 for it.
      if (methodID < 0) {
        String className = this.input.readUTF();
        String methodName = this.input.readUTF();
        try {
          Class<?> cls = Class.forName(className, true, (this.classLoader == null) ? this.currentContext.getClassLoader() : this.classLoader);
          int argCount = IOUtils.readVarInt(this.input);
          Class[] params = new Class[argCount];
          for (int i = 0; i < argCount; i++) {
            ClassLoader cl = (this.classLoader == null) ? this.currentContext.getClassLoader() : this.classLoader;
            params[i] = ReflectionCodeUtils.classForPrimitiveOrName(this.input.readUTF(), cl);
          } 
          localMethod = cls.getMethod(methodName, params);
          addMethod(localMethod);
        } catch (Throwable t) {
          if (RMIServer.debug) {
            System.err.println("ERROR: Unable to find " + className + '.' + methodName + "(...):");
            t.printStackTrace();
          } 
          addMethod(null);
          int tblID = this.methodCount - 1;
          if (this.methodErrors == null)
            this.methodErrors = new HashMap<Object, Object>(); 
          this.methodErrors.put(new Integer(tblID), t);
          int args = IOUtils.readVarInt(this.input);
          for (int i2 = 0; i2 < args; i2++) {
            try {
              this.input.readObject();
            } catch (Throwable t2) {}
          } 
          synchronized (this.output) {
            if (this.transport == null)
              return; 
            try {
              writeCommand(10);
              IOUtils.writeVarInt(this.output, serial);
              writeCommand(7);
              if (RMIServer.debug) {
                System.err.println("RMI Exception passing by to client");
                t.printStackTrace(System.err);
              } 
              this.output.writeException(t);
            } finally {
              this.output.reset();
              this.output.flush();
            } 
            return;
          } 
        } 
      } else {
        // An id beyond the table cannot be answered consistently, so the connection is dropped
        // instead of replying.
        if (methodID >= this.methodCount) {
          disconnect("Invalid method id", true);
          return;
        } 
        localMethod = this.methods[methodID];
        // A null slot marks a method that failed to resolve earlier. The stored cause is sent
        // back, or a NoSuchMethodError when none was kept, and the arguments are then drained like
        // in the inline failure path.
        if (localMethod == null) {
          synchronized (this.output) {
            if (this.transport == null)
              return; 
            try {
              writeCommand(10);
              IOUtils.writeVarInt(this.output, serial);
              writeCommand(7);
              thr = null;
              if (this.methodErrors != null)
                thr = (Throwable)this.methodErrors.get(new Integer(methodID)); 
              if (thr == null)
                thr = new NoSuchMethodError(); 
              if (RMIServer.debug) {
                System.err.println("RMI Exception passing by to client");
                thr.printStackTrace(System.err);
              } 
              this.output.writeException(thr);
            } finally {
              this.output.reset();
              this.output.flush();
            } 
          } 
          int skipCount = IOUtils.readVarInt(this.input);
          for (int i2 = 0; i2 < skipCount; i2++) {
            try {
              this.input.readObject();
            } catch (Throwable t2) {}
          } 
          return;
        } 
      } 
      int length = IOUtils.readVarInt(this.input);
      BindingEntry be;
      // exportedObjects is also changed by handleRelease on this thread and possibly by other
      // threads, so lookups hold its monitor.
      synchronized (this.exportedObjects) {
        be = (BindingEntry)this.exportedObjects.getByKey(objectID);
      } 
      if (be == null)
        throw new IOException("Invalid/gc'ed object"); 
      if (be == null) {
        synchronized (this.output) {
          if (this.transport == null)
            return; 
          writeCommand(10);
          IOUtils.writeVarInt(this.output, serial);
          writeCommand(1);
          this.output.flush();
        } 
        return;
      } 
      // The checksum sent by the caller must equal the value stored with the exported entry; a
      // mismatch closes the connection through run's handler.
      if (be.expires != checksum)
        throw new IOException("Invalid checksum"); 
      if (RMIServer.debug)
        System.out.println("Call: " + localMethod + " from " + localMethod
            .getDeclaringClass().getClassLoader() + " on " + be.value + " from " + be.value
            .getClass().getClassLoader()); 
      if (RMIServer.debug)
        try {
          System.out.println("(" + Class.forName(localMethod.getDeclaringClass().getName(), true, be.value.getClass().getClassLoader()).getClassLoader() + ')');
        } catch (Throwable t) {
          t.printStackTrace();
        }  
      Object[] args = new Object[length];
      Class[] argTypes = localMethod.getParameterTypes();
      try {
        // Each argument is decoded by its declared parameter type, so primitives arrive
        // unboxed-compatible with Method.invoke.
        for (int i = 0; i < length; i++)
          args[i] = this.input.readTypedValue(argTypes[i]); 
      } catch (ClassNotFoundException e) {
        synchronized (this.output) {
          if (this.transport == null)
            return; 
          writeCommand(10);
          IOUtils.writeVarInt(this.output, serial);
          // Code 6 carries only the class-not-found message; handleReturn on the caller turns it
          // back into a ClassNotFoundException.
          writeCommand(6);
          String message = "";
          if (e.getMessage() != null)
            message = e.getMessage(); 
          this.output.writeUTF(message);
          this.output.flush();
        } 
        return;
      } 
      // pendingUser, when set, takes precedence over the login user.
      User rmiUser = this.pendingUser;
      if (rmiUser == null)
        rmiUser = this.user; 
      RemoteInvocationTask task = new RemoteInvocationTask(this, localMethod, be.value, args, serial, rmiUser, this.activeTransaction);
      // For a callback, callReady plus notify wakes the reader thread parked in the case 50 branch
      // of run once the arguments are read, and the task is then attached to this caller's thread.
      // Without a callback, the task either goes to the server's task launcher, which frees the
      // reader at once, or is attached to the current reader thread.
      if (callback) {
        synchronized (this) {
          this.callReady = true;
          notify();
        } 
        ts.transaction = this.activeTransaction;
        task.attachThread(ts.javaThread);
      } else if (this.useThreadPool) {
        this.server.getTaskLauncher().launch(task);
      } else {
        ts.transaction = this.activeTransaction;
        task.attachThread(ts.javaThread);
      } 
    } catch (NullPointerException e) {
      throw e;
    } 
  }
  
  protected void handleRelease(long refkey) {
    synchronized (this.exportedObjects) {
      this.exportedObjects.removeByKey(refkey);
    } 
  }
  
  /**
   * Callers hold the output lock, which guards pendingCalls and pendingCount. The array doubles
   * when full, for example from 4 to 8 slots. sequence comes from callIdCounter and is what
   * takeCall later matches, and oneway stays false until a reply or disconnect marks the call
   * done.
   */
  protected RmiCall allocateCall() {
    if (this.pendingCount >= this.pendingCalls.length) {
      RmiCall[] pc = new RmiCall[this.pendingCalls.length * 2];
      System.arraycopy(this.pendingCalls, 0, pc, 0, this.pendingCalls.length);
      this.pendingCalls = pc;
    } 
    RmiCall arg = new RmiCall();
    arg.oneway = false;
    arg.sequence = this.callIdCounter++;
    arg.type = this.pendingCount;
    this.pendingCalls[this.pendingCount++] = arg;
    return arg;
  }
  
  /**
   * oneway works as the "reply arrived" flag. It is checked under the call's own lock, the same
   * lock the reply handlers take before they notify, so a reply delivered before this method is
   * entered returns at once. An interrupt closes the whole connection, which also fails the other
   * pending calls.
   */
  public void awaitCall(RmiCall arg) throws IOException {
    try {
      synchronized (arg) {
        if (arg.oneway)
          return; 
        arg.wait();
      } 
    } catch (InterruptedException e) {
      disconnect("Interrupted: " + e.getMessage(), true);
      throw new IOException("Disconnected: " + this.disconnectMessage);
    } 
  }
  
  public void releaseCall(RmiCall arg) {}
  
  /**
   * Client side of a remote call. Under the output lock it allocates the call, switches the
   * context if needed and sends any change of transaction or user. It then writes the invocation
   * with the object id, checksum, method id or description and typed arguments. It then waits for
   * handleReturn, serving nested callbacks from the peer on this thread, and returns the decoded
   * value or throws the remote exception.
   */
  public Object invokeMethod(RMIContext context, long objectID, long checksum, Method mod, Object[] args) throws Throwable {
    RmiCall arg;
    try {
      synchronized (this.output) {
        if (this.transport == null)
          throw new RMIConnectionException("Disconnected: " + ((this.disconnectMessage == null) ? "(No message)" : this.disconnectMessage), 1); 
        arg = allocateCall();
        arg.context = context;
        arg.returnClass = mod.getReturnType();
        sendContext(context);
        try {
          ThreadState ts = ThreadState.getCurrentState();
          // The reader thread cannot wait for a reply that only it would read, so calls made on
          // that thread drop their call entry and return the default value for the return type.
          if (this.trusted) {
            if (ts.javaThread == this.connectionThread) {
              takeCall(arg.sequence);
              return ValueUtils.defaultValueForType(mod.getReturnType()); 
            } 
            // Transaction state is sent only when it differs from the last one sent: 26 and 1, a
            // presence flag, the transaction id, whether it is prepared for this connection, and
            // whether getStatus() equals 1. This is the layout handleTransaction reads for
            // sub-command 1.
            if (ts.transaction != this.lastTransaction) {
              writeCommand(26);
              writeCommand(1);
              if (ts.transaction == null) {
                this.output.writeBoolean(false);
              } else {
                this.output.writeBoolean(true);
                writeTransactionId(ts.transaction);
                this.output.writeBoolean(ts.transaction.isPrepared(this));
                this.output.writeBoolean((ts.transaction.getStatus() == 1));
              } 
              this.lastTransaction = ts.transaction;
            } 
            User currentUser = ts.getUser();
            if (currentUser == null && !this.trusted)
              throw new InternalError("Attempted call without user identity"); 
            // The identity is resent with command 24 when the thread's user differs from the last
            // one sent or none has been sent yet. The application id comes from the thread's
            // container when it has one, else from the context. A null or anonymous user goes as
            // an empty name, which the peer maps back to its anonymous user.
            if (currentUser != this.pendingUser || this.pendingUser == null) {
              this.pendingUser = currentUser;
              writeCommand(24);
              String appID = (ts.contextContainer == null) ? context.getApplicationName() : ts.contextContainer.getTransactionConfig().getName2();
              this.output.writeUTF((appID == null) ? "" : appID);
              if (this.server.applicationServer != null && (currentUser == null || currentUser == this.server.applicationServer
                .getAnonymousUser())) {
                this.output.writeUTF("");
              } else {
                this.output.writeUTF(currentUser.getName());
              } 
            } 
          } else if (this.transactions != null || this.currentTransaction != null) {
            ObjectHandle newTransaction;
            synchronized (this.transactions) {
              newTransaction = (ObjectHandle)this.transactions.get((ts == null) ? Thread.currentThread() : ts.javaThread);
            } 
            if (newTransaction != this.currentTransaction) {
              this.currentTransaction = newTransaction;
              writeCommand(37);
              writeCommand(1);
              if (newTransaction == null) {
                this.output.writeBoolean(false);
              } else {
                this.output.writeBoolean(true);
                this.output.writeLong(newTransaction.sequence);
                this.output.writeShort(newTransaction.objectId.length);
                this.output.write(newTransaction.objectId.data, newTransaction.objectId.offset, newTransaction.objectId.length);
              } 
            } 
          } 
          Integer methodID;
          if (ts != null && ts.javaThread == this.connectionThread) {
            takeCall(arg.sequence);
            return ValueUtils.defaultValueForType(mod.getReturnType()); 
          } 
          // When this thread is already serving an invocation that came in over this connection,
          // command 50 with that request's id makes the peer hand the call to its thread waiting
          // on that request, instead of starting a new one with command 4.
          if (ts != null && ts.transactionContext != null && ts.transactionContext.owner == this) {
            writeCommand(50);
            IOUtils.writeVarInt(this.output, ts.transactionContext.requestId);
          } else {
            writeCommand(4);
          } 
          this.output.writeLong(objectID);
          this.output.writeLong(checksum);
          // First use of a method sends 0 and the full description and registers the next
          // methodIdCounter value. Later uses send that value plus 1, so 0 always means "described
          // inline", matching the decrement in handleInvoke.
          methodID = (Integer)this.methodIds.get(mod);
          if (methodID == null) {
            methodID = new Integer(this.methodIdCounter++);
            this.methodIds.put(mod, methodID);
            IOUtils.writeVarInt(this.output, 0);
            this.output.writeUTF(mod.getDeclaringClass().getName());
            this.output.writeUTF(mod.getName());
            Class[] types = mod.getParameterTypes();
            IOUtils.writeVarInt(this.output, types.length);
            for (int i = 0; i < types.length; i++)
              this.output.writeUTF(types[i].getName()); 
          } else {
            IOUtils.writeVarInt(this.output, methodID.intValue() + 1);
          } 
          if (args != null) {
            IOUtils.writeVarInt(this.output, args.length);
            Class[] types = mod.getParameterTypes();
            for (int i = 0; i < args.length; i++)
              this.output.writeTypedValue(types[i], args[i]); 
          } else {
            IOUtils.writeVarInt(this.output, 0);
          } 
        } finally {
          // Resetting and flushing in finally pushes out whatever was written and clears the
          // handle table even when writing an argument fails partway.
          this.output.reset();
          this.output.flush();
        } 
      } 
    } catch (IOException e) {
      // Serialization failures become a marshalling error for the caller; any other write failure
      // is reported as a connection failure.
      if (e instanceof java.io.NotSerializableException)
        throw new OrionRemoteException("Error marshalling objects: " + e, e); 
      throw new RMIConnectionException(e.getMessage(), 1);
    } 
    try {
      while (true) {
        awaitCall(arg);
        if (arg.argument != null) {
          ThreadState ts = ThreadState.getCurrentState();
          // The no-transaction marker is compared by identity; it works because handleReturn
          // assigns this same string literal, and identical literals share one instance. Without
          // an application server, the thread's entry in transactions is removed or replaced with
          // the handle from the reply; with one, only the no-transaction case clears the thread's
          // transaction.
          if (arg.argument == "<no transaction>") {
            if (this.server.applicationServer == null) {
              synchronized (this) {
                if (this.transactions != null)
                  this.transactions.remove(Thread.currentThread()); 
              } 
            } else {
              ts.transaction = null;
            } 
          } else if (this.server.applicationServer == null) {
            synchronized (this) {
              if (this.transactions == null)
                this.transactions = new HashMap<Object, Object>(); 
              this.transactions.put(Thread.currentThread(), arg.argument);
            } 
          } 
        } 
        if (arg.exception != null) {
          if (RMIServer.debug) {
            System.err.println("Prewritten trace: ");
            arg.exception.printStackTrace(System.err);
          } 
          // Unchecked exceptions are rethrown as they are. A checked one is rethrown only if the
          // method declares a type it can be assigned to, and anything else is wrapped so the
          // caller never sees an undeclared checked exception.
          EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(arg.exception);
          if (arg.exception instanceof RuntimeException || arg
            .exception instanceof Error)
            throw arg.exception; 
          Class[] ce = mod.getExceptionTypes();
          if (ce != null)
            for (int i = 0; i < ce.length; i++) {
              if (ce[i].isAssignableFrom(arg.exception.getClass()))
                throw arg.exception; 
            }  
          throw new OrionRemoteException("Invocation error: " + arg.exception, arg.exception);
        } 
        // the remote side called back into this connection: serve that call on this thread
        if (arg.value == this) {
          Throwable thr = null;
          // The call goes back into pendingCalls, not yet done, so the final reply to this
          // invocation can still be matched by takeCall after the nested call has been served.
          arg.oneway = false;
          synchronized (this.output) {
            this.pendingCalls[this.pendingCount++] = arg;
          } 
          handleInvoke(true, ThreadState.getCurrentState());
          continue;
        } 
        break;
      } 
      return arg.value;
    } finally {
      synchronized (this.output) {
        releaseCall(arg);
      } 
    } 
  }
  
  /**
   * fillInStackTrace replaces the remote stack with the current one, so the trace the caller sees
   * starts inside this method and points to where the remote failure surfaced locally.
   */
  public void EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(Throwable e) {
    if (RMIServer.debug)
      System.out.println("Exception passing by from remote server: " + e); 
    e.fillInStackTrace();
  }
  
  /**
   * Linear search by sequence under the output lock. Removal moves the last live entry into the
   * freed slot: taking A from [A, B, C] leaves [C, B] with a count of 2. An unknown sequence
   * throws, which makes run close the connection.
   */
  protected RmiCall takeCall(int seq) throws IOException {
    synchronized (this.output) {
      for (int i = 0; i < this.pendingCount; i++) {
        if (this.pendingCalls[i].sequence == seq) {
          RmiCall call = this.pendingCalls[i];
          this.pendingCalls[i] = this.pendingCalls[--this.pendingCount];
          return call;
        } 
      } 
    } 
    throw new IOException("No such queue item: " + seq);
  }
  
  /**
   * Completes a pending invocation. An optional 51 block first carries the caller's new
   * transaction state, either an ObjectHandle built from the id bytes or the no-transaction
   * marker, for invokeMethod to apply. Then 5 means a return value, 7 an exception object and 6 a
   * missing class; any other code becomes a failed-invocation exception.
   */
  protected void handleReturn() throws IOException {
    RmiCall call = takeCall(IOUtils.readVarInt(this.input));
    try {
      int command = readCommand();
      if (command == 51) {
        if (this.input.readBoolean()) {
          long transactionID = this.input.readLong();
          byte[] id = new byte[this.input.readShort()];
          this.input.readFully(id);
          ByteString temp = new ByteString(id);
          if (this.transactions == null)
            this.transactions = new HashMap<Object, Object>(); 
          call.argument = new ObjectHandle(this, transactionID, temp, true);
        } else {
          synchronized (this) {
            if (this.transactions != null)
              this.transactions.remove(Thread.currentThread()); 
          } 
          call.argument = "<no transaction>";
        } 
        command = readCommand();
      } 
      if (command == 5) {
        try {
          RMIContext old = this.currentContext;
          try {
            // The context is swapped to the caller's one while decoding, so classes resolve
            // through that context, and restored in finally.
            this.currentContext = call.context;
            try {
              call.value = this.input.readTypedValue(call.returnClass);
            } catch (InvalidClassException e) {
              call.exception = new UnmarshalException("Error deserializing return-value: " + e);
            } catch (NotSerializableException e) {
              call.exception = new UnmarshalException("Error deserializing return-value: " + e);
            } 
          } finally {
            this.currentContext = old;
          } 
        } catch (ClassNotFoundException e) {
          call.exception = new UnmarshalException("Error deserializing return-value: " + e
              .getMessage(), e);
          // After a missing class the stream position inside the value is unknown, so the
          // connection is closed as well as the call failed.
          disconnect("Error deserializing return-value: " + e.getMessage(), false);
        } 
      } else if (command == 7) {
        RMIContext old = this.currentContext;
        try {
          this.currentContext = call.context;
          try {
            call.exception = (Throwable)this.input.readObject();
            // Remote exceptions are given the peer's address and this connection's username
            // through receive before they reach the caller.
            if (call.exception instanceof OrionRemoteException)
              ((OrionRemoteException)call.exception)
                .receive(this.transport.getAddress(), this.username); 
          } catch (ClassNotFoundException e) {
            call.exception = new OrionRemoteException("Class not found: " + e
                .getMessage(), e);
          } catch (NotSerializableException e) {
            call.exception = new OrionRemoteException("Error marshalling objects: " + e, e);
          } 
        } finally {
          this.currentContext = old;
        } 
      } else if (command == 6) {
        call.exception = new ClassNotFoundException(this.input.readUTF());
      } else {
        call.exception = new OrionRemoteException("Method invocation failed (Invalid return command: " + command + ')');
      } 
    } finally {
      synchronized (call) {
        call.oneway = true;
        call.notify();
      } 
    } 
  }
  
  /**
   * Resolves a name on the peer. connect does nothing when already connected. IOExceptions,
   * runtime exceptions and errors from the reply are rethrown as they are, and any other exception
   * is wrapped in a NamingException as its root cause. A null value together with a recorded
   * disconnect reason means the call was ended by disconnect rather than answered.
   */
  public Object lookup(RMIContext context, String bindingName) throws IOException, NamingException {
    connect();
    if (RMIServer.debug)
      System.out.println("User " + this.user + " is looking up " + bindingName + " in " + context + " (" + context
          .getApplicationContextOrNull() + ')'); 
    RmiCall call;
    synchronized (this.output) {
      call = allocateCall();
      call.context = context;
      sendContext(context);
      writeCommand(3);
      this.output.writeUTF(bindingName);
      this.output.flush();
    } 
    awaitCall(call);
    try {
      if (call.exception != null) {
        EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
        if (call.exception instanceof IOException)
          throw (IOException)call.exception; 
        if (call.exception instanceof RuntimeException)
          throw (RuntimeException)call.exception; 
        if (call.exception instanceof Error)
          throw (Error)call.exception; 
        NamingException e = new NamingException("Error during lookup");
        e.setRootCause(call.exception);
        throw e;
      } 
      if (call.value == null && 
        this.disconnectMessage != null)
        throw new OrionRemoteException("Disconnected: " + this.disconnectMessage); 
      return call.value;
    } finally {
      synchronized (this.output) {
        releaseCall(call);
      } 
    } 
  }
  
  /**
   * Reads a lookup reply: 35 is a permission refusal and 2 an object decoded in the caller's
   * context. 7 is a remote error with a message, and code 1 leaves the value null. An IOException
   * while decoding is both stored for the caller and rethrown, because the stream can no longer be
   * read.
   */
  public void handleLookupResult() throws IOException {
    RmiCall call = takeCall(IOUtils.readVarInt(this.input));
    try {
      int command = readCommand();
      if (command == 35) {
        call.exception = new NoPermissionException(this.input.readUTF());
      } else if (command == 2) {
        try {
          RMIContext oldContext = this.currentContext;
          this.currentContext = call.context;
          try {
            call.value = this.input.readObject();
          } finally {
            this.currentContext = oldContext;
          } 
        } catch (ClassNotFoundException e) {
          call.exception = new OrionRemoteException("ClassNotFoundException: " + e.getMessage());
        } catch (IOException e) {
          call.exception = e;
          throw e;
        } 
      } else if (command == 7) {
        call.exception = new RemoteException(this.input.readUTF());
      } 
    } finally {
      synchronized (call) {
        call.oneway = true;
        call.notify();
      } 
    } 
  }
  
  /**
   * Connects only when no object stream exists yet. Serialization errors are passed on without
   * closing the connection, while other write failures close it. Exceptions in the reply are
   * rethrown by type.
   */
  public void unbind(RMIContext context, String bindingName) throws IOException, NamingException {
    if (this.output == null)
      try {
        connect();
      } catch (IOException e) {
        throw new OrionRemoteException("Unable to connect to " + this.address + ':' + this.port + ": " + e.getMessage(), e);
      }  
    RmiCall call;
    try {
      synchronized (this.output) {
        call = allocateCall();
        call.context = context;
        sendContext(context);
        writeCommand(17);
        this.output.writeUTF(bindingName);
        this.output.flush();
      } 
    } catch (IOException e) {
      if (e instanceof java.io.NotSerializableException)
        throw e; 
      disconnect("IO Error: " + e.getMessage(), true);
      throw new OrionRemoteException("IO Error: " + e.getMessage(), e);
    } 
    try {
      awaitCall(call);
      if (call.exception != null) {
        EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
        if (call.exception instanceof IOException)
          throw (IOException)call.exception; 
        if (call.exception instanceof NamingException)
          throw (NamingException)call.exception; 
        throw (RuntimeException)call.exception;
      } 
    } finally {
      synchronized (this.output) {
        releaseCall(call);
      } 
    } 
  }
  
  /**
   * Same flow as unbind, with the object written by writeNamedObject under the binding name. The
   * stream is reset and flushed in finally, so a failed write still leaves the handle table
   * cleared.
   */
  public void bind(RMIContext context, String bindingName, Object obj) throws IOException, NamingException {
    if (this.output == null)
      try {
        connect();
      } catch (IOException e) {
        throw new OrionRemoteException("Unable to connect to " + this.address + ':' + this.port + ": " + e
            .getMessage(), e);
      }  
    RmiCall call;
    try {
      synchronized (this.output) {
        call = allocateCall();
        call.context = context;
        sendContext(context);
        writeCommand(14);
        this.output.writeUTF(bindingName);
        try {
          this.output.writeNamedObject(obj, bindingName);
        } finally {
          this.output.reset();
          this.output.flush();
        } 
      } 
    } catch (IOException e) {
      if (e instanceof java.io.NotSerializableException)
        throw e; 
      disconnect("IO Error: " + e.getMessage(), true);
      throw new OrionRemoteException("IO Error: " + e.getMessage(), e);
    } 
    try {
      awaitCall(call);
      if (call.exception != null) {
        EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
        if (call.exception instanceof IOException)
          throw (IOException)call.exception; 
        if (call.exception instanceof NamingException)
          throw (NamingException)call.exception; 
        throw (RuntimeException)call.exception;
      } 
    } finally {
      synchronized (this.output) {
        releaseCall(call);
      } 
    } 
  }
  
  public InetAddress getAddress() {
    return this.address;
  }
  
  public int getPort() {
    return this.port;
  }
  
  public void disconnect(String why, boolean trace) {
    disconnect(why, trace, false);
  }
  
  /**
   * May be called from any thread and more than once. The reader thread is interrupted unless it
   * is the caller, and only the first reason is recorded. Under the bufferedOutput lock only the
   * first call still finds a transport. It fails and wakes every pending call, sends command 22
   * with the reason, closes the streams and transport, and clears the per-session tables.
   * Afterwards any tracked transactions are rolled back when an application server is present, and
   * with wait the caller joins the reader thread.
   */
  public void disconnect(String why, boolean trace, boolean wait) {
    if (this.connectionThread != null && this.connectionThread != Thread
      .currentThread()) {
      this.closed = true;
      this.connectionThread.interrupt();
    } 
    if (RMIServer.debug || SystemProperties.getBooleanProperty("rmi.verbose", false))
      System.out.println("Disconnecting: " + why); 
    if (this.disconnectMessage == null)
      this.disconnectMessage = why; 
    if (this.bufferedOutput != null)
      synchronized (this.bufferedOutput) {
        if (this.transport != null) {
          if (this.transport == null)
            return; 
          this.disconnectCount++;
          int i = 0;
          while (i < this.pendingCount) {
            synchronized (this.pendingCalls[i]) {
              this.pendingCalls[i].exception = new OrionRemoteException("Disconnected: " + why);
              this.pendingCalls[i].oneway = true;
              this.pendingCalls[i].notify();
              i++;
            } 
          } 
          try {
            if (this.bufferedOutput != null && this.rawInput != null) {
              // After the handshake the peer reads through its object input stream, so the message
              // goes through the object output stream once it exists and through the buffered
              // stream only before that.
              OutputStream out = (this.output == null) ? this.bufferedOutput : this.output;
              IOUtils.writeVarInt(out, 22);
              IOUtils.writeUtfString(out, why);
              out.flush();
              if (this.output != null)
                this.output.close(); 
              if (this.input != null)
                this.input.close(); 
            } 
            this.transport.close();
          } catch (IOException iOException) {}
          this.transport = null;
          this.server.removeConnection(this);
          this.rawOutput = null;
          this.bufferedOutput = null;
          this.rawInput = null;
          reset();
        } 
      }  
    if (this.server.applicationServer != null)
      synchronized (this) {
        if (this.transactions != null) {
          Iterator iterator = this.transactions.values().iterator();
          while (iterator.hasNext()) {
            ApplicationServerTransaction txn = (ApplicationServerTransaction)iterator.next();
            try {
              // Rollback failures are only logged, so every remaining transaction still gets its
              // rollback attempt.
              txn.rollback(true, "RMI client disconnected");
            } catch (Throwable e) {
              if (this.application != null)
                this.application.log(new LogEvent("Error rolling back transaction after RMI client disconnect", e)); 
            } 
          } 
        } 
      }  
    if (wait && Thread.currentThread() != this.connectionThread && this.connectionThread != null)
      try {
        this.connectionThread.join();
      } catch (InterruptedException ex) {
        System.err.println("Warning: Interrupted while waiting for RMI connection to close");
      }  
    if (RMIServer.debug || SystemProperties.getBooleanProperty("rmi.verbose", false))
      System.out.println("Disconnecting done"); 
  }
  
  /**
   * Two connections are equal when they target the same port and address; an object of another
   * class compares false through the caught ClassCastException.
   */
  public boolean equals(Object o) {
    try {
      RmiConnection oo = (RmiConnection)o;
      return (oo.port == this.port && oo.address.equals(this.address));
    } catch (ClassCastException cce) {
      return false;
    } 
  }
  
  /**
   * Collects released object ids under the output lock so flushReleases can send them in one
   * batch; ids queued after a disconnect are ignored.
   */
  void queueRelease(long refkey) {
    synchronized (this.output) {
      if (this.transport == null)
        return; 
      this.pendingReleaseIds.add(new Long(refkey));
    } 
  }
  
  /**
   * Sends one command 8 with the id for each queued release, then lowers refCount by the number
   * sent; with refCount 5 and three ids it becomes 2. A refCount of zero is one of the conditions
   * for run to close an idle connection on timeout.
   */
  public void flushReleases() {
    if (this.output == null)
      return; 
    try {
      synchronized (this.output) {
        if (this.transport == null || this.output == null)
          return; 
        if (this.pendingReleaseIds.size() > 0) {
          int i = 0;
          while (i < this.pendingReleaseIds.size()) {
            writeCommand(8);
            this.output.writeLong(((Number)this.pendingReleaseIds.get(i)).longValue());
            i++;
          } 
          this.output.flush();
          this.refCount -= this.pendingReleaseIds.size();
          this.pendingReleaseIds.clear();
        } 
      } 
    } catch (IOException ex) {
      disconnect("Error while releasing objects: " + ex.getMessage(), true);
    } 
  }
  
  /**
   * Dials lazily on the client side: a plain socket, with TCP_NODELAY when the server asks for it,
   * or an HTTP tunnel when socketFactory is set. closed is cleared first so the new reader loop
   * runs.
   */
  public void connect() throws IOException, NamingException {
    if (this.transport == null) {
      this.closed = false;
      this.clientSide = true;
      TunnelConnection tunnelConnection;
      if (this.socketFactory == null) {
        Socket s = new Socket(this.address, this.port);
        if (RMIServer.tcpNoDelay)
          s.setTcpNoDelay(true); 
        tunnelConnection = new SocketConnection(s);
      } else {
        tunnelConnection = new HttpTunnelConnection(this.address, this.port, this.socketFactory, this.sslEnabled);
      } 
      connect(tunnelConnection, true);
    } 
  }
  
  /**
   * Called from disconnect so a client object that reconnects starts a new session from empty
   * method, type and object tables with counters at zero. The same numbering then starts over on
   * both sides.
   */
  protected void reset() {
    this.transactions = null;
    this.currentTransaction = null;
    this.idleCount = 0;
    this.callIdCounter = 0;
    this.pendingUser = null;
    this.requestCounter = 0;
    this.exportedObjects = new LongHashMap();
    this.currentContext = this.server.rootContext;
    this.lastContext = this.server.rootContext;
    this.spareCounter = 0;
    this.lastActivity = 0L;
    this.sequence = 0L;
    this.checksum = 0L;
    this.methodCount = 0;
    this.methods = new Method[10];
    this.methodIds = new HashMap<Object, Object>();
    this.methodIdCounter = 0;
    this.sentTypeCount = 0;
    this.sentTypes = new RemoteInterfaceScanner[10];
    this.interfaceTypeCount = 0;
    this.interfaceTypes = new RemoteInterfaceScanner[10];
    this.refCount = 0;
  }
  
  /**
   * With a security manager installed, the enableSubstitution permission is checked first. When it
   * is refused, the stream is built inside AccessController.doPrivileged instead. An IOException
   * from that action is unwrapped; other failures are wrapped.
   */
  protected RemoteObjectInputStream createInputStream(InputStream in) throws IOException {
    try {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null)
        sm.checkPermission(new SerializablePermission("enableSubstitution")); 
      return new RemoteObjectInputStream(in, this);
    } catch (AccessControlException ce) {
      try {
        return (RemoteObjectInputStream)AccessController.doPrivileged(new PrivilegedStreamAction(in, this));
      } catch (PrivilegedActionException e) {
        if (e.getException() instanceof IOException)
          throw (IOException)e.getException(); 
        throw new OrionRemoteException("Error creating stream", e.getException());
      } 
    } 
  }
  
  /**
   * Unlike the input side there is no explicit check; only an AccessControlException from the
   * constructor itself switches to the privileged path.
   */
  protected RemoteObjectOutputStream createOutputStream(OutputStream out) throws IOException {
    try {
      return new RemoteObjectOutputStream(out, this);
    } catch (AccessControlException ce) {
      try {
        return (RemoteObjectOutputStream)AccessController.doPrivileged(new PrivilegedStreamAction(out, this));
      } catch (PrivilegedActionException e) {
        if (e.getException() instanceof IOException)
          throw (IOException)e.getException(); 
        throw new OrionRemoteException("Error creating stream", e.getException());
      } 
    } 
  }
  
  /**
   * Protocol version 1.0 as two shorts; the accepting side's run refuses majors below 1.
   */
  private static final void writeProtocolVersion(OutputStream out) throws IOException {
    IOUtils.writeShort(out, (short)1);
    IOUtils.writeShort(out, (short)0);
  }
  
  public void connect(TunnelConnection connection, boolean spawnThread) throws IOException, NamingException {
    this.transport = connection;
    this.disconnectMessage = null;
    this.rawOutput = this.transport.getOutputStream();
    this.bufferedOutput = new BufferedOutputStream(this.rawOutput);
    this.rawInput = new BufferedStream(this.transport.getInputStream());
    OutputStream os = this.bufferedOutput;
    InputStream is = this.rawInput;
    // protocol header: marker byte followed by CR LF CR LF
    os.write(-29);
    os.write(13);
    os.write(10);
    os.write(13);
    os.write(10);
    writeProtocolVersion(os);
    // The client writes the false that ends the optional entry list, then the username, password
    // and domain, sending empty strings for missing credentials and for the root domain. It then
    // expects the server's header back.
    if (this.clientSide) {
      IOUtils.writeBoolean(os, false);
      if (this.username == null)
        this.username = ""; 
      if (this.password == null)
        this.password = ""; 
      IOUtils.writeUtfString(os, this.username);
      IOUtils.writeUtfString(os, this.password);
      IOUtils.writeUtfString(os, (this.domain == this.server.rootContext) ? "" : this.domain.getApplicationName());
      os.flush();
      int i = is.read();
      if (i < 0)
        throw new EOFException("Disconnected"); 
      byte b = (byte)i;
      // A reply without the protocol marker means something else is listening on the port; the
      // message adds hints based on the port number.
      if (b != -29) {
        String warn = "Server protocol was not ORMI";
        if (this.transport.getPort() == 80 || this.transport.getPort() == 8080 || this.transport.getPort() == 8000)
          warn = warn + ", given the server port used the most likely protocol encountered is HTTP"; 
        if (this.transport.getPort() != 23791)
          warn = warn + ", if uncertain about the port your server uses for ORMI then use the default, 23791"; 
        disconnect("Not an ORMI host", true);
        throw new IOException(warn);
      } 
      // The four bytes after the marker are dropped and the peer's version is read but not
      // checked.
      is.read();
      is.read();
      is.read();
      is.read();
      short protocolMajor = (short)IOUtils.readShort(is);
      short protocolMinor = (short)IOUtils.readShort(is);
      int command = IOUtils.readVarInt(is);
      // Anything but 12 is a refusal followed by its message, as written by the server's run.
      if (command != 12) {
        String message = IOUtils.readUtfString(is);
        disconnect("Login failed", true);
        this.transport = null;
        throw new AuthenticationException(message);
      } 
      int timeout = IOUtils.readVarInt(is);
      int serType = IOUtils.readVarInt(is);
      if (serType != 1) {
        disconnect("Unsupported serialization type (" + serType + ')', true);
        throw new IOException("Unsupported serialization type (" + serType + ')'); 
      } 
      // The input stream is built before sending the serialization type back, the order the
      // server's run waits for after flushing its output header.
      this.input = createInputStream(is);
      if (timeout > 0)
        this.transport.setSoTimeout(timeout); 
      IOUtils.writeVarInt(os, serType);
      this.output = createOutputStream(os);
    } 
    // Without an application server the reader runs on a daemon thread; with one it goes to the
    // task launcher. spawnThread false runs the loop on the caller's thread, which then blocks
    // until the connection ends.
    if (spawnThread) {
      if (this.server.applicationServer == null) {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
      } else {
        this.server.getTaskLauncher().launch(this);
      } 
    } else {
      run();
    } 
  }
  
  /**
   * Searches the newest entries first and returns the index of the descriptor for this class, or
   * -1 when it has not been sent. Any failure is turned into a RuntimeException listing the table
   * state.
   */
  int getSentTypeId(Class clazz) {
    try {
      for (int i = this.sentTypeCount - 1; i >= 0; i--) {
        if (this.sentTypes[i].remoteClass == clazz)
          return i; 
      } 
      return -1;
    } catch (Throwable t) {
      throw new RuntimeException("Error in getSentTypeID: " + t + ", type: " + clazz + ", sentTypes: " + this.sentTypes + " sentTypesLength: " + ((this.sentTypes == null) ? 0 : this.sentTypes.length) + ", sentLength II: " + this.sentTypeCount);
    } 
  }
  
  /**
   * Synchronized because both the reader and callback threads register methods. The slot index is
   * the wire id, and the array doubles when full, from 10 to 20.
   */
  synchronized void addMethod(Method method) {
    if (this.methodCount >= this.methods.length) {
      Method[] ifts = this.methods;
      this.methods = new Method[ifts.length * 2];
      System.arraycopy(ifts, 0, this.methods, 0, ifts.length);
    } 
    this.methods[this.methodCount++] = method;
  }
  
  /**
   * Appends a descriptor for a class sent to the peer, with its handler factory from findMatcher;
   * its index is what getSentTypeId returns for that class.
   */
  RemoteInterfaceScanner addSentType(Class type) {
    if (this.sentTypeCount >= this.sentTypes.length) {
      RemoteInterfaceScanner[] ifts = this.sentTypes;
      this.sentTypes = new RemoteInterfaceScanner[ifts.length * 2];
      System.arraycopy(ifts, 0, this.sentTypes, 0, ifts.length);
    } 
    RemoteInterfaceScanner ift = new RemoteInterfaceScanner();
    ift.remoteHandler = this.server.findMatcher(type);
    ift.remoteClass = type;
    this.sentTypes[this.sentTypeCount++] = ift;
    return ift;
  }
  
  /**
   * Builds the proxy class for a received remote object. The interfaces are loaded by name and the
   * remote array class is added as the last interface, so two names give three proxy interfaces.
   * The proxy constructor taking one handler is kept in a new descriptor, and the descriptor's
   * index becomes the type id used by createRemoteObject.
   */
  synchronized int addInterfaceType(String[] interfaces, ObjectInfo remoteObjectHandle) throws ClassNotFoundException, RemoteException {
    if (this.interfaceTypeCount >= this.interfaceTypes.length) {
      RemoteInterfaceScanner[] ifts = this.interfaceTypes;
      this.interfaceTypes = new RemoteInterfaceScanner[ifts.length * 2];
      System.arraycopy(ifts, 0, this.interfaceTypes, 0, ifts.length);
    } 
    Class<?>[] inters = new Class[interfaces.length + 1];
    RemoteObjectFactory matcher = this.server.findMatcher(remoteObjectHandle);
    // Loader order: the connection's override, then the current context's loader, then the thread
    // context loader, then this class's own loader. A loader that cannot see the RMIContext class
    // is replaced with this class's loader.
    ClassLoader loader = (this.classLoader == null) ? this.currentContext.getClassLoader() : this.classLoader;
    if (RMIServer.debug)
      System.out.println("Loader in use (" + this.currentContext + "): " + loader + " (overriding: " + this.classLoader + ')'); 
    if (loader == null)
      loader = Thread.currentThread().getContextClassLoader(); 
    if (loader == null) {
      loader = getClass().getClassLoader();
    } else {
      try {
        Class.forName("com.dorbevel.server.rmi.RMIContext", true, loader);
      } catch (ClassNotFoundException e) {
        loader = getClass().getClassLoader();
      } 
    } 
    for (int i = 0; i < interfaces.length; i++) {
      String interfaceName = interfaces[i];
      try {
        if (RMIServer.debug)
          System.out.println("RMI: Finding Interface '" + interfaceName + '\''); 
        inters[i] = Class.forName(interfaceName, true, loader);
      } catch (ClassNotFoundException e) {
        if (RMIServer.debug) {
          System.out.println("Interface " + interfaceName + " not found with loader " + loader + "...");
          e.printStackTrace();
        } 
        // A missing interface is retried through the context's RemoteClassLoader from
        // getRmiClassLoader, unless the loader already is one. The switched loader is then also
        // used for the remaining interfaces and for the proxy class.
        if (loader instanceof RemoteClassLoader) {
          inters[i] = null;
        } else {
          loader = getRmiClassLoader(loader);
          try {
            inters[i] = Class.forName(interfaceName, true, loader);
          } catch (Error t) {
            if (RMIServer.debug)
              t.printStackTrace(); 
            throw t;
          } catch (ClassNotFoundException e2) {
            if (RMIServer.debug)
              e2.printStackTrace(); 
            throw e2;
          } 
        } 
        if (inters[i] == null)
          throw e; 
      } 
    } 
    inters[inters.length - 1] = RMIServer.dorbevelRemoteArrayClass;
    RemoteInterfaceScanner ift = new RemoteInterfaceScanner();
    try {
      Class<?> proxyClass = Proxy.getProxyClass(loader, inters);
      ift.constructor = proxyClass.getConstructor(PROXY_CONSTRUCTOR_TYPES);
      ift.parameterTypes = inters;
      ift.remoteHandler = matcher;
    } catch (NoSuchMethodException ex) {
      throw new OrionRemoteException("Unable to create InterfaceType: " + ex.getMessage());
    } 
    this.interfaceTypes[this.interfaceTypeCount] = ift;
    return this.interfaceTypeCount++;
  }
  
  /**
   * Turns received object info into a local proxy. The type id must name a descriptor created by
   * addInterfaceType. Named objects get a handle bound to their context name, types with a handler
   * factory use it, and others get a plain handler. The object id and checksum are stored on the
   * handler, and the proxy is built with the handler as the single constructor argument.
   */
  public RemoteObjectHandler createRemoteObject(ObjectInfo info) throws RemoteException {
    int type = info.type;
    long objectID = info.id;
    long checksum = info.checksum;
    if (this.interfaceTypeCount <= type)
      throw new OrionRemoteException("Unknown type id"); 
    RemoteObjectHandler remoteObject = null;
    if (info instanceof NamedObjectInfo) {
      NamedObjectInfo noi = (NamedObjectInfo)info;
      remoteObject = new RemoteObjectHandle(this, this.currentContext, noi.contextName);
    } else if ((this.interfaceTypes[type]).remoteHandler != null) {
      remoteObject = (this.interfaceTypes[type]).remoteHandler.toRemoteObject(this, info);
    } else {
      remoteObject = new RemoteObjectHandler(this);
    } 
    remoteObject.lastAccess = objectID;
    remoteObject.expires = checksum;
    try {
      remoteObject.descriptor = this.interfaceTypes[type];
      remoteObject.value = (remoteObject.descriptor).constructor.newInstance(new Object[] { remoteObject });
    } catch (Throwable ex) {
      throw new OrionRemoteException("Unable to instantiate proxy object: " + ex.getMessage(), ex);
    } 
    return remoteObject;
  }
  
  /**
   * A connection logged into the root context may switch to any context; any other connection only
   * to its own domain.
   */
  public boolean matchesDomain(RMIContext context) {
    return (this.domain == this.server.rootContext || this.domain == context);
  }
  
  /**
   * An empty name selects the root context. An unknown context or one outside the login domain
   * restores the login domain and ends the connection.
   */
  protected void handleSetDomain() throws IOException {
    String newDomainName = this.input.readUTF();
    if (newDomainName.equals("")) {
      this.currentContext = this.server.rootContext;
    } else {
      this.currentContext = this.server.getContext(newDomainName, null, null, false, false);
    } 
    if (this.currentContext == null || !matchesDomain(this.currentContext)) {
      this.currentContext = this.domain;
      disconnect("Protocol error: invalid domain for this connection: " + newDomainName, false);
      throw new IOException("Protocol error: invalid domain for this connection: " + newDomainName);
    } 
  }
  
  /**
   * Must run under the output lock just before the command it applies to, because the peer applies
   * command 25 to everything that follows. Repeats of the last sent context are skipped, and the
   * root context goes as an empty name.
   */
  protected void sendContext(RMIContext context) throws IOException {
    if (this.lastContext == context)
      return; 
    this.lastContext = context;
    if (this.output == null)
      throw new IOException("Disconnected"); 
    writeCommand(25);
    this.output.writeUTF((context == this.server.rootContext) ? "" : context.getApplicationName());
  }
  
  public RMIServer getServer() {
    return this.server;
  }
  
  /**
   * Sub-command 1 with a false flag clears the active transaction. Otherwise a transaction id and
   * its bytes follow, and the first tracked transaction whose matches accepts them becomes active.
   * No match closes the connection.
   */
  public void handleSetTransaction(int command, ThreadState ts) throws IOException {
    if (command == 1 && !this.input.readBoolean()) {
      this.activeTransaction = null;
      return;
    } 
    long xa = this.input.readLong();
    byte[] ref = new byte[this.input.readShort()];
    this.input.readFully(ref);
    synchronized (this) {
      ApplicationServerTransaction dt = null;
      if (this.transactions != null) {
        Iterator iterator = this.transactions.values().iterator();
        while (iterator.hasNext()) {
          dt = (ApplicationServerTransaction)iterator.next();
          if (dt.matches(xa, ref))
            break; 
          dt = null;
        } 
      } 
      if (dt == null) {
        disconnect("Invalid transaction", true);
      } else {
        this.activeTransaction = dt;
      } 
    } 
  }
  
  /**
   * Serves command 26 from a trusted peer. Sub-command 1 activates or registers a transaction, and
   * 3, 5 and 7 are replies to an earlier request, carrying a serial and a success flag or an
   * exception. 2, 4 and 6 are prepare, rollback and commit requests, the values used by the three
   * wrappers below, and each is run as a TransactionJob on the task launcher.
   */
  public void handleTransaction(int command, ThreadState ts) throws IOException {
    if (this.transactionsById == null)
      this.transactionsById = new HashMap<Object, Object>(); 
    if (command == 1) {
      if (!this.input.readBoolean()) {
        ts.transaction = null;
        this.activeTransaction = null;
        return;
      } 
    } else if (command == 5 || command == 3 || command == 7) {
      RmiCall call = takeCall(IOUtils.readVarInt(this.input));
      if (this.input.readBoolean()) {
        call.value = Boolean.TRUE;
      } else {
        try {
          call.exception = (Throwable)this.input.readObject();
        } catch (ClassNotFoundException e) {
          throw new IOException("Throwable class not found: " + e.getMessage());
        } 
      } 
      synchronized (call) {
        call.oneway = true;
        call.notify();
      } 
      return;
    } 
    long xa = this.input.readLong();
    byte[] data = new byte[this.input.readShort()];
    this.input.readFully(data);
    ByteString bytestring = new ByteString(data);
    switch (command) {
      case 1:
        // create registers the transaction under its id bytes and rejects a duplicate, and it
        // links this connection unless the origin id equals this server's timestamp. Without
        // create, the id must already be registered. perform marks the transaction rollback-only
        // while getStatus() is 0. The RemoteException thrown here is an IOException, so run closes
        // the connection.
        boolean create = this.input.readBoolean();
        boolean perform = this.input.readBoolean();
        try {
          this.activeTransaction = this.server.getApplicationServer().getTransactionManager().findTransaction(xa, data, true);
        } catch (NotSupportedException e) {
          disconnect("Distributed transactions not supported by this TransactionManager: " + e, true);
          return;
        } catch (SystemException e) {
          disconnect("Error activating transaction: " + e, true);
          return;
        } 
        if (create) {
          if (xa != this.server.getApplicationServer().getConfig().getTimestamp())
            this.activeTransaction.addRemoteConnection(this); 
          if (this.transactionsById.containsKey(bytestring))
            throw new RemoteException("Transaction id was already present"); 
          this.transactionsById.put(bytestring, this.activeTransaction);
        } else {
          if (!this.transactionsById.containsKey(bytestring))
            throw new RemoteException("No such transaction"); 
        } 
        try {
          if (perform && this.activeTransaction.getStatus() == 0)
            this.activeTransaction.setRollbackOnly(); 
        } catch (SystemException e) {
          this.server.getApplicationServer().log("Error in transaction", e);
        } 
        return;
      case 2:
      case 4:
      case 6:
        break;
      
      default:
        throw new IOException("Invalid transaction command: " + command);
    } 
    // The job takes the next requestCounter value as its serial, which sendTransactionReply echoes
    // back so endTransaction on the peer can match its call.
    boolean force = this.input.readBoolean();
    TransactionJob tj = new TransactionJob(this, this.requestCounter++, command, force, data, xa);
    launchTask(tj);
  }
  
  /**
   * Lists bindings under root on the peer, recursively when asked. IO, naming and class-not-found
   * exceptions in the reply are rethrown by type.
   */
  public Map listBindings(RMIContext context, String root, boolean recursive) throws NamingException, IOException, ClassNotFoundException {
    connect();
    sendContext(context);
    RmiCall call;
    synchronized (this.output) {
      call = allocateCall();
      call.context = context;
      if (this.transport == null)
        throw new OrionRemoteException("Disconnected: " + this.disconnectMessage); 
      writeCommand(30);
      this.output.writeUTF(root);
      this.output.writeBoolean(recursive);
      this.output.flush();
    } 
    awaitCall(call);
    try {
      if (call.exception != null) {
        EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(call.exception);
        if (call.exception instanceof IOException) {
          throw (IOException)call.exception;
        }
        if (call.exception instanceof NamingException) {
          throw (NamingException)call.exception;
        } 
        if (call.exception instanceof ClassNotFoundException) {
          throw (ClassNotFoundException)call.exception;
        } 
        throw (RuntimeException)call.exception;
      } 
      return (Map)call.value;
    } finally {
      releaseCall(call);
    } 
  }
  
  /**
   * 34 carries the serialized map; any other code is followed by a message and becomes a
   * NamingException.
   */
  public void handleListResult() throws IOException {
    RmiCall call = takeCall(IOUtils.readVarInt(this.input));
    try {
      int command = readCommand();
      if (command != 34) {
        call.exception = new NamingException(this.input.readUTF());
      } else {
        try {
          call.value = (Map)this.input.readObject();
        } catch (ClassNotFoundException e) {
          call.exception = e;
        } catch (NotSerializableException e) {
          call.exception = new OrionRemoteException("Not serializable: " + e.getMessage());
        } 
      } 
    } finally {
      synchronized (call) {
        call.oneway = true;
        call.notify();
      } 
    } 
  }
  
  /**
   * The path was read by run before this call. The user and transport are passed to collectEntries
   * along with the path, and the reply is 39, the serial, 34 and the map.
   */
  public void handleListBindings(String path) throws IOException {
    int serial = this.requestCounter++;
    boolean recursive = this.input.readBoolean();
    Map map = this.currentContext.collectEntries(path, recursive, this.user, this.transport);
    synchronized (this.output) {
      if (this.transport == null)
        return; 
      sendContext(this.currentContext);
      writeCommand(39);
      IOUtils.writeVarInt(this.output, serial);
      writeCommand(34);
      this.output.writeObject(map);
      this.output.reset();
      this.output.flush();
    } 
  }
  
  public boolean isInCommand() {
    return this.inCommand;
  }
  
  public void setClassLoader(ClassLoader loader) {
    this.classLoader = loader;
  }
  
  /**
   * Looks up the application client connector bound in the current context and asks it for the
   * class bytes. Any failure there is ignored and answered as "no data". The reply is 41, the
   * serial, a found flag, the last-modified time, and a length with the bytes, where -1 stands for
   * null data.
   */
  public void handleGetClassData() throws IOException {
    int serial = this.requestCounter++;
    String className = this.input.readUTF();
    long lastModified = this.input.readLong();
    try {
      ApplicationClientConnector appClient = (ApplicationClientConnector)this.currentContext.fetchBinding("java:comp/ApplicationClientConnector");
      RemoteData rd = null;
      try {
        rd = appClient.getClassData(className, lastModified);
      } catch (Throwable t) {}
      synchronized (this.output) {
        writeCommand(41);
        IOUtils.writeVarInt(this.output, serial);
        if (rd == null) {
          this.output.writeBoolean(false);
          this.output.flush();
        } else {
          this.output.writeBoolean(true);
          this.output.writeLong(rd.getLastModified());
          if (rd.getData() != null) {
            IOUtils.writeVarInt(this.output, (rd.getData()).length);
            this.output.write(rd.getData());
          } else {
            IOUtils.writeVarInt(this.output, -1);
          } 
          this.output.flush();
        } 
      } 
    } catch (NamingException e) {
      throw new IOException(e.getMessage());
    } 
  }
  
  /**
   * Reads the reply layout written by handleGetClassData. A false flag leaves the call's value
   * null, and a length of -1 gives a RemoteData with null bytes.
   */
  public void handleClassDataReply() throws IOException {
    RmiCall call = takeCall(IOUtils.readVarInt(this.input));
    try {
      if (this.input.readBoolean()) {
        long lastModified = this.input.readLong();
        int length = IOUtils.readVarInt(this.input);
        byte[] data = null;
        if (length >= 0) {
          data = new byte[length];
          this.input.readFully(data);
        } 
        call.value = new RemoteData(data, lastModified);
      } 
    } finally {
      synchronized (call) {
        call.oneway = true;
        call.notify();
      } 
    } 
  }
  
  /**
   * A null result means the peer had no data for the class. An IO failure closes the connection
   * before it is rethrown.
   */
  public RemoteData getClassData(RMIContext context, String name, long lastModified) throws IOException, NamingException {
    connect();
    try {
      RmiCall call;
      synchronized (this.output) {
        call = allocateCall();
        sendContext(context);
        writeCommand(40);
        this.output.writeUTF(name);
        this.output.writeLong(lastModified);
        this.output.flush();
      } 
      awaitCall(call);
      return (RemoteData)call.value;
    } catch (IOException e) {
      disconnect("IO error: " + e, true);
      throw e;
    } 
  }
  
  /**
   * One RemoteClassLoader per context, created on first use and cached. While the current context
   * is the root, the context last sent to the peer is used instead. parent matters only when a new
   * loader is created.
   */
  public RemoteClassLoader getRmiClassLoader(ClassLoader parent) {
    RMIContext context = this.currentContext;
    if (this.lastContext != null && context == this.server.rootContext)
      context = this.lastContext; 
    if (this.loaderCache == null)
      this.loaderCache = new HashMap<Object, Object>(); 
    RemoteClassLoader loader = (RemoteClassLoader)this.loaderCache.get(context);
    if (loader == null) {
      loader = new RemoteClassLoader(parent, this, context.getApplicationName(), null);
      this.loaderCache.put(context, loader);
    } 
    return loader;
  }
  
  public TunnelConnection getTransport() {
    return this.transport;
  }
  
  public String toString() {
    if (this.transport != null)
      return "RMIConnection to " + this.transport; 
    return "RMIConnection to " + this.address + ':' + this.port;
  }
  
  public void rollbackTransaction(ApplicationServerTransaction txn, boolean force) throws Throwable {
    endTransaction(txn, 4, force);
  }
  
  public void prepareTransaction(ApplicationServerTransaction txn, boolean force) throws Throwable {
    endTransaction(txn, 2, force);
  }
  
  public void commitTransaction(ApplicationServerTransaction txn, boolean force) throws Throwable {
    endTransaction(txn, 6, force);
  }
  
  /**
   * Sends a prepare, rollback or commit for the transaction and waits for the reply that
   * handleTransaction matches. It succeeds only when the reply set the value to Boolean.TRUE, the
   * value handleTransaction stores for a success flag. A remote exception is thrown as it is;
   * other results become a SystemException.
   */
  public void endTransaction(ApplicationServerTransaction txn, int command, boolean force) throws Throwable {
    if (command != 4 && command != 2 && command != 6)
      throw new IllegalArgumentException("Invalid command: " + command); 
    if (this.output == null)
      throw new IOException("Disconnected"); 
    RmiCall call;
    try {
      synchronized (this.output) {
        call = allocateCall();
        writeCommand(26);
        writeCommand(command);
        writeTransactionId(txn);
        this.output.writeBoolean(force);
        this.output.flush();
      } 
    } catch (IOException e) {
      disconnect(e.getMessage(), true);
      throw e;
    } 
    awaitCall(call);
    if (call.exception != null)
      throw call.exception; 
    if (call.value != Boolean.TRUE)
      throw new SystemException((call.value instanceof String) ? (String)call.value : "Distributed prepare failed"); 
  }
  
  /**
   * Layout shared with handleTransaction and handleSetTransaction: origin server id as a long,
   * then the id length as a short and the id bytes.
   */
  public void writeTransactionId(ApplicationServerTransaction txn) throws IOException {
    this.output.writeLong(txn.getOriginServerId());
    byte[] temp = txn.getIdBytes();
    this.output.writeShort(temp.length);
    this.output.write(temp);
  }
  
  public void launchTask(Runnable task) {
    this.server.getTaskLauncher().launch(task);
  }
  
  /**
   * Reply to a transaction request: 26, the sub-command, the request serial and a success flag,
   * followed by the exception when it failed. A write failure closes the connection instead of
   * being thrown.
   */
  public void sendTransactionReply(int serial, Throwable exception, int command) {
    ObjectOutputStream out = this.output;
    if (out != null)
      try {
        synchronized (out) {
          writeCommand(26);
          writeCommand(command);
          IOUtils.writeVarInt(out, serial);
          out.writeBoolean((exception == null));
          if (exception != null)
            out.writeObject(exception); 
          out.flush();
        } 
      } catch (IOException e) {
        disconnect(e.getMessage(), true);
      }  
  }
  
  // commands of 128 and above take two bytes, low seven bits first
  public void writeCommand(int command) throws IOException {
    if (RMIServer.debug)
      System.out.println("Writing command: " + command); 
    if (command < 128) {
      this.output.write(command);
    } else {
      // Example: 200 is written as byte 0xC8 followed by 1, and readCommand rebuilds (1 << 7) +
      // (0xC8 & 0x7F) = 128 + 72 = 200. The second byte holds eight bits, so values up to 32767
      // round-trip.
      this.output.write(command | 0x80);
      this.output.write(command >>> 7);
    } 
  }
  
  /**
   * End of stream at either byte raises EOFException, which ends run's loop.
   */
  public int readCommand() throws IOException {
    int command = this.input.read();
    if (command < 0)
      throw new EOFException(); 
    if (command >= 128) {
      int b = this.input.read();
      if (b < 0)
        throw new EOFException(); 
      command = (b << 7) + (command & 0x7F);
    } 
    return command;
  }
  
  /**
   * Asks a server for its identities on a new socket: the identity marker byte, then the authority
   * string, empty when null. It reads the varint count and that many identities, and the socket is
   * closed even when reading fails.
   */
  public static ServerIdentification[] fetchServerIdentities(String host, int port, String authority) throws IOException {
    Socket s = new Socket(InetAddress.getByName(host), port);
    try {
      OutputStream os = s.getOutputStream();
      os.write(-28);
      IOUtils.writeUtfString(os, (authority == null) ? "" : authority);
      os.flush();
      InputStream in = s.getInputStream();
      int len = IOUtils.readVarInt(in);
      ServerIdentification[] ids = new ServerIdentification[len];
      for (int i = 0; i < len; i++)
        ids[i] = ServerIdentification.readFrom(in); 
      return ids;
    } finally {
      s.close();
    }
  }
  
  public int getRequestCount() {
    return this.requestCounter;
  }
  
  public String getUsername() {
    return (this.user == null) ? null : this.user.getName();
  }
  
  public String getConnectionInfo() {
    return (this.transport == null) ? "Disconnected" : this.transport.describe();
  }
  
  public boolean isTrusted() {
    return this.trusted;
  }
  
  public String getDomainName() {
    return (this.domain == null) ? null : this.domain.getApplicationName();
  }
  
  /**
   * Keyed by thread in invokeMethod and handleReturn, while disconnect and handleSetTransaction
   * read its values as ApplicationServerTransaction. Created lazily and set to null by reset.
   */
  protected Map transactions;
  
  /**
   * The transaction handle last sent with command 37, so only changes are sent.
   */
  protected ObjectHandle currentTransaction;
  
  protected int idleCount;
  
  /**
   * Sequence source for allocateCall; reset sets it back to zero.
   */
  protected int callIdCounter;
  
  /**
   * The user last announced with command 24; null forces the next trusted invocation to send one.
   */
  protected User pendingUser;
  
  /**
   * The context last announced with command 25, which lets sendContext skip repeats.
   */
  protected RMIContext lastContext;
  
  /**
   * Context for name resolution and class loading; handleReturn and handleLookupResult swap it to
   * the call's context while decoding.
   */
  public RMIContext currentContext;
  
  /**
   * Serial given to each served request in arrival order and echoed in its reply.
   */
  protected int requestCounter;
  
  /**
   * Lowered by flushReleases; run closes an idle connection on timeout only when it is zero.
   */
  protected int refCount;
  
  protected RMIServer server;
  
  protected User user;
  
  protected TunnelConnection transport;
  
  protected RemoteObjectInputStream input;
  
  protected RemoteObjectOutputStream output;
  
  protected OutputStream rawOutput;
  
  protected BufferedOutputStream bufferedOutput;
  
  protected BufferedStream rawInput;
  
  /**
   * Objects this side exposes to the peer, keyed by id; handleInvoke and handleRelease hold its
   * monitor while using it.
   */
  protected LongHashMap exportedObjects;
  
  protected int spareCounter;
  
  protected long lastActivity;
  
  protected InetAddress address;
  
  protected int port;
  
  protected String socketFactory;
  
  protected String username;
  
  protected String password;
  
  protected boolean clientSide;
  
  /**
   * Context chosen at login; handleSetDomain uses it to limit which contexts the peer may switch
   * to.
   */
  public RMIContext domain;
  
  protected ApplicationContainer application;
  
  /**
   * First disconnect reason; later reasons are ignored until connect clears it.
   */
  protected String disconnectMessage;
  
  /**
   * Set on the accepting side when the login matched the server's own credentials, and on the
   * client side by the constructor. It enables commands 24 and 26 and skips the read check in
   * handleLookup.
   */
  protected boolean trusted;
  
  protected long sequence;
  
  protected long checksum;
  
  protected int disconnectCount;
  
  protected int methodCount;
  
  /**
   * Method table indexed by wire id; slots are filled by addMethod and null marks a method that
   * failed to resolve.
   */
  protected Method[] methods;
  
  /**
   * Cause of each failed resolution, keyed by table slot, sent back on later calls to that id.
   */
  protected Map methodErrors;
  
  /**
   * Sending side's map from Method to wire id, filled by invokeMethod.
   */
  protected Map methodIds;
  
  protected int methodIdCounter;
  
  protected int sentTypeCount;
  
  protected RemoteInterfaceScanner[] sentTypes;
  
  protected int interfaceTypeCount;
  
  /**
   * Proxy descriptors indexed by the type id that createRemoteObject receives.
   */
  protected RemoteInterfaceScanner[] interfaceTypes;
  
  /**
   * Transactions registered by sub-command 1 with create, keyed by their id bytes.
   */
  protected Map transactionsById;
  
  /**
   * Transaction attached to invocations served on this connection.
   */
  protected ApplicationServerTransaction activeTransaction;
  
  /**
   * Transaction last announced by a trusted invokeMethod with command 26.
   */
  protected ApplicationServerTransaction lastTransaction;
  
  protected ClassLoader classLoader;
  
  protected boolean inCommand;
  
  protected Map loaderCache;
  
  /**
   * Reader thread; disconnect interrupts and may join it, and invokeMethod compares against it.
   */
  protected Thread connectionThread;
  
  protected boolean sslEnabled;
  
  protected boolean useThreadPool;
  
  /**
   * Set by handleInvoke in callback mode to release the reader parked in run's case 50.
   */
  protected boolean callReady;
  
  /**
   * Stops run's loop; set by disconnect from another thread and cleared by connect.
   */
  protected boolean closed;
  
  protected List pendingReleaseIds;
  
  /**
   * Resolves a class by its descriptor name; with createArray false it returns the component type.
   * A missing class becomes a NoClassDefFoundError, which fails the static initializer.
   */
  private static Class loadArrayClass(String name, boolean createArray) {
    Class<?> arrayClass;
    try {
      arrayClass = Class.forName(name);
      if (!createArray)
        arrayClass = arrayClass.getComponentType(); 
    } catch (ClassNotFoundException x) {
      String s = x.getMessage();
      throw new NoClassDefFoundError(s);
    } 
    return arrayClass;
  }
  
  /**
   * Every constructor calls this first, because connect and run use these tables as soon as a
   * transport exists.
   */
  private final void initFields() {
    this.pendingCalls = new RmiCall[4];
    this.spareCalls = new RmiCall[4];
    this.exportedObjects = new LongHashMap();
    this.methodCount = 0;
    this.methods = new Method[10];
    this.methodIds = new HashMap<Object, Object>();
    this.methodIdCounter = 0;
    this.sentTypeCount = 0;
    this.sentTypes = new RemoteInterfaceScanner[10];
    this.interfaceTypeCount = 0;
    this.interfaceTypes = new RemoteInterfaceScanner[10];
    this.pendingReleaseIds = new ArrayList();
  }
  
  /**
   * Accepting side: takes the peer address and port from the transport, then starts at once.
   * connect sends only the header on this side and leaves the login to run.
   */
  public RmiConnection(RMIServer server, TunnelConnection transport, boolean spawnThread, boolean useThreadPool) throws IOException, NamingException {
    initFields();
    this.server = server;
    this.address = transport.getAddress();
    this.port = transport.getPort();
    this.lastContext = server.rootContext;
    this.currentContext = server.rootContext;
    this.useThreadPool = useThreadPool;
    connect(transport, spawnThread);
  }
  
  /**
   * Client side: only stores settings; the socket is opened by the first connect, which lookup,
   * bind and the other requests call.
   */
  public RmiConnection(RMIServer server, InetAddress remoteAddress, int port, String username, String password, RMIContext domain, boolean loginTrustedContext, String socketFactory, boolean sslEnabled, boolean useThreadPool) {
    initFields();
    this.server = server;
    this.address = remoteAddress;
    this.socketFactory = socketFactory;
    this.port = port;
    this.username = username;
    this.password = password;
    this.clientSide = true;
    this.trusted = loginTrustedContext;
    this.domain = domain;
    this.lastContext = server.rootContext;
    this.currentContext = server.rootContext;
    this.sslEnabled = sslEnabled;
    this.useThreadPool = useThreadPool;
  }
  
  /**
   * Copies the settings of an existing connection but starts with fresh tables and no transport,
   * so the copy can dial again with the same login.
   */
  public RmiConnection(RmiConnection preserve) {
    initFields();
    this.server = preserve.server;
    this.address = preserve.address;
    this.socketFactory = preserve.socketFactory;
    this.port = preserve.port;
    this.username = preserve.username;
    this.password = preserve.password;
    this.clientSide = preserve.clientSide;
    this.trusted = preserve.trusted;
    this.domain = preserve.domain;
    this.sslEnabled = preserve.sslEnabled;
    this.lastContext = this.server.rootContext;
    this.currentContext = this.server.rootContext;
    this.useThreadPool = preserve.useThreadPool;
  }
}
