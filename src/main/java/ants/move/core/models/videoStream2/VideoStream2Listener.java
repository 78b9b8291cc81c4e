/*
 * Contract a video stream model uses to push new URLs and shutdown to its views.
 */
package ants.move.core.models.videoStream2;

public interface VideoStream2Listener {
    public void setVideoStream(String URL);
    public void destroy();     
};
