package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFFloat eventIn of a node.
 */
public class EventInSFFloat extends EventIn {

    public void setValue(float value) {
        set(new Float(value));
    }
}
