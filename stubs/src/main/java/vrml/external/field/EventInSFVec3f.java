package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFVec3f eventIn of a node.
 */
public class EventInSFVec3f extends EventIn {

    public void setValue(float[] value) {
        set(value);
    }
}
