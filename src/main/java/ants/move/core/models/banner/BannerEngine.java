package ants.move.core.models.banner;

import ants.core.Thing;

import java.util.Hashtable;

/**
 * Title:        ANTS II: The MOVE Tool
 * Description: This class implements the core logic of the Banner Model which simulates a banner.
 * image.
 * @see BannerModel
 */


public class BannerEngine extends Thread {

  BannerModel internalModel;
  int delay;

  /**
   * init reads the model from the passed parameters and takes the delay
   * between images from the model's "delay" property.
   *
   * @param h Hashtable containing <model>.
   */

  public void init(Hashtable h) {
     internalModel=(BannerModel) h.get("model");
     try
     {
       // If the property is missing or not a number, the exception is printed and delay keeps its
       // default of 0, so run then advances images with no pause.
       delay=Integer.parseInt(((Thing)internalModel).getProperty("delay"));
     }
     catch(Exception e)
     {
       e.printStackTrace();
     }
  }

  /**
   * runs the code implementation of the banner.
   */

  public void run() {

     // Runs for the life of the thread; an exception from sleep or nextImage is dropped, so one
     // bad tick never stops the cycle.
     while (true) {
       try {
         Thread.sleep(delay);
         internalModel.nextImage();
       }
       catch (Exception e) {  
       }
     }
  }  // end run()

}
