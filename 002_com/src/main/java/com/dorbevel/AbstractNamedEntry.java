/*
 * Base for named entries that can write themselves out as XML or as text, with equality and
 * hashing taken from the name alone.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class AbstractNamedEntry implements XmlWritable
{
  protected String name;
  protected String altDd;

  protected AbstractNamedEntry ( String name )
  {
    this.name = name;
  }

  /**
   * Reads only the alt-dd child value. The name stays null until setName is called, so such
   * entries compare and hash as nameless.
   */
  protected AbstractNamedEntry ( Node node )
  {
    this.altDd = XMLUtils.getElementValue(node, "alt-dd");
  }

  public String getAltDd ()
  {
    return altDd;
  }

  public int hashCode ()
  {
    // A null name hashes to -1, which agrees with equals, where two null names count as equal.
    if (this.name == null)
      return -1;
    return this.name.hashCode();
  }

  public boolean equals ( Object o )
  {
    if (!(o instanceof AbstractNamedEntry))
      return false;
    if (this.name == null)
      return ((AbstractNamedEntry) o).name == null;
    return this.name.equals(((AbstractNamedEntry) o).name);
  }

  public String getName ()
  {
    return name;
  }

  public void setName ( String name )
  {
    this.name = name;
  }

  public abstract void writeXml ( PrintWriter XMLwriter,
                                  String indent ) throws IOException;

  public abstract void writeTo ( PrintWriter pw,
                                 String indent );

}
