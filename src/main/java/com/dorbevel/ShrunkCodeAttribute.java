/*
 * Writes a method's Code attribute after passing its bytecode through a CodeShrinker. The
 * attribute length is only known at the end. write therefore puts a placeholder first, then writes
 * max stack and locals, the code length and rewritten code, the exception table with catch types
 * renamed by the shrinker, and any extra attributes. Finally it seeks back to fill in the real
 * length. Extra attributes are included only if setExtraAttributes was called before write.
 */
package com.dorbevel;

import com.dorbevel.bytecode.codeshrinker.CodeShrinker;
import com.dorbevel.bytecode.codeshrinker.MissingDependencyException;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Arrays;

public class ShrunkCodeAttribute
	extends AttributeWriter
{
	private CodeShrinker shrinker;
	private ClassFileCodec classData;
	private MethodInfo method;
	private CodeAttribute code;
	private Emittable[] extraAttributes;

	public ShrunkCodeAttribute(CodeShrinker shrinker,ClassFileCodec classData,MethodInfo method,CodeAttribute code    )
	{
		super(CodeShrinker.CODE_NAME);
		this.classData=classData;
		this.method=method;
		this.code=code;
		this.shrinker=shrinker;
	}

	public void setExtraAttributes(Emittable[] extraAttributes)
	{
		this.extraAttributes=extraAttributes;
	}

	/** Rewrite the code attribute */
	public void write(ClassFileCodec codec,ByteWriter os)
		throws IOException
	{
		System.out.println("Method: "+((NamedTypedEntry)method).valueType+"."+method);
		os.writeShort(codec.addUtf8(name));
		int sizePos=os.getPosition();
		os.writeInt(0); // Dummy

		os.writeShort(code.maxStack);
		os.writeShort(code.maxLocals);

		// The code length is taken before rewriteCode runs, so the rewrite has to keep the code
		// size unchanged for this length to match the bytes written.
		os.writeInt(code.getCode().size());
		try
		{
			// Shrinker failures are printed, and the code is then written as it stands.
			shrinker.rewriteCode(classData,codec,code.getCode(),false);
		}
		catch(MissingDependencyException e)
		{
			e.printStackTrace();
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		os.write(code.getCode().data,code.getCode().offset,code.getCode().size());

		SourceRange[] handlers=code.getExceptionEntries();

		// With no handler array, only a zero handler count is written.
		if(handlers!=null)
		{
			for(int i=0;i<handlers.length;i++)
			{
				try
				{
					if(handlers[i].getText()!=null)
					{
						ByteString newName;

						newName=shrinker.newClassName(shrinker.requireClass("Was part of the throws signature of a dynamically invoked method",method,true,handlers[i].getText()));

						// The replacement keeps start, end and line, and changes only the class
						// name.
						handlers[i]=new SourceRange(handlers[i].getStart(),handlers[i].getEnd(),handlers[i].getLine(),newName);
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
			// The CompilationException is attached as the cause of an IOException to fit write's
			// signature.
			throw (IOException)new IOException(e.toString()).initCause(e);
                    }
		}

		// Now rewrite the correct size of this attribute
		int endPos=os.getPosition();
		os.setPosition(sizePos);
		// The length excludes the name index and the four length bytes themselves, so sizePos 10
		// and endPos 60 give 46.
		os.writeInt(endPos-(sizePos+4));
		os.setPosition(endPos);
	}
}
