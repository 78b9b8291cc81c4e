/*
 * Class-file attribute that writes its name index and a four-byte length, then its body, patching
 * the length in afterwards. Subclasses supply the body.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public
class LengthPrefixedAttribute
  implements ClassFileWritable
{
  protected ByteString name;

  public LengthPrefixedAttribute( ByteString name )
  {
    this.name = name;
  }


  public
  void
    write( ClassFileWriter cfw,
           ExpandableByteStream s )
    throws IOException,CompilationException
  {
    s.writeShort( cfw.utf8Index( name ) );
    // Writes a zero placeholder, then moves back to overwrite it once the body size is known. For
    // example, lpos 10 and epos 20 give a length of 20 minus 14, which is 6.
    int lpos = s.getCount();
    s.writeInt( 0 );
    writeBody( cfw, s );
    int epos = s.getCount();
    s.setCount( lpos );
    s.writeInt( epos - (lpos + 4) );
    s.setCount( epos );
  }


  /**
   * Writes nothing by default, which gives an attribute of length 0.
   */
  protected
  void
    writeBody( ClassFileWriter cfw,
               ExpandableByteStream s )
    throws IOException,CompilationException
    {
    }


}
