/*
 * Drives a VRML scene so that the user's camera can ride a shared hook. init advises a VRMLZone,
 * registered with this view, on the position and orientation outputs of the avatar sensor PS and
 * the hook sensor HookPS. It then seeds the model's pose from PS and adds a Viewpoint at that pose
 * under root. Before hook runs, eventPerformed only records the avatar pose; afterwards it feeds
 * rounded HookPS poses to HookModel.movement. hook and unHook switch between the hook Viewpoint
 * and the avatar setup, and the two change callbacks move the Viewpoint for instances that did not
 * ask to bind.
 */
package ants.move.core.views.hook;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.hook.HookListener;
import ants.move.core.models.hook.HookModel;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLZone;
import ants.move.core.views.ViewInterface;

import java.util.Hashtable;
import java.util.StringTokenizer;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFString;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

public class HookView extends DynamicObject implements ViewInterface,
HookListener{
  /*
   * VRML view of the hook: adds a viewpoint that follows the hook model and
   * binds it while the user is hooked.
   */
  
  private DynamicObject root;
  
  /**
   * Nodes created from the Viewpoint string; only the first element is used.
   */
  private Node[] auxNode;
  
  private Node NavigationInfo;
  
  private Node vrmlPS;
  
  private Node vrmlHPS;
  
  private EventInSFBool AvatarPSEnabled;
  
  private EventInSFBool HookPSEnabled;
  
  private EventInMFString NavigationType;
  
  private EventOutSFVec3f PSposition_changed;
  
  private EventOutSFRotation PSorientation_changed;
  
  private EventOutSFVec3f HookPSPos_changed;
  
  private EventOutSFRotation HookPSOri_changed;
  
  private EventInSFVec3f hookPosition = null;
  
  private EventInSFRotation hookRotation = null;
  
  private Place conn;
  
  private HookModel hM;
  
  /**
   * While false, the PS pose is only stored in the model; once hook has set it, the HookPS pose is
   * sent to movement.
   */
  private boolean captureHookMovements = false;
  
  private EventInSFBool jump = null;
  
  /**
   * Viewpoint View0, which is bound again on unhooking.
   */
  private Node entryViewpoint;
  
  
  public void init(Hashtable hash){
    
    super.setBrowser((Browser)hash.get("browser"));
    super.setName((String)hash.get("src"));
    root = (DynamicObject)hash.get("root");
    
    conn = (Place)hash.get("place");
    hM = (HookModel)conn.getModel(this.getName());
    
    // Without a model, init stops here and every VRML field stays null.
    if(hM == null){
      
      System.err.println("EXCEPTION CAPTURING MODEL: HOOK");
      return;
    }
    
    hM.addHookListener(this);
    
    vrmlPS = this.getBrowser().getNode("PS");
    vrmlHPS = this.getBrowser().getNode("HookPS");
    
    PSposition_changed = (EventOutSFVec3f)vrmlPS.getEventOut
        ("position_changed");
    PSorientation_changed = (EventOutSFRotation)vrmlPS.getEventOut
        ("orientation_changed");
    
    HookPSPos_changed = (EventOutSFVec3f)vrmlHPS.getEventOut
        ("position_changed");
    HookPSOri_changed = (EventOutSFRotation)vrmlHPS.getEventOut
        ("orientation_changed");
    
    VRMLZone zone = new VRMLZone();
    zone.addVRMLEventListener(this,"hook");
    
    PSposition_changed.advise(zone,"hook");
    PSorientation_changed.advise(zone,"hook");
    
    HookPSPos_changed.advise(zone,"hook");
    HookPSOri_changed.advise(zone,"hook");
    
    // Starts in avatar mode, so events before a hook only update the stored pose.
    captureHookMovements = false;
    
    // Overwrites the values that HookModel.init parsed from its properties with the avatar's
    // current pose, so the new Viewpoint starts where the user stands.
    hM.setHCamPos(PSposition_changed.getValue());
    hM.setHCamOri(PSorientation_changed.getValue());
    
    root.setChNodes();
    
    // The Viewpoint's description is the model name; its position and orientation are the values
    // just seeded.
    auxNode = this.getBrowser().createVrmlFromString
        ("Viewpoint {\n" +
         "description \""+this.getName()+"\"\n" +
         "position "+hM.getHCamPos(0)+" "+hM.getHCamPos(1)+" "+hM.getHCamPos(2)+"\n" +
         "orientation "+hM.getHCamOri(0)+" "+hM.getHCamOri(1)+" "+hM.getHCamOri(2)+" "+hM.getHCamOri(3)+"\n" +
         "}\n");
    
    root.setaddChValue(auxNode);
    
    NavigationInfo = this.getBrowser().getNode("NavInfo");
    
    AvatarPSEnabled = (EventInSFBool)vrmlPS.getEventIn("enabled");
    HookPSEnabled = (EventInSFBool)vrmlHPS.getEventIn("enabled");
    
    NavigationType = (EventInMFString)NavigationInfo.getEventIn("type");
    
    hookPosition = (EventInSFVec3f)auxNode[0].getEventIn("position");
    hookRotation = (EventInSFRotation)auxNode[0].getEventIn("orientation");
    
    jump = (EventInSFBool)auxNode[0].getEventIn("jump");    
    entryViewpoint = super.getBrowser().getNode("View0");
    
    // With jump true, binding this Viewpoint moves the user to it.
    jump.setValue(true);
    
    try{
      // Joining while the hook is already bound: navigation is turned off in the applet and hook
      // runs at once with the model's stored translation and rotation.
      if(((Thing)hM).getProperty("hookBound").equals("true")){
        
        MOVECoreApplet mca = 
            (MOVECoreApplet)hash.get("MOVECoreApplet");
        mca.setNavigationAllowed(false);
        
        this.hook(((Thing)hM).getProperty("translation"),
                  ((Thing)hM).getProperty("rotation"));
        
        System.err.println("[MOVE] - User hooked.");
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    
    System.err.println("[MOVE] - Hook VRML view initialized.");
  }
  
  public float to1d(float f){
    
    // Same truncation as HookModel.to1d: 0.96 becomes 0.9 and -0.96 becomes -0.9.
    return ((int)(f * 10))/(float)10;
  }
  
  public void eventPerformed(){
    
    float[] pos;
    float[] ori;
    
    // Reads the hook sensor once hooked, and the avatar sensor otherwise.
    if(captureHookMovements){
      pos = HookPSPos_changed.getValue();
      ori = HookPSOri_changed.getValue();
    }
    else{
      pos = PSposition_changed.getValue();
      ori = PSorientation_changed.getValue();
    }
    
    // Rounds in place in the arrays returned by getValue, so the model compares and stores the
    // rounded values; for example, 3.27 becomes 3.2.
    pos[0] = this.to1d(pos[0]);
    pos[1] = this.to1d(pos[1]);
    pos[2] = this.to1d(pos[2]);
    ori[0] = this.to1d(ori[0]);
    ori[1] = this.to1d(ori[1]);
    ori[2] = this.to1d(ori[2]);
    ori[3] = this.to1d(ori[3]);
    
    // When capturing, the model writes properties only past its thresholds; otherwise the pose is
    // just stored for a later bind.
    if(captureHookMovements)
      hM.movement(pos,ori);
    else{
      hM.setHCamPos(pos);
      hM.setHCamOri(ori);
    }
    
  } //END method eventPerformed()
  
  public void hook(String pos, String ori){
    
    // The avatar sensor is disabled in both cases so its events stop driving the pose.
    AvatarPSEnabled.setValue(false);
    
    // An instance that did not call setBind(true) gets navigation type NONE and follows the
    // Viewpoint; the instance that did enables HookPS so its own movement is tracked.
    if(!hM.getHookBoolean()){
      
      String[] nT = new String[1];
      nT[0] = "NONE";
      NavigationType.setValue(nT);
    }
    else HookPSEnabled.setValue(true);
    
    // pos must hold three space separated numbers and ori four. Too few tokens throw
    // NoSuchElementException and bad text throws NumberFormatException; neither is caught here.
    float[] posToSet = new float[3];
    StringTokenizer st = new StringTokenizer(pos);
    posToSet[0] = (new Float(st.nextToken())).floatValue();
    posToSet[1] = (new Float(st.nextToken())).floatValue();
    posToSet[2] = (new Float(st.nextToken())).floatValue();
    
    float[] oriToSet = new float[4];
    st = new StringTokenizer(ori);
    oriToSet[0] = (new Float(st.nextToken())).floatValue();
    oriToSet[1] = (new Float(st.nextToken())).floatValue();
    oriToSet[2] = (new Float(st.nextToken())).floatValue();
    oriToSet[3] = (new Float(st.nextToken())).floatValue();
    
    hookPosition.setValue(posToSet);
    hookRotation.setValue(oriToSet);
    
    ((EventInSFBool)auxNode[0].getEventIn("set_bind")).setValue(true);
    
    // From here on eventPerformed reads HookPS and sends poses to movement.
    captureHookMovements = true;
  } //END method hook
  
  public void unHook(){
    
    // Restores WALK navigation, unbinds the hook Viewpoint, enables the avatar sensor and binds
    // View0, in that order. Any failure is logged and skips the steps after it.
    try{
      String[] nT = new String[1];
      nT[0] = "WALK";
      NavigationType.setValue(nT);
      
      HookPSEnabled.setValue(false);
      
      ((EventInSFBool)auxNode[0].getEventIn("set_bind")).setValue(false);
      AvatarPSEnabled.setValue(true);
      captureHookMovements = false;
      ((EventInSFBool)entryViewpoint.getEventIn("set_bind")).setValue(true);
    }
    catch(Exception e){
      System.err.println("Exception occured while unhooking. Maybe user left" +
                         " place ?");
    }
  } //END method unHook
  
  public void hookPositionChanged(String position){
    
    // Only instances that did not ask to bind follow remote moves; the instance that asked already
    // drives the pose.
    if(!hM.getHookBoolean()){
      
      float[] posToSet = new float[3];
      StringTokenizer st = new StringTokenizer(position);
      posToSet[0] = (new Float(st.nextToken())).floatValue();
      posToSet[1] = (new Float(st.nextToken())).floatValue();
      posToSet[2] = (new Float(st.nextToken())).floatValue();
      
      // The Viewpoint is bound again after each position update.
      hookPosition.setValue(posToSet);
      
      ((EventInSFBool)auxNode[0].getEventIn("set_bind")).setValue(true);
    }
    
  } //END method hookPositionChanged
  
  public void hookOrientationChanged(String orientation){
    
    // Same rule as hookPositionChanged; orientation needs four numbers, the axis and then the
    // angle.
    if(!hM.getHookBoolean()){
      
      float[] oriToSet = new float[4];
      StringTokenizer st = new StringTokenizer(orientation);
      oriToSet[0] = (new Float(st.nextToken())).floatValue();
      oriToSet[1] = (new Float(st.nextToken())).floatValue();
      oriToSet[2] = (new Float(st.nextToken())).floatValue();
      oriToSet[3] = (new Float(st.nextToken())).floatValue();    
      
      hookRotation.setValue(oriToSet);
      
      ((EventInSFBool)auxNode[0].getEventIn("set_bind")).setValue(true);
    }
    
  } //END method hookOrientationChanged
}
