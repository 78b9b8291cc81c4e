package com.dorbevel;

import com.dorbevel.util.ByteString;

/**#ifcomments 
 * Holds a single ByteString.  
 *#endif  */  
public class ByteStringHolder
{
  private ByteString value;

  /**
   * The held value is set only here.
   */
  public ByteStringHolder(ByteString value) {this.value = value;}
}
