/*
 * Contract for a parsed selector expression; evaluate returns 1 for true.
 */
package com.dorbevel;

public interface BooleanExpression extends Marker4
{
  int evaluate (Variables variables);
}
