/*
 * Method entry for a generated proxy class. It is public final with the method's name and
 * descriptor, and carries an attribute built from the method and its initialization index.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;

public
class ProxyMethodMember
  extends MethodInfo
{
  public ProxyMethodMember( Method m, int i /* Initialization index */)
  {
    // 17 = public final
    super( new ByteString(m.getName()), new ByteString(MethodSignatures.getDescriptor(m) ), 17 );    

    addAttribute( new MethodInfo2( m, i ) );
  }
}
