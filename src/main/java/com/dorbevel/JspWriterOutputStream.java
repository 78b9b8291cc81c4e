/*
 * Adapts a JspWriter to the ServletOutputStream API, so code that writes bytes or prints
 * primitives can target JSP output. Every print and println call goes straight to the wrapped
 * writer. Byte-array writes go as bytes to the two server writer types, which offer byte methods,
 * and are otherwise turned into a String for a plain JspWriter.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelBodyContent;
import com.dorbevel.server.http.DorbevelJSPWriter;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.jsp.JspWriter;

public class JspWriterOutputStream
extends ServletOutputStream
{
  protected JspWriter writer;

  public void write(int i)
  throws IOException
  {
    // Writer.write(int) treats the value as one character, not as a byte to decode, so write(65)
    // emits 'A' and each byte of a multi-byte encoding becomes its own character.
    writer.write(i);
  }

  public void write(byte[] ba, int offset, int len)
  throws IOException
  {
    // For any other JspWriter the slice is decoded with the platform default charset before
    // writing, so the output depends on that charset.
    if (writer instanceof DorbevelJSPWriter)
      ((DorbevelJSPWriter)writer).write(ba,offset,len);
    else
      if (writer instanceof DorbevelBodyContent)
        ((DorbevelBodyContent)writer).write(ba,offset,len);
    else writer.write(new String(ba,offset,len));
  }

  public void write(byte[] ba)
  throws IOException
  {
    if (writer instanceof DorbevelJSPWriter)
      ((DorbevelJSPWriter)writer).write(ba);
    else if (writer instanceof DorbevelBodyContent)
      ((DorbevelBodyContent)writer).write(ba);
    else
      writer.write(new String(ba));
  }

  public void print(boolean b)
  throws IOException
  {
    writer.print(b);
  }

  public void print(char c)
  throws IOException
  {
    writer.print(c);
  }

  public void print(double v)
  throws IOException
  {
    writer.print(v);
  }

  public void print(float f)
  throws IOException
  {
    writer.print(f);
  }

  public void print(int i)
  throws IOException
  {
    writer.print(i);
  }

  public void print(long l)
  throws IOException
  {
    writer.print(l);
  }

  public void println()
  throws IOException
  {
    writer.println();
  }

  public void println(char c)
  throws IOException
  {
    writer.println(c);
  }

  public void println(boolean b)
  throws IOException
  {
    writer.println(b);
  }

  public void println(double v)
  throws IOException
  {
    writer.println(v);
  }

  public void println(float f)
  throws IOException
  {
    writer.println(f);
  }

  public void println(int i)
  throws IOException
  {
    writer.println(i);
  }

  public void println(long l)
  throws IOException
  {
    writer.println(l);
  }

  public void println(String s)
  throws IOException
  {
    writer.println(s);
  }

  public void print(String s)
  throws IOException
  {
    writer.print(s);
  }

  public JspWriterOutputStream(JspWriter writer)
  {
    this.writer = writer;
  }
}
