/*
 * Stack of the objects on the current walk path, plus the listener and walker a walk reads.
 */
package com.dorbevel;

public class GraphVisitState {

  private Object[] values;
  private int size;
  protected GraphListener listener;
  protected GraphWalker graph;

  public void push( Object o ){
    // Capacity starts at 2 and doubles when full: 2, 4, 8.
    if( size >= values.length ){
      Object[] l = new Object[values.length*2];
      System.arraycopy( values, 0, l, 0, values.length );
      values = l;
    }
    values[ size++ ] = o;
  }

  public void pop(){
    size--;
    // The slot is cleared so a popped object is not held.
    values[ size ] = null;
  }

  /**
   * Compares by identity, so an equal but distinct object is not treated as on the path.
   */
  public boolean contains( Object o ){
    for( int i=0;i<size;i++ )
      if( values[i] == o )
        return true;
    return false;
  }
  
  private void init()
  {
    values = new Object[ 2 ];
  }

  public GraphVisitState(GraphWalker graph)
  {
  	init();
  	this.graph = graph;
  }
}
