/*
 * Keeps the pictures of one slides set and the position of the current slide, and tells every
 * registered SlidesListener which picture to show. The chosen set's thing id is stored in the
 * "slidesKey" property and the position in "currentSlide". The model registers itself as a
 * listener for its own property changes in init(). A "slidesKey" change reloads the pictures, and
 * a "currentSlide" change re-reads the index and pushes getPicture() to each listener. The
 * navigation methods only write "currentSlide" and leave listener updates to propertyChange;
 * destroy() tears down the listeners before the model.
 */
package ants.move.core.models.slides;

import ants.core.ANTSContext;
import ants.core.PropertyChangeEvent;
import ants.core.PropertyChangeListener;
import ants.core.Thing;

import java.util.Vector;

/**
 * Shared slides model: keeps the loaded slides set and the current slide
 * index as properties and notifies the registered slides listeners.
 */

public class SlidesModel extends Thing implements PropertyChangeListener {

    /**
     * SlidesListener objects, notified in the order they were added; duplicates are kept and
     * removeElement drops only the first match.
     */
    private Vector listeners = new Vector();
    private Vector pictures;
    /**
     * -1 means no slide is selected, and getPicture() then returns "".
     */
    private int index = -1;
    private Thing slidesThing = null;

    public void init() { 
        try {
            addPropertyChangeListener(this);
            String slidesKey = getProperty("slidesKey");
            // "----" (any case) marks that no set is chosen. Any exception, such as a missing
            // property, is caught below and skips the remaining steps.
            if (!slidesKey.equalsIgnoreCase("----")) {
                loadSlides(slidesKey);
                // Runs after loadSlides because loadSlides resets index to 0; a non-numeric value
                // throws and is caught, so listeners are not told.
                index = Integer.parseInt(getProperty("currentSlide"));
                for (int i=0; i<listeners.size(); i++) {
                    ((SlidesListener)listeners.elementAt(i)).setPicture(getPicture());
                }
            }
            System.err.println("[MOVE] - Slides model initialized.");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void addSlidesListener(SlidesListener listener) {
        listeners.addElement(listener);
    }

    public void removeSlidesListener(SlidesListener listener) {
        listeners.removeElement(listener);
    }

    public void setSlidesThing(String slidesThingId) {
        try {
            setProperty("slidesKey", slidesThingId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSlidesThingId() {
        String slidesThingId = null;
        try {
            slidesThingId = getProperty("slidesKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slidesThingId;
    }

    public Thing getSlidesThing() {
        return slidesThing;
    }

    public void firstPicture() {
        if (pictures != null) {
            // An empty set gives -1, so listeners receive "".
            index = pictures.isEmpty() ? -1 : 0;
            try {
                setProperty("currentSlide",""+index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void prevPicture() {
        if (pictures != null) {
            index--;
            // Stops at the first slide: index 0 becomes -1, then is set back to 0.
            if (index<0) index = pictures.isEmpty() ? -1 : 0;
            try {
                setProperty("currentSlide",""+index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadSlides(String slidesKey) {

        // Opens the slides set as a separate Thing in the same place, reached through this model's
        // gateway.
        ANTSContext c = new ANTSContext(getPlace(), slidesKey);
        slidesThing = new Thing();
        slidesThing.init(c, getThingGateway());
        int j = 0;
        try {
            int totalFiles = slidesThing.getIndexedPropertySize("slides");
            pictures = new Vector();
            // indexed properties are 1-based
            for (int i=1;i<=totalFiles;i++) {
                pictures.addElement(slidesThing.getIndexedProperty("slides",i));
            }
            System.err.println("[MOVE] - New slides set loaded.");
            // Resets to the first picture but neither writes "currentSlide" nor notifies
            // listeners.
            index = pictures.isEmpty() ? -1 : 0;
        } catch (Exception e) {
            System.err.println("Exception getting IndexedProperties: ");
            e.printStackTrace();
        }
    }

    public void nextPicture() {
        if (pictures != null) {
            index++;
            // Stops at the last slide: with 3 pictures, 2 becomes 3, then back to 2. With an empty
            // set, -1 becomes 0, then back to -1.
            if (index>=pictures.size()) index--;
            try {
                setProperty("currentSlide",""+index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void lastPicture() {
        if (pictures != null) {
            // An empty set gives -1.
            index = pictures.size()-1;
            try {
                setProperty("currentSlide",""+index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getPicture() {
        if (index == -1) {
            return "";
        } else {
            return (String)pictures.elementAt(index);
        }
    }

    public void propertyChange(PropertyChangeEvent event) {
        String propName = event.getPropName();

        // A new set only reloads the pictures; listeners see a picture after the next
        // "currentSlide" change.
        if (propName.equals("slidesKey")) {
            loadSlides(event.getPropValue());

        } else if (propName.equals("currentSlide")) {
            index = Integer.parseInt(event.getPropValue());
            for (int i=0; i<listeners.size(); i++) {
                ((SlidesListener)listeners.elementAt(i)).setPicture(getPicture());
            }
        }
    }

    public String getType() {
        return "SLIDES";
    }

    /**
     * Listeners are destroyed before the Thing itself.
     */
    public void destroy() {
        for (int i=0; i<listeners.size(); i++) {
            ((SlidesListener)listeners.elementAt(i)).destroy();
        }
        super.destroy();
    }

}
