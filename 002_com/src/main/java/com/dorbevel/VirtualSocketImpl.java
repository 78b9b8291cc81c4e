package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SocketImpl that does not use any TCP/IP connection, but opens an
 * in-memory pipe with the specified endpoint.
 */
public class VirtualSocketImpl extends SocketImpl {
    /**
     * The in-memory address space.
     */
    private static Map registry = new HashMap();

    private PipeInputStream inputPipe;
    private OutputStream outputPipe;

    /**
     * The other VirtualSocket that we're linked to.
     */
    private VirtualSocketImpl peer;

    /**
     * True if the socket was closed.
     */
    private boolean closed;

    /**
     * List of connecting sockets waiting to be accepted by a server.
     */
    private List pendingAccepts;

    /**
     * Connects to the specified InetAddress(virtual) and port.
     */
    public void connect(InetAddress address, int port) throws IOException {
        // The lookup happens under the registry lock. The hand-off happens outside it, and
        // awaitAccept() refuses the socket if the server has closed in between.
        VirtualSocketImpl server;
        synchronized (registry) {
            server = (VirtualSocketImpl) registry.get(new HostPort(address, port));
            if (server == null)
                throw new SocketException("Connection refused (no socket listening on that port)");
            // Address and port are set before the server sees this socket, so the accepting side
            // already finds them filled in.
            this.address = address;
            this.port = port;
        }
        // Blocks until the server links this socket or drops it. Throws SocketException if it
        // is dropped.
        server.awaitAccept(this);
    }

    public void connect(SocketAddress address, int timeout) throws IOException {}

    /**
     * Links the peer to this object and awaits the link-complete message.
     * Fails if the peer is closed before it gets linked.
     */
    public void awaitAccept(VirtualSocketImpl peer) throws IOException {
        // pendingAccepts exists only after bind(), so the target must be a bound socket.
        synchronized (pendingAccepts) {
            if (closed)
                throw new SocketException("Connection refused (socket closed)");
            pendingAccepts.add(peer);
            // Wakes a thread blocked in accept() on this list.
            pendingAccepts.notify();
        }

        try {
            // The wait is on the connector's own monitor; accept() and close() notify on that same
            // monitor.
            synchronized (peer) {
                while (true) {
                    // The loop re-checks after every wake-up, so a stray notify does not end the
                    // wait early.
                    if (peer.closed || peer.peer != null) break;
                    peer.wait();
                }
                // If the connector is both linked and closed, the link wins and the connect
                // succeeds.
                if (peer.peer != null) return;
            }
        } catch (InterruptedException ex) {
            synchronized (pendingAccepts) {
                pendingAccepts.remove(peer);
            }
            if (peer.peer != null) return;
        }

        // Reached when the connector was closed before linking or the wait was interrupted.
        throw new SocketException("Connection refused (socket closed)");
    }

    /**
     * Closes the socket.
     */
    public synchronized void close() throws IOException {
        // Repeated close calls do nothing.
        if (closed)
            return;
        // Set before the peer is closed, so the peer's own close() sees this side as closed and
        // does not call back.
        closed = true;

        // Only bound sockets have a positive localport. Each waiting connector is marked closed
        // and woken, so its awaitAccept() throws.
        if (localport > 0) {
            synchronized (registry) {
                registry.remove(new HostPort(address, localport));
            }
            synchronized (pendingAccepts) {
                pendingAccepts.notifyAll();
                while (!pendingAccepts.isEmpty()) {
                    VirtualSocketImpl s = (VirtualSocketImpl) pendingAccepts.remove(0);
                    synchronized (s) {
                        s.closed = true;
                        s.notify();
                    }
                }
            }
        }

        if (peer != null && !peer.closed) peer.close();

        if (inputPipe != null) inputPipe.close();
        if (outputPipe != null) outputPipe.close();
    }

    /**
     * Returns the InputStream.
     */
    public InputStream getInputStream() {
        return inputPipe;
    }

    /**
     * Nothing to create for an in-memory socket.
     */
    public void create(boolean stream) {}

    /**
     * Binds to the host and port.
     */
    public void bind(InetAddress host, int port) throws IOException {
        HostPort hp = new HostPort(InetAddress.getByName("0.0.0.0"), port);
        synchronized (registry) {
            if (registry.containsKey(hp))
                throw new SocketException("Address already in use");

            registry.put(hp, this);
            this.address = host;
            this.port = port;
            localport = port;
            // accept(), awaitAccept() and the server branch of close() all rely on this list, so
            // bind() must run first.
            pendingAccepts = new ArrayList();
        }
    }

    /**
     * Returns the OutputStream
     */
    public OutputStream getOutputStream() {
        return outputPipe;
    }

    /**
     * Returns available bytes in the receiver's queue.
     */
    public int available() throws IOException {
        if (inputPipe == null) return 0;
        return inputPipe.available();
    }

    /**
     * Awaits incoming connections.
     */
    public void accept(SocketImpl socket) throws IOException {
        // The accepted socket must be a VirtualSocketImpl, or a ClassCastException is thrown.
        VirtualSocketImpl client = (VirtualSocketImpl) socket;
        synchronized (pendingAccepts) {
            try {
                while (!closed) {
                    if (!pendingAccepts.isEmpty()) {
                        VirtualSocketImpl peer = (VirtualSocketImpl) pendingAccepts.remove(0);
                        // Both ends are linked while holding the connector's lock, then it is
                        // notified so its awaitAccept() returns.
                        synchronized (peer) {
                            // Each linkPeer() creates the pipe its own side writes to, giving one
                            // pipe per direction.
                            peer.linkPeer(client);
                            client.linkPeer(peer);
                            peer.notify();
                            return;
                        }
                    }
                    pendingAccepts.wait();
                }
            } catch (InterruptedException ex) {}

            throw new SocketException("Socket was closed");
        }
    }

    /**
     * Supports the SO_TIMEOUT option.
     */
    public Object getOption(int code) {
        // Returns the timeout as an Integer. Before linking there is no pipe and the result is null.
        if (code == SO_TIMEOUT && inputPipe != null) {
            return new Integer((int) inputPipe.getTimeout());
        }

        return null;
    }

    public void setOption(int code, Object param) {
        // Silently ignored before the socket is linked. param must be a Number.
        if (code == SO_TIMEOUT && inputPipe != null) {
            inputPipe.setTimeout(((Number) param).longValue());
            return;
        }
    }

    public void sendUrgentData(int data) {}

    /**
     * Nothing to do; the socket is registered when bound.
     */
    public void listen(int a) throws IOException {}

    /**
     * Sets the peer for this socket and opens up a connection.
     */
    public void linkPeer(VirtualSocketImpl peer) throws IOException {
        this.peer = peer;
        // This side owns the writing end, and the peer gets the matching reading end.
        PipeOutputStream pipe = new PipeOutputStream();
        outputPipe = pipe;
        peer.inputPipe = pipe.getInputStream();
    }

    public void connect(String host, int port) throws IOException {
        connect(InetAddress.getByName(host), port);
    }
}
