package ants.move.core.models.banner;

import ants.core.ANTSContext;
import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Title:        ANTS II: The MOVE Tool
 * Description: This class implements the Banner Model object. This object acts as a slide show for a number of specified images.
 * @see BannerEngine
 * @see BannerListener
 * @see BannerWindow
 */


public class BannerModel extends Thing implements PropertyChangeListener{
    
  private Vector listeners = new Vector();
  private Vector pictures;
  private int index = -1;
  
  private Thing bannerThing=null;
  
  private BannerEngine bE=null;

/** init registers this model as its own property listener, prepares the BannerEngine and, if a banner key
 * is set, loads the images of the associated thing. Any exception is printed.
 */

  public void init() {
    try {        
        // Registering as its own listener is what makes setBannerThing reload:
        // setProperty("bannerKey") comes back through propertyChange to loadBanner.
        this.addPropertyChangeListener(this);
                        
        // The engine must exist before loadBanner runs below, since loadBanner checks and starts
        // it.
        bE=new BannerEngine();
        Hashtable h=new Hashtable();
        h.put("model",this);
        bE.init(h);
        bE.setPriority(Thread.MIN_PRIORITY);
        
        String bKey=this.getProperty("bannerKey");
        // "----" is the key meaning no banner is chosen; no images are loaded, the engine is not
        // started and getImage returns "".
        if(!bKey.equalsIgnoreCase("----"))
        {
          loadBanner(bKey);      
        }         
        System.err.println("[MOVE] - Banner model initialized.");     
    }
    catch(Exception e) {
        e.printStackTrace();
    }        
  }

/**
 * addBannerListener adds a listener to this implementation of the model.
 *
 * @param l BannerListener This argument allows the view to communicate with the existence of its model.
 */

  public void addBannerListener(BannerListener l){
    listeners.addElement(l);
  }

/** removeBannerListener removes a BannerListener from this model implementation instance.
 *
 * @param l The BannerListener that wishes to terminate. All events thrown by this model will not be heard.
 */

  public void removeBannerListener(BannerListener l){
    listeners.removeElement(l);
  }

/** setBannerThing sets the values of the banner Thing associated with this view Object.
 *
 * @param bannerKey the String representation of the new key to  be associated with this object.
 */

  public void setBannerThing(String bannerKey)
  {
    try
    {
      // The load happens through propertyChange, not here.
      this.setProperty("bannerKey",bannerKey);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    } 
  }

/** getBannerThingId returns the string representation of the thing Id of this view class; null is returned if
 * the property can not be read.
 *
 * @return The thingId, or null if reading the property failed.
 */

  public String getBannerThingId()
  {
    try
    {
      // Only returns null when reading the property throws.
      return this.getProperty("bannerKey");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    } 
    return null;    
  }


/** getBannerThing retrieves the actual thing on the database that holds the information associated with this particular view.
 *
 * @return The Thing associated to this models location.
 * 
 */
  public Thing getBannerThing()
  {
    return bannerThing;
  }


/**
 * loadBanner performs the look up of the thing on the database that is associated with this model object. It reads the thing's
 * indexed image properties, and creates a vector with all of the images that are part of the slide show representation for this
 * model. It then starts the BannerEngine thread if it is not running yet.
 *
 * @param value The string key that is to be associated with this model.
 */

  public void loadBanner(String value)
  {
    ANTSContext a=new ANTSContext(super.getPlace(),value);
    if(bannerThing!=null)
      bannerThing.destroy();
    bannerThing=new Thing();
    bannerThing.init(a,super.getThingGateway());
            
    int i=0;
    int bannerSize=0;
    try {
      // Indexed images are 1-based: with bannerSize 3 the loop reads images 1, 2 and 3. If parsing
      // fails, the previous picture list and index stay in use.
      bannerSize=Integer.parseInt(bannerThing.getProperty("bannerSize"));
      Vector p = new Vector();
      for(i=1;i<=bannerSize;i++)
      {
        String s=bannerThing.getIndexedProperty("images",i);
        p.addElement(s);
      }                    
      System.err.println("[MOVE] - New Banner loaded.");
      // The index is reset only after every image was read, so a failed read leaves the old index.
      synchronized(this)
      {
        pictures = p;
        index=0;
      }
    }  
    catch(Exception e)
    {
      System.err.println("Exception getting IndexedProperties: ");
      e.printStackTrace();
    }          
    // a thread can only be started once; later banners reuse the running engine
    if(bE.getState()==Thread.State.NEW)
    {
      bE.start();
    }
  }//end load banner
  
/** updateBanner signals all of the current listeners that a new image must be loaded in their view components.
 *
 * @param image String representation of the url needed for the image that should be displayed.
 */

  public void updateBanner(String image)
  {
    for (int i=0;i<listeners.size();i++) {
       ((BannerListener)listeners.elementAt(i)).setImage(image);
    }
  }
/**
 * nextImage get the next image url on the array and notifies the listeners to update its value.
 */

  public void nextImage()
  {
    String s;
    synchronized(this)
    {
      // Lets the engine tick safely before any banner has loaded.
      if(pictures==null)
        return;
      // Wraps around: with 3 pictures the index runs 0, 1, 2, 0, 1, …
      index++;
      if(index>=pictures.size())
      {
        index=0;
      }
      s=getImage();
    }
    updateBanner(s);
  }

/** getImage returns the current url representation of the slide show. Note that if the index is -1, a blank
 * string is returned.
 *
 * @return The string representation of the current slide's url.
 */

  public synchronized String getImage() {
      // -1 holds until the first successful loadBanner.
      if (index == -1) return("");
      else return((String)pictures.elementAt(index));
    }
    
/**
 * Allows this model to catch PropertyChanges that allow the banner object to retrieve a
 * different slide show type.
 *
 * @param e PropertyChangeEvent triggered by outside forces that specifies which banner thing to load.
 * @see PropertyChangeEvent
 */

  public void propertyChange(PropertyChangeEvent e) {
    // Only a change of bannerKey reloads; other property changes are ignored.
    if(e.getPropName().equals("bannerKey")) {
      loadBanner(e.getPropValue());
    }
  }

/**
 * getType returns the type of model this is for the objectFactory to catch.
 *
 * @return The string that represents this model's type.
 */

  public String getType(){
      return("BANNER");
  }

/**
 * destroy signals to all the view components that this model must stop functionality. It calls
 * destroy on all the listeners and then the Thing's destroy method.
 */

  public void destroy(){
    // Views are told to destroy before the Thing itself is destroyed.
    for (int i=0;i<listeners.size();i++) {
       ((BannerListener)listeners.elementAt(i)).destroy();
    }    
    super.destroy();
  }
}
