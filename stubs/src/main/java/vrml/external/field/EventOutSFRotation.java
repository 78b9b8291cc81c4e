package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFRotation eventOut of a node.
 */
public class EventOutSFRotation extends EventOut {

    public float[] getValue() {
        return (float[]) get();
    }
}
