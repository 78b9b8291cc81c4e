/*
 * SubContext that answers time and size queries by prefixing the relative name and asking the
 * backing store, e.g. prefix "a/" and "b" query "a/b".
 */
package com.dorbevel;

import java.io.IOException;

import javax.naming.Context;

public class PrefixedContext extends SubContext implements Timestamped, Sized
{
  public PrefixedContext(Context store, String prefix){
    super(store, prefix);
  }

  public boolean touch(String relative, long time) throws IOException {
    // A store without timestamps yields false here and 0 from getModified.
    if(store instanceof Timestamped){
      return ((Timestamped)store).touch(prefix.concat(relative), time);
    }else{
      return false;
    }
  }
  
  public long getModified(String relative) throws IOException{
    if(store instanceof Timestamped){
      return ((Timestamped)store).getModified(prefix.concat(relative));
    }else{
      return 0;
    }
  }

  public long getSize(String relative) throws IOException {
    // A store without sizes reports 0.
    if(store instanceof Sized){
      return ((Sized)store).getSize(prefix.concat(relative));
    }else{
      return 0;
    }
  }
}
