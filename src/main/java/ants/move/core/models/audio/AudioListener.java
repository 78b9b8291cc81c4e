/*
 * Callbacks an audio model invokes on its views to load, play, stop and tear down.
 */
package ants.move.core.models.audio;

public interface AudioListener {
    public void loadAudio();
    public void playAudio(String uRL);
    public void stopAudio();
    public void destroy();
}
