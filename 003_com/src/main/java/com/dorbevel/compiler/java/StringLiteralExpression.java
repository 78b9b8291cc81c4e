/*
 * Represents a string literal. emit loads it with ldc, and writeSource prints it back as a quoted,
 * escaped Java literal. unescape turns the raw bytes between the quotes into the stored form by
 * resolving backslash escapes and encoding each character as one to three bytes.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class StringLiteralExpression extends JavaExpression
{

  /* (non-Javadoc)
   * @see com.dorbevel.compiler.java.JavaExpression#writeSource(java.lang.StringBuffer, java.lang.String, boolean)
   */
  public void writeSource(StringBuffer target, String packageName, boolean token)
  {
    target.append('"');
    appendEscaped(target, this.literal.toString());
    target.append('"');
  }

  /**
   * Quote, backslash and the named control characters get two-character escapes, any other
   * character below 0x20 becomes backslash-u with four hex digits (0x01 prints as backslash, u,
   * 0001), and everything else is copied.
   */
  private static void appendEscaped(StringBuffer target, String value)
  {
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
      switch (ch)
      {
        case '"': target.append("\\\""); break;
        case '\\': target.append("\\\\"); break;
        case '\n': target.append("\\n"); break;
        case '\r': target.append("\\r"); break;
        case '\t': target.append("\\t"); break;
        case '\b': target.append("\\b"); break;
        case '\f': target.append("\\f"); break;
        default:
          if (ch < 0x20)
          {
            target.append(String.format("\\u%04x", (int) ch));
          }
          else
          {
            target.append(ch);
          }
      }
    }
  }
 
  public ByteString literal;

  public StringLiteralExpression(byte [] data, int offset, int length, ByteString literal)
  {
    super(data, offset, length);
    this.literal = literal;
  }
  
  public void emit(CodeGenerator generator, BytecodeWriter writer, boolean needsValue)
    throws IOException
  {
    writer.emitLdc(this.literal);
  }
  
  public ByteString getLiteral()
  {
    return this.literal;
  }
  
  /**
   * Parse out the string and remove the Java escaping
   */
  public static ByteString unescape(ByteString s)
    throws JavaCompilationException
  {
    boolean hasEscape = false;
    boolean doubleByte = false;
    
    // This first pass only decides whether rewriting is needed: a backslash, a zero byte or a byte
    // with the high bit set marks it, and scanning stops at the first high-bit byte; with none of
    // these the input object itself is returned.
    for (int i = 0; i < s.length; i++)
    {
      byte c = s.data[i + s.offset];
      
      if (c == '\\' || c <= 0)
      { 
        hasEscape = true;
        if (c < 0)
        {
          doubleByte = true;
          break;
        }
      }
    }
    
    if (!hasEscape)
    {
      return s;
    }

    byte [] buffer = new byte[s.length];
    int bufferIdx = 0;

    for (int i = 0; i < s.length; i++)
    {
      // Bytes are read unsigned, so c is in 0..255 unless an escape replaces it.
      int c = s.data[i + s.offset] & 0xFF;

      if (c == '\\')
      {
        // A backslash as the last byte has nothing to escape and is rejected.
        if (i >= (s.length - 1))
        {
          throw new JavaCompilationException("Invalid escape sequence", s);
        }
        
        byte escaped = s.data[s.offset + (++i)];

        // Named escapes map to their character; any other escape character, a second backslash
        // included, leaves c as the backslash and skips the byte that followed it.
        if (escaped == 'n')
        {
          c = '\n';
        }
        else if (escaped == 'r')
        {
          c = '\r';
        }
        else if (escaped == 't')
        {
          c = '\t';
        }
        else if (escaped == '"')
        {
          c = '"';
        }
        else if (escaped == '\'')
        {
          c = '\'';
        }
        else if (escaped == 'b')
        {
          c = '\b';
        }
        else if (escaped == 'f')
        {
          c = '\f';
        }
        else if (escaped == 'u')
        {
          // A backslash-u escape needs four more bytes after the u, parsed as hex; e.g. digits
          // 0041 give 0x41 ('A'), and i then skips past the four digits.
          if (i >= (s.length - 4))
          {
            throw new JavaCompilationException("Invalid unicode escape sequence",
                                                  s);
          }

          try
          {
            c = Integer.parseInt(new String(s.data, s.offset + i + 1, 4), 16);
            i += 4;
          }
          catch (NumberFormatException ex)
          {
            throw new JavaCompilationException(
              "Badly formatted \\u escaping in string", s);
          }
        }
      }

      // room for the longest (three byte) encoding
      if (bufferIdx + 3 > buffer.length)
      {
        // The new size is twice the old plus three, e.g. 4 bytes grow to 11.
        byte [] b = new byte[buffer.length * 2 + 3];
        System.arraycopy(buffer, 0, b, 0, buffer.length);
        buffer = b;
      }
      
      // The encoding is the class-file modified UTF-8 form: 1..0x7F take one byte, while zero and
      // 0x80..0x7FF take two, e.g. 0xE9 becomes C3 A9 and 0 becomes C0 80; anything above 0x7FF
      // takes three.
      if (c >= 1 && c <= 0x7F)
      {
        // single byte
        buffer[bufferIdx++] = (byte) c;
      }
      else if (c > 0x7FF)
      {
        buffer[bufferIdx++] = (byte) (0xE0 | ((c>>12) & 0x0F));
        buffer[bufferIdx++] = (byte) (0x80 | ((c>>6) & 0x3F));
        buffer[bufferIdx++] = (byte)  (0x80 | ((c) & 0x3F));
      }
      else
      {
        buffer[bufferIdx++] = (byte) (0xC0 | ((c>>6) & 0x1F));
        buffer[bufferIdx++] = (byte) (0x80 | ((c) & 0x3F));
      }
    }

    // Only the first bufferIdx bytes are used, since the buffer may be longer than the result.
    return new JavaByteString(buffer, 0, bufferIdx);
  }
  
  /**
   * @see com.dorbevel.compiler.java.JavaExpression#usesVariable(com.dorbevel.ExpressionFilter)
   */
  public boolean usesVariable(ExpressionFilter variable) throws CompilationException
  {
    return false;
  }
  
  public JavaType getType()
  {
    return JavaTypes.STRING_TYPE;
  }
}
