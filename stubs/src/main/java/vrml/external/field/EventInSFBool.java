package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFBool eventIn of a node.
 */
public class EventInSFBool extends EventIn {

    public void setValue(boolean value) {
        set(Boolean.valueOf(value));
    }
}
