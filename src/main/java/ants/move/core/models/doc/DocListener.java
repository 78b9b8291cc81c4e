/*
 * Callbacks DocModel fires on each registered listener as doc things are loaded, added, removed,
 * refreshed, caught or deployed.
 */
package ants.move.core.models.doc;

public interface DocListener
{

    public void refreshThing(String thingId);
    public void loadThing(DocThing thing);
    public void newThing(DocThing thing);
    public void removeThing(String thingId);
    public void catchThing(String thingId);
    public void deployThing(String thingId);

}
