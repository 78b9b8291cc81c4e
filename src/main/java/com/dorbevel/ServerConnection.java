/*
 * Client side of a byte-coded wire protocol to a JMS server over a TunnelConnection: the
 * constructor runs a handshake and receives the connection id, and each operation writes a
 * one-byte command code plus its arguments while holding the outputStream lock. Requests that
 * expect a reply take a ticket (requestSequence) or a receive sequence (requestCounter) under that
 * same lock. Replies are read by whichever waiting thread finds no reader active (pumpOrWait into
 * readCommand), which parks them in shared fields (pendingResult, incomingMessage with
 * incomingSequence, pendingMessage) for the owning thread to claim under the monitor of this.
 * Server-initiated commands such as close and temporary-destination messages are dispatched
 * straight from readCommand. IO failures close the connection and surface as JMSException.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelQueueConnection;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Session;

public class ServerConnection extends AbstractWireConnection implements
        ProtocolNames {
    /**
     * Shared by every connection in the JVM. Message ids are told apart per connection by pairing
     * idLow with idHigh, which sendMessage sets to this connection's id. Connections take ids from
     * it on several threads at once.
     */
    protected static final AtomicInteger nextMessageId = new AtomicInteger(1);
    /**
     * Tunnel that supplies both streams; close() closes it after the streams.
     */
    protected TunnelConnection owner;
    protected List sessions;
    protected List consumers;
    protected List tempDestinations;
    /**
     * Next id for a MessageEnumeration; createConsumer hands out the current value, starting at 0,
     * and increments it.
     */
    protected int consumerCounter;
    /**
     * True while one thread is inside readCommand through pumpOrWait; other threads wait rather
     * than read the shared input stream at the same time.
     */
    protected boolean sending;
    /**
     * Sequence for receive requests, starting at 1 from initialize; readCommand reads a sequence
     * into incomingSequence, and waitForMessage gives the message to the thread whose request used
     * that number.
     */
    protected int requestCounter;
    protected String errorMessage;
    /**
     * Number of threads parked in wait() inside pumpOrWait; notifyWaiters uses it to choose notify
     * or notifyAll and then resets it to 0.
     */
    protected int waitingCount;
    /**
     * Command code last read by readCommand and not yet claimed, or -1; while it is above 0,
     * pumpOrWait only wakes waiters and readCommand refuses to read another command.
     */
    protected int pendingCommand;
    /**
     * Connection id assigned by the server in the handshake; a value of -1 there means the login
     * was refused.
     */
    protected int id;
    String remoteName;
    /**
     * Message pushed without a request sequence (any mode other than 1), picked up by
     * takePendingMessage; remoteName is read along with it.
     */
    protected MessageImpl pendingMessage;
    /**
     * Set when such a push has mode 3 and cleared on any other mode; takePendingMessage treats it
     * as ready even when pendingMessage is null.
     */
    protected boolean pendingFlag;
    public DorbevelQueueConnection queueConnection;
    protected DorbevelTopicConnection topicConnection;
    /**
     * Either the literal "Success" or a JMSException built by readCommand, waiting for
     * waitForResponse to claim it.
     */
    protected Object pendingResult;
    /**
     * Ticket of the next reply to be claimed; it is compared with the tickets handed out from
     * requestSequence, and both start at 0.
     */
    protected int resultSequence;
    protected int requestSequence;
    protected String clientId;
    private MessageImpl incomingMessage;
    /**
     * Sequence of the held incomingMessage, or -1 when none is held; readCommand throws
     * InternalError if a second one arrives before the first is claimed.
     */
    private int incomingSequence;

    public int getId() {
        return this.id;
    }

    public void close() {
        // Only the first call acts; later calls, including those after an IO failure already
        // closed the connection, return at once.
        if (this.active) {
            this.active = false;
            if (JmsServer.debug) {
                System.out.println(new StringBuffer()
                        .append("JMS: CLIENT: Closing ").append(this.id)
                        .toString());
            }
            try {
                // Holding the output lock keeps the close byte from landing inside another
                // thread's half-written command.
                synchronized (this.outputStream) {
                    try {
                        // Code 64 is also the close code that readCommand accepts from the server.
                        this.outputStream.write(64);
                        this.outputStream.flush();
                        this.inputStream.close();
                        this.outputStream.close();
                    } finally {
                        if (JmsServer.debug) {
                            System.out.println(new StringBuffer()
                                    .append("JMS: CLIENT: Closing socket ")
                                    .append(this.id).toString());
                        }
                        // Runs in finally so the tunnel is closed even when writing or closing a
                        // stream fails; that IOException is then swallowed by the outer catch.
                        this.owner.close();
                        if (JmsServer.debug) {
                            System.out.println(new StringBuffer()
                                    .append("JMS: CLIENT: Closing socket ")
                                    .append(this.id).append(" done").toString());
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Holding this keeps out any thread reading in pumpOrWait, which holds the same monitor while
     * inside readCommand, so the browser's header reply can be read here directly from the stream.
     */
    public synchronized MessageEnumeration createConsumer(JmsQueueBrowser spec) throws JMSException {
        synchronized (this.outputStream) {
            try {
                int queueNameIndex = internString(spec.getQueue().getQueueName());
                // A missing selector goes on the wire as -1.
                int selectorIndex = -1;
                String selector = spec.getMessageSelector();
                if (selector != null) {
                    selectorIndex = internSymbol(selector);
                }
                this.outputStream.write(67);
                this.dataOutput.writeInt(selectorIndex);
                this.dataOutput.writeInt(queueNameIndex);
                this.outputStream.flush();
                MessageEnumeration consumer = new MessageEnumeration(
                        spec, this.consumerCounter++);
                consumer.readHeader(this.inputStream,
                        this.dataInput);
                return consumer;
            } catch (IOException e) {
                throw new JMSException("Disconnected");
            }
        }
    }

    public MessageImpl receive(String destinationName,
            AbstractJmsSession session, String selector,
            long timeout, byte acknowledgeMode, boolean persistent) throws JMSException {
        if (JmsServer.debug) {
            System.out.println(new StringBuffer().append("JMS: CLIENT: Handler ").append(this.id)
                            .append(": Session ").append(session.sessionId)
                            .append(": Receive from '").append(destinationName)
                            .append("' with selector '").append(selector)
                            .append("', timeout ").append(timeout).toString());
        }
        // Only AUTO, CLIENT and DUPS_OK acknowledge are accepted, and AUTO is refused on a
        // transacted session.
        if ((acknowledgeMode != Session.AUTO_ACKNOWLEDGE) && (acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)
                && (acknowledgeMode != Session.DUPS_OK_ACKNOWLEDGE)) {
            throw new InternalError(new StringBuffer().append("Bad acknowledge mode: ").append(acknowledgeMode).toString());
        }
        if ((session.getTransacted())
                && (acknowledgeMode == Session.AUTO_ACKNOWLEDGE)) {
            throw new InternalError(new StringBuffer().append("Acknowledge mode was ").append("AUTO").toString());
        }
        try {
            int destinationIndex = internString(destinationName);
            int selectorIndex;
            if (selector == null) {
                selectorIndex = -1;
            } else {
                selectorIndex = internSymbol(selector);
            }
            int sequence;
            synchronized (this.outputStream) {
                // Code 77 asks for a persistent receive and 65 for a non-persistent one; the
                // acknowledge mode byte follows the timeout.
                this.outputStream.write(persistent ? 77
                        : 65);
                this.dataOutput.writeInt(destinationIndex);
                this.dataOutput.writeInt(session.sessionId);
                this.dataOutput.writeInt(selectorIndex);
                this.dataOutput.writeLong(timeout);
                this.outputStream.write(acknowledgeMode);
                this.outputStream.flush();
                // The sequence is taken under the same lock as the write, so sequence numbers
                // follow the order in which requests reach the stream.
                sequence = this.requestCounter++;
            }
            if (JmsServer.debug) {
                System.out.println(new StringBuffer().append("JMS: CLIENT: Handler ").append(this.id)
                                .append(": Session ").append(session.sessionId)
                                .append(": Receive from '").append(destinationName)
                                .append("' with selector '").append(selector)
                                .append("', timeout ").append(timeout)
                                .append(": Message request sent").toString());
            }
            // Blocks until readCommand stores a message whose sequence equals this request's and
            // then returns it; if the server's message decodes to null, null is returned.
            return waitForMessage(session, sequence);
        } catch (IOException e) {
            // An IO failure closes the whole connection, not just this receive.
            close();
            throw new JMSException("Disconnected");
        }
    }

    /**
     * Waits for the next reply to a request that expects a result. Replies are claimed in order:
     * each caller takes a ticket from requestSequence under the output lock, right after its
     * request, and accepts pendingResult only when resultSequence equals that ticket. Taking the
     * result frees the slot, advances resultSequence and wakes waiters.
     */
    protected void waitForResponse(int ticket) throws JMSException {
        // Each pass checks for the reply, pumps once, checks again, then drops the monitor and
        // yields so other threads can claim their own replies.
        while (true) {
            synchronized (this) {
                // Example: with two senders, A takes ticket 0 and B ticket 1; when a 74 reply
                // arrives only A matches resultSequence 0, after which resultSequence is 1 and the
                // next reply goes to B.
                for (int j = 0; j < 2; j++) {
                    if ((this.pendingResult != null)
                            && (this.resultSequence == ticket)) {
                        Object result = this.pendingResult;
                        this.pendingResult = null;
                        this.resultSequence += 1;
                        // Clearing pendingCommand lets the next pumpOrWait call read the following
                        // command.
                        this.pendingCommand = -1;
                        notifyWaiters();
                        // Identity test: readCommand stores the string literal "Success", and Java
                        // interns literals, so that exact reference means success; anything else
                        // is a JMSException to rethrow.
                        if (result != "Success") {
                            ((JMSException) result).fillInStackTrace();
                            throw ((JMSException) result);
                        }
                        return;
                    }
                    try {
                        if (j == 0) {
                            pumpOrWait();
                            continue;
                        }
                    } catch (InterruptedException e) {
                        throw new JMSException("Interrupted");
                    }
                }
            }
            Thread.yield();
        }
    }

    public void setClientID(String clientID) throws JMSException {
        if (JmsServer.debug) {
            System.out.println(new StringBuffer().append("JMS: CLIENT: Handler ").append(this.id)
                            .append(": setClientID: ").append(clientID)
                            .append(", previous client ID: ").append(this.clientId)
                            .toString());
        }
        // Checked before anything is written, so a second call sends nothing.
        if (this.clientId != null) {
            throw new javax.jms.IllegalStateException(
                    "Client identity has already been set, it is illegal to set it twice");
        }
        try {
            int ticket;
            synchronized (this.outputStream) {
                this.outputStream.write(72);
                this.dataOutput.writeUTF(clientID);
                this.outputStream.flush();
                ticket = this.requestSequence++;
            }
            waitForResponse(ticket);
            // Stored only after the server confirms; an error reply thrown by waitForResponse
            // leaves clientId null, so a later call is still allowed.
            this.clientId = clientID;
        } catch (IOException e) {
            close();
            throw new JMSException("Disconnected");
        }
    }

    public void deleteDestination(String name) throws JMSException {
        try {
            int nameIndex = internString(name);
            synchronized (this.outputStream) {
                // Sent without a ticket, so this method waits for no reply from the server.
                this.outputStream.write(66);
                this.dataOutput.writeInt(nameIndex);
                this.outputStream.flush();
            }
        } catch (IOException e) {
            close();
            throw new JMSException("Disconnected");
        }
    }

    /**
     * Returns the pushed message if one is waiting; otherwise pumps once and checks again,
     * returning null if nothing arrived in that one pump.
     */
    public MessageImpl takePendingMessage() throws JMSException, InterruptedException {
        MessageImpl message = null;
        for (int i = 0; i < 2; i++) {
            if ((this.pendingMessage == null) && (!this.pendingFlag)) {
                if (i == 0) {
                    pumpOrWait();
                }
            } else {
                message = this.pendingMessage;
                this.pendingMessage = null;
                return message;
            }
        }
        return message;
    }

    public void closeSession(AbstractJmsSession session) throws JMSException {
        if (JmsServer.debug) {
            System.out.println(new StringBuffer().append("JMS: CLIENT: Handler ").append(this.id)
                            .append(": Session ").append(session.sessionId)
                            .append(": Close").append(": Notifying server").toString());
        }
        try {
            synchronized (this.outputStream) {
                this.outputStream.write(80);
                this.dataOutput.writeInt(session.sessionId);
                this.outputStream.flush();
                if (JmsServer.debug) {
                    System.out.println(new StringBuffer()
                            .append("JMS: CLIENT: Handler ").append(this.id)
                            .append(": Session ")
                            .append(session.sessionId)
                            .append(": Close").append(": Notifying server done")
                            .toString());
                }
            }
        } catch (IOException e) {
            close();
            throw new JMSException(new StringBuffer().append("IO Error: ")
                    .append(e.getMessage()).toString());
        }
    }

    private final MessageImpl waitForMessage(AbstractJmsSession session, int sequence)
            throws JMSException {
        try {
            // The loop ends only by claiming the message, by interruption, or when the connection
            // becomes inactive, which throws Disconnected.
            while (this.active) {
                synchronized (this) {
                    if (JmsServer.debug) {
                        System.out.println(new StringBuffer()
                                .append("Is ").append(this.incomingSequence)
                                .append(" == ").append(sequence).append("? (")
                                .append(this.waitingCount).append(" others waiting)").toString());
                    }
            if ((this.incomingSequence >= 0) &&
              (JmsServer.debug)) {
              System.out
                .println(new StringBuffer()
                .append("JMS: CLIENT: Handler ")
                .append(this.id).append(": Session ")
                .append(session.sessionId)
                .append(": Is ")
                .append(this.incomingSequence)
                .append(" mine? (").append(sequence)
                .append(')').toString());
            }
                    for (int i = 0; i < 2; i++) {
                        if (this.incomingSequence == sequence) {
                            // Resetting to -1 frees the single slot; readCommand throws
                            // InternalError if a mode 1 message arrives while a sequence is still
                            // held.
                            this.incomingSequence = -1;
                            MessageImpl message = this.incomingMessage;
                            this.incomingMessage = null;
                            // Clears the unclaimed command so that a later pumpOrWait reads again
                            // instead of only waking waiters.
                            this.pendingCommand = -1;
                            notifyWaiters();
                            return message;
                        }
                        if (i == 0) {
                            pumpOrWait();
                            continue;
                        }
                    }
                }
                Thread.yield();
            }
        } catch (InterruptedException e) {
            throw new JMSException("Interrupted");
        }
        throw new JMSException("Disconnected");
    }

    /**
     * Must run with this monitor held, as notify and notifyAll require; a single waiter gets
     * notify and more get notifyAll, and the count goes back to 0 because any woken thread that
     * waits again counts itself again.
     */
    protected void notifyWaiters() {
        if (this.waitingCount > 0) {
            if (this.waitingCount == 1) {
                notify();
                this.waitingCount = 0;
            } else {
                notifyAll();
                this.waitingCount = 0;
            }
        }
    }

    /**
     * Three cases: an unclaimed command is waiting, so wake the threads that may own it; no thread
     * is reading, so this one reads exactly one command and wakes the others afterwards; otherwise
     * another thread is reading, so wait for it to finish.
     */
    protected void pumpOrWait() throws JMSException, InterruptedException {
        if (this.pendingCommand > 0) {
            notifyWaiters();
        } else if (!this.sending) {
            this.sending = true;
            try {
                readCommand();
            } finally {
                this.sending = false;
                notifyWaiters();
            }
        } else {
            this.waitingCount += 1;
            wait();
        }
    }

    public void sendMessage(DorbevelDestination destination,
            MessageImpl message, boolean transacted)
            throws JMSException {
        // A loop rather than a single call: once the shared counter wraps past Integer.MAX_VALUE
        // it can return 0, which means no id yet, so that value is skipped; a message that already
        // has an id keeps it.
        while (message.idLow == 0) {
            message.idLow = nextMessageId.getAndIncrement();
        }
        if (JmsServer.debug) {
            System.out.println(new StringBuffer().append("Send: ")
                    .append(destination).append(", ")
                    .append(message).toString());
        }
        try {
            int ticket;
            synchronized (this.outputStream) {
                int destinationType = destination.getDestinationType();
                int nameIndex = 0;
                // Types 1 and 2 are named destinations and go on the wire as an interned name
                // index; any other type must be a ConnectionDestination and goes as a connection
                // id plus a session id.
                if ((destinationType == 1) || (destinationType == 2)) {
                    nameIndex = internString(destination
                            .getDestinationName());
                }
                this.outputStream.write(message.getMessageType());
                this.outputStream.write(destinationType);
                if ((destinationType == 1) || (destinationType == 2)) {
                    this.dataOutput.writeInt(nameIndex);
                } else {
                    ConnectionDestination connectionDestination = (ConnectionDestination) destination;
                    this.dataOutput.writeLong(connectionDestination
                            .getConnectionId());
                    this.dataOutput.writeInt(connectionDestination
                            .getSessionId());
                }
                // Stamped just before the properties are written, so the sent message carries this
                // connection's id; readCommand rejects incoming messages whose idHigh is 0.
                message.idHigh = this.id;
                message.writeProperties(this.outputStream,
                        this.dataOutput);
                this.outputStream.flush();
                // The ticket is taken under the same lock as the write, so tickets follow the
                // order in which requests reach the server.
                ticket = this.requestSequence++;
            }
            if (JmsServer.debug) {
                System.out.println(new StringBuffer().append("JMS: CLIENT: Handler ").append(this.id)
                        .append(": Waiting for message send receipt for ")
                        .append(message.idLow).toString());
            }
            // Returns once the server's success reply for this ticket arrives, or rethrows its
            // error reply.
            waitForResponse(ticket);
            if (JmsServer.debug) {
                System.out.println(new StringBuffer().append("JMS: CLIENT: Handler ").append(this.id)
                        .append(": Waiting for message send receipt for ")
                        .append(message.idLow).append(" done")
                        .toString());
            }
        } catch (IOException e) {
            close();
            throw new JMSException("Disconnected");
        }
    }

    public void readCommand() throws JMSException {
        // Must not be entered while a command is unclaimed; pumpOrWait calls it only when
        // pendingCommand is not above 0.
        if (this.pendingCommand > 0) {
            throw new InternalError(new StringBuffer()
                    .append("Called with unhandled command: ")
                    .append(ProtocolNames.names[this.pendingCommand])
                    .toString());
        }
        try {
            int command = this.inputStream.read();
            if ((command >= 0) && (JmsServer.debug)) {
                System.out.println(new StringBuffer()
                        .append("JMS: CLIENT: Handler ").append(this.id)
                        .append(": Received command: ")
                        .append(ProtocolNames.names[command]).toString());
            }
            // At end of stream, disconnectWithError closes the connection, notifies listeners and
            // always throws, so the code below never sees -1.
            if (command < 0) {
                disconnectWithError(null);
            }
            // This stays set for commands whose data waits to be claimed (messages and the 73 and
            // 74 replies); the cases that finish here reset it to -1 themselves.
            this.pendingCommand = command;
            // Commands 1 to 7 carry an incoming message of that type
            if ((command >= 1) && (command <= 7)) {
                if (JmsServer.debug) {
                    System.out.println(new StringBuffer()
                            .append("Receiving message: ").append(command).toString());
                }
                // Mode 1 answers a receive request and carries its sequence; mode 3 and the other
                // modes are pushed deliveries that also carry a name, read into remoteName.
                int mode = this.inputStream.read();
                if (mode == 1) {
                    if (this.incomingSequence != -1) {
                        throw new InternalError("incoming message was already set");
                    }
                    this.incomingSequence = this.dataInput.readInt();
                    this.incomingMessage = MessageImpl.readMessage(command, this.inputStream, this.dataInput);
                    if ((this.incomingMessage != null) && (this.incomingMessage.idHigh == 0L)) {
                        throw new InternalError("Sender was 0");
                    }
                } else {
                    boolean pending = false;
                    if (mode == 3) {
                        pending = true;
                    }
                    this.pendingFlag = pending;
                    this.remoteName = this.dataInput.readUTF();
                    this.pendingMessage = MessageImpl.readMessage(command, this.inputStream, this.dataInput);
                }
                if (JmsServer.debug) {
                    System.out.println(new StringBuffer()
                            .append("Handled incoming: ").append(this.incomingMessage)
                            .append(", ").append(this.incomingSequence).toString());
                }
                return;
            }
            switch (command) {
            // Close from the server side: closes both JMS connections, and their close closes this
            // connection.
            case 64:
                this.pendingCommand = -1;
                if (this.queueConnection != null) {
                    this.queueConnection.close();
                }
                if (this.topicConnection != null) {
                    this.topicConnection.close();
                }
                break;
            case 70:
                this.pendingCommand = -1;
                break;
            // Error reply: the type byte picks the exception class (1 invalid destination, 2
            // invalid client id, 3 illegal state, anything else a plain JMSException), and its
            // text follows as UTF.
            case 73: {
                int errorType = this.inputStream.read();
                if (errorType == 1) {
                    this.pendingResult = new InvalidDestinationException(this.dataInput.readUTF());
                    break;
                }
                if (errorType == 3) {
                    this.pendingResult = new javax.jms.IllegalStateException(this.dataInput.readUTF());
                    break;
                }
                if (errorType == 2) {
                    this.pendingResult = new InvalidClientIDException(this.dataInput.readUTF());
                    break;
                }
                this.pendingResult = new JMSException(this.dataInput.readUTF());
                break;
            }
            case 74:
                // Success reply for the oldest outstanding ticket; waitForResponse checks for this
                // exact string reference.
                this.pendingResult = "Success";
                break;
            case 78:
            // Messages for temporary destinations carry a target id and then the message with its
            // own type byte; 78 goes to the queue connection and 79 to the topic connection, and
            // each is dropped if that connection is null.
            case 79: {
                this.pendingCommand = -1;
                int targetId = this.dataInput.readInt();
                MessageImpl message = MessageImpl.readMessage(this.inputStream.read(), this.inputStream, this.dataInput);
                if (command == 78) {
                    if (this.queueConnection != null) {
                        this.queueConnection.sendToTemporaryQueue(targetId, message);
                    }
                    break;
                }
                if (this.topicConnection != null) {
                    this.topicConnection.handleTemporaryMessage(targetId, message);
                }
                break;
            }
            default:
                if (!(JmsServer.debug))
                    break;
                System.out.println(new StringBuffer()
                        .append("Unknown command: ").append(command).toString());
                break;
            }
        } catch (IOException e) {
            // An IO error after close throws Disconnected. While active, it closes the connection,
            // notifies listeners and throws.
            if (this.active) {
              this.errorMessage = "IO Error: " + e;
              disconnectWithError(e);
            }
            throw new JMSException("Disconnected");
            }
    }

    private final void disconnectWithError(Exception cause) throws JMSException {
        // Closes before notifying, so listeners see an inactive connection; the same exception
        // goes to both listeners and is then thrown to the caller.
        close();
        JMSException exception = new JMSException(
                "Disconnected from server");
        if (cause != null) {
            exception.setLinkedException(cause);
        }
        if ((this.queueConnection != null) && (this.queueConnection.getExceptionListener() != null)) {
            this.queueConnection.getExceptionListener().onException(
                    exception);
        }
        if ((this.topicConnection != null) && (this.topicConnection.getExceptionListener() != null)) {
            this.topicConnection.getExceptionListener().onException(
                    exception);
        }
        throw exception;
    }

    /**
     * Holds this, and outputStream while writing. The batch is read directly from the input stream
     * in the calling thread.
     */
    public synchronized void recoverConsumer(MessageEnumeration consumer)
            throws JMSException {
        try {
            synchronized (this.outputStream) {
                this.outputStream.write(69);
                this.dataOutput.writeInt(consumer.getSessionId());
                this.outputStream.flush();
            }
            // Reading the batch here works only because this monitor is held, which keeps any
            // pumpOrWait reader out of readCommand while the reply is consumed.
            consumer.readBatch(this.inputStream, this.dataInput);
        } catch (IOException e) {
            close();
            throw new JMSException("Disconnected");
        }
    }

    public void removeDurableSubscriber(String name) throws JMSException {
        int ticket;
        synchronized (this.outputStream) {
            try {
                this.outputStream.write(71);
                this.dataOutput.writeUTF(name);
                this.outputStream.flush();
                ticket = this.requestSequence++;
            } catch (IOException e) {
                close();
                throw new JMSException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString());
            }
        }
        // Waits outside the output lock, so other threads can keep writing requests while this one
        // waits.
        waitForResponse(ticket);
    }

    public String toString() {
        return new StringBuffer().append("ServerConnection ").append(this.id)
                .append('/').append(this.owner).toString();
    }

    public void endTransaction(MessageImpl[] messages, int from, int to,
            boolean commit) throws JMSException {
        try {
            synchronized (this.outputStream) {
                // Writes one code 70 record per message in messages[from..to): sender id (idHigh,
                // as a long), message id (idLow) and the commit flag, all under one lock and one
                // flush. When from equals to nothing is written, but the stream is still flushed,
                // and no reply is awaited.
                for (int i = from; i < to; i++) {
                    this.outputStream.write(70);
                    if (commit) {
                        if (JmsServer.debug) {
                            System.out.println(new StringBuffer()
                                    .append("JMS: CLIENT: Handler ")
                                    .append(this.id)
                                    .append(": Committing message ")
                                    .append(messages[i].idLow)
                                    .append(" from ")
                                    .append(messages[i].idHigh)
                                    .toString());
                        } else if (JmsServer.debug) {
                            System.out.println(new StringBuffer()
                                    .append("JMS: CLIENT: Handler ")
                                    .append(this.id)
                                    .append(": Rolling back message ")
                                    .append(messages[i].idLow)
                                    .append(" from ")
                                    .append(messages[i].idHigh)
                                    .toString());
                        }
                    }
                    if (JmsServer.debug) {
                        System.out.println(new StringBuffer()
                                .append("Sender: ")
                                .append(messages[i].idHigh)
                                .toString());
                    }
                    if (JmsServer.debug) {
                        System.out.println(new StringBuffer().append("ID: ")
                                .append(messages[i].idLow)
                                .toString());
                    }
                    this.dataOutput.writeLong(messages[i].idHigh);
                    this.dataOutput.writeInt(messages[i].idLow);
                    this.dataOutput.writeBoolean(commit);
                }
                this.outputStream.flush();
            }
        } catch (IOException e) {
            close();
            throw new JMSException(new StringBuffer()
                    .append("IO Error: ").append(e.getMessage())
                    .toString());
        }
    }

    public void createDurableSubscription(String name, String topicName, boolean noLocal,
            MessageSelector selector) throws JMSException {
        try {
            synchronized (this.outputStream) {
                // The selector is interned inside the output lock here; a missing selector goes as
                // -1.
                int selectorIndex = selector == null ? -1
                        : internSymbol(selector.getSelector());
                this.outputStream.write(75);
                this.dataOutput.writeUTF(name);
                this.dataOutput.writeUTF(topicName);
                this.dataOutput.writeBoolean(noLocal);
                this.dataOutput.writeInt(selectorIndex);
                this.outputStream.flush();
            }
        } catch (IOException e) {
            close();
            throw new JMSException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString());
        }
    }

    public void unsubscribeDurable(String name) throws JMSException {
        try {
            int ticket;
            synchronized (this.outputStream) {
                this.outputStream.write(76);
                this.dataOutput.writeUTF(name);
                this.outputStream.flush();
                ticket = this.requestSequence++;
            }
            waitForResponse(ticket);
        } catch (IOException e) {
            close();
            throw new JMSException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString());
        }
    }

    public void closeDurableSubscriber(String name) throws JMSException {
        try {
            synchronized (this.outputStream) {
                if (JmsServer.debug) {
                    System.out.println(new StringBuffer()
                            .append("JMS: CLIENT: ")
                            .append("Writing durable subscriber closed: ")
                            .append(name).toString());
                }
                this.outputStream.write(81);
                this.dataOutput.writeUTF(name);
                this.outputStream.flush();
            }
        } catch (IOException e) {
            close();
            throw new JMSException(new StringBuffer().append("IO Error: ").append(e.getMessage()).toString());
        }
    }

    private final void initialize() {
        // Called from the constructor before the handshake; incomingSequence starts at -1 (no held
        // message) and requestCounter at 1, while requestSequence and resultSequence stay 0 so the
        // first ticket matches the first reply.
        this.sessions = new ArrayList();
        this.consumers = new ArrayList();
        this.tempDestinations = new ArrayList();
        this.sending = false;
        this.requestCounter = 1;
        this.incomingSequence = -1;
    }

    public ServerConnection(TunnelConnection connection, String username, String password)
            throws IOException, JMSException {
        super(new BufferedStream(connection.getInputStream()),
                new BufferedOutputStream(connection
                        .getOutputStream()));
        initialize();
        this.owner = connection;
        // Handshake: marker byte, protocol version, then credentials
        this.dataOutput.write(163);
        this.dataOutput.writeShort(3);
        this.dataOutput.writeShort(1);
        if (username == null) {
           close();
           throw new IOException("No username specified");
        }
        if (password == null) {
           close();
           throw new IOException("No password specified");
        }
        this.dataOutput.writeUTF(username);
        this.dataOutput.writeUTF(password);
        this.outputStream.flush();
        // The server must answer with the same 163 marker; -1 means the stream ended before any
        // reply.
        int marker = this.dataInput.read();
        if (marker != 163) {
           close();
           if (marker == -1)
           throw new IOException("Disconnected");
           throw new IOException("Not an Orion-JMS server");
        }
        // Only the first short, the protocol version, is checked and must be 3; the second short
        // is read and ignored.
        int version = this.dataInput.readShort();
        this.dataInput.readShort();
        if (version != 3) {
           close();
           throw new IOException(
           "Orion-JMS protocol mismatch (client upgrade may be needed)");
        }
        // The server's id for this connection, later stamped into idHigh of every sent message; -1
        // means the credentials were refused, and a reason string follows.
        this.id = this.dataInput.readInt();
        if (JmsServer.debug) {
           System.out.println(new StringBuffer()
           .append("JMS: CLIENT: Handler ").append(this.id)
           .append(" connected").toString());
        }
        if (this.id == -1) {
           String reason = this.dataInput.readUTF();
           close();
           throw new JMSSecurityException(
                new StringBuffer()
           .append("Invalid username/password (")
           .append(username)
           .append(") for ")
           .append(connection.getAddress())
           .append(':')
           .append(connection.getPort())
           .append(" (")
           .append(reason)
           .append(')').toString());
        }
    }
}
