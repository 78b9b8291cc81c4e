/*
 * Evaluates to the product of its two operands' double values, both read from the same store on
 * each call.
 */
package com.dorbevel;

public class ProductExpression implements DoubleExtractor
{
 private DoubleExtractor left, right;
 
 public ProductExpression(DoubleExtractor left, DoubleExtractor right)
 {
  this.left = left; this.right = right;
 }

 public double getDoubleValue(PropertyStore2 store)
 {return left.getDoubleValue(store) * right.getDoubleValue(store);}
 
}
