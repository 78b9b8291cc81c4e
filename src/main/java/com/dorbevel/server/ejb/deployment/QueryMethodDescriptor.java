/*
 * Variant of MethodDescriptor that may omit ejb-name and is written as a query-method element.
 */
package com.dorbevel.server.ejb.deployment;

import java.lang.reflect.Method;

public class QueryMethodDescriptor
       extends MethodDescriptor
{
   public QueryMethodDescriptor( Method m )
   {
      super( null, m, 0 );
   }

   public QueryMethodDescriptor( org.w3c.dom.Node n )
    throws InstantiationException
   {
      super( n );
   }
}
