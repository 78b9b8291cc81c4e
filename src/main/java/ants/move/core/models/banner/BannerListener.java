package ants.move.core.models.banner;

/**
 * Title:        ANTS II: The MOVE Tool
 * Description: This interface establishes a communication between the user interface of the Banner view and the model
 * itself that describes the banner object in ants. It works as a listener, so the view can identify when
 * the parameters for the ants model have changed and act accordingly.
 * 
 * @see BannerView
 */

public interface BannerListener {

/**
 * setImage defines the code that acts to change the url texture of a square to the passed parameter each time the
 * model moves to a new image.
 *
 * @param image The string that represents the url texture to be loaded.
 */

  public void setImage(String image);

/**
 * Disposes the VRML object a the view receives a destroy signal.
 */

  public void destroy();

}
