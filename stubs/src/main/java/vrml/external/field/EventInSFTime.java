package vrml.external.field;

/**
 * Stand-in (see vrml.external.Browser): an SFTime eventIn of a node.
 */
public class EventInSFTime extends EventIn {

    public void setValue(double value) {
        set(new Double(value));
    }
}
