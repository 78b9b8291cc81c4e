/*
 * Callbacks that a hook model sends when it binds, unbinds or moves the hook.
 */
package ants.move.core.models.hook;

public interface HookListener{
  
  public void hook(String pos, String ori);
  
  public void unHook();
  
  public void hookPositionChanged(String pos);
  
  public void hookOrientationChanged(String ori);
  
}
