package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFColor eventIn of a node.
 */
public class EventInSFColor extends EventIn {

    public void setValue(float[] value) {
        set(value);
    }
}
