/*
 * Callback contract for objects told of stream changes and teardown.
 */
package ants.move.core.models.videoStream;

public interface VideoStreamListener {

	public void setVideoStream(String videoStreamName);

	public void destroy();

}
