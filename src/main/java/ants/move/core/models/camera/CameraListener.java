package ants.move.core.models.camera;

/**
 * <p>Description: les objets qui s'abonnent et qui gèrent les évènements si
 * le modèle bind.</p>
 */
public interface CameraListener {
  /**
   * Position arrives as three space-separated values, orientation as four.
   */
  public void bind(String position,String orientation);
  public void unBind();
}
