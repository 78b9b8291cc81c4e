/*
 * Constant-pool entry pairing two pool indexes, written as a tag byte followed by both 16-bit
 * indexes. Two static checks on byte-string names also live here.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

  public
 class NameAndTypeConstant
 extends ConstantPoolEntry
 {
  public short nameIndex;
  public short descriptorIndex;

  public void writeTo(ByteWriter out)
       throws IOException
 {
  out.write( 12 );
  out.writeShort( nameIndex );
  out.writeShort( descriptorIndex );
 }

  public String toString()
 {
  return new StringBuffer("nameAndType ")
   .append(nameIndex)
   .append(' ')
   .append(descriptorIndex)
   .toString();
 }

  public NameAndTypeConstant()
 {
 }

  public NameAndTypeConstant(short name, short descriptor)
 {
  nameIndex = name;
  descriptorIndex = descriptor;
 }

 public static void checkJavaIdentifier(ByteString identifier)
      throws ClassFormatException
   {
    // Each character must be a valid name character, the first judged as a start; <init> and
    // <clinit> pass anyway. An empty identifier passes because the loop never runs.
    for (int i = 0; i < identifier.size(); i++)
    {
     char c = identifier.charAt(i);
     boolean first = (i==0) ? true : false;
     if (!ClassNameChars.isNameCharacter(c, first)
         && !identifier.equals(new ByteString("<init>"))
         && !identifier.equals(new ByteString("<clinit>"))
         )
     {
      throw new ClassFormatException("Invalid java identifier name: "+identifier);
     }
    }
   }

 public static int parseTypeSignature(ByteString identifier, int pos, boolean canBeVoid)
      throws ClassFormatException
 {
  do
  {

    if (identifier.charAt(pos)!='[') {
	 switch (identifier.charAt(pos))
	 {
	  case 'Z':
  	  case 'B':
  	  case 'C':
  	  case 'D':
  	  case 'F':
  	  case 'I':
  	  case 'J':
  	  case 'S':
	   pos++;
	   break;
	  case 'L':
	   pos++;
	   int idstart = pos;
	   // The semicolon is tested before the name check, so L; with an empty name is accepted; the
	   // returned index is just past the semicolon.
	   while (true)
	   {
	    if (pos>=identifier.size())
	     throw new ClassFormatException("Invalid identifier: "+identifier+", unexpected end of identifier");

	    char c = identifier.charAt(pos++);

	    if (c==';') break;

	    boolean start = false;
	    if (pos==idstart+1) start=true;

	    if (!ClassNameChars.isNameCharacter(c, start))
		{
  	  	 throw new ClassFormatException("Invalid identifier: "+identifier+", unexpected token: "+c);
		 }
	   }
	   break;
	  case 'V':
	   {
	    	pos++;
		if (!canBeVoid) throw new ClassFormatException("Invalid signature: "+identifier+", V was part of the argument signature");
	   }
	   break;
	  default:
  	    throw new ClassFormatException("Invalid identifier: "+identifier+", illegal type: "+identifier.charAt(pos));
	 }

   return pos;

	}

    // skip the array dimension marker
    pos++;

 } while (pos!=identifier.size());

   // Reached when the [ markers run to the end, e.g. [ alone, which leaves no element type.
   throw new ClassFormatException("Invalid identifier: "+identifier+", ends with [");

 }

 }
