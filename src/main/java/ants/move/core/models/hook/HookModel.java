/*
 * Keeps a hook's camera pose and bound flag as properties of a Thing, and passes changes on to
 * HookListener objects. init must run first: it registers the object as a listener on its own
 * properties and parses the starting translation and rotation into HCamPos and HCamOri. setBind
 * writes the hookBound property. movement writes translation and rotation only when the pose has
 * moved far enough. propertyChange maps each hookBound, translation or rotation change to hook,
 * unHook, hookPositionChanged or hookOrientationChanged calls on every registered listener.
 */
package ants.move.core.models.hook;

import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class HookModel extends Thing implements PropertyChangeListener{
  
  /**
   * Registered listeners are called in insertion order; a duplicate is kept and called once per
   * copy.
   */
  private Vector listeners = new Vector();
  
  /**
   * Holds x y z; movement and setHCamPos replace it with the caller's own array.
   */
  private float[] HCamPos;
  
  private float[] HCamOri;
  
  /**
   * Only setBind(true) sets this, and setBind(false) or a hookBound false event clears it, so it
   * marks the instance that asked to bind.
   */
  private boolean toHook = false;
  
  /**
   * True after listeners have been told of a hookBound true event, false after a false one.
   */
  private boolean hooked = false;
  
  public void init(){
    this.addPropertyChangeListener(this);
    
    HCamPos = new float[3];
    HCamOri = new float[4];
    String pos,ori;
    
    // A missing property, or fewer than three or four space separated numbers, lands in the catch
    // and leaves the remaining entries at 0.
    try{
      pos = this.getProperty("translation");
      ori = this.getProperty("rotation");
      
      StringTokenizer st = new StringTokenizer(pos);
      HCamPos[0] = new Float(st.nextToken()).floatValue();
      HCamPos[1] = new Float(st.nextToken()).floatValue();
      HCamPos[2] = new Float(st.nextToken()).floatValue();
      
      st = new StringTokenizer(ori);
      HCamOri[0] = new Float(st.nextToken()).floatValue();
      HCamOri[1] = new Float(st.nextToken()).floatValue();
      HCamOri[2] = new Float(st.nextToken()).floatValue();
      HCamOri[3] = new Float(st.nextToken()).floatValue();
    }
    catch(Exception e){
      System.err.println("Exception capturing translation & orientation" +
                         " properties of thing Hook");
    }
    
    System.err.println("[MOVE] - Hook model initialized.");
  }
  
  public void addHookListener(HookListener hL){
    listeners.addElement(hL);
  }
  
  public void removeHookListener(HookListener hL){
    listeners.removeElement(hL);
  }
  
  public float to1d(float f){
    
    // Truncates toward zero to one decimal: 2.37 gives 23.7, then 23, then 2.3, and -2.37 gives
    // -2.3.
    return ((int)(f * 10))/(float)10;
  }
  
  public void setBind(boolean bindUnbind){
    /*
     true = bind
     false = unbind
     */
    
    try{
      if(bindUnbind){
        this.setProperty("hookBound","true");
        // The flag changes only after the property write succeeds; if setProperty throws, toHook
        // keeps its old value.
        toHook = true;
      }
      else {
        this.setProperty("hookBound","false");
        toHook = false;
      }
    }
    catch(Exception e){
      System.err.println("Exception changing hookBound property! (method" +
                         " HookModel.setBind)");
      e.printStackTrace();
    }
  }
  
  public void movement(float[] pos, float[] ori){
    
    // Only the rotation angle is compared, not the axis. Example: with a stored x of 1.0, a new x
    // of 1.3 changes nothing, while 1.5 exceeds 0.4 and writes both properties.
    if((Math.abs(HCamPos[0] - pos[0]) > 0.4) ||
       (Math.abs(HCamPos[1] - pos[1]) > 0.4) ||
       (Math.abs(HCamPos[2] - pos[2]) > 0.4) ||
       (Math.abs(HCamOri[3] - ori[3]) > 0.2)
       ){
      
      Hashtable ht = new Hashtable();
      String newPos = ""+pos[0]+" "+pos[1]+" "+pos[2];
      String newOri = ""+ori[0]+" "+ori[1]+" "+ori[2]+" "+ori[3];
      
      
      try{
        this.setProperty("translation",newPos);
        this.setProperty("rotation",newOri);
      }
      catch(Exception e){
        System.err.println("Exception updating hook movement! (method" +
                           " HookModel.movement)");
        e.printStackTrace();
      }
      
      // The arrays are kept as given, so the next comparison is against this accepted pose; a pose
      // below the thresholds is never recorded here.
      HCamPos = pos;
      HCamOri = ori;
    } //END IF
  } //END method movement()
  
  public void propertyChange(PropertyChangeEvent pce){
    
    String pos,ori;     

    if(pce.getPropName().equals("hookBound")){
      // A copy is iterated so that a listener can add or remove listeners while it is being
      // called.
      Vector pL = (Vector)listeners.clone();
      
      if(pce.getPropValue().equals("true")){
  
        for(int i=0;i<pL.size();i++){
          
          // Each listener gets the current stored pose as space separated strings.
          pos = ""+HCamPos[0]+" "+HCamPos[1]+" "+HCamPos[2];
          ori = ""+HCamOri[0]+" "+HCamOri[1]+" "+HCamOri[2]+" "+HCamOri[3];
          
          ((HookListener)pL.elementAt(i)).hook(pos,ori);
        }
        hooked = true;
      }
      else{
        
        for(int i=0;i<pL.size();i++){
          
          ((HookListener)pL.elementAt(i)).unHook();         
        }
        // Clearing toHook here also resets the instance that asked to bind once the unbind is
        // seen.
        toHook = false;
        hooked = false;
      }
      
      // Each branch returns, so one event triggers only one kind of callback; other property names
      // are ignored.
      return;
    } // END IF - hookBound
        
    if(pce.getPropName().equals("translation")){

      Vector pL = (Vector)listeners.clone();
      for(int i=0;i<pL.size();i++){
        ((HookListener)pL.elementAt(i)).hookPositionChanged
            (pce.getPropValue());
      }
      
      return;
    } //END IF - translation
    
    if(pce.getPropName().equals("rotation")){
    
      Vector pL = (Vector)listeners.clone();
      for(int i=0;i<pL.size();i++){
        ((HookListener)pL.elementAt(i)).hookOrientationChanged
            (pce.getPropValue());
      }
      
      return;
    } //END IF - rotation
    
  }
  
  public float getHCamPos(int i){
    return HCamPos[i];
  }
  
  public float getHCamOri(int i){
    return HCamOri[i];
  }
  
  public void setHCamPos(float[] pos){
    HCamPos = pos;
  }
  
  public void setHCamOri(float[] ori){
    HCamOri = ori;
  }
  
  public boolean getHookBoolean(){
    
    return toHook;
  }
  
  public boolean getHooked(){
        
    return hooked;
  }
  
  public String getType(){
    return "HOOK";
  }
  
  public void destroy(){
    
    // Unbinds only when this instance both asked for the binding and saw it, writing hookBound
    // false before super.destroy runs.
    if(hooked && toHook)
      this.setBind(false);
    
    super.destroy();
  } //END method destroy
  
}
