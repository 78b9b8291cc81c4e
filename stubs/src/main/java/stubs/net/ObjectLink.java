/*
 * Stand-in support code, not from any product: one TCP link that carries serialized messages
 * (Object arrays) both ways. The Elvin and JSDT replacements in stubs/ use it for their clients,
 * the Elvin router and the JSDT session server.
 */
package stubs.net;

import java.io.BufferedOutputStream;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Messages are queued and written by a writer thread, and read by a reader thread that hands each
 * one to the handler in arrival order. close() sends what is queued, ends the output and waits
 * until the peer has ended its own, so that nothing sent before is lost; what arrives meanwhile is
 * dropped.
 */
public class ObjectLink {

	public interface Handler {
		void received(ObjectLink link, Object[] message);

		void closed(ObjectLink link);
	}

	private static final Object[] END = new Object[0];

	private final Socket socket;
	private final ObjectOutputStream out;
	private final Handler handler;
	private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	private final Thread reader;
	private volatile IOException failure;
	private volatile boolean ended;

	public ObjectLink(Socket socket, Handler handler) throws IOException {
		this.socket = socket;
		this.handler = handler;
		socket.setTcpNoDelay(true);
		out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.flush();
		reader = new Thread("link reader " + socket) {
			public void run() {
				read();
			}
		};
		reader.setDaemon(true);
		Thread writer = new Thread("link writer " + socket) {
			public void run() {
				write();
			}
		};
		writer.setDaemon(true);
		writer.start();
		reader.start();
	}

	public void send(Object... message) throws IOException {
		if (failure != null)
			throw failure;
		if (ended)
			throw new IOException("link closed");
		queue.add(message);
	}

	public void close() {
		end();
		try {
			reader.join(10000);
			socket.close();
		} catch (Exception e) {
		}
	}

	private synchronized void end() {
		if (!ended) {
			ended = true;
			queue.add(END);
		}
	}

	private void read() {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				Object[] message;
				try {
					message = (Object[]) in.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				if (ended)
					continue;
				try {
					handler.received(this, message);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			if (failure == null)
				failure = e;
		}
		handler.closed(this);
		end();
	}

	private void write() {
		try {
			while (true) {
				Object[] message = queue.take();
				if (message == END)
					break;
				out.writeObject(message);
				out.reset();
				if (queue.isEmpty())
					out.flush();
			}
			out.flush();
			socket.shutdownOutput();
			reader.join();
		} catch (IOException e) {
			failure = e;
		} catch (InterruptedException e) {
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
