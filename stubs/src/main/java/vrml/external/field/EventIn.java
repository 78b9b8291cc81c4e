package vrml.external.field;

import vrml.external.Node;

/**
 * Stand-in (see vrml.external.Browser): an eventIn of a node. Sending a value sets the node's
 * field, which calls its observers and follows its routes.
 */
public class EventIn {

    protected Node node;
    protected String field;

    public void bind(Node node, String field) {
        this.node = node;
        this.field = field;
    }

    protected void set(Object value) {
        node.set(field, value);
    }
}
