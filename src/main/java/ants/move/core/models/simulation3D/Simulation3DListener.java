package ants.move.core.models.simulation3D;

/**
 * Told by a Simulation3DModel when its simulation changes: a new slide to show, a new place or
 * size for it, or no simulation at all.
 */
public interface Simulation3DListener {
	public void createSimulation(String url);
	public void moveSimulation(String translation);
	public void scaleSimulation(String scale);
	public void removeSimulation();
}
