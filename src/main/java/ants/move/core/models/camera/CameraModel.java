package ants.move.core.models.camera;

import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Description: Le model de camera, ce model gère le bind et
 * avertit ses listeners</p>
 */
public class CameraModel extends Thing implements PropertyChangeListener {
  // Les listeners du modèle [Les objets qui s'abonnent à lui]
  private Vector listeners = new Vector();
  // Variable pour savoir si le modèle est bindé
  private boolean iHaveBound = false;
  // Position de la camera
  private float[] CamPos;
  // Orientation de la camera
  private float[] CamOri;

  public void init() {
    // Listens to its own properties so a cameraBound change reaches propertyChange and the camera
    // listeners.
    this.addPropertyChangeListener(this);
    CamPos = new float[3];
    CamOri = new float[4];
    // A missing or non-numeric token stops parsing here; entries not yet read stay 0.
    try {
      String t = this.getProperty("translation");
      String r = this.getProperty("rotation");
      StringTokenizer st1 = new StringTokenizer(t);
      CamPos[0] = new Float(st1.nextToken()).floatValue();
      CamPos[1] = new Float(st1.nextToken()).floatValue();
      CamPos[2] = new Float(st1.nextToken()).floatValue();
      StringTokenizer st2 = new StringTokenizer(r);
      CamOri[0] = new Float(st2.nextToken()).floatValue();
      CamOri[1] = new Float(st2.nextToken()).floatValue();
      CamOri[2] = new Float(st2.nextToken()).floatValue();
      CamOri[3] = new Float(st2.nextToken()).floatValue();
    } catch (Exception e) {
      System.err.println(
          "Exception capturing translation & orientation properties of thing Camera");
    }
    System.err.println("[MOVE] - Camera model initialized.");
 }

  // ajoute un listener
  public void addCameraListener(CameraListener tl) {
    listeners.addElement(tl);
  }

  // retire un listener
  public void removeCameraListener(CameraListener tl) {
    listeners.removeElement(tl);
  }

  public void lockPosition() {
    try {
      // Writes the in-memory arrays back as space-separated text, the format that init and
      // propertyChange tokenize.
      this.setProperty("translation", "" + CamPos[0] + " " + CamPos[1] + " " +
                       CamPos[2]);
      this.setProperty("rotation", "" + CamOri[0] + " " + CamOri[1] + " " +
                       CamOri[2] + " " + CamOri[3]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public float to1d(float nbr){
    // Truncates toward zero instead of rounding: 2.37 gives 23.7, then 23, then 2.3; -2.37 gives
    // -2.3.
    return (float)((int)(nbr*10))/10;
  }
  // quand l'applet a cliqué sur bind
  // il change la valeur cameraBound et tout le monde est au courant
  public void setBind(boolean yes) {
    try {
      if (yes) {
        // iHaveBound records that this instance set the binding; destroy checks it.
        iHaveBound = true;
        this.setProperty("cameraBound", "true");
      } else {
        iHaveBound = false;
        this.setProperty("cameraBound", "false");
      }
    } catch (Exception e) {
      System.err.println(
          "Exception changing cameraBound property! (method CameraModel.setBind)");
      e.printStackTrace();
    }
  } // setBind

  public String getBound() {
    try {
      return this.getProperty("cameraBound");
    } catch (Exception e) {
      e.printStackTrace();
      // Null means the property could not be read.
      return null;
    }
  }

  // la méthode propertyChanged est appelée lorsque une propriété de l'objet a changé de valeur
  public void propertyChange(PropertyChangeEvent pce) {
    // on a changé la propriété cameraBound
    if (pce.getPropName().equals("cameraBound")) {
      // copie de la liste pour notifier les listeners
      Vector copyList = (Vector)listeners.clone();
      // Any value other than "true" counts as unbound.
      if (pce.getPropValue().equals("true")) {
        for(int i = 0; i < copyList.size(); i++){
          try {
            // Properties are reread for each listener; a parse failure skips only that listener,
            // and extra tokens are dropped.
            StringTokenizer st1 = new StringTokenizer(this.getProperty("translation"));
            StringTokenizer st2 = new StringTokenizer(this.getProperty("rotation"));
            String pos = "" + st1.nextToken() + " " + st1.nextToken() + " " + st1.nextToken();
            String ori = "" + st2.nextToken() + " " + st2.nextToken() + " " + st2.nextToken()
                         + " " + st2.nextToken();
            ((CameraListener) copyList.elementAt(i)).bind(pos, ori);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        for (int i = 0; i < copyList.size(); i++) {
          ((CameraListener) copyList.elementAt(i)).unBind();
        }
      }
      }
    }


  // retourne la position x, y ou z de la camera
  public float getCamPos(int a){
    // a ranges from 0 to 2.
    return CamPos[a];
  }

  // retourne la composante x, y, z ou l'angle de l'orientation de la camera
  public float getCamOri(int a){
    // a ranges from 0 to 3; index 3 is the angle.
    return CamOri[a];
  }

  // on set les valeurs
  public void setCamPos(float[] p){
    // Keeps the caller's array, not a copy; lockPosition and getCamPos read indices 0 to 2.
    this.CamPos = p;
  }

  // on set les valeurs
  public void setCamOri(float[] p){
    // Keeps the caller's array; index 3 must exist for lockPosition and getCamOri(3).
    this.CamOri = p;
  }

  public String getType(){
    return "CAMERA";
  }

  public void destroy() {
    try {
      // Unbinds only while the property still reads "true" and this instance set it, before the
      // parent teardown.
      if (this.getProperty("cameraBound").equals("true") && iHaveBound)
        setBind(false);
      super.destroy();

    } catch (Exception e){
      System.err.println("Exception while destroying CameraModel: ");
      e.printStackTrace();
    }
  }
}
