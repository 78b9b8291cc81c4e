package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an MFString eventIn of a node.
 */
public class EventInMFString extends EventIn {

    public void setValue(String[] value) {
        set(value.clone());
    }
}
