package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFBool eventOut of a node.
 */
public class EventOutSFBool extends EventOut {

    public boolean getValue() {
        return ((Boolean) get()).booleanValue();
    }
}
