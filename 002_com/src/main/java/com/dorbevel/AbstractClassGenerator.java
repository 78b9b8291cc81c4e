/*
 * Generates code for a target class from its public instance methods. Each distinct
 * name-and-parameter signature goes to the subclass's generateMethod, and the MethodGenerator
 * objects it returns are kept in order. appendParts then concatenates their buffers into the
 * shared code buffer, so collectMethods must run first. Static counters supply name suffixes and
 * ids that keep rising across every instance.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Base for generators that build code from the public methods of a target class.
 */
public abstract class AbstractClassGenerator implements BufferedSource
{

	/**
	 * Shared by all generators; each nextNameIndex call returns the current value and adds one, so
	 * suffixes run 0, 1, 2 and so on.
	 */
	private static int nameCounter = 0;
	
	private static int idCounter = 0;

	public static int nextNameIndex()
	{
		return nameCounter++;
	}
	
	protected List seenMethods = new ArrayList();
	protected List generators = new ArrayList();

	protected ByteString code = new ByteString(4000);

	public abstract MethodGenerator generateMethod(Method wm) throws CompilationException;

	protected void collectMethods() throws CompilationException
	{

		// Iterate over all Methods

		Method[] methods = targetClass.getMethods();

		for (int i = 0; i < methods.length; ++i)
		{
			// getMethods also returns public static methods, and no code is generated for them.
			if (Modifier.isStatic(methods[i].getModifiers()))
				continue;

			if (methods[i].getName().equals("<clinit>"))
				continue;

			// Generate code only for the first method with a given name and parameter types

			boolean seen = false;
			// Linear scan of earlier methods. A method whose name and parameter type list match
			// one already kept is skipped, so for redeclared signatures only the first that
			// getMethods returns is used.
			for (int j = 0; j < seenMethods.size(); ++j)
			{
				Method m = (Method) seenMethods.get(j);

				if (m.getName().equals(methods[i].getName()))
				{
					if (Arrays.asList(m.getParameterTypes()).equals(Arrays.asList(methods[i].getParameterTypes())))
					{
						seen = true;
						break;
					}
				}
			}
			if (!seen)
			{
				// The signature is recorded before generation, so a method for which
				// generateMethod returns null still counts as seen and is not tried again.
				seenMethods.add(methods[i]);

				MethodGenerator mg = generateMethod(methods[i]);
				
				if(mg!=null)
				{
					generators.add(mg);
				}

			}
		}
	}

	/**
	 * The target class we're generating a class for
	 */
	protected Class targetClass;
	protected String className;
	

	public AbstractClassGenerator(String suffix, Class targetClass)
	{
		this(suffix,targetClass,true);
	}
	
	public AbstractClassGenerator(String suffix, Class targetClass,boolean makeUnique)
	{

		this.targetClass = targetClass;

		String name = targetClass.getName();
		int lastDot = name.lastIndexOf('.');
		if (lastDot >= 0)
			name = name.substring(lastDot + 1);

		if (makeUnique)
		{
			// For target com.x.Foo, suffix "Stub" and a counter of 0, this gives "Foo_Stub0".
			className = name + '_' + suffix + nextNameIndex();
		}
		else
		{
			className = name;
		}
	}

	public abstract void generateClass() throws CompilationException;

	protected void appendParts()
	{
		for (int i = 0; i < generators.size(); ++i)
		{
			MethodGenerator mg = (MethodGenerator) generators.get(i);
			// Buffers are appended in the order collectMethods added the generators; with no
			// generators the code buffer is left unchanged.
			code.append8(mg.getBuffer());
		}
	}

	public String getName5()
	{
		return className;
	}

	public static int nextId()
	{
		return idCounter++;
	}
	
	public ByteString getBuffer()
	{
		return code;
	}

}
