/*
 * Deserializes objects while resolving every class and dynamic-proxy interface named in the stream
 * through the class loader given at construction, so objects whose classes are visible only to
 * that loader can be read back.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

public class ClassLoaderObjectInputStream extends ObjectInputStream
{
	private ClassLoader classLoader;
	public ClassLoader getClassLoader2()
	{
		return classLoader;
	}
	public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader)
	throws IOException
	{
		super(in);
		this.classLoader=loader;
	}
	protected Class resolveProxyClass(String[] interfaces)
	throws ClassNotFoundException
	{
		Class[] classes=new Class[interfaces.length];
		for (int i=0;i<classes.length;i++)
			classes[i]=Class.forName(interfaces[i],true,getClassLoader2());
		return Proxy.getProxyClass(getClassLoader2(),classes);
	}
	public Class resolveClass(ObjectStreamClass a) throws IOException, ClassNotFoundException
    {
    	// Classes are initialized as they are resolved.
    	return Class.forName(a.getName(),true,getClassLoader2());
	}
}
