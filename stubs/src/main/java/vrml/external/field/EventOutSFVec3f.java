package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFVec3f eventOut of a node.
 */
public class EventOutSFVec3f extends EventOut {

    public float[] getValue() {
        return (float[]) get();
    }
}
