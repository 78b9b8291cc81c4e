package ants.core;

/**
 * What a thing knows of where it lives: its place, its own id and the place's user.
 */
public class ANTSContext {
  private Place place;
  private String thing;

  public ANTSContext(Place place, String thing) {
    this.place = place;
    this.thing = thing;
  }

  public Place getPlace() {
    return(place);
  }

  public String getThing() {
    return(thing);
  }

  public String getUser() {
    return(place.getUser());
  }
}
