/*
 * Pairs a source name with an optional byte buffer; CompileAction builds these with a null buffer,
 * carrying only the name.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class SourceFile implements BufferedSource
{
 private String     name;
 private ByteString   content;

 public SourceFile(String name, ByteString content)
 {
  this.name =    name;
  this.content = content;
 }

 public String getName5()
 {
  return name;
 }
 public ByteString getBuffer()
 {
  return content;
 }
}
