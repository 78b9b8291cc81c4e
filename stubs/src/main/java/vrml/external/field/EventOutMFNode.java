package vrml.external.field;

import vrml.external.Node;

/**
 * Stand-in (see vrml.external.Browser): an MFNode eventOut of a node.
 */
public class EventOutMFNode extends EventOut {

    public Node[] getValue() {
        return (Node[]) get();
    }

    public Node get1Value(int index) {
        return getValue()[index];
    }
}
