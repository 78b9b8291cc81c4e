/*
 * JUnit 3 tests run against whichever Session SessionFactory builds from test.properties, plus one
 * offline check of JSDTParser. setUp opens a fresh connection before each test; if that fails, the
 * error is printed and conn stays null. The event tests subscribe listeners with model tables,
 * publish matching tables, and sleep four seconds to let delivery finish. They then check what
 * each listener received.
 */
package ants.comm.tests;

import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;
import ants.util.JSDTParser;

import java.util.Hashtable;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class SimpleTest extends TestCase{
    protected Session conn;

    public SimpleTest(String name) {
        super(name);
    }
    static Class loadClass (String className) { 
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
    protected void setUp() {
		try {
		    conn = SessionFactory.createSession("test.properties");
		} catch (SessionException se) {
		    se.getException().printStackTrace();
		    
		}
    }
    static Class suiteClass;
    public static Test suite() {
	// The test class is loaded by name once and cached in suiteClass for later calls.
	return new TestSuite((suiteClass!=null)?suiteClass:(suiteClass = loadClass("ants.comm.tests.SimpleTest")));
    }
    public void testEvents() throws Exception {
		Counter c3 = new Counter();
		Counter c4 = new Counter();
		Hashtable sub2 = new Hashtable();
		sub2.put("arg1","ramona");
		conn.addRemoteEventListener(c4,sub2);
		
		Hashtable sub1 = new Hashtable();
		sub1.put("arg1","oskar");		
		conn.addRemoteEventListener(c3,sub1);
		
		Hashtable ev2 = new Hashtable();
		ev2.put("arg1","oskar");
		Hashtable ev1 = new Hashtable();
		ev1.put("arg1","ramona");
		
		// Each counter subscribed only to its own arg1 value, so c3 must see exactly the 100
		// "oskar" events and c4 the 200 "ramona" ones.
		for (int i=0;i<100;i++) {conn.send(ev2);}
		for (int i=0;i<200;i++) {conn.send(ev1);}
		Thread.currentThread().sleep(4000);
		
		Assert.assertEquals(100,c3.getCnt());
		Assert.assertEquals(200,c4.getCnt());
	}
	
	/**
	 * Test the JSDT parser on a simple example. 
	 * @throws Exception
	 */
	public void testJSDTParser() throws Exception {
		Hashtable newh = new Hashtable();
		newh.put("k1","v1");
		newh.put("k2","v2");
		// The selector lists its keys in another order than newh and must still yield an equal
		// table; newh3 checks that getSubs output parses back to that same table.
		Hashtable newh2 = JSDTParser.getEvt("k2 = v2 AND k1 = v1");
		Hashtable newh3 = JSDTParser.getEvt(JSDTParser.getSubs(newh));
				
		
		
		Assert.assertEquals(newh,newh2);
		Assert.assertEquals(newh2,newh3);
	}
	public void testObjEvents() throws Exception {
		ObjectReceiver r = new ObjectReceiver();
		Hashtable events = new Hashtable();
		events.put("arg1","value1");
		conn.addRemoteEventListener(r,events);
		
		JavaObject o = new JavaObject("MSG");
		Hashtable msg = new Hashtable();
		msg.put("arg1","value1");
		conn.sendObj(msg,o);
		
		Thread.currentThread().sleep(4000);
		
		JavaObject gotOb = (JavaObject)r.getObj();
		Assert.assertEquals("OBJECT ARRIVED OK",o.getName(),gotOb.getName());

				
	}
}
