package vrml.external.field;

import vrml.external.Node;

/**
 * Stand-in (see vrml.external.Browser): an SFNode eventOut of a node.
 */
public class EventOutSFNode extends EventOut {

    public Node getValue() {
        return (Node) get();
    }
}
