package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFRotation eventIn of a node.
 */
public class EventInSFRotation extends EventIn {

    public void setValue(float[] value) {
        set(value);
    }
}
