package com.dorbevel;

import com.dorbevel.bytecode.codeshrinker.CodeShrinker;
import com.dorbevel.bytecode.codeshrinker.MissingDependencyException;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Arrays;

/**
 * Re-emits a Code attribute after the shrinker rewrites its bytecode and renames handler catch
 * types.
 */
public class ShrunkCodeAttribute
	extends NamedEntry
{
	private CodeShrinker shrinker;
	private ClassFileCodec classData;
	private MethodInfo method;
	private SerializedNode code;
	private Attribute[] extraAttributes;

	public ShrunkCodeAttribute(CodeShrinker shrinker,ClassFileCodec classData,MethodInfo method,SerializedNode code    )
	{
		super(CodeShrinker.CODE_NAME);
		this.classData=classData;
		this.method=method;
		this.code=code;
		this.shrinker=shrinker;
	}

	public void setExtraAttributes(Attribute[] extraAttributes)
	{
		this.extraAttributes=extraAttributes;
	}

	/** Rewrite the code attribute */
	public void write(ClassFileCodec codec,ExpandingOutputStream os)
		throws IOException
	{
		System.out.println("Method: "+((OwnedMethodInfo)method).owner+"."+method);
		os.writeShort(codec.addUtf8(getAttributeName()));
		// The length is unknown until the body is written, so a placeholder is written here and
		// patched at the end.
		int sizePos=os.getPosition();
		os.writeInt(0); // Dummy

		os.writeShort(code.getNameIndex());
		os.writeShort(code.getAccessFlags());

		os.writeInt(code.getName().getLength());
		try
		{
			// A rewrite failure is only printed; the code bytes are still written.
			shrinker.rewriteCode(classData,codec,code.getName(),false);
		}
		catch(MissingDependencyException e)
		{
			e.printStackTrace();
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		os.write(code.getName().data,((ByteString)code.getName()).offset,code.getName().getLength());

		ExceptionHandler[] handlers=code.getExceptionEntries();

		if(handlers!=null)
		{
			for(int i=0;i<handlers.length;i++)
			{
				try
				{
					// Catch-all handlers have no type and stay as they are; a failure to require
					// or rename a class also leaves the handler unchanged.
					if(handlers[i].getCatchType()!=null)
					{
						ByteString ns;

						ns=shrinker.newClassName(shrinker.requireClass("Was part of the throws signature of a dynamically invoked method",method,true,handlers[i].getCatchType()));

						// Replaces the handler in the array, which is then written as the
						// exception table.
						handlers[i]=new ExceptionHandler(handlers[i].getStartPc(),handlers[i].getEndPc(),handlers[i].getHandlerPc(),ns);
					}
				}
				catch(MissingDependencyException e)
                                {
				    e.printStackTrace();
                                }
				catch(ClassNotFoundException e)
                                {
				    e.printStackTrace();
                                }

			}
			CodeAttributeWriter.writeExceptionTable(codec,Arrays.asList(handlers),os);
		}	else
		    os.writeShort(0);

		// With no extra attributes, a zero attribute count is written.
		if(extraAttributes==null)
		    os.writeShort(0);
		else
		{
		    try
		    {
			ClassFile.writeAttributes(codec,extraAttributes,extraAttributes.length,os);
		    }
		    catch(CompilationException e)
                    {
			e.printStackTrace();
                    }
		}

		// Now rewrite the correct size of this attribute
		int endPos=os.getPosition();
		os.setPosition(sizePos);
		os.writeInt(endPos-(sizePos+4));
		os.setPosition(endPos);
	}
}
