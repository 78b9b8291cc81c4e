/*
 * Constant-pool NameAndType entry, written as tag 12 followed by the name index and the descriptor
 * index. The class also holds two static validators that throw ClassFormatException.
 * checkIdentifier tests a member name, and skipDescriptorType parses one type in a descriptor and
 * returns the position just past it, so a caller can walk a method descriptor type by type.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ConstantNameAndType extends ConstantPoolEntry
{
  public ConstantNameAndType()
  {
  }

  public void write(ExpandableByteStream out) throws IOException
  {
    out.write(12); // CONSTANT_NameAndType tag
    out.writeShort(nameIndex);
    out.writeShort(descriptorIndex);
  }

  public String toString()
  {
    return "nameAndType " + nameIndex + " " + descriptorIndex;
  }

    public static void checkIdentifier(ByteString identifier) throws ClassFormatException
    {
      // Each character is tested, the first one under the identifier-start rule; "<init>" and
      // "<clinit>" are accepted despite their angle brackets. An empty identifier passes because
      // the loop never runs.
      for(int i = 0; i < identifier.getLength(); i++)
        if(!JavaIdentifierChecks.isJavaIdentifierChar(identifier.charAt(i), i == 0) && !identifier.equals(new ByteString("<init>")) && !identifier.equals(new ByteString("<clinit>")))
          throw new ClassFormatException((new StringBuffer("Invalid java identifier name: ")).append(identifier).toString());

    }

    public static int skipDescriptorType(ByteString identifier, int i, boolean canBeVoid)
        throws ClassFormatException
    {
        do
            if(identifier.charAt(i) == '[')
            {
                // A trailing '[' has no element type, so it is rejected here.
                if(++i == identifier.getLength())
                    throw new ClassFormatException((new StringBuffer("Invalid identifier: ")).append(identifier).append(", ends with [").toString());
            } else
            {
                switch(identifier.charAt(i))
                {
                default:
                    throw new ClassFormatException((new StringBuffer("Invalid identifier: ")).append(identifier).append(", illegal type: ").append(identifier.charAt(i)).toString());

                case 68: // 'D'
                case 70: // 'F'
                case 73: // 'I'
                case 74: // 'J'
                    ++i;
                    break;

                case 86: // 'V'
                    // 'V' is allowed only when canBeVoid is set, as for a return type; it then
                    // falls through and advances one position like the other one-letter types.
                    if(!canBeVoid)
                        throw new ClassFormatException((new StringBuffer("Invalid signature: ")).append(identifier).append(", V was part of the argument signature").toString());
                    // fall through

                case 66: // 'B'
                case 67: // 'C'
                case 83: // 'S'
                case 90: // 'Z'
                    ++i;
                    break;

                case 76: // 'L'
                    // Class type: scans from after 'L' up to ';', checking each character, the
                    // first under the start rule. Example: "LFoo;" from 0 stops at ';' (index 4)
                    // and returns 5; a missing ';' throws at the end of the string.
                    for(int oldI = ++i; true; i++)
                    {
                        if(i >= identifier.getLength())
                            throw new ClassFormatException((new StringBuffer("Invalid identifier: ")).append(identifier).append(", unexpected end of identifier").toString());
                        char c = identifier.charAt(i);
                        if(c == ';')
                            break;
                        if(!JavaIdentifierChecks.isJavaIdentifierChar(c, i == oldI))
                            throw new ClassFormatException((new StringBuffer("Invalid identifier: ")).append(identifier).append(", unexpected token: ").append(c).toString());
                    }

                    i++;
                    break;
                }
                // The result is the index after the parsed type, which equals the length when the
                // type ends the string.
                return i;
            }
        while(true);
    }

}
