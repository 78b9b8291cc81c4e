/*
 * Holds a named, ordered list of init parameters in a growable array, with an owner reference, and
 * offers them as Properties, as a List, or as XML written by each parameter. Adding and removing
 * fire an "initParameters" property change that carries the parameter's name, and subclasses
 * supply their own writeXml around writeInitParams.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public abstract class AbstractInitParamContainer extends AbstractDescribable implements XmlWritable 
{
  private String name;
  private IconDescriptor owner;
  private InitParam[] initParams;
  /**
   * Number of used slots in initParams; slots from this index on are not part of the list.
   */
  private int paramCount;

  public String getName() 
  {
    return name;
  }

  public void setName4(String name) 
  {
    this.name = name;
  }

  /**
   * idx must lie in 0..paramCount-1; with 5 params, removing idx 1 copies the 3 entries at 2..4
   * down to 1..3.
   */
  public void removeInitParam(int idx) 
  {
    AbstractDescribable old = (initParams[idx]);
    System.arraycopy(initParams, idx+1, initParams, idx, paramCount-idx-1);
    paramCount--;
    firePropertyChanged("initParameters", old.getName3(), null);
  }

  public void addInitParam(InitParam param) 
  {
    // The array starts with 4 slots and doubles when full, so the fifth add grows it to 8.
    if (initParams == null)
    {
      initParams = new InitParam[4];
    }

    if (initParams.length <= paramCount)
    {
      InitParam newInitParams[] = new InitParam[initParams.length*2];
          
      System.arraycopy(initParams, 0, newInitParams, 0, initParams.length);
      initParams = newInitParams;
    }
    initParams[paramCount++] = param;
    firePropertyChanged("initParameters", null, param.getName3());
  }

  public Properties getInitParamsAsProperties() 
  {
    Properties p = new Properties();
        
    // A later parameter with a repeated name overwrites an earlier one, and Properties rejects a
    // null name or value.
    for (int i = 0; i < paramCount; i++)
    {
      p.put(initParams[i].getName3(), initParams[i].getValue());
    }

    return p;
  }

  public void setOwner(IconDescriptor owner) 
  {
    this.owner = owner;
  }

  public IconDescriptor getOwner() 
  {
    return owner;
  }
    
  public void writeInitParams(PrintWriter writer, String indent) {
    for (int i = 0; i < paramCount; i++)
    {
      initParams[i].writeXml(writer, indent);
    }
  }

  public abstract void writeXml(PrintWriter writer, String indent)
    throws IOException;

  public boolean hasInitParams() 
  {
    if (paramCount <= 0)
      return false;

    return true;
  }

  public List getInitParamList() {
    if (paramCount == 0)
      return Collections.EMPTY_LIST;

    List result = new ArrayList();

    for (int i = 0; i < paramCount; i++)
    {
      result.add(initParams[i]);
    }

    return result;
  }
}
