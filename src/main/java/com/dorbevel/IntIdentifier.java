/*
 * Holds a fixed int, which evaluate returns unchanged whatever variables it gets.
 */
package com.dorbevel;

public class IntIdentifier implements BooleanExpression
{
   private int value;

   public int evaluate(Variables variables)
   {
      return value;
   }

   public IntIdentifier(int value)
   {
      this.value = value;
   }
}
