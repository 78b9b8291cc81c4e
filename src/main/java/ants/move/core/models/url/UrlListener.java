/*
 * Callbacks UrlModel sends its listeners as URL things are loaded, created, refreshed, removed,
 * caught or deployed.
 */
package ants.move.core.models.url;

public interface UrlListener{	
  public void refreshThing(String thingId);
  public void loadThing(UrlThing uT);
  public void newThing(UrlThing uT);
  public void removeThing(String thingId);
  public void catchThing(String thingId);
  public void deployThing(String thingId);
}
