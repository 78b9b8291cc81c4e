/*
 * Keeps one UrlThingView per URL thing of the place's model, keyed by thing id, and passes each
 * model listener call on to the matching view. init finds the model by this view's src name,
 * registers as its listener and builds views for the things already there. It then fetches the
 * proximity sensor "PS", which newThing uses to place things owned by the current user.
 */
package ants.move.core.views.url;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.url.UrlListener;
import ants.move.core.models.url.UrlModel;
import ants.move.core.models.url.UrlThing;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.ViewInterface;

import java.util.Enumeration;
import java.util.Hashtable;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

/** 
 * VRML view of the URL model's things for the Move client.
 */	

public class UrlView extends DynamicObject implements ViewInterface, UrlListener{
  
  private Hashtable urlThingViews;
  private Place place;
  private UrlModel urlModel;
  private DynamicObject root;
  private Node proximitySensor;
  private EventOutSFVec3f positionChanged;
  private EventOutSFRotation orientationChanged;

  public void init (Hashtable t){
    super.setBrowser((Browser)t.get("browser"));
    super.setName((String)t.get("src"));
    root = (DynamicObject)t.get("root");
    place = (Place)t.get("place");
    // With no model, nothing is registered and urlThingViews stays null.
    urlModel = (UrlModel)place.getModel(super.getName());

    if (urlModel == null) {
      System.err.println("EXCEPTION CAPTURING MODEL: URL");
      return;
    }

    urlModel.addUrlListener(this);
    urlThingViews = new Hashtable();

    Hashtable urlModelUrls = urlModel.getUrlThings();
    UrlThingView subUrl;
 
    // The caller's table is reused, with "urlThing" replaced each pass before the constructor
    // reads it, so afterwards it holds the last thing.
    for (Enumeration e = urlModelUrls.keys(); e.hasMoreElements(); ){
      String key = (String)e.nextElement();
      t.put("urlThing", urlModelUrls.get(key));
      subUrl = new UrlThingView(t);
      urlThingViews.put(key,subUrl);
    }

    // Fetched after the loop; only newThing reads it.
    proximitySensor = super.getBrowser().getNode("PS");
    
    
    System.err.println("[MOVE] - Object URL VRML view initialized.");

  }

  /**
   * A thing whose owner matches the place's user, ignoring case, is first moved to the viewer's
   * current pose; others keep their stored pose. A null owner throws, and no view is added.
   */
  public void newThing(UrlThing u){
    try{
      if (((Thing)u).getProperty("owner").equalsIgnoreCase(((Thing)urlModel).getPlace().getUser())){
      float[] position = new float[3];
      float[] orientation = new float[4]; 
     
      positionChanged = (EventOutSFVec3f)proximitySensor.getEventOut("position_changed");
      orientationChanged = (EventOutSFRotation)proximitySensor.getEventOut("orientation_changed");
      float[] pos = positionChanged.getValue();
      float[] ori = orientationChanged.getValue();
      ((Thing)u).setProperty("translation", "" + pos[0] + " " + pos[1] + " " + pos[2]);
      ((Thing)u).setProperty("rotation", "" + ori[0] + " " + ori[1] + " " + ori[2] + " " + ori[3]);
      }
      Hashtable t1 = new Hashtable();
      t1.put("urlThing",u);
      t1.put("browser", super.getBrowser());
      t1.put("root", root);
      UrlThingView urlThingView = new UrlThingView(t1);
      urlThingViews.put(((Thing)u).getThingId(), urlThingView);
    } catch(Exception e){
      System.err.println("MOVE - Exception: Unable to add Url Thing");
      e.printStackTrace();
    }
  }

  /**
   * Unlike newThing, never changes the stored pose.
   */
  public void loadThing(UrlThing u){
    try{
      Hashtable t1 = new Hashtable();
      t1.put("urlThing",u);
      t1.put("browser", super.getBrowser());
      t1.put("root", root);
      UrlThingView urlThingView = new UrlThingView(t1);
      urlThingViews.put(((Thing)u).getThingId(), urlThingView);
    } catch(Exception e){
      System.err.println("MOVE - Exception: Unable to add Url Thing");
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the nodes from current properties; an unknown id throws a NullPointerException.
   */
  public void refreshThing(String id){
    UrlThingView u = (UrlThingView)urlThingViews.get(id);
    u.show();
  }

  public void removeThing(String id){
    UrlThingView u = (UrlThingView)urlThingViews.get(id);
    // The entry leaves the map before destroy, so it is gone even if destroy throws.
    urlThingViews.remove(id);
    u.destroy();
  }

  public void catchThing(String id){
    UrlThingView u = (UrlThingView)urlThingViews.get(id);
    u.catchMe();
  }

  public void deployThing(String id){
    UrlThingView u = (UrlThingView)urlThingViews.get(id);
    u.deploy();
  }

}
