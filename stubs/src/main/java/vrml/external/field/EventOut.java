package vrml.external.field;

import vrml.external.Node;

/**
 * Stand-in (see vrml.external.Browser): an eventOut of a node, read from the node's field. Its
 * observers are called each time the field is set.
 */
public class EventOut {

    protected Node node;
    protected String field;

    public void bind(Node node, String field) {
        this.node = node;
        this.field = field;
    }

    protected Object get() {
        return node.get(field);
    }

    public void advise(EventOutObserver observer, Object data) {
        node.advise(field, this, observer, data);
    }
}
