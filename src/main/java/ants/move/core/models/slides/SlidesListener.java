package ants.move.core.models.slides;

/**
 *
 * This interface must be used by all the slides viewers
 * (Window, Plugin,...)
 *
 *
 */
public interface SlidesListener {

    /**
     * Called with the current picture name, or an empty string when none.
     */
    public void setPicture(String picture);

    public void destroy();
      
}
