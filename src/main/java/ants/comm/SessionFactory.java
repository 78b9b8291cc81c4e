/*
 * Builds a Session from a key-value table taken from a file, a URL or the caller. Each overload
 * loads the class named under Context.PROVIDER_CLASS by reflection and creates it through its
 * no-argument constructor. It then calls open with the whole table before returning the session.
 * Reflection and I/O failures come back wrapped in SessionException.
 */
package ants.comm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class creates event sessions.
 */
public class SessionFactory {
	
    public static Session createSession(String fileName) throws SessionException {
		try {
			FileInputStream fin = new FileInputStream(fileName);
			Properties props = new Properties();
			try {
				props.load(fin);
			} finally {
				// Closing in finally frees the file handle even when load fails, and the file is
				// read fully before the session opens.
				fin.close();
			}
			
			// A missing ants.comm.class key passes null to forName, which throws
			// NullPointerException; a class that does not implement Session fails the cast with
			// ClassCastException. Neither is caught here.
			Session s = (Session) Class.forName((String) props.get(Context.PROVIDER_CLASS)).newInstance();
			s.open(props);
			return s;
		} catch (ClassNotFoundException e) {
			throw new SessionException(e);
		} catch (InstantiationException e) {
			throw new SessionException(e);
		} catch (IllegalAccessException e) {
			throw new SessionException(e);
		} catch (FileNotFoundException e) {
			throw new SessionException(e);
		} catch (IOException e) {
			throw new SessionException(e);
		}
    }
    
    public static Session createSession(URL url) throws SessionException {
		try {
			Properties props = new Properties();
			InputStream in = url.openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			
			Session s = (Session) Class.forName((String) props.get(Context.PROVIDER_CLASS)).newInstance();
			s.open(props);
			return s;
		} catch (ClassNotFoundException e) {
			throw new SessionException(e);
		} catch (InstantiationException e) {
			throw new SessionException(e);
		} catch (IllegalAccessException e) {
			throw new SessionException(e);
		} catch (IOException e) {
			throw new SessionException(e);
		}
    }
    
    public static Session createSession(Hashtable env) throws SessionException {
		try {
			Session s = (Session) Class.forName((String) env.get(Context.PROVIDER_CLASS)).newInstance();
			s.open(env);
			return s;
		} catch (ClassNotFoundException e) {
			throw new SessionException(e);
		} catch (InstantiationException e) {
			throw new SessionException(e);
		} catch (IllegalAccessException e) {
			throw new SessionException(e);
		}
    }
    
}
