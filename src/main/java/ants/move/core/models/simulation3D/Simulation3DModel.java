/*
 * Holds the state of a 3D simulation shown in a place: which slide set is loaded, which slide is
 * active, and the translation and scale applied to it. Every change goes through a named property
 * (s3DThing, active, translation, scale). The model listens to its own property changes and turns
 * each one into calls on the registered Simulation3DListener objects. Setting s3DThing to a key
 * loads a separate Thing and copies its 3Dslides list, while "----" clears it. The navigation
 * methods then move an index over that list and publish it through the active property.
 */
package ants.move.core.models.simulation3D;

import ants.core.ANTSContext;
import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.Enumeration;
import java.util.Vector;

public class Simulation3DModel extends Thing implements PropertyChangeListener {

	/**
	 * Registered Simulation3DListener objects; the active, translation and scale branches of
	 * propertyChange iterate over a clone of it.
	 */
	private Vector listeners = new Vector();
        private Vector simulations;
	private Enumeration simuls_enum;        
	/**
	 * Zero-based position in simulations of the active slide, or -1 when no slide is active;
	 * getCurrent3DSlide returns "" for -1.
	 */
	private int index3dSimulation = -1;
        private int s3dNum = 0;
	private boolean s3DLoaded = false;
  private Thing simulation3dThing;

	public void init() {
		this.addPropertyChangeListener(this);
    try {
    	String t3d = this.getProperty("s3DThing");
      // The key "----" marks that no slide set is attached.
      if (!t3d.equalsIgnoreCase("----")) {
        load3dSimulation(t3d);
        // Parsed after load3dSimulation because loading resets the index to -1; the stored active
        // property restores the slide that was showing.
        index3dSimulation = Integer.parseInt(this.getProperty("active"));
      }
      System.err.println("[MOVE] - Simulation3D model initialized.");
    }
    catch (Exception e) {
      System.err.println("[MOVE] - Exception during Simulation3D model initialization.");
    }
  }

  public void addSimulation3DListener(Simulation3DListener sList){
    listeners.addElement(sList);
  }

	public void removeSimulation3DListener(Simulation3DListener sList){
    listeners.removeElement(sList);
  }

  public void setS3DThing(String thingKey){
    try {
			this.setProperty("s3DThing", thingKey);
    }
    catch (Exception x) {
      x.printStackTrace();
    }
  }

  public Thing getS3DThing() {
    return simulation3dThing;
  }

  public void load3dSimulation(String thingKey){
    try {
			if (!thingKey.equalsIgnoreCase("----")) {
				// The slide set is read from a separate Thing in the same place, addressed by
				// thingKey.
				ANTSContext ctx = new ANTSContext(super.getPlace(), thingKey);
				simulation3dThing = new Thing();
				simulation3dThing.init(ctx, super.getThingGateway());
				s3dNum = simulation3dThing.getIndexedPropertySize("3Dslides");
	
				simulations = new Vector();
				// Indexed property positions start at 1 while the vector starts at 0, so slide i
				// lands at element i-1: with three slides, positions 1 to 3 fill elements 0 to 2.
				for (int i=1;i<=s3dNum;i++){
					simulations.addElement(simulation3dThing.getIndexedProperty("3Dslides",i));
				}
				index3dSimulation = -1;
				System.err.println("[MOVE] - New simulation3D set loaded.");
			}
    } catch (Exception ex) {
    	try {
    		// On a load failure the key is reset to "----", so the stored property no longer names
    		// a set that could not be read.
    		this.setProperty("s3DThing","----");
      }
			catch (Exception x) {
      }
      System.err.println("Exception getting IndexedProperties: ");
      ex.printStackTrace();
    }
  }

	public void removeS3D() {
		try {
			index3dSimulation = -1;
			this.setProperty("s3DThing","----");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void moveS3D(String values) {
		try {
			this.setProperty("translation",values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void scaleS3D(String values) {
		try {
			this.setProperty("scale",values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void firstS3D() {
		try {
			// With no slides the index stays -1, so getCurrent3DSlide yields "".
			index3dSimulation = (s3dNum > 0) ? 0 : -1;
			super.setProperty("active", index3dSimulation + "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void prevS3D() {
		try {
			if (index3dSimulation > 0){
				index3dSimulation--;
				super.setProperty("active", index3dSimulation + "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void nextS3D() {
		try {
			// Stops at the last slide: with s3dNum 3 and index 2, the call changes nothing and
			// publishes nothing.
			if (index3dSimulation < (s3dNum-1)) {
				index3dSimulation++;
				super.setProperty("active", index3dSimulation + "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void lastS3D() {
		try {
			// With no slides this sets -1, matching the empty state.
			index3dSimulation = s3dNum - 1;
			super.setProperty("active", index3dSimulation + "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getCurrent3DSlide() {
			if (index3dSimulation == -1) return "";
			else return (String)(simulations.elementAt(index3dSimulation));
	}

public void propertyChange(PropertyChangeEvent evt) {
	String propName = evt.getPropName();
	if (propName.equals("active")) {
		Vector listeners = (Vector) this.listeners.clone();
    for (int i=0;i<listeners.size();i++) {
    	// The active value arrives as a decimal string, e.g. "2", and becomes the index before
    	// each listener is asked to show that slide.
    	index3dSimulation = Integer.parseInt(evt.getPropValue());
      ((Simulation3DListener)listeners.elementAt(i)).createSimulation(getCurrent3DSlide());
    }
	} else if (propName.equals("translation")){
		Vector listeners = (Vector) this.listeners.clone();
    for (int i=0;i<listeners.size();i++)
      ((Simulation3DListener)listeners.elementAt(i)).moveSimulation(evt.getPropValue());
	} else if (propName.equals("scale")){
		Vector listeners = (Vector) this.listeners.clone();
    for (int i=0;i<listeners.size();i++)
      ((Simulation3DListener)listeners.elementAt(i)).scaleSimulation(evt.getPropValue());
  } else if (propName.equals("s3DThing")){
		// The previous slide-set Thing is destroyed before clearing or loading, so at most one is
		// held at a time.
		if (simulation3dThing != null) {
			simulation3dThing.destroy();
			simulation3dThing = null;
		}
		if (evt.getPropValue().equalsIgnoreCase("----")) {
      for (int i=0;i<listeners.size();i++)
        ((Simulation3DListener)listeners.elementAt(i)).removeSimulation();
    } else load3dSimulation(evt.getPropValue());
	}
}
  
  public String getTranslation() {
    try {
      return this.getProperty("translation");
    }
    catch (Exception x) {
      x.printStackTrace();
      return null;
    }
  }

  public String getScale() {
    try {
      return this.getProperty("scale");
    }
    catch (Exception x) {
      x.printStackTrace();
      return null;
    }
   }
  
  public void setTranslation(String values) {
    try {
      this.setProperty("translation",values);
    }
    catch (Exception x) {
      x.printStackTrace();
    }
  }

  public void setScale(String values) {
    try {
      this.setProperty("scale",values);
    }
    catch (Exception x) {
      x.printStackTrace();
    }
   }
  
  public String getType() {
    return "SIMULATION3D";
  }

  public void destroy() {
    // The loaded slide-set Thing belongs to this model and is destroyed along with it.
    if (simulation3dThing != null) simulation3dThing.destroy();
    super.destroy();
  }
}
