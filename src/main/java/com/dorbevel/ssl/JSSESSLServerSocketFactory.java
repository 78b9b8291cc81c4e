/*
 * Creates listening SSL server sockets by one of two routes, chosen from the ssl properties. If a
 * "provider" class name is given and no provider is registered under that name, the class is
 * loaded by reflection and added to Security first. Any provider other than the one named in the
 * branch test uses the JVM's default SSLServerSocketFactory and ignores the keystore bytes. With
 * no provider, or with that one, an SSLContext is built from the in-memory keystore and its
 * password. Reflection and checked security failures are rethrown as IOException carrying the
 * cause's message.
 */
package com.dorbevel.ssl;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.SSLServerSocket;

public class JSSESSLServerSocketFactory implements SSLServerSocketFactory {
	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress bindAddress, Properties sslProperties,
			Properties allProperties, byte[] keystore) throws IOException {
		// A null property set is treated as empty, so every lookup below falls back to its default
		// or to null.
		if (sslProperties == null)
			sslProperties = new Properties();
		String providerName = sslProperties.getProperty("provider");
		if ((providerName != null) && (Security.getProvider(providerName) == null)) {
			try {
				// Needs a public no-argument constructor; a class that is not a Provider fails the
				// cast and is reported through the ClassCastException branch.
				Provider newProvider = (Provider) (Class
						.forName(providerName).newInstance());
				Security.addProvider(newProvider);
			} catch (InstantiationException ie) {
				throw new IOException("Unable to instantiate provider " + providerName);
			} catch (IllegalAccessException iae) {
				throw new IOException("Unable to instantiate provider " + providerName
						+ " (IllegalAccessException)");
			} catch (ClassNotFoundException cnf) {
				throw new IOException("Provider " + providerName + " not foud");
			} catch (ClassCastException cce) {
				throw new IOException("Class " + providerName
						+ " is not an instance of java.security.Provider");
			}
		}
		if (providerName != null
				&& !providerName.equals("com.sun.net.ssl.internal.ssl.Provider")) {
			javax.net.ssl.SSLServerSocketFactory factory = (javax.net.ssl.SSLServerSocketFactory) javax.net.ssl.SSLServerSocketFactory
					.getDefault();
			SSLServerSocket serversocket = (SSLServerSocket) factory
					.createServerSocket(port, backlog, bindAddress);
			serversocket.setEnableSessionCreation(true);
			// Only the value "true", in any letter case, turns on client authentication; a missing
			// or other value leaves it off.
			serversocket.setNeedClientAuth("true".equalsIgnoreCase(sslProperties
					.getProperty("needs-client-auth")));
			// accept() on this socket throws SocketTimeoutException after 15 seconds without a
			// connection; the keystore route sets no such timeout.
			serversocket.setSoTimeout(15000);
			return serversocket;
		} else {
			// Keystore bytes are required only on this route, because the key managers are built
			// from them.
			if (keystore == null)
				throw new IOException("No keystore specified");
			KeyManagerFactory keyManagerFactory = null;
			try {
				// Protocol, key manager algorithm and keystore type have defaults, but the
				// password does not, and its absence fails before any security object is created.
				String protocol = sslProperties.getProperty("protocol", "TLS");
				String algorithm = sslProperties.getProperty("algorithm",
						"SunX509");
				String keystoreType = sslProperties.getProperty("keyStore.type",
						"JKS");
				String sslstore = sslProperties.getProperty("keyStore.password");
				if (sslstore == null)
					throw new IOException("keyStore.password not set");

				SSLContext ssl = SSLContext.getInstance(protocol);
				keyManagerFactory = KeyManagerFactory
						.getInstance(algorithm);
				KeyStore ks = KeyStore.getInstance(keystoreType);
				// The same password both opens the keystore and recovers the private keys, so both
				// must share it.
				char password[] = sslstore.toCharArray();
				ks.load(new ByteArrayInputStream(keystore), password);
				keyManagerFactory.init(ks, password);

				// Null trust managers and a null random source make the context use the default
				// implementations for those parts.
				ssl.init(keyManagerFactory.getKeyManagers(), null, null);
				javax.net.ssl.SSLServerSocketFactory factory = ssl.getServerSocketFactory();
				SSLServerSocket serversocket = (SSLServerSocket) factory
						.createServerSocket(port, backlog, bindAddress);

				if ("true".equalsIgnoreCase(sslProperties
						.getProperty("needs-client-auth")))
					serversocket.setNeedClientAuth(true);

				serversocket.setEnableSessionCreation(true);
				return serversocket;
			} catch (NoSuchAlgorithmException nsa) {
				throw new IOException("No such algorithm: "
						+ nsa.getMessage());
			} catch (KeyStoreException kstoree) {
				throw new IOException(
						"Key-store error: " + kstoree.getMessage());
			} catch (UnrecoverableKeyException ukstoree) {
				throw new IOException("Unrecoverable key error: "
						+ ukstoree.getMessage());
			} catch (KeyManagementException kme) {
				throw new IOException("Key management error: "
						+ kme.getMessage());
			} catch (CertificateException ce) {
				throw new IOException("Certificate error: " + ce.getMessage());
			}
		}
	}
}
